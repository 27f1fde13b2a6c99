/*
 * Builds a dialog from the rows of a DialogConfigTemplate and hands the chosen values back to the
 * template's listener. onCreateDialog adds a label for each row with a title, then adds a checkbox
 * or a spinner for each row that has a tag, and stores that tag on the control. The positive
 * button walks the children of the same layout in order and turns each control into a
 * CheckboxResult or a SpinnerResult carrying its tag. If the template field is not set, nothing is
 * built.
 */
package com.zalneto.hexedit.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalneto.hexedit.Utils;

import java.util.ArrayList;

/**
 * Shows the rows of a DialogConfigTemplate in a scrolling list; each checkbox and spinner carries
 * its tag (as the view's tag too).
 */
public class DialogConfigTemplateFragment extends MyDialogFragment
{
    /**
     * Base of the values passed to the listener; tag is read back from the view's tag, which was
     * copied from the row's tag.
     */
    public static class Result
    {
        public String tag;
    }

    public static class CheckboxResult extends Result
    {
        /**
         * Checked state at the moment the positive button was pressed.
         */
        public boolean result;
    }

    public static class SpinnerResult extends Result
    {
        /**
         * Zero-based position of the selected entry in the row's items.
         */
        public int result;
    }

    /**
     * Package-private, so code in this package sets it directly before showing; it is read both
     * while building the views and in the button handler for button_text and listener.
     */
    DialogConfigTemplate template;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A dialog restored by the system has lost its rows: MyDialogFragment closes it.
        if (template == null)
            return super.onCreateDialog(savedInstanceState);
        Context context = getActivity();
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = Utils.dp_to_px(context, 16);
        layout.setPadding(pad, 0, pad, 0);
        for (DialogConfigTemplate.Row row : template.rows)
        {
            // A row with an empty title gets no label; title must not be null, since isEmpty is
            // called on it.
            if (!row.title.isEmpty())
            {
                TextView title = new TextView(context);
                title.setText(row.title);
                // A row without a tag is a section heading: its title is bold with top padding,
                // and the continue below gives it no control.
                if (row.tag == null)
                {
                    title.setTypeface(Typeface.DEFAULT_BOLD);
                    title.setPadding(0, pad, 0, 0);
                }
                layout.addView(title);
            }
            if (row.tag == null)
                continue;
            View view;
            // No items means a checkbox that is checked for any nonzero value; otherwise a spinner
            // whose value is the selected index, so value 2 selects the third item.
            if (row.items == null)
            {
                CheckBox check = new CheckBox(context);
                check.setText(row.text);
                check.setChecked(row.value != 0);
                view = check;
            } else
            {
                Spinner spinner = new Spinner(context);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, row.items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                spinner.setSelection(row.value);
                view = spinner;
            }
            // The button handler reads this tag back; it is the only link from a control to its
            // row.
            view.setTag(row.tag);
            layout.addView(view);
        }
        // Wrapped in a ScrollView so a template with many rows can still be scrolled.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(layout);

        return new AlertDialog.Builder(context)
                .setView(scroll)
                .setPositiveButton(template.button_text, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ArrayList<Result> results = new ArrayList<>();
                        // Results follow layout order. Title TextViews fail both instanceof checks
                        // and are skipped, so only controls give results; for example heading,
                        // checkbox "a", spinner "b" gives two results tagged "a" and "b".
                        for (int i = 0; i < layout.getChildCount(); i++)
                        {
                            View view = layout.getChildAt(i);
                            Result result;
                            if (view instanceof CheckBox)
                            {
                                CheckboxResult check = new CheckboxResult();
                                check.result = ((CheckBox) view).isChecked();
                                result = check;
                            } else if (view instanceof Spinner)
                            {
                                SpinnerResult spinner = new SpinnerResult();
                                spinner.result = ((Spinner) view).getSelectedItemPosition();
                                result = spinner;
                            } else
                                continue;
                            result.tag = (String) view.getTag();
                            results.add(result);
                        }
                        // With no listener set, the collected results are dropped.
                        if (template.listener != null)
                            template.listener.onClick(results);
                    }
                })
                .create();
    }
}
