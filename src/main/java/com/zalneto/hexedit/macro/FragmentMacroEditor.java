/*
 * Hosts the macro text editor in a retained fragment and handles its menu: open, save, save as and
 * execute. On first creation it prepares temp_path and unzips the bundled macro archives there,
 * and save-as files go directly under that folder. Opening reads the file on a worker thread and
 * puts the text back on the UI thread behind a progress block. Saving writes on the calling thread
 * and, for execute, hands the saved path to the listener. setPath has to be called before the view
 * is created, since temp_path is used there.
 */
package com.zalneto.hexedit.macro;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalneto.hexedit.Errors;
import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.Utils;
import com.zalneto.hexedit.dialogs.DialogProgress;
import com.zalneto.hexedit.dialogs.InfoDialog;
import com.zalneto.hexedit.dialogs.TemplateProgressActivity;
import com.zalneto.hexedit.hexviewer.HexValsEdit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FragmentMacroEditor extends Fragment
{
    private ActionBar actionBar;

    private MacroEditText edit_text;
    private Context context;

    /**
     * This is the folder for macros. It stays empty until setPath is called.
     */
    private String temp_path = "";

    /**
     * Full path of the current file. An empty value sends both save and execute through the
     * save-as dialog.
     */
    public String filename = "";

    public HexValsEdit now_vals;

    /**
     * These are filled by onSaveInstanceState and put back in onCreateView. Because the instance
     * is retained, these fields outlive the old view.
     */
    private Editable text = null; // For rotation
    private int position_x = 0;
    private int position_y = 0;
    private int cursor = 0;

    private MacroEditorListener listener;
    /**
     * Taken once for the class, so every instance shares one progress ID.
     */
    private static int progress_id = DialogProgress.getID();

    public void setMacroEditorListener(MacroEditorListener listener)
    {
        this.listener = listener;
    }

    public void setPath(String path)
    {
        temp_path = path;
    }

    public void setVals(HexValsEdit vals)
    {
        now_vals = vals;
    }

    public String getFilename()
    {
        return filename;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with filename and the saved editor state, across configuration
        // changes while the view is rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // edit_text is null if no view has been created yet, and then nothing is stored.
        if (edit_text != null)
        {
            text = edit_text.getText();
            position_x = edit_text.getScrollX();
            position_y = edit_text.getScrollY();
            cursor = edit_text.getSelectionStart();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        context = getActivity();
        edit_text = new MacroEditText(context);
        edit_text.setTheme(HexStaticVals.theme);
        edit_text.setDevice(HexStaticVals.device);

        actionBar = ((Activity) context).getActionBar();

        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(false);

        // Runs only on a fresh start. After rotation savedInstanceState is not null, so no
        // extraction happens.
        if (savedInstanceState == null)
        {
            create_temp_path();

            // classes and examples are cleared before each extraction so only freshly unzipped
            // files remain there. actions is unzipped only when it is missing, so the files
            // already in it are kept.
            Utils.delete(temp_path + "/classes");
            Utils.delete(temp_path + "/examples");

            //extract examples
            Utils.unzip(context.getResources().openRawResource(R.raw.macro), temp_path);

            //extract actions
            if (!new File(temp_path + "/actions").exists())
                Utils.unzip(context.getResources().openRawResource(R.raw.macro_actions), temp_path);

        }

        // The text is set before the cursor and scroll so that both refer to the restored content.
        if (text != null)
        {
            edit_text.setTextSafe(text);
            edit_text.setSelection(cursor);
            edit_text.scrollTo(position_x, position_y);
        }

        set_title_open();

        return edit_text;
    }

    public void open(String filename)
    {
        open_file(filename);
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if (!hidden)
        {
            set_title_open();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.macro_editor_menu, menu);

        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(false);

        // Theme 1 tints the first four menu icons white, so the inflated menu needs at least four
        // items with icons. Other themes keep the icons as they are.
        if (HexStaticVals.theme != 0)
        {
            if (HexStaticVals.theme == 1)
            {
                Drawable icon = menu.getItem(0).getIcon();
                icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                menu.getItem(0).setIcon(icon);
                icon = menu.getItem(1).getIcon();
                icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                menu.getItem(1).setIcon(icon);
                icon = menu.getItem(2).getIcon();
                icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                menu.getItem(2).setIcon(icon);
                icon = menu.getItem(3).getIcon();
                icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                menu.getItem(3).setIcon(icon);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();

        // Execute and save share save_file. Only execute passes true, which reports the path to
        // the listener after a successful write.
        if (id == R.id.action_exec)
        {
            save_file(filename, true);
            return true;
        } else if (id == R.id.action_save)
        {
            save_file(filename, false);
            return true;
        } else if (id == R.id.action_saveas)
        {
            save_dialog(false);
            return true;
        } else if (id == R.id.action_open)
        {
            // Choosing the file is left to the listener, and nothing opens here unless it calls
            // open.
            if (listener != null) listener.onOpen();

            return true;
        }


        return super.onOptionsItemSelected(menuItem);
    }

    private void create_temp_path()
    {
        // mkdir creates a single level only, so temp_path is created only when its parent already
        // exists.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.zalneto.hexedit");

        if (!file.exists())
            file.mkdir();

        File temp = new File(temp_path);

        if (!temp.exists()) temp.mkdir();
    }

    private void set_title_open()
    {
        if (actionBar != null)
        {
            // A null name is turned into "" so that get_file_name can walk it.
            if (filename == null){ filename = "";}

            actionBar.setTitle("Macro [" + get_file_name(filename) + "]");
        }
    }

    /**
     * The title updates right away. The file is read off the UI thread, and the progress block
     * stays shown until the text is set back on the UI thread. A file that can't be read is
     * told, and the editor keeps its text and its former name.
     */
    private void open_file(final String filename)
    {
        // The previous name is kept so that a failed read can put it back.
        final String old_filename = this.filename;
        this.filename = filename;

        set_title_open();

        ((TemplateProgressActivity) context).showProgressBlk(progress_id, context, "Open...");

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // This runs on the worker thread, and read_file may also create an empty file
                // here.
                final String data = read_file(filename);

                ((Activity) context).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (data != null)
                        {
                            edit_text.setTextSafe(data);
                            edit_text.setFilename(filename);
                        } else
                        {
                            FragmentMacroEditor.this.filename = old_filename;
                            set_title_open();
                            InfoDialog.getInstance("Error: " + Errors.get_error_string(Errors.READ), true).show(context);
                        }

                        ((TemplateProgressActivity) context).hideProgressBlk(context, progress_id);
                    }
                });
            }
        }).start();
    }

    /**
     * A missing file is created empty and "" is returned. Lines are rejoined with "\n", so CRLF
     * becomes LF and a trailing newline is always added. Any error returns null.
     */
    private String read_file(String filename)
    {
        File file = new File(filename);

        try
        {
            if (!file.exists())
            {
                file.createNewFile();

                return "";
            } else
            {
                FileInputStream fileIn = new FileInputStream(filename);
                BufferedReader input = new BufferedReader(new InputStreamReader(fileIn));

                String string;
                StringBuffer buffer = new StringBuffer();

                // The finally block closes the stream even if readLine throws, and the outer catch
                // then turns that into null.
                try
                {
                    while ((string = input.readLine()) != null)
                    {
                        buffer.append(string + "\n");
                    }
                } finally
                {
                    fileIn.close();
                }

                return buffer.toString();
            }
        } catch (Throwable e)
        {
        }

        return null;
    }

    /**
     * An empty filename goes through the save-as dialog, which calls back here with a full path.
     * A write that fails is told, and exec is not reported.
     */
    private void save_file(String filename, boolean exec)
    {
        if (filename.isEmpty())
        {
            save_dialog(exec);

            return;
        }

        // An empty editor deletes the file. The next step recreates it, so it ends as a
        // zero-length file.
        if (edit_text.getText().toString().isEmpty())
        {
            new File(filename).delete();
        }

        if (!new File(filename).exists())
        {
            try
            {
                new File(filename).createNewFile();
            } catch (IOException e)
            {
            }
        }

        // FileOutputStream truncates the file before writing. The writer uses the platform default
        // charset, just as read_file does when reading.
        try (FileOutputStream fileout = new FileOutputStream(filename))
        {
            OutputStreamWriter outputWriter = new OutputStreamWriter(fileout);
            outputWriter.write(edit_text.getText().toString());
            outputWriter.close();
        } catch (Throwable e)
        {
            InfoDialog.getInstance("Error: " + Errors.get_error_string(Errors.WRITE), true).show(context);
            return;
        }

        // This is reached only when the write succeeded.
        if (exec)
        {
            if (listener != null) listener.onExec(filename);
        }
    }

    /**
     * Builds the part after the last '/', because each slash resets the result. Example:
     * "/a/b/run" gives "run"; a path ending in '/' gives "", and a path without '/' is returned
     * whole.
     */
    private String get_file_name(String path)
    {
        int s = path.length();
        String ret = "";

        for (int i = 0; i < s; i++)
        {
            ret += path.charAt(i);

            if (path.charAt(i) == '/')
            {
                ret = "";
            }
        }

        return ret;
    }

    /**
     * Asks for a name and saves the file directly under temp_path. A blank entry falls back to the
     * hint, so the file is saved as temp_path + "/Script".
     */
    private void save_dialog(final boolean exec)
    {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_save_template);
        dialog.setCancelable(true);

        final EditText edit = dialog.findViewById(R.id.textEdit1);

        Button button = dialog.findViewById(R.id.button1);

        edit.setHint("Script");
        ((TextView) dialog.findViewById(R.id.header)).setText("Save as");

        // Themes 0 and 1 get their own button background and separator colour, while other values
        // keep the layout defaults.
        if (HexStaticVals.theme == 0)
        {
            button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
            dialog.findViewById(R.id.header_separator).setBackgroundColor(0xff333333);
        } else if (HexStaticVals.theme == 1)
        {
            button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
            dialog.findViewById(R.id.header_separator).setBackgroundColor(0xffbababa);
        }

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String filename = edit.getText().toString();

                if (filename.isEmpty()) filename = edit.getHint().toString();

                // The new name is set and shown in the title before the save runs, so it stays
                // even if the write then fails.
                FragmentMacroEditor.this.filename = temp_path + "/" + filename;

                set_title_open();

                save_file(FragmentMacroEditor.this.filename, exec);

                // The dialog closes after save_file returns, whether or not the write succeeded.
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Callbacks to the host: onOpen when the open item is chosen, and onExec with the saved path
     * after an execute has written the file.
     */
    public interface MacroEditorListener
    {
        //menu actions
        public void onOpen();

        public void onExec(String filename);
    }
}
