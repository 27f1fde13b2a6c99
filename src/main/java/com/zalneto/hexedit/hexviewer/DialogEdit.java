package com.zalneto.hexedit.hexviewer;

import com.zalneto.hexedit.dialogs.MyDialogFragment;

// TODO(issue 5) skeleton
public class DialogEdit extends MyDialogFragment
{
    public interface OnEditListener
    {
        public void onSelect(long start, long stop);

        public void onEdit(byte[] bytes, long start, boolean insert);
    }

    public static DialogEdit getInstance(HexValsEdit vals) { return new DialogEdit(); }

    public void setOnEditListener(OnEditListener listener) {}
}
