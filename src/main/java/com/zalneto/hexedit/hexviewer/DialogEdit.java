/*
 * Builds the edit dialog from a HexValsEdit: it prefills the address and, for a small selection,
 * the selected bytes, moves the editor's selection through onSelect while input is typed, and on
 * OK hands the parsed bytes to onEdit. Call order is getInstance, then setOnEditListener, then
 * show. The static helpers for building forms and for parsing and formatting hex, text and
 * addresses are also used by the find and go-to dialogs.
 */
package com.zalneto.hexedit.hexviewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalneto.hexedit.Utils;
import com.zalneto.hexedit.dialogs.MyDialogFragment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Asks for a start address and the bytes to write there, typed as hex or as text, to overwrite
 * or to insert. The selection follows the range while it is typed.
 */
public class DialogEdit extends MyDialogFragment
{
    /**
     * onSelect gets an inclusive range, stop = start + length - 1. onEdit gets the bytes, the
     * start and whether to insert rather than overwrite.
     */
    public interface OnEditListener
    {
        public void onSelect(long start, long stop);

        public void onEdit(byte[] bytes, long start, boolean insert);
    }

    // A larger selection is not shown in the bytes field.
    private static final int PREFILL_MAX = 4096;

    private HexValsEdit vals;
    EditText address, data;
    CheckBox text, insert;

    /**
     * create reads the selection from vals, which stays null when the bare constructor is used.
     */
    public static DialogEdit getInstance(HexValsEdit vals)
    {
        DialogEdit dialog = new DialogEdit();
        dialog.vals = vals;
        return dialog;
    }

    public void setOnEditListener(final OnEditListener listener)
    {
        setDialogCreator(new OnCreateDialog()
        {
            public Dialog onCreateDialog()
            {
                return create(listener);
            }
        });
    }

    private Dialog create(final OnEditListener listener)
    {
        final Context context = getActivity();
        LinearLayout layout = form(context);
        address = field(layout, "Address (hex)");
        data = field(layout, "Bytes");
        data.setSingleLine(false);
        text = check(layout, "Text");
        insert = check(layout, "Insert");

        // START_CHANGE and STOP_CHANGE may come in either order: a selection from 0x20 back to
        // 0x10 gives start 0x10 and size 17.
        long start = Math.min(vals.START_CHANGE, vals.STOP_CHANGE);
        long size = Math.abs(vals.STOP_CHANGE - vals.START_CHANGE) + 1;
        address.setText(Long.toString(start, 16));
        // Near the file's end the read may return fewer bytes than asked, so the copy is cut to n.
        if (vals.CHANGE && size <= PREFILL_MAX)
        {
            byte[] bytes = new byte[(int) size];
            int n = vals.read(bytes, start, 0);
            if (n > 0)
                data.setText(format(context, Arrays.copyOf(bytes, n), false));
        }

        // Switching between hex and text keeps the bytes when the field can be read.
        text.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton button, boolean checked)
            {
                // The listener runs after the box has flipped, so the field is parsed in the old
                // mode (!checked) and formatted in the new one. Bad hex leaves the field as typed.
                byte[] bytes = parse(context, data.getText().toString(), !checked);
                if (bytes != null)
                    data.setText(format(context, bytes, checked));
            }
        });
        TextWatcher watcher = new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            // A change in either field re-parses both. The selection moves only when the address
            // reads and there is at least one byte, so incomplete input leaves it in place.
            public void afterTextChanged(Editable s)
            {
                long start = parse_address(address.getText().toString());
                byte[] bytes = parse(context, data.getText().toString(), text.isChecked());
                if (start >= 0 && bytes != null && bytes.length > 0)
                    listener.onSelect(start, start + bytes.length - 1);
            }
        };
        address.addTextChangedListener(watcher);
        data.addTextChangedListener(watcher);

        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle("Edit").setView(layout)
                .setPositiveButton("OK", null).setNegativeButton("Cancel", null).create();
        // The dialog stays open while the input can't be read.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            public void onShow(DialogInterface d)
            {
                // Setting the button's click listener after show replaces the builder's handler,
                // which would close the dialog on every click. Only readable input reaches
                // dismiss().
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        long start = parse_address(address.getText().toString());
                        byte[] bytes = parse(context, data.getText().toString(), text.isChecked());
                        // The address is checked first. In hex mode blank input also lands in the
                        // empty case, since parse_hex returns an empty array for it rather than
                        // null.
                        if (start < 0)
                            Toast.makeText(context, "Incorrect address", Toast.LENGTH_SHORT).show();
                        else if (bytes == null || bytes.length == 0)
                            Toast.makeText(context, text.isChecked() ? "Nothing to write" : "Incorrect hex", Toast.LENGTH_SHORT).show();
                        else
                        {
                            dismiss();
                            listener.onEdit(bytes, start, insert.isChecked());
                        }
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Shared layout: vertical, 16dp side padding, half of that on top, none at the bottom.
     */
    static LinearLayout form(Context context)
    {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = Utils.dp_to_px(context, 16);
        layout.setPadding(pad, pad / 2, pad, 0);
        return layout;
    }

    /**
     * Adds the label and then a single-line field below it, and returns the field.
     */
    static EditText field(LinearLayout layout, String title)
    {
        TextView label = new TextView(layout.getContext());
        label.setText(title);
        layout.addView(label);
        EditText edit = new EditText(layout.getContext());
        edit.setSingleLine(true);
        layout.addView(edit);
        return edit;
    }

    static CheckBox check(LinearLayout layout, String title)
    {
        CheckBox box = new CheckBox(layout.getContext());
        box.setText(title);
        layout.addView(box);
        return box;
    }

    /**
     * The text view's charset, as the settings hold it.
     */
    static Charset charset(Context context)
    {
        // The name comes from the "encoding_str" setting and defaults to the first entry of
        // Encoding's list.
        return Charset.forName(context.getSharedPreferences("settings", 0)
                .getString("encoding_str", Encoding.getCharsetByIndex(0)));
    }

    /**
     * The bytes of s typed as text or as hex; null when the hex can't be read.
     */
    static byte[] parse(Context context, String s, boolean text)
    {
        return text ? s.getBytes(charset(context)) : parse_hex(s);
    }

    static String format(Context context, byte[] bytes, boolean text)
    {
        // Hex output joins each byte's HexView.to_string form with single spaces, a form parse_hex
        // reads back.
        if (text)
            return new String(bytes, charset(context));
        StringBuilder s = new StringBuilder();
        for (byte b : bytes)
            s.append(HexView.to_string(b, 16)).append(' ');
        return s.toString().trim();
    }

    /**
     * Hex digits in pairs; spaces may part the bytes, and a group of odd length starts with a
     * lone digit ("F" is 0F, "123" is 01 23). Null when anything else is typed.
     */
    static byte[] parse_hex(String s)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank string splits into one empty group, so the result is an empty array, not null.
        for (String group : s.trim().split("\\s+"))
        {
            if (group.length() % 2 != 0)
                group = "0" + group;
            for (int i = 0; i < group.length(); i += 2)
            {
                int hi = Character.digit(group.charAt(i), 16);
                int lo = Character.digit(group.charAt(i + 1), 16);
                if (hi < 0 || lo < 0)
                    return null;
                out.write(hi * 16 + lo);
            }
        }
        return out.toByteArray();
    }

    /**
     * A hex address, or -1 when it can't be read.
     */
    static long parse_address(String s)
    {
        try
        {
            // Empty or non-hex input and values past Long.MAX_VALUE throw and give -1. A negative
            // value such as "-5" is raised to -1 by the max, so every result below 0 is exactly
            // -1.
            return Math.max(Long.parseLong(s.trim(), 16), -1);
        } catch (NumberFormatException e)
        {
            return -1;
        }
    }
}
