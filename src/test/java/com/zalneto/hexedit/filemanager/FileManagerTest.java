package com.zalneto.hexedit.filemanager;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.fragment.app.FragmentActivity;

import com.zalneto.hexedit.*;
import com.zalneto.hexedit.hexviewer.HexFragmentMultitab;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

/**
 * The file manager driven through HexActivity (FileActivity for the last job) on files in the
 * external storage folder, E in the paths below.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest
{
    ActivityController<? extends FragmentActivity> ctl;
    FragmentActivity act;
    ViewGroup view;
    ListView list;
    File ext;

    // Files are written with their own name as content; a name ending in '/' is a folder.
    void start(Class<? extends FragmentActivity> c, String tag, String... files) throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ext = Environment.getExternalStorageDirectory();
        for (String f : files)
        {
            new File(ext, f).getParentFile().mkdirs();
            if (f.endsWith("/")) new File(ext, f).mkdir();
            else put(f, f);
        }
        ctl = Robolectric.buildActivity(c).setup();
        act = ctl.get();
        if (tag.equals("1")) click(((ViewGroup) frag("2").getView()).getChildAt(0));
        view = (ViewGroup) frag(tag).getView();
        list = view.findViewById(R.id.listView1);
    }

    @After
    public void end()
    {
        ctl.pause().stop().destroy();
    }

    androidx.fragment.app.Fragment frag(String tag)
    {
        return act.getSupportFragmentManager().findFragmentByTag(tag);
    }

    void idle(BooleanSupplier c) throws Exception
    {
        for (int i = 0; i < 2000; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return;
            Thread.sleep(5);
        }
        fail();
    }

    // Waits for the list too, when a listing has started.
    void click(View v) throws Exception
    {
        v.performClick();
        idle(() -> list == null || list.isEnabled());
    }

    // 1 copy, 2 cut, 3 paste, 4 delete, 6 create, 7 rename, 8 operations
    View button(int i)
    {
        return view.findViewById(new int[]{0, R.id.imageButton1, R.id.imageButton2, R.id.imageButton3, R.id.imageButton4, 0,
                R.id.imageButton6, R.id.imageButton7, R.id.imageButton8}[i]);
    }

    void tap(int pos, boolean lng) throws Exception
    {
        if (lng) list.getOnItemLongClickListener().onItemLongClick(list, null, pos, 0);
        else list.performItemClick(null, pos, 0);
        idle(list::isEnabled);
    }

    // The header, then the rows: "E/d:a,b,"
    String names()
    {
        String s = ((TextView) ((ViewGroup) view.getChildAt(0)).getChildAt(1)).getText() + ":";
        for (int i = 0; i < list.getCount(); i++) s += ((FileHolder) list.getItemAtPosition(i)).name + ",";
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

    // Types text into the latest dialog's own view (when given) and presses one of its buttons.
    void answer(String text, int button) throws Exception
    {
        if (text != null) ((TextView) shadowOf(alert()).getView()).setText(text);
        click(alert().getButton(button));
    }

    void put(String f, String text) throws Exception
    {
        Files.write(new File(ext, f).toPath(), text.getBytes());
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
        start(HexActivity.class, "1", "z/", "b", "a", ".h");
        assertEquals("STORAGES:Storage,Root,", names());
        tap(0, false);
        assertEquals("E:z,a,b,", names());
    }

    @Test
    public void hiddenNamesAndSortOrderFollowSettings() throws Exception
    {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putBoolean("hidden_files", true).putInt("sort1", 1).putInt("sort2", 1).commit();
        start(HexActivity.class, "1", "z/", "bbb", "a", ".h");
        tap(0, false);
        assertEquals("E:z,bbb,.h,a,", names());
        new File(ext, "bbb").setLastModified(1000);
        ArrayList<FileHolder> out = new ArrayList<>();
        FileManager.getFilesList(act, ext.getPath(), 0, 2, out);
        assertEquals("bbb", out.get(1).name);
        assertEquals(Errors.LIST_DIR, FileManager.getFilesList(act, ext + "/no", 0, 0, out));
    }

    @Test
    public void foldersAreEnteredAndLeft() throws Exception
    {
        start(HexActivity.class, "1", "d/e/");
        tap(0, false);
        tap(0, false);
        assertEquals("E/d:e,", names());
        click(((ViewGroup) view.getChildAt(0)).getChildAt(0));
        assertEquals("E:d,", names());
        ((HexActivity) act).onBackPressed();
        assertEquals("STORAGES:Storage,Root,", names());
        ((HexActivity) act).onBackPressed();
        idle(() -> !frag("2").isHidden());
    }

    @Test
    public void backFromRootStorageFolders() throws Exception
    {
        start(HexActivity.class, "1");
        tap(1, false);
        String dir = ((FileHolder) list.getItemAtPosition(0)).name;
        tap(0, false);
        assertTrue(names().startsWith("/" + dir + ":"));
        click(((ViewGroup) view.getChildAt(0)).getChildAt(0));
        assertTrue(names().startsWith("/:" + dir + ","));
        ((HexActivity) act).onBackPressed();
        assertTrue(names().startsWith("STORAGES:"));
    }

    @Test
    public void tappedFileOpensInHexView() throws Exception
    {
        start(HexActivity.class, "1", "f");
        tap(0, false);
        tap(0, false);
        assertFalse(frag("0").isHidden());
        assertTrue(frag("1").isHidden());
    }

    @Test
    public void createsFilesFoldersAndStorages() throws Exception
    {
        start(HexActivity.class, "1");
        tap(0, false);
        for (String name : new String[]{"f", "d", ""})
        {
            click(button(6));
            ListView menu = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
            menu.performItemClick(null, name.equals("d") ? 1 : 0, 0);
            idle(() -> true);
            answer(name, BUTTON_POSITIVE);
        }
        assertEquals("你需要输入文件名字", msg());
        assertEquals("E:d,f,", names());
        assertTrue(new File(ext, "d").isDirectory() && new File(ext, "f").isFile());

        ((HexActivity) act).onBackPressed();
        for (String name : new String[]{"S", "S"})
        {
            click(button(6));
            ((TextView) alert().findViewById(0x1000)).setText(name);
            ((TextView) alert().findViewById(0x1001)).setText(ext + "/d");
            click(alert().getButton(BUTTON_NEGATIVE));
        }
        assertEquals("Storage 'S' is alrady exists", msg());
        assertEquals("STORAGES:Storage,Root,S,", names());
        assertEquals(ext + "/d", new Storages(act).get(2).dir);
        tap(2, true);
        shadowOf(alert()).clickOnItem(0);
        assertEquals("STORAGES:Storage,Root,", names());
        assertEquals(2, new Storages(act).size());
    }

    @Test
    public void copiesMovesDeletesAndRenamesSelection() throws Exception
    {
        start(HexActivity.class, "1", "d/", "s/f", "s/t/g");
        tap(0, false);
        tap(1, true);
        assertEquals(View.VISIBLE, button(4).getVisibility());
        click(button(1));
        tap(0, false);
        click(button(3));
        idle(() -> names().equals("E/d:s,"));
        assertTrue(is("d/s/t/g") && is("s/t/g") && is("d/s/f"));

        tap(0, true);
        click(button(2));
        click(((ViewGroup) view.getChildAt(0)).getChildAt(0));
        tap(1, false);
        click(button(3));
        idle(() -> names().equals("E/s:s,t,f,"));
        assertTrue(is("s/s/t/g") && !is("d/s"));

        tap(0, true);
        click(button(4));
        click(alert().getButton(BUTTON_POSITIVE));
        idle(() -> names().equals("E/s:t,f,"));
        assertFalse(is("s/s"));

        for (String name : new String[]{"", "t"})
        {
            tap(1, true);
            click(button(7));
            answer(name, BUTTON_POSITIVE);
        }
        assertEquals("E/s:t,Unnamed,", names());
        assertEquals("File already exists\nt", msg());
    }

    void question(String name) throws Exception
    {
        idle(() -> alert() != null && alert().isShowing() && msg().startsWith("'" + name + "' already exists"));
    }

    @Test
    public void existingTargetsAskSkipOverwriteOrCancel() throws Exception
    {
        start(HexActivity.class, "1", "s/x", "s/y", "d/x", "d/y");
        ArrayList<String> xy = new ArrayList<>(Arrays.asList("x", "y"));
        FileManager.copyFile(act, xy, ext + "/s", ext + "/d");
        question("x");
        click(button(8));
        ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("Copy 2 items to E/d", ((TextView) rows.getChildAt(0)).getText().toString().replace(ext.getPath(), "E"));
        ((CheckBox) shadowOf(alert()).getView()).setChecked(true);
        click(alert().getButton(BUTTON_NEUTRAL));
        idle(() -> button(8).getVisibility() == View.GONE);
        assertTrue(((TextView) rows.getChildAt(0)).getText().toString().endsWith(" - finished"));
        assertEquals("d/x d/y", get("d/x") + " " + get("d/y"));

        FileManager.copyFile(act, xy, ext + "/s", ext + "/d");
        question("x");
        click(alert().getButton(BUTTON_POSITIVE));
        question("y");
        click(alert().getButton(BUTTON_NEGATIVE));
        idle(() -> button(8).getVisibility() == View.GONE);
        assertEquals("s/x d/y", get("d/x") + " " + get("d/y"));
    }

    @Test
    public void fileActivityOpensTappedFileInHexActivity() throws Exception
    {
        start(FileActivity.class, "files", "f");
        tap(0, false);
        tap(0, false);
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(HexActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(act.isFinishing());

        ActivityController<HexActivity> hex = Robolectric.buildActivity(HexActivity.class).setup();
        idle(Shell::shellGetted);
        hex.pause().newIntent(intent).resume();
        idle(() -> true);
        assertEquals(new File(ext, "f").getPath(), ((HexFragmentMultitab) hex.get().getSupportFragmentManager().findFragmentByTag("0")).getNowVals().FILENAME);
        hex.pause().stop().destroy();
    }
}
