package com.zalneto.hexedit.hexviewer;

import com.zalneto.hexedit.dialogs.MyDialogFragment;

// TODO(issue 5) skeleton
public class DialogFind extends MyDialogFragment
{
    public interface OnSelectListener
    {
        public void onSelect(long start, long stop);

        public void onUpdate();
    }

    public static DialogFind getInstance(HexValsEdit vals) { return new DialogFind(); }

    public void setOnSelectListener(OnSelectListener listener) {}
}
