package com.zalneto.hexedit.hexviewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalneto.hexedit.Errors;
import com.zalneto.hexedit.dialogs.DialogProgress;
import com.zalneto.hexedit.dialogs.InfoDialog;
import com.zalneto.hexedit.dialogs.MyDialogFragment;
import com.zalneto.hexedit.dialogs.TemplateProgressActivity;

import java.util.Arrays;

/**
 * Finds bytes, typed as hex or as text, after or before the selection, and replaces a found
 * match. The dialog stays open between searches.
 */
public class DialogFind extends MyDialogFragment
{
    public interface OnSelectListener
    {
        public void onSelect(long start, long stop);

        public void onUpdate();
    }

    private static final int CHUNK = 65536;
    private static int progress_id = DialogProgress.getID();

    private HexValsEdit vals;
    EditText find, replace;
    CheckBox text;

    public static DialogFind getInstance(HexValsEdit vals)
    {
        DialogFind dialog = new DialogFind();
        dialog.vals = vals;
        return dialog;
    }

    public void setOnSelectListener(final OnSelectListener listener)
    {
        setDialogCreator(new OnCreateDialog()
        {
            public Dialog onCreateDialog()
            {
                LinearLayout layout = DialogEdit.form(getActivity());
                find = DialogEdit.field(layout, "Find");
                replace = DialogEdit.field(layout, "Replace with");
                text = DialogEdit.check(layout, "Text");
                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("Find").setView(layout)
                        .setPositiveButton("Next", null).setNegativeButton("Previous", null)
                        .setNeutralButton("Replace", null).create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    public void onShow(DialogInterface d)
                    {
                        button(dialog, AlertDialog.BUTTON_POSITIVE, 1, listener);
                        button(dialog, AlertDialog.BUTTON_NEGATIVE, -1, listener);
                        button(dialog, AlertDialog.BUTTON_NEUTRAL, 0, listener);
                    }
                });
                return dialog;
            }
        });
    }

    private void button(AlertDialog dialog, int which, final int direction, final OnSelectListener listener)
    {
        dialog.getButton(which).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                search(direction, listener);
            }
        });
    }

    /**
     * direction 1: the next match after the selection's start; -1: the one before it; 0: replace
     * the selection when it is a match and find the next one after the replacement, else find
     * the first match from the selection's start.
     */
    private void search(final int direction, final OnSelectListener listener)
    {
        final Context context = getActivity();
        final byte[] pattern = DialogEdit.parse(context, find.getText().toString(), text.isChecked());
        final byte[] replacement = DialogEdit.parse(context, replace.getText().toString(), text.isChecked());
        if (pattern == null || pattern.length == 0 || (direction == 0 && replacement == null))
        {
            Toast.makeText(context, "Incorrect input", Toast.LENGTH_SHORT).show();
            return;
        }
        final boolean selected = vals.CHANGE;
        final long start = Math.min(vals.START_CHANGE, vals.STOP_CHANGE);
        final long size = Math.abs(vals.STOP_CHANGE - vals.START_CHANGE) + 1;
        final TemplateProgressActivity activity = (TemplateProgressActivity) context;
        activity.showProgressBlk(progress_id, context, "Search...");
        new Thread(new Runnable()
        {
            public void run()
            {
                int result = 0;
                boolean replaced = false;
                long from;
                if (direction == 0)
                {
                    from = selected ? start : 0;
                    byte[] now = new byte[pattern.length];
                    if (selected && size == pattern.length && vals.read(now, start, 0) == now.length
                            && Arrays.equals(now, pattern))
                    {
                        if (replacement.length == pattern.length)
                            result = vals.edit_bytes(replacement, start, replacement.length);
                        else
                        {
                            result = vals.delete_block(start, start + pattern.length - 1);
                            if (result == 0 && replacement.length > 0)
                                result = vals.paste_block(start, replacement);
                        }
                        replaced = true;
                        from = start + replacement.length;
                    }
                } else if (direction > 0)
                    from = selected ? start + 1 : 0;
                else
                    from = selected ? start - 1 : vals.FILE_SIZE - 1;
                final int error = result;
                final boolean update = replaced;
                final long found = error < 0 ? -1 : find(vals, pattern, from, direction >= 0);
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        activity.hideProgressBlk(context, progress_id);
                        if (error < 0)
                            InfoDialog.getInstance("Error: " + Errors.get_error_string(error), true).show(context);
                        if (update)
                            listener.onUpdate();
                        if (found >= 0)
                            listener.onSelect(found, found + pattern.length);
                        else if (error == 0)
                            Toast.makeText(context, "没有找到", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /**
     * The first match at or after from (forward), or the last one that starts at or before from;
     * -1 when there is none. Pending edits count.
     */
    static long find(HexVals vals, byte[] pattern, long from, boolean forward)
    {
        int n = pattern.length;
        byte[] buf = new byte[CHUNK + n - 1];
        if (forward)
        {
            for (long p = Math.max(from, 0); p < vals.FILE_SIZE; p += CHUNK)
            {
                int k = vals.read_b(buf, p, buf.length);
                for (int i = 0; i < CHUNK && i + n <= k; i++)
                    if (match(buf, i, pattern))
                        return p + i;
            }
        } else
        {
            for (long p = Math.min(from, vals.FILE_SIZE - 1); p >= 0; p -= CHUNK)
            {
                long s = Math.max(0, p - CHUNK + 1);
                int k = vals.read_b(buf, s, (int) (p - s) + n);
                for (int i = (int) (p - s); i >= 0; i--)
                    if (i + n <= k && match(buf, i, pattern))
                        return s + i;
            }
        }
        return -1;
    }

    private static boolean match(byte[] buf, int at, byte[] pattern)
    {
        for (int j = 0; j < pattern.length; j++)
            if (buf[at + j] != pattern[j])
                return false;
        return true;
    }
}
