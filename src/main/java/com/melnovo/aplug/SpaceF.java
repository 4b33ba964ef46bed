/*
 * Sets up the app process. In the main process only, onCreate publishes the static instance,
 * starts a command server and a debug HTTP server, and configures the API client, downloads, crash
 * reporting, ads and WeChat registration. Other code posts Message objects to messageHandler to
 * get work done on the main thread: msg.what picks the action (toast, launch, open a URI, speak,
 * clipboard read or write, pause screen capture) and msg.obj carries its string argument.
 * Secondary processes return early from onCreate, so in them instance stays null and no server is
 * started.
 */
package com.melnovo.aplug;

import app.log.AppLogger;
import app.support.DebugServer;
import app.support.SpeechHelper;
import app.util.AppInfo;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.melnovo.aplug.ad.AdSdkHelper;
import com.melnovo.aplug.view.ToastUtil;
import com.melnovo.http.ApiClient;
import com.melnovo.server.lua.LuaWorker;
import com.melnovo.server.screencapture.ScreenCapture;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.List;

public class SpaceF extends Application {

    /**
     * Set only in the process whose name matches the package name; in any other process of the app
     * it stays null.
     */
    public static SpaceF instance;
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    // Ports of the command and debug servers; the settings aplug.port and aplug.debugPort move them.
    public static int port = Integer.getInteger("aplug.port", 9090);
    public static int debugPort = Integer.getInteger("aplug.debugPort", 9095);
    private Vibrator vibrator;
    private DebugServer httpServer;
    private com.melnovo.server.WebServer cmdServer;
    private IWXAPI wxApi;

    /**
     * The no-argument Handler constructor in a field initializer binds to the Looper of the thread
     * that creates the Application, which is the main thread, so every case below runs there.
     */
    public Handler messageHandler = new Handler() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // For every code, msg.obj must be a String or null; any other type throws
            // ClassCastException before the switch.
            String str = (String) msg.obj;
            switch (msg.what) {
                case 0:
                    // Code 0 shows str as a toast and passes msg.arg1 to ToastUtil.show unchanged.
                    ToastUtil.show(str, msg.arg1);
                    break;
                case 1:
                    IntentSkipActivity.launchPackage(SpaceF.instance, str);
                    break;
                case 2:
                    // Code 2 expects a URL-encoded string: it is decoded first, so %3A becomes :
                    // and %2F becomes /, and then opened with ACTION_VIEW.
                    str = URLDecoder.decode(str);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
                    // Starting an activity from the Application context rather than from an
                    // activity requires FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    SpaceF.instance.startActivity(intent);
                    break;
                case 3:
                    // Code 3 launches the package only when it is installed; otherwise nothing
                    // happens.
                    if (AppInfo.isInstalled(str, SpaceF.instance)) {
                        AppInfo.launchApp(SpaceF.instance, str);
                    }
                    break;
                case 4:
                    // Code 4 creates the speech helper on first use; below API 21 the text is not
                    // spoken.
                    if (SpeechHelper.getInstance() == null) {
                        SpeechHelper.init(instance);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        SpeechHelper.getInstance().speak(str);
                    }
                    break;
                case 5:
                    ClipboardManager clipboard = (ClipboardManager) SpaceF.instance.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData primaryClip = clipboard.getPrimaryClip();
                    // Code 5 copies the first clip item's text into the Lua worker's
                    // clipBoardText, and only while the worker is running; an empty clipboard or a
                    // non-text item leaves the field unchanged.
                    if (primaryClip != null && primaryClip.getItemCount() > 0) {
                        CharSequence text = primaryClip.getItemAt(0).getText();
                        LuaWorker luaWorker=LuaWorker.getInstance();
                        if (text != null && luaWorker.isRunning()) {
                            luaWorker.freeSpace.clipBoardText = text.toString();
                        }
                    }
                    break;
                case 6:
                    ClipboardManager clipboardManager = (ClipboardManager) SpaceF.instance.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Code 6 replaces the primary clip with str as plain text labelled "text".
                    ClipData clip = ClipData.newPlainText("text", str);
                    clipboardManager.setPrimaryClip(clip);
                    break;
                // Code 7 pauses screen capture; any other code matches no case and is ignored.
                case 7:
                    ScreenCapture.pause();
                    break;
            }
        }
    };

    /**
     * Registers APP_ID with the WeChat OpenSDK and keeps a receiver that repeats the registration
     * on each refresh broadcast; getApi returns null until onCreate has run this.
     */
    private void registerWxApi() {
        wxApi = WXAPIFactory.createWXAPI(this, APP_ID, true);
        wxApi.registerApp(APP_ID);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wxApi.registerApp(APP_ID);
            }
        };
        IntentFilter filter = new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        // The broadcast comes from the WeChat app, so from API 33 the receiver is marked exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }


    public void initCrashReport() {
        CrashReport.setAppChannel(this, "节点官方");
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    public void cancelVibration() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    public IWXAPI getApi() {
        return wxApi;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs in every process of the app, and only the process whose name
        // equals the package name, ignoring case, continues. A null process name fails the match,
        // so initialization is skipped in that case too.
        if (!isCurrentPackage(getCurrentProcessName(this))) {
            AppLogger.info("其他进程 不进行重复初始化");
            return;
        }
        AppLogger.info("初始化进程");
        // Assigned before the servers start, so code they run can already reach SpaceF.instance.
        instance = this;

        cmdServer = new com.melnovo.server.WebServer(port);
        try {
            // If the command port cannot be opened, the IOException is only logged and startup
            // continues without a running command server.
            cmdServer.start(6000, false);
            AppLogger.info("启动Cmd server 成功");
        } catch (IOException e) {
            e.printStackTrace();
            AppLogger.info("启动Cmd server 失败");
        }
        ApiClient.getInstance().init(this);

        // Downloads use at most 10 network threads, with 15-second connect and read timeouts.
        FileDownloader.setup(this);
        FileDownloader.setupOnApplicationOnCreate(this)
                .maxNetworkThreadCount(10)
                .connectionCreator(new FileDownloadUrlConnection
                        .Creator(new FileDownloadUrlConnection.Configuration()
                        .connectTimeout(15_000)
                        .readTimeout(15_000)))
                .commit();

        CardActivator.getInstance();
        initCrashReport();
        try {
            // Uses reflection to raise the finalizer time limit in the Android runtime's Daemons
            // class to Long.MAX_VALUE, so a slow finalize call does not reach that limit. If the
            // class or field is missing, or cannot be written, the exception is printed and
            // startup continues.
            Class<?> classType = Class.forName("java.lang.Daemons");
            Field maxField = classType.getDeclaredField("MAX_FINALIZE_NANOS");
            maxField.setAccessible(true);
            maxField.set(null, Long.MAX_VALUE);
            AppLogger.info("it's ok");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // The debug server listens on debugPort, which is 9095 unless aplug.debugPort sets another
        // value.
        httpServer = new DebugServer(debugPort);
        httpServer.start();
        AdSdkHelper.init(this);
        registerWxApi();
    }

    public DebugServer getHttpServer() {
        return httpServer;
    }

    public void setHttpServer(DebugServer httpServer) {
        this.httpServer = httpServer;
    }

    /**
     * Fetches the system Vibrator on first use and keeps it, so cancelVibration does nothing
     * before the first call. time is the vibration length in milliseconds.
     */
    public void vibrate(long time) {
        if (vibrator == null) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        vibrator.vibrate(time);
    }

    /**
     * Matches this process's pid against the running app processes and returns that entry's name.
     * Returns null when the list is unavailable or no entry with a name matches.
     */
    private String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = activityManager.getRunningAppProcesses();
        if (runningAppProcessInfos == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcessInfos) {
            if (appProcess.pid == pid) {
                String processName = appProcess.processName;
                if (processName != null) {
                    return processName;
                }
            }
        }
        return null;
    }

    private boolean isCurrentPackage(String processName) {
        return getPackageName().equalsIgnoreCase(processName);
    }
}
