/*
 * Shows a message with an OK button. The message and the error flag are kept in the arguments, so
 * a recreated dialog rebuilds with the same content, and the title is set only when the flag is
 * true.
 */
package com.zalneto.hexedit.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

/**
 * A message with an OK button; an error gets the title "Error".
 */
public class InfoDialog extends MyDialogFragment
{
    public static InfoDialog getInstance(String msg, boolean error)
    {
        InfoDialog dialog = new InfoDialog();
        Bundle args = new Bundle();
        args.putString("msg", msg);
        args.putBoolean("error", error);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("msg"))
                .setPositiveButton("OK", null);
        // getBoolean returns false for a missing key, so without the flag no title is shown.
        if (getArguments().getBoolean("error"))
            builder.setTitle("Error");
        return builder.create();
    }
}
