/*
 * Runs the macro features under Robolectric: the hex viewer's actions menu for scripts,
 * MacroActivity's editor and result screens, script calls that edit an open tab, and
 * MacroInterpreter loading helper classes. Scripts live in a scr folder on external storage.
 * Polling through until drives the main looper while interpreter threads work, and the result
 * screen's text is read back from the draw calls its view makes. run reuses the out buffer and the
 * done counter, so it suits one call per test.
 */
package com.zalneto.hexedit.macro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.zalneto.hexedit.HexActivity;
import com.zalneto.hexedit.MacroActivity;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.dialogs.DialogProgress;
import com.zalneto.hexedit.dialogs.InfoDialog;
import com.zalneto.hexedit.hexviewer.HexFragmentMultitab;
import com.zalneto.hexedit.hexviewer.HexVals;
import com.zalneto.hexedit.hexviewer.HexValsEdit;
import com.zalneto.hexedit.terminal.TerminalLocalClient;
import com.zalneto.hexedit.terminal.TerminalSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MacroTest
{
    /**
     * Scripts folder for the tests; editor files, actions and helper classes all go under it.
     */
    private final File scr = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.zalneto.hexedit/scr");
    private final StringBuffer out = new StringBuffer();
    /**
     * done counts onExec calls from run's interpreter, and redrawn counts update callbacks on a
     * tab.
     */
    private int done = 0, redrawn = 0;

    static void until(Callable<Boolean> cond) throws Exception
    {
        // Polls up to 500 times, idling the main looper and sleeping 10 ms each time, so a
        // condition that is never met fails after about five seconds.
        for (int i = 0; i < 500 && !cond.call(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(cond.call());
    }

    static File write(File f, String text) throws Exception
    {
        f.getParentFile().mkdirs();
        // Parent folders are made first so nested paths such as classes/b.js can be written.
        return Files.write(f.toPath(), text.getBytes()).toFile();
    }

    static String file(String data) throws Exception
    {
        return write(File.createTempFile("tab", ".bin"), data).getPath();
    }

    static ListView list(Dialog d)
    {
        // The dialog's content holds its ListView as the first child.
        return (ListView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Clicks the latest MenuDialog's row that reads item. */
    static void pick(String item)
    {
        ListView list = list(ShadowDialog.getLatestDialog());
        // Clicks every row equal to item, not only the first one.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).equals(item))
                list.performItemClick(null, i, i);
    }

    private MacroActivity editor(String name, String text, HexValsEdit vals) throws Exception
    {
        // Set before the activity is built; the script-edit test shows that scripts then act on
        // this tab.
        MacroActivity.now_vals = vals;
        Intent i = new Intent().putExtra("path", write(new File(scr, name), text).getPath());
        MacroActivity a = Robolectric.buildActivity(MacroActivity.class, i).setup().get();
        // The editor shows the loaded text with one trailing newline added.
        until(() -> edit(a).getText().toString().equals(text + "\n"));
        return a;
    }

    static MacroEditText edit(MacroActivity a)
    {
        return (MacroEditText) a.getSupportFragmentManager().findFragmentByTag("editor").getView();
    }

    /** The text on the result screen. */
    static String shown(MacroActivity a)
    {
        Canvas c = new Canvas();
        // Draws the result view on a bare Canvas and joins each drawn text with a newline.
        a.getSupportFragmentManager().findFragmentByTag("result").getView().draw(c);
        String s = "";
        for (int i = 0; i < shadowOf(c).getTextHistoryCount(); i++)
            s += shadowOf(c).getDrawnTextEvent(i).text + "\n";
        return s;
    }

    /** Execs the editor's file: the result screen comes up and shows the given text. */
    static void exec(MacroActivity a, String shows) throws Exception
    {
        shadowOf(a).clickMenuItem(R.id.action_exec);
        // The result screen is visible as soon as the menu click returns, before the script's
        // output arrives.
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("result").isVisible());
        until(() -> shown(a).contains(shows));
    }

    static void back(MacroActivity a)
    {
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void actionsMenuRunsEditsAndDeletes() throws Exception
    {
        HexActivity a = Robolectric.buildActivity(HexActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file("\1\2\3\4"))))).setup().get();
        HexFragmentMultitab hex = (HexFragmentMultitab) a.getSupportFragmentManager().findFragmentByTag("0");
        until(() -> hex.getNowVals() != null);
        // Selects bytes 1 through 2, the 02 and 03 that the xor script works on.
        hex.setSelection(true, 1, 2);
        Dialog menu = null;
        byte[] b = new byte[4];
        // Each pass picks the same script; only Run changes bytes, so all three passes wait for 01
        // FD FC 04, where FD and FC are the complements of 02 and 03.
        for (String action : new String[]{"Run", "编辑", "Delete"})
        {
            shadowOf(a).clickMenuItem(R.id.action_tool_panel);
            // Item 5 of the tool panel list opens the script menu that is kept as menu.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
            menu = ShadowDialog.getLatestDialog();
            pick("xor_selection.js");
            pick(action);
            until(() -> hex.getNowVals().read(b, 0, 4) == 4 && Arrays.equals(new byte[]{1, -3, -4, 4}, b)
                    && a.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof DialogProgress));
        }
        shadowOf(a).clickMenuItem(R.id.action_tool_panel);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        pick("print_selection_hex.js");
        pick("Run");
        // The print script shows the selection as an address and a hex row in a toast.
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("00000001  FD FC"));
        // The edit action started MacroActivity on the script's path, and Delete then removed the
        // file, leaving two rows in that menu.
        Intent edit = shadowOf(a).getNextStartedActivity();
        File xor = new File(scr, "actions/xor_selection.js");
        assertEquals(MacroActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(xor.getPath(), edit.getStringExtra("path"));
        assertFalse(xor.exists());
        assertEquals(2, list(menu).getCount());
    }

    @Test
    public void editorSavesOpensExecsAndBackStops() throws Exception
    {
        // The editor is given a two-byte tab, which info.js later reports.
        MacroActivity a = editor("t.js", "print(1)", new HexValsEdit(file("\1\2")));
        edit(a).setText("print('saved')");
        shadowOf(a).clickMenuItem(R.id.action_save);
        shadowOf(a).clickMenuItem(R.id.action_saveas);
        // Confirming Save as without typing a name stores the file as Script, as the loop below
        // checks.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        for (String name : new String[]{"t.js", "Script"})
            assertEquals("print('saved')", new String(Files.readAllBytes(new File(scr, name).toPath())));
        edit(a).setText("");
        shadowOf(a).clickMenuItem(R.id.action_open);
        pick("Script");
        until(() -> edit(a).getText().toString().equals("print('saved')\n"));

        shadowOf(a).clickMenuItem(R.id.action_open);
        pick("examples/info.js");
        until(() -> edit(a).getText().toString().startsWith("// Prints the open file"));
        // info.js prints the size and a hex row of the tab's bytes.
        exec(a, "Size: 2 bytes (0x2)\n00000000  01 02  ..");

        back(a);
        // The script catches errors inside an endless loop, yet the stop after Back still ends it.
        edit(a).setText("print('loop'); while (true) { try { for (;;) {} } catch (e) {} }");
        exec(a, "loop");
        back(a);
        assertTrue(edit(a).isShown());
        // Stopped is printed after the script's output once the script halts.
        until(() -> shown(a).equals("loop\nStopped\n\n"));

        // A folder can't be read: the editor keeps its text and name.
        FragmentMacroEditor ed = (FragmentMacroEditor) a.getSupportFragmentManager().findFragmentByTag("editor");
        String text = edit(a).getText().toString(), name = ed.getFilename();
        // Opening a folder brings up an InfoDialog instead of loading anything.
        ed.open(scr + "/examples");
        until(() -> a.getSupportFragmentManager().getFragments().stream().anyMatch(x -> x instanceof InfoDialog));
        assertEquals(text, edit(a).getText().toString());
        assertEquals(name, ed.getFilename());
        // A save that can't write runs nothing.
        shadowOf(a).clickMenuItem(R.id.action_saveas);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.textEdit1)).setText("classes");
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        shadowOf(a).clickMenuItem(R.id.action_exec);
        assertFalse(a.getSupportFragmentManager().findFragmentByTag("result").isVisible());
    }

    @Test
    public void scriptEditsGoThroughTheTab() throws Exception
    {
        HexValsEdit vals = new HexValsEdit(file("\1\2\3\4"));
        // Trace: writeBytes gives AA 02 03 04, insertBytes gives AA BB CC 02 03 04, and
        // deleteBytes(4, 4) drops the single byte at 4, leaving five bytes; readBytes(0, 9)
        // returns only those five.
        MacroActivity a = editor("e.js", "writeBytes(0, [0xAA]); insertBytes(1, fromHex('BB CC'));\n"
                + "deleteBytes(4, 4); print(toHex(readBytes(0, 9)), fileSize());", vals);
        exec(a, "AA BB CC 02 04 5\n");
        assertTrue(vals.isEdited());
        // One undo reverses only the deletion, and the save then writes AA BB CC 02 03 04.
        vals.go_back();
        vals.save();
        assertArrayEquals(new byte[]{-86, -69, -52, 2, 3, 4}, Files.readAllBytes(new File(vals.FILENAME).toPath()));
    }

    /** Runs script on vals with scr/classes; waits for onExec. */
    private String run(HexValsEdit vals, String script) throws Exception
    {
        // The last argument names the folder of helper classes loaded before the script.
        MacroInterpreter in = new MacroInterpreter(null, vals, write(new File(scr, "s.js"), script).getPath(), scr + "/classes");
        in.setDisplay(new TerminalLocalClient(new TerminalSession())
        {
            public void write(String text) { out.append(text); }
        });
        in.setInterpreterListener(new MacroInterpreterTemplate.InterpreterListener()
        {
            public void onExec() { done++; }
        });
        in.start();
        // Waits up to ten seconds, then requires exactly one onExec.
        in.join(10000);
        assertEquals(1, done);
        return out.toString();
    }

    @Test
    public void classesFirstByNameThenPrintErrorAndRedraw() throws Exception
    {
        write(new File(scr, "classes/b.js"), "order.push('b'); function twice(x) { return 2 * x; }");
        write(new File(scr, "classes/a.js"), "var order = ['a'];");
        write(new File(scr, "classes/c.txt"), "order.push('txt');");
        HexValsEdit vals = new HexValsEdit(file("ab"));
        vals.setOnUpdateListener(new HexVals.OnUpdateListener()
        {
            public void onUpdate() { redrawn++; }
            public void onInitFailed(String m, int id) {}
            public void onOpen(Object o, boolean e) {}
            public void onSelect(long a, long b) {}
        });
        // a.js runs before b.js by name and c.txt is skipped, giving a,b; twice doubles the
        // two-byte size to 4. On the second line, the unknown call prints an Error naming nosuch
        // and s.js#2.
        String text = run(vals, "print(order.join(), twice(vals.FILE_SIZE));\nnosuch();");
        assertTrue(text, text.matches("a,b 4\n.*Error: .*nosuch.*s\\.js#2.*\n"));
        // The run caused exactly one update callback on the tab.
        assertEquals(1, redrawn);
    }
}
