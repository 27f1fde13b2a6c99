package com.zalneto.hexedit.filemanager;

import android.content.Context;

// TODO(issue 3) skeleton
public class Storages
{
    public static class Storage
    {
        public String id, name, dir;

        public Storage(String id, String name, String dir)
        {
            this.id = id;
            this.name = name;
            this.dir = dir;
        }
    }

    public Storages(Context context) {}

    public int size() { return 0; }

    public Storage get(int i) { return null; }

    public void add(Storage storage) {}

    public void remove(int i) {}
}
