package com.melnovo.common.http;

import app.log.AppLogger;

import d.h;

public abstract class LoggingSubscriber<T> extends h<T> {

    @Override
    public void a(T t) {
    }

    @Override
    public void a(Throwable e) {
        // String.valueOf turns a null message into the text "null".
        AppLogger.error(String.valueOf(e.getMessage()));
    }

    @Override
    public void c() {
    }

    @Override
    public void d() {
    }

}
