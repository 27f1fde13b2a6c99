package com.zalneto.hexedit.macro;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;

/**
 * The script text field: monospace, no line wrap, no suggestions, coloured for the app theme.
 */
public class MacroEditText extends EditText
{
    public MacroEditText(Context context)
    {
        super(context);
        setGravity(Gravity.TOP | Gravity.START);
        setTypeface(Typeface.MONOSPACE);
        setHorizontallyScrolling(true);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    /**
     * 0 light, 1 dark; other values keep the theme's colours.
     */
    public void setTheme(int theme)
    {
        if (theme == 0)
        {
            setBackgroundColor(0xFFFFFFFF);
            setTextColor(0xFF222222);
        } else if (theme == 1)
        {
            setBackgroundColor(0xFF222222);
            setTextColor(0xFFDDDDDD);
        }
    }

    /**
     * 0 phone, 1 tablet.
     */
    public void setDevice(int device)
    {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, device == 1 ? 18 : 14);
    }

    /**
     * Sets the text and puts the cursor at its start.
     */
    public void setTextSafe(CharSequence text)
    {
        setText(text);
        setSelection(0);
    }

    /**
     * Shows the file's name as the hint while the text is empty.
     */
    public void setFilename(String filename)
    {
        setHint(filename.substring(filename.lastIndexOf('/') + 1));
    }
}
