package com.zalneto.hexedit.filemanager;

import android.app.Dialog;
import android.content.Context;

import java.util.ArrayList;

// TODO(issue 3) skeleton
public class FileProgressDialog extends Dialog
{
    public FileProgressDialog(Context context) { super(context); }

    public void updateProgress(ArrayList<Long> ids, ArrayList<String> messages, ArrayList<Integer> cur, ArrayList<Integer> maxes, ArrayList<Boolean> sost) {}
}
