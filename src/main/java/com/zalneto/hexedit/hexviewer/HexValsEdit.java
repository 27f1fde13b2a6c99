package com.zalneto.hexedit.hexviewer;

// TODO(issue 5) skeleton
public class HexValsEdit extends HexVals
{
    public HexValsEdit(String filename) { super(filename); }

    public boolean isEdited() { return false; }

    public int edit_bytes(byte[] bytes, long start, int len) { return 0; }

    public int paste_block(long start, byte[] bytes) { return 0; }

    public int delete_block(long start, long stop) { return 0; }

    public int edit_length(long length) { return 0; }

    public int go_back() { return 0; }

    public int save() { return 0; }

    public void clear() {}
}
