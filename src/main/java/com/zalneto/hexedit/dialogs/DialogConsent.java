/*
 * Asks for ad consent in a dialog that can't be cancelled, or reports a stored answer without
 * showing anything. showConsent adds the fragment under the tag "consent", and close finds and
 * dismisses it by that tag. onCreateView builds a message, a child AdNetworksFragment listing the
 * networks, and three buttons. The first two buttons dismiss the dialog and pass true or false to
 * onAdChoice. The third calls onPurchaseChoice and leaves the dialog open.
 */
package com.zalneto.hexedit.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

/**
 * Asks whether the ad networks may show personalised ads, or offers to buy the app instead. The
 * choice is the "ad_consent" setting that AdActivity.setUserConsent stores.
 */
public class DialogConsent extends DialogFragment
{
    /**
     * The tag shared by showConsent and close to find the one dialog.
     */
    private static final String TAG = "consent";

    /**
     * onAdChoice gets true for personalised ads and false otherwise; onPurchaseChoice fires on
     * each tap of the buy button.
     */
    public interface ConsentListener
    {
        public void onAdChoice(boolean b);

        public void onPurchaseChoice();
    }

    /**
     * Set only by showConsent, like listener; neither field survives the fragment being recreated.
     */
    private ArrayList<AdNetworksFragment.AdNetwork> networks = new ArrayList<>();
    private ConsentListener listener;

    /**
     * With only_unset, a stored choice is reported at once and nothing is shown.
     */
    public static void showConsent(Context context, ArrayList<AdNetworksFragment.AdNetwork> networks,
                                   ConsentListener listener, boolean only_unset)
    {
        // Mode 0 is private mode; the same "settings" file holds the "ad_consent" key.
        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        if (only_unset && settings.contains("ad_consent"))
        {
            // The false default is never used here, because contains has just confirmed that the
            // key exists.
            listener.onAdChoice(settings.getBoolean("ad_consent", false));
            return;
        }
        // context must be a FragmentActivity. Committing while allowing state loss lets the dialog
        // be added even after the activity has saved its state, where a plain commit throws.
        DialogConsent dialog = new DialogConsent();
        dialog.networks = networks;
        dialog.listener = listener;
        // With cancelling off, back and outside taps do nothing, so the user has to choose one of
        // the buttons.
        dialog.setCancelable(false);
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                .add(dialog, TAG).commitAllowingStateLoss();
    }

    public static void close(Context context)
    {
        // When no consent dialog is open, findFragmentByTag gives null and nothing happens.
        Fragment dialog = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag(TAG);
        if (dialog != null)
            ((DialogConsent) dialog).dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A dialog restored by the system has lost its listener: it is closed and asked again later.
        if (listener == null)
        {
            dismissAllowingStateLoss();
            return null;
        }
        Context context = getActivity();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at density 2.0 this is 32 px, and the cast drops any fraction.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        TextView message = new TextView(context);
        message.setText("This app is free thanks to ads. May our ad partners use your data to show ads that suit you?");
        layout.addView(message);

        FrameLayout list = new FrameLayout(context);
        // A generated id gives the container something the child fragment transaction can target.
        list.setId(View.generateViewId());
        layout.addView(list);
        // Using the child fragment manager ties the network list to this dialog's lifetime.
        getChildFragmentManager().beginTransaction().replace(list.getId(), AdNetworksFragment.getInstance(networks)).commit();

        layout.addView(button(context, "Yes, personalised ads", new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Dismissed before the listener runs, so the listener can open another dialog
                // without this one on top of it.
                dismissAllowingStateLoss();
                listener.onAdChoice(true);
            }
        }));
        layout.addView(button(context, "No, ads that are not personalised", new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismissAllowingStateLoss();
                listener.onAdChoice(false);
            }
        }));
        layout.addView(button(context, "Buy the app without ads", new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The dialog stays open here; the caller can remove it later with close.
                listener.onPurchaseChoice();
            }
        }));
        return layout;
    }

    private static Button button(Context context, String text, View.OnClickListener listener)
    {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Lists the ad networks with links to their privacy policies.
     */
    public static class AdNetworksFragment extends Fragment
    {
        /**
         * A network name and its privacy-policy address, shown together as one row.
         */
        public static class AdNetwork
        {
            public String name;
            public String url;

            public AdNetwork(String name, String url)
            {
                this.name = name;
                this.url = url;
            }
        }

        /**
         * Splits the networks into two parallel string lists in the arguments Bundle, so a
         * recreated fragment still has its data; index i in names belongs with index i in urls.
         */
        static AdNetworksFragment getInstance(ArrayList<AdNetwork> networks)
        {
            ArrayList<String> names = new ArrayList<>();
            ArrayList<String> urls = new ArrayList<>();
            for (AdNetwork network : networks)
            {
                names.add(network.name);
                urls.add(network.url);
            }
            Bundle args = new Bundle();
            args.putStringArrayList("names", names);
            args.putStringArrayList("urls", urls);
            AdNetworksFragment fragment = new AdNetworksFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            ArrayList<String> names = getArguments().getStringArrayList("names");
            final ArrayList<String> urls = getArguments().getStringArrayList("urls");
            // Both lists come from getInstance, so they have the same length and every index is
            // valid in both.
            for (int i = 0; i < names.size(); i++)
            {
                final String url = urls.get(i);
                TextView item = new TextView(getActivity());
                item.setText(names.get(i) + ": " + url);
                // A fixed ARGB colour with full alpha, so the rows look like links.
                item.setTextColor(0xFF1565C0);
                // These values are raw pixels, not dp.
                item.setPadding(0, 8, 0, 8);
                item.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // If starting the viewer throws, for example because no app handles the
                        // address, the tap does nothing.
                        try
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e)
                        {
                        }
                    }
                });
                layout.addView(item);
            }
            return layout;
        }
    }
}
