package com.MiraLor.coldplay.allsongsoffline;

import android.app.Activity;
import android.view.MenuItem;

public final class MenuActions
{
    private MenuActions()
    {
    }

    /**
     * Handles the options items that a screen does not handle itself.
     * @return whether the item was handled
     */
    public static boolean handleMenuItem(Activity activity, MenuItem item)
    {
        // Up in the action bar closes this screen.
        if (item.getItemId() == android.R.id.home)
        {
            activity.finish();
            return true;
        }
        return false;
    }
}
