package download;

import java.io.File;

/**
 * What a download gave: the file, if any, and whether it failed in a way another try may mend.
 */
public class DownloadResult {
    public final File file;
    private final boolean error;
    private final boolean retry;

    DownloadResult(File file, boolean error, boolean retry) {
        this.file = file;
        this.error = error;
        this.retry = retry;
    }

    public boolean hasError() {
        return error;
    }

    public boolean shouldRetry() {
        return retry;
    }
}
