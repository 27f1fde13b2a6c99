/*
 * Checks the start screen of HexActivity and how a file sent by a VIEW intent while the activity
 * is paused gets opened. waitForShell idles the main looper until Shell reports it is ready, and
 * findButton locates buttons by their text. Fragment tag "2" is the start screen, "1" the file
 * manager and "0" the hex tabs.
 */
package com.zalneto.hexedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalneto.hexedit.hexviewer.HexFragmentMultitab;
import com.zalneto.hexedit.hexviewer.HexValsEdit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartupTest
{
    private static void waitForShell()
    {
        // At most 200 rounds of 10 ms, about two seconds; it gives up silently, so callers assert
        // Shell.shellGetted themselves.
        for (int i = 0; i < 200 && !Shell.shellGetted(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
        // One more idle after the loop, so tasks posted during the last round also run when the
        // loop ends early.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button findButton(View view, String text)
    {
        // The match is case-insensitive, so "Open" also finds a button whose text is displayed in
        // capitals.
        if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(text))
            return (Button) view;
        // Depth-first search that returns the first match in child order, or null when no button
        // matches.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void startShowsStartScreenWhoseButtonsOpenFileManagerAndSettings()
    {
        HexActivity activity = Robolectric.buildActivity(HexActivity.class).setup().get();
        waitForShell();
        assertTrue(Shell.shellGetted());
        assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle().toString());
        View start = activity.getSupportFragmentManager().findFragmentByTag("2").getView();
        assertTrue(start.isShown());

        findButton(start, "Open").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(start.isShown());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("1").getView().isShown());

        // The hidden start view is still attached, so its Settings button can be clicked after the
        // file manager has replaced it on screen.
        findButton(start, "Settings").performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void pathSentWhilePausedOpensOnResume() throws Exception
    {
        ActivityController<HexActivity> controller = Robolectric.buildActivity(HexActivity.class).setup();
        waitForShell();
        File file = File.createTempFile("sent", ".bin");
        Files.write(file.toPath(), new byte[]{1, 2, 3});

        controller.pause();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        HexFragmentMultitab hex = (HexFragmentMultitab) controller.get().getSupportFragmentManager().findFragmentByTag("0");
        // A VIEW intent delivered while paused is not acted on yet: the tab has no values until
        // resume.
        assertEquals(null, hex.getNowVals());
        controller.resume();
        waitForShell();

        assertNotNull(hex.getNowVals());
        assertEquals(file.getPath(), hex.getNowVals().FILENAME);
        // Opened once: the next resume opens nothing again.
        HexValsEdit opened = hex.getNowVals();
        // A second pause and resume must not reopen the file; assertSame shows the same
        // HexValsEdit is still current, whereas opening again would produce a different object.
        controller.pause().resume();
        waitForShell();
        assertSame(opened, hex.getNowVals());
    }
}
