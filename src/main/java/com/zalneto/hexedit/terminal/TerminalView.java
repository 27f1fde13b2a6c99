/*
 * Renders the text a TerminalSession holds and gathers the line being typed for it. The
 * constructor registers the view with the session, so each append from the client posts a redraw.
 * fit() derives the column and row counts from the width of "M" and the font spacing; lines()
 * rebuilds the wrapped lines from the whole text on each draw and scroll step, adding the prompt,
 * the typed line and a "_" cursor when the session takes input. Hardware keys and the soft
 * keyboard both feed type(), which on a newline echoes the line into the session, hands it to the
 * client and returns to the newest rows.
 */
package com.zalneto.hexedit.terminal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.Utils;

import java.util.ArrayList;

/**
 * Shows a session's text in monospace cells: lines wrap at the window's columns and the last rows
 * are shown; a drag scrolls back. When the session takes input, the line being typed shows after
 * a "$ " prompt and Enter sends it.
 */
public class TerminalView extends View
{
    private final TerminalSession session;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The line being typed; it is not in the session until Enter and shows only through lines().
     */
    private final StringBuilder line = new StringBuilder();
    private final int pad;
    /**
     * Kept until fit() runs with a non-zero size.
     */
    private int cols = 80, rows = 24;
    // Wrapped lines scrolled back from the end.
    private int scroll = 0;
    /**
     * The y of the last drag step; it moves by whole rows only, so a remainder of less than a row
     * carries over to the next move.
     */
    private float last_y;
    /**
     * Set once a drag has scrolled, so lifting the finger then does not open the keyboard.
     */
    private boolean dragged;

    public TerminalView(Context context, TerminalSession session)
    {
        super(context);
        this.session = session;
        // Lets the session's append() call postInvalidate on this view.
        session.setView(this);
        pad = Utils.dp_to_px(context, 4);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                HexStaticVals.device == 1 ? 18 : 14, getResources().getDisplayMetrics()));
        paint.setColor(0xFFE0E0E0);
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Fits the columns and rows to the view's size; may be called from any thread. */
    public void updateWindowSize()
    {
        // Posting runs fit() on the UI thread, where the size can be read and invalidate() called.
        post(new Runnable()
        {
            public void run()
            {
                fit();
            }
        });
    }

    public void clear()
    {
        session.clear();
        scroll = 0;
        postInvalidate();
    }

    private void fit()
    {
        // Before layout the size is 0 and the previous counts stay; e.g. width 500, pad 8 and an
        // "M" of 10 px give 48 columns.
        if (getWidth() > 0 && getHeight() > 0)
        {
            cols = Math.max(1, (int) ((getWidth() - 2 * pad) / paint.measureText("M")));
            rows = Math.max(1, (int) ((getHeight() - 2 * pad) / paint.getFontSpacing()));
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private ArrayList<String> lines()
    {
        String all = session.getText();
        if (session.takesInput())
            all += "$ " + line + "_";
        ArrayList<String> out = new ArrayList<>();
        // The limit -1 keeps a trailing empty string, so text ending in a newline gets an empty
        // last line; tabs become 4 spaces before wrapping so lengths match cells.
        for (String l : all.replace("\t", "    ").split("\n", -1))
        {
            // do-while so an empty line still yields one empty row.
            do
            {
                // e.g. 80 columns and a 200-character line give rows of 80, 80 and 40.
                int n = Math.min(cols, l.length());
                out.add(l.substring(0, n));
                l = l.substring(n);
            } while (l.length() > 0);
        }
        return out;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        ArrayList<String> lines = lines();
        int end = lines.size() - Math.min(scroll, Math.max(0, lines.size() - rows));
        float h = paint.getFontSpacing();
        for (int i = Math.max(0, end - rows), y = 0; i < end; i++, y++)
            canvas.drawText(lines.get(i), pad, pad + y * h - paint.ascent(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                last_y = event.getY();
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging down gives a positive n, which shows earlier lines.
                int n = (int) ((event.getY() - last_y) / paint.getFontSpacing());
                if (n != 0)
                {
                    // Same cap as onDraw; with fewer lines than rows the bound is negative and
                    // max() makes it 0.
                    scroll = Math.max(0, Math.min(scroll + n, lines().size() - rows));
                    last_y += n * paint.getFontSpacing();
                    dragged = true;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragged && session.takesInput())
                {
                    requestFocus();
                    ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .showSoftInput(this, 0);
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onCheckIsTextEditor()
    {
        return session.takesInput();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        outAttrs.inputType = InputType.TYPE_NULL;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // Text committed and deletions made by the soft keyboard both go through type().
        return new BaseInputConnection(this, false)
        {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition)
            {
                type(text);
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int before, int after)
            {
                // Each character deleted before the cursor becomes one backspace; after is not
                // used.
                for (int i = 0; i < before; i++)
                    type("\b");
                return true;
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (session.takesInput())
        {
            // 0 for keys with no character, which fall through to super.
            int c = event.getUnicodeChar();
            if (keyCode == KeyEvent.KEYCODE_ENTER)
                type("\n");
            else if (keyCode == KeyEvent.KEYCODE_DEL)
                type("\b");
            else if (c > 0)
                type(String.valueOf((char) c));
            else
                return super.onKeyDown(keyCode, event);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Adds typed characters to the line; a newline sends it (echoed after the prompt). */
    private void type(CharSequence s)
    {
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\n')
            {
                String l = line.toString();
                line.setLength(0);
                // Echoing before input() puts any text the listener writes during onInput after
                // the echoed line.
                session.append("$ " + l + "\n");
                session.input(l);
            }
            else if (c == '\b')
            {
                // Backspace on an empty line does nothing.
                if (line.length() > 0)
                    line.setLength(line.length() - 1);
            }
            else
                line.append(c);
        }
        // Any typing returns the view to the newest lines.
        scroll = 0;
        invalidate();
    }
}
