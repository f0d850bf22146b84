package com.melrizo.player.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.melrizo.player.App;
import com.melrizo.player.vo.BrowserInfo;

import java.util.TimeZone;
import java.util.UUID;

/**
 * Facts about the device that it reports to the CMS.
 */
public class DeviceUtil {
    /** The WebView package's name and version, or null without one. */
    public static BrowserInfo getBrowserInfo(Context context) {
        PackageInfo webView = WebView.getCurrentWebViewPackage();
        if (webView == null) {
            return null;
        }
        BrowserInfo info = new BrowserInfo();
        info.name = webView.packageName;
        info.version = webView.versionName;
        return info;
    }

    /** The secret the device registers with, made once and kept. */
    public static String getSecret() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        String secret = prefs.getString("secret", null);
        if (secret == null) {
            secret = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("secret", secret).apply();
        }
        return secret;
    }

    public static String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    /** The hardware serial number, or empty where the app may not read it. */
    public static String getSerialNumber() {
        try {
            return Build.getSerial();
        } catch (SecurityException e) {
            return "";
        }
    }
}
