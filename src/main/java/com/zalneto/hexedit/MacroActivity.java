package com.zalneto.hexedit;

import android.content.Context;

import com.zalneto.hexedit.dialogs.TemplateProgressActivity;
import com.zalneto.hexedit.hexviewer.HexValsEdit;

import java.util.LinkedList;

// TODO(issue 8) skeleton
public class MacroActivity extends TemplateProgressActivity
{
    public static HexValsEdit now_vals;
    private static LinkedList<Runnable> exec_dequ;

    @Override
    public Context getActualContext() { return this; }

    @Override
    public void initExecDequ() { exec_dequ = new LinkedList<>(); }

    @Override
    public LinkedList<Runnable> getExecDequ() { return exec_dequ; }
}
