/*
 * Fragment with two centred buttons, Open and Settings, that pass taps on to a listener set by the
 * host.
 */
package com.zalneto.hexedit;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * The first screen: Open shows the file manager, Settings opens the settings.
 */
public class StartScreenFragment extends Fragment
{
    public interface OnClickListener
    {
        public void onOpenClick();

        public void onSettingsClick();
    }

    /**
     * Held only in this instance, so a fragment recreated by the system has no listener until the
     * host sets it again.
     */
    private OnClickListener listener;

    public void setOnClickListener(OnClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is built in code each time the view is created, using the activity as the
        // context.
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        Button open = new Button(getActivity());
        open.setText("Open");
        open.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The null check makes taps that come before setOnClickListener do nothing.
                if (listener != null) listener.onOpenClick();
            }
        });
        layout.addView(open);

        Button settings = new Button(getActivity());
        settings.setText("Settings");
        settings.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Settings taps go through the listener as well, so the host decides what opens.
                if (listener != null) listener.onSettingsClick();
            }
        });
        layout.addView(settings);
        return layout;
    }
}
