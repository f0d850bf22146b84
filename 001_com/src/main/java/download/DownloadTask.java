package download;

import io.reactivex.rxjava3.core.SingleEmitter;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One GET of a URL on the calling thread, for the build whose emitter it holds: a file download
 * gives up when that emitter is disposed. A network failure or a server error (5xx) may be tried
 * again; any other HTTP error may not.
 */
public abstract class DownloadTask {
    private static final OkHttpClient httpClient = new OkHttpClient();

    protected final String url;
    protected final SingleEmitter<?> emitter;

    DownloadTask(String url, SingleEmitter<?> emitter) {
        this.url = url;
        this.emitter = emitter;
    }

    public DownloadResult execute() {
        try (Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                return new DownloadResult(null, true, response.code() >= 500);
            }
            return read(response);
        } catch (IOException e) {
            return new DownloadResult(null, true, true);
        }
    }

    /** What the task keeps of a successful answer. */
    abstract DownloadResult read(Response response) throws IOException;
}
