// Stand-in for Pangle's TTAdSdk (the Pangle ad SDK is not served): init keeps the config, the manager makes placeholder ads.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
    private static TTAdManager manager;

    public static synchronized void init(Context context, TTAdConfig config) {
        if (config == null || config.getAppId() == null) {
            throw new IllegalArgumentException("TTAdConfig needs an appId");
        }
        manager = new TTAdManager(context.getApplicationContext(), config);
    }

    public static synchronized TTAdManager getAdManager() {
        return manager;
    }
}
