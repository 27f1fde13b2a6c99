/*
 * Dialog that shows one file's name, parent folder, size in bytes, last change time in the
 * device's date format and read/write access as plain text in a scroll view. The values are read
 * once, when the dialog is built.
 */
package com.zalneto.hexedit;

import android.app.Dialog;
import android.content.Context;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Name, path, size, last change and read/write access of one file.
 */
public class FileInfoDialog extends Dialog
{
    public FileInfoDialog(Context context, String filename)
    {
        super(context);
        setTitle("File info");
        File file = new File(filename);
        // Combines both checks: readable and writable gives "read, write", and neither gives
        // "none".
        String access = file.canRead() ? (file.canWrite() ? "read, write" : "read only")
                : (file.canWrite() ? "write only" : "none");
        TextView text = new TextView(context);
        int pad = Utils.dp_to_px(context, 16);
        text.setPadding(pad, pad, pad, pad);
        // For a file that does not exist, File.length and lastModified both return 0, so the size
        // reads 0 bytes and the date is the epoch.
        text.setText("Name: " + file.getName()
                + "\nPath: " + file.getParent()
                + "\nSize: " + file.length() + " bytes"
                + "\nLast modified: " + DateFormat.getDateTimeInstance().format(new Date(file.lastModified()))
                + "\nAccess: " + access);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(text);
        setContentView(scroll);
    }
}
