package com.melnovo.aplug.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.melnovo.aplug.SpaceF;

/**
 * Toasts from any thread; they are shown on the main thread.
 */
public class ToastUtil {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * duration is Toast.LENGTH_SHORT/LENGTH_LONG or a time in ms (above 2000 ms shows long).
     */
    public static void show(String text, int duration) {
        int length = duration == Toast.LENGTH_LONG || duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        post(SpaceF.instance, text, length);
    }

    public static void show(Context context, String text) {
        post(context, text, Toast.LENGTH_SHORT);
    }

    private static void post(Context context, String text, int length) {
        Context app = context.getApplicationContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, text, length).show();
        } else {
            MAIN.post(() -> Toast.makeText(app, text, length).show());
        }
    }
}
