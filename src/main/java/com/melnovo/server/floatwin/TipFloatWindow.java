/*
 * Places a tip view over a given screen rectangle and tells LuaWorker's status listener through
 * onTipClose when a finger is lifted on it. show() reads rect as left, top, right, bottom, adds
 * the view once and only updates its layout on later calls. reset() forgets the view so the next
 * show() inflates a new one.
 */
package com.melnovo.server.floatwin;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.log.AppLogger;

import com.melnovo.aplug.R;
import com.melnovo.server.lua.LuaWorker;

public class TipFloatWindow {
    private View tipView;
    private WindowManager.LayoutParams layoutParams;
    private Context context;
    private LayoutInflater inflater;

    public TipFloatWindow(Context context) {
        this.context = context;
    }

    public View show(WindowManager w, int[] rect) {
        layoutParams = UiViewHelper.createLayoutParams();
        // With flags 0, none of the not-focusable or not-touchable flags are set, so the tip takes
        // touches and focus.
        layoutParams.flags = 0;
        // E.g. rect {100, 300, 500, 420} gives a window 400 wide and 120 high.
        layoutParams.width = rect[2]-rect[0];
        layoutParams.height = rect[3]-rect[1];
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = rect[0];
        // The top is moved up by the status bar height: e.g. a rect top of 300 with a 72 px bar
        // gives y 228.
        layoutParams.y = rect[1]-getStatusBarHeight(context);
        AppLogger.info("X"+rect[0]+"Y:"+rect[1]);
        if(inflater==null){
            inflater =  LayoutInflater.from(context);
        }
        if(tipView==null){
            tipView = inflater.inflate(R.layout.float_tip, null);
            w.addView(tipView, layoutParams);
        }else{
            w.updateViewLayout(tipView, layoutParams);
        }
        tipView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_UP){
                    if(LuaWorker.runStatusChangeListener!=null){
                        LuaWorker.runStatusChangeListener.onTipClose();
                    }
                }
                return false;
            }
        });
        return tipView;
    }
    public void reset(){
        tipView = null;
    }
    /**
     * getIdentifier returns 0 if the platform has no status_bar_height dimen, and
     * getDimensionPixelSize then throws Resources.NotFoundException.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }
}
