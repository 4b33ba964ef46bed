package com.melnovo.server.screencapture;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.melnovo.aplug.PermissionActivity;
import com.melnovo.aplug.ScreenRecorder;
import com.melnovo.aplug.SpaceF;
import com.melnovo.server.CmdAccessibilityService;
import com.melnovo.server.lua.LogManager;

import java.nio.ByteBuffer;

/**
 * All capture state is static and shared. The projection, reader and virtual display are created
 * lazily and kept between captures until pause releases them.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCapture {

    private static Intent projectionIntent;
    private static MediaProjection projection;
    private static ImageReader imageReader;
    private static int screenWidth;
    private static int screenHeight;
    private static int densityDpi;
    private static VirtualDisplay virtualDisplay;
    private static Image latestImage;
    private static CaptureCallback callback;
    private static CmdAccessibilityService service;
    private static DisplayMetrics metrics;

    private static Configuration configuration;
    private static int orientation;

    /**
     * Setting screenWidth to 0 makes the next capture re-read the screen metrics and rebuild
     * everything. From Android 14 a consent token serves one projection only, so the next capture
     * asks again and the foreground service holding it stops.
     */
    public static synchronized void pause(){
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        virtualDisplay = null;
        if (imageReader!=null) {
            imageReader.close();
            imageReader = null;
        }
        if (projection != null) {
            projection.stop();
            projection = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && projectionIntent != null) {
            projectionIntent = null;
            SpaceF.instance.stopService(new Intent(SpaceF.instance, ScreenRecorder.class));
        }
        screenWidth=0;
        LogManager.getInstance().addDebug("暂时挂起图色【节省能源】");
    }

    /**
     * A null intent means permission was refused, so the pending callback gets onFailed. Otherwise
     * the intent is stored and the pending capture is retried after 500 ms.
     */
    public static void setProjectionIntent(Intent intent){
        if(intent==null){
            if(service!=null){
                Toast.makeText(service,"未获得权限",Toast.LENGTH_SHORT).show();
            }
            if(callback!=null){
                callback.onFailed("未获得权限");
            }
            return;
        }
        projectionIntent=intent;
        if(service!=null){
            SpaceF.instance.messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    capture(service,callback);
                }
            },500);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static void checkOrientation(CmdAccessibilityService context){
        if(configuration==null){
            configuration = context.getResources().getConfiguration();
        }

        if(orientation==0){
            orientation=configuration.orientation;
        }else{
            if(configuration.orientation != orientation){
                LogManager.getInstance().addDebug("屏幕朝向发生了变化");
                pause();
            }
        }

        orientation=configuration.orientation;

    }

    @SuppressLint("WrongConstant")
    public static synchronized void capture(CmdAccessibilityService context, CaptureCallback callback_) {
        if(context==null){
            return;
        }
        // Cancels message 7, which the finally block reposts 30 minutes ahead, so that delay
        // restarts with every call.
        SpaceF.instance.messageHandler.removeMessages(7);
        checkOrientation(context);
        latestImage=null;
        service=context;
        callback=callback_;
        try{
            if (projectionIntent!=null) {
                // Metrics are read only on first use or after pause, both of which leave
                // screenWidth at 0.
                if(screenWidth==0){
                    WindowManager windowManager=(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    metrics = new DisplayMetrics();
                    if(windowManager!=null){
                        windowManager.getDefaultDisplay().getRealMetrics(metrics);

                        densityDpi = metrics.densityDpi;
                        screenWidth=metrics.widthPixels;
                        screenHeight=metrics.heightPixels;
                    }else{
                        screenHeight=context.getScreenHeight();
                        screenWidth=context.getScreenWidth();
                        densityDpi = context.getDensityDpi();
                    }

                }
                if (imageReader==null) {
                    // acquireLatestImage needs maxImages of at least 2 so that it can drop an
                    // older frame.
                    imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
                }
                if(projection==null){
                    projection = ((MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(Activity.RESULT_OK, projectionIntent);
                }
                if(virtualDisplay==null){
                    // Android 14 refuses createVirtualDisplay before a callback is registered.
                    projection.registerCallback(new MediaProjection.Callback() {
                    }, new Handler(Looper.getMainLooper()));
                    virtualDisplay = projection.createVirtualDisplay("screen-capture",
                            screenWidth, screenHeight, densityDpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                            imageReader.getSurface(), null, null);
                }
                // poll up to 40 times for a frame
                for(int i=0;i<40;i++){
                    // Null means no frame yet. With 5 ms sleeps the wait adds up to about 200 ms
                    // before onFailed.
                    latestImage = imageReader.acquireLatestImage();
                    if(latestImage==null){
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    break;
                }

                if(latestImage==null){
                    callback.onFailed("请重试");
                    Log.i("???","重试");

                }else{
                    int width = latestImage.getWidth();
                    int height = latestImage.getHeight();
                    Image.Plane[] planes = latestImage.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();

                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows may be padded past width*pixelStride, so the bitmap is made wide enough
                    // and then cropped back. Width 1080, pixelStride 4 and rowStride 4352 give 32
                    // bytes of padding and a bitmapWidth of 1088.
                    int rowPadding = rowStride - pixelStride * width;
                    int bitmapWidth =width + rowPadding / pixelStride;
                    Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, height, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                    // Closing returns the buffer to the reader. Unclosed images would exhaust the
                    // two slots.
                    latestImage.close();
                    latestImage=null;
                    callback.onCaptured(bitmap);
                }
                // Cleared so that a later setProjectionIntent does not re-run a capture that has
                // finished.
                service=null;
                callback=null;
            }else{
                // Without an intent, PermissionActivity (type 1) asks for permission. service and
                // callback stay set so setProjectionIntent can resume this capture.
                Intent intent=new Intent(context, PermissionActivity.class);
                intent.putExtra("type", 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            callback.onFailed("请重试");
            service=null;
            callback=null;
        }finally {
            // Reposted after every pass through the try, failures included.
            Message msg=SpaceF.instance.messageHandler.obtainMessage(7);
            SpaceF.instance.messageHandler.sendMessageDelayed(msg,30*60*1000);

        }
    }
}
