/*
 * Drives a fresh HexActivity through launch under Robolectric: the ad consent question, the ad
 * banner, the Buy menu item, the rate prompt and the storage permission request. The tests use the
 * polling and lookup helpers imported from ToolsTest. Two pieces of static state are reset around
 * each test so that one test's prompt or purchase does not carry into the next: the rate_requested
 * flag before, and BillingService's purchased value after.
 */
package com.zalneto.hexedit;

import static com.zalneto.hexedit.ToolsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.*;
import android.view.*;

import com.zalneto.hexedit.stubs.BillingService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StartupFlowTest
{
    @Before
    public void before() throws Exception
    {
        // rate_requested is static, so f.set takes null as its target; it is reached by reflection
        // and set false so each test can see the rate prompt again.
        Field f = HexActivity.class.getDeclaredField("rate_requested");
        f.setAccessible(true);
        f.set(null, false);
    }

    @After
    public void after()
    {
        // Undoes the purchase set by paidLaunchHasNoConsentBannerOrBuy, so the other tests start
        // unpaid.
        BillingService.setPurchasedForTest(null);
    }

    private static androidx.fragment.app.Fragment consent(HexActivity a)
    {
        return a.getSupportFragmentManager().findFragmentByTag("consent");
    }

    private static View banner(HexActivity a)
    {
        // The banner is the first child of adLayout; getChildAt returns null when nothing was
        // added, which the paid test relies on.
        return ((ViewGroup) a.findViewById(R.id.adLayout)).getChildAt(0);
    }

    /** Goes to the file manager; whether its menu shows Buy. */
    private static boolean buyShown(HexActivity a)
    {
        // Clicking Open on the start screen (fragment "2") switches to the file manager, so the
        // options menu built next into a fresh RoboMenu is the one that screen offers.
        find(a.getSupportFragmentManager().findFragmentByTag("2").getView(), "Open").performClick();
        Menu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        return m.findItem(R.id.action_buy).isVisible();
    }

    @Test
    public void consentOnceBannerInHexViewFullscreenThenRate() throws Exception
    {
        var c = Robolectric.buildActivity(HexActivity.class).setup();
        HexActivity a = c.get();
        // Both the shell and the consent fragment must be there before a file is opened and Yes is
        // clicked.
        until(() -> Shell.shellGetted() && consent(a) != null);
        open(a);
        find(consent(a).getView(), "Yes").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner(a).getVisibility());
        dialog("Ad").performClick();
        buyShown(a);
        // Once the file manager is shown, the banner that was visible in the hex view is gone.
        assertEquals(View.GONE, banner(a).getVisibility());
        // After recreation the rate prompt appears and consent is not asked again, because the
        // first answer was stored.
        c.recreate();
        assertTrue(until(() -> dialog("Do you like") != null));
        assertNull(consent(c.get()));
    }

    @Test
    public void storedConsentNotAskedAndNoTabOffersRate() throws Exception
    {
        // commit writes synchronously, so the stored answer is in place before the activity reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("ad_consent", false).commit();
        HexActivity a = start();
        assertTrue(until(() -> dialog("Do you like") != null));
        assertNull(consent(a));
    }

    @Test
    public void buyListsTwoProductsThatTheStandInRefuses() throws Exception
    {
        HexActivity a = start();
        shadowOf(a).clickMenuItem(R.id.action_buy);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, d.getItems().length);
        // Choosing the first product fails, and Buy stays in the menu afterwards.
        d.clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialog("Purchase failed"));
        assertTrue(buyShown(a));
    }

    @Test
    public void paidLaunchHasNoConsentBannerOrBuy() throws Exception
    {
        BillingService.setPurchasedForTest("hexedit_unlock");
        HexActivity a = start();
        // buy_state is written later than setup returns, so the test polls it instead of reading
        // it once.
        assertTrue(until(() -> a.getSharedPreferences("settings", 0).getBoolean("buy_state", false)));
        assertNull(consent(a));
        assertNull(banner(a));
        assertFalse(buyShown(a));
    }

    @Test
    public void storagePermissionIsAskedAndGrantCreatesFolders() throws Exception
    {
        HexActivity a = start();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, r.requestedPermissions[0]);
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.zalneto.hexedit/charsets");
        assertFalse(dir.exists());
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED; the folders are created in
        // this handler, not before it.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{0});
        assertTrue(dir.isDirectory());
    }
}
