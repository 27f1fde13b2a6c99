/*
 * Shows an indeterminate ProgressDialog that can't be cancelled. Its message is kept in the
 * arguments, so a recreated dialog shows the same text, and getID hands out increasing ids for
 * callers to key dialogs by.
 */
package com.zalneto.hexedit.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A blocking progress dialog; TemplateProgressActivity shows one per id.
 */
public class DialogProgress extends DialogFragment
{
    private static int last_id = 0;

    /**
     * A shared counter; synchronized so two threads never get the same id, and the first call
     * returns 1.
     */
    public static synchronized int getID()
    {
        return ++last_id;
    }

    public static DialogProgress getInstance(String msg)
    {
        DialogProgress dialog = new DialogProgress();
        Bundle args = new Bundle();
        args.putString("msg", msg);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString("msg"));
        dialog.setIndeterminate(true);
        return dialog;
    }
}
