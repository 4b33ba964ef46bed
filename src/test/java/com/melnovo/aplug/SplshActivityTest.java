/*
 * Drives the splash activity through its entry gates against the test backend. In order these are
 * the update offer, the storage permission on API 30, the overlay permission, accessibility and
 * finally the start of HomeActivity and FloatService. Each test sets the app's own versionCode,
 * starts the activity and answers dialogs as they appear; resume() stands in for returning from a
 * settings screen. Exit paths are caught by exitStatus, which turns System.exit into a recorded
 * status so the JVM keeps running. Separate tests feed update results by hand to check the forced
 * update, the download progress and failure, the no-network retry and the hand-off to the package
 * installer.
 */
package com.melnovo.aplug;

import static com.melnovo.aplug.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.content.DialogInterface.*;
import android.*;
import android.app.*;
import android.content.*;
import android.os.*;
import com.google.gson.*;
import com.google.gson.reflect.*;
import com.melnovo.http.*;
import com.melnovo.http.Result;
import com.melnovo.http.dao.*;
import com.melnovo.server.*;
import com.melnovo.server.floatwin.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.locks.*;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.util.*;

public class SplshActivityTest extends AppTestBase {
    private ActivityController<SplshActivity> splash;

    /**
     * Runs before each test: resets the static pendingEntry flag, clears the accessibility service
     * instance and turns overlay permission off, so every test starts at the gates.
     */
    @Before
    public void reset() throws Exception {
        backend();
        ReflectionHelpers.setStaticField(SplshActivity.class, "pendingEntry", false);
        CmdAccessibilityService.instance = null;
        ShadowSettings.setCanDrawOverlays(false);
    }

    /**
     * The code is written into the shadow package manager's record for this app. In these tests 2
     * gets past the update check and 0 makes the backend offer an update.
     */
    private void appVersion(int code) {
        shadowOf(SpaceF.instance.getPackageManager()).getInternalMutablePackageInfo("com.melnovo.aplug").versionCode = code;
    }

    /**
     * Polls up to 10 s for the latest AlertDialog to be showing with exactly this title, then
     * returns that dialog.
     */
    private AlertDialog dialogTitled(String title) {
        assertTrue(title, waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(shadowOf(d).getTitle() + "");
        }, 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling the main looper after the click runs the work the click posted, such as the next
     * dialog or a started activity.
     */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void resume() {
        splash.pause().resume();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private ActivityController<SplshActivity> start() {
        return Robolectric.buildActivity(SplshActivity.class).setup();
    }

    private Intent next() {
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    /**
     * A temporary SecurityManager allows every permission but turns checkExit into a recorded
     * status plus a SecurityException, which is swallowed here. The old manager is restored in
     * finally. The result stays -1 when the runnable never calls exit.
     */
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
        } finally {
            System.setSecurityManager(old);
        }
        return status[0];
    }

    /**
     * Gson's lenient parsing accepts the unquoted keys and single quotes. forced is passed as the
     * update flag, and the tests use 1 for the update that can only be taken or quit and 0 for the
     * optional one.
     */
    private Result<Update> update(String file, int v, int forced) {
        return new Gson().fromJson("{code:1,data:{name:'9',desc:'新功能',file:'" + file + "',update:" + forced + ",v:" + v + "}}",
                new TypeToken<Result<Update>>() { }.getType());
    }

    @Test
    public void olderVersionOnTheStandInPassesTheGatesIntoHome() throws Exception {
        appVersion(2);
        splash = start();
        AlertDialog overlay = dialogTitled("悬浮窗 权限申请");
        assertEquals("需开启悬浮窗权限，才可进入!", toast());
        click(overlay, BUTTON_POSITIVE);
        // The positive button is expected to open settings for this app's package.
        assertEquals("package:com.melnovo.aplug", next().getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        resume();
        dialogTitled("无障碍 权限申请");
        assertEquals("需开启无障碍权限，才可进入", toast());
        // The accessibility gate is cleared only on the next resume, just as the overlay gate was.
        enableAccessibility();
        resume();
        // Passing every gate also creates the script folders before HomeActivity starts.
        assertTrue(ScriptFiles.scriptsDir.isDirectory() && ScriptFiles.lineScriptDir.isDirectory());
        assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(FloatService.class.getName(), shadowOf(SpaceF.instance).getNextStartedService().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void newerVersionOffersTheUpdateOptionalEntersForcedExits() {
        appVersion(0);
        splash = start();
        AlertDialog offer = dialogTitled("检测到新版本");
        assertEquals("当前版本", shadowOf(offer).getMessage() + "");
        // Declining the optional update moves on to the overlay gate instead of leaving.
        click(offer, BUTTON_NEGATIVE);
        dialogTitled("悬浮窗 权限申请");
        // A result with the update flag set to 1 is fed in by hand, replacing the optional offer
        // with one whose negative button quits.
        splash.get().onUpdateResult(update("x", 9, 1));
        AlertDialog forced = dialogTitled("检测到新版本");
        assertEquals("退出", forced.getButton(BUTTON_NEGATIVE).getText() + "");
        assertEquals(0, exitStatus(() -> click(forced, BUTTON_NEGATIVE)));
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void downloadShowsProgressAndRefusesABadApk() throws Exception {
        byte[] body = new byte[300 * 1024];
        HttpServer files = serve(ex -> {
            // The header is reduced to digits and dashes and split keeping empty parts: "bytes=0-"
            // becomes ["0", ""], so the range runs to the end of the body. An explicit end such as
            // "0-4095" is served as given.
            String[] range = ex.getRequestHeaders().getFirst("Range").replaceAll("[^0-9-]", "").split("-", -1);
            int from = Integer.parseInt(range[0]), to = range[1].isEmpty() ? body.length - 1 : Integer.parseInt(range[1]);
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            ex.sendResponseHeaders(206, to - from + 1);
            // Chunks of 4096 bytes with a 5 ms pause each make 300 KB take about 75 steps, long
            // enough for the progress dialog to show percentages between the start and the end.
            for (int i = from; i <= to; i += 4096) { ex.getResponseBody().write(body, i, Math.min(4096, to + 1 - i)); ex.getResponseBody().flush(); LockSupport.parkNanos(5000000); }
            ex.close();
        });
        // Registers StatFs figures for external storage, 1000 blocks all free and available, so
        // storage queries on that path have numbers to read.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        bindDownloadService();
        try {
            appVersion(2);
            splash = start();
            dialogTitled("悬浮窗 权限申请");
            splash.get().onUpdateResult(update("http://127.0.0.1:" + files.getAddress().getPort() + "/a.apk", 9, 0));
            click(dialogTitled("检测到新版本"), BUTTON_POSITIVE);
            ProgressDialog progress = splash.get().progressDialog;
            assertEquals("正在下载中", shadowOf(progress).getTitle() + "");
            Set<String> seen = new LinkedHashSet<>();
            assertTrue(waitFor(() -> {
                // Idling the main looper 20 ms per poll lets progress updates post to the dialog
                // while every message seen is recorded.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                seen.add(shadowOf(progress).getMessage() + "");
                return "下载失败".equals(toast());
            }, 20000));
            // At least one message must show the 300.0KB total with a percentage from 1 to 99 and
            // one decimal place.
            assertTrue(seen.toString(), seen.stream().anyMatch(m -> m.matches("下载 : 300.0KB  [1-9][0-9]?\\.0%")));
            assertFalse(progress.isShowing());
            // The served bytes are not a real package, so the download must end with the failure
            // toast, the progress dialog closed and no apk left under melnovo.
            assertFalse(new File(Environment.getExternalStorageDirectory(), "melnovo/9_freegame.apk").exists());
        } finally {
            files.stop(0);
        }
    }

    @Test
    public void storageGateWaitsForThePermission() {
        appVersion(2);
        // SDK_INT is forced to 30 so the storage permission request applies. The finally block
        // puts back the level the other tests run at.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            splash = start();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(splash.get()).getLastRequestedPermission().requestedPermissions[0]);
            assertEquals("需开启SDCARD读写权限，才可进入!", toast());
            // Granting the permission and resuming moves on to the overlay gate.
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
        // The socket is bound and closed at once, leaving a local port with nothing listening, so
        // the main app request fails with connection refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        ApiUrls.mainAppUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/api/main/app";
        try {
            splash = start();
            AlertDialog first = dialogTitled("网络未连接!");
            assertEquals("请确保网络连接后重试", shadowOf(first).getMessage() + "");
            // Retry shows a new dialog instead of reusing the first one, and the negative button
            // exits with status 0.
            click(first, BUTTON_POSITIVE);
            AlertDialog again = dialogTitled("网络未连接!");
            assertNotSame(first, again);
            assertEquals(0, exitStatus(() -> click(again, BUTTON_NEGATIVE)));
            assertTrue(splash.get().isFinishing());
        } finally {
            ApiUrls.mainAppUrl = url;
        }
    }

    @Test
    public void installerHandOffOpensTheApkAndExits() throws Exception {
        splash = start();
        File apk = new File(Environment.getExternalStorageDirectory(), "melnovo/5_freegame.apk");
        apk.getParentFile().mkdirs();
        java.nio.file.Files.write(apk.toPath(), new byte[]{1});
        // installApk must start the installer and then exit with status 0. The intent is read
        // afterwards and must point at the apk through the app's file provider with the package
        // archive type.
        assertEquals(0, exitStatus(() -> SplshActivity.installApk(splash.get(), apk)));
        Intent install = next();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.melnovo.aplug.fileProvider/melnovo/5_freegame.apk", install.getDataString());
    }
}
