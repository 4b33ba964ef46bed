/*
 * RxJava Subscriber base whose callbacks do nothing except onError, which logs the error message.
 */
package com.melnovo.common.http;

import app.log.AppLogger;

import rx.Subscriber;

public abstract class LoggingSubscriber<T> extends Subscriber<T> {

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
        // String.valueOf turns a null message into the text "null" instead of failing.
        AppLogger.error(String.valueOf(e.getMessage()));
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onStart() {
    }

}
