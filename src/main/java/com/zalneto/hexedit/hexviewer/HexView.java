package com.zalneto.hexedit.hexviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalneto.hexedit.HexStaticVals;

/**
 * Draws rows of a HexVals from its NOW_POS: the address column, the byte cells (hex, dec or oct,
 * a separator line every `group` bytes) and the text column through Encoding. The selection,
 * bytes edited but not saved, and in compare mode the bytes that differ from compare_vals get a
 * coloured background. Drag scrolls, a tap selects a byte, a long press starts a range that a drag
 * extends.
 */
public class HexView extends View
{
    private static final int[] ROW_BYTES = {64, 32, 16, 8, 4};
    private static final int ADDR_COLOR = 0xFF4A86C8;
    private static final int SELECT_COLOR = 0x663D8EFF;
    private static final int EDIT_COLOR = 0x66FF3B30;
    private static final int DIFF_COLOR = 0x66FFB300;
    private static final int LINE_COLOR = 0x55888888;

    private HexVals vals;
    private HexFragmentSimple.OnSelectListener selectListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint();
    private final int text_color;

    private boolean display_addrs = true;
    private boolean display_text = true;
    private boolean text_optimize = true;
    private int w_col = 16;
    private int group = 1;
    private int addr_digits = 8;
    private int cell_chars = 2;
    private int conf_height = 0;
    // sizes in pixels: text size, character advance, row height, left of the cells and of the text
    private float text_size, cw, lh = 1, bytes_x, text_x;
    private final String[] cells = new String[256];

    private float down_x, down_y, last_y;
    private boolean moved, ranging;
    private long anchor;
    private final Runnable long_press = new Runnable()
    {
        public void run()
        {
            ranging = true;
            anchor = byte_at(down_x, down_y);
            select(anchor, anchor);
        }
    };

    public HexView(Context context)
    {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        paint.setTypeface(Typeface.MONOSPACE);
        text_color = HexStaticVals.theme == 1 ? 0xFFDDDDDD : 0xFF222222;
    }

    /**
     * Lays out rows of maxinrow's bytes (position in 64, 32, 16, 8, 4) at text size 12 + cell_size
     * sp; view_dec_hex 0 hex, 1 dec, 2 oct; group in bytes; addr_len 0 for 4 address bytes, 1 for 8;
     * encoding is a position in Encoding.getCharsetList(). With text_optimize null nothing changes
     * and only the fit is reported; otherwise the layout is applied (text_optimize: non-printing
     * characters shown as '.'). The fifth and last arguments are not used. Returns the bytes per
     * row, or 0 when a row is wider than width; height is kept for the rows shown until the view
     * has been laid out.
     */
    public int configure_viewer(Boolean text_optimize, boolean display_addrs, boolean display_text, int cell_size,
                                int unused5, int maxinrow, int view_dec_hex, int group, int addr_len, int encoding,
                                int width, int height, int unused13)
    {
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12 + cell_size, getResources().getDisplayMetrics());
        // the advance of a monospace character is 0.6 of the text size
        float cw = size * 0.6f;
        float lh = (float) Math.ceil(size * 1.4f);
        int n = ROW_BYTES[maxinrow];
        int chars = view_dec_hex == 0 ? 2 : 3;
        int digits = addr_len == 0 ? 8 : 16;
        float bytes_x = cw / 2 + (display_addrs ? (digits + 1) * cw : 0);
        float text_x = bytes_x + n * (chars + 1) * cw;
        float right = (display_text ? text_x + n * cw : text_x) + cw / 2;

        if (text_optimize != null)
        {
            this.text_optimize = text_optimize;
            this.display_addrs = display_addrs;
            this.display_text = display_text;
            this.group = group;
            this.text_size = size;
            this.cw = cw;
            this.lh = lh;
            this.bytes_x = bytes_x;
            this.text_x = text_x;
            w_col = n;
            cell_chars = chars;
            addr_digits = digits;
            conf_height = height;
            int radix = view_dec_hex == 0 ? 16 : view_dec_hex == 1 ? 10 : 8;
            for (int i = 0; i < 256; i++)
                cells[i] = to_string((byte) i, radix);
            paint.setTextSize(size);
            Encoding.setCharset(Encoding.getCharsetByIndex(encoding));
            fix_pos();
            invalidate();
        }
        return right <= width ? n : 0;
    }

    /**
     * A byte as 2 hex digits, or as 3 dec or oct digits with leading zeros.
     */
    static String to_string(byte b, int radix)
    {
        String s = Integer.toString(b & 0xff, radix).toUpperCase();
        return (radix == 16 ? "00" : "000").substring(s.length()) + s;
    }

    public int get_w_col()
    {
        return w_col;
    }

    /**
     * Whole rows that fit the view (before the first layout: the height given to configure_viewer).
     */
    public int get_h_col()
    {
        int height = getHeight() > 0 ? getHeight() : conf_height;
        return Math.max(1, (int) (height / lh));
    }

    public void scrollDown(int rows)
    {
        if (vals == null)
            return;
        vals.NOW_POS += (long) rows * w_col;
        fix_pos();
        invalidate();
    }

    public void scrollUp(int rows)
    {
        scrollDown(-rows);
    }

    /**
     * Shows vals (null: nothing) from its NOW_POS, kept within the file.
     */
    public void setVals(HexVals vals)
    {
        this.vals = vals;
        fix_pos();
        invalidate();
    }

    /**
     * Told of each tap and range drag with the bytes it selects.
     */
    public void setOnSelectListener(HexFragmentSimple.OnSelectListener listener)
    {
        selectListener = listener;
    }

    /**
     * NOW_POS goes to the start of its row and stays between 0 and the row that shows the end of
     * the file on the last shown row.
     */
    private void fix_pos()
    {
        if (vals == null)
            return;
        long rows = vals.FILE_SIZE / w_col + (vals.FILE_SIZE % w_col != 0 ? 1 : 0);
        long max = Math.max(0, rows - get_h_col()) * w_col;
        long pos = vals.NOW_POS - vals.NOW_POS % w_col;
        vals.NOW_POS = Math.max(0, Math.min(pos, max));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        fix_pos();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (vals == null || !vals.isFileOpened())
            return;
        fix_pos();
        long pos = vals.NOW_POS;
        int n = w_col * get_h_col();
        // a few bytes more, for a character that starts on the last row
        byte[] buf = new byte[n + 3];
        int count = Math.max(0, vals.read(buf, pos, buf.length));
        int shown = Math.min(count, n);
        HexValsEdit edit = vals instanceof HexValsEdit && ((HexValsEdit) vals).isEdited() ? (HexValsEdit) vals : null;
        byte[] other = null;
        int other_n = 0;
        if (vals.compare_vals != null)
        {
            other = new byte[n];
            other_n = vals.compare_vals.read(other, pos, n);
        }
        long sel_start = Math.min(vals.START_CHANGE, vals.STOP_CHANGE);
        long sel_stop = Math.max(vals.START_CHANGE, vals.STOP_CHANGE);
        float cell_w = (cell_chars + 1) * cw;

        for (int i = 0; i < shown; i++)
        {
            int color = 0;
            if (edit != null && edit.isEdited(pos + i))
                color = EDIT_COLOR;
            if (other != null && (i >= other_n || other[i] != buf[i]))
                color = DIFF_COLOR;
            if (vals.CHANGE && pos + i >= sel_start && pos + i <= sel_stop)
                color = SELECT_COLOR;
            if (color == 0)
                continue;
            fill.setColor(color);
            float top = (i / w_col) * lh;
            float left = bytes_x + (i % w_col) * cell_w - cw / 2;
            canvas.drawRect(left, top, left + cell_w, top + lh, fill);
            if (display_text)
                canvas.drawRect(text_x + (i % w_col) * cw, top, text_x + (i % w_col + 1) * cw, top + lh, fill);
        }

        float base = text_size * 1.1f;
        int rows = (shown + w_col - 1) / w_col;
        fill.setColor(LINE_COLOR);
        for (int i = group; i < w_col; i += group)
            canvas.drawLine(bytes_x + i * cell_w - cw / 2, 0, bytes_x + i * cell_w - cw / 2, rows * lh, fill);
        for (int r = 0; r < rows; r++)
        {
            float y = r * lh + base;
            if (display_addrs)
            {
                paint.setColor(ADDR_COLOR);
                canvas.drawText(String.format(addr_digits == 8 ? "%08X" : "%016X", pos + (long) r * w_col), cw / 2, y, paint);
            }
            // each cell at its own place, so rounded glyph advances do not add up along the row
            paint.setColor(text_color);
            for (int i = r * w_col; i < Math.min(shown, (r + 1) * w_col); i++)
                canvas.drawText(cells[buf[i] & 0xff], bytes_x + (i % w_col) * cell_w, y, paint);
        }
        if (!display_text)
            return;

        // Each character is drawn over its first byte; one that does not decode shows as '.'.
        int unit = Encoding.encoding_bytes;
        for (int i = 0; i < shown; )
        {
            String s = null;
            int len = unit;
            for (int k = unit; k <= 4 && i + k <= count; k += unit)
            {
                String t = Encoding.getString(buf, i, k);
                if (t.indexOf('\uFFFD') < 0 && t.codePointCount(0, t.length()) == 1)
                {
                    s = t;
                    len = k;
                    break;
                }
            }
            if (s == null)
                s = text_optimize ? "." : Encoding.getString(buf, i, Math.min(unit, count - i));
            else if (text_optimize && !printable(s.codePointAt(0)))
                s = ".";
            canvas.drawText(s, text_x + (i % w_col) * cw, (i / w_col) * lh + base, paint);
            i += len;
        }
    }

    private static boolean printable(int c)
    {
        int t = Character.getType(c);
        return c == ' ' || !(Character.isISOControl(c) || Character.isSpaceChar(c) || t == Character.UNASSIGNED
                || t == Character.FORMAT || t == Character.PRIVATE_USE || t == Character.SURROGATE);
    }

    /**
     * The byte under a point of the cells or of the text column, within the shown rows and the
     * file.
     */
    private long byte_at(float x, float y)
    {
        int row = Math.max(0, Math.min(get_h_col() - 1, (int) (y / lh)));
        float col = display_text && x >= text_x ? (x - text_x) / cw : (x - bytes_x + cw / 2) / ((cell_chars + 1) * cw);
        long p = vals.NOW_POS + (long) row * w_col + Math.max(0, Math.min(w_col - 1, (int) col));
        return Math.max(0, Math.min(p, vals.FILE_SIZE - 1));
    }

    private void select(long a, long b)
    {
        if (selectListener != null)
            selectListener.onSelect(true, Math.min(a, b), Math.max(a, b));
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        if (vals == null || !vals.isFileOpened())
            return super.onTouchEvent(e);
        switch (e.getActionMasked())
        {
        case MotionEvent.ACTION_DOWN:
            requestFocus();
            down_x = e.getX();
            down_y = last_y = e.getY();
            moved = ranging = false;
            postDelayed(long_press, ViewConfiguration.getLongPressTimeout());
            break;
        case MotionEvent.ACTION_MOVE:
            if (ranging)
            {
                // a drag past the top or the bottom row scrolls one row
                if (e.getY() < 0)
                    scrollUp(1);
                else if (e.getY() >= get_h_col() * lh)
                    scrollDown(1);
                select(anchor, byte_at(e.getX(), e.getY()));
                break;
            }
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (!moved && Math.abs(e.getX() - down_x) <= slop && Math.abs(e.getY() - down_y) <= slop)
                break;
            moved = true;
            removeCallbacks(long_press);
            int rows = (int) ((last_y - e.getY()) / lh);
            if (rows != 0)
            {
                scrollDown(rows);
                last_y -= rows * lh;
            }
            break;
        case MotionEvent.ACTION_UP:
            removeCallbacks(long_press);
            if (!moved && !ranging)
            {
                long p = byte_at(e.getX(), e.getY());
                select(p, p);
                performClick();
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            removeCallbacks(long_press);
            break;
        }
        return true;
    }
}
