/*
 * STAND-IN for the ad networks' SDKs, which can't be reached here. The banner is a plain view with
 * the word "Ad"; the full-screen ad is a window with the word "Ad" that closes on a tap and calls
 * back.
 */
package com.zalneto.hexedit.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdService
{
    public interface FullscreenListener
    {
        public void onLoadError();

        public void onClosed();
    }

    public static View createBanner(Activity activity)
    {
        TextView banner = new TextView(activity);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(0xFFFFE082);
        banner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (50 * activity.getResources().getDisplayMetrics().density)));
        return banner;
    }

    public static void showFullscreen(Activity activity, final FullscreenListener listener)
    {
        if (activity.isFinishing())
        {
            listener.onLoadError();
            return;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView ad = new TextView(activity);
        ad.setText("Ad\n\n(tap to close)");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.BLACK);
        ad.setBackgroundColor(0xFFFFE082);
        ad.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.setContentView(ad);
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener()
        {
            public void onDismiss(android.content.DialogInterface d)
            {
                listener.onClosed();
            }
        });
        dialog.show();
    }
}
