/*
 * Keeps one overlay window of log lines on screen through WindowManager and restores its layout
 * from prefs. show() inflates the view once, reads the saved size, position and mode, and attaches
 * it unless the mode is hidden; later calls only reattach it. Touches on the body drag the window
 * and touches on the handle resize it. Each saves the new values on release and posts message 0,
 * which after 2 s restores the resting background and hides the handle. applySettings waits until
 * show() has set ready, then posts message 1 so a script's settings are applied on the main
 * thread, while toggleMode and applyMode turn the mode into window flags and persist it.
 */
package com.melnovo.server.floatwin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import app.prefs.PrefsHelper;

import com.melnovo.aplug.R;
import com.melnovo.aplug.SpaceF;
import com.melnovo.server.logview.LogAdapter;
import com.melnovo.server.lua.LogManager;
import com.melnovo.server.lua.dao.LogWindowDao;

/**
 * Singleton overlay that shows log lines. It can be dragged, resized from its handle, and switched
 * between touchable, pass-through and hidden modes. Position, size and mode are saved in prefs
 * under the keys below, so show() can restore them.
 */
public class FloatLogWindow implements View.OnTouchListener {
    /**
     * The one shared instance, created by getInstance().
     */
    private static FloatLogWindow floatWindow;
    /**
     * Preference keys for the saved x, y, width, height and mode; show() reads them, and each
     * release or mode change writes them.
     */
    private static String posXKey = "log_pos_x";
    private static String posYKey = "log_pos_y";
    private static String widthKey = "log_pos_w";
    private static String heightKey = "log_pos_h";
    private static String modeKey = "log_pos_s";
    private View logView;
    private TextView textView;
    private ImageView resizeHandle;
    private Context context;
    private WindowManager windowManager;
    private int downX;
    private int downY;
    /**
     * Last raw pointer position of a body drag; each ACTION_MOVE adds only the change since the
     * previous event to the window offset.
     */
    private int touchX;
    private int touchY;
    /**
     * Raw point where the handle was pressed; together with resizeTime it tells a tap on the
     * handle from a resize drag on release.
     */
    private int pressX;
    private int pressY;
    /**
     * Last raw pointer position during a resize, so width and height grow by the per-event delta.
     */
    private int resizeX;
    private int resizeY;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Lower bounds in pixels from log_min_width and log_min_height; both handle resizing and
     * applied settings clamp to them.
     */
    private float minWidth;
    private float minHeight;
    /**
     * 0 touchable, 1 pass-through, 2 hidden, in the order toggleMode cycles them.
     */
    private int mode = 0;
    private ListView listView;
    private LogAdapter logAdapter;
    private long touchTime;
    private long resizeTime;
    private GradientDrawable background;
    /**
     * Last settings passed to applySettings, read later by message 1 on the main thread.
     */
    private LogWindowDao logSettings;
    /**
     * Set by show() once its setup is done; applySettings polls it before posting message 1.
     */
    private boolean ready = false;
    /**
     * Background colour from settings; 0 means none was set, so message 0 turns the view
     * transparent instead.
     */
    private int bgColor = 0;
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = (int) event.getRawX();
                touchY = (int) event.getRawY();
                downX = touchX;
                downY = touchY;
                touchTime = System.currentTimeMillis();
                // Pressing darkens the background, cancels any pending message 0 so the resting
                // look is not restored mid-gesture, and shows the resize handle.
                background.setColor(Color.parseColor("#B0000000"));
                logView.setBackground(background);
                handler.removeMessages(0);
                resizeHandle.setVisibility(View.VISIBLE);
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                // Delta from the previous event, not from the press: e.g. raw x going 300, 312,
                // 315 adds 12 and then 3 to layoutParams.x.
                int moveX = x - touchX;
                int moveY = y - touchY;
                touchX = x;
                touchY = y;
                layoutParams.x += moveX;
                layoutParams.y += moveY;
                windowManager.updateViewLayout(logView, layoutParams);
                break;
            case MotionEvent.ACTION_UP:
                // Two seconds after release, message 0 restores the resting background and hides
                // the handle, unless another press removes it first.
                Message message = handler.obtainMessage(0);
                handler.sendMessageDelayed(message,2000);
                PrefsHelper.putValue(context,posXKey, layoutParams.x);
                PrefsHelper.putValue(context,posYKey, layoutParams.y);
                break;
        }
        // The event is also handed to logView's own onTouchEvent, and false is returned, so this
        // listener never consumes it.
        logView.onTouchEvent(event);
        return false;
    }

    /**
     * Lets the handle resize the window: each move adds the pointer delta to width and height
     * while x and y, anchored top-left, stay put.
     */
    private void setupResizeHandle(){
        resizeHandle.setClickable(true);
        resizeHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        resizeX = (int) event.getRawX();
                        resizeY = (int) event.getRawY();
                        pressX = resizeX;
                        pressY = resizeY;
                        resizeTime = System.currentTimeMillis();
                        // Same as a body press: darkens the background and cancels the pending
                        // message 0; the handle is already visible at this point.
                        background.setColor(Color.parseColor("#B0000000"));
                        logView.setBackground(background);
                        handler.removeMessages(0);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int x = (int) event.getRawX();
                        int y = (int) event.getRawY();

                        int moveX = x - resizeX;
                        int moveY = y - resizeY;
                        resizeX = x;
                        resizeY = y;
                        // E.g. width 400 and a move of +30 gives 430; a following move of -500
                        // gives -70, which is raised to minWidth.
                        layoutParams.width = layoutParams.width + moveX;
                        layoutParams.height = layoutParams.height + moveY;
                        if (layoutParams.width < minWidth) {
                            layoutParams.width = (int) minWidth;
                        }
                        if (layoutParams.height < minHeight) {
                            layoutParams.height = (int) minHeight;
                        }
                        windowManager.updateViewLayout(logView, layoutParams);
                        break;
                    case MotionEvent.ACTION_UP:
                        int ux = (int) event.getRawX();
                        int uy = (int) event.getRawY();
                        Message message = handler.obtainMessage(0);
                        handler.sendMessageDelayed(message,2000);
                        // The new size is saved on every release, whether it ended a drag or a
                        // tap.
                        PrefsHelper.putValue(context,widthKey, layoutParams.width);
                        PrefsHelper.putValue(context,heightKey, layoutParams.height);
                        // The release is forwarded to logView only when it is within 20 px of
                        // pressX/pressY and under 1 s after resizeTime. Otherwise it is consumed.
                        if(Math.abs(ux -pressX)<20&&Math.abs(uy -pressY)<20&& System.currentTimeMillis()-resizeTime<1000){
                            logView.onTouchEvent(event);
                        }else{
                           return true;
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Bound to the main looper: a script's F:logWindow can build this instance on its own thread.
     */
    private Handler handler = new Handler(android.os.Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    // resizeHandle stays null until show() has built the view.
                    if(resizeHandle!=null){
                        // A colour from settings replaces the pressed tint; with none set the
                        // window rests fully transparent.
                        if(bgColor!=0){
                            background.setColor(bgColor);
                            logView.setBackground(background);
                        }else{
                            logView.setBackgroundColor(Color.TRANSPARENT);
                        }
                        // The handle shows only while the window is being touched and up to 2 s
                        // after release.
                        resizeHandle.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    // windowManager is set by show(); without it there is nothing to lay out.
                    if (windowManager == null) {
                        return;
                    }
                    // A width below minWidth, including 0 when minWidth is positive, is raised to
                    // minWidth; otherwise a non-zero width is used. E.g. 50 with minWidth 120
                    // gives 120, while 600 gives 600.
                    if(logSettings.getWidth()<minWidth){
                        layoutParams.width = (int) minWidth;
                    }else{
                        if(logSettings.getWidth()!=0){
                            layoutParams.width = logSettings.getWidth();
                        }
                    }
                    if(logSettings.getHeight()<minHeight){
                        layoutParams.height = (int) minHeight;
                    }else{
                        if(logSettings.getHeight()!=0){
                            layoutParams.height = logSettings.getHeight();
                        }
                    }
                    // Negative coordinates snap to 0, 0 keeps the current position, and a positive
                    // value is used as is.
                    if(logSettings.getX()<0){
                        layoutParams.x = 0;
                    }else{
                        if(logSettings.getX()!=0) {
                            layoutParams.x = logSettings.getX();
                        }
                    }
                    if(logSettings.getY()<0){
                        layoutParams.y = 0;
                    }else{
                        if(logSettings.getY()!=0){
                            layoutParams.y = logSettings.getY();
                        }
                    }
                    // Color.parseColor throws IllegalArgumentException on an unknown colour
                    // string, which would stop the remaining steps of this message.
                    if(logSettings.getColor()!=null){
                        logAdapter.setTextColor(Color.parseColor(logSettings.getColor()));
                        textView.setTextColor(logAdapter.getTextColor());
                    }
                    if(logSettings.getSize()!=0){
                        textView.setTextSize(logSettings.getSize());
                        logAdapter.setTextSize(logSettings.getSize());
                    }
                    // Shadow settings go to both the list adapter and the single text line, with
                    // radius and offset from dimens; turning it off clears the shadow layer.
                    logAdapter.setShadowEnabled(logSettings.isShadow());
                    if(logSettings.isShadow()){
                        float offset = context.getResources().getDimension(R.dimen.log_shadow_offset);
                        textView.setShadowLayer(context.getResources().getDimension(R.dimen.log_shadow_radius),offset,offset,Color.BLACK);
                    }else{
                        textView.setShadowLayer(0,0,0,0);
                    }
                    // Only a non-empty colour is stored in bgColor, so message 0 keeps restoring
                    // it after later touches.
                    if(logSettings.getBgcolor()!=null&&logSettings.getBgcolor().length()>0){
                        bgColor = Color.parseColor(logSettings.getBgcolor());
                        background.setColor(bgColor);
                        logView.setBackground(background);
                    }
                    // Settings store the mode 1-based: 1→0, 2→1, 3→2. A value of 0 or below
                    // keeps the current mode.
                    if(logSettings.getMode()>0){
                        mode = logSettings.getMode()-1;
                    }
                    // The view may have been removed by hide(), so it is added back first and
                    // updateViewLayout has an attached view to work on.
                    if (!ViewCompat.isAttachedToWindow(logView)) {
                        windowManager.addView(logView, layoutParams);
                    }
                    applyMode(mode);
                    if (windowManager != null&&mode!=2) {
                        windowManager.updateViewLayout(logView, layoutParams);
                    }else{
                        // Hidden mode ends by removing the view again.
                        if(mode==2){
                            hide();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Lazily creates the single shared window; synchronized, as showRunning on the main thread and
     * a script's F:logWindow on its own thread can ask for it at once.
     */
    public static synchronized FloatLogWindow getInstance(){
        if (floatWindow == null) {
            floatWindow = new FloatLogWindow();
        }
        return floatWindow;
    }

    /**
     * removeViewImmediate detaches logView at once; show(), toggleMode or message 1 add it back.
     */
    public void hide() {
        if (windowManager != null) {
            windowManager.removeViewImmediate(logView);
        }
    }

    /**
     * Stores the given WindowManager and Context for all later calls, replacing any from earlier
     * calls.
     */
    public void show(WindowManager w, Context context) {
        this.windowManager = w;
        this.context = context;
        // Reloaded on every call; the touch handlers and both messages tint this drawable.
        background = (GradientDrawable) context.getResources().getDrawable(R.drawable.mask_rect_bg);
        // On first run the mode defaults to 1, pass-through.
        mode = (int) PrefsHelper.getValue(context,modeKey,1);
        if (logView == null) {
            int screenWidth = w.getDefaultDisplay().getWidth();
            int screenHeight = w.getDefaultDisplay().getHeight();
            this.layoutParams = UiViewHelper.createLayoutParams();
            // Saved size if present, else the default width and the minimum height from dimens.
            this.layoutParams.width = (int) PrefsHelper.getValue(context,widthKey,context.getResources().getDimensionPixelSize(R.dimen.log_default_width));
            this.layoutParams.height = (int) PrefsHelper.getValue(context,heightKey,context.getResources().getDimensionPixelSize(R.dimen.log_min_height));
            this.layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            logView = LayoutInflater.from(context).inflate(R.layout.float_log_view, null);
            logView.setContentDescription("MelnoVoLog");
            textView = logView.findViewById(R.id.log_tv_message);
            textView.setSelected(true);
            resizeHandle = logView.findViewById(R.id.resize_handle);
            minWidth = context.getResources().getDimension(R.dimen.log_min_width);
            minHeight = context.getResources().getDimension(R.dimen.log_min_height);
            // Flags are set before layoutParams is first used in addView.
            applyMode(mode);
            // The default position centres the window: e.g. a screen 1080 wide and a width of 600
            // give x = 540 - 300 = 240.
            this.layoutParams.x = (int) PrefsHelper.getValue(context,posXKey,(screenWidth / 2) - (layoutParams.width / 2));
            this.layoutParams.y = (int) PrefsHelper.getValue(context,posYKey,(screenHeight / 2) - (layoutParams.height / 2));
            // Drags on the window body go through onTouch above.
            logView.setOnTouchListener(this);
            listView = logView.findViewById(R.id.log_list_view);
            setupResizeHandle();
            logAdapter = new LogAdapter(context);
            // The adapter registers for new log lines before it is bound to the list.
            logAdapter.registerLogListener();
            listView.setAdapter(logAdapter);
            // Tapping a line posts its text as message 6, then a notice with what 0 and 3000 in
            // arg1, to SpaceF's handler.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String message = logAdapter.getMessage(position);
                    SpaceF.instance.messageHandler.sendMessage(SpaceF.instance.messageHandler.obtainMessage(6,message));
                    Message notice = new Message();
                    notice.what = 0;
                    notice.obj = "已将内容存入到剪贴板";
                    notice.arg1 = 3000;
                    SpaceF.instance.messageHandler.sendMessage(notice);
                }
            });
            // ready stays false until setup ends, so an applySettings running on another thread
            // keeps waiting.
            ready = false;
            if(mode!=2){
                w.addView(logView, layoutParams);
                while (true){
                    if(!ViewCompat.isAttachedToWindow(logView)){
                        break;
                    }else{
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            ready = true;
        }else{
            // A view removed by hide() has no parent; it is added back unless the mode is hidden.
            if(logView.getParent()==null){
                if(mode!=2){
                    w.addView(logView, layoutParams);
                }
            }
            ready = true;
        }
    }


    /**
     * Cycles 0→1→2→0 and returns the new mode. Before show() it returns the mode unchanged.
     */
    public int toggleMode() {
        //0 可点击  1 不可点击  2 隐藏
        if (logView == null) {
            return mode;
        }
        // E.g. from 2, the increment gives 3, which wraps to 0.
        mode++;
        if (mode > 2) {
            mode = 0;
        }
        // Coming back from hidden mode the view is detached, so it is re-added before its flags
        // change.
        if (!ViewCompat.isAttachedToWindow(logView)) {
            windowManager.addView(logView, layoutParams);
        }
        applyMode(mode);
        if (windowManager != null) {
            windowManager.updateViewLayout(logView, layoutParams);
        }
        if (mode == 0) {
            Toast.makeText(SpaceF.instance, "log 区域更改为可点击", Toast.LENGTH_SHORT).show();
        } else if (mode == 1) {
            Toast.makeText(SpaceF.instance, "log 不可点按", Toast.LENGTH_SHORT).show();
        } else if (mode == 2) {
            Toast.makeText(SpaceF.instance, "log 隐藏", Toast.LENGTH_SHORT).show();
            // applyMode sets no flags for mode 2, so hiding is done by removing the view.
            hide();
        }
        return mode;
    }

    /**
     * Mode 0 makes the window unfocusable and lets touches outside it pass to windows behind; mode
     * 1 adds FLAG_NOT_TOUCHABLE so every touch passes through. Flags are assigned, not or-ed, so
     * any flags layoutParams held before are replaced. Any mode, including 2, is saved to prefs.
     */
    public void applyMode(int mode) {
        if (mode == 0) {
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        } else if (mode == 1) {
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        PrefsHelper.putValue(context,modeKey,mode);
    }

    /**
     * Has no effect before show() has built the view.
     */
    public void setText(String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Blocks, polling every 100 ms, until show() has finished. Calling it before show() on the
     * thread that would run show() never returns. The view changes are then posted as message 1 to
     * run on the handler's thread.
     */
    public void applySettings(LogWindowDao settings) {
        logSettings = settings;
        // The debug setting is passed on before the wait, so it takes effect even while show() is
        // still running.
        LogManager.getInstance().setDebug(settings.isDebug());
        while (true){
            if(ready){
                break;
            }else{
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if(logView!=null){
            // Message 1 runs on the main looper, the thread that may change the view.
            Message message = handler.obtainMessage(1);
            handler.sendMessage(message);
        }
    }
}
