/*
 * Reports storage and memory figures from the platform's StatFs and ActivityManager.
 */
package com.melrizo.player.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.StatFs;

import com.melrizo.player.App;
import com.melrizo.player.vo.StorageStat;

/**
 * The device's storage and memory.
 */
public class SystemInfoUtil {
    /** Used and available bytes of the app's storage. */
    public static StorageStat getStorageStat() {
        StatFs fs = new StatFs(App.getInstance().getFilesDir().getPath());
        StorageStat stat = new StorageStat();
        stat.available = fs.getAvailableBytes();
        // Used is total minus available, so a volume of 32,000,000,000 bytes with 20,000,000,000
        // available reports 12,000,000,000 used.
        stat.used = fs.getTotalBytes() - stat.available;
        return stat;
    }

    public static long getTotalMemory(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // Total memory in bytes, as the system reports it.
        return info.totalMem;
    }
}
