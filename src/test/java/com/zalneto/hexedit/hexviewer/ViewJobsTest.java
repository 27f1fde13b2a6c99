package com.zalneto.hexedit.hexviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalneto.hexedit.HexActivity;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.Shell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViewJobsTest
{
    ActivityController<HexActivity> ctl;
    HexFragmentMultitab f;
    HexValsEdit vals;
    // 12sp: character 0.6 em, row 1.4 em; cells from 9.5 characters
    float cw, lh;

    static void idle(int ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void open(byte[] data) throws Exception
    {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.bin");
        Files.write(file.toPath(), data);
        ctl = Robolectric.buildActivity(HexActivity.class).setup();
        for (int i = 0; i < 500 && !Shell.shellGetted(); i++)
            Thread.sleep(10);
        idle(100);
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        idle(100);
        f = (HexFragmentMultitab) ctl.get().getSupportFragmentManager().findFragmentByTag("0");
        vals = f.getNowVals();
        float d = f.hexView.getResources().getDisplayMetrics().scaledDensity;
        cw = 7.2f * d;
        lh = (float) Math.ceil(16.8f * d);
    }

    void touch(int action, int col, float y)
    {
        f.hexView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (10.5f + 3 * col) * cw, y, 0));
    }

    void drag(float dy)
    {
        touch(MotionEvent.ACTION_DOWN, 0, 200);
        touch(MotionEvent.ACTION_MOVE, 0, 200 + dy);
        touch(MotionEvent.ACTION_UP, 0, 200 + dy);
    }

    void keys(int code, int n)
    {
        for (int i = 0; i < n; i++)
            f.hexView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    void assertSel(long start, long stop)
    {
        assertTrue(vals.CHANGE);
        assertEquals(start, vals.START_CHANGE);
        assertEquals(stop, vals.STOP_CHANGE);
    }

    void viewMode(int dec, int maxinrow, boolean text)
    {
        shadowOf(ctl.get()).clickMenuItem(R.id.action_view_mode);
        idle(100);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        View r = d.getWindow().getDecorView();
        ((Spinner) r.findViewWithTag("view_dec_hex")).setSelection(dec);
        ((Spinner) r.findViewWithTag("addr_len")).setSelection(1);
        ((Spinner) r.findViewWithTag("maxinrow_v")).setSelection(maxinrow);
        ((CheckBox) r.findViewWithTag("display_text")).setChecked(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void opensFileFromOffsetZeroOrShowsWhyNot() throws Exception
    {
        open("Hello\u0001".getBytes());
        assertEquals("00000000|48|65|6C|6C|6F|01|H|e|l|l|o|.|", ViewRulesTest.drawn(f.hexView));
        f.newTab("/none/b.bin");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("/none/b.bin"));
        assertSame(vals, f.getNowVals());
    }

    @Test
    public void dragAndArrowKeysScrollToTheEndsAndStop() throws Exception
    {
        open(new byte[2000]);
        int w = f.hexView.get_w_col(), h = f.hexView.get_h_col();
        drag(-100000);
        assertEquals((2000 / w - h) * w, vals.NOW_POS);
        drag(100000);
        assertEquals(0, vals.NOW_POS);
        drag(-3.2f * lh);
        assertEquals(3 * w, vals.NOW_POS);
        keys(KeyEvent.KEYCODE_DPAD_DOWN, 300);
        assertEquals((2000 / w - h) * w, vals.NOW_POS);
        keys(KeyEvent.KEYCODE_DPAD_UP, 300 + h);
        assertEquals(0, vals.NOW_POS);
    }

    @Test
    public void tapLongPressDragSelectDialogAndBack() throws Exception
    {
        open(new byte[2000]);
        View panel = f.getView().findViewById(R.id.panel);
        int w = f.hexView.get_w_col();
        touch(MotionEvent.ACTION_DOWN, 3, 1.5f * lh);
        touch(MotionEvent.ACTION_UP, 3, 1.5f * lh);
        assertSel(w + 3, w + 3);
        assertEquals(View.VISIBLE, panel.getVisibility());
        touch(MotionEvent.ACTION_DOWN, 5, 2.5f * lh);
        idle(1000);
        touch(MotionEvent.ACTION_MOVE, 1, lh / 2);
        touch(MotionEvent.ACTION_UP, 1, lh / 2);
        assertSel(1, 2 * w + 5);

        f.getView().findViewById(R.id.imageButton5).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText1)).setText("zz");
        d.findViewById(R.id.button1).performClick();
        assertEquals("Incorrect address", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.editText1)).setText("7c0");
        ((EditText) d.findViewById(R.id.editText2)).setText("700");
        d.findViewById(R.id.button1).performClick();
        assertSel(0x700, 0x7c0);
        assertTrue(vals.NOW_POS <= 0x700 && 0x700 < vals.NOW_POS + w * f.hexView.get_h_col());

        ctl.get().onBackPressed();
        assertFalse(vals.CHANGE);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void viewModeRedrawsAfterApplyAndRefusesTooWide() throws Exception
    {
        open("Hello\u0001".getBytes());
        // before any apply: the widest row that fits 320 px
        assertEquals(8, f.hexView.get_w_col());
        viewMode(2, 4, false);
        String oct = "0000000000000000|110|145|154|154|0000000000000004|157|001|";
        assertEquals(oct, ViewRulesTest.drawn(f.hexView));
        viewMode(0, 0, true);
        assertEquals("Incorrect view mode", ShadowToast.getTextOfLatestToast());
        assertEquals(oct, ViewRulesTest.drawn(f.hexView));
    }
}
