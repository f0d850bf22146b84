/*
 * Reads network state through system services: whether the active network is connected, and the
 * Wi-Fi MAC address.
 */
package com.melrizo.player.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.melrizo.player.App;

/**
 * The device's network: whether it is connected, and its MAC address.
 */
public class ConnectivityUtil {
    /**
     * Uses the App instance, so it needs App.onCreate to have run.
     */
    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network counts as not connected.
        return info != null && info.isConnected();
    }

    public static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }
}
