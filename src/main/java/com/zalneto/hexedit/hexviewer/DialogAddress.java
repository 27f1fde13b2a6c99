package com.zalneto.hexedit.hexviewer;

import com.zalneto.hexedit.dialogs.MyDialogFragment;

// TODO(issue 5) skeleton
public class DialogAddress extends MyDialogFragment
{
    public interface OnFindListener
    {
        public void onFind(long position, int block_size);
    }

    public void setOnFindListener(OnFindListener listener) {}
}
