package com.zalneto.hexedit.dialogs;

import android.content.Context;


import java.util.ArrayList;

/**
 * Collects the rows of a settings dialog (headers, checkboxes, spinners) and shows them in a
 * DialogConfigTemplateFragment; its button hands every checkbox and spinner value to the listener.
 */
public class DialogConfigTemplate
{
    public interface OnClickListener
    {
        public void onClick(ArrayList<DialogConfigTemplateFragment.Result> results);
    }

    /**
     * A header has no tag; a checkbox has no items; a spinner has items. value: checked (1) or the
     * selected position.
     */
    static class Row
    {
        String title, tag, text;
        String[] items;
        int value;
    }

    final ArrayList<Row> rows = new ArrayList<>();
    String button_text = "OK";
    OnClickListener listener;

    private void add(String title, String tag, String text, String[] items, int value)
    {
        Row row = new Row();
        row.title = title;
        row.tag = tag;
        row.text = text;
        row.items = items;
        row.value = value;
        rows.add(row);
    }

    public void addHeader(String title)
    {
        add(title, null, null, null, 0);
    }

    public void addCheckBox(String title, String tag, String text, boolean checked)
    {
        add(title, tag, text, null, checked ? 1 : 0);
    }

    public void addSpinner(String title, String tag, String[] items, int selected)
    {
        add(title, tag, null, items, selected);
    }

    public void setButtonText(String text)
    {
        button_text = text;
    }

    public void setOnClickListener(OnClickListener listener)
    {
        this.listener = listener;
    }

    public void show(Context context)
    {
        DialogConfigTemplateFragment fragment = new DialogConfigTemplateFragment();
        fragment.template = this;
        fragment.show(context);
    }
}
