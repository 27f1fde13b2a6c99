/*
 * Keeps an ordered list of starting storages, each an id, a name and a directory, and mirrors it
 * in the private "storages" preferences. The constructor loads the list once. add and remove
 * change it in memory and then rewrite the whole stored copy, so get and size reflect the last
 * change.
 */
package com.zalneto.hexedit.filemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.util.ArrayList;

/**
 * The storages the file manager starts from, kept in the "storages" preferences. Until the list
 * has been changed it holds the external storage directory and "/".
 */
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

    private final SharedPreferences sp;
    private final ArrayList<Storage> list = new ArrayList<Storage>();

    public Storages(Context context)
    {
        sp = context.getSharedPreferences("storages", Context.MODE_PRIVATE);
        // A count of -1 means nothing was ever saved, so the two defaults are used without being
        // written. A saved count of 0 gives an empty list.
        int count = sp.getInt("count", -1);
        if (count < 0)
        {
            list.add(new Storage("0", "Storage", Environment.getExternalStorageDirectory().getAbsolutePath()));
            list.add(new Storage("1", "Root", "/"));
        }
        for (int i = 0; i < count; i++)
            list.add(new Storage(sp.getString("id" + i, ""), sp.getString("name" + i, ""), sp.getString("dir" + i, "")));
    }

    public int size()
    {
        return list.size();
    }

    public Storage get(int i)
    {
        return list.get(i);
    }

    public void add(Storage storage)
    {
        list.add(storage);
        save();
    }

    public void remove(int i)
    {
        list.remove(i);
        save();
    }

    private void save()
    {
        // clear() drops every key first. After shrinking, say from three storages to two, the
        // stale id2, name2 and dir2 keys are gone and count is 2.
        SharedPreferences.Editor editor = sp.edit().clear().putInt("count", list.size());
        for (int i = 0; i < list.size(); i++)
        {
            Storage s = list.get(i);
            editor.putString("id" + i, s.id).putString("name" + i, s.name).putString("dir" + i, s.dir);
        }
        editor.apply();
    }
}
