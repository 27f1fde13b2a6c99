/*
 * Screen that shows the help text in a scroll view, using the chosen theme and larger text on
 * tablets.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The help text (R.string.help_text) in a scrolling view.
 */
public class HelpActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Any value other than 1 gives the light theme, including the unset -1.
        setTheme(HexStaticVals.theme == 1 ? R.style.AppThemeDark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setTitle("Help");
        TextView text = new TextView(this);
        text.setText(R.string.help_text);
        // device is 1 for a tablet, which gets 18 instead of 15.
        text.setTextSize(HexStaticVals.device == 1 ? 18 : 15);
        int pad = Utils.dp_to_px(this, 16);
        text.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
