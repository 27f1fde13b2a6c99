/*
 * Hosts one banner view and the full-screen ad for the activities that extend it, both created
 * through AdService. setAdLayout must be called before loadBannerAd, which builds the banner once
 * and applies the visibility that showBanner and hideBanner remember, so those two may run before
 * the banner exists. removeBanner empties the layout so that the next loadBannerAd builds a new
 * banner. Full-screen ad events go to the two abstract callbacks the subclass implements.
 */
package com.zalneto.hexedit;

import android.view.View;
import android.widget.LinearLayout;

import com.zalneto.hexedit.stubs.AdService;

/**
 * Shows the banner in the ad layout and the full-screen ad, through the ad service.
 */
public abstract class AdActivity extends BillingActivity
{
    private LinearLayout adLayout;
    private View banner;
    /**
     * Kept apart from the view so that a show or hide request made before loadBannerAd still takes
     * effect when the banner is added.
     */
    private boolean banner_visible = false;

    public void setAdLayout(LinearLayout layout)
    {
        adLayout = layout;
    }

    public void setUserConsent(boolean consent)
    {
        getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("ad_consent", consent).apply();
    }

    public void loadBannerAd()
    {
        // Without a layout there is nowhere to put the banner, and an existing banner stops a
        // second one from being added.
        if (adLayout == null || banner != null)
            return;
        banner = AdService.createBanner(this);
        adLayout.addView(banner);
        banner.setVisibility(banner_visible ? View.VISIBLE : View.GONE);
    }

    public void showBanner()
    {
        banner_visible = true;
        if (banner != null)
            banner.setVisibility(View.VISIBLE);
    }

    public void hideBanner()
    {
        banner_visible = false;
        if (banner != null)
            banner.setVisibility(View.GONE);
    }

    public void removeBanner()
    {
        // removeAllViews also drops any other child of the ad layout, not only the banner.
        if (adLayout != null)
            adLayout.removeAllViews();
        banner = null;
    }

    public void loadFullscreenAd()
    {
        AdService.showFullscreen(this, new AdService.FullscreenListener()
        {
            public void onLoadError()
            {
                onFullscreenAdLoadError();
            }

            public void onClosed()
            {
                onFullscreenAdClosed();
            }
        });
    }

    public abstract void onFullscreenAdLoadError();

    public abstract void onFullscreenAdClosed();
}
