/*
 * Implements the shared part of a file-browser fragment. It shows a list that starts at the
 * configured storages and drills into directories, plus a button panel for create, rename, copy,
 * cut, paste and delete. Directory listings are fetched on a private looper thread started in
 * onCreate and posted back to the UI thread, where the adapter's backing list is refilled; now_dir
 * holds the current path, and the empty string means the storage list. Selection mode lives in the
 * adapter's change flag, and get_change_items_list snapshots the selected names and their
 * directory into action_path and action_dir for the FileManager calls. Subclasses supply the
 * header and button-enabling hooks, while worker threads report progress and ask questions through
 * methods that hop onto the activity's UI thread.
 */
package com.zalneto.hexedit.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zalneto.hexedit.Errors;
import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.MenuDialog;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.Utils;
import com.zalneto.hexedit.dialogs.DialogInput;
import com.zalneto.hexedit.dialogs.InfoDialog;
import com.zalneto.hexedit.dialogs.MyDialogFragment;

import java.util.ArrayList;

public abstract class FileFragmentTemplate extends Fragment
{
    /**
     * Set from getActivity() in onCreate and onCreateView, and cast to Activity by every
     * runOnUiThread helper below, so those helpers need the fragment attached to an Activity.
     */
    protected Context context;
    /**
     * Called with false when a directory listing starts and with true once every outstanding
     * listing has finished; setHeaderText receives the current path, or "STORAGES" at the storage
     * list.
     */
    protected abstract void setButtonEnabled(boolean result);
    protected abstract void setHeaderText(final String s);

    /**
     * Receives the full path of a tapped non-directory entry, built as now_dir + "/" + name.
     */
    public interface onFileChangeListener
    {
        public abstract void onFileChange(String path);
    }
    /**
     * Receives the checkbox state at the moment the button was pressed, or false when the dialog
     * was built without a checkbox.
     */
    public interface UserRequest
    {
        public abstract void onClick(boolean checked);
    }

    /**
     * Hand-off record between the UI thread and the thread blocked in showUserRequestDialog; the
     * instance is also the monitor both sides synchronize on.
     */
    private static class Result
    {
        public boolean result = false;
        public boolean done = false;
    }



    /**
     * Created in onCreateView, so the progress methods must not run before the view exists.
     */
    private FileProgressDialog pd;

    /**
     * Empty root_dir and now_dir make the first listing show the storage list; no copy/cut
     * selection exists yet and the panel starts in the create-only state.
     */
    public FileFragmentTemplate()
    {
        root_dir = "";
        now_dir = "";
        view_counter = 0;
        action_path = new ArrayList<String>();
        action_dir = "";
        action_cut = false;
        panel_sost = panel_sost_newfile;
        action_button_sost = false;
    }

    private onFileChangeListener listener;

    /**
     * Handler bound to the listing thread's Looper; every directory read is posted here so file
     * I/O stays off the UI thread.
     */
    private Handler files_view_handler;
    public void setOnFileChangeListener(onFileChangeListener listener)
    {
        this.listener = listener;
    }



    /**
     * Safe to call from any thread; it shows the dialog only if it is not already visible, so
     * repeated calls don't stack dialogs.
     */
    public void showProgress()
    {
        ((Activity)context).runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(pd.isShowing()==false)pd.show();
            }
        });
    }
    /**
     * An IllegalStateException from dismiss is swallowed so that hiding the progress dialog never
     * throws on the UI thread.
     */
    public void hideProgress()
    {
        ((Activity)context).runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(pd.isShowing()==true)
                {
                    try
                    {
                        pd.dismiss();
                    } catch(IllegalStateException e)
                    {

                    }
                }
            }
        });
    }
    public void updateProgress(final ArrayList<Long> ids, final ArrayList<String> messages, final ArrayList<Integer> cur, final ArrayList<Integer> maxes, final ArrayList<Boolean> sost)
    {
        // The lists are cloned on the caller's thread so the worker can keep changing its own
        // lists while this update waits to run on the UI thread. Updates that arrive while the
        // dialog is hidden are dropped.
        final ArrayList<Long> ids2 = (ArrayList<Long>)ids.clone();
        final ArrayList<String> messages2 = (ArrayList<String>)messages.clone();
        final ArrayList<Integer> cur2 = (ArrayList<Integer>)cur.clone();
        final ArrayList<Integer> maxes2 = (ArrayList<Integer>)maxes.clone();
        final ArrayList<Boolean> sost2 = (ArrayList<Boolean>)sost.clone();
        ((Activity)context).runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(pd.isShowing()==true)
                {
                    pd.updateProgress(ids2,messages2, cur2,maxes2,sost2);
                }
            }
        });
    }

    /**
     * Lets a worker thread show a message; the dialog is built and shown on the UI thread.
     */
    public void showInfo(final String msg)
    {
        ((Activity)context).runOnUiThread(new Runnable()
        {
            public void run()
            {
                InfoDialog dlg = InfoDialog.getInstance(msg, false);
                dlg.show(context);
            }
        });
    }
    // Shows the dialog on the UI thread and blocks the calling thread until it has been shown.
    public boolean showUserRequestDialog(final String msg, final String negative_text, final String neutral_text, final String positive_text, final String checkbox_text, final UserRequest onNegative, final UserRequest onNeutral, final UserRequest onPositive)
    {
        // Shared between this thread and the UI runnable; see the wait loop below for how the
        // result is handed back.
        final Result result = new Result();
        ((Activity)context).runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    MyDialogFragment dlg = new MyDialogFragment();
                    // Back presses and outside taps cannot dismiss the dialog; it closes through
                    // one of its buttons.
                    dlg.setCancelable(false);
                    dlg.setDialogCreator(new MyDialogFragment.OnCreateDialog()
                    {
                        public Dialog onCreateDialog()
                        {
                            CheckBox box;
                            // The checkbox exists only when checkbox_text is non-empty; with a null
                            // box, setView(null) adds no custom view and every callback receives
                            // false.
                            if (checkbox_text != null && checkbox_text.isEmpty() == false)
                            {
                                box = new CheckBox(context);
                                box.setText(checkbox_text);
                            } else box = null;

                            final CheckBox check_box = box;

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            if (msg != null && msg.isEmpty() == false) builder.setMessage(msg);
                            builder.setView(box);

                            // A button is added only when its text is non-empty, so callers pass
                            // null or "" to omit it; its UserRequest is then never called.
                            if (negative_text != null && negative_text.isEmpty() == false)
                            {
                                builder.setNegativeButton(negative_text, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        onNegative.onClick(check_box == null ? false : check_box.isChecked());
                                    }
                                });
                            }

                            if (neutral_text != null && neutral_text.isEmpty() == false)
                            {
                                builder.setNeutralButton(neutral_text, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        onNeutral.onClick(check_box == null ? false : check_box.isChecked());
                                    }
                                });
                            }
                            if (positive_text != null && positive_text.isEmpty() == false)
                            {
                                builder.setPositiveButton(positive_text, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        onPositive.onClick(check_box == null ? false : check_box.isChecked());
                                    }
                                });
                            }
                            return builder.create();
                        }
                    });
                    dlg.show(context);
                    // Reached only if show() returned without an exception. Any exception from
                    // building or showing the dialog leaves result at false.
                    result.result = true;
                } catch (Exception e)
                {
                    result.result = false;
                }
                // result.result is written before done is set under the lock, so the waiting
                // thread sees the final value once done is true.
                synchronized (result)
                {
                    result.done = true;
                    result.notify();
                }
            }
        });
        // Callers run on a worker thread, never the UI thread. done tells whether the UI thread has
        // already notified, so a notify that comes before the wait is not lost. The return
        // value only says whether show() completed without throwing; the button the user picks
        // arrives later through the UserRequest callbacks.
        synchronized (result)
        {
            try
            {
                while (!result.done) result.wait();
            } catch (InterruptedException e)
            {
            }
        }
        return result.result;
    }

    private MyListAdapter adapter;
    /**
     * Backing list handed to the adapter; because the instance is retained, it survives view
     * re-creation along with now_dir.
     */
    private ArrayList<FileHolder> values = new ArrayList<FileHolder>();

    /**
     * Sort settings from preferences, passed to FileManager.getFilesList in the order sort2,
     * sort1.
     */
    private int sort1;
    private int sort2;

    private Storages STORAGES;

    /**
     * Records the requested state and updates the button on the UI thread. The null check covers
     * calls made before add_panel_listeners has found the button.
     */
    public void show_action_button()
    {
        action_button_sost = true;
        ((Activity) context).runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (operations_button != null) operations_button.setVisibility(View.VISIBLE);
            }
        });
    }
    public void hide_action_button()
    {
        action_button_sost = false;
        ((Activity) context).runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(operations_button != null) operations_button.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            // setRetainInstance throws IllegalStateException for a fragment nested in another
            // fragment; the catch lets such a fragment run unretained.
            setRetainInstance(true);
        }catch(IllegalStateException e)
        {}

        // Start a looper thread for listing directories and wait until its handler exists.
        final Object lock_wait_handler = new Object();
        // This thread holds the lock before starting the worker, so the worker cannot assign the
        // handler and notify until wait() releases the lock, and the notification cannot be
        // missed.
        synchronized(lock_wait_handler)
        {
            new Thread(new Runnable()
            {
                public void run()
                {
                    Looper.prepare();
                    synchronized (lock_wait_handler)
                    {
                        files_view_handler = new Handler();
                        lock_wait_handler.notifyAll();
                    }
                    Looper.loop();
                }
            }).start();

            // With the lock held here, the worker cannot have assigned the handler yet, so this
            // check normally leads to wait(). An interrupt ends the wait early and is ignored.
            if(files_view_handler==null)
            {
                try
                {
                    lock_wait_handler.wait();
                } catch(InterruptedException e)
                {}
            }
        }

        // init runs after the handler exists; it loads storages and view preferences.
        context = getActivity();
        init();
    }
    private void init()
    {
        // Without an attached activity nothing can be loaded; onCreateView calls init again while
        // STORAGES is still null.
        if(context==null) return;
        STORAGES = new Storages(context);
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Values from the "settings" preferences: hidden files and full names are off by default,
        // both sort keys default to 0, and text size defaults to 1, which getView maps to the
        // middle size.
        HIDDEN = sp.getBoolean("hidden_files", false);
        SHOW_FULL_NAME = sp.getBoolean("show_full_name", false);
        sort1 = sp.getInt("sort1", 0);
        sort2 = sp.getInt("sort2", 0);
        TEXT_SIZE = sp.getInt("files_text_size", 1);
    }

    /**
     * In selection mode the on-screen back button does nothing, so a half-made selection is not
     * lost by leaving the directory.
     */
    protected void backButton()
    {
        if(adapter.isChange()) return;
        goBack();
    }
    /**
     * Returns true when the press was handled. A device back press in selection mode only leaves
     * selection mode. Otherwise it climbs one level, and it returns false at the storage list so
     * the caller can handle the press.
     */
    public boolean backButtonDevice()
    {
        if(adapter.isChange())
        {
            adapter.setChange(false);
            show_new_file_panel();
            return true;
        }else return goBack();
    }
    @Override
    public void onDestroyView()
    {
        // Pairs with FileManager.addFragment in onCreateView, so FileManager tracks only fragments
        // whose views currently exist.
        FileManager.removeFragment(this);
        super.onDestroyView();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FileManager.addFragment(this);

        context = getActivity();
        // A retained fragment keeps STORAGES across view re-creation; init runs here only when
        // onCreate had no activity to load from.
        if(STORAGES==null) init();

        layout_main = inflater.inflate(R.layout.dialog_file_manager, container, false);

        list_view = layout_main.findViewById(R.id.listView1);

        // Separator colour for the two known themes; other theme values keep the layout's colour.
        switch(HexStaticVals.theme)
        {
        case 0:
            layout_main.findViewById(R.id.separator_panel).setBackgroundColor(0xff333333);
            break;
        case 1:
            layout_main.findViewById(R.id.separator_panel).setBackgroundColor(0xffbababa);
            break;
        }

        // The adapter wraps the retained values list, so a re-created view shows the rows it had
        // before.
        adapter = new MyListAdapter(context, values);
        pd = new FileProgressDialog(context);

        list_view.setAdapter(adapter);
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
            {
                // In selection mode a tap toggles that row's checkbox instead of opening it.
                if(adapter.isChange())
                {
                    adapter.get(position).selected = !adapter.get(position).selected;
                    adapter.notifyDataSetChanged();
                    return;
                }
                open(position);
            }
        });
        list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
            {
                // Inside a directory, a long press enters selection mode with only this row
                // selected and swaps in the copy/cut/delete/rename panel.
                if(!now_dir.isEmpty())
                {
                    adapter.setSelection(position);
                    show_all_actions_panel();
                }else
                {
                    // At the storage list, a long press offers only removing the storage at this
                    // position, followed by a redraw of the list.
                    String[] vals = {"Delete"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setItems(vals, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int item)
                        {
                            if(item==0)
                            {
                                STORAGES.remove(position);
                                view_files_list();
                            }
                        }
                    });
                    builder.show();
                }
                return true;
            }
        });

        add_panel_listeners();
        return layout_main;
    }


    private String root_dir;
    private String now_dir;
    private ListView list_view;
    private ArrayList<String> action_path;
    private String action_dir;
    private boolean action_cut;
    private int TEXT_SIZE = 0;
    private boolean SHOW_FULL_NAME = false;
    private boolean HIDDEN = false;

    public void setPath(String path)
    {
        // root_dir becomes the external storage directory, so going back stops there and jumps to
        // the storage list once now_dir equals it.
        root_dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        now_dir = path;
    }
    /**
     * Climbs one directory and redraws. At root_dir it returns to the storage list. Returns false
     * only when already at the storage list.
     */
    private boolean goBack()
    {
        if (now_dir.isEmpty()) return false;

        if (now_dir.equals(root_dir))
        {
            now_dir = "";
            root_dir = "";
        } else
        {
            // Drops the last path component and rebuilds with leading slashes, skipping empty
            // pieces. For example, "/storage/emulated/0/Download" splits into "", "storage",
            // "emulated", "0", "Download", and the loop keeps the first four, giving
            // "/storage/emulated/0".
            String[] tmp = now_dir.split("/");

            now_dir="";
            for (int i = 0; i < tmp.length - 1; i++)
            {
                if(tmp[i].isEmpty()) continue;
                now_dir += "/" + tmp[i];
            }
            // A one-level path such as "/sdcard" rebuilds to "", so it is set to "/" to stay on
            // the filesystem root. "/" itself splits to an empty array and becomes "", which shows
            // the storage list.
            if(now_dir.isEmpty() && tmp.length>=2 && tmp[1].isEmpty()==false)
                now_dir="/";
        }
        view_files_list();
        return true;
    }
    /**
     * At the storage list, the tapped storage's directory becomes both the current and the root
     * directory. Inside a directory, files are reported to the listener and directories are
     * entered. Any exception, including one thrown by the listener, is swallowed, so the tap then
     * has no effect.
     */
    private void open(int i)
    {
        try
        {
            if (now_dir.isEmpty())
            {
                now_dir = STORAGES.get(i).dir;
                root_dir = now_dir;
                view_files_list();
            }
            else
            {
                String name = adapter.get(i).name;
                int type = adapter.get(i).type;

                if (type != TYPE_DIR && type != TYPE_DIR_SIM) listener.onFileChange(now_dir + "/" + name);
                else
                {
                    // At "/" the name is appended directly so the path does not start with "//".
                    if (now_dir.equals("/") == false)
                        now_dir += "/" + name;
                    else now_dir += name;
                    view_files_list();
                }
            }
        } catch(Exception e)
        {
        }
    }

    /**
     * Entry point for code off the UI thread, because view_files_list touches views.
     */
    public void view_files_list_ui()
    {
        ((Activity)context).runOnUiThread(new Runnable()
        {
            public void run()
            {
                view_files_list();

            }
        });
    }

    /**
     * Number of listings posted but not yet applied. The list and buttons are re-enabled only when
     * it falls back to 0, so overlapping refreshes keep the UI disabled until the last one lands.
     */
    private int view_counter;

    /**
     * Inside a directory, the listing is read on the looper thread and applied on the UI thread,
     * so the rows change later. At the storage list, the rows are rebuilt at once from STORAGES.
     */
    protected void view_files_list()
    {
        if(now_dir.isEmpty()==false)
        {
            list_view.setEnabled(false);
            setButtonEnabled(false);
            view_counter++;
            files_view_handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    final ArrayList<FileHolder> res = new ArrayList<FileHolder>();
                    // now_dir is read on the worker when the task runs, and read again for the
                    // header on the UI thread, so both reflect the directory current at those
                    // moments.
                    final int get_res = FileManager.getFilesList(context, now_dir,sort2,sort1, res);

                    ((Activity)context).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setHeaderText(now_dir);
                            // The old rows are cleared before the error check, so a failed read
                            // leaves an empty list behind the error dialog.
                            adapter.clear();
                            view_counter--;
                            if (view_counter == 0)
                            {
                                list_view.setEnabled(true);
                                setButtonEnabled(true);
                            }
                            // A negative result is an error code, turned into text by
                            // Errors.get_error_string.
                            if(get_res<0){InfoDialog.getInstance("Open directory failed\n"+Errors.get_error_string(get_res),true).show(context);return;}
                            int count = res.size();

                            for (int i = 0; i < count; i++)
                            {
                                FileHolder hold = res.get(i);
                                // When hidden files are off, any name whose first character is '.'
                                // is skipped.
                                if (HIDDEN == false)
                                {
                                    if (hold.name.charAt(0) != '.') adapter.add(hold);
                                } else
                                    adapter.add(hold);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }else
        {
            // Storage rows are added as directories with size 0; getView gives them the storage
            // icon based on now_dir being empty.
            adapter.clear();
            for (int i = 0; i < STORAGES.size(); i++)
                adapter.add(STORAGES.get(i).name, TYPE_DIR, 0);

            setHeaderText("STORAGES");
        }
    }

    /**
     * Snapshots the selected names and the directory they live in. Copy and cut take this snapshot
     * before the user navigates, so a later paste still knows the source directory even after
     * now_dir changes.
     */
    private void get_change_items_list()
    {
        action_dir = now_dir;

        action_path.clear();
        int count = adapter.size();
        for (int i = 0; i < count; i++)
        {
            FileHolder fh = adapter.get(i);
            if (fh.selected) action_path.add(fh.name);
        }
    }
    private void show_rename_file_dialog()
    {
        DialogInput dlg = new DialogInput();
        dlg.setTittle("Rename");

        // The input starts with the first selected name when there is one; the whole selection
        // list is still passed to renameFile.
        if(action_path!=null && action_path.size()>0)
            dlg.setText(action_path.get(0));
        else
            dlg.setHint("文件名字");

        dlg.setOnClickListener(new DialogInput.OnClickListener()
        {
            @Override
            public void onClick(String result)
            {
                // An empty entry is replaced by "Unnamed". Selection mode ends after the rename,
                // but the list is not reloaded here.
                FileManager.renameFile(context, action_path, action_dir, result.isEmpty() ? "Unnamed" : result);
                adapter.setChange(false);
                show_new_file_panel();
            }
        }).show(context);

    }
    /**
     * Asks for a name and mount path and appends a new storage entry. Both fields are required and
     * the name must not match an existing storage.
     */
    private void show_new_storage_dialog()
    {
        MyDialogFragment dlg = new MyDialogFragment();
        dlg.setDialogCreator(new MyDialogFragment.OnCreateDialog()
        {
            public Dialog onCreateDialog()
            {
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);

                final EditText name_edit = new EditText(context);
                name_edit.setSingleLine(true);
                name_edit.setHint("储存器名称");
                name_edit.setId(0x1000);
                layout.addView(name_edit);

                final EditText path_edit = new EditText(context);
                path_edit.setSingleLine(true);
                path_edit.setHint("路径(安装点)");
                path_edit.setId(0x1001);
                layout.addView(path_edit);

                return new AlertDialog.Builder(context).setView(layout).setTitle("新储存器").setNegativeButton("好的", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String name = name_edit.getText().toString();
                        String path = path_edit.getText().toString();

                        if (name.isEmpty() == true || path.isEmpty() == true)
                        {
                            InfoDialog.getInstance("您需要输入存储名称及其路径", false).show(context);
                            return;
                        }
                        int count = STORAGES.size();
                        boolean find = false;
                        // Linear scan with an exact, case-sensitive comparison against every
                        // existing storage name.
                        for (int i = 0; i < count; i++)
                        {
                            if (STORAGES.get(i).name.equals(name))
                            {
                                find = true;
                                break;
                            }
                        }

                        if (find == true)
                        {
                            InfoDialog.getInstance("Storage '" + name + "' is alrady exists", false).show(context);
                            return;
                        }
                        // The id is the current storage count in hexadecimal; for example, with 10
                        // storages the new id is "a".
                        STORAGES.add(new Storages.Storage(Integer.toString(STORAGES.size(), 16), name, path));
                        view_files_list();
                    }
                }).create();
            }
        });
        dlg.show(context);
    }
    /**
     * type follows the menu order built in the create button handler: 0 creates a file and 1 a
     * directory, both under now_dir. Other values create nothing but still redraw the list.
     */
    private void show_new_file_dialog(final int type)
    {
        DialogInput dlg = new DialogInput();
        dlg.setTittle("创建");
        dlg.setHint("文件名字");
        dlg.setOnClickListener(new DialogInput.OnClickListener()
        {
            @Override
            public void onClick(String result)
            {
                // An empty name only shows a message; the dialog's own closing is left to
                // DialogInput.
                if (result.isEmpty() == true)
                {
                    InfoDialog.getInstance("你需要输入文件名字", false).show(context);
                    return;
                }
                switch (type)
                {
                case 0:
                    FileManager.newFile(context, now_dir + "/" + result);
                    break;
                case 1:
                    FileManager.newDir(context, now_dir + "/" + result);
                    break;
                }
                view_files_list();
            }
        }).show(context);
    }

    /**
     * Last state requested through show_action_button or hide_action_button.
     */
    private boolean action_button_sost;
    private ImageButton copy_button, cut_button, paste_button, delete_button, cancel_button, create_button, rename_button, operations_button;
    private View layout_main;
    private LinearLayout panel;

    /**
     * Binds the panel buttons from the inflated layout, tints their icons for the theme and
     * attaches the click handlers. It relies on layout_main, so it must run after the inflate in
     * onCreateView.
     */
    private void add_panel_listeners()
    {
        copy_button = layout_main.findViewById(R.id.imageButton1);
        cut_button = layout_main.findViewById(R.id.imageButton2);
        paste_button = layout_main.findViewById(R.id.imageButton3);
        delete_button = layout_main.findViewById(R.id.imageButton4);
        cancel_button = layout_main.findViewById(R.id.imageButton5);
        create_button = layout_main.findViewById(R.id.imageButton6);
        rename_button = layout_main.findViewById(R.id.imageButton7);
        operations_button = layout_main.findViewById(R.id.imageButton8);
        panel = layout_main.findViewById(R.id.panel);

        // Paste stays hidden until copy or cut has captured a selection.
        paste_button.setVisibility(View.GONE);

        Resources res = context.getResources();

        Drawable operations_icon = res.getDrawable(R.drawable.operations);
        Drawable delete_icon = res.getDrawable(R.drawable.delete);
        Drawable copy_icon = res.getDrawable(R.drawable.copy);
        Drawable cut_icon = res.getDrawable(R.drawable.cut);
        Drawable paste_icon = res.getDrawable(R.drawable.paste);
        Drawable undo_icon = res.getDrawable(R.drawable.undo);
        Drawable new_file_icon = res.getDrawable(R.drawable.new_file);
        Drawable edit_icon = res.getDrawable(R.drawable.edit);

        switch (HexStaticVals.theme)
        {
        case 0:
            layout_main.findViewById(R.id.separator_panel).setBackgroundColor(0xff333333);
            break;
        case 1:
            layout_main.findViewById(R.id.separator_panel).setBackgroundColor(0xffbababa);

            // Theme 1 tints every panel icon white so it shows on the dark panel colour set below.
            operations_icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            delete_icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            copy_icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            cut_icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            paste_icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            undo_icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            new_file_icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            edit_icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

            break;
        }

        Utils.buttonEffect(copy_button);
        Utils.buttonEffect(cut_button);
        Utils.buttonEffect(paste_button);
        Utils.buttonEffect(delete_button);
        Utils.buttonEffect(cancel_button);
        Utils.buttonEffect(create_button);
        Utils.buttonEffect(rename_button);
        Utils.buttonEffect(operations_button);

        // The icons are set as backgrounds rather than images.
        copy_button.setBackgroundDrawable(copy_icon);
        cut_button.setBackgroundDrawable(cut_icon);
        paste_button.setBackgroundDrawable(paste_icon);
        delete_button.setBackgroundDrawable(delete_icon);
        cancel_button.setBackgroundDrawable(undo_icon);
        create_button.setBackgroundDrawable(new_file_icon);
        rename_button.setBackgroundDrawable(edit_icon);
        operations_button.setBackgroundDrawable(operations_icon);

        switch (HexStaticVals.theme)
        {
        case 1:
            panel.setBackgroundColor(Color.rgb(48, 48, 48));
            break;
        default:
            break;
        }


        set_button_listeners(create_button, new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Inside a directory it offers a new file or folder; at the storage list it offers
                // a new storage instead.
                if (now_dir.isEmpty() == false)
                {
                    ArrayList<String> tittles = new ArrayList<String>();
                    tittles.add("文件");
                    tittles.add("文件夹");

                    final MenuDialog dlg = new MenuDialog(context, "创建", tittles);
                    dlg.setOnItemClickListener(new MenuDialog.onItemClickListener()
                    {
                        public void onItemClick(int position)
                        {
                            show_new_file_dialog(position);
                            dlg.cancel();
                        }
                    });
                    dlg.show();
                }
                else
                    show_new_storage_dialog();
            }
        }, "Create new");

        set_button_listeners(operations_button, new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Re-opens the progress dialog so running file operations can be watched again.
                showProgress();
            }
        }, "Files operations");


        set_button_listeners(rename_button, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Rename applies only inside a directory. It renames the names captured by
                // get_change_items_list.
                if (now_dir.isEmpty()) return;
                get_change_items_list();
                show_rename_file_dialog();
            }
        }, "Rename");

        set_button_listeners(copy_button, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Switches to the paste panel, captures the selection with its source directory,
                // leaves selection mode and marks the pending operation as a copy.
                show_paste_panel();
                get_change_items_list();
                adapter.setChange(false);
                action_cut = false;
            }
        }, "复制");

        set_button_listeners(cut_button, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                show_paste_panel();
                get_change_items_list();
                adapter.setChange(false);
                // Same as copy, except that paste will move the files instead.
                action_cut = true;
            }
        }, "剪切");

        set_button_listeners(paste_button, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Pasting is refused at the storage list. The target is the current directory and
                // the source is action_dir from the earlier copy or cut.
                if (now_dir.isEmpty()) return;
                if (action_cut == false)
                    FileManager.copyFile(context, action_path, action_dir, now_dir);
                else
                    FileManager.moveFile(context, action_path, action_dir, now_dir);
                adapter.setChange(false);
                show_new_file_panel();
            }
        }, "粘贴");


        set_button_listeners(delete_button, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The selection is captured before the confirmation dialog opens, so the dialog
                // deletes exactly the entries selected at the time of the tap.
                get_change_items_list();

                MyDialogFragment dlg = new MyDialogFragment();
                dlg.setDialogCreator(new MyDialogFragment.OnCreateDialog()
                {
                    @Override
                    public Dialog onCreateDialog()
                    {
                        return new AlertDialog.Builder(context).setMessage("你确定吗?")
                            .setCancelable(false).setNegativeButton("不", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which){}
                            }).setPositiveButton("是的", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Deletes the captured names from action_dir, then leaves
                                    // selection mode and restores the create-only panel.
                                    FileManager.deleteFile(context, action_path, action_dir, now_dir);
                                    adapter.setChange(false);
                                    show_new_file_panel();
                                }
                            }).create();
                    }
                });
                dlg.show(context);
            }
        }, "Delete");

        set_button_listeners(cancel_button, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Leaves selection mode without acting and returns the panel to its create-only
                // state.
                adapter.setChange(false);
                show_new_file_panel();
            }
        }, "取消");

    }
    /**
     * Besides the click handler, a long press shows msg as a centred toast, 25 px down, as the
     * button's label.
     */
    private void set_button_listeners(final ImageButton btn, View.OnClickListener a, final String msg)
    {
        btn.setOnClickListener(a);
        btn.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                Toast toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 25);
                toast.show();
                return true;
            }
        });
    }

    /**
     * Values for panel_sost, naming which button set the panel currently shows.
     */
    private static final int panel_sost_newfile = 0;
    private static final int panel_sost_all = 1;
    private static final int panel_sost_paste = 2;

    private int panel_sost;
    /**
     * Create-only layout, used outside selection mode.
     */
    private void show_new_file_panel()
    {
        panel_sost = panel_sost_newfile;
        copy_button.setVisibility(View.GONE);
        cut_button.setVisibility(View.GONE);
        paste_button.setVisibility(View.GONE);
        delete_button.setVisibility(View.GONE);
        cancel_button.setVisibility(View.GONE);


        create_button.setVisibility(View.VISIBLE);
        rename_button.setVisibility(View.GONE);
    }
    /**
     * Layout for selection mode: copy, cut, delete, rename and cancel, with create hidden.
     */
    private void show_all_actions_panel()
    {
        panel_sost = panel_sost_all;
        copy_button.setVisibility(View.VISIBLE);
        cut_button.setVisibility(View.VISIBLE);
        paste_button.setVisibility(View.GONE);
        delete_button.setVisibility(View.VISIBLE);
        cancel_button.setVisibility(View.VISIBLE);

        rename_button.setVisibility(View.VISIBLE);

        create_button.setVisibility(View.GONE);
    }
    /**
     * Layout shown after copy or cut, where paste becomes visible and the selection actions are
     * hidden.
     */
    private void show_paste_panel()
    {
        panel_sost = panel_sost_paste;
        paste_button.setVisibility(View.VISIBLE);
        copy_button.setVisibility(View.GONE);
        cut_button.setVisibility(View.GONE);
        delete_button.setVisibility(View.GONE);

        rename_button.setVisibility(View.GONE);
    }

    /**
     * Entry types stored in FileHolder.type; the _SIM variants use the same icons as their plain
     * counterparts.
     */
    private final int TYPE_DIR = 0;
    private final int TYPE_FILE = 1;
    private final int TYPE_DIR_SIM = 2;
    private final int TYPE_FILE_SIM = 3;

    /**
     * Adapter over the fragment's values list. CHANGE is selection mode: while it is on, rows show
     * checkboxes and taps toggle FileHolder.selected.
     */
    private class MyListAdapter extends ArrayAdapter<FileHolder>
    {
        private final Context context;
        private final ArrayList<FileHolder> values;
        private boolean CHANGE;
        private Drawable dir_icon;
        private Drawable file_icon;
        private Drawable storage_icon;

        public MyListAdapter(Context context, ArrayList<FileHolder> values)
        {
            // The same list is handed to ArrayAdapter, so adding to or clearing values changes
            // what the adapter reports without copying.
            super(context, R.layout.files_list_item, values);
            this.context = context;
            this.values = values;
            CHANGE = false;

            dir_icon = context.getResources().getDrawable(R.drawable.dir);
            file_icon = context.getResources().getDrawable(R.drawable.file);
            storage_icon = context.getResources().getDrawable(R.drawable.storage);
        }
        private class ViewHolder
        {
            public TextView textView;
            public ImageView imageView;
            public CheckBox checkBox;
            public ViewHolder(TextView tv, ImageView iv, CheckBox cb)
            {
                textView = tv;
                imageView = iv;
                checkBox = cb;
            }
        }
        /**
         * Turning selection mode off hides the checkboxes but keeps each selected flag until the
         * rows are reloaded.
         */
        public void setChange(boolean change)
        {
            CHANGE = change;
            notifyDataSetChanged();
        }
        /**
         * Clears every selection, then selects only the given row and turns selection mode on.
         */
        public void setSelection(int position)
        {
            CHANGE = true;
            int count = values.size();
            for(int i=0;i<count;i++)
                values.get(i).selected = false;
            values.get(position).selected=true;
            notifyDataSetChanged();
        }
        public boolean isChange()
        {
            return CHANGE;
        }
        /**
         * Both add overloads notify after each row, so a loop of adds triggers a notification per
         * row.
         */
        public void add(String name, int type, long size, boolean selected)
        {
            values.add(new FileHolder(type, size, name, selected));
            notifyDataSetChanged();
        }
        public void add(String name, int type, long size)
        {
            values.add(new FileHolder(type, size, name, false));
            notifyDataSetChanged();
        }

        @Override
        public void clear()
        {
            values.clear();
            notifyDataSetChanged();
        }

        public int size()
        {
            return values.size();
        }

        public FileHolder get(int i)
        {
            return values.get(i);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Reuses a recycled row through its ViewHolder tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.files_list_item, parent, false);

                TextView name_view = convertView.findViewById(R.id.label);
                ImageView imageView = convertView.findViewById(R.id.icon);
                CheckBox checkBox = convertView.findViewById(R.id.check);
                holder = new ViewHolder(name_view, imageView, checkBox);
                convertView.setTag(holder);
            } else holder = (ViewHolder) convertView.getTag();

            FileHolder f = values.get(position);
            holder.textView.setText(f.name);

            // Checkboxes are shown only in selection mode and mirror each row's selected flag.
            if (isChange())
            {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(f.selected);
            } else
                holder.checkBox.setVisibility(View.GONE);

            // Long names are cut to one line unless full names are enabled.
            if(SHOW_FULL_NAME==false) holder.textView.setMaxLines(1);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();

            // Text and icon size come from the device class and the TEXT_SIZE preference. For
            // example, device 0 with the default size 1 gives 18 sp text and a 32 dp square icon
            // with 4 dp and 6 dp margins. Other devices shift one step larger, so size 1 there
            // gives 25 sp and 48 dp.
            if(HexStaticVals.device==0)
            {
                switch (TEXT_SIZE)
                {
                case 0:
                    holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    params.height = Utils.dp_to_px(context, 28);
                    params.width = params.height;
                    params.leftMargin = Utils.dp_to_px(context, 2);
                    params.rightMargin = Utils.dp_to_px(context, 4);
                    break;
                case 1:
                    holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    params.height = Utils.dp_to_px(context, 32);
                    params.width = params.height;
                    params.leftMargin = Utils.dp_to_px(context, 4);
                    params.rightMargin = Utils.dp_to_px(context, 6);
                    break;
                case 2:
                    holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                    params.height = Utils.dp_to_px(context, 48);
                    params.width = params.height;
                    params.leftMargin = Utils.dp_to_px(context, 6);
                    params.rightMargin = Utils.dp_to_px(context, 8);
                    break;
                }
            }else
            {
                switch (TEXT_SIZE)
                {
                case 0:
                    holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    params.height = Utils.dp_to_px(context, 32);
                    params.width = params.height;
                    params.leftMargin = Utils.dp_to_px(context, 4);
                    params.rightMargin = Utils.dp_to_px(context, 6);
                    break;
                case 1:
                    holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                    params.height = Utils.dp_to_px(context, 48);
                    params.width = params.height;
                    params.leftMargin = Utils.dp_to_px(context, 6);
                    params.rightMargin = Utils.dp_to_px(context, 8);
                    break;
                case 2:
                    holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                    params.height = Utils.dp_to_px(context, 64);
                    params.width = params.height;
                    params.leftMargin = Utils.dp_to_px(context, 8);
                    params.rightMargin = Utils.dp_to_px(context, 14);
                    break;
                }
            }
            holder.imageView.setLayoutParams(params);

            // The icon drawables are shared by all rows, so the theme tint is reapplied on every
            // bind.
            switch (HexStaticVals.theme)
            {
                case 0:
                    dir_icon.setColorFilter(0xff333333, PorterDuff.Mode.SRC_ATOP);
                    file_icon.setColorFilter(0xff333333, PorterDuff.Mode.SRC_ATOP);
                    storage_icon.setColorFilter(0xff333333, PorterDuff.Mode.SRC_ATOP);
                    break;
                case 1:
                    dir_icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    file_icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    storage_icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    break;
            }
            // At the storage list every row gets the storage icon; rows there are added with
            // TYPE_DIR, so the type switch would otherwise show them as directories.
            if (now_dir.isEmpty() == true)
                holder.imageView.setImageDrawable(storage_icon);
            else
                switch (f.type)
                {
                case TYPE_FILE:
                    holder.imageView.setImageDrawable(file_icon);
                    break;
                case TYPE_DIR:
                    holder.imageView.setImageDrawable(dir_icon);
                    break;
                case TYPE_FILE_SIM:
                    holder.imageView.setImageDrawable(file_icon);
                    break;
                case TYPE_DIR_SIM:
                    holder.imageView.setImageDrawable(dir_icon);
                    break;
                default:
                    holder.imageView.setImageDrawable(file_icon);
                    break;
                }
            return convertView;
        }
    }
}
