/*
 * Builds a settings dialog for the hex viewer's layout, prefilled from the values saved in
 * mSettings, and reads every result back by its tag when the button is pressed. Before anything is
 * saved, the chosen values are tried on hexView through configure_viewer for the display's current
 * orientation. Only an accepted set is written back to mSettings, after which the activity is
 * recreated; a rejected set changes nothing and shows a short toast. Group sizes are saved in
 * bytes but shown as spinner positions, so they are converted both before and after the dialog.
 */
package com.zalneto.hexedit.hexviewer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.Toast;

import com.zalneto.hexedit.Utils;
import com.zalneto.hexedit.dialogs.DialogConfigTemplate;
import com.zalneto.hexedit.dialogs.DialogConfigTemplateFragment;

import java.util.ArrayList;

public class HexFragmentViewer extends HexFragmentSimple {

        /**
         * context, hexView and mSettings must already be set when this runs, since both this
         * method and the listener below use them.
         */
        public void view_mode_dialog()
        {
            // The default of 1 byte maps to position 0. A stored value other than 1, 2 or 4 passes
            // through the switch unchanged and is used as the position as it is.
            int group = mSettings.getInt("group", 1);

            // Stored group size in bytes -> spinner position
            switch (group)
            {
                case 1:
                    group=0;break;
                case 2:
                    group=1;break;
                case 4:
                    group=2;break;
            }

            DialogConfigTemplate dialog = new DialogConfigTemplate();

            // Each control gets a tag string, and the listener matches results by these same tags,
            // so a tag renamed here must be renamed there too.
            dialog.addHeader("地址");
            dialog.addCheckBox("", "display_addrs", "展示地址模块", mSettings.getBoolean("display_addrs", true));
            // The spinner position is stored, 0 for "4 bytes" and 1 for "8 bytes", not a byte
            // count.
            dialog.addSpinner("地址长度", "addr_len", new String[]{
                    "4 bytes",
                    "8 bytes"}, mSettings.getInt("addr_len", 0));

            dialog.addHeader("文本");
            dialog.addCheckBox("", "display_text", "展示文本模块", mSettings.getBoolean("display_text", true));
            dialog.addCheckBox("", "text_optimize", "将一些符号用.来替代", mSettings.getBoolean("text_optimize", true));

            // The saved position is later used as an index into this same list to store the
            // charset name.
            dialog.addSpinner("编码", "encoding", Encoding.getCharsetList(), mSettings.getInt("encoding", 0));

            dialog.addHeader("代码");
            dialog.addSpinner("分组(绘制垂直分隔符)", "group", new String[]{
                    "1 byte",
                    "2 bytes",
                    "4 bytes"}, group);
            dialog.addSpinner("字节表示法", "view_dec_hex", new String[]{
                    "Hex",
                    "Dec",
                    "Oct"}, mSettings.getInt("view_dec_hex", 0));

            dialog.addHeader("其他");
            // The position is saved, not the size: position 0 is labelled 12 and position 10 is
            // labelled 22.
            dialog.addSpinner("垂直方向的文本大小", "cell_size_v", new String[]{
                    "12",
                    "13",
                    "14",
                    "15",
                    "16",
                    "17",
                    "18",
                    "19",
                    "20",
                    "21",
                    "22"}, mSettings.getInt("cell_size_v", 0));
            dialog.addSpinner("竖直方向的文本大小", "cell_size_h", new String[]{
                    "12",
                    "13",
                    "14",
                    "15",
                    "16",
                    "17",
                    "18",
                    "19",
                    "20",
                    "21",
                    "22"}, mSettings.getInt("cell_size_h", 0));
            // This is also stored as a position, and the list runs downward, so position 0 is
            // labelled 64 and position 2 is labelled 16.
            dialog.addSpinner("竖直方向的最大行字节数", "maxinrow_v", new String[]{
                    "64",
                    "32",
                    "16",
                    "8",
                    "4"}, mSettings.getInt("maxinrow_v", 0));
            dialog.addSpinner("垂直方向的最大行字节数", "maxinrow_h", new String[]{
                    "64",
                    "32",
                    "16",
                    "8",
                    "4"}, mSettings.getInt("maxinrow_h", 0));

            dialog.setButtonText("应用设置");
            // The listener has to be set before show is called at the end of the method.
            dialog.setOnClickListener(new DialogConfigTemplate.OnClickListener()
            {
                @Override
                public void onClick(ArrayList<DialogConfigTemplateFragment.Result> results)
                {
                    // These defaults are used for any tag missing from the results. They match the
                    // first entry or the checked state of each control, so group 0 becomes 1 byte
                    // below.
                    boolean display_addrs = true;
                    int addr_len = 0;

                    boolean display_text = true;
                    boolean text_optimize = true;

                    int encoding = 0;
                    int group = 0;
                    int view_dec_hex = 0;

                    int cell_size_v = 0;
                    int cell_size_h = 0;

                    int maxinrow_v = 0;
                    int maxinrow_h = 0;

                    // Each tag is cast to the result type its control was added with: checkboxes
                    // give CheckboxResult and spinners give SpinnerResult. A tag paired with the
                    // wrong type would throw ClassCastException.
                    for (DialogConfigTemplateFragment.Result result : results)
                    {
                        if (result.tag.equals("display_addrs"))
                        {
                            display_addrs = ((DialogConfigTemplateFragment.CheckboxResult) result).result;
                        } else if (result.tag.equals("addr_len"))
                        {
                            addr_len = ((DialogConfigTemplateFragment.SpinnerResult) result).result;
                        } else if (result.tag.equals("display_text"))
                        {
                            display_text = ((DialogConfigTemplateFragment.CheckboxResult) result).result;
                        } else if (result.tag.equals("text_optimize"))
                        {
                            text_optimize = ((DialogConfigTemplateFragment.CheckboxResult) result).result;
                        } else if (result.tag.equals("encoding"))
                        {
                            encoding = ((DialogConfigTemplateFragment.SpinnerResult) result).result;
                        } else if (result.tag.equals("group"))
                        {
                            group = ((DialogConfigTemplateFragment.SpinnerResult) result).result;
                        } else if (result.tag.equals("view_dec_hex"))
                        {
                            view_dec_hex = ((DialogConfigTemplateFragment.SpinnerResult) result).result;
                        } else if (result.tag.equals("cell_size_v"))
                        {
                            cell_size_v = ((DialogConfigTemplateFragment.SpinnerResult) result).result;
                        } else if (result.tag.equals("cell_size_h"))
                        {
                            cell_size_h = ((DialogConfigTemplateFragment.SpinnerResult) result).result;
                        } else if (result.tag.equals("maxinrow_v"))
                        {
                            maxinrow_v = ((DialogConfigTemplateFragment.SpinnerResult) result).result;
                        } else if (result.tag.equals("maxinrow_h"))
                        {
                            maxinrow_h = ((DialogConfigTemplateFragment.SpinnerResult) result).result;
                        }
                    }

                    // Spinner position -> group size in bytes
                    switch (group)
                    {
                        // For example, the third entry, position 2, is saved as group 4. A
                        // position outside 0..2 stays as it is.
                        case 0:
                            group = 1;
                            break;

                        case 1:
                            group = 2;
                            break;

                        case 2:
                            group = 4;
                            break;
                    }

                    // Only the configuration for the current orientation is tried, with the
                    // display's (width, height). Portrait checks the _v values, landscape the _h
                    // values. A square display skips both checks and saves without validation. A
                    // result above 0 counts as accepted.
                    int display_width = Utils.get_display_width(context);
                    // Example: a 1080 by 1920 portrait display fails width >= height, so
                    // configure_viewer runs with cell_size_v and maxinrow_v. The second operand is
                    // then true through height >= width and is skipped.
                    int display_height = Utils.get_display_height(context);

                    //Vertical mode is checked first, then horizontal mode.
                    if ((display_width >= display_height || hexView.configure_viewer(
                            null,
                            display_addrs,
                            display_text,
                            cell_size_v,
                            0,
                            maxinrow_v,
                            view_dec_hex,
                            group,
                            addr_len,
                            encoding,
                            display_width,
                            display_height,
                            0) > 0)
                            && (display_height >= display_width || hexView.configure_viewer(
                            null,
                            display_addrs,
                            display_text,
                            cell_size_h,
                            0,
                            maxinrow_h,
                            view_dec_hex,
                            group,
                            addr_len,
                            encoding,
                            display_width,
                            display_height,
                            0) > 0))
                    {

                        // The values for both orientations are saved even though only one was
                        // tried, and configured_v and configured_h are both set true.
                        SharedPreferences.Editor editor = mSettings.edit();

                        editor.putBoolean("display_addrs", display_addrs);

                        editor.putBoolean("display_text", display_text);
                        editor.putBoolean("text_optimize", text_optimize);

                        // unlimited_size is always written as true, whatever was chosen.
                        editor.putBoolean("unlimited_size", true);
                        editor.putInt("group", group);

                        editor.putInt("cell_size_v", cell_size_v);
                        editor.putInt("cell_size_h", cell_size_h);

                        editor.putInt("encoding", encoding);
                        // The charset name at the chosen index is stored alongside the index
                        // itself.
                        editor.putString("encoding_str", Encoding.getCharsetList()[encoding]);

                        editor.putInt("view_dec_hex", view_dec_hex);
                        editor.putInt("maxinrow_v", maxinrow_v);
                        editor.putInt("maxinrow_h", maxinrow_h);

                        editor.putInt("addr_len", addr_len);

                        editor.putBoolean("configured_v", true);
                        editor.putBoolean("configured_h", true);

                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so an activity recreated straight after still reads the
                        // new values.
                        editor.apply();

                        ((Activity) context).recreate();
                    } else
                    {
                        // The application context is used for the toast, which is shown centred on
                        // screen.
                        Toast toast = Toast.makeText(context.getApplicationContext(), "Incorrect view mode", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });

            // context is also cast to Activity for recreate, so it must be an Activity.
            dialog.show(context);
        }
    }
