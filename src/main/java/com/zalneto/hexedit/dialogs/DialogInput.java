/*
 * Asks for one line of text: a title, a single-line field filled with text and hint, and OK and
 * Cancel buttons. The setters chain and must run before the dialog is shown; OK passes the field's
 * current text to the listener.
 */
package com.zalneto.hexedit.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Asks for one line of text.
 */
public class DialogInput extends MyDialogFragment
{
    public interface OnClickListener
    {
        public void onClick(String result);
    }

    /**
     * Each of these defaults to empty, so a setter that is never called leaves an empty title,
     * field or hint.
     */
    private String tittle = "";
    private String text = "";
    private String hint = "";
    private OnClickListener listener;

    public DialogInput setTittle(String tittle)
    {
        this.tittle = tittle;
        return this;
    }

    public DialogInput setText(String text)
    {
        this.text = text;
        return this;
    }

    public DialogInput setHint(String hint)
    {
        this.hint = hint;
        return this;
    }

    public DialogInput setOnClickListener(OnClickListener listener)
    {
        this.listener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Restored by the system without its listener: MyDialogFragment closes it.
        if (listener == null)
            return super.onCreateDialog(savedInstanceState);
        final EditText edit = new EditText(getActivity());
        // A single-line field keeps the result free of newlines.
        edit.setSingleLine(true);
        edit.setText(text);
        edit.setHint(hint);
        // The Cancel button has no listener, so it only closes the dialog and nothing is reported.
        return new AlertDialog.Builder(getActivity())
                .setTitle(tittle)
                .setView(edit)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (listener != null)
                            listener.onClick(edit.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", null).create();
    }
}
