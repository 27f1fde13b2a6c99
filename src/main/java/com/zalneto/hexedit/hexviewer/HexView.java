package com.zalneto.hexedit.hexviewer;

import android.content.Context;
import android.view.View;

// TODO(issue 4) skeleton
public class HexView extends View
{
    public HexView(Context context) { super(context); }

    public int configure_viewer(HexVals vals, boolean display_addrs, boolean display_text, int cell_size, int a5,
                                int maxinrow, int view_dec_hex, int group, int addr_len, int encoding,
                                int width, int height, int a13) { return 16; }

    public int get_w_col() { return 16; }

    public int get_h_col() { return 20; }

    public void scrollDown(int rows) {}

    public void scrollUp(int rows) {}
}
