/*
 * Keeps playback events as CSV files in an app-private directory, one growing '-active.csv' file
 * at a time. Rows are appended to that file, and rotation renames it to '-finished.csv' once it
 * reaches 1 MB or when a caller asks; upload code then takes finished files oldest first, at most
 * 20 per batch, and deletes each one it sends. Only appendEvent and finishActiveFile are
 * synchronized, and both use the cached activeFile.
 */
package com.melrizo.player.util.backgroundmusic.analytics;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AnalyticsFileStore {

    private static final int MAX_FILES_PER_BATCH = 20;
    private static final long MAX_FILE_SIZE_BYTES = 1024 * 1024; // 1MB
    private static final long RETENTION_MS = TimeUnit.DAYS.toMillis(7);

    private final File storageDir;
    /**
     * Null after a successful rotation until the next append picks or names a new file.
     */
    private File activeFile;

    public AnalyticsFileStore(Context context) {
        storageDir = new File(context.getFilesDir(), "tunebox_analytics");
        if (!storageDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            storageDir.mkdirs();
        }
    }

    /**
     * Returns the cached file if it still exists, else the first '-active.csv' found in the
     * directory, such as one left from an earlier run, else a fresh millisecond-stamped name that
     * the first append creates on disk.
     */
    private File getActiveFile() {
        if (activeFile != null && activeFile.exists()) {
            return activeFile;
        }
        // Check for existing active file
        File[] files = storageDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith("-active.csv")) {
                    activeFile = f;
                    return activeFile;
                }
            }
        }
        // Create new active file
        activeFile = new File(storageDir, "playback-analytics-" + System.currentTimeMillis() + "-active.csv");
        return activeFile;
    }

    /**
     * Append a playback event to the active file.
     */
    public synchronized void appendEvent(PlaybackEvent event) {
        try {
            File file = getActiveFile();
            // A missing or empty file gets the header first, so each file starts with one header
            // line that the uploader skips.
            boolean isNew = !file.exists() || file.length() == 0;

            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true))) {
                if (isNew) {
                    writer.write(PlaybackEvent.csvHeader());
                    writer.newLine();
                }
                writer.write(event.toCsvRow());
                writer.newLine();
            }

            // Rotate if file exceeds size limit
            if (file.length() >= MAX_FILE_SIZE_BYTES) {
                finishActiveFile();
            }
        } catch (IOException e) {
            Log.e("TuneboxAnalytics", "Failed to write analytics event", e);
        }
    }

    /**
     * Rename the active file to finished, making it available for upload.
     */
    public synchronized void finishActiveFile() {
        // Empty files are never finished.
        if (activeFile == null || !activeFile.exists() || activeFile.length() == 0) return;

        String finishedName = activeFile.getName().replace("-active.csv", "-finished.csv");
        File finished = new File(storageDir, finishedName);
        // If the rename fails, activeFile stays set and appends continue into it.
        if (activeFile.renameTo(finished)) {
            activeFile = null;
        }
    }

    /**
     * Get up to MAX_FILES_PER_BATCH finished files ready for upload, oldest first.
     */
    public List<File> listFinishedFiles() {
        List<File> result = new ArrayList<>();
        File[] files = storageDir.listFiles();
        if (files == null) return result;

        Arrays.sort(files); // alphabetical = chronological since timestamps are in names
        for (File f : files) {
            if (f.getName().endsWith("-finished.csv")) {
                result.add(f);
                if (result.size() >= MAX_FILES_PER_BATCH) break;
            }
        }
        return result;
    }

    /**
     * Delete a file after successful upload.
     */
    public void deleteFile(File file) {
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * Delete files older than RETENTION_MS.
     */
    public void deleteExpiredFiles() {
        File[] files = storageDir.listFiles();
        if (files == null) return;

        long cutoff = System.currentTimeMillis() - RETENTION_MS;
        for (File f : files) {
            // Age is judged by last-modified time, so a file still receiving appends stays fresh,
            // while finished files that keep failing to upload are dropped after seven days.
            if (f.lastModified() < cutoff) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
    }
}
