/*
 * Keeps a Service in the foreground with a custom notification that shows the current Lua work's
 * name and start time, and posts a second notice when the floating button is hidden.
 * startForeground stores the service in a static field; restartForeground and notifyHidden reuse
 * it, so both do nothing until startForeground has run. Each build recreates the RemoteViews from
 * LuaWorker's current state. The foreground notice uses id 110 and the hidden notice uses 111, and
 * both use the "notification_id" channel that buildNotification registers on Android O and later.
 */
package com.melnovo.aplug;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;

import com.melnovo.server.floatwin.FloatService;
import com.melnovo.server.lua.LuaRunWork;
import com.melnovo.server.lua.LuaWorker;

import java.text.SimpleDateFormat;

public class ForegroundNotifier {
    private static RemoteViews rv;
    private static Service service;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static void startForeground(Service service) {
        ForegroundNotifier.service = service;
        // The id stays 110, so calling this again replaces the shown notification rather than
        // adding a second one.
        service.startForeground(110, buildNotification(service));
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private static Notification buildNotification(Service service) {
        // This default icon is switched to the start drawable only while the worker is running.
        int iconSource = R.drawable.discover;
        rv = new RemoteViews(service.getPackageName(), R.layout.layout_notice);
        String name = "";
        String startTime = "";
        // There are three states: with no work there is a placeholder name and dashes; with work
        // that is not running, its name and dashes; with work running, its name and start time.
        LuaRunWork work = LuaWorker.getInstance().getRunWork();
        if (work == null) {
            name = "未启动-辅助";
            startTime = "- -";
        } else {
            name = LuaWorker.getInstance().getRunWork().getName();
            if (LuaWorker.getInstance().isRunning()) {
                // A new SimpleDateFormat is made on each build. With the default locale and time
                // zone it gives a form such as 2020-01-02 03:04:05.
                startTime = "开始时间:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LuaWorker.getInstance().getRunWork().getStartTime());
                iconSource = R.drawable.start;
            } else {
                startTime = " - -";
            }
        }
        rv.setTextViewText(R.id.name, name);
        rv.setTextViewText(R.id.start_time, "" + startTime);
        rv.setImageViewResource(R.id.switch_btn, R.drawable.logo);
        rv.setImageViewResource(R.id.start_luabtn, iconSource);

        Intent menuService = new Intent(service, FloatService.class);
        menuService.putExtra("opt", 1);
        // Tapping the button starts FloatService with opt 1. PendingIntent matching ignores
        // extras, so request code 2 keeps this separate from the request-code-3 intent in
        // notifyHidden. FLAG_UPDATE_CURRENT refreshes the extras on each rebuild.
        PendingIntent menuIntent = PendingIntent.getService(service, 2, menuService, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.start_luabtn, menuIntent);
        Notification.Builder builder = new Notification.Builder(service);
        Intent intent = new Intent(service, HomeActivity.class);
        // Tapping the body of the notification opens HomeActivity.
        PendingIntent pi = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pi);
        Notification notice = null;
        builder.setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.drawable.logo))
                .setContentTitle("节点精灵")
                .setSmallIcon(R.drawable.ic_stat_melnovo)
                .setTicker("12333")
                .setAutoCancel(true)
                .setContentText("节点精灵-免Root Lua 自动化工具")
                .setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "notification_id";
            builder.setChannelId(id);
        }
        // This registers the channel that the builder and notifyHidden name. Registering an
        // existing id again keeps the existing channel, so doing it on each build is accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "notification_id";
            String channel = "notification_name";
            NotificationChannel notificationChannel = new NotificationChannel(id, channel, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // From Android 7.0 the custom view goes through the builder. Before that it is assigned to
        // the built notification's contentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//7.0以上
            builder.setCustomContentView(rv);
            notice = builder.build();
        } else {//7.0以下
            notice = builder.build();
            notice.contentView = rv;
        }
        // Assigning defaults replaces whatever default flags the builder set with sound only.
        notice.defaults = Notification.DEFAULT_SOUND;
        return notice;

    }


    /**
     * Rebuilds the foreground notification from LuaWorker's current state. It does nothing below
     * API 16 or before startForeground has stored a service.
     */
    public static void restartForeground(LuaRunWork run) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (service != null) {
                ForegroundNotifier.startForeground(service);
            }
        }
    }

    /**
     * Tells that the floating button is hidden; a tap restarts FloatService in mode 2, which
     * builds the button again. Does nothing until startForeground has stored a service.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static void notifyHidden() {
        if (service == null) {
            return;
        }
        Intent show = new Intent(service, FloatService.class);
        show.putExtra("mode", 2);
        // Request code 3 keeps this intent, with its "mode" extra, separate from the
        // request-code-2 intent in buildNotification.
        PendingIntent pi = PendingIntent.getService(service, 3, show, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(service)
                .setSmallIcon(R.drawable.ic_stat_melnovo)
                .setContentTitle("悬浮按钮已隐藏")
                .setContentText("点击重新显示悬浮按钮")
                .setContentIntent(pi)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later this posts on the channel that buildNotification registered,
            // so it depends on startForeground having run first. The service check above ensures
            // that.
            builder.setChannelId("notification_id");
        }
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 111 differs from the foreground id 110, so this notice is shown beside the foreground
        // notice instead of replacing it.
        notificationManager.notify(111, builder.build());
    }

    // No-op.
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static void stop() {
    }

}
