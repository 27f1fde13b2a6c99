/*
 * Wraps the list view built by FileFragmentTemplate in a vertical layout under a toolbar. The
 * toolbar holds a back button that calls backButton and a one-line header for the path.
 * setButtonEnabled and setHeaderText write to those two views, which exist only after onCreateView
 * has built them; that is why view_files_list runs last, once both are in place.
 */
package com.zalneto.hexedit.filemanager;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.Utils;

/**
 * The file manager with a bar above the list: a back button and the current path.
 */
public class FileFragmentToolbar extends FileFragmentTemplate
{
    private ImageButton back;
    private TextView header;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View files = super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);

        back = new ImageButton(context);
        Drawable icon = context.getResources().getDrawable(R.drawable.back);
        // A theme value of 1 tints the icon white; any other value tints it dark grey.
        icon.setColorFilter(HexStaticVals.theme == 1 ? Color.WHITE : 0xff333333, PorterDuff.Mode.SRC_ATOP);
        back.setBackgroundDrawable(icon);
        Utils.buttonEffect(back);
        back.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                backButton();
            }
        });
        // The back button is a 32 dp square with 8 dp margins on every side.
        int size = Utils.dp_to_px(context, 32);
        int margin = Utils.dp_to_px(context, 8);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(margin, margin, margin, margin);
        bar.addView(back, params);

        header = new TextView(context);
        header.setSingleLine(true);
        // Long paths keep their end, the folder the user is in.
        header.setEllipsize(TextUtils.TruncateAt.START);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Zero width with weight 1 lets the header take all the width left after the button.
        bar.addView(header, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(bar);
        // Zero height with weight 1 gives the file list all the height below the bar.
        layout.addView(files, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Shows where the fragment is: the storage list at first, the kept folder after a
        // configuration change.
        view_files_list();
        return layout;
    }

    @Override
    protected void setButtonEnabled(boolean result)
    {
        // back is null until onCreateView runs, so this call must come after it.
        back.setEnabled(result);
    }

    @Override
    protected void setHeaderText(String s)
    {
        header.setText(s);
    }
}
