/*
 * Runs as a started, unbound service. Each start command posts a low-importance ongoing
 * notification, moves the service to the foreground and forwards the consent intent it was started
 * with.
 */
package com.melnovo.aplug;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.melnovo.server.screencapture.ScreenCapture;

/**
 * Foreground service of type mediaProjection that Android 10+ requires while the screen is
 * captured: it goes to the foreground, then hands the consent intent ("data") to ScreenCapture.
 */
public class ScreenRecorder extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("图色辅助运行中");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every start; creating a channel with an existing id does
            // not add a second one.
            NotificationChannel channel = new NotificationChannel("screen_capture", "screen_capture", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder.setChannelId("screen_capture");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The fixed id 111 means later starts replace the same notification instead of adding
            // another.
            startForeground(111, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(111, builder.build());
        }
        // Guards against a null intent or a start without consent data, in which case
        // ScreenCapture is left unchanged.
        if (intent != null && intent.hasExtra("data")) {
            ScreenCapture.setProjectionIntent(intent.getParcelableExtra("data"));
        }
        // After the process is killed, the system does not restart the service unless start
        // intents are still pending.
        return START_NOT_STICKY;
    }
}
