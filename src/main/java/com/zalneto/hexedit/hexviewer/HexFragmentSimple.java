package com.zalneto.hexedit.hexviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

// TODO(issue 4) skeleton
public class HexFragmentSimple extends Fragment
{
    public interface OnSelectListener
    {
        public void onSelect(boolean selected, long start, long stop);
    }

    protected Context context;
    protected SharedPreferences mSettings;
    protected HexView hexView;
    protected int mode_dec_hex = 0;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
        mSettings = context.getSharedPreferences("settings", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        hexView = new HexView(context);
        return hexView;
    }

    public void showTab(HexVals vals) {}

    public void setValsListeners(HexValsEdit vals) {}

    public void setOnSelectListener(OnSelectListener listener) {}

    public boolean setSelection(boolean selected, long start, long stop) { return false; }

    public void goToSelection() {}

    public void show_msg(String msg) { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show(); }

    public String to_hex_char(byte b) { return String.format("%02X", b & 0xff); }

    public String to_dec_oct_char(byte b, int radix) { return Integer.toString(b & 0xff, radix); }
}
