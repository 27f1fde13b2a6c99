package com.zalneto.hexedit.filemanager;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalneto.hexedit.Utils;

import java.util.ArrayList;

/**
 * Shows the running file operations, one row each: its message and a progress bar.
 */
public class FileProgressDialog extends Dialog
{
    private final LinearLayout layout;

    public FileProgressDialog(Context context)
    {
        super(context);
        setTitle("Files operations");
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = Utils.dp_to_px(context, 12);
        layout.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(layout);
        setContentView(scroll);
    }

    @Override
    public void show()
    {
        super.show();
        // The rows come only while the dialog shows: ask for the current ones.
        FileManager.report();
    }

    /**
     * Rebuilds the rows; sost false marks an operation that has finished.
     */
    public void updateProgress(ArrayList<Long> ids, ArrayList<String> messages, ArrayList<Integer> cur, ArrayList<Integer> maxes, ArrayList<Boolean> sost)
    {
        layout.removeAllViews();
        for (int i = 0; i < ids.size(); i++)
        {
            TextView text = new TextView(getContext());
            text.setText(messages.get(i) + (sost.get(i) ? "" : " - finished"));
            layout.addView(text);
            ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(maxes.get(i));
            bar.setProgress(cur.get(i));
            layout.addView(bar);
        }
    }
}
