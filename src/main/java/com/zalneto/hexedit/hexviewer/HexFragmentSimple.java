package com.zalneto.hexedit.hexviewer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zalneto.hexedit.Utils;

/**
 * Shows one file (a HexVals) in a HexView configured from the view settings, and keeps its
 * selection. The fragment is retained, so the shown file outlives a rotation.
 */
public class HexFragmentSimple extends Fragment
{
    public interface OnSelectListener
    {
        public void onSelect(boolean selected, long start, long stop);
    }

    protected Context context;
    protected SharedPreferences mSettings;
    protected HexView hexView;
    // 0 hex, 1 dec, 2 oct: the "view_dec_hex" setting
    protected int mode_dec_hex = 0;

    private HexVals vals;
    private OnSelectListener selectListener;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
        mSettings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Configures the view from the settings of the current orientation (*_v portrait, *_h
     * landscape). Until the view mode has been applied once, or when the stored row does not fit
     * the screen, the widest row of the list that fits is used.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        hexView = new HexView(context);
        hexView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int width = Utils.get_display_width(context);
        int height = Utils.get_display_height(context);
        String o = width <= height ? "_v" : "_h";
        boolean display_addrs = mSettings.getBoolean("display_addrs", true);
        boolean display_text = mSettings.getBoolean("display_text", true);
        int cell_size = mSettings.getInt("cell_size" + o, 0);
        int group = mSettings.getInt("group", 1);
        int addr_len = mSettings.getInt("addr_len", 0);
        int encoding = mSettings.getInt("encoding", 0);
        mode_dec_hex = mSettings.getInt("view_dec_hex", 0);

        int maxinrow = mSettings.getInt("maxinrow" + o, 0);
        if (!mSettings.getBoolean("configured" + o, false) || hexView.configure_viewer(null, display_addrs,
                display_text, cell_size, 0, maxinrow, mode_dec_hex, group, addr_len, encoding, width, height, 0) <= 0)
        {
            for (maxinrow = 0; maxinrow < 4; maxinrow++)
            {
                if (hexView.configure_viewer(null, display_addrs, display_text, cell_size, 0, maxinrow,
                        mode_dec_hex, group, addr_len, encoding, width, height, 0) > 0)
                    break;
            }
            // kept so that the view mode dialog opens at the row in use
            mSettings.edit().putInt("maxinrow" + o, maxinrow).apply();
        }
        hexView.configure_viewer(mSettings.getBoolean("text_optimize", true), display_addrs, display_text,
                cell_size, 0, maxinrow, mode_dec_hex, group, addr_len, encoding, width, height, 0);

        hexView.setOnSelectListener(new OnSelectListener()
        {
            public void onSelect(boolean selected, long start, long stop)
            {
                setSelection(selected, start, stop);
            }
        });
        hexView.setVals(vals);
        return hexView;
    }

    /**
     * Shows vals (null: nothing) from its NOW_POS and tells the select listener its selection.
     */
    public void showTab(HexVals vals)
    {
        this.vals = vals;
        if (hexView != null)
            hexView.setVals(vals);
        if (selectListener != null)
        {
            if (vals != null)
                selectListener.onSelect(vals.CHANGE, vals.START_CHANGE, vals.STOP_CHANGE);
            else
                selectListener.onSelect(false, 0, 0);
        }
    }

    /**
     * The file's updates may come from other threads (a macro run): each is handled on the UI
     * thread. onSelect selects the range and goes to it.
     */
    public void setValsListeners(final HexValsEdit vals)
    {
        vals.setOnUpdateListener(new HexVals.OnUpdateListener()
        {
            public void onUpdate()
            {
                if (hexView != null)
                    hexView.postInvalidate();
            }

            public void onInitFailed(final String message, int ID)
            {
                ((Activity) context).runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        show_msg(message);
                    }
                });
            }

            public void onOpen(Object ob, boolean extended)
            {
            }

            public void onSelect(final long start, final long stop)
            {
                ((Activity) context).runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (vals == HexFragmentSimple.this.vals)
                        {
                            setSelection(true, start, stop);
                            goToSelection();
                        } else
                        {
                            vals.CHANGE = true;
                            vals.START_CHANGE = Math.min(start, stop);
                            vals.STOP_CHANGE = Math.max(start, stop);
                        }
                    }
                });
            }
        });
    }

    public void setOnSelectListener(OnSelectListener listener)
    {
        selectListener = listener;
    }

    /**
     * Selects start..stop (inclusive, either order) or clears the selection. Returns false only
     * when clearing while nothing was selected.
     */
    public boolean setSelection(boolean selected, long start, long stop)
    {
        if (vals == null || (!selected && !vals.CHANGE))
            return false;
        vals.CHANGE = selected;
        if (selected)
        {
            vals.START_CHANGE = Math.min(start, stop);
            vals.STOP_CHANGE = Math.max(start, stop);
        }
        if (hexView != null)
            hexView.invalidate();
        if (selectListener != null)
            selectListener.onSelect(selected, vals.START_CHANGE, vals.STOP_CHANGE);
        return true;
    }

    /**
     * Scrolls so that the start of the selection is on the first shown row, unless it is shown
     * already.
     */
    public void goToSelection()
    {
        if (vals == null || hexView == null)
            return;
        long start = Math.min(vals.START_CHANGE, vals.STOP_CHANGE);
        long w = hexView.get_w_col();
        if (start < vals.NOW_POS || start >= vals.NOW_POS + w * hexView.get_h_col())
            vals.NOW_POS = start - start % w;
        hexView.setVals(vals);
    }

    public void show_msg(String msg)
    {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public String to_hex_char(byte b)
    {
        return HexView.to_string(b, 16);
    }

    /**
     * Three digits with leading zeros, so numbers copied without separators stay readable.
     */
    public String to_dec_oct_char(byte b, int radix)
    {
        return HexView.to_string(b, radix);
    }
}
