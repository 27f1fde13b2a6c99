package com.zalneto.hexedit.hexviewer;

import static org.junit.Assert.*;

import com.zalneto.hexedit.Errors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class HexValsEditTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HexValsEdit open(String s) throws Exception
    {
        File f = tmp.newFile();
        Files.write(f.toPath(), s.getBytes());
        HexValsEdit v = new HexValsEdit(f.getPath());
        v.init();
        return v;
    }

    private static String file(HexValsEdit v) throws Exception
    {
        return new String(Files.readAllBytes(new File(v.FILENAME).toPath()));
    }

    private static String shown(HexValsEdit v)
    {
        byte[] b = new byte[(int) v.FILE_SIZE];
        v.read(b, 0, 0);
        return new String(b);
    }

    @Test
    public void overwritesStayPendingUntilSaveAndFollowTheirBytes() throws Exception
    {
        HexValsEdit v = open("0123456789");
        assertEquals(0, v.edit_bytes("ab".getBytes(), 2, 2));
        assertEquals(0, v.edit_bytes("XY".getBytes(), 7, 2));
        assertEquals("01ab456XY9", shown(v));
        assertEquals("0123456789", file(v));
        assertTrue(v.isEdited(3) && !v.isEdited(4));
        assertEquals(0, v.paste_block(5, "--".getBytes()));
        assertEquals("01ab4--56XY9", shown(v));
        assertEquals(0, v.delete_block(1, 2));
        assertEquals("0b4--56XY9", shown(v));
        assertEquals(0, v.edit_length(8));
        assertEquals("0b4--56X", shown(v));
        assertEquals(8, v.FILE_SIZE);
        assertEquals("034--567", file(v));
        for (String s : new String[]{"0b4--56XY9", "01ab4--56XY9", "01ab456XY9", "01ab456789", "0123456789"})
        {
            assertEquals(0, v.go_back());
            assertEquals(s, shown(v));
            assertEquals(s.length(), v.FILE_SIZE);
        }
        assertFalse(v.isEdited());
        assertEquals(Errors.NOTHING_TO_UNDO, v.go_back());

        v.edit_bytes("Z".getBytes(), 0, 1);
        assertEquals(0, v.save());
        v.clear();
        assertEquals("Z123456789", file(v));
        assertFalse(v.isEdited() || v.isEdited(0));
        assertEquals(Errors.NOTHING_TO_UNDO, v.go_back());
    }

    @Test
    public void overwritePastTheEndGrowsTheFileAtOnce() throws Exception
    {
        HexValsEdit v = open("0123");
        v.edit_bytes("a".getBytes(), 3, 1);
        assertEquals(0, v.edit_bytes("xyz".getBytes(), 2, 3));
        assertEquals("01xyz", file(v));
        assertEquals(5, v.FILE_SIZE);
        v.go_back();
        assertEquals("0123", file(v));
        assertEquals("012a", shown(v));
    }

    @Test
    public void errors() throws Exception
    {
        HexValsEdit v = open("0123");
        assertEquals(Errors.OUT_OF_FILE, v.edit_bytes(new byte[1], 5, 1));
        assertEquals(Errors.OUT_OF_FILE, v.paste_block(5, new byte[1]));
        assertEquals(Errors.OUT_OF_FILE, v.delete_block(4, 4));
        assertEquals(Errors.OUT_OF_FILE, v.edit_length(5));
        assertFalse(v.isEdited());

        v.edit_bytes("a".getBytes(), 0, 1);
        File f = new File(v.FILENAME);
        f.delete();
        f.mkdir();
        assertEquals(Errors.WRITE, v.save());
        assertEquals(Errors.WRITE, v.paste_block(0, new byte[1]));

        final int[] got = {0};
        HexValsEdit missing = new HexValsEdit(tmp.getRoot() + "/none");
        missing.setOnUpdateListener(new HexVals.OnUpdateListener()
        {
            public void onUpdate() {}
            public void onInitFailed(String message, int ID) { got[0] = ID; }
            public void onOpen(Object ob, boolean extended) {}
            public void onSelect(long start, long stop) {}
        });
        missing.init();
        assertEquals(Errors.NOT_FOUND, got[0]);
        assertFalse(missing.isFileOpened());
    }
}
