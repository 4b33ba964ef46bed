/*
 * Shows overlay windows for a Lua script runner and reacts to its run-state changes.
 * onStartCommand either toggles the script, when an "opt" extra of zero or more is present, or
 * rebuilds the main window from the "mode" extra through applyIntent. It then installs a static
 * LuaWorker listener whose callbacks add or remove the tip, touch-mask, UI and hide overlays. The
 * views of these overlays are added and removed inside runnables posted to a main-looper Handler.
 * onDestroy removes the main window, clears the listener and removes any overlay still shown.
 */
package com.melnovo.server.floatwin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import app.log.AppLogger;
import com.melnovo.aplug.ForegroundNotifier;
import com.melnovo.aplug.R;
import com.melnovo.aplug.SpaceF;
import com.melnovo.server.logview.LogAdapter;
import com.melnovo.server.lua.LogManager;
import com.melnovo.server.lua.LuaRunWork;
import com.melnovo.server.lua.LuaWorker;
import com.melnovo.server.lua.ui.UIWindow;
import com.google.gson.Gson;

public class FloatService extends Service {
    private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	private View contentView;
	private ImageButton minButton;
	/**
	 * Parses the JSON handed to onShowUi into a UIWindow.
	 */
	private Gson gson=new Gson();
	/**
	 * Overlays added by the listener callbacks. Each is null while it is not on screen, so the
	 * close paths can tell whether there is anything to remove.
	 */
	private View uiView,tipView,touchView;
    private ViewFactory uiHelper;
    private TipFloatWindow tipHelper;
	private ScreenMaskWindow touchHelper;

	private MiniViewHelper2 miniViewHelper;
	/**
	 * Overwritten from layoutParams.height by every applyIntent, so this starting value is only
	 * seen before the first start.
	 */
	private int lastHeight = 200;
	private final Handler handler = new Handler(Looper.getMainLooper());
	@Override
	@RequiresApi(api = Build.VERSION_CODES.M)
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With no intent there is nothing to read, so no window is built and no listener is
		// installed.
		if (intent == null)
			return super.onStartCommand(intent, flags, startId);
			int opt=intent.getIntExtra("opt",-1);
			// Any "opt" value of zero or more acts as a run/stop toggle. It stops a running
			// script, or else restarts the last run work if one exists. It returns before
			// applyIntent, so the current window and listener stay as they are.
			if(opt>-1){
				if (LuaWorker.getInstance().isRunning()) {
					LuaWorker.getInstance().stop();
				} else {
					if (LuaWorker.getInstance().getRunWork() != null) {
						MiniViewHelper2.startScript(SpaceF.instance);
					}
				}
				ForegroundNotifier.startForeground(this);
				return super.onStartCommand(intent, flags, startId);
			}
			// Rebuild the window before installing the listener, so the callbacks see this start's
			// window.
			applyIntent(intent);
			ForegroundNotifier.startForeground(this);
			// A single static field: each start that reaches here replaces the listener from the
			// previous start.
			LuaWorker.runStatusChangeListener = new LuaWorker.RunStatusChangeListener() {
				@Override
				public void onStart(LuaRunWork work) {
					if (miniViewHelper != null) {
						// Window changes are posted to the main thread, which owns the overlay
						// views; mode 1 has no contentView to post through.
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Clears any tip overlay before the mini view switches to its
								// running state.
								onTipClose();
								miniViewHelper.showRunning(work);
							}
						});
					}
				}

				@Override
				public void onStop() {
					if (miniViewHelper != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								miniViewHelper.resetState();
							}
						});
					}
					// These close calls post their own removals, so the UI, tip and touch overlays
					// go away after the mini view reset that was queued first.
					onUiClose(true);
					onTipClose();
					onTouchClose();
				}

				@Override
				public void onHide() {
					// Covers the screen with HideViewHelp's black mask, which a tap removes.
					HideViewHelp.getInstance().show(windowManager, FloatService.this);
				}

				@Override
				public void onMiniViewChange(boolean show) {
					if (miniViewHelper != null) {
						miniViewHelper.setVisible(show);
					}
				}

				@Override
				public void onRefreshLayout() {

				}

				public void onTip(final int[] points) {
					// Tips are allowed only while no script runs. Otherwise a toast is shown and
					// focus goes back to the main window, if one exists.
					if (LuaWorker.getInstance().isRunning()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(SpaceF.instance, "停止程序后才可TipView", Toast.LENGTH_SHORT).show();
								if (contentView != null)
									contentView.requestFocus();
							}
						});
					} else {
						// Created once and reused; onTipClose resets it rather than discarding it.
						if (tipHelper == null)
							tipHelper = new TipFloatWindow(FloatService.this);
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Keeps the view that show returns, so onTipClose can remove
								// exactly that view.
								tipView = tipHelper.show(windowManager, points);
							}
						});
					}
				}

				public void onTipClose() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (tipView != null) {
								windowManager.removeView(tipView);
								tipView = null;
							}
							if (tipHelper != null)
								tipHelper.reset();
						}
					});
				}

				@Override
				public void onTouchShow(final String gesture) {
					// Created lazily once and reset on close, like the tip helper.
					if (touchHelper == null) {
						touchHelper = new ScreenMaskWindow(FloatService.this);
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							touchView = touchHelper.show(windowManager, gesture);
						}
					});
				}

				@Override
				public void onTouchClose() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (touchView != null) {
								windowManager.removeView(touchView);
								touchView = null;
							}
							if (touchHelper != null) {
								touchHelper.reset();
							}
						}
					});
				}

				@Override
				public void onShowUi(final String json) {
					AppLogger.info(json);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Removes the previous UI window and stops its countdown first, so at
							// most one UI window is on screen.
							if (uiView != null) {
								windowManager.removeView(uiView);
								uiHelper.stopCountdown();
								uiView = null;
							}
							try {
								UIWindow window = gson.fromJson(json, UIWindow.class);
								// A UIWindow without a page is built by UiViewHelper, and one with
								// a page by UiViewHelper2. The helper is replaced on every call.
								if(window.getPage()==null)
									uiHelper = new UiViewHelper(FloatService.this);
								else uiHelper=new UiViewHelper2(FloatService.this);
								uiView = uiHelper.createView(window, windowManager);
							}catch (Exception ex){
								// Any failure, in parsing or in createView, is logged to
								// LogManager instead of leaving the script waiting.
								ex.printStackTrace();
								LogManager.getInstance().add("UI 解析异常"+ex.getMessage());
								// the waiting script goes on as if the dialog was cancelled
								LuaWorker.getInstance().freeSpace.setEnter(false);
								LuaWorker.getInstance().freeSpace.setReady(true);
							}
						}
					});
				}

				@Override
				public void onUiClose(boolean reset) {
					// The outer check avoids posting when nothing is shown. The inner check
					// repeats it because another queued close may have cleared uiView first.
					if (uiView != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (uiView != null) {
									windowManager.removeView(uiView);
									uiHelper.stopCountdown();
									// Dropping the helper here means the next onShowUi always
									// makes a new one.
									uiHelper = null;
									uiView = null;
								}
							}
						});
					}

				}

				@Override
				public void onNeedOpenLog() {

				}
			};
		return super.onStartCommand(intent, flags, startId);
	}
	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// In mode 1 contentView stays null, so there is no main window to remove.
		if (windowManager != null && contentView != null) {
			windowManager.removeView(contentView);
		}
		// The listener and the overlays it shows go with the service.
		LuaWorker.runStatusChangeListener = null;
		// Any overlay still on screen is removed here, since no callback will close it once the
		// listener is gone.
		for (View view : new View[]{uiView, tipView, touchView}) {
			if (view != null)
				windowManager.removeView(view);
		}
	}

	private void applyIntent(Intent intent) {
		// Removes the window from the previous start, so repeated starts never stack main windows.
		if (contentView != null) {
			windowManager.removeView(contentView);
			contentView = null;
		}
		int mode = 0;
		if (intent != null) {
			mode = intent.getIntExtra("mode", 0);
		}
		AppLogger.info("start-float-service model:" + mode);
		// The window manager and layout params are created once and reused across starts, keeping
		// any size set by updateLayoutSize.
		if (windowManager == null)
			windowManager = (WindowManager) SpaceF.instance.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		if (layoutParams == null) {
			layoutParams = new WindowManager.LayoutParams();
			// Overlay windows use TYPE_APPLICATION_OVERLAY from API 26 on and TYPE_PHONE before
			// that.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			} else {
				layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			}
			layoutParams.format = PixelFormat.RGBA_8888;
		}
		// Records the height before this start. updateLayoutSize compares against it to choose
		// compact or full-screen size, and keeps the compact height in it.
		lastHeight = layoutParams.height;
		// Mode 1 shows no window, mode 2 the mini view, any other the log window.
		switch (mode) {
			case 1:
				break;
			case 2:
				if (miniViewHelper == null)
					miniViewHelper = MiniViewHelper2.getInstance(this);
				contentView = miniViewHelper.createFloatingView(windowManager, layoutParams);
				break;
			default:
				// The log window takes no key focus and lets touches outside its bounds reach the
				// windows below.
				layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				contentView = createFloatView();
				windowManager.addView(contentView, layoutParams);
				break;
		}
	}
	public static void stopFloatService(Context context) {
		// The service is stopped through an intent for this class; onDestroy then removes its
		// windows and listener.
		Intent intent = new Intent(context, FloatService.class);
		intent.putExtra("mode", 2);
		context.stopService(intent);
	}

	public View createFloatView() {
		// Needs LuaWorker to hold a run work, because its name becomes the title. Clear empties
		// the log, close stops the script, and min toggles the window size.
		View rootView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.window_float_view, null);
		rootView.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LogManager.getInstance().clear();
			}
		});
		rootView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LuaWorker.getInstance().stop();
			}
		});
		TextView fileName=rootView.findViewById(R.id.file_name);
		fileName.setText(LuaWorker.getInstance().getRunWork().getName());
		ListView listView = rootView.findViewById(R.id.lv);
		LogAdapter logAdapter = new LogAdapter(this);
		// Subscribes the adapter to new log entries, so the list fills while the script runs.
		logAdapter.registerLogListener();
		listView.setAdapter(logAdapter);
		minButton = rootView.findViewById(R.id.min);
		minButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updateLayoutSize();
			}
		});
		return rootView;
	}

	public void updateLayoutSize() {
		if (layoutParams != null) {
            // Toggles between full-screen and compact size. With fresh params the height is
            // MATCH_PARENT (-1) and lastHeight is also -1, so the first tap goes full screen. The
            // next tap finds the screen height greater than -1, so it shrinks to half width and a
            // fifth of the height and stores that height. The tap after that finds the two heights
            // equal and goes full screen again.
            if(layoutParams.height>lastHeight){
				DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
				layoutParams.width=displayMetrics.widthPixels/2;
				layoutParams.height=displayMetrics.heightPixels/5;
				lastHeight = layoutParams.height;
				windowManager.updateViewLayout(contentView, layoutParams);
			}else {
				DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
				layoutParams.width=displayMetrics.widthPixels;
				layoutParams.height=displayMetrics.heightPixels;
				windowManager.updateViewLayout(contentView, layoutParams);
			}
		}
	}

	public static void startFloatService(Context context) {
		// Starts the service in mode 2, which shows the mini view.
		Intent intent = new Intent(context, FloatService.class);
		intent.putExtra("mode", 2);
		context.startService(intent);
	}
}
