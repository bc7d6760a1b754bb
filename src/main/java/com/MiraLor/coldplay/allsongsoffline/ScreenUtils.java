/*
 * Screen helpers that read the current orientation and the display size from a context's
 * resources.
 */
package com.MiraLor.coldplay.allsongsoffline;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class ScreenUtils
{
    private ScreenUtils()
    {
    }

    public static boolean isLandscape(Context context)
    {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The screen's width in pixels when held upright, whatever the current orientation.
     */
    public static int getPortraitScreenWidth(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller of the two dimensions is the upright width; a 1920 by 1080 pixel landscape
        // display gives 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
