package com.melnovo.server.floatwin;

import android.view.View;
import android.view.WindowManager;

import com.melnovo.server.lua.ui.UIWindow;

/**
 * Builds the view for a UIWindow and returns it for later handling.
 */
public abstract class ViewFactory {
    public abstract View createView(UIWindow uiWindow, WindowManager windowManager);

    /** Ends the built view's pending countdown when the view is closed from outside. */
    public abstract void stopCountdown();
}
