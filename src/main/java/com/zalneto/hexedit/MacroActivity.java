package com.zalneto.hexedit;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.zalneto.hexedit.dialogs.TemplateProgressActivity;
import com.zalneto.hexedit.hexviewer.HexValsEdit;
import com.zalneto.hexedit.macro.FragmentMacroEditor;
import com.zalneto.hexedit.macro.FragmentMacroResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

/**
 * The macro editor and its result screen. now_vals is the tab the macros work on (set by
 * HexActivity before it starts this activity). The intent's extra "path" is opened at start.
 */
public class MacroActivity extends TemplateProgressActivity
{
    public static HexValsEdit now_vals;
    private static LinkedList<Runnable> exec_dequ;
    // The latest instance, which queued progress requests reach after a recreation.
    private static MacroActivity current;

    private String scr;
    private String open_path = null;
    private FragmentMacroEditor editor;
    private FragmentMacroResult result;

    @Override
    public Context getActualContext() { return current; }

    @Override
    public void initExecDequ() { exec_dequ = new LinkedList<>(); }

    @Override
    public LinkedList<Runnable> getExecDequ() { return exec_dequ; }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (HexStaticVals.theme == 1)
            setTheme(R.style.AppThemeDark);
        else if (HexStaticVals.theme == 0)
            setTheme(R.style.AppTheme);
        current = this;
        super.onCreate(savedInstanceState);

        scr = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.zalneto.hexedit/scr";

        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.content_frame);
        setContentView(frame);

        // Both fragments are retained: after a rotation they are found by tag.
        FragmentManager fm = getSupportFragmentManager();
        editor = (FragmentMacroEditor) fm.findFragmentByTag("editor");
        result = (FragmentMacroResult) fm.findFragmentByTag("result");
        if (editor == null)
        {
            editor = new FragmentMacroEditor();
            result = new FragmentMacroResult();
            fm.beginTransaction().add(R.id.content_frame, editor, "editor")
                    .add(R.id.content_frame, result, "result").hide(result).commit();
            open_path = getIntent().getStringExtra("path");
        }
        editor.setPath(scr);
        editor.setVals(now_vals);
        editor.setMacroEditorListener(new FragmentMacroEditor.MacroEditorListener()
        {
            @Override
            public void onOpen()
            {
                open_dialog();
            }

            @Override
            public void onExec(String filename)
            {
                getSupportFragmentManager().beginTransaction().hide(editor).show(result).commitNow();
                if (getActionBar() != null)
                    getActionBar().setTitle("Result");
                result.execute(filename, scr + "/classes", now_vals);
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The editor's view exists once the fragments have started.
        if (open_path != null)
        {
            editor.open(open_path);
            open_path = null;
        }
    }

    /**
     * Lists every file under scr/ (by path relative to it) and opens the one picked.
     */
    private void open_dialog()
    {
        final ArrayList<String> items = new ArrayList<>();
        list_scripts(new File(scr), "", items);
        Collections.sort(items);
        final MenuDialog dlg = new MenuDialog(this, "Open", items);
        dlg.setOnItemClickListener(new MenuDialog.onItemClickListener()
        {
            @Override
            public void onItemClick(int pos)
            {
                editor.open(scr + "/" + items.get(pos));
                dlg.cancel();
            }
        });
        dlg.show();
    }

    private void list_scripts(File dir, String prefix, ArrayList<String> out)
    {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files)
        {
            if (f.isDirectory())
                list_scripts(f, prefix + f.getName() + "/", out);
            else
                out.add(prefix + f.getName());
        }
    }

    /**
     * From the result screen, back stops a running macro and returns to the editor.
     */
    @Override
    public void onBackPressed()
    {
        if (!result.isHidden())
        {
            result.stopExec();
            getSupportFragmentManager().beginTransaction().hide(result).show(editor).commit();
            return;
        }
        super.onBackPressed();
    }
}
