/*
 * Connects a caller to the ad SDK. launch() parks the caller's callback in a static field and
 * starts this activity. onCreate takes the callback over, registers a wrapper with
 * FullVideoAdHelper, and starts a load whose events are forwarded to the helper. The ad is shown
 * only after its video is cached.
 */
package com.melnovo.aplug;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.melnovo.aplug.ad.AdSdkHelper;
import com.melnovo.aplug.ad.FullVideoAdHelper;

/**
 * Loads and shows one full-screen video ad, then calls the launch callback once (on close,
 * completion or error) and finishes.
 */
public class AdActivity extends AppCompatActivity {
    /**
     * Hand-off slot between launch() and onCreate; a second launch before onCreate runs replaces
     * the first callback.
     */
    private static FullVideoAdHelper.Callback pending;

    public static void launch(FullVideoAdHelper.Callback callback) {
        pending = callback;
        Intent intent = new Intent(SpaceF.instance, AdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SpaceF.instance.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FullVideoAdHelper helper = FullVideoAdHelper.getInstance();
        final FullVideoAdHelper.Callback callback = pending;
        // Clearing the slot ties the callback to this one activity, so a later recreation of the
        // activity gets none.
        pending = null;
        helper.setCallback(new FullVideoAdHelper.Callback() {
            @Override
            public void onFinished() {
                // The activity finishes before the caller's callback runs, so the caller continues
                // while the ad screen is already closing.
                finish();
                if (callback != null) {
                    callback.onFinished();
                }
            }
        });
        try {
            AdSdkHelper.getAdManager().createAdNative(this).loadFullScreenVideoAd(new AdSlot.Builder().build(),
                    new TTAdNative.FullScreenVideoAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            helper.onError(code, message);
                        }

                        @Override
                        public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                            helper.onFullScreenVideoAdLoad(ad);
                        }

                        @Override
                        public void onFullScreenVideoCached() {
                            helper.onFullScreenVideoCached();
                            // Showing is skipped when the activity is already finishing or the
                            // helper holds no ad.
                            if (!isFinishing() && helper.getFullScreenAd() != null) {
                                helper.getFullScreenAd().showFullScreenVideoAd(AdActivity.this);
                            }
                        }
                    });
        } catch (RuntimeException e) {
            // Exceptions thrown while creating or starting the load go through the same error path
            // as SDK errors, with code -1.
            helper.onError(-1, e.getMessage());
        }
    }
}
