/*
 * Drives HexActivity under Robolectric through its multi-tab hex viewer: opening files by
 * ACTION_VIEW intents, switching and closing tabs, surviving a recreate, and the exit path that
 * asks about each edited tab. The helpers share one static activity controller, and each step is
 * followed by settle so posted work and progress dialogs finish before any assertion runs.
 */
package com.zalneto.hexedit.hexviewer;

import static android.os.Process.myPid;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.zalneto.hexedit.HexActivity;
import com.zalneto.hexedit.dialogs.DialogProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TabsTest
{
    /**
     * Set by start and read by every helper, so start must come first in each test.
     */
    static ActivityController<HexActivity> ctl;

    static HexFragmentMultitab start() throws Exception
    {
        ctl = Robolectric.buildActivity(HexActivity.class).setup();
        settle();
        // Tag "0" is the multi-tab hex fragment that the tests drive.
        return (HexFragmentMultitab) frag("0");
    }

    static Fragment frag(String tag)
    {
        return ctl.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    static String file(String name, int... b) throws Exception
    {
        byte[] d = new byte[b.length];
        for (int i = 0; i < b.length; i++)
            d[i] = (byte) b[i];
        // Files go in the app's files directory and hold the given int values cut to bytes.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(f.toPath(), d);
        return f.getPath();
    }

    /** Runs posted work until no progress dialog is left. */
    static void settle() throws Exception
    {
        // Runs at most 400 rounds with 5 ms sleeps, so a progress dialog still up after that fails
        // the test.
        for (int i = 0; i < 400; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Fragment f : ctl.get().getSupportFragmentManager().getFragments())
                // The exit's own progress stays up while it asks about edited tabs.
                busy |= f instanceof DialogProgress && !f.getArguments().getString("msg").startsWith("Close");
            if (!busy)
                return;
            Thread.sleep(5);
        }
        fail("still busy");
    }

    /** Clicks the button with this text in the newest showing alert dialog. */
    static void click(String text) throws Exception
    {
        settle();
        // Shown dialogs are walked newest first, so the latest prompt wins when several dialogs
        // share a button label.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--)
        {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            // w runs over the three AlertDialog button ids, neutral -3, negative -2 and positive
            // -1; dialogs that are hidden or not alerts are skipped.
            for (int w = -3; w <= -1 && d.isShowing() && d instanceof AlertDialog; w++)
            {
                Button b = ((AlertDialog) d).getButton(w);
                if (text.equals(b.getText().toString()))
                {
                    b.performClick();
                    settle();
                    return;
                }
            }
        }
        fail("no button " + text);
    }

    static void open(String path) throws Exception
    {
        // Sends the file as a new ACTION_VIEW intent to the running activity, which opens it in a
        // tab.
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path))));
        settle();
    }

    /**
     * Child 1 of a tab's view in tab_strip is clicked as that tab's close control.
     */
    static void close(HexFragmentMultitab f, int tab) throws Exception
    {
        ((ViewGroup) f.tab_strip.getChildAt(tab)).getChildAt(1).performClick();
        settle();
    }

    @Test
    public void tabsOpenSwitchCloseAndOutliveRotation() throws Exception
    {
        HexFragmentMultitab f = start();
        String a = file("a", 1, 2, 3);
        open(a);
        open(file("b", 4, 5, 6));
        assertEquals(2, f.tab_strip.getChildCount());
        assertFalse(frag("0").isHidden());
        // Clicking the first tab makes file a the current one.
        f.tab_strip.getChildAt(0).performClick();
        assertEquals(a, f.getNowVals().FILENAME);

        ctl.recreate();
        settle();
        // The same fragment instance is found after recreate, and it keeps its tabs and its
        // current file.
        assertSame(f, frag("0"));
        assertEquals(2, f.tab_strip.getChildCount());
        assertEquals(a, f.getNowVals().FILENAME);

        // fm_button brings up the fragment tagged "1".
        f.fm_button.performClick();
        settle();
        assertFalse(frag("1").isHidden());

        // An edited tab asks; Save writes it, then the tab closes.
        f.getNowVals().edit_bytes(new byte[]{9}, 0, 1);
        close(f, 0);
        click("Save");
        assertEquals(9, Files.readAllBytes(new File(a).toPath())[0]);
        assertEquals(1, f.tab_strip.getChildCount());
        close(f, 0);
        // Closing the last tab leaves fragment "2" showing.
        assertFalse(frag("2").isHidden());
    }

    @Test
    public void safeCloseAsksForEachEditedTabThenExits() throws Exception
    {
        HexFragmentMultitab f = start();
        String a = file("a", 1, 2), b = file("b", 3, 4);
        open(a);
        f.getNowVals().edit_bytes(new byte[]{7}, 0, 1);
        open(b);
        f.getNowVals().edit_bytes(new byte[]{8}, 0, 1);
        open(file("c", 5));
        shadowOf(ctl.get()).clickMenuItem(com.zalneto.hexedit.R.id.action_close);
        // The first prompt is for a: the final contents show that a kept its 1 and b got its 8, so
        // prompts come in tab order and c, which is unedited, is not asked about.
        click("Don't save");
        // The process is not killed while a prompt for an edited tab remains.
        assertFalse(ShadowProcess.wasKilled(myPid()));
        click("Save");
        // Answering the last prompt ends the exit by killing the process.
        assertTrue(ShadowProcess.wasKilled(myPid()));
        assertFalse(com.zalneto.hexedit.Shell.shellGetted());
        assertEquals(1, Files.readAllBytes(new File(a).toPath())[0]);
        assertEquals(8, Files.readAllBytes(new File(b).toPath())[0]);
    }
}
