/*
 * A lazily created singleton that receives the full-screen video load result and reports the end
 * of an ad to a one-shot Callback. showAd calls the callback at once for a logged-in user whose
 * is_vip field equals 1. For anyone else it launches AdActivity with the callback. When an ad
 * loads, this class attaches its interaction listener, and onError, onAdClose and onVideoComplete
 * all lead into finished.
 */
package com.melnovo.aplug.ad;

import com.melnovo.aplug.AdActivity;
import com.melnovo.aplug.SpaceF;
import com.melnovo.aplug.user.UserManager;
import com.melnovo.aplug.view.ToastUtil;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

public class FullVideoAdHelper implements TTAdNative.FullScreenVideoAdListener {
    private static FullVideoAdHelper instance;
    /**
     * Holds the most recently loaded ad, which getFullScreenAd returns. Each load replaces it.
     */
    private TTFullScreenVideoAd fullScreenAd;
    /**
     * finished clears this after one call, so setCallback has to run again before the next ad can
     * report back.
     */
    private Callback callback;

    private FullVideoAdHelper() {

    }

    @Override
    public void onError(int code, String message) {
        finished();
    }

    @Override
    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
        fullScreenAd = ad;
        fullScreenAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {
                ToastUtil.show(SpaceF.instance, "FullVideoAd show");
            }

            @Override
            public void onAdVideoBarClick() {
                ToastUtil.show(SpaceF.instance, "FullVideoAd bar click");
            }

            @Override
            public void onAdClose() {
                finished();
            }

            @Override
            public void onVideoComplete() {
                ToastUtil.show(SpaceF.instance, "FullVideoAd complete");
                // If onAdClose fires afterwards, finished finds the callback already null and does
                // nothing.
                finished();
            }

            @Override
            public void onSkippedVideo() {
            }
        });
    }

    @Override
    public void onFullScreenVideoCached() {

    }

    public static FullVideoAdHelper getInstance() {
        if (instance == null) {
            instance = new FullVideoAdHelper();
        }
        return instance;
    }

    // Completion, close and error each end the ad; the callback hears only the first.
    private void finished() {
        Callback c = callback;
        // Cleared before the call, so a new callback set inside onFinished survives.
        callback = null;
        if (c != null) {
            c.onFinished();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public TTFullScreenVideoAd getFullScreenAd() {
        return fullScreenAd;
    }

    public interface Callback {
        void onFinished();
    }

    public void showAd(FullVideoAdHelper.Callback callback) {
        // getUserDao is read only once isLogin is true. Any is_vip value other than 1 gets the ad.
        if (UserManager.getUserManager().isLogin() && UserManager.getUserManager().getUserDao().getIs_vip() == 1) {
            callback.onFinished();
        } else {
            AdActivity.launch(callback);
        }
    }
}
