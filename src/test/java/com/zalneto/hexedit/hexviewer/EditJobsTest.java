/*
 * Runs each editing job from HexActivity on a temp file holding "0123456789", opened by a VIEW
 * intent before each test. Most jobs change first what the tab shows, which shown() reads back
 * from the HexValsEdit, and reach the disk only after a confirmation or a save, which file()
 * reads. Every action ends with settle, which runs looper tasks until the tab exists and no
 * DialogProgress fragment is left. click presses a panel button when the fragment has one with
 * that id, otherwise the menu item.
 */
package com.zalneto.hexedit.hexviewer;

import static android.content.DialogInterface.*;
import static android.view.KeyEvent.*;
import static com.zalneto.hexedit.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.fragment.app.*;

import com.zalneto.hexedit.*;
import com.zalneto.hexedit.dialogs.DialogProgress;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;

// One test a job, run from HexActivity on a file "0123456789".
@RunWith(RobolectricTestRunner.class)
public class EditJobsTest
{
    HexActivity a;
    HexFragmentMultitab f;
    File file;

    @Before
    public void open() throws Exception
    {
        file = File.createTempFile("edit", ".bin");
        Files.write(file.toPath(), "0123456789".getBytes());
        // The intent is given to buildActivity, so the file opens during setup; the fragment
        // tagged "0" holds the tabs.
        a = Robolectric.buildActivity(HexActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        f = (HexFragmentMultitab) a.getSupportFragmentManager().findFragmentByTag("0");
        settle();
    }

    // Waits (bounded) for the tab and for every progress dialog to go.
    void settle() throws Exception
    {
        // At most 400 rounds of 5 ms; the loop waits while the tab has no values or a progress
        // dialog is still attached.
        for (int i = 0; i < 400 && (v() == null || dialog(DialogProgress.class) != null); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T> T dialog(Class<T> c)
    {
        // Returns the first attached fragment of the given class, or null when there is none.
        for (Fragment d : a.getSupportFragmentManager().getFragments())
            if (c.isInstance(d))
                return c.cast(d);
        return null;
    }

    HexValsEdit v() { return f.getNowVals(); }

    void sel(long s, long e) { f.setSelection(true, s, e); }

    String file() throws Exception { return new String(Files.readAllBytes(file.toPath())); }

    String shown()
    {
        // Reads the whole file from offset 0 as the tab currently holds it, edits that are not yet
        // saved included.
        byte[] b = new byte[(int) v().FILE_SIZE];
        v().read(b, 0, 0);
        return new String(b);
    }

    // A panel button, else a menu item
    void click(int id) throws Exception
    {
        if (f.getView().findViewById(id) != null)
            f.getView().findViewById(id).performClick();
        else
            shadowOf(a).clickMenuItem(id);
        settle();
    }

    AlertDialog dlg() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    void ok(DialogFragment d, int which) throws Exception
    {
        (d == null ? dlg() : (AlertDialog) d.getDialog()).getButton(which).performClick();
        settle();
    }

    void ok() throws Exception { ok(null, BUTTON_POSITIVE); }

    void item(int i) throws Exception
    {
        shadowOf(dlg()).clickOnItem(i);
        settle();
    }

    String msg() { return shadowOf(dlg()).getMessage().toString(); }

    String toast() { return ShadowToast.getTextOfLatestToast(); }

    void key(int code, int meta) throws Exception
    {
        // The meta argument carries modifiers such as Shift or Ctrl into the key event.
        f.hexView.dispatchKeyEvent(new KeyEvent(0, 0, ACTION_DOWN, code, 0, meta));
        settle();
    }

    DialogEdit edit(long s, long e) throws Exception
    {
        // Selects s..e and presses the edit button, which opens a DialogEdit holding those bytes.
        sel(s, e); click(imageButton1);
        return dialog(DialogEdit.class);
    }

    @Test
    public void edit() throws Exception
    {
        DialogEdit d = edit(2, 3);
        // The selection 2..3 is inclusive: the bytes '2' and '3' show as hex 32 33.
        assertEquals("32 33", d.data.getText().toString());
        d.data.setText("4G");
        ok(d, BUTTON_POSITIVE);
        // "4G" is not valid hex: a toast is shown and the dialog stays for another try.
        assertEquals("Incorrect hex", toast());
        d.data.setText("41 42");
        ok(d, BUTTON_POSITIVE);
        // 41 42 writes "AB" over offsets 2-3 in the view only; the file on disk is unchanged.
        assertEquals("01AB456789", shown());
        assertEquals("0123456789", file());
        d = edit(9, 9);
        d.data.setText("58 59");
        ok(d, BUTTON_POSITIVE);
        // Two bytes for a one-byte selection at the last offset also extend the data; after the
        // following confirmation the file ends in XY but still lacks AB, which remains only in the
        // view.
        ok();
        assertEquals("012345678XY", file());
        d = edit(0, 0);
        // Checked text makes "hi" be taken as characters, and checked insert puts them before
        // offset 0 instead of overwriting.
        d.text.setChecked(true);
        d.data.setText("hi");
        d.insert.setChecked(true);
        ok(d, BUTTON_POSITIVE);
        ok();
        assertEquals("hi012345678XY", file());
        assertEquals("hi01AB45678XY", shown());
    }

    @Test
    public void copy() throws Exception
    {
        ClipboardManager cm = (ClipboardManager) a.getSystemService(a.CLIPBOARD_SERVICE);
        String[] want = {"31 32 ", "3132", "12", "12", "old"};
        // Each when_copy mode from 4 down to 0 puts a different text on the system clipboard (mode
        // 4 leaves "old"), while the internal clipboard always gets the raw bytes "12".
        for (int m = 4; m >= 0; m--)
        {
            cm.setText("old");
            a.getSharedPreferences("settings", 0).edit().putInt("when_copy", m).commit();
            sel(1, 2); click(imageButton2);
            assertEquals(want[m], cm.getText().toString());
            assertArrayEquals("12".getBytes(), HexStaticVals.CLIPBORD);
        }
        // Selections of 20000 and 70000 bytes each bring up a message, which holds 0x4000 in the
        // first case and 10000 in the second.
        sel(0, 20000); click(imageButton2);
        assertTrue(msg().contains("0x4000"));
        sel(0, 70000); click(imageButton2);
        assertTrue(msg().contains("10000"));
        // Text of a two-byte charset from an odd count: the last byte is a character of its own.
        a.getSharedPreferences("settings", 0).edit().putInt("when_copy", 2).commit();
        // In UTF-16LE the bytes "12" form the single character U+3231 and the lone "3" is kept as
        // its own character; the charset is set back before the assert so a failure cannot leave
        // it changed.
        Encoding.setCharset("UTF-16LE");
        sel(1, 3); click(imageButton2);
        Encoding.setCharset("ISO-8859-1");
        assertEquals("\u32313", cm.getText().toString());
    }

    @Test
    public void cut() throws Exception
    {
        // Each row is {start, end, cut menu item}; item 0 also fills the internal clipboard,
        // checked right after that cut.
        for (int[] s : new int[][]{{1, 2, 0}, {0, 0, 1}, {0, 1, 2}, {6, 6, 3}})
        {
            sel(s[0], s[1]); click(imageButton3); item(s[2]);
            if (s[2] == 0)
                assertArrayEquals("12".getBytes(), HexStaticVals.CLIPBORD);
        }
        assertArrayEquals("34".getBytes(), HexStaticVals.CLIPBORD);
        assertEquals("3456789", file());
        assertEquals("\0\0" + "5678\0", shown());
        // A copy that fails deletes nothing.
        File big = File.createTempFile("big", ".bin");
        Files.write(big.toPath(), new byte[70000]);
        // In a second tab, cutting 65537 bytes with item 0 fails at the copy step with a message,
        // and the file keeps its full length.
        f.newTab(big.getPath());
        sel(0, 65536); click(imageButton3); item(0);
        assertTrue(msg().contains("10000"));
        assertEquals(70000, big.length());
    }

    @Test
    public void paste() throws Exception
    {
        // With an empty clipboard, paste stops at a toast.
        HexStaticVals.CLIPBORD = null;
        click(imageButton4); item(0);
        assertEquals("你需要先复制", toast());
        HexStaticVals.CLIPBORD = "ab".getBytes();
        sel(0, 0); click(imageButton4); item(0);
        // Item 0 at offset 0 changes the view only; item 1 at offset 9 is written to the file
        // after the confirmation, placing "ab" before the 9.
        sel(9, 9); click(imageButton4); item(1);
        ok();
        assertEquals("012345678ab9", file());
        assertEquals("ab2345678ab9", shown());
    }

    @Test
    public void cutFile() throws Exception
    {
        // The selection is given end first, 7 then 3; the file is cut down to the bytes before
        // offset 3.
        sel(7, 3); click(imageButton6);
        assertEquals("012", file());
    }

    @Test
    public void rollBack() throws Exception
    {
        // Both edits are applied straight to the values, without dialogs, to give the undo steps
        // something to undo.
        v().paste_block(0, "ab".getBytes());
        v().edit_bytes("X".getBytes(), 5, 1);
        sel(1, 1); a.onBackPressed();
        a.onBackPressed(); settle();
        assertEquals("ab0123456789", shown());
        click(action_roll_back);
        // After the roll back the file on disk still holds the original text.
        assertEquals("0123456789", file());
        a.onBackPressed();
        assertEquals("再次点击退出", toast());
    }

    @Test
    public void save() throws Exception
    {
        v().edit_bytes("Z".getBytes(), 0, 1);
        click(action_save);
        // Save asks for confirmation; once saved, the tab no longer counts as edited.
        ok();
        assertEquals("Z123456789", file());
        assertFalse(v().isEdited());
        v().edit_bytes("Y".getBytes(), 0, 1);
        // The file is replaced by a directory of the same name, so the next save cannot write and
        // reports an error.
        file.delete(); file.mkdir();
        click(action_save);
        ok();
        assertEquals("Error: Can not write the file", msg());
    }

    @Test
    public void find() throws Exception
    {
        // Byte 7 is set to '3', so the hex search "33" matches at 3 and at 7; the replacement 78
        // is the byte 'x'.
        v().edit_bytes("3".getBytes(), 7, 1);
        click(action_search);
        DialogFind d = dialog(DialogFind.class);
        d.find.setText("33");
        d.replace.setText("78");
        // The positive button finds the next match: 3, then 7, then 7 again together with the
        // not-found toast.
        for (long at : new long[]{3, 7, 7})
        {
            ok(d, BUTTON_POSITIVE);
            assertEquals(at, v().START_CHANGE);
        }
        assertEquals("没有找到", toast());
        ok(d, BUTTON_NEGATIVE);
        assertEquals(3, v().STOP_CHANGE);
        ok(d, BUTTON_NEUTRAL);
        assertEquals(7, v().START_CHANGE);
        assertEquals("012x456389", shown());
    }

    @Test
    public void goTo() throws Exception
    {
        click(action_file_struct);
        DialogAddress d = dialog(DialogAddress.class);
        // Address 3 with size 4 selects 3..6, the end being address + size - 1.
        d.address.setText("3");
        d.size.setText("4");
        ok();
        assertEquals(3, v().START_CHANGE);
        assertEquals(6, v().STOP_CHANGE);
        // "zz" is not hex and FFFF lies past the 10-byte file; the toast is reset each time so
        // each round sees its own toast.
        for (String notFound : new String[]{"zz", "FFFF"})
        {
            ShadowToast.reset();
            click(action_file_struct);
            dialog(DialogAddress.class).address.setText(notFound);
            ok();
            assertEquals("没有找到", toast());
        }
    }

    @Test
    public void keys() throws Exception
    {
        sel(2, 2);
        // Right moves the cursor to 3 and each Shift+Right extends the selection, to 3..5; Ctrl+C
        // then copies "345".
        key(KEYCODE_DPAD_RIGHT, 0);
        key(KEYCODE_DPAD_RIGHT, META_SHIFT_ON);
        key(KEYCODE_DPAD_RIGHT, META_SHIFT_ON);
        key(KEYCODE_C, META_CTRL_ON);
        assertArrayEquals("345".getBytes(), HexStaticVals.CLIPBORD);
        sel(0, 0);
        // Ctrl+V with item 0 writes "345" over offsets 0-2 in the view.
        key(KEYCODE_V, META_CTRL_ON); item(0);
        assertEquals("3453456789", shown());
        // Ctrl+Z undoes the paste before Ctrl+X cuts with item 1, leaving one byte fewer than the
        // original.
        key(KEYCODE_Z, META_CTRL_ON);
        key(KEYCODE_X, META_CTRL_ON); item(1);
        assertEquals("123456789", shown());
    }
}
