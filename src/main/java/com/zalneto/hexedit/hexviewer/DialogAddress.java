package com.zalneto.hexedit.hexviewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalneto.hexedit.dialogs.MyDialogFragment;

/**
 * Asks for an address (hex) and a block size (bytes) to select.
 */
public class DialogAddress extends MyDialogFragment
{
    public interface OnFindListener
    {
        public void onFind(long position, int block_size);
    }

    EditText address, size;
    /** Size of the open file; an address at or past it is not found. */
    long file_size;

    /**
     * The position is -1 when the address or the size can't be read, or the address is outside
     * the file.
     */
    public void setOnFindListener(final OnFindListener listener)
    {
        setDialogCreator(new OnCreateDialog()
        {
            public Dialog onCreateDialog()
            {
                Context context = getActivity();
                LinearLayout layout = DialogEdit.form(context);
                address = DialogEdit.field(layout, "Address (hex)");
                size = DialogEdit.field(layout, "Block size (bytes)");
                size.setText("1");
                return new AlertDialog.Builder(context).setTitle("Go to").setView(layout)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                long position = DialogEdit.parse_address(address.getText().toString());
                                int block;
                                try
                                {
                                    block = Integer.parseInt(size.getText().toString().trim());
                                } catch (NumberFormatException e)
                                {
                                    block = 0;
                                }
                                listener.onFind(block > 0 && position < file_size ? position : -1, block);
                            }
                        }).setNegativeButton("Cancel", null).create();
            }
        });
    }
}
