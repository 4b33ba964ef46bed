/*
 * Runs the splash screen's entry sequence. Each onResume either checks storage access and the
 * server's update info, or, once that stage has passed, checks overlay and accessibility
 * permissions and then opens HomeActivity. The static pendingEntry flag chooses between the two
 * stages and outlives the activity, so coming back from a settings screen, or relaunching within
 * the same process after the splash finished, resumes at the permission stage; the exit buttons
 * reset the flag. When the server reports a newer version, the APK is downloaded and installed
 * only if its package name and signatures match this app, after which the process ends.
 */
package com.melnovo.aplug;

import app.log.AppLogger;
import app.support.StatusBarHelper;
import app.util.AppInfo;
import app.util.FileUtil;
import app.util.ServiceChecker;
import app.util.ThemeUtil;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.melnovo.http.Result;
import com.melnovo.http.ResultCallback;
import com.melnovo.http.ApiClient;
import com.melnovo.http.ApiUrls;
import com.melnovo.http.dao.Update;
import com.melnovo.server.CmdAccessibilityService;
import com.melnovo.server.ScriptFiles;
import com.melnovo.server.floatwin.FloatService;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

public class SplshActivity extends BaseActivity {
    File apkFile;
    ProgressDialog progressDialog;
    public static boolean hasStarted;

    /**
     * True from the first call to checkAccessibilityPermission until enterHomeActivity or an exit
     * button clears it. Being static, it keeps its value across instances of this activity in the
     * same process.
     */
    private static boolean pendingEntry = false;
    public static ThinDownloadManager downloader = new ThinDownloadManager();
    /** Set once storage was asked for in this visit, so the prompt's own resume does not ask again. */
    private boolean storageAsked;

    /**
     * Below API 23 the overlay permission is granted at install time, so this check passes. From
     * API 23 on, every failed check shows the dialog again.
     */
    private boolean checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(SpaceF.instance)) {
                return true;
            } else {
                showOverlayPermissionDialog();
                return false;
            }
        }
        return true;
    }

    private void showOverlayPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle("悬浮窗 权限申请")
                .setIcon(R.drawable.info)
                .setMessage("节点精灵引擎-需要'悬浮窗'权限。\n\n请点击前往开启\n")
                .setCancelable(false)
                .setPositiveButton("前往开启", (dialog, which) -> {
                    // Opens the overlay settings page for this package. Because pendingEntry is
                    // true, the next onResume runs the permission checks again.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                })
                .setNeutralButton("退出", (dialog, which) -> {
                    pendingEntry = false;
                    finish();
                })
                .create().show();
    }

    private void showAccessibilityDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("无障碍 权限申请")
                .setIcon(R.drawable.info)
                .setMessage("节点精灵引擎-需要'无障碍服务'支持。\n\n请点击前往开启该服务\n")
                .setCancelable(false)
                .setPositiveButton("前往开启", (dialog, which) -> {
                    // The splash finishes right after opening accessibility settings. Since
                    // pendingEntry stays true, a later launch in the same process goes straight to
                    // the permission checks.
                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }).setNegativeButton("视频教程", (dialog, which) -> {
                    // Passes a tutorial video link to Browser.open; the splash is not finished
                    // here.
                    Browser.open("https://www.bilibili.com/video/BV1hz4y1f7a4?p=1");
                })
                .setNeutralButton("退出", (dialog, which) -> {
                    pendingEntry = false;
                    finish();
                });
        builder.create().show();

    }


    /**
     * The permission request is asynchronous: this returns false right away, and the check only
     * passes on a later onResume after the user grants access. After a denial it is asked again
     * only when the splash comes back after being stopped.
     */
    private void checkForUpdate() {
        if (!checkStoragePermission()) {
            Toast.makeText(this, "需开启SDCARD读写权限，才可进入!", Toast.LENGTH_LONG).show();
            return;
        }
        // The update request is sent with no parameters, and a successful result is handled by
        // onUpdateResult.
        HashMap<String, String> map = new HashMap<>();
        ApiClient.getInstance().checkUpdate(ApiUrls.mainAppUrl, map, new ResultCallback<Result<Update>>() {
            @Override
            public void onData(Result<Update> updateResult) {
                onUpdateResult(updateResult);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // An I/O failure (or a message starting with "com.") is treated as no connection and
                // gets a retry dialog; any other error shows a toast. Retry calls onResume, which runs this
                // check again because pendingEntry is still false.
                if (e instanceof java.io.IOException || String.valueOf(e.getMessage()).startsWith("com.")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SplshActivity.this)
                            .setTitle("网络未连接!")
                            .setIcon(R.drawable.erro)
                            .setMessage("请确保网络连接后重试")
                            .setCancelable(false)
                            .setPositiveButton("重试", (dialog, which) -> {
                                onResume();
                            }).setNegativeButton("退出", (dialog, which) -> {
                                // Exit ends the whole process, not only this activity.
                                finish();
                                System.exit(0);
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    // Other errors show a toast with the message but no retry dialog, and the
                    // splash stays on screen until it is resumed again.
                    Toast.makeText(SpaceF.instance, "获取异常" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    public void enterHomeActivity() {
        // Starts the floating window service with the accessibility service instance, then clears
        // pendingEntry so a later splash starts again from the update check, then replaces the
        // splash with HomeActivity.
        FloatService.startFloatService(CmdAccessibilityService.getInstance());
        pendingEntry = false;
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    public boolean checkStoragePermission() {
        // From API 33 this permission is never granted, so it is asked only from 23 to 32.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            if (!storageAsked) {
                storageAsked = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
            return false;
        }
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper first sets a white status bar; on API 21 and above the window call that
        // follows overrides it with colorStatusBar.
        StatusBarHelper.setStatusBarColor(this, Color.parseColor("#FFFFFF"));
        Window window = this.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.colorStatusBar));
        }
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.spl_activity_);
        applyNavigationBarPadding(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        storageAsked = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // pendingEntry picks the stage: the permission checks once the update stage has passed,
        // otherwise the storage and update checks.
        if (pendingEntry) {
            checkAccessibilityPermission();
        } else {
            checkForUpdate();
        }
    }


    @Override
    public void checkAccessibilityPermission() {
        // Set first, so the resume after any settings screen or dialog opened below returns to
        // this stage instead of repeating the update check.
        pendingEntry = true;
        if (!checkOverlayPermission()) {
            Toast.makeText(this, "需开启悬浮窗权限，才可进入!", Toast.LENGTH_LONG).show();
            return;
        }
        AppLogger.info("getScript1-check");
        // After the overlay check passes, the accessibility service must also be enabled; only
        // then are the script folders organised and the home screen opened.
        if (!ServiceChecker.isServiceEnabled(this)) {
            showAccessibilityDialog();
            Toast.makeText(this, "需开启无障碍权限，才可进入", Toast.LENGTH_LONG).show();
            return;
        } else {
            ScriptFiles.organizeScriptFolders();
        }
        enterHomeActivity();
    }

    public void onUpdateResult(Result<Update> update) {
        Update data = update.getData();
        int verCode = AppInfo.getVersionCode(this);
        // Compares the server's version code with the installed one. For example, server 42
        // against installed 41 shows the update dialog, while a server value of 41 or lower goes
        // straight to the permission checks.
        if (data.getV() > verCode) {
            showUpdateDialog(update.getData());
        } else {
            // 直接进入主界面
            checkAccessibilityPermission();
        }
    }

    private void showUpdateDialog(Update update) {
        // getUpdate() == 1 makes the update mandatory, and the second button then exits the
        // process. Any other value lets the user enter the app on the current version.
        String cancelText = update.getUpdate() == 1 ? "退出" : "进入App";
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("检测到新版本")
                .setIcon(R.drawable.pass)
                .setMessage(update.getDesc())
                .setCancelable(false)
                .setPositiveButton("下载升级", (dialog, which) -> {
                    // Downloads the file the update names, using its version code in the local
                    // file name.
                    downloadApk(update.getFile(), update.getV());
                }).setNegativeButton(cancelText, (dialog, which) -> {
                    if (update.getUpdate() == 1) {
                        finish();
                        System.exit(0);
                    } else {
                        pendingEntry = true;
                        checkAccessibilityPermission();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    public void downloadApk(String url, int nameId) {
        // The progress dialog is created once per activity and reused by later downloads. It
        // cannot be cancelled, so it stays until completion or error dismisses it.
        if (progressDialog == null) {
            //采用ProgressDialog来展示进度
            progressDialog = ProgressDialog.show(this, "正在下载中", "加载中，请稍后……");
            progressDialog.setCancelable(false);
        }
        // The file name comes from the version code, e.g. version 42 gives melnovo/42_freegame.apk
        // under external storage. The folder is created if it is missing.
        apkFile = new File(Environment.getExternalStorageDirectory(), "melnovo/" + nameId + "_freegame.apk");
        if (!apkFile.getParentFile().exists()) {
            apkFile.getParentFile().mkdirs();
        }
        FileDownloader.getImpl().create(url)
                .setPath(apkFile.getPath())
                .setCallbackProgressTimes(100)
                .setAutoRetryTimes(1000)
                .setListener(new FileDownloadLargeFileListener() {
                    @Override
                    protected void pending(final BaseDownloadTask task, final long soFarBytes, long totalBytes) {
                    }

                    @Override
                    protected void progress(final BaseDownloadTask task, final long soFarBytes, long totalBytes) {
                        // Math.ceil returns a double, so 5,000,000 of 20,000,000 bytes shows as
                        // 25.0%, and 5,000,001 bytes shows as 26.0%.
                        String value = Math.ceil(((double) soFarBytes / totalBytes) * 100) + "%";
                        progressDialog.setMessage("下载 : " + FileUtil.formatSize(totalBytes) + "  " + value);
                    }

                    @Override
                    protected void paused(final BaseDownloadTask task, final long soFarBytes, final long totalBytes) {
                    }

                    @Override
                    protected void completed(final BaseDownloadTask task) {
                        File downloaded = new File(apkFile.getPath());
                        // The finished file is installed only if it passes the package and
                        // signature check; otherwise it is deleted and reported as a failed
                        // download.
                        if (!isSignedAsThisApp(downloaded)) {
                            downloaded.delete();
                            Toast.makeText(SplshActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                            return;
                        }
                        SplshActivity.installApk(SplshActivity.this, downloaded);
                        progressDialog.dismiss();
                    }

                    @Override
                    protected void error(final BaseDownloadTask task, final Throwable ex) {
                        Toast.makeText(SplshActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }

                    @Override
                    protected void warn(final BaseDownloadTask task) {
                    }
                }).start();
        progressDialog.show();
    }

    /**
     * Reads the package name and signatures from the APK file. Returns true only if the package
     * name matches this app's and the archive's non-empty signature array equals the installed
     * app's, element by element in order. Missing package info or a failed lookup returns false.
     */
    private boolean isSignedAsThisApp(File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void installApk(Context context, File file) {
        //判断文件是否存在
        if (file == null) {
            return;
        }
        // A null or missing file returns without opening an installer.
        if (!file.exists()) {
            return;
        }
        try {
            Intent openIntent = new Intent();
            openIntent.setAction(Intent.ACTION_VIEW);
            Uri uri;
            // From API 24 a file URI cannot be handed to another app, so the APK is shared as a
            // content URI from the FileProvider registered as <package>.fileProvider. Older
            // versions pass the file URI directly.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //授予读取权限
                openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
            } else {
                openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                uri = Uri.fromFile(file);
            }
            openIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(openIntent);
            // 安装前 关闭
            if (CmdAccessibilityService.instance != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                CmdAccessibilityService.getInstance().disableSelf();
            }
            System.exit(0);
        } catch (Exception e) {
            // Any failure while building or starting the install intent deletes the downloaded
            // APK.
            file.delete();

        }


    }


}
