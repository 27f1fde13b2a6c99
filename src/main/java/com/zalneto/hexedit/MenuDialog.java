/*
 * Dialog that shows a list of strings under a title and reports taps, by position, to an optional
 * listener. The adapter displays the caller's own list, so deleteItem removes an entry from that
 * same list and then refreshes the view.
 */
package com.zalneto.hexedit;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A dialog with a title and a list of items.
 */
public class MenuDialog extends Dialog
{
    public interface onItemClickListener
    {
        public void onItemClick(int pos);
    }

    private final ArrayList<String> items;
    private final ArrayAdapter<String> adapter;
    private onItemClickListener listener;

    public MenuDialog(Context context, String title, ArrayList<String> items)
    {
        super(context);
        // The reference is stored, not copied, so the caller's list and the shown list are the
        // same object.
        this.items = items;
        setTitle(title);
        ListView list = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Taps made before a listener is set are ignored.
                if (listener != null) listener.onItemClick(position);
            }
        });
        setContentView(list);
    }

    public void setOnItemClickListener(onItemClickListener listener)
    {
        this.listener = listener;
    }

    /**
     * pos must be a valid index, or ArrayList.remove throws IndexOutOfBoundsException.
     */
    public void deleteItem(int pos)
    {
        items.remove(pos);
        adapter.notifyDataSetChanged();
    }
}
