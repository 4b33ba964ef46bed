package com.melnovo.server.screencapture;

import android.graphics.Bitmap;

/**
 * capture reports either a frame through onCaptured or an error text through onFailed.
 */
public interface CaptureCallback {

    void onCaptured(Bitmap bitmap);
    void onFailed(String message);
}
