/*
 * Shows a full-screen pulsing overlay with an optional message and reports where a finger is
 * lifted on it. show() sizes the window to the display's real size, adds the view on first use and
 * only updates its layout afterwards, then restarts the background animation. On each release the
 * screen point is stored in the static touchPoint, LuaWorker's status listener gets onTouchClose,
 * and the static OnCatchListener, if set, receives the point. reset() forgets the view so the next
 * show() inflates and adds a new one.
 */
package com.melnovo.server.floatwin;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import app.log.AppLogger;

import com.melnovo.aplug.R;
import com.melnovo.server.lua.LuaWorker;

public class ScreenMaskWindow {
    /**
     * Last point caught on release, in screen pixels, shared statically.
     */
    public static Point touchPoint;
    private View maskView;
    private TextView messageView;
    private WindowManager.LayoutParams layoutParams;
    private LayoutInflater inflater;
    private ValueAnimator colorAnim;
    /**
     * One static listener shared by every instance; setListener replaces it.
     */
    private static OnCatchListener listener;
    public interface OnCatchListener{
        void onCatch(Point point);
    }
    public ScreenMaskWindow(Context context) {
        inflater =  LayoutInflater.from(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public View show(WindowManager w, String message) {
        layoutParams = UiViewHelper.createLayoutParams();
        Point point = new Point();
        // getRealSize includes the system bar areas and needs API 17, hence the RequiresApi
        // annotation.
        w.getDefaultDisplay().getRealSize(point);
        layoutParams.width = point.x;
        layoutParams.height = point.y;
        if(maskView==null){
            maskView = inflater.inflate(R.layout.float_mask, null);
            messageView = maskView.findViewById(R.id.mask_tv_message);
            w.addView(maskView, layoutParams);
        }else{
            w.updateViewLayout(maskView, layoutParams);
        }
        // An empty message hides the text view instead of leaving a blank label.
        if(message.length()==0){
            messageView.setVisibility(View.GONE);
        }else{
            messageView.setVisibility(View.VISIBLE);
        }
        messageView.setText(message);
        // The mask pulses between translucent black and transparent, 500 ms each way, repeating
        // until the next show or reset.
        if (colorAnim != null) colorAnim.cancel();
        colorAnim = ObjectAnimator.ofInt(maskView, "backgroundColor",0x90000000, 0x00000000);
        colorAnim.setDuration(500);
        colorAnim.setEvaluator(new ArgbEvaluator());
        colorAnim.setRepeatCount(ValueAnimator.INFINITE);
        colorAnim.setRepeatMode(ValueAnimator.REVERSE);
        colorAnim.start();
        // A new listener is set on each show, replacing the previous one.
        maskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_UP){
                    touchPoint = new Point();
                    int[] location = new int[2];
                    maskView.getLocationOnScreen(location);
                    AppLogger.info(location[1]+"???"+location[0]);
                    // Event coordinates are relative to the view, so its screen offset is added:
                    // e.g. a touch at (100, 200) in a view placed at (0, 60) gives (100, 260).
                    touchPoint.set((int) event.getX()+location[0],(int) event.getY()+location[1]);
                    if(LuaWorker.runStatusChangeListener!=null){
                        LuaWorker.runStatusChangeListener.onTouchClose();
                    }
                    if(listener!=null){
                        listener.onCatch(touchPoint);
                    }
                }
                return false;
            }
        });
        return maskView;
    }
    /**
     * Drops the reference and stops its pulse without removing the view from WindowManager.
     */
    public void reset(){
        maskView = null;
        if (colorAnim != null) colorAnim.cancel();
    }

    public static void setListener(OnCatchListener listener) {
        ScreenMaskWindow.listener = listener;
    }
}
