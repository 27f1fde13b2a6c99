package com.zalneto.hexedit.hexviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalneto.hexedit.Errors;
import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.MenuDialog;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.Utils;
import com.zalneto.hexedit.dialogs.DialogProgress;
import com.zalneto.hexedit.dialogs.MyDialogFragment;
import com.zalneto.hexedit.dialogs.TemplateProgressActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * The editor with a tab strip above it: one tab per open file, a close button on each tab (an
 * edited tab asks to save first) and a button that opens the file manager. Also the compare mode
 * of two open tabs. The fragment is retained, so its tabs outlive a rotation.
 */
public class HexFragmentMultitab extends HexFragmentEditor
{
    public interface HexTabListener
    {
        public void onTabChange();

        public void onAllTabsClosed();

        public void onFileManagerOpen();
    }

    private static int progress_id = DialogProgress.getID();
    private static final int BLOCK = 65536;

    private final ArrayList<HexValsEdit> tabs = new ArrayList<>();
    private HexTabListener listener;
    LinearLayout tab_strip;
    ImageButton fm_button;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View editor = super.onCreateView(inflater, container, savedInstanceState);
        int size = Utils.dp_to_px(context, HexStaticVals.device == 1 ? 45 : 36);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        root.addView(editor, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        fm_button = new ImageButton(context);
        fm_button.setBackgroundDrawable(tinted(R.drawable.dir));
        bar.addView(fm_button, new LinearLayout.LayoutParams(size, size));
        Utils.buttonEffect(fm_button);
        fm_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onFileManagerOpen();
            }
        });

        HorizontalScrollView scroll = new HorizontalScrollView(context);
        tab_strip = new LinearLayout(context);
        scroll.addView(tab_strip);
        bar.addView(scroll, new LinearLayout.LayoutParams(0, size, 1));

        // A retained fragment gets a new view after a rotation: the tabs are shown again.
        update_strip();
        return root;
    }

    private Drawable tinted(int id)
    {
        Drawable d = context.getResources().getDrawable(id).mutate();
        if (HexStaticVals.theme == 1)
            d.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        else if (HexStaticVals.theme == 0)
            d.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
        return d;
    }

    /**
     * Rebuilds the strip: one row per tab (its file name, then its close button); the current tab
     * is highlighted.
     */
    private void update_strip()
    {
        tab_strip.removeAllViews();
        int pad = Utils.dp_to_px(context, 8);
        int close_size = Utils.dp_to_px(context, 20);
        for (final HexValsEdit vals : tabs)
        {
            LinearLayout tab = new LinearLayout(context);
            tab.setGravity(Gravity.CENTER_VERTICAL);
            tab.setPadding(pad, 0, pad, 0);
            if (vals == now_vals)
                tab.setBackgroundColor(HexStaticVals.theme == 1 ? 0xFF505050 : 0xFFD0D0D0);

            TextView name = new TextView(context);
            name.setText(new File(vals.FILENAME).getName());
            name.setPadding(0, 0, pad, 0);
            tab.addView(name);

            ImageButton close = new ImageButton(context);
            close.setBackgroundDrawable(tinted(R.drawable.close));
            tab.addView(close, new LinearLayout.LayoutParams(close_size, close_size));

            tab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    select_tab(vals);
                }
            });
            close.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    close_tab(vals);
                }
            });
            tab_strip.addView(tab, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setTabsListener(HexTabListener listener)
    {
        this.listener = listener;
    }

    /**
     * Opens the file in a new tab and shows it. A file that can't be opened gets no tab; init has
     * already shown why.
     */
    public void newTab(String path)
    {
        HexValsEdit vals = creatTab(path);
        if (!vals.isFileOpened())
            return;
        tabs.add(vals);
        select_tab(vals);
    }

    private void select_tab(HexValsEdit vals)
    {
        showTab(vals);
        update_strip();
        if (listener != null)
            listener.onTabChange();
    }

    /**
     * Asks whether to save an edited tab. Save writes it, then runs then (a failed save shows why
     * and asks again); Don't save runs then at once. Only a cancelable question offers Cancel,
     * which does nothing.
     */
    private void ask_save(final HexValsEdit vals, final boolean cancelable, final Runnable then)
    {
        MyDialogFragment d = new MyDialogFragment();
        d.setCancelable(cancelable);
        d.setDialogCreator(new MyDialogFragment.OnCreateDialog() {
            public Dialog onCreateDialog()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Save changes?");
                builder.setMessage(new File(vals.FILENAME).getName() + " has unsaved changes");
                builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        int result = vals.save();
                        if (result == 0)
                        {
                            vals.clear();
                            then.run();
                        }
                        else
                        {
                            show_msg("Error: " + Errors.get_error_string(result));
                            ask_save(vals, cancelable, then);
                        }
                    }
                });
                builder.setNegativeButton("Don't save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        then.run();
                    }
                });
                if (cancelable)
                    builder.setNeutralButton("Cancel", null);
                return builder.create();
            }
        });
        d.show(context);
    }

    private void close_tab(final HexValsEdit vals)
    {
        Runnable remove = new Runnable() {
            public void run()
            {
                remove_tab(vals);
            }
        };
        if (vals.isEdited())
            ask_save(vals, true, remove);
        else
            remove.run();
    }

    private void remove_tab(HexValsEdit vals)
    {
        int i = tabs.indexOf(vals);
        if (i < 0)
            return;
        vals.disableCompareMode();
        vals.clear();
        tabs.remove(i);
        if (tabs.isEmpty())
        {
            showTab(null);
            update_strip();
            if (listener != null)
                listener.onAllTabsClosed();
        }
        else
            // The neighbour takes a closed current tab's place; otherwise the current tab is shown
            // again, since it may have left compare mode with the closed one.
            select_tab(vals == now_vals ? tabs.get(Math.min(i, tabs.size() - 1)) : now_vals);
    }

    public void closeAllTabs()
    {
        while (!tabs.isEmpty())
            remove_tab(tabs.get(tabs.size() - 1));
    }

    /**
     * Asks about each edited tab in turn (save or not; there is no way back), closing it after the
     * answer, then runs the runnable.
     */
    public void safeCloseAllTabs(final Runnable runnable)
    {
        for (final HexValsEdit vals : tabs)
        {
            if (vals.isEdited())
            {
                ask_save(vals, false, new Runnable() {
                    public void run()
                    {
                        remove_tab(vals);
                        safeCloseAllTabs(runnable);
                    }
                });
                return;
            }
        }
        runnable.run();
    }

    /**
     * Lets the user pick another open tab and links it with the current one in compare mode.
     */
    public void compare_files()
    {
        if (now_vals == null)
            return;
        if (tabs.size() < 2)
        {
            show_msg("Only one file is open");
            return;
        }
        final ArrayList<HexValsEdit> others = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (HexValsEdit vals : tabs)
        {
            if (vals != now_vals)
            {
                others.add(vals);
                names.add(new File(vals.FILENAME).getName());
            }
        }
        final MenuDialog dlg = new MenuDialog(context, "比较文件", names);
        dlg.setOnItemClickListener(new MenuDialog.onItemClickListener() {
            public void onItemClick(int pos)
            {
                HexValsEdit other = others.get(pos);
                now_vals.disableCompareMode();
                other.disableCompareMode();
                now_vals.enableCompareMode(other);
                dlg.cancel();
                select_tab(now_vals);
            }
        });
        dlg.show();
    }

    public void disable_compare_mode()
    {
        if (now_vals == null)
            return;
        now_vals.disableCompareMode();
        showTab(now_vals);
    }

    public void compare_go_next()
    {
        compare_go(true);
    }

    public void compare_go_back()
    {
        compare_go(false);
    }

    /**
     * Searches from the selection (without one, from the file's start or end) on a worker thread,
     * then selects the differing run and goes to it.
     */
    private void compare_go(final boolean next)
    {
        final HexValsEdit vals = now_vals;
        if (vals == null || !vals.isCompareModeEnabled())
            return;
        final long from;
        if (vals.CHANGE)
            from = next ? Math.max(vals.START_CHANGE, vals.STOP_CHANGE) + 1
                    : Math.min(vals.START_CHANGE, vals.STOP_CHANGE) - 1;
        else
            from = next ? 0 : Math.max(vals.FILE_SIZE, vals.compare_vals.FILE_SIZE) - 1;
        ((TemplateProgressActivity) context).showProgressBlk(progress_id, context, "Compare...");
        new Thread(new Runnable() {
            public void run()
            {
                final long[] found = find_diff(vals, vals.compare_vals, from, next);
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run()
                    {
                        ((TemplateProgressActivity) context).hideProgressBlk(context, progress_id);
                        if (found == null)
                            show_msg("No more differences");
                        else if (vals == now_vals)
                        {
                            setSelection(true, found[0], found[1]);
                            goToSelection();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The first run of differing bytes met when walking from `from` forward (next) or backward.
     * Bytes past the end of the shorter file differ. Returns {start, stop} (inclusive) or null.
     */
    static long[] find_diff(HexVals a, HexVals b, long from, boolean next)
    {
        long size = Math.max(a.FILE_SIZE, b.FILE_SIZE);
        byte[] ba = new byte[BLOCK];
        byte[] bb = new byte[BLOCK];
        int step = next ? 1 : -1;
        long first = -1;
        long pos = from;
        search:
        while (pos >= 0 && pos < size)
        {
            long blk = next ? pos : Math.max(0, pos - BLOCK + 1);
            int len = (int) Math.min(BLOCK, size - blk);
            int na = (int) Math.min(Math.min(len, a.FILE_SIZE - blk), a.read(ba, blk, BLOCK));
            int nb = (int) Math.min(Math.min(len, b.FILE_SIZE - blk), b.read(bb, blk, BLOCK));
            for (; pos >= blk && pos < blk + len; pos += step)
            {
                int i = (int) (pos - blk);
                boolean diff = i >= na || i >= nb || ba[i] != bb[i];
                if (diff && first < 0)
                    first = pos;
                else if (!diff && first >= 0)
                    break search;
            }
        }
        if (first < 0)
            return null;
        long last = pos - step;
        return new long[]{Math.min(first, last), Math.max(first, last)};
    }
}
