package com.zalneto.hexedit;

import android.app.Dialog;
import android.content.Context;

// TODO(issue 7) skeleton
public class FileInfoDialog extends Dialog
{
    public FileInfoDialog(Context context, String filename) { super(context); }
}
