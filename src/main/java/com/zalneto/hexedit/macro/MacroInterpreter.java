package com.zalneto.hexedit.macro;

import android.content.Context;

import com.zalneto.hexedit.hexviewer.HexValsEdit;

// TODO(issue 8) skeleton
public class MacroInterpreter extends MacroInterpreterTemplate
{
    public MacroInterpreter(Context context, HexValsEdit vals, String filename, String classes_dir) {}
}
