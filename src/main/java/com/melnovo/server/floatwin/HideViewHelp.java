/*
 * Covers the screen with a black full-screen overlay view, through one lazily created shared
 * instance. A tap on the overlay removes it, and hide() removes the most recent one.
 */
package com.melnovo.server.floatwin;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public class HideViewHelp {
	private static HideViewHelp instance;
	private WindowManager windowManager;
	private  View maskView;
	private WindowManager.LayoutParams layoutParams;
	public static HideViewHelp getInstance(){
		if(instance==null)
			instance=new HideViewHelp();
		return instance;
	}
	private HideViewHelp(){

	}

	/**
	 * Each call adds a new mask view, which a tap removes; only the latest is kept for hide().
	 */
	public void show(WindowManager windowManager, Context context){
		this.windowManager=windowManager;
		maskView=new View(context);
		maskView.setBackgroundColor(Color.BLACK);
		// Starts from UiViewHelper's params, then overrides flags, size and gravity so the mask
		// fills the whole screen without taking key focus.
		layoutParams = UiViewHelper.createLayoutParams();
		layoutParams.flags=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;
		layoutParams.width=WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height=WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.gravity= Gravity.LEFT | Gravity.TOP;
		windowManager.addView(maskView,layoutParams);
		maskView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Removes the tapped view itself, so every mask added by show disappears on its
				// own tap, including ones hide() no longer tracks.
				windowManager.removeView(view);
			}
		});
	}
	public void hide(){
		// Needs a prior show, since show sets windowManager and maskView.
		windowManager.removeView(maskView);
	}
}
