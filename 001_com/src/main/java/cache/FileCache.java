package cache;

import java.io.File;

/**
 * Downloaded files, one folder, each file under its key.
 */
public class FileCache {
    private final File dir;

    public FileCache(File dir) {
        this.dir = dir;
    }

    /** The cached file, or null. */
    public File getFile(String key) {
        File file = new File(dir, key);
        return file.isFile() ? file : null;
    }

    /**
     * Moves a finished file into the cache under the key, so a file is never seen half written.
     * Returns the cached file, or null when it could not be moved.
     */
    public File put(String key, File file) {
        File cached = new File(dir, key);
        dir.mkdirs();
        return file.renameTo(cached) ? cached : null;
    }
}
