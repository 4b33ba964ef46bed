/*
 * Places a set of item views on an arc around an action button and shows or hides them. The
 * Builder gathers the angles, radius and items. The constructor makes the button toggle the menu
 * and, in overlay mode, prepares a full-screen dimming window. open() computes each item's place
 * from the button's centre and adds the views to the overlay or the content view; each view is
 * either placed directly or started at the centre for the animation handler. close() removes the
 * views directly or hands them to the handler. The open and overlayAttached flags carry state
 * between these calls.
 */
package com.melnovo.aplug.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.melnovo.aplug.R;
import com.melnovo.aplug.view.animation.FabMenuAnimator;
import com.melnovo.aplug.view.animation.MenuAnimationHandler;
import com.melnovo.server.floatwin.UiViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Radial menu around an action button. In systemOverlay mode the items live in a full-screen
 * overlay window that dims the screen while the menu is open; otherwise in the activity content
 * view. Item coordinates are relative to that container. A tap on the button toggles the menu, a
 * tap beside the items closes it.
 */
public class FloatingActionMenu {
    private View mainActionView;
    private int startAngle;
    private int endAngle;
    private int radius;
    private List<SubActionItem> subActionItems;
    private MenuAnimationHandler animationHandler;
    private MenuStateChangeListener stateChangeListener;
    /**
     * Read by the button and overlay click listeners; the Builder always sets it to true.
     */
    private boolean animated;
    /**
     * Set by open() and cleared by close(); the animated close clears it as soon as the collapse
     * has been started.
     */
    private boolean open;
    private boolean systemOverlay;
    private WindowManager windowManager;
    private FrameLayout overlayContainer;
    /**
     * Tracks whether overlayContainer is in the window manager, so the container is added and
     * removed at most once each.
     */
    private boolean overlayAttached;

    public FloatingActionMenu(View mainActionView, int startAngle, int endAngle, int radius, List<SubActionItem> subActionItems, MenuAnimationHandler animationHandler, boolean animated, boolean systemOverlay, WindowManager windowManager) {
        this.mainActionView = mainActionView;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.radius = radius;
        this.subActionItems = subActionItems;
        this.animationHandler = animationHandler;
        this.animated = animated;
        this.systemOverlay = systemOverlay;
        this.windowManager = windowManager;
        if (animationHandler != null) {
            // The handler gets the menu before any click can reach it.
            animationHandler.setMenu(this);
        }
        mainActionView.setClickable(true);
        mainActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the animated field at click time, not a value captured at construction.
                toggle(FloatingActionMenu.this.animated);
            }
        });
        if (systemOverlay) {
            overlayContainer = new FrameLayout(mainActionView.getContext());
            WindowManager.LayoutParams params = UiViewHelper.createLayoutParams();
            // Not focusable, so key and text input stay with other windows. Dim-behind darkens the
            // screen under the overlay while it is attached.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.gravity = Gravity.TOP | Gravity.LEFT;
            // The container is full-screen at the top left, so screen coordinates equal container
            // coordinates.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            overlayContainer.setLayoutParams(params);
            overlayContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close(FloatingActionMenu.this.animated);
                }
            });
        }
    }

    public void open(boolean animated) {
        // While the handler reports isExpanded, an animated open does nothing, so the items are
        // not added a second time.
        if (animated && animationHandler != null && animationHandler.isExpanded()) {
            return;
        }
        // Positions are computed first; the returned centre is where animated items start.
        Point center = calculateItemPositions();
        if (systemOverlay) {
            // The overlay window is put on screen before items are added to it.
            attachOverlayContainer();
        }
        for (SubActionItem item : subActionItems) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(item.width, item.height, Gravity.TOP | Gravity.LEFT);
            if (animated && animationHandler != null) {
                // Items start at the button centre and the handler moves them out.
                params.setMargins(center.x - item.width / 2, center.y - item.height / 2, 0, 0);
            } else {
                params.setMargins(item.x, item.y, 0, 0);
            }
            // Each view is first taken from any former parent, so reopening the menu reuses the
            // same views.
            addViewToCurrentContainer(item.view, params);
        }
        if (animated && animationHandler != null) {
            animationHandler.expand(center);
        }
        // The flag and the listener are set even while the expand animation may still be running.
        open = true;
        if (stateChangeListener != null) {
            stateChangeListener.onMenuOpened(this);
        }
    }

    public void close(boolean animated) {
        if (!open) {
            return;
        }
        // The animated path leaves view removal and the overlay detach to the handler's collapse;
        // only the direct path does them here.
        if (animated && animationHandler != null) {
            if (animationHandler.isExpanded()) {
                // While the handler reports isExpanded, the close is ignored and the menu stays
                // open.
                return;
            }
            animationHandler.collapse(getActionViewCenter());
        } else {
            for (SubActionItem item : subActionItems) {
                removeViewFromCurrentContainer(item.view);
            }
            detachOverlayContainer();
        }
        open = false;
        if (stateChangeListener != null) {
            stateChangeListener.onMenuClosed(this);
        }
    }

    public void toggle(boolean animated) {
        if (open) {
            close(animated);
        } else {
            open(animated);
        }
    }

    /**
     * Closes the menu and lets the button shrink to the side at once.
     */
    public void hideMenu(boolean animated) {
        close(animated);
        if (mainActionView instanceof FloatingActionButton) {
            // Message 1 goes through the button's own view handler; other button types only get
            // the close.
            mainActionView.getHandler().sendEmptyMessage(1);
        }
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Moves the items of an open menu to the arc computed from the current angles.
     */
    public void updateItemPositions() {
        if (!open) {
            return;
        }
        // Only the layout params change and the views stay in their container, which suits angles
        // changed through the setters while the menu is open.
        calculateItemPositions();
        for (SubActionItem item : subActionItems) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(item.width, item.height, Gravity.TOP | Gravity.LEFT);
            params.setMargins(item.x, item.y, 0, 0);
            item.view.setLayoutParams(params);
        }
    }

    /**
     * Spreads the items evenly on the arc from startAngle to endAngle (degrees, clockwise from
     * the right) at radius around the button centre. A full circle leaves no item on both ends.
     */
    private Point calculateItemPositions() {
        Point center = getActionViewCenter();
        int count = subActionItems.size();
        // With 3 items on the default 180 to 270 arc, the divisor is 2 and the angles are 180, 225
        // and 270. With 4 items from 0 to 360, the divisor is 4 and the angles are 0, 90, 180 and
        // 270, so the end does not repeat the start. Math.max keeps the divisor at least 1.
        int divisor = (Math.abs(endAngle - startAngle) >= 360 || count <= 1) ? count : count - 1;
        for (int i = 0; i < count; i++) {
            double angle = Math.toRadians(startAngle + (endAngle - startAngle) * (double) i / Math.max(divisor, 1));
            SubActionItem item = subActionItems.get(i);
            // Screen y grows downward, so an angle of 270 lands above the centre. With centre
            // (500, 800), radius 100 and a 40 by 40 item at 180, x is 500 - 100 - 20 = 380 and y
            // is 800 - 20 = 780, which centres the item on its arc point.
            item.x = (int) Math.round(center.x + radius * Math.cos(angle)) - item.width / 2;
            item.y = (int) Math.round(center.y + radius * Math.sin(angle)) - item.height / 2;
        }
        return center;
    }

    public Point getActionViewCenter() {
        int[] coords = new int[2];
        mainActionView.getLocationOnScreen(coords);
        // In content-view mode, the content view's screen origin is subtracted so the centre
        // matches the margins used there; the full-screen overlay already uses screen coordinates.
        if (!systemOverlay) {
            int[] origin = new int[2];
            getActivityContentView().getLocationOnScreen(origin);
            coords[0] -= origin[0];
            coords[1] -= origin[1];
        }
        // Uses the measured size, so the button must already have been measured.
        return new Point(coords[0] + mainActionView.getMeasuredWidth() / 2, coords[1] + mainActionView.getMeasuredHeight() / 2);
    }

    private ViewGroup getActivityContentView() {
        // The cast requires the button's context to be an Activity whenever the overlay is not
        // used.
        return ((Activity) mainActionView.getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
    }

    private void addViewToCurrentContainer(View view, ViewGroup.LayoutParams params) {
        // A view can have only one parent, and adding it while it is still attached elsewhere
        // would throw.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (systemOverlay) {
            overlayContainer.addView(view, params);
        } else {
            getActivityContentView().addView(view, params);
        }
    }

    public void removeViewFromCurrentContainer(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private void attachOverlayContainer() {
        if (!overlayAttached) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayContainer.getLayoutParams();
            // The 0.4 dim strength takes effect through the dim-behind flag set in the
            // constructor.
            params.dimAmount = 0.4f;
            getWindowManager().addView(overlayContainer, params);
            overlayAttached = true;
        }
    }

    public void detachOverlayContainer() {
        if (overlayAttached) {
            getWindowManager().removeView(overlayContainer);
            overlayAttached = false;
        }
    }

    public FrameLayout getOverlayView() {
        return overlayContainer;
    }

    public WindowManager getWindowManager() {
        if (windowManager == null) {
            // Falls back to the context's window manager when none was passed in.
            windowManager = (WindowManager) mainActionView.getContext().getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    public boolean isSystemOverlay() {
        return systemOverlay;
    }

    public List<SubActionItem> getSubActionItems() {
        // Returns the live list the menu uses, not a copy.
        return subActionItems;
    }

    public void setStartAngle(int startAngle) {
        this.startAngle = startAngle;
    }

    public void setEndAngle(int endAngle) {
        this.endAngle = endAngle;
    }

    public void setStateChangeListener(MenuStateChangeListener listener) {
        this.stateChangeListener = listener;
    }

    public interface MenuStateChangeListener {
        void onMenuOpened(FloatingActionMenu menu);

        void onMenuClosed(FloatingActionMenu menu);
    }

    /**
     * A menu item: its view, its size and, once computed, its top left place in the container.
     */
    public static class SubActionItem {
        public View view;
        public int x;
        public int y;
        public int width;
        public int height;

        public SubActionItem(View view, int width, int height) {
            this.view = view;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Defaults: arc 180 to 270, radius action_menu_radius, FabMenuAnimator animations.
     */
    public static class Builder {
        private int startAngle = 180;
        private int endAngle = 270;
        private int radius;
        private View actionView;
        /**
         * This list is handed to the menu itself, so views added after build() also join the menu.
         */
        private List<SubActionItem> subActionItems = new ArrayList<>();
        private boolean systemOverlay;
        private WindowManager windowManager;

        public Builder(Context context, boolean systemOverlay) {
            this.systemOverlay = systemOverlay;
            // The default radius is the action_menu_radius dimension, in pixels.
            radius = context.getResources().getDimensionPixelSize(R.dimen.action_menu_radius);
        }

        public Builder setWindowManager(WindowManager windowManager) {
            this.windowManager = windowManager;
            return this;
        }

        public Builder setStartAngle(int startAngle) {
            this.startAngle = startAngle;
            return this;
        }

        public Builder setEndAngle(int endAngle) {
            this.endAngle = endAngle;
            return this;
        }

        public Builder addSubActionView(View view, int width, int height) {
            subActionItems.add(new SubActionItem(view, width, height));
            return this;
        }

        /**
         * Overrides the value given to the constructor; the last call wins.
         */
        public Builder setSystemOverlay(boolean systemOverlay) {
            this.systemOverlay = systemOverlay;
            return this;
        }

        public Builder attachTo(View actionView) {
            this.actionView = actionView;
            return this;
        }

        public FloatingActionMenu build() {
            // Every built menu is animated and gets its own FabMenuAnimator.
            return new FloatingActionMenu(actionView, startAngle, endAngle, radius, subActionItems, new FabMenuAnimator(), true, systemOverlay, windowManager);
        }
    }
}
