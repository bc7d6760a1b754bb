package com.MiraLor.coldplay.allsongsoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityChecker {

    /**
     * The application's context, handed in when the app starts.
     */
    static Context context;

    private ConnectivityChecker() {
    }

    /**
     * Whether the device has a network connection now.
     */
    public static boolean isAvailable() {
        // The context must be set before the first call, or this throws NullPointerException.
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
