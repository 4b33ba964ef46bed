/*
 * OkHttp interceptor that rebuilds each request with extra headers: a token and a per-request seed
 * for VIP users, and the app version code on every request.
 */
package com.melnovo.common.http;

import app.util.AppInfo;

import com.melnovo.aplug.SpaceF;
import com.melnovo.aplug.user.UserManager;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ApiHeaderInterceptor implements Interceptor {

    /**
     * 0 means not yet read; afterwards the version code is reused. If the real version code is 0,
     * it is read again on each request.
     */
    private int cachedVersion = 0;

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        //获取原request
        Request request = chain.request();
        //获得Builder对象
        Request.Builder requestBuilder = request.newBuilder();
        if (UserManager.getUserManager().isVip()) {
            requestBuilder.addHeader("token", UserManager.getUserManager().getUserDao().getToken());
            // Millisecond time joined by a bar to a random UUID, so every VIP request carries a
            // different seed.
            requestBuilder.addHeader("vipseed", System.currentTimeMillis() + "|" + UUID.randomUUID());
        }
        if (cachedVersion == 0) cachedVersion = AppInfo.getVersionCode(SpaceF.instance);
        requestBuilder.addHeader("ver", "" + cachedVersion);
        return chain.proceed(requestBuilder.build());
    }

}
