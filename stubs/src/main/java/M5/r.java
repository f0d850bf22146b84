package M5;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.util.concurrent.Callable;

import P5.b;

/**
 * Stand-in for the app's short-named single-result stream; hands the work on to RxJava 3's Single.
 */
public class r<T> implements v_2<T> {
    final Single<T> single;

    r(Single<T> single) {
        this.single = single;
    }

    public static <T> r<T> e(Consumer<s<T>> source) {
        return new r<>(Single.create(emitter -> source.accept(new s<>(emitter))));
    }

    public static <T> r<T> s(T value) {
        return new r<>(Single.just(value));
    }

    public static <T> r<T> r(Callable<? extends T> callable) {
        return new r<>(Single.fromCallable(callable));
    }

    public <R> r<R> t(Function<? super T, ? extends R> mapper) {
        return new r<>(single.map(mapper));
    }

    public <R> r<R> q(Function<? super T, ? extends v_2<? extends R>> mapper) {
        return new r<>(single.flatMap(mapper::apply));
    }

    /** The fallback's source is taken raw, as the app's callers hand over raw sources. */
    @SuppressWarnings("unchecked")
    public r<T> w(Function<? super Throwable, ? extends v_2> fallback) {
        return new r<>(single.onErrorResumeNext(e -> Single.wrap((v_2<T>) fallback.apply(e))));
    }

    public r<T> F(Scheduler scheduler) {
        return new r<>(single.subscribeOn(scheduler));
    }

    public r<T> v(Scheduler scheduler) {
        return new r<>(single.observeOn(scheduler));
    }

    public b C(Consumer<? super T> onSuccess) {
        return new b(single.subscribe(onSuccess));
    }

    public b D(Consumer<? super T> onSuccess, Consumer<? super Throwable> onError) {
        return new b(single.subscribe(onSuccess, onError));
    }

    @Override
    public void subscribe(SingleObserver<? super T> observer) {
        single.subscribe(observer);
    }
}
