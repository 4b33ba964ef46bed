/*
 * Runs one Lua script at a time on a dedicated thread. start checks permissions, stops any current
 * run and takes a wake lock. It then launches a thread that builds a fresh LuaState, exposes
 * FreeSpace as the global F, loads the bundled FreeSpace.lua and hands the script file to
 * EaPlugHelper. stop gathers the teardown in one place: listeners, the card check loop, speech,
 * the Lua state, the thread reference, screen capture, downloads and the wake lock. The run field
 * marks the current run. start, stop and stopIfRunning all lock the instance, so a script thread
 * that ends or crashes can stop only a run that is still its own.
 */
package com.melnovo.server.lua;

import app.log.AppLogger;
import app.support.HistoryScriptsProvider;
import app.support.SpeechHelper;
import app.support.SupportHelper;
import app.util.StatusDialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.NonNull;

import com.melnovo.aplug.CardActivator;
import com.melnovo.aplug.ErrorMsgActivity;
import com.melnovo.aplug.ForegroundNotifier;
import com.melnovo.aplug.SpaceF;
import com.melnovo.aplug.SplshActivity;
import com.melnovo.eaplug.EaPlugHelper;
import com.melnovo.eaplug.ErrorCallback;
import com.melnovo.http.dao.Script;
import com.melnovo.server.CmdAccessibilityService;
import com.melnovo.server.ScriptStore;
import com.melnovo.server.floatwin.MiniViewHelper2;
import com.melnovo.server.lua.fun.LuaFunctionManager;
import com.melnovo.server.screencapture.ScreenCapture2;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeoutException;

import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

public class LuaWorker implements  Thread.UncaughtExceptionHandler {
    /**
     * Shared by every run; onStart fires on the script thread, while onStop fires on whichever
     * thread calls stop.
     */
    public static RunStatusChangeListener runStatusChangeListener;
    /**
     * Set by start and cleared by stop; isRunning reports whether it is set.
     */
    private  Thread run;
    /**
     * Replaced on the script thread at the start of each run; stop removes it from LuaStateFactory
     * but leaves the field set.
     */
    private  LuaState luaState;

    public  LuaState getLuaState() {
        return luaState;
    }

    public  LuaRunWork getRunWork() {
        return runWork;
    }

    private LuaRunWork runWork;
    private static LuaWorker instance;
    private   PowerManager.WakeLock wakeLock;

    /**
     * Created on the first run and reused by later runs as the Lua global F; LuaHelper also uses
     * it to show toasts.
     */
    public  FreeSpace freeSpace;
    public static LuaWorker getInstance(){
        if(instance==null){
            instance=new LuaWorker();
        }
        return instance;
    }

    public static void setParams(String name,Object value){
        AppLogger.info("push enter");
        getInstance().getLuaState();

    }

    /**
     * Debug logging is switched off before every run, so addDebug output needs setDebug(true)
     * during the run. History and the card check loop are updated whether or not the instance
     * start returns early on a missing permission.
     */
    public static void start(String name,File file, Script script){
        HistoryScriptsProvider.getInstance().add(script);
        LogManager.getInstance().setDebug(false);
        getInstance().start(name,file);
        CardActivator.getInstance().startCheckLoop(script.getId(),name);
    }
    public interface RunStatusChangeListener{
        void onMiniViewChange(boolean show);
        void onNeedOpenLog();
        void onStart(LuaRunWork runWork);
        void onStop();
        void onRefreshLayout();
        void onHide();
        void onShowUi(String gid);
        void onTouchClose();
        void onUiClose(boolean isClose);
        void onTip(int[]gids);
        void onTipClose();
        void onTouchShow(String gid);
    }
     public class Work implements Runnable{
         private File luaFile;
         public Work(File file){
             this.luaFile=file;
         }
         @Override
         public void run() {
         }
     };
    /**
     * Uses reflection on the runtime's FinalizerWatchdogDaemon. It clears the daemon's thread
     * field, and if that field cannot be set it calls the daemon's stop method instead. If the
     * daemon cannot be found it logs and returns; a failure of the stop call is ignored.
     */
    private void stopWatchdogDaemon() {
        Class<?> demons = null;
        Object watchdog = null;
        try {
            demons = Class.forName("java.lang.Daemons$FinalizerWatchdogDaemon");
            Field field = demons.getDeclaredField("INSTANCE");
            field.setAccessible(true);
            watchdog = field.get(null);
        } catch (Throwable t) {
            AppLogger.errorWithTag("LuaWorker", "get obj to stop watchDog error, throwable: " + t.getMessage());
            return;
        }
        try {
                Field thread = demons.getSuperclass().getDeclaredField("thread");
                thread.setAccessible(true);
                thread.set(watchdog, null);
        } catch (Throwable t2) {
            try {
                Method stopMethod = demons.getSuperclass().getDeclaredMethod("stop");
                stopMethod.setAccessible(true);
                stopMethod.invoke(watchdog);
            } catch (Throwable th) {
            }
        }
    }


    public boolean isRunning(){
            return run!=null;
    }
    /**
     * Called by start when a run exists, by stopIfRunning, and by LuaHelper.parse on a conversion
     * error. Each step checks for null where the state may be absent.
     */
    public synchronized void stop(){
        SpaceF.instance.cancelVibration();
        // The mini view is shown again before listeners hear onStop.
        if(runStatusChangeListener!=null){
            runStatusChangeListener.onMiniViewChange(true);
        }
            CardActivator.getInstance().stopCheckLoop();
            if(runStatusChangeListener!=null){
                runStatusChangeListener.onStop();
            }
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (SpeechHelper.getInstance() != null) {
                SpeechHelper.getInstance().stop();
            }
        }
            if(luaState!=null){
            LuaStateFactory.removeLuaState(luaState.getStateId());

        }
            if(run!=null){
             // interrupt only sets the thread's flag; the script keeps running until code on that
             // thread checks it or blocks.
             run.interrupt();
             // Cleared right after the interrupt so isRunning turns false at once, even while the
             // thread is still unwinding.
             run=null;
             AppLogger.info("cancle");

        }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ScreenCapture2.release();
        }
        // runWork is not cleared here, so the notification is rebuilt with the run that just
        // ended.
        ForegroundNotifier.restartForeground(runWork);
        SplshActivity.downloader.cancelAll();
        FileDownloader.getImpl().pauseAll();
        SupportHelper.getInstance().stop();
        if(wakeLock!=null) {
            try {
                // Releasing a lock that is not held throws, as on a second stop without a new
                // start, so that failure is swallowed.
                wakeLock.release();
            } catch (Exception e) {
            } catch (Error error) {
            }
        }

    }

    /** Stops the run only while t is still it; under the lock, so it waits for a start that is replacing t. */
    private synchronized void stopIfRunning(Thread t) {
        if (run == t) {
            stop();
        }
    }

    @Override
    public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
        // The watchdog's TimeoutException is ignored only on a thread with that exact name.
        // Anything else stops the run if t is still the current one, shows the message (or
        // toString when the message is null) and sends the error to the crash reporter.
        if (t.getName().equals("FinalizerWatchdogDaemon") && e instanceof TimeoutException) {
            AppLogger.errorWithTag("ignore", "ignore");
        } else {
            stopIfRunning(t);
            ErrorMsgActivity.launchWithMessage(e.getMessage() != null ? e.getMessage() : e.toString());
            com.tencent.bugly.crashreport.CrashReport.postCatchedException(e);
        }
    }

    @SuppressLint("InvalidWakeLockTag")
    public synchronized void  start(String name,File file){
        stopWatchdogDaemon();
        if(!StatusDialog.isAccessibilityEnabled()){
            ErrorMsgActivity.launchWithMessage("请开启无障碍服务,无障碍服务已断开。\n打开App主页即可前往开启,如开启不了，请重启手机即可解决此问题！");
            return;
        }
        if(!StatusDialog.hasOverlayPermission()){
            ErrorMsgActivity.launchWithMessage("悬浮窗权限不足，启动辅助ui会报错。\n打开App主页即可前往开启,如开启不了，请在设置中找到此App的权限管理！");
            return;
        }
        try {
            try {
                if (CmdAccessibilityService.getInstance() != null) {
                    CmdAccessibilityService.getInstance().setTouchExplorationMode(0);
                }
                if(MiniViewHelper2.listener!=null){
                    MiniViewHelper2.listener.onStart();
                }
                //更新修改时间
                if(ScriptStore.getInstance().resolveScriptFile(name).exists()) {
                    ScriptStore.getInstance().resolveScriptFile(name).setLastModified(System.currentTimeMillis());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ScreenCapture2.stopped = false;
                }
                if(run!=null){
                    stop();
                }
                // Created once and reused. The lock is reference-counted by default, so the single
                // acquire per start pairs with the single release in stop.
                if(wakeLock==null){
                    PowerManager powerManager = ((PowerManager) SpaceF.instance.getSystemService(Context.POWER_SERVICE));
                    if (powerManager != null) {
                        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");
                    }
                }
                wakeLock.acquire();
                runWork=new LuaRunWork(name);
                runWork.setRunFile(file);
                // Runs the whole script on a new thread named "core", so start returns once the
                // thread is launched.
                run=new NodeThread(Thread.currentThread().getThreadGroup(), new Runnable() {
                    @Override
                    public void run() {
                        if(runStatusChangeListener!=null){
                            runStatusChangeListener.onStart(runWork);
                        }
                        // Each run gets a new state; the libraries, registered functions and F are
                        // all set up before FreeSpace.lua runs, so it can use them.
                        luaState = LuaStateFactory.newLuaState();

                        // Requests room for 1024 * 1024 * 5 = 5,242,880 stack slots.
                        luaState.checkStack(1024 * 1024 * 5);
                        luaState.openLibs();
                        luaState.openDebug();
                        luaState.openIo();
                        luaState.openOs();
                        LuaFunctionManager.init(luaState);
                        if(freeSpace==null) {
                            freeSpace = new FreeSpace();
                        }
                        luaState.pushJavaObject(freeSpace);
                        luaState.setGlobal("F");
                        try {
                            AssetManager assetManager = SpaceF.instance.getAssets();
                            InputStream is = assetManager.open("FreeSpace.lua");
                            // The "\A" delimiter makes the whole stream one token; an empty asset
                            // gives "". If the asset cannot be opened, the trace is printed and
                            // the script still runs without it.
                            java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
                            String luaScript = s.hasNext() ? s.next() : "";
                            luaState.LdoString(luaScript);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        EaPlugHelper eaPlugHelper=new EaPlugHelper();
                        // Script error messages go through LogManager.add, so they reach the log
                        // view and WebSocket clients.
                        eaPlugHelper.runScript(file, new ErrorCallback() {
                            @Override
                            public void onMessage(String message) {
                                LogManager.getInstance().add(message);
                            }
                        }, SpaceF.instance,luaState);
                        // Runs once runScript returns, so a finished script goes through the same
                        // teardown as a manual stop; a run already replaced leaves the new one alone.
                        stopIfRunning(Thread.currentThread());
                        AppLogger.info("run end");
                    }
                },"core",1024*1024);

                // Set before start, so any exception escaping the script thread reaches
                // uncaughtException.
                run.setUncaughtExceptionHandler(this);
                run.start();
                // Refreshes the foreground notification with the new runWork.
                ForegroundNotifier.restartForeground(runWork);
            } catch (Exception ex) {
                // Failures while setting up the run are shown and reported; exceptions on the
                // script thread go to uncaughtException instead.
                ErrorMsgActivity.launchWithMessage(ex.getMessage());
                com.tencent.bugly.crashreport.CrashReport.postCatchedException(ex);
            }
        } catch (Error error) {
            // Errors during setup, as opposed to Exceptions, are also shown and reported, and
            // their stack trace is printed.
            ErrorMsgActivity.launchWithMessage(error.getMessage());
            com.tencent.bugly.crashreport.CrashReport.postCatchedException(error);
            error.printStackTrace();
        }
    }
}
