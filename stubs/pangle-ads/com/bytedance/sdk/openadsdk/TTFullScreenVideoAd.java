// Stand-in for Pangle's TTFullScreenVideoAd (the Pangle ad SDK is not served): shows a blank
// full-screen placeholder for a moment, then completes and closes.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class TTFullScreenVideoAd {
    public static long durationMs = 1500;
    private FullScreenVideoAdInteractionListener listener;

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showFullScreenVideoAd(Activity activity) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView placeholder = new TextView(activity);
        placeholder.setText("AD");
        placeholder.setTextColor(Color.GRAY);
        placeholder.setGravity(Gravity.CENTER);
        dialog.setContentView(placeholder);
        dialog.setCancelable(false);
        dialog.show();
        if (listener != null) listener.onAdShow();
        // Closing always comes after durationMs with no skip or bar click, so onSkippedVideo and
        // onAdVideoBarClick are never called, unlike the SDK's ad.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (listener != null) listener.onVideoComplete();
            dialog.dismiss();
            if (listener != null) listener.onAdClose();
        }, durationMs);
    }

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }
}
