package M5;

import io.reactivex.rxjava3.core.SingleSource;

/**
 * Stand-in for the app's short-named single source: what the functions given to r.q and r.w
 * return. It is RxJava 3's SingleSource.
 */
public interface v_2<T> extends SingleSource<T> {
}
