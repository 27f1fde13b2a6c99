package com.zalneto.hexedit;

import static com.zalneto.hexedit.ToolsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.zalneto.hexedit.stubs.BillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StartupFlowTest
{
    @Before
    public void before() throws Exception
    {
        Field f = HexActivity.class.getDeclaredField("rate_requested");
        f.setAccessible(true);
        f.set(null, false);
    }

    @After
    public void after()
    {
        BillingService.setPurchasedForTest(null);
    }

    private static View consent(HexActivity a)
    {
        return a.getSupportFragmentManager().findFragmentByTag("consent") == null ? null
                : a.getSupportFragmentManager().findFragmentByTag("consent").getView();
    }

    private static View dialog(String text)
    {
        return ShadowDialog.getLatestDialog() == null ? null : find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private static View banner(HexActivity a)
    {
        return ((ViewGroup) a.findViewById(R.id.adLayout)).getChildAt(0);
    }

    private static boolean buyShown(HexActivity a)
    {
        find(a.getSupportFragmentManager().findFragmentByTag("2").getView(), "Open").performClick();
        Menu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        return m.findItem(R.id.action_buy).isVisible();
    }

    @Test
    public void consentOnceBannerInHexViewFullscreenOnceThenRate() throws Exception
    {
        ActivityController<HexActivity> c = Robolectric.buildActivity(HexActivity.class).setup();
        final HexActivity a = c.get();
        until(() -> Shell.shellGetted() && consent(a) != null);
        open(a);
        find(consent(a), "Yes").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSharedPreferences("settings", 0).getBoolean("ad_consent", false));
        assertEquals(View.VISIBLE, banner(a).getVisibility());
        dialog("Ad").performClick();
        buyShown(a);
        assertEquals(View.GONE, banner(a).getVisibility());

        c.recreate();
        until(() -> dialog("Do you like") != null);
        assertNull(consent(c.get()));
        assertNotNull(dialog("Do you like"));
    }

    @Test
    public void storedConsentIsNotAskedAndWithoutTabRateIsOffered() throws Exception
    {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("ad_consent", false).commit();
        HexActivity a = start();
        until(() -> dialog("Do you like") != null);
        assertNull(consent(a));
        assertNotNull(dialog("Do you like"));
        assertEquals(View.GONE, banner(a).getVisibility());
    }

    @Test
    public void buyListsTwoProductsThatTheStandInRefuses() throws Exception
    {
        HexActivity a = start();
        assertTrue(buyShown(a));
        shadowOf(a).clickMenuItem(R.id.action_buy);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialog("Purchase failed"));
        assertTrue(buyShown(a));
    }

    @Test
    public void paidLaunchHasNoConsentBannerOrBuy() throws Exception
    {
        BillingService.setPurchasedForTest("hexedit_unlock");
        final HexActivity a = start();
        until(() -> a.getSharedPreferences("settings", 0).getBoolean("buy_state", false));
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
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(dir.isDirectory());
    }
}
