package com.melnovo.common.http;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;
import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/** Retrofit over an OkHttp client with a persistent cookie jar; answers are delivered on the main thread. */
public class RetrofitClient {
    /** Scheduler that answers are delivered on; null = Android's main thread (tests may set their own). */
    public static Scheduler mainScheduler;

    private final Retrofit retrofit;

    private RetrofitClient(Retrofit retrofit) {
        this.retrofit = retrofit;
    }

    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }

    public <T> void subscribe(Observable<T> observable, Subscriber<? super T> subscriber) {
        observable.subscribeOn(Schedulers.io())
                .observeOn(mainScheduler != null ? mainScheduler : AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public static class Builder {
        private final OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
        private final Retrofit.Builder retrofitBuilder = new Retrofit.Builder();

        public Builder(Context context) {
            okBuilder.cookieJar(new CookieJarImpl(context));
        }

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            okBuilder.connectTimeout(timeout, unit);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            okBuilder.readTimeout(timeout, unit);
            return this;
        }

        public Builder writeTimeout(long timeout, TimeUnit unit) {
            okBuilder.writeTimeout(timeout, unit);
            return this;
        }

        public Builder addConverterFactory(Converter.Factory factory) {
            retrofitBuilder.addConverterFactory(factory);
            return this;
        }

        public Builder addCallAdapterFactory(CallAdapter.Factory factory) {
            retrofitBuilder.addCallAdapterFactory(factory);
            return this;
        }

        public Builder baseUrl(String baseUrl) {
            retrofitBuilder.baseUrl(baseUrl);
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            okBuilder.addInterceptor(interceptor);
            return this;
        }

        public Builder connectionPool(ConnectionPool pool) {
            okBuilder.connectionPool(pool);
            return this;
        }

        public RetrofitClient build() {
            return new RetrofitClient(retrofitBuilder.client(okBuilder.build()).build());
        }
    }
}
