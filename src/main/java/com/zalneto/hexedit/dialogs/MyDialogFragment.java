package com.zalneto.hexedit.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * A dialog fragment whose dialog is built by the caller's OnCreateDialog.
 */
public class MyDialogFragment extends DialogFragment
{
    public interface OnCreateDialog
    {
        public Dialog onCreateDialog();
    }

    private OnCreateDialog creator;

    public void setDialogCreator(OnCreateDialog creator)
    {
        this.creator = creator;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A dialog restored by the system has lost its creator: it is closed.
        if (creator == null)
        {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        return creator.onCreateDialog();
    }

    public void show(Context context)
    {
        show(context, null);
    }

    public void show(Context context, String tag)
    {
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                .add(this, tag).commitAllowingStateLoss();
    }
}
