/*
 * Tests the tool panel (file info and terminal), settings, help and about, and provides static
 * helpers that StartupFlowTest also uses. until polls a condition while running main-looper tasks,
 * find looks for a TextView whose text starts with a prefix, and dialog applies find to the latest
 * dialog's window. start builds a HexActivity and waits for the shell; open feeds it a new temp
 * file through onNewIntent; tool chooses an entry from the tool panel.
 */
package com.zalneto.hexedit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.regex.*;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest
{
    @After
    public void after()
    {
        // The settings test stores a theme; setting the static theme back to -1 keeps it from
        // affecting later tests.
        HexStaticVals.theme = -1;
    }

    static boolean until(Callable<Boolean> done) throws Exception
    {
        // At most 500 rounds of 10 ms, about five seconds; done is evaluated again before each
        // round.
        for (int i = 0; i < 500 && !done.call(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The final evaluation is returned instead of failing, so the caller decides whether to
        // assert it.
        return done.call();
    }

    static TextView find(View v, String text)
    {
        // This is a prefix match, so "Do you like" finds a longer prompt; nodes are visited in
        // pre-order and the first match wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text))
            return (TextView) v;
        TextView t = null;
        // The loop stops at the first child subtree that contains a match.
        for (int i = 0; t == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            t = find(((ViewGroup) v).getChildAt(i), text);
        return t;
    }

    static HexActivity start() throws Exception
    {
        HexActivity a = Robolectric.buildActivity(HexActivity.class).setup().get();
        until(() -> Shell.shellGetted());
        return a;
    }

    static Intent next(HexActivity a)
    {
        return shadowOf(a).getNextStartedActivity();
    }

    /** A new file opened as a VIEW intent does. */
    static File open(HexActivity a) throws Exception
    {
        File f = File.createTempFile("info", ".bin");
        Files.write(f.toPath(), new byte[]{1, 2, 3, 4, 5});
        // onNewIntent is called directly rather than through a controller, so the activity stays
        // resumed and the file opens at once; its 5 bytes are what the info dialog reports.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
        shadowOf(Looper.getMainLooper()).idle();
        return f;
    }

    static void tool(HexActivity a, int item)
    {
        shadowOf(a).clickMenuItem(R.id.action_tool_panel);
        // The item index picks the entry in the tool panel list; the tests use 1 for file info and
        // 3 for the terminal.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TextView dialog(String text)
    {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    @Test
    public void fileInfoShowsTheOpenTabsFile() throws Exception
    {
        HexActivity a = start();
        File f = open(a);
        tool(a, 1);
        String text = dialog("Name").getText().toString();
        assertTrue(text.contains(f.getName()) && text.contains(f.getParent())
                && text.contains("5 bytes") && text.contains("read, write")
                && text.contains(java.text.DateFormat.getDateTimeInstance().format(new java.util.Date(f.lastModified()))));
    }

    private static String drawn(View v)
    {
        // A Canvas without a bitmap is enough here: in LEGACY graphics mode its shadow records
        // every drawText, and the recorded strings are joined one per line.
        Canvas c = new Canvas();
        v.draw(c);
        String s = "";
        for (int i = 0; i < shadowOf(c).getTextHistoryCount(); i++)
            s += shadowOf(c).getDrawnTextEvent(i).text + "\n";
        return s;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void terminalRunsTypedLineAndLeavingEndsSh() throws Exception
    {
        HexActivity a = start();
        open(a);
        tool(a, 3);
        var c = Robolectric.buildActivity(TerminalEmulatorActivity.class, next(a)).setup();
        View term = ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        // $$ expands to the shell's process id, so the echoed line "hi <pid>" shows which /proc
        // entry belongs to the running sh.
        term.onCreateInputConnection(new EditorInfo()).commitText("echo hi $$", 1);
        term.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Matcher m = Pattern.compile("^hi (\\d+)$", Pattern.MULTILINE).matcher("");
        assertTrue(until(() -> m.reset(drawn(term)).find()));
        File proc = new File("/proc/" + m.group(1));
        assertTrue(proc.exists());
        // Destroying the terminal activity must end sh; the /proc entry disappearing shows that it
        // did.
        c.pause().stop().destroy();
        assertTrue(until(() -> !proc.exists()));
    }

    @Test
    public void settingsAreStoredTypedAndTakenByNextMainScreen() throws Exception
    {
        HexActivity a = start();
        shadowOf(a).clickMenuItem(R.id.action_settings);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, next(a)).setup().get();
        // Each label is clicked once, found by prefix, and the clicks are stored at once without
        // any save step.
        for (String t : new String[]{"Dark", "Keep the screen on", "Show hidden files", "Show full names",
                "Date", "Descending", "Large", "Nothing to the clipboard"})
            find(s.getWindow().getDecorView(), t).performClick();
        SharedPreferences p = s.getSharedPreferences("settings", 0);
        assertFalse(p.getBoolean("lockscreen", true));
        assertTrue(p.getBoolean("hidden_files", false) && p.getBoolean("show_full_name", false));
        // The clicks above yield theme 1, sort1 2, sort2 1, files_text_size 2 and when_copy 4,
        // checked together as one string.
        assertEquals("1 2 1 2 4", p.getInt("theme", 0) + " " + p.getInt("sort1", 0) + " " + p.getInt("sort2", 0)
                + " " + p.getInt("files_text_size", 0) + " " + p.getInt("when_copy", 0));

        // A HexActivity built afterwards takes the stored dark theme and, with lockscreen false,
        // sets no keep-screen-on flag.
        HexActivity b = Robolectric.buildActivity(HexActivity.class).setup().get();
        assertEquals(R.style.AppThemeDark, b.getThemeResId());
        assertEquals(0, b.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void helpShowsHelpTextAndAboutItsDialog() throws Exception
    {
        HexActivity a = start();
        shadowOf(a).clickMenuItem(R.id.action_help);
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class, next(a)).setup().get();
        // The first 40 characters of help_text are enough for find's prefix match.
        assertNotNull(find(h.getWindow().getDecorView(), a.getString(R.string.help_text).substring(0, 40)));
        shadowOf(a).clickMenuItem(R.id.action_about);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialog("Hex viewer"));
    }
}
