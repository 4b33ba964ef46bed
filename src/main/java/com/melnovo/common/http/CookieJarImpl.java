/*
 * Connects OkHttp's cookie handling to a PersistentCookieStore. OkHttp passes response cookies to
 * saveFromResponse and asks loadForRequest for the cookies to send. The store is static and is
 * built by the first constructor call, so every instance shares one store.
 */
package com.melnovo.common.http;

import android.content.Context;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class CookieJarImpl implements CookieJar {
    private static PersistentCookieStore cookieStore;
    private static Context appContext;
    public CookieJarImpl(Context context){
        appContext=context;
        // Later constructions keep the existing store and only replace appContext.
        if (cookieStore==null){
            cookieStore=new PersistentCookieStore(appContext);
        }

    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {

        if (cookies != null && cookies.size() > 0) {
            for (Cookie item : cookies) {
                cookieStore.add(url, item);
            }
        }

    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {

            return cookieStore.get(url);

    }
}
