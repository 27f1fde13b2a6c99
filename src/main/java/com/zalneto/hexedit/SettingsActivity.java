/*
 * Builds the settings screen in code as a vertical list of headers, checkboxes and radio groups,
 * each bound to one key of the "settings" preferences. Each control reads its stored value, or a
 * default, when it is built and writes back with apply() as soon as it changes, so there is no
 * save step. Only the theme choice also updates the in-memory value in HexStaticVals. The other
 * settings reach the rest of the app only when the preferences are read again.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Edits the keys of the "settings" preferences that the app reads, each stored at once with the
 * type its reader uses (getInt/getBoolean). The main screen takes them when it is next created.
 */
public class SettingsActivity extends Activity
{
    private SharedPreferences mSettings;
    private LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(HexStaticVals.theme == 1 ? R.style.AppThemeDark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setTitle("Settings");
        mSettings = getSharedPreferences("settings", MODE_PRIVATE);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = Utils.dp_to_px(this, 16);
        layout.setPadding(pad, pad, pad, pad);

        // Rows are added in call order, so the order of these calls is the order on screen.
        header("Appearance");
        // std_theme is the default used only while no theme has been stored.
        choice("Theme", "theme", new String[]{"Light", "Dark"}, HexStaticVals.std_theme);
        check("Keep the screen on", "lockscreen", true);
        header("File manager");
        check("Show hidden files", "hidden_files", false);
        check("Show full names", "show_full_name", false);
        choice("Sort by", "sort1", new String[]{"Name", "Size", "Date"}, 0);
        choice("Order", "sort2", new String[]{"Ascending", "Descending"}, 0);
        choice("Text size", "files_text_size", new String[]{"Small", "Medium", "Large"}, 1);
        header("Other options");
        choice("When copy", "when_copy", new String[]{"Numbers separated by spaces",
                "Numbers without separator", "Text in the current encoding", "Each byte as a char",
                "Nothing to the clipboard"}, 0);
        TextView note = new TextView(this);
        note.setText("Changes apply when the main screen is next opened.");
        note.setPadding(0, pad, 0, 0);
        layout.addView(note);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }

    private void header(String title)
    {
        TextView text = new TextView(this);
        text.setText(title);
        text.setTextSize(18);
        text.setPadding(0, Utils.dp_to_px(this, 12), 0, Utils.dp_to_px(this, 4));
        layout.addView(text);
    }

    private void check(String title, final String key, boolean def)
    {
        CheckBox box = new CheckBox(this);
        box.setText(title);
        // The stored value takes precedence, and def applies only until the box is first changed.
        box.setChecked(mSettings.getBoolean(key, def));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton button, boolean checked)
            {
                // apply writes asynchronously, so the change is kept without blocking the UI
                // thread.
                mSettings.edit().putBoolean(key, checked).apply();
            }
        });
        layout.addView(box);
    }

    private void choice(String title, final String key, String[] items, int def)
    {
        TextView text = new TextView(this);
        text.setText(title);
        layout.addView(text);
        RadioGroup group = new RadioGroup(this);
        // A position, not a label, is stored, so the order of the items arrays must stay the same
        // as what readers of these keys expect.
        int selected = mSettings.getInt(key, def);
        for (int i = 0; i < items.length; i++)
        {
            RadioButton button = new RadioButton(this);
            button.setText(items[i]);
            // RadioGroup gives each added child a generated id, and check() below needs that id.
            group.addView(button);
        }
        // The change listener is attached only after this, so setting the initial selection does
        // not write it back to the preferences.
        group.check(group.getChildAt(selected).getId());
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int id)
            {
                // Turns the checked id back into its position. For example, picking "Descending"
                // under Order stores 1 under sort2.
                int pos = group.indexOfChild(group.findViewById(id));
                mSettings.edit().putInt(key, pos).apply();
                // The theme is also copied to HexStaticVals at once, so that screens created next,
                // such as Help, use it without reading the preferences again.
                if (key.equals("theme"))
                    HexStaticVals.theme = pos;
            }
        });
        layout.addView(group);
    }
}
