package M5;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import P5.b;

/**
 * Stand-in for the app's short-named stream; hands the work on to RxJava 3's Observable.
 */
public class l<T> {
    private final Observable<T> observable;

    l(Observable<T> observable) {
        this.observable = observable;
    }

    public static l<Long> U(long initialDelay, long period, TimeUnit unit) {
        return new l<>(Observable.interval(initialDelay, period, unit));
    }

    public static <T> l<T> Q(Callable<? extends T> callable) {
        return new l<>(Observable.fromCallable(callable));
    }

    public static <T> l<T> R(Iterable<? extends T> items) {
        return new l<>(Observable.fromIterable(items));
    }

    public <R> l<R> N(Function<? super T, ? extends v_2<? extends R>> mapper) {
        return new l<>(observable.concatMapSingle(mapper::apply));
    }

    public r<List<T>> v0() {
        return new r<>(observable.toList());
    }

    public l<T> q0(Scheduler scheduler) {
        return new l<>(observable.subscribeOn(scheduler));
    }

    public b l0(Consumer<? super T> onNext) {
        return new b(observable.subscribe(onNext));
    }

    public b m0(Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        return new b(observable.subscribe(onNext, onError));
    }
}
