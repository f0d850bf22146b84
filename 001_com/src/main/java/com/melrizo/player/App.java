package com.melrizo.player;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cache.FileCache;

import com.melrizo.player.util.DeviceUtil;

import java.io.File;
import java.util.UUID;

/**
 * The application: holds the song cache, the device's credentials and its device manager. The
 * server addresses and the device's uuid are settings in the default SharedPreferences.
 */
public class App extends Application {
    private static App instance;

    public FileCache fileCache;
    public Credentials credentials;
    public DeviceManager deviceManager;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        fileCache = new FileCache(new File(getCacheDir(), "music"));
        credentials = new Credentials(uuid(), DeviceUtil.getSecret());
        deviceManager = new DeviceManager(this, credentials.accessKeyId);
    }

    /** The CMS's address, the api_url setting. */
    public String apiUrl() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("api_url", "");
    }

    private String uuid() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    /** What the device signs its requests with: its uuid and the secret it registered with. */
    public static class Credentials {
        public final String accessKeyId;
        public final String secretAccessKey;

        public Credentials(String accessKeyId, String secretAccessKey) {
            this.accessKeyId = accessKeyId;
            this.secretAccessKey = secretAccessKey;
        }
    }
}
