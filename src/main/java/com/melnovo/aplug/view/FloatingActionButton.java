/*
 * Shows a floating button in one of two ways: in its own WindowManager window in overlay mode, or
 * inside the activity content view otherwise. The constructor applies gravity to the given params,
 * sets the background, adds the content view and attaches at once. In overlay mode, touches drag
 * the window, and a short, small press counts as a click; a longer drag ends with snapToEdge,
 * which slides the button to the nearer side and then calls updateAngles so the PositionListener
 * learns which arc the menu may use. A Handler does the timed work: message 1, posted 10 s after
 * scheduleHide, closes an open menu or shrinks and fades the button, and message 0 applies a
 * MenuConfig's position and alpha. layoutParams is shared by all of these and is taken lazily from
 * getLayoutParams.
 */
package com.melnovo.aplug.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.melnovo.aplug.ErrorMsgActivity;
import com.melnovo.aplug.R;
import com.melnovo.aplug.SpaceF;
import com.melnovo.server.lua.LuaWorker;
import com.melnovo.server.lua.dao.MenuConfig;

/**
 * Floating button. In systemOverlay mode it lives in its own window through WindowManager, where
 * it can be dragged; otherwise it sits in the activity content view. After 10 s idle it shrinks,
 * fades and snaps to the nearest side.
 */
public class FloatingActionButton extends FrameLayout {

    private View contentView;
    /**
     * Cast from getLayoutParams on first use by the handler, touch handling or snapToEdge. Every
     * position, width and alpha change is written here and then pushed with updateViewLayout.
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * Refreshed from the default display on each updateAngles and snapToEdge call.
     */
    private int screenHeight, screenWidth;
    private WindowManager windowManager;
    /**
     * lastX/lastY hold the previous raw point, used for per-move deltas, and downX/downY hold the
     * ACTION_DOWN point, used for the tap test.
     */
    private int lastX, lastY, downX, downY;
    //Control interception
    private long touchDownTime;
    /**
     * Set by a what-0 message. While it is non-null, touch-down does not restore the size, and
     * touch-up neither schedules a hide nor snaps, so the configured placement is kept.
     */
    private MenuConfig menuConfig;
    private PositionListener positionListener;
    private FloatingActionMenu menu;
    /**
     * Fixed in the constructor; it selects the params type applyGravity expects, where attach adds
     * the view, and whether touches drag the view.
     */
    private boolean systemOverlay;
    //加载动画
    private Animation rotateAnimation;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the view. what 0
     * carries a MenuConfig in obj, and any other value runs the idle hide.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (layoutParams == null) {
                    layoutParams = (WindowManager.LayoutParams) getLayoutParams();
                }
                setBackgroundResource(R.drawable.btn_icon_t_n);
                // A pending hide is cancelled so it does not shrink the button just after the
                // config places it.
                handler.removeMessages(1);
                menuConfig = (MenuConfig) msg.obj;
                layoutParams.x = menuConfig.getX();
                layoutParams.y = menuConfig.getY();
                // An alpha of 0.3 or less is ignored and the current alpha stays; e.g. 0.2 changes
                // nothing, while 0.8 is applied.
                if (menuConfig.getAlpha() > 0.3f) {
                    layoutParams.alpha = (float) menuConfig.getAlpha();
                }
                // With isScale, the config is dropped at once, so normal drag and snap behaviour
                // returns and the idle hide starts 10 s later.
                if (menuConfig.isScale()) {
                    menuConfig = null;
                    scheduleHide();
                }
                windowManager.updateViewLayout(FloatingActionButton.this, layoutParams);
            } else {
                try {
                    //收起菜单，或缩小并贴边
                    if (menu != null) {
                        // If the menu is open, the first timeout only closes it and restarts the
                        // countdown, so the shrink comes one period later.
                        if (menu.isOpen()) {
                            menu.close(true);
                            scheduleHide();
                        } else {
                            if (windowManager != null) {
                                setRotating(false);
                                if (layoutParams == null) {
                                    layoutParams = (WindowManager.LayoutParams) getLayoutParams();
                                }
                                // The width drops to half of mini_size_in and alpha to 0.5;
                                // resetLayout restores full width and alpha 1.
                                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.mini_size_in) / 2;
                                layoutParams.alpha = 0.5f;
                                windowManager.updateViewLayout(FloatingActionButton.this, layoutParams);
                                // The rotation is restarted only when LuaWorker reports that it is
                                // running.
                                if (LuaWorker.getInstance().isRunning()) {
                                    setRotating(true);
                                }
                                snapToEdge();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public FloatingActionButton(Context context, ViewGroup.LayoutParams layoutParams, int iconStyle, Drawable icon, int position, View content, FrameLayout.LayoutParams frameLayoutParams, boolean systemOverlay, WindowManager windowManager) {
        super(context);
        // Both fields are set before applyGravity, which reads systemOverlay to decide which
        // params type to cast to.
        this.systemOverlay = systemOverlay;
        this.windowManager = windowManager;
        // A non-overlay button is added to the activity content view by attach, so it needs an
        // Activity context.
        if (!systemOverlay && !(context instanceof Activity)) {
            throw new RuntimeException("Given context must be an instance of Activity, since this FAB is not a systemOverlay.");
        }
        // applyGravity writes gravity into the same params object that attach later adds the view
        // with.
        applyGravity(position, layoutParams);
        if (icon == null) {
            if (iconStyle == 0) {
                context.getResources().getDrawable(R.drawable.button_action_selector);
            } else {
                context.getResources().getDrawable(R.drawable.button_action_dark_selector);
            }
        }
        setBackgroundResource(R.drawable.btn_icon_n);
        if (content != null) {
            addContentView(content, frameLayoutParams);
        }
        // Clickable, so the super.onTouchEvent call made on a tap performs the click.
        setClickable(true);
        attach(layoutParams);
    }

    /**
     * This overload takes a Drawable, unlike View's int version; it calls setBackground on API 16
     * and later and the deprecated setBackgroundDrawable before that.
     */
    @SuppressWarnings("deprecation")
    private void setBackgroundResource(Drawable background) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(background);
        } else {
            setBackgroundDrawable(background);
        }
    }

    /**
     * Works only with an Activity context; the ClassCastException is rethrown with an explanatory
     * message.
     */
    public View getActivityContentView() {
        try {
            return ((Activity) getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
        } catch (ClassCastException e) {
            throw new ClassCastException("Please provide an Activity context for this FloatingActionButton.");
        }
    }

    /**
     * The side is chosen by the button's centre. With a screen width of 1080, a width of 60 and x
     * at 900, 900+30 ≥ 540 gives the right side. The arc then depends on whether the menu radius
     * fits above the top or below the bottom: on the right, 90..180 near the top, 180..270 near
     * the bottom and 90..270 otherwise; on the left, 90..0, 0..-90 and 90..-90.
     */
    public void updateAngles() {
        int location[] = new int[2];
        getLocationOnScreen(location);
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        if (location[0] + layoutParams.width / 2 >= screenWidth / 2) {
            if (positionListener != null) {
                if (location[1] - getContext().getResources().getDimension(R.dimen.action_menu_radius) < 0) {
                    positionListener.onAnglesChanged(90, 180);
                } else if (location[1] + layoutParams.height + getContext().getResources().getDimension(R.dimen.action_menu_radius) > screenHeight) {
                    positionListener.onAnglesChanged(180, 270);
                } else {
                    positionListener.onAnglesChanged(90, 270);
                }
            }
        } else {
            if (positionListener != null) {
                if (location[1] - getContext().getResources().getDimension(R.dimen.action_menu_radius) < 0) {
                    positionListener.onAnglesChanged(90, 0);
                } else if (location[1] + layoutParams.height + getContext().getResources().getDimension(R.dimen.action_menu_radius) > screenHeight) {
                    positionListener.onAnglesChanged(0, -90);
                } else {
                    positionListener.onAnglesChanged(90, -90);
                }
            }
        }
    }

    /**
     * Returns this view's own handler rather than the View one, so callers can post what-0 and
     * what-1 messages to it.
     */
    @Override
    public Handler getHandler() {
        return handler;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // While the menu is open, or outside overlay mode (no window of its own to move), the
        // button is not dragged; default touch handling applies.
        if (menu != null && menu.isOpen() || !systemOverlay) {
            return super.onTouchEvent(event);
        }
        if (layoutParams == null) {
            layoutParams = (WindowManager.LayoutParams) getLayoutParams();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The touch-down point is recorded. The button returns to full size unless a
                // config holds it, and it shows the touched background.
                setRotating(false);
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                lastX = x;
                lastY = y;
                downX = x;
                downY = y;
                touchDownTime = System.currentTimeMillis();
                if (menuConfig == null) {
                    resetLayout();
                }
                if (LuaWorker.getInstance().isRunning()) {
                    setRotating(true);
                }
                setBackgroundResource(R.drawable.btn_icon_t_n);
                break;

            case MotionEvent.ACTION_MOVE:
                int rawX = (int) event.getRawX();
                int rawY = (int) event.getRawY();
                // Deltas are taken from the previous move, not from the down point; e.g. last 300,
                // now 312 adds 12 to x.
                int dx = rawX - lastX;
                int dy = rawY - lastY;
                lastX = rawX;
                lastY = rawY;
                layoutParams.x += dx;
                layoutParams.y += dy;
                try {
                    windowManager.updateViewLayout(this, layoutParams);
                } catch (Exception e) {
                }
                break;

            case MotionEvent.ACTION_UP:
                if (menuConfig == null) {
                    // The hide is scheduled on every release without a config, including a tap.
                    scheduleHide();
                }
                int upX = (int) event.getRawX();
                int upY = (int) event.getRawY();
                // A tap means less than 20 px on each axis and under 1000 ms; e.g. down at 100,200
                // and up at 110,215 after 300 ms counts as a tap.
                if ((Math.abs(upX - downX) < 20) && (Math.abs(upY - downY) < 20) && (System.currentTimeMillis() - touchDownTime) < 1000) {
                    // The up event is passed to super so the click fires, and false is returned.
                    super.onTouchEvent(event);
                    return false;
                } else {
                    if (menuConfig == null) {
                        snapToEdge();
                    }
                }
                // A drag is consumed, and its release triggers the snap.
                return true;

            default:
                break;
        }
        super.onTouchEvent(event);
        return false;
    }

    public void setFloatingActionMenu(FloatingActionMenu menu) {
        this.menu = menu;
    }

    public void setOnPositionChangeListener(PositionListener listener) {
        positionListener = listener;
    }

    public void scheduleHide() {
        // Removing any earlier message first means each call restarts the 10 s countdown, and at
        // most one hide is pending.
        handler.removeMessages(1);
        Message msg = handler.obtainMessage(1);
        handler.sendMessageDelayed(msg, 10000);
    }

    public void snapToEdge() {
        int location[] = new int[2];
        getLocationOnScreen(location);
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        if (layoutParams == null) {
            layoutParams = (WindowManager.LayoutParams) getLayoutParams();
        }
        // startX is captured once, so each frame sets an absolute offset from it instead of adding
        // to the last frame's value.
        final int startX = layoutParams.x;
        if (location[0] + layoutParams.width / 2 >= screenWidth / 2) {
            // On the right, x is shifted by the gap between the button's right edge and the
            // screen's right edge; e.g. 1080-60-700 gives 320 over 300 ms.
            ValueAnimator animator = ValueAnimator.ofInt(0, screenWidth - layoutParams.width - location[0]);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    layoutParams.x = startX + (Integer) animation.getAnimatedValue();
                    try {
                        windowManager.updateViewLayout(FloatingActionButton.this, layoutParams);
                    } catch (Exception e) {
                    }
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The angles are recomputed only after the button has settled. Each side gets
                    // its own resting background.
                    updateAngles();
                    setBackgroundResource(R.drawable.btn_icon_n);
                }
            });
            animator.setDuration(300);
            animator.start();
        } else {
            // On the left, x is reduced by the on-screen left offset; e.g. with location 200, x
            // drops by 200.
            ValueAnimator animator = ValueAnimator.ofInt(0, location[0]);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    layoutParams.x = startX - (Integer) animation.getAnimatedValue();
                    try {
                        windowManager.updateViewLayout(FloatingActionButton.this, layoutParams);
                    } catch (Exception e) {
                    }
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    updateAngles();
                    setBackgroundResource(R.drawable.btn_icon_l_n);
                }
            });
            animator.setDuration(300);
            animator.start();
        }
    }

    public void resetLayout() {
        // Does nothing until layoutParams has been cached or when there is no window manager.
        if (windowManager != null && layoutParams != null) {
            layoutParams.alpha = 1f;
            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.mini_size_in);
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Positions 1 to 8 map clockwise from top centre to top left, and any other value falls back
     * to bottom right like 4.
     */
    public void applyGravity(int gravity, ViewGroup.LayoutParams layoutParams) {
        boolean shouldApplyMargin;
        switch (gravity) {
            case 1:
                gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                shouldApplyMargin = false;
                break;

            case 2:
                gravity = Gravity.RIGHT | Gravity.TOP;
                shouldApplyMargin = false;
                break;

            case 3:
                gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                shouldApplyMargin = false;
                break;

            case 4:
                gravity = Gravity.RIGHT | Gravity.BOTTOM;
                shouldApplyMargin = true;
                break;

            case 5:
                gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                shouldApplyMargin = false;
                break;

            case 6:
                gravity = Gravity.LEFT | Gravity.BOTTOM;
                shouldApplyMargin = false;
                break;

            case 7:
                gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                shouldApplyMargin = false;
                break;

            case 8:
                gravity = Gravity.LEFT | Gravity.TOP;
                shouldApplyMargin = false;
                break;

            default:
                gravity = Gravity.RIGHT | Gravity.BOTTOM;
                shouldApplyMargin = true;
                break;
        }

        // Non-overlay mode needs FrameLayout.LayoutParams; a wrong type throws ClassCastException
        // with a message.
        if (!systemOverlay) {
            try {
                FrameLayout.LayoutParams originalLayoutParams = (FrameLayout.LayoutParams) layoutParams;
                originalLayoutParams.gravity = gravity;
                setLayoutParams(originalLayoutParams);
            } catch (ClassCastException e) {
                throw new ClassCastException("layoutParams must be an instance of FrameLayout.LayoutParams, since this FAB is not a systemOverlay");
            }
        } else {
            try {
                WindowManager.LayoutParams windowLayoutParams = (WindowManager.LayoutParams) layoutParams;
                windowLayoutParams.gravity = gravity;

                // Only bottom right (4 and the default) in overlay mode gets size_xs offsets in x
                // and y.
                if (shouldApplyMargin) {
                    int margin = getContext().getResources().getDimensionPixelSize(R.dimen.size_xs);
                    windowLayoutParams.x = margin;
                    windowLayoutParams.y = margin;
                }
                setLayoutParams(windowLayoutParams);
            } catch (ClassCastException e) {
                throw new ClassCastException("layoutParams must be an instance of WindowManager.LayoutParams, since this FAB is a systemOverlay");
            }
        }
    }

    public void addContentView(View v, FrameLayout.LayoutParams layoutParams) {
        contentView = v;
        // With no params given, the content is wrap_content and centred with size_xxs margins.
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

            int margin = getResources().getDimensionPixelSize(R.dimen.size_xxs);

            layoutParams.setMargins(margin, margin, margin, margin);
        }
        // Gravity is forced to CENTER even when params are given.
        layoutParams.gravity = Gravity.CENTER;
        // The content is made non-clickable so touches go to the button, which handles drag and
        // click.
        v.setClickable(false);
        addView(v, layoutParams);
    }


    public interface PositionListener {
        // Receives the start and end angle for the menu, depending on where the button sits on screen
        void onAnglesChanged(int startAngle, int endAngle);
    }

    /**
     * In overlay mode, failure to add the window tells the user, opens the error screen and ends
     * the process with System.exit(0) 3 s later.
     */
    public void attach(ViewGroup.LayoutParams layoutParams) {
        // The non-overlay branch uses getActivityContentView, which needs an Activity context.
        if (systemOverlay) {
            // Add a view to the WindowManager.
            try {
                getWindowManager().addView(this, layoutParams);
            } catch (Exception e) {
                Toast.makeText(SpaceF.instance, "悬浮窗权限不足，请重启App", Toast.LENGTH_SHORT).show();
                ErrorMsgActivity.launchWithMessage("悬浮窗权限不足，3秒后会重启App");
                new AsyncTask() {

                    @Override
                    protected Object doInBackground(Object[] objects) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        System.exit(0);
                        return null;
                    }
                }.execute();
            }
        } else {
            ((ViewGroup) getActivityContentView()).addView(this, layoutParams);
        }
    }

    public void setRotating(boolean rotating) {
        if (contentView != null) {
            // 36000 degrees over 600000 ms is 100 turns in 10 minutes, one turn every 6 s at
            // linear speed, repeating without end. Nothing happens when there is no content view.
            if (rotating) {
                if (rotateAnimation == null) {
                    rotateAnimation = new RotateAnimation(0.0f, 36000.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setDuration(1000 * 60 * 10);
                    rotateAnimation.setInterpolator(new LinearInterpolator());
                    rotateAnimation.setRepeatCount(Animation.INFINITE);
                }
                contentView.startAnimation(rotateAnimation);
            } else {
                contentView.clearAnimation();
            }
        }
    }

    /**
     * Clearing the config lets touch-down resets, idle hiding and snapping run again.
     */
    public void clearMenuConfig() {
        this.menuConfig = null;
    }

    /**
     * Defaults: a size_s square with size_xs margins at the right bottom, icon style 0, position
     * 4, and not an overlay. Overlay mode also needs setWindowManager, since attach adds the view
     * through it.
     */
    public static class Builder {

        private Context context;
        private ViewGroup.LayoutParams params;
        private FrameLayout.LayoutParams contentParams;
        private Drawable icon;
        private View contentView;
        private WindowManager windowManager;
        private int iconStyle;
        private int position;
        private boolean systemOverlay;

        public Builder(Context context) {
            this.context = context;

            int canvasWidth = context.getResources().getDimensionPixelSize(R.dimen.size_s);
            int margin = context.getResources().getDimensionPixelSize(R.dimen.size_xs);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(canvasWidth, canvasWidth, Gravity.RIGHT | Gravity.BOTTOM);
            params.setMargins(margin, margin, margin, margin);
            // The default params are FrameLayout.LayoutParams, which only fit non-overlay mode;
            // overlay mode needs setLayoutParams with WindowManager.LayoutParams, or applyGravity
            // throws.
            setLayoutParams(params);
            setIconStyle(0);
            setPosition(4);
            setSystemOverlay(false);
        }

        public Builder setLayoutParams(ViewGroup.LayoutParams params) {
            this.params = params;
            return this;
        }

        /**
         * Centres the content with this margin in px on every side.
         */
        public Builder setMargin(int margin) {
            // setContentView and setContentViewWithParams overwrite contentParams, so call
            // setMargin after them or its margin is lost.
            contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            contentParams.setMargins(margin, margin, margin, margin);
            return this;
        }

        public Builder setIconStyle(int iconStyle) {
            this.iconStyle = iconStyle;
            return this;
        }

        public Builder setPosition(int position) {
            this.position = position;
            return this;
        }

        public Builder setContentView(View v) {
            // Passing null params gives the default centred content with size_xxs margins in
            // addContentView.
            return setContentViewWithParams(v, null);
        }

        public Builder setWindowManager(WindowManager windowManager) {
            this.windowManager = windowManager;
            return this;
        }

        public Builder setContentViewWithParams(View v, FrameLayout.LayoutParams params) {
            this.contentView = v;
            this.contentParams = params;
            return this;
        }

        public Builder setSystemOverlay(boolean systemOverlay) {
            this.systemOverlay = systemOverlay;
            return this;
        }

        public FloatingActionButton build() {
            // The constructor attaches the button, so build shows it immediately; in overlay mode
            // a failed add leads to the error screen and process exit.
            return new FloatingActionButton(context, params, iconStyle, icon, position, contentView, contentParams, systemOverlay, windowManager);
        }
    }
}
