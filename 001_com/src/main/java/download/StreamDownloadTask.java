package download;

import io.reactivex.rxjava3.core.SingleEmitter;

import okhttp3.Response;

/**
 * A live stream cannot be downloaded whole: this task only checks that the stream answers, and
 * gives no file, so the song plays from its URL.
 */
public class StreamDownloadTask extends DownloadTask {

    StreamDownloadTask(String url, SingleEmitter<?> emitter) {
        super(url, emitter);
    }

    @Override
    DownloadResult read(Response response) {
        return new DownloadResult(null, false, false);
    }

    /**
     * Builds the task.
     */
    public static class Builder {
        private final String url;
        private final SingleEmitter<?> emitter;

        public Builder(String url, SingleEmitter<?> emitter) {
            this.url = url;
            this.emitter = emitter;
        }

        public StreamDownloadTask build() {
            return new StreamDownloadTask(url, emitter);
        }
    }
}
