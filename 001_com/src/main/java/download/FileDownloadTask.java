package download;

import io.reactivex.rxjava3.core.SingleEmitter;

import cache.FileCache;

import com.melrizo.player.App;
import com.melrizo.player.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

/**
 * Downloads a song into the FileCache under FileUtil.getCacheKey(url). With the cache enabled, a
 * song already cached is returned at once, without a request.
 */
public class FileDownloadTask extends DownloadTask {
    private final boolean cacheEnabled;
    private final FileCache fileCache = App.getInstance().fileCache;

    FileDownloadTask(String url, SingleEmitter<?> emitter, boolean cacheEnabled) {
        super(url, emitter);
        this.cacheEnabled = cacheEnabled;
    }

    @Override
    public DownloadResult execute() {
        File cached = cacheEnabled ? fileCache.getFile(FileUtil.getCacheKey(url)) : null;
        return cached != null ? new DownloadResult(cached, false, false) : super.execute();
    }

    /**
     * Writes to a temporary file beside the cache and moves it in when complete; a download
     * stopped by a disposed emitter, or broken off, leaves nothing.
     */
    @Override
    DownloadResult read(Response response) throws IOException {
        File part = File.createTempFile("download", ".part", App.getInstance().getCacheDir());
        try {
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (emitter.isDisposed()) {
                        return new DownloadResult(null, true, false);
                    }
                    out.write(buffer, 0, n);
                }
            }
            File file = fileCache.put(FileUtil.getCacheKey(url), part);
            return new DownloadResult(file, file == null, false);
        } finally {
            part.delete();
        }
    }

    /**
     * Builds the task.
     */
    public static class Builder {
        private final String url;
        private final SingleEmitter<?> emitter;
        private boolean cacheEnabled;

        public Builder(String url, SingleEmitter<?> emitter) {
            this.url = url;
            this.emitter = emitter;
        }

        public Builder setCacheEnabled(boolean cacheEnabled) {
            this.cacheEnabled = cacheEnabled;
            return this;
        }

        /**
         * Where the song comes from, as its metadata names it. The download is the same for
         * every source; the playlist item carries the source on.
         */
        public Builder setSource(String source) {
            return this;
        }

        public FileDownloadTask build() {
            return new FileDownloadTask(url, emitter, cacheEnabled);
        }
    }
}
