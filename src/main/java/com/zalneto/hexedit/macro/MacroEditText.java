package com.zalneto.hexedit.macro;

import android.content.Context;
import android.widget.EditText;

// TODO(issue 8) skeleton
public class MacroEditText extends EditText
{
    public MacroEditText(Context context) { super(context); }

    public void setTheme(int theme) {}

    public void setDevice(int device) {}

    public void setTextSafe(CharSequence text) { setText(text); }

    public void setFilename(String filename) {}
}
