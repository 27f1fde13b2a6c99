/*
 * Tests compare mode between two hex tabs: linking them, marking the differing bytes, stepping
 * between runs of differences and leaving the mode, plus find_diff at the edges of files and
 * blocks. It uses ctl, start, open, file and settle from TabsTest. marks counts the highlighted
 * cells by drawing the hex view into a bitmap and counting rectangles drawn in one particular
 * paint colour.
 */
package com.zalneto.hexedit.hexviewer;

import static com.zalneto.hexedit.hexviewer.TabsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.zalneto.hexedit.MenuDialog;
import com.zalneto.hexedit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompareTest
{
    static boolean compareMenu()
    {
        android.app.Activity h = ctl.get();
        // A PopupMenu provides a real Menu for onCreateOptionsMenu; the compare items are there
        // only while compare mode is on.
        Menu m = new PopupMenu(h, h.getWindow().getDecorView()).getMenu();
        h.onCreateOptionsMenu(m);
        return m.findItem(R.id.action_compare_next) != null;
    }

    static void menu(int id) throws Exception
    {
        shadowOf(ctl.get()).clickMenuItem(id);
        settle();
    }

    /** Cells the view marks as differing (byte and text column each). */
    static int marks(android.view.View v)
    {
        // The bitmap is sized to the view so that drawing it covers every visible cell.
        android.graphics.Canvas c = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        v.draw(c);
        org.robolectric.shadows.ShadowCanvas s = shadowOf(c);
        int n = 0;
        for (int i = 0; i < s.getRectPaintHistoryCount(); i++)
            if (s.getDrawnRect(i).paint.getColor() == 0x66FFB300)
                n++;
        return n;
    }

    static void assertSel(HexValsEdit v, long start, long stop)
    {
        assertEquals(start + "-" + stop, v.START_CHANGE + "-" + v.STOP_CHANGE);
    }

    @Test
    public void compareLinksTabsStepsThroughDifferencesAndLeaves() throws Exception
    {
        HexFragmentMultitab f = start();
        open(file("a", 0, 1, 2, 3, 4, 5, 6, 7));
        f.compare_files();
        // With a single tab, compare is refused with a toast and nothing is linked.
        assertEquals("Only one file is open", ShadowToast.getTextOfLatestToast());
        HexValsEdit a = f.getNowVals();
        open(file("b", 0, 9, 9, 3, 4, 5, 6, 8));
        HexValsEdit b = f.getNowVals();
        f.compare_files();
        MenuDialog d = (MenuDialog) ShadowDialog.getLatestDialog();
        // The first item of the dialog picks the other open tab, a; the two HexVals then point at
        // each other.
        shadowOf((ListView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(0);
        settle();
        assertSame(a, b.compare_vals);
        assertSame(b, a.compare_vals);
        assertTrue(compareMenu());
        // a and b differ at offsets 1, 2 and 7, three bytes, each marked in both the byte column
        // and the text column: 6.
        assertEquals(6, marks(f.hexView));

        menu(R.id.action_compare_next);
        // Stepping forward gives the adjacent differences 1 and 2 as one run, then 7 alone, then
        // the no-more toast; stepping back from 7 returns to the run 1-2.
        assertSel(b, 1, 2);
        menu(R.id.action_compare_next);
        assertSel(b, 7, 7);
        menu(R.id.action_compare_next);
        assertEquals("No more differences", ShadowToast.getTextOfLatestToast());
        menu(R.id.action_compare_back);
        assertSel(b, 1, 2);

        menu(R.id.action_compare_disable);
        assertFalse(a.isCompareModeEnabled() || b.isCompareModeEnabled());
        assertFalse(compareMenu());
        // Leaving compare mode clears both links and all marks.
        assertEquals(0, marks(f.hexView));
    }

    static String diff(HexVals a, HexVals b, long from, boolean next)
    {
        // find_diff returns the first and last offsets of a run of differing bytes, or null when
        // there is none.
        long[] r = HexFragmentMultitab.find_diff(a, b, from, next);
        return r == null ? "none" : r[0] + "-" + r[1];
    }

    @Test
    public void differenceSearchAtTheEdges() throws Exception
    {
        // Bytes past the shorter file's end differ; then offset 0, the last byte, a block edge.
        HexVals s = new HexVals(file("s", 1, 2, 3)), l = new HexVals(file("l", 1, 2, 3, 4, 5));
        // s has 3 bytes and l has 5, so offsets 3-4 exist only in l and count as different;
        // searching backwards from 4 finds the same run.
        assertEquals("3-4", diff(s, l, 0, true));
        assertEquals("3-4", diff(l, s, 4, false));
        HexVals x = new HexVals(file("x", 9, 2, 9)), y = new HexVals(file("y", 1, 2, 3));
        // x and y differ at 0 and 2; forward from 1 finds 2, backward from 2 includes 2 itself,
        // and backward from 1 finds 0.
        assertEquals("0-0", diff(x, y, 0, true));
        assertEquals("2-2", diff(x, y, 1, true));
        assertEquals("2-2", diff(x, y, 2, false));
        assertEquals("0-0", diff(x, y, 1, false));
        // p is written while all 70000 bytes are zero; q is written after offsets 65530-65540 are
        // set, a run that spans offset 65536, and it is found whole in both directions.
        int[] big = new int[70000];
        HexVals p = new HexVals(file("p", big));
        for (int i = 65530; i <= 65540; i++)
            big[i] = 1;
        HexVals q = new HexVals(file("q", big));
        assertEquals("65530-65540", diff(p, q, 0, true));
        assertEquals("65530-65540", diff(p, q, 69999, false));
    }
}
