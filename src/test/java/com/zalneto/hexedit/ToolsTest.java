package com.zalneto.hexedit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.zalneto.hexedit.hexviewer.HexFragmentMultitab;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest
{
    @After
    public void after()
    {
        HexStaticVals.theme = -1;
    }

    static void until(Callable<Boolean> done) throws Exception
    {
        for (int i = 0; i < 500 && !done.call(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TextView find(View v, String text)
    {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text))
            return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (find(((ViewGroup) v).getChildAt(i), text) != null)
                return find(((ViewGroup) v).getChildAt(i), text);
        return null;
    }

    static HexActivity start() throws Exception
    {
        HexActivity a = Robolectric.buildActivity(HexActivity.class).setup().get();
        until(() -> Shell.shellGetted());
        return a;
    }

    /** Opens a file in a tab and shows the hex view. */
    static File open(HexActivity a) throws Exception
    {
        File f = File.createTempFile("info", ".bin");
        Files.write(f.toPath(), new byte[]{1, 2, 3, 4, 5});
        HexFragmentMultitab hex = (HexFragmentMultitab) a.getSupportFragmentManager().findFragmentByTag("0");
        hex.showTab(hex.creatTab(f.getPath()));
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
        shadowOf(Looper.getMainLooper()).idle();
        return f;
    }

    static void tool(HexActivity a, int item)
    {
        shadowOf(a).clickMenuItem(R.id.action_tool_panel);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fileInfoShowsTheOpenTabsFile() throws Exception
    {
        HexActivity a = start();
        File f = open(a);
        tool(a, 1);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String text = find(info, "Name").getText().toString();
        assertTrue(text, text.contains(f.getName()) && text.contains(f.getParent())
                && text.contains("5 bytes") && text.contains("read, write"));
    }

    private static String drawn(View v)
    {
        Canvas c = new Canvas();
        v.draw(c);
        String s = "";
        for (int i = 0; i < shadowOf(c).getTextHistoryCount(); i++)
            s += shadowOf(c).getDrawnTextEvent(i).text + "\n";
        return s;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void terminalRunsTypedLineInShAndLeavingEndsIt() throws Exception
    {
        HexActivity a = start();
        open(a);
        tool(a, 3);
        ActivityController<TerminalEmulatorActivity> c = Robolectric.buildActivity(
                TerminalEmulatorActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        final View term = ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        term.onCreateInputConnection(new EditorInfo()).commitText("echo hi $$", 1);
        term.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        final Pattern out = Pattern.compile("^hi (\\d+)$", Pattern.MULTILINE);
        until(() -> out.matcher(drawn(term)).find());
        Matcher m = out.matcher(drawn(term));
        assertTrue(drawn(term), m.find());
        final File proc = new File("/proc/" + m.group(1));
        assertTrue(proc.exists());
        c.pause().stop().destroy();
        until(() -> !proc.exists());
        assertFalse(proc.exists());
    }

    @Test
    public void settingsStoreTypedValuesThatTheNextMainScreenTakes() throws Exception
    {
        HexActivity a = start();
        find(a.getSupportFragmentManager().findFragmentByTag("2").getView(), "Settings").performClick();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        View root = s.getWindow().getDecorView();
        for (String t : new String[]{"Dark", "Keep the screen on", "Show hidden files", "Show full names",
                "Date", "Descending", "Large", "Nothing to the clipboard"})
            find(root, t).performClick();
        SharedPreferences p = s.getSharedPreferences("settings", 0);
        assertEquals(1, p.getInt("theme", 0));
        assertFalse(p.getBoolean("lockscreen", true));
        assertTrue(p.getBoolean("hidden_files", false) && p.getBoolean("show_full_name", false));
        assertEquals(2, p.getInt("sort1", 0));
        assertEquals(1, p.getInt("sort2", 0));
        assertEquals(2, p.getInt("files_text_size", 0));
        assertEquals(4, p.getInt("when_copy", 0));

        HexActivity next = Robolectric.buildActivity(HexActivity.class).setup().get();
        assertEquals(R.style.AppThemeDark, next.getThemeResId());
        assertEquals(0, next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void helpShowsHelpTextAndAboutItsDialog() throws Exception
    {
        HexActivity a = start();
        shadowOf(a).clickMenuItem(R.id.action_help);
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertNotNull(find(h.getWindow().getDecorView(), a.getString(R.string.help_text).substring(0, 40)));
        shadowOf(a).clickMenuItem(R.id.action_about);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Hex viewer"));
    }
}
