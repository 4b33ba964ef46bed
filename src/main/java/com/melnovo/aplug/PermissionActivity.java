/*
 * Turns an asynchronous permission prompt into a blocking call for background code.
 * requestPermission resets shared static flags, starts this activity from the application context,
 * then polls requestDone every 500 ms until the activity reports through resultGranted. Type 0
 * asks for RECORD_AUDIO. Type 1 asks for screen-capture consent and, when it is granted, starts
 * the ScreenRecorder foreground service with the consent intent. onStop also sets requestDone, so
 * a screen that goes away without a result still releases the waiting caller.
 */
package com.melnovo.aplug;

import app.log.AppLogger;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.melnovo.server.lua.LogManager;
import com.melnovo.server.screencapture.ScreenCapture;

public class PermissionActivity extends Activity {
    /**
     * requestType is the default for the type extra in onCreate; requestPermission never sets that
     * extra, so this static value decides the prompt. The two volatile flags are written on the
     * main thread and read by the polling thread.
     */
    private static int requestType = 0;
    private static volatile boolean requestDone = false;
    private static volatile boolean resultGranted = false;
    /**
     * Set to true only when the audio permission was already held at check time; nothing in this
     * class sets it back to false.
     */
    public static boolean granted = false;

    /**
     * Must run off the main thread: the activity callbacks that set requestDone run on the main
     * thread, so polling there would never end. An interrupt does not end the wait, because the
     * exception is caught and the loop goes on.
     */
    public static boolean requestPermission(Context ctx, int type) {
        requestDone = false;
        resultGranted = false;
        requestType = type;
        Intent intent = new Intent(SpaceF.instance, PermissionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SpaceF.instance.startActivity(intent);

        while (!requestDone) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return resultGranted;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void requestScreenCapture() {
        LogManager.getInstance().add("开始申请屏幕权限");
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) SpaceF.instance.getSystemService(MEDIA_PROJECTION_SERVICE);
        // Request code 2 is the code onActivityResult matches.
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 2);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            LogManager.getInstance().add("结束屏幕权限");
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The consent intent goes to ScreenRecorder under the data extra, which is the key
                // the service reads.
                Intent service = new Intent(this, ScreenRecorder.class);
                service.putExtra("code", resultCode);
                service.putExtra("data", data);
                // From Android 8 on, startForegroundService is used, and the service then calls
                // startForeground.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    startForegroundService(service);
                } else {
                    startService(service);
                }
                try {
                    // Sleeps the main thread for half a second before reporting success, so the
                    // waiting caller resumes no earlier than 500 ms after the service was started.
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                resultGranted = true;
            } else {
                LogManager.getInstance().add("屏幕权限被拒绝,图色辅助将失效");
                resultGranted = false;
                // A refusal clears any projection intent that ScreenCapture holds.
                ScreenCapture.setProjectionIntent(null);
            }
            // Set after resultGranted, so the polling caller never sees the request finished with
            // the result not yet written.
            requestDone = true;
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        // Type 1 before Lollipop shows only a toast and does not finish; the waiting caller is
        // released by onStop once the screen is left.
        switch (getIntent().getIntExtra("type", requestType)) {
            case 0:
                checkAudioPermission();
                break;
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    requestScreenCapture();
                } else {
                    Toast.makeText(this, "系统不足7.0 无法使用图色辅助", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Code 1 is the one checkAudioPermission requests with. Below Android 6 the result is not
        // examined and resultGranted stays false.
        if (requestCode == 1) {
            requestDone = true;
            LogManager.getInstance().add("结束申请录音权限");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Index 0 is read because exactly one permission is requested.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    resultGranted = true;
                } else {
                    // a rationale may still be shown only when the denial is not permanent
                    if (shouldShowRequestPermissionRationale(permissions[0])) {
                        LogManager.getInstance().add("录音权限被拒绝,无法收听用户声音");
                    } else {
                        LogManager.getInstance().add("录音权限被永久拒绝,请前往设置里开启权限");
                    }
                    resultGranted = false;
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Finishes for any request code, which in turn triggers onStop.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the caller when the activity leaves the screen, e.g. when the user switches
        // away; resultGranted then keeps its current value, false unless a grant was already
        // recorded.
        requestDone = true;
    }

    /**
     * If the permission is already held, both flags are set and the activity finishes at once;
     * requestDone then comes from onStop. Otherwise the system prompt opens and the current
     * resultGranted, false after the reset, is returned before the user answers.
     */
    public boolean checkAudioPermission() {
        int recordPermissionRes = PermissionChecker.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        AppLogger.info("权限申请:" + recordPermissionRes);
        if (recordPermissionRes != PackageManager.PERMISSION_GRANTED) {
            LogManager.getInstance().add("开始申请录音权限");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return resultGranted;
        }
        granted = resultGranted = true;
        finish();
        return true;
    }
}
