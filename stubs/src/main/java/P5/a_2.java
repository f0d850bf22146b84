package P5;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * Stand-in for the app's short-named set of subscriptions; hands on to RxJava 3's
 * CompositeDisposable.
 */
public class a_2 {
    private final CompositeDisposable disposables = new CompositeDisposable();

    /** Adds a subscription. */
    public void c(b subscription) {
        disposables.add(subscription);
    }

    /** Ends and removes every subscription. */
    public void e() {
        disposables.clear();
    }
}
