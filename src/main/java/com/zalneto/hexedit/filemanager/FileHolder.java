package com.zalneto.hexedit.filemanager;

/**
 * One row of the file list. Types: 0 folder, 1 file, 2 link to a folder, 3 link to a file.
 */
public class FileHolder
{
    public int type;
    public long size;
    public String name;
    public boolean selected;

    public FileHolder(int type, long size, String name, boolean selected)
    {
        this.type = type;
        this.size = size;
        this.name = name;
        this.selected = selected;
    }
}
