package com.zalneto.hexedit.hexviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest
{
    HexView v = new HexView(RuntimeEnvironment.getApplication());

    static String drawn(View v)
    {
        Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(c);
        ShadowCanvas s = shadowOf(c);
        String t = "";
        for (int i = 0; i < s.getTextHistoryCount(); i++)
            t += s.getDrawnTextEvent(i).text + "|";
        return t;
    }

    int fit(int width, boolean addrs, boolean text, int cell, int dec, int addr_len)
    {
        return v.configure_viewer(null, addrs, text, cell, 0, 2, dec, 1, addr_len, 0, width, 100, 0);
    }

    @Test
    public void fitCheckMeasuresTheRowAndChangesNothing()
    {
        v.configure_viewer(true, true, true, 0, 0, 4, 0, 1, 0, 0, 1000, 1000, 0);
        int min = 1;
        while (fit(min, true, true, 0, 0, 0) == 0)
            min++;
        assertEquals(16, fit(min, true, true, 0, 0, 0));
        assertEquals(0, fit(min, true, true, 1, 0, 0));
        assertEquals(0, fit(min, true, true, 0, 1, 0));
        assertEquals(0, fit(min, true, true, 0, 0, 1));
        assertEquals(16, fit(min - 60, false, true, 0, 0, 0));
        assertEquals(16, fit(min - 60, true, false, 0, 0, 0));
        assertEquals(4, v.get_w_col());
    }

    @Test
    public void scrollingStaysWithinTheFile()
    {
        v.configure_viewer(true, true, true, 0, 0, 2, 0, 1, 0, 0, 1000, 1000, 0);
        v.layout(0, 0, 1000, 170);
        HexVals vals = new HexVals("none");
        vals.FILE_SIZE = 1000;
        vals.NOW_POS = 37;
        v.setVals(vals);
        assertEquals(32, vals.NOW_POS);
        v.scrollDown(1000);
        assertEquals((63 - 10) * 16, vals.NOW_POS);
        v.scrollUp(3);
        assertEquals((63 - 13) * 16, vals.NOW_POS);
        v.scrollUp(1000);
        assertEquals(0, vals.NOW_POS);
        vals.FILE_SIZE = 100;
        v.scrollDown(5);
        assertEquals(0, vals.NOW_POS);
    }

    @Test
    public void byteTextAndSelectionResult()
    {
        HexFragmentSimple s = new HexFragmentSimple();
        assertEquals("AB", s.to_hex_char((byte) 0xab));
        assertEquals("05", s.to_hex_char((byte) 5));
        assertEquals("255", s.to_dec_oct_char((byte) 255, 10));
        assertEquals("007", s.to_dec_oct_char((byte) 7, 10));
        assertEquals("377", s.to_dec_oct_char((byte) 255, 8));
        assertFalse(s.setSelection(true, 0, 0));
        HexVals vals = new HexVals("");
        s.showTab(vals);
        assertFalse(s.setSelection(false, 0, 0));
        assertTrue(s.setSelection(true, 9, 3));
        assertEquals(3, vals.START_CHANGE);
        assertEquals(9, vals.STOP_CHANGE);
        assertTrue(s.setSelection(false, 0, 0));
        assertFalse(vals.CHANGE);
        assertFalse(s.setSelection(false, 0, 0));
    }

    @Test
    public void encodingDecodesTheTextColumn() throws Exception
    {
        Encoding.setCharset("UTF-16LE");
        assertEquals(2, Encoding.encoding_bytes);
        assertEquals("Hi", Encoding.getString(new byte[]{'H', 0, 'i', 0}, 0, 4));
        Encoding.setCharset("ISO-8859-1");
        assertEquals(1, Encoding.encoding_bytes);
        assertEquals("\u00e9", Encoding.getString(new byte[]{(byte) 0xe9}, 0, 1));

        // UTF-8: 'A', a 3-byte character, a control byte, a stray continuation byte
        File file = File.createTempFile("tmp", null);
        Files.write(file.toPath(), new byte[]{'A', (byte) 0xe4, (byte) 0xb8, (byte) 0xad, 1, (byte) 0x80});
        v.layout(0, 0, 1000, 100);
        v.setVals(new HexVals(file.getPath()));
        v.configure_viewer(true, false, true, 0, 0, 2, 0, 1, 0, 2, 1000, 1000, 0);
        assertEquals("41|E4|B8|AD|01|80|A|\u4e2d|.|.|", drawn(v));
        v.configure_viewer(false, false, true, 0, 0, 2, 0, 1, 0, 2, 1000, 1000, 0);
        assertEquals("41|E4|B8|AD|01|80|A|\u4e2d|\u0001|\ufffd|", drawn(v));
    }
}
