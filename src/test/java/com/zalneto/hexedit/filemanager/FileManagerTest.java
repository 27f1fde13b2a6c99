/*
 * Drives the file manager in HexActivity and FileActivity on files written into Robolectric's
 * external storage folder at the start of each test. start fills the shared fields ctl, act, view
 * and list, which every helper then uses, so it must run first in each test. Clicks and taps are
 * followed by idle, which runs looper tasks until the list is enabled again; copy and move jobs
 * are awaited through names() or the latest dialog instead. names() prints the header and rows
 * with the storage path shortened to E, so one string checks both the place and the order.
 */
package com.zalneto.hexedit.filemanager;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.*;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.*;

import com.zalneto.hexedit.*;
import com.zalneto.hexedit.hexviewer.HexFragmentMultitab;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

// The file manager in HexActivity (and FileActivity) on files in the external storage folder, E below.
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest
{
    /**
     * Set by start and released in end, which needs ctl to be non-null.
     */
    ActivityController<? extends FragmentActivity> ctl;
    FragmentActivity act;
    ViewGroup view;
    ListView list;
    File ext;

    // Files are written with their own name as content; a name ending in '/' is a folder.
    void start(Class<? extends FragmentActivity> c, String tag, String... files) throws Exception
    {
        // The storage state is set to mounted before the path is read and the files are written,
        // so the Storage entry can be listed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ext = Environment.getExternalStorageDirectory();
        for (String f : files)
        {
            // Parent folders are made first so nested names such as "s/t/g" can be written.
            new File(ext, f).getParentFile().mkdirs();
            if (f.endsWith("/")) new File(ext, f).mkdir();
            else Files.write(new File(ext, f).toPath(), f.getBytes());
        }
        ctl = Robolectric.buildActivity(c).setup();
        act = ctl.get();
        // The file manager (tag "1") is reached by clicking the start screen's first child; list
        // is still null during this click, so click's wait ends after one looper pass.
        if (tag.equals("1")) click(((ViewGroup) frag("2").getView()).getChildAt(0));
        view = (ViewGroup) frag(tag).getView();
        list = view.findViewById(R.id.listView1);
    }

    @After
    public void end()
    {
        ctl.pause().stop().destroy();
    }

    Fragment frag(String tag)
    {
        return act.getSupportFragmentManager().findFragmentByTag(tag);
    }

    void idle(BooleanSupplier c) throws Exception
    {
        // About 2000 rounds of 5 ms, ten seconds, then fail(); unlike ToolsTest.until, a timeout
        // fails the test.
        for (int i = 0; i < 2000; i++, Thread.sleep(5))
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return;
        }
        fail();
    }

    void click(View v) throws Exception
    {
        v.performClick();
        idle(() -> list == null || list.isEnabled());
    }

    // 1 copy, 2 cut, 3 paste, 4 delete, 6 create, 7 rename, 8 operations
    View button(int i)
    {
        // Button ids are looked up by name at runtime, e.g. 6 gives imageButton6.
        return view.findViewById(act.getResources().getIdentifier("imageButton" + i, "id", act.getPackageName()));
    }

    void tap(int pos) throws Exception
    {
        // Only the position matters to the item listener, so no row view is passed.
        list.performItemClick(null, pos, 0);
        idle(list::isEnabled);
    }

    void hold(int pos)
    {
        // Calls the long-click listener directly to select a row; it does not wait, since
        // selecting only changes the bar buttons.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, 0);
    }

    void bar() throws Exception
    {
        // The first child of the header row leaves the current folder, e.g. from E/d back to E.
        click(((ViewGroup) view.getChildAt(0)).getChildAt(0));
    }

    // The header, then the rows: "E/d:a,b,"
    String names()
    {
        String s = ((TextView) ((ViewGroup) view.getChildAt(0)).getChildAt(1)).getText() + ":";
        for (int i = 0; i < list.getCount(); i++) s += ((FileHolder) list.getItemAtPosition(i)).name + ",";
        // In folder ext/d with one row e this gives "E/d:e,".
        return s.replace(ext.getPath(), "E");
    }

    AlertDialog alert()
    {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String msg()
    {
        return shadowOf(alert()).getMessage().toString();
    }

    // Types text into the latest dialog's own view and presses one of its buttons.
    void answer(String text, int button) throws Exception
    {
        ((TextView) shadowOf(alert()).getView()).setText(text);
        click(alert().getButton(button));
    }

    String get(String f) throws Exception
    {
        return new String(Files.readAllBytes(new File(ext, f).toPath()));
    }

    boolean is(String f)
    {
        return new File(ext, f).exists();
    }

    @Test
    public void listsStoragesThenFolders() throws Exception
    {
        // ".h" is hidden by default, and folders come before files, giving z then a, b.
        start(HexActivity.class, "1", "z/", "b", "a", ".h");
        // The top level lists the storages Storage and Root before any folder is entered.
        assertEquals("STORAGES:Storage,Root,", names());
        tap(0);
        assertEquals("E:z,a,b,", names());
    }

    @Test
    public void hiddenNamesAndSortOrderFollowSettings() throws Exception
    {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putBoolean("hidden_files", true).putInt("sort1", 1).putInt("sort2", 1).commit();
        start(HexActivity.class, "1", "z/", "bbb", "a", ".h");
        tap(0);
        // Each file holds its own name, so the sizes are bbb 3, .h 2 and a 1; this order of files
        // follows the sizes, largest first, after the folder.
        assertEquals("E:z,bbb,.h,a,", names());
        // bbb becomes the oldest file; getFilesList fills out straight from the folder with the
        // sort arguments 0 and 2, which put it at index 1.
        new File(ext, "bbb").setLastModified(1000);
        ArrayList<FileHolder> out = new ArrayList<>();
        FileManager.getFilesList(act, ext.getPath(), 0, 2, out);
        assertEquals("bbb", out.get(1).name);
    }

    @Test
    public void foldersAreEnteredAndLeft() throws Exception
    {
        start(HexActivity.class, "1", "d/e/");
        tap(0);
        tap(0);
        assertEquals("E/d:e,", names());
        bar();
        assertEquals("E:d,", names());
        ((HexActivity) act).onBackPressed();
        assertEquals("STORAGES:Storage,Root,", names());
        ((HexActivity) act).onBackPressed();
        // The second back press leaves the file manager, and the start screen is shown again.
        idle(() -> !frag("2").isHidden());
    }

    @Test
    public void backFromRootStorageFolders() throws Exception
    {
        start(HexActivity.class, "1");
        // Row 1 is Root; the name of its first row is kept so the later header checks can use it.
        tap(1);
        String dir = ((FileHolder) list.getItemAtPosition(0)).name;
        tap(0);
        assertTrue(names().startsWith("/" + dir + ":"));
        bar();
        assertTrue(names().startsWith("/:" + dir + ","));
        ((HexActivity) act).onBackPressed();
        assertTrue(names().startsWith("STORAGES:"));
    }

    @Test
    public void tappedFileOpensInHexView() throws Exception
    {
        start(HexActivity.class, "1", "f");
        tap(0);
        tap(0);
        assertTrue(frag("1").isHidden() && !frag("0").isHidden());
        assertEquals(new File(ext, "f").getPath(), ((HexFragmentMultitab) frag("0")).getNowVals().FILENAME);
    }

    @Test
    public void createsFilesFoldersAndStorages() throws Exception
    {
        start(HexActivity.class, "1");
        tap(0);
        // "f" uses menu item 0 and "d" item 1; the last, empty name is refused, and the message
        // read below comes from that refusal.
        for (String name : new String[]{"f", "d", ""})
        {
            click(button(6));
            ListView menu = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
            menu.performItemClick(null, name.equals("d") ? 1 : 0, 0);
            // A single looper pass lets the name dialog appear before answer types into it.
            idle(() -> true);
            answer(name, BUTTON_POSITIVE);
        }
        assertEquals("你需要输入文件名字", msg());
        assertEquals("E:d,f,", names());

        ((HexActivity) act).onBackPressed();
        // At the storage list the create button asks for a storage name (view 0x1000) and a folder
        // (view 0x1001); adding the same name a second time is refused.
        for (String name : new String[]{"S", "S"})
        {
            click(button(6));
            ((TextView) alert().findViewById(0x1000)).setText(name);
            ((TextView) alert().findViewById(0x1001)).setText(ext + "/d");
            click(alert().getButton(BUTTON_NEGATIVE));
        }
        assertEquals("Storage 'S' is alrady exists", msg());
        assertEquals("STORAGES:Storage,Root,S,", names());
        // A new Storages reads the stored list again; index 2 is the entry after Storage and Root.
        assertEquals(ext + "/d", new Storages(act).get(2).dir);
        // Holding a storage row and choosing the first item removes it from both the list and the
        // stored entries.
        hold(2);
        shadowOf(alert()).clickOnItem(0);
        assertEquals("STORAGES:Storage,Root,", names());
        assertEquals(2, new Storages(act).size());
    }

    @Test
    public void copiesMovesDeletesAndRenamesSelection() throws Exception
    {
        start(HexActivity.class, "1", "d/", "s/f", "s/t/g");
        tap(0);
        // The rows at E are d and s, so hold(1) selects s; a selection makes the bar's buttons
        // appear.
        hold(1);
        assertEquals(View.VISIBLE, button(4).getVisibility());
        click(button(1));
        tap(0);
        click(button(3));
        // The paste runs in the background, so the folder listing is polled until it shows the
        // copy.
        idle(() -> names().equals("E/d:s,"));
        assertTrue(is("d/s/t/g") && is("s/t/g") && is("d/s/f"));

        // Now in E/d: select d/s, cut it, go up, enter s and paste, which moves the folder into s
        // itself.
        hold(0);
        click(button(2));
        bar();
        tap(1);
        click(button(3));
        idle(() -> names().equals("E/s:s,t,f,"));
        assertTrue(is("s/s/t/g") && !is("d/s"));

        hold(0);
        click(button(4));
        click(alert().getButton(BUTTON_POSITIVE));
        idle(() -> names().equals("E/s:t,f,"));
        assertFalse(is("s/s"));

        // Renaming row 1 (f) to an empty name gives "Unnamed"; renaming that to "t" clashes with
        // the folder t and is refused.
        for (String name : new String[]{"", "t"})
        {
            hold(1);
            click(button(7));
            answer(name, BUTTON_POSITIVE);
        }
        assertEquals("E/s:t,Unnamed,", names());
        assertEquals("File already exists\nt", msg());

        // A folder can't be copied into itself: the failure is told.
        FileManager.copyFile(act, new ArrayList<>(Arrays.asList("t")), ext + "/s", ext + "/s/t");
        idle(() -> msg().equals("Can not copy:\nt"));
    }

    void question(String name) throws Exception
    {
        // Polls until a shown alert asks about this name, which marks the point where the copy is
        // waiting for an answer.
        idle(() -> alert() != null && alert().isShowing() && msg().startsWith("'" + name + "' already exists"));
    }

    @Test
    public void existingTargetsAskSkipOverwriteOrCancel() throws Exception
    {
        start(HexActivity.class, "1", "s/x", "s/y", "s/z", "d/x", "d/y");
        ArrayList<String> xy = new ArrayList<>(Arrays.asList("x", "y"));
        // x and y already exist in d, so the copy stops to ask about x.
        FileManager.copyFile(act, xy, ext + "/s", ext + "/d");
        question("x");
        // Button 8 lists the running operations; the first row describes this copy.
        click(button(8));
        ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("Copy 2 items to E/d", ((TextView) rows.getChildAt(0)).getText().toString().replace(ext.getPath(), "E"));
        ((CheckBox) shadowOf(alert()).getView()).setChecked(true);
        click(alert().getButton(BUTTON_NEUTRAL));
        // Button 8 disappears once no operation remains.
        idle(() -> button(8).getVisibility() == View.GONE);
        assertTrue(((TextView) rows.getChildAt(0)).getText().toString().endsWith(" - finished"));
        assertEquals("d/x d/y", get("d/x") + " " + get("d/y"));

        xy.add("z");
        FileManager.copyFile(act, xy, ext + "/s", ext + "/d");
        question("x");
        // The positive answer replaces x; the negative answer at y stops the job, so y keeps its
        // content and z is never copied.
        click(alert().getButton(BUTTON_POSITIVE));
        question("y");
        click(alert().getButton(BUTTON_NEGATIVE));
        idle(() -> button(8).getVisibility() == View.GONE);
        assertEquals("s/x d/y", get("d/x") + " " + get("d/y"));
        assertFalse(is("d/z"));
    }

    @Test
    public void fileActivityOpensTappedFileInHexActivity() throws Exception
    {
        start(FileActivity.class, "files", "f");
        tap(0);
        tap(0);
        Intent intent = shadowOf(act).getNextStartedActivity();
        // Action and class are joined so one assertEquals checks both.
        assertEquals(Intent.ACTION_VIEW + HexActivity.class.getName(), intent.getAction() + intent.getComponent().getClassName());
        assertTrue(act.isFinishing());

        ActivityController<HexActivity> hex = Robolectric.buildActivity(HexActivity.class).setup();
        idle(Shell::shellGetted);
        // The file opens on resume, so the intent is delivered between pause and resume.
        hex.pause().newIntent(intent).resume();
        idle(() -> true);
        assertEquals(new File(ext, "f").getPath(), ((HexFragmentMultitab) hex.get().getSupportFragmentManager().findFragmentByTag("0")).getNowVals().FILENAME);
        hex.pause().stop().destroy();
    }
}
