/*
 * Exercises HexValsEdit's edit rules on small temporary files: overwrites stay pending, while
 * inserts, deletions and truncation reach the disk at once, undo steps back through each, and bad
 * offsets are refused. It also checks the hex and address parsers of DialogEdit and DialogFind's
 * search in both directions over pending edits.
 */
package com.zalneto.hexedit.hexviewer;

import static com.zalneto.hexedit.Errors.*;
import static org.junit.Assert.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class EditRulesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    HexValsEdit open(byte[] b) throws Exception
    {
        File f = tmp.newFile();
        Files.write(f.toPath(), b);
        HexValsEdit v = new HexValsEdit(f.getPath());
        v.init();
        return v;
    }

    /**
     * Reads the bytes on disk, so pending overwrites do not appear in the result.
     */
    static String file(HexValsEdit v) throws Exception { return new String(Files.readAllBytes(new File(v.FILENAME).toPath())); }

    static String shown(HexValsEdit v)
    {
        // The buffer is sized to FILE_SIZE so the result is the file as the editor presents it,
        // pending edits included.
        byte[] b = new byte[(int) v.FILE_SIZE];
        v.read(b, 0, 0);
        return new String(b);
    }

    @Test
    public void overwritesStayPendingAndFollowTheirBytes() throws Exception
    {
        HexValsEdit v = open("0123456789".getBytes());
        v.edit_bytes("ab".getBytes(), 2, 2);
        v.edit_bytes("XY".getBytes(), 7, 2);
        assertEquals("01ab456XY9", shown(v));
        assertEquals("0123456789", file(v));
        v.paste_block(5, "--".getBytes());
        assertEquals("01ab4--56XY9", shown(v));
        // delete_block(1, 2) drops positions 1 through 2, which hold the '1' and the 'a'.
        v.delete_block(1, 2);
        assertEquals("0b4--56XY9", shown(v));
        v.edit_length(8);
        assertEquals("0b4--56X", shown(v));
        // On disk the paste, the deletion and the truncation were applied to the original digits
        // in turn: 01234--56789, then 034--56789, then 034--567.
        assertEquals("034--567", file(v));
        // Each undo restores the state before one step, newest first, including its size.
        for (String s : new String[]{"0b4--56XY9", "01ab4--56XY9", "01ab456XY9", "01ab456789", "0123456789"})
        {
            assertEquals(0, v.go_back());
            assertEquals(s, shown(v));
            assertEquals(s.length(), v.FILE_SIZE);
        }
        assertEquals(NOTHING_TO_UNDO, v.go_back());
        v.edit_bytes("Z".getBytes(), 0, 1);
        assertEquals(0, v.save());
        v.clear();
        assertEquals("Z123456789", file(v));
        assertFalse(v.isEdited());
        assertEquals(NOTHING_TO_UNDO, v.go_back());
        // past the end: grows the file at once
        v.edit_bytes("a".getBytes(), 7, 1);
        // Bytes 8 to 10 run past the ten-byte file, so it grows on disk, while the pending 'a' at
        // 7 is still not written.
        v.edit_bytes("xyz".getBytes(), 8, 3);
        assertEquals("Z1234567xyz", file(v));
        v.go_back();
        assertEquals("Z123456789", file(v));
        // Undo removed the growth on disk but kept the earlier pending 'a'.
        assertEquals("Z123456a89", shown(v));
    }

    @Test
    public void errors() throws Exception
    {
        HexValsEdit v = open("0123".getBytes());
        assertEquals(OUT_OF_FILE, v.edit_bytes(new byte[1], 5, 1));
        assertEquals(OUT_OF_FILE, v.paste_block(5, new byte[1]));
        // Position 4 is already past the last byte of a four-byte file.
        assertEquals(OUT_OF_FILE, v.delete_block(4, 4));
        assertEquals(OUT_OF_FILE, v.edit_length(5));
        assertFalse(v.isEdited());
        new File(v.FILENAME).delete();
        v.init();
        assertFalse(v.isFileOpened());
    }

    @Test
    public void dialogInput()
    {
        // Groups are split on whitespace, and an odd-length group gets a leading zero, so F
        // becomes 0x0F and 123 becomes 0x01 0x23.
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff, 0x0f, 0x01, 0x23}, DialogEdit.parse_hex(" 0AfF F\t123 "));
        assertEquals(0, DialogEdit.parse_hex("").length);
        assertNull(DialogEdit.parse_hex("0G"));
        assertEquals(0x1f0, DialogEdit.parse_address(" 1F0 "));
        assertEquals(-1, DialogEdit.parse_address("-5"));
    }

    @Test
    public void findsAcrossChunksBothWaysWithPendingEdits() throws Exception
    {
        HexValsEdit v = open(new byte[200000]);
        byte[] p = {1, 2, 3};
        for (long at : new long[]{65535, 131072, 199997})
            v.edit_bytes(p, at, 3);
        // The first match straddles offset 65536, and all three matches exist only as pending
        // edits over zero bytes on disk.
        assertEquals(65535, DialogFind.find(v, p, 0, true));
        assertEquals(131072, DialogFind.find(v, p, 65536, true));
        // Searching forward from 199998 misses the match that starts at 199997.
        assertEquals(-1, DialogFind.find(v, p, 199998, true));
        // Searching backward finds the nearest match that starts at or before the given offset.
        assertEquals(199997, DialogFind.find(v, p, 199999, false));
        assertEquals(65535, DialogFind.find(v, p, 131071, false));
        assertEquals(-1, DialogFind.find(v, p, 65534, false));
    }
}
