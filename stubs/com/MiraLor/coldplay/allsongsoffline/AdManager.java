package com.MiraLor.coldplay.allsongsoffline;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service: the banner is a plain placeholder, and no ad is fetched.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    public static void loadBannerAd(Activity activity, LinearLayout layout)
    {
        TextView banner = new TextView(activity);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.rgb(255, 204, 0));
        int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
        layout.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    /**
     * Where the ad service is told of a new screen; the stand-in has nothing to tell.
     */
    public static void onActivityCreated()
    {
    }
}
