package M5;

import io.reactivex.rxjava3.core.SingleEmitter;

/**
 * Stand-in for the app's short-named single emitter; hands on to RxJava 3's SingleEmitter.
 */
public class s<T> {
    private final SingleEmitter<T> emitter;

    s(SingleEmitter<T> emitter) {
        this.emitter = emitter;
    }

    /** Delivers the one result. */
    public void b(T value) {
        emitter.onSuccess(value);
    }

    /** Whether the subscriber has gone. */
    public boolean d() {
        return emitter.isDisposed();
    }
}
