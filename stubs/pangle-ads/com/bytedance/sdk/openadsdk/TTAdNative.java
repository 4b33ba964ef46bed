// Stand-in for Pangle's TTAdNative (the Pangle ad SDK is not served): "loads" a placeholder
// full-screen video ad and reports on the main thread.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TTAdNative {
    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadFullScreenVideoAd(AdSlot slot, final FullScreenVideoAdListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        if (slot == null) {
            main.post(() -> listener.onError(40001, "AdSlot is null"));
            return;
        }
        // Any non-null slot loads without a network request; the SDK fetches the ad and can report
        // errors.
        final TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
        main.post(() -> {
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached();
        });
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();
    }
}
