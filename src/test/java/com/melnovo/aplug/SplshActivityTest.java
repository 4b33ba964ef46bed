package com.melnovo.aplug;

import static com.melnovo.aplug.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.view.accessibility.AccessibilityInteractionClient;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnovo.http.ApiUrls;
import com.melnovo.http.Result;
import com.melnovo.http.dao.Update;
import com.melnovo.server.CmdAccessibilityService;
import com.melnovo.server.ScriptFiles;
import com.melnovo.server.floatwin.FloatService;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import java.net.InetSocketAddress;
import java.security.Permission;

public class SplshActivityTest extends AppTestBase {
    private ActivityController<SplshActivity> splash;

    @Before
    public void reset() throws Exception {
        backend();
        ReflectionHelpers.setStaticField(SplshActivity.class, "pendingEntry", false);
        CmdAccessibilityService.instance = null;
        ShadowSettings.setCanDrawOverlays(false);
    }

    private void appVersion(int code) {
        shadowOf(SpaceF.instance.getPackageManager()).getInternalMutablePackageInfo(SpaceF.instance.getPackageName()).versionCode = code;
    }

    private AlertDialog dialogTitled(String title) {
        assertTrue(title, waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString());
        }, 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The system's part: binds the accessibility service and hands it its connection. */
    static void connectAccessibility() {
        CmdAccessibilityService service = Robolectric.setupService(CmdAccessibilityService.class);
        AccessibilityInteractionClient.addConnection(77, new IAccessibilityServiceConnection.Default() {
            @Override public AccessibilityServiceInfo getServiceInfo() { return new AccessibilityServiceInfo(); }
        }, false);
        ReflectionHelpers.setField(service, "mConnectionId", 77);
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void resume() {
        splash.pause().resume();
    }

    /** Runs r and returns the status it passed to System.exit, or -1 if it did not exit. */
    static int exitStatus(Runnable r) {
        int[] status = {-1};
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int s) { status[0] = s; throw new SecurityException("exit"); }
        });
        try {
            r.run();
        } catch (SecurityException e) {
            assertEquals("exit", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        return status[0];
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    private Result<Update> update(String file, int v, int forced) {
        return new Gson().fromJson("{code:1,data:{name:'9',desc:'新功能',file:'" + file + "',update:" + forced + ",v:" + v + "}}",
                new TypeToken<Result<Update>>() { }.getType());
    }

    @Test
    public void olderVersionOnTheStandInPassesTheGatesIntoHome() {
        appVersion(2);
        splash = Robolectric.buildActivity(SplshActivity.class).setup();
        AlertDialog overlay = dialogTitled("悬浮窗 权限申请");
        assertEquals("需开启悬浮窗权限，才可进入!", ShadowToast.getTextOfLatestToast());
        click(overlay, AlertDialog.BUTTON_POSITIVE);
        assertEquals("package:com.melnovo.aplug", shadowOf(splash.get()).getNextStartedActivity().getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        resume();
        dialogTitled("无障碍 权限申请");
        assertEquals("需开启无障碍权限，才可进入", ShadowToast.getTextOfLatestToast());
        connectAccessibility();
        resume();
        assertTrue(ScriptFiles.scriptsDir.isDirectory() && ScriptFiles.lineScriptDir.isDirectory());
        assertEquals(HomeActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        Intent floating = shadowOf(SpaceF.instance).getNextStartedService();
        assertEquals(FloatService.class.getName(), floating.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void newerVersionOffersTheUpdateOptionalEntersForcedExits() {
        appVersion(0);
        splash = Robolectric.buildActivity(SplshActivity.class).setup();
        AlertDialog offer = dialogTitled("检测到新版本");
        assertEquals("当前版本", shadowOf(offer).getMessage().toString());
        assertEquals("进入App", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(offer, AlertDialog.BUTTON_NEGATIVE);
        dialogTitled("悬浮窗 权限申请");
        splash.get().onUpdateResult(update("x", 9, 1));
        AlertDialog forced = dialogTitled("检测到新版本");
        assertEquals("退出", forced.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(0, exitStatus(() -> click(forced, AlertDialog.BUTTON_NEGATIVE)));
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void downloadShowsProgressAndRefusesABadApk() throws Exception {
        byte[] body = new byte[300 * 1024];
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", ex -> {
            String[] range = ex.getRequestHeaders().getFirst("Range").replaceAll("[^0-9-]", "").split("-", -1);
            int from = Integer.parseInt(range[0]), to = range[1].isEmpty() ? body.length - 1 : Integer.parseInt(range[1]);
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            ex.sendResponseHeaders(206, to - from + 1);
            for (int i = from; i <= to; i += 4096) { ex.getResponseBody().write(body, i, Math.min(4096, to + 1 - i)); ex.getResponseBody().flush(); sleep(5); }
            ex.close();
        });
        files.start();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        Intent bind = new Intent(SpaceF.instance, FileDownloadService.SeparateProcessService.class);
        shadowOf(SpaceF.instance).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class, bind).create().get().onBind(bind));
        try {
            appVersion(2);
            splash = Robolectric.buildActivity(SplshActivity.class).setup();
            dialogTitled("悬浮窗 权限申请");
            splash.get().onUpdateResult(update("http://127.0.0.1:" + files.getAddress().getPort() + "/a.apk", 9, 0));
            click(dialogTitled("检测到新版本"), AlertDialog.BUTTON_POSITIVE);
            ProgressDialog progress = splash.get().progressDialog;
            assertEquals("正在下载中", shadowOf(progress).getTitle().toString());
            Set<String> seen = new LinkedHashSet<>();
            assertTrue(waitFor(() -> {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                seen.add(shadowOf(progress).getMessage().toString());
                return "下载失败".equals(ShadowToast.getTextOfLatestToast());
            }, 20000));
            assertTrue(seen.toString(), seen.stream().anyMatch(m -> m.matches("下载 : 300.0KB  [1-9][0-9]?\\.0%")));
            assertFalse(progress.isShowing());
            assertFalse(new File(Environment.getExternalStorageDirectory(), "melnovo/9_freegame.apk").exists());
        } finally {
            files.stop(0);
        }
    }

    @Test
    public void storageGateWaitsForThePermission() {
        appVersion(2);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            splash = Robolectric.buildActivity(SplshActivity.class).setup();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(splash.get()).getLastRequestedPermission().requestedPermissions[0]);
            assertEquals("需开启SDCARD读写权限，才可进入!", ShadowToast.getTextOfLatestToast());
            assertFalse(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 1500));
            shadowOf(SpaceF.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            resume();
            dialogTitled("悬浮窗 权限申请");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void noNetworkDialogRetriesAndExits() throws Exception {
        String url = ApiUrls.mainAppUrl;
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        ApiUrls.mainAppUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/api/main/app";
        try {
            splash = Robolectric.buildActivity(SplshActivity.class).setup();
            AlertDialog first = dialogTitled("网络未连接!");
            assertEquals("请确保网络连接后重试", shadowOf(first).getMessage().toString());
            click(first, AlertDialog.BUTTON_POSITIVE);
            AlertDialog again = dialogTitled("网络未连接!");
            assertNotSame(first, again);
            assertEquals(0, exitStatus(() -> click(again, AlertDialog.BUTTON_NEGATIVE)));
            assertTrue(splash.get().isFinishing());
        } finally {
            ApiUrls.mainAppUrl = url;
        }
    }

    @Test
    public void installerHandOffOpensTheApkAndExits() throws Exception {
        splash = Robolectric.buildActivity(SplshActivity.class).setup();
        File apk = new File(Environment.getExternalStorageDirectory(), "melnovo/5_freegame.apk");
        assertEquals(-1, exitStatus(() -> SplshActivity.installApk(splash.get(), apk)));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        apk.getParentFile().mkdirs();
        java.nio.file.Files.write(apk.toPath(), new byte[]{1});
        assertEquals(0, exitStatus(() -> SplshActivity.installApk(splash.get(), apk)));
        Intent install = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.melnovo.aplug.fileProvider/melnovo/5_freegame.apk", install.getDataString());
    }
}
