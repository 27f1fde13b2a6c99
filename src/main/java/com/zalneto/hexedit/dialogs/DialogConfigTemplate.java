package com.zalneto.hexedit.dialogs;

import android.content.Context;

import java.util.ArrayList;

// TODO(issue 4) skeleton
public class DialogConfigTemplate
{
    public interface OnClickListener
    {
        public void onClick(ArrayList<DialogConfigTemplateFragment.Result> results);
    }

    public void addHeader(String title) {}

    public void addCheckBox(String title, String tag, String text, boolean checked) {}

    public void addSpinner(String title, String tag, String[] items, int selected) {}

    public void setButtonText(String text) {}

    public void setOnClickListener(OnClickListener listener) {}

    public void show(Context context) {}
}
