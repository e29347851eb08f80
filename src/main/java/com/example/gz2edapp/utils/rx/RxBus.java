/*
 * Delivers each posted object to the observers subscribed at that moment through one process-wide
 * PublishSubject. toSerialized lets post be called from several threads, such as the socket and
 * JavaScript threads.
 */
package com.example.gz2edapp.utils.rx;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The app-wide event bus.
 */
public class RxBus {
    private static final RxBus instance = new RxBus();
    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    public static RxBus getInstance() {
        return instance;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public Observable<Object> toObservable() {
        return bus;
    }
}
