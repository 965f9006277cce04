package com.newstand.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utility {

    /**
     * True only when the active network is connected. It is called from button taps on the main
     * thread, so it asks the ConnectivityManager and does no network I/O itself.
     */
    public static boolean isActiveNetworkConnectedAndWorking(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
