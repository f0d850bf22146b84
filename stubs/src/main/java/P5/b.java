package P5;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Stand-in for the app's short-named subscription; hands on to RxJava 3's Disposable.
 */
public class b implements Disposable {
    private final Disposable disposable;

    public b(Disposable disposable) {
        this.disposable = disposable;
    }

    /** Ends the subscription. */
    public void h() {
        dispose();
    }

    @Override
    public void dispose() {
        disposable.dispose();
    }

    @Override
    public boolean isDisposed() {
        return disposable.isDisposed();
    }
}
