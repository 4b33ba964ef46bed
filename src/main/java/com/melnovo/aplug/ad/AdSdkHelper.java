/*
 * Starts the ad SDK once per process and hands out its manager. init has to run before
 * getAdManager, which otherwise throws a RuntimeException. Repeated init calls do nothing, because
 * a static boolean guards the SDK start.
 */
package com.melnovo.aplug.ad;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

public class AdSdkHelper {
    /**
     * Set only after TTAdSdk.init returns, so if init throws, the next init call tries again.
     */
    private static boolean initialized = false;

    /**
     * Fails at once instead of returning a manager from an SDK that was never started.
     */
    public static TTAdManager getAdManager() {
        if (!initialized)
            throw new RuntimeException("TTAdSdk is not init, please check.");
        return TTAdSdk.getAdManager();
    }

    private static void initSdk(Context applicationContext) {
        if (!initialized) {
            TTAdSdk.init(applicationContext, buildConfig(applicationContext));
            initialized = true;
        }
    }

    public static void init(Context applicationContext) {
        initSdk(applicationContext);
    }

    private static TTAdConfig buildConfig(Context applicationContext) {
        return new TTAdConfig.Builder()
                .appId("YOUR_APP_ID")
                .useTextureView(true) //使用TextureView控件播放视频
                .appName("脚本助手")
                .titleBarTheme(1)
                .allowShowNotify(true) //是否允许sdk展示通知栏提示
                .allowShowPageWhenScreenLock(true) //是否在锁屏场景支持展示广告落地页
                .debug(true)
                .directDownloadNetworkType(4, 3) //允许直接下载的网络状态集合
                .supportMultiProcess(true)//是否支持多进程，true支持
                .needClearTaskReset()
                .build();
    }
}
