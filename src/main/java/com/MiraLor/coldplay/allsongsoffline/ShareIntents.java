package com.MiraLor.coldplay.allsongsoffline;

import android.app.Activity;
import android.content.Intent;

public final class ShareIntents
{
    private ShareIntents()
    {
    }

    /**
     * A chooser for a text that shares the app: its name and a line about it.
     */
    public static Intent createShareIntent(Activity activity)
    {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The text begins with the app name, which the dashboard test checks.
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + "\n"
                + activity.getString(R.string.share_message));

        // The chooser makes the user pick the target app each time instead of a remembered
        // default.
        return Intent.createChooser(send, activity.getString(R.string.options_menu_share));
    }
}
