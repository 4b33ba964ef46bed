/*
 * Checks runtime capabilities and shows them in an alert dialog with a shortcut to the system
 * accessibility settings. The checks cover the local address, the accessibility service
 * connection, and the API levels needed for screenshots and gestures. showStatusDialog stores its
 * context in a static field, and the neutral button's listener later uses it to start the settings
 * activity.
 */
package app.util;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.melnovo.aplug.R;
import com.melnovo.aplug.SpaceF;
import com.melnovo.server.CmdAccessibilityService;

public class StatusDialog {
    /**
     * Holds the last context passed to showStatusDialog; the neutral button reads it when tapped.
     */
    private static Context context;
    public static boolean hasOverlayPermission() {
        // Below Android 6.0 overlay permission is granted at install, so true is returned without
        // a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(SpaceF.instance)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }
    public static boolean isAccessibilityEnabled(){
        AccessibilityService mAccessibilityService= CmdAccessibilityService.instance;
        AccessibilityServiceInfo info = null;
        if( mAccessibilityService != null ) {
            info = mAccessibilityService.getServiceInfo();
        }
        // getServiceInfo stays null until the service is connected, so a live instance alone is
        // not enough.
        return info!=null;
    }
    public static boolean showStatusDialog(Context context){
        StatusDialog.context=context;
        StringBuilder sb=new StringBuilder();
        String url= NetUtil.getLocalIp(context)+":"+ SpaceF.port;

        // An address starting with 172 is reported as a failed emulator bridge; any other address
        // is shown as working.
        if(url.startsWith("172")){
            sb.append("【✖】开发地址->"+url+"[模拟器桥接失败]");
            sb.append("\n");
        }else{
            sb.append("【√】开发地址->"+url);
            sb.append("\n");
        }
        boolean accessibilityOn = isAccessibilityEnabled();
        if(accessibilityOn){
            sb.append("【√】节点操作->无障碍服务已开启");
            sb.append("\n");
        }else{
            sb.append("【✖】节点操作-> 无障碍失败（需重启设备）");
            sb.append("\n");
        }

        // Screen capture needs API 21 and gesture dispatch needs API 24, hence the two version
        // checks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            sb.append("【✖】图色->您的系统不足5.0，截图，找色将失效");
            sb.append("\n");
        } else {
            sb.append("【√】图色->完美支持");
            sb.append("\n");
        }


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            sb.append("【✖】手势操作->您的系统不足7.0，坐标点击，坐标滑动将不生效");
            sb.append("\n");
        } else {
            sb.append("【√】手势操作->完美支持");
            sb.append("\n");
        }

        sb.append("\n");
        sb.append("\n");

        String version="版本:"+AppInfo.getVersionName(context);
        // The positive button's listener is empty, so tapping it only dismisses the dialog.
        AlertDialog dialog=new AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(version)
                .setMessage(sb.toString())
                .setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNeutralButton("无障碍", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        // NEW_TASK lets the settings screen start from a context that is not an
                        // activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        StatusDialog.context.startActivity(intent);
                    }
                })
                .create();
        dialog.show();
        // Returns false after showing the dialog, whatever the checks found.
        return false;

    }
}
