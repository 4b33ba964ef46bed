/*
 * Shows an overlay with two swipeable tabs, through one lazily created shared instance. The first
 * tab lists online script history from HistoryScriptsProvider, and the second lists local scripts
 * from DevelopFragment.loadScripts. The first show inflates the layout and builds the pager. Later
 * calls only refresh both adapters before adding the same root view again. hide removes that view
 * and clears the shown flag.
 */
package com.melnovo.server.floatwin;

import app.support.HistoryScriptsProvider;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melnovo.aplug.R;
import com.melnovo.aplug.adapter.HistoryAdapter;
import com.melnovo.aplug.adapter.HistoryLocalAdapter;
import com.melnovo.aplug.ui.gallery.DevelopFragment;
import com.melnovo.http.dao.HistoryScripts;
import com.flyco.tablayout.SlidingTabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HistoryWindowHelper {
	private static HistoryWindowHelper instance;
	private WindowManager windowManager;
	private View rootView;
	private ViewPager viewPager;
	private SlidingTabLayout tabLayout;
	private View closeView;
	/**
	 * Titles in page order: online history first, local scripts second. getPageTitle indexes this
	 * array by position, so it must match the pages that initPages adds.
	 */
	private static final String[] tabTitles=new String[]{"线上历史","本地脚本"};
	private HistoryAdapter onlineAdapter;
	private HistoryLocalAdapter localAdapter;
	private boolean shown=false;
	public static HistoryWindowHelper getInstance(){
		if(instance==null) instance=new HistoryWindowHelper();
		return instance;
	}
	public void refreshData(){
		// Needs the adapters from initPages, which show always runs before its first refreshData
		// call.
		HistoryScripts history= HistoryScriptsProvider.getInstance().getHistoryScripts();
		onlineAdapter.setScripts(history.getScriptArray());
		onlineAdapter.notifyDataSetChanged();
		localAdapter.setFiles(DevelopFragment.loadScripts());
		localAdapter.notifyDataSetChanged();
	}

	public void show(Context context, WindowManager windowManager){
		this.windowManager=windowManager;
		WindowManager.LayoutParams layoutParams = createLayoutParams();
		// Width and height both come from one dimension resource. dimAmount 0.6 overrides the 0.5
		// set by createLayoutParams.
		layoutParams.width=context.getResources().getDimensionPixelSize(R.dimen.notification_icon_size);
		layoutParams.height=context.getResources().getDimensionPixelSize(R.dimen.notification_icon_size);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.dimAmount=0.6f;
		// The layout, tabs and close listener are built only once; later shows reuse them and just
		// reload the data.
		if(rootView == null) {
			rootView = LayoutInflater.from(context).inflate(R.layout.window_history, null);
			tabLayout=rootView.findViewById(R.id.tab_layout);
			viewPager=rootView.findViewById(R.id.view_pager);
			closeView=rootView.findViewById(R.id.close);
			initPages(context);
			refreshData();
			closeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Uses the window manager stored by the latest show, which is the one the view
					// was added through.
					hide(HistoryWindowHelper.this.windowManager);
				}
			});
		}else {
			refreshData();
		}
		shown=true;
		windowManager.addView(rootView, layoutParams);
	}

	public void hide(WindowManager windowManager) {
		shown=false;
		if(rootView!=null) {
			// Prefers the window manager stored by show and falls back to the one passed in when
			// show never stored one.
			if(this.windowManager!=null)
				this.windowManager.removeView(rootView);
			else windowManager.removeView(rootView);
		}
	}

	public void initPages(Context context) {
		List<View> pages = new ArrayList<View>();
		// Plain ListViews act as the pages, and their adapters are kept in fields so refreshData
		// can swap in new data.
		ListView onlineList = new ListView(context);
		ListView localList = new ListView(context);
		onlineAdapter=new HistoryAdapter(context,new ArrayList<>());
		localAdapter=new HistoryLocalAdapter(context,new File[]{});
		onlineList.setAdapter(onlineAdapter);
		localList.setAdapter(localAdapter);
		pages.add(onlineList);
		pages.add(localList);
		ViewListPagerAdapter adapter = new ViewListPagerAdapter(pages);
		viewPager.setAdapter(adapter);
		tabLayout.setViewPager(viewPager);
	}

	public static class ViewListPagerAdapter extends PagerAdapter {
		private List<View> pages;

		public ViewListPagerAdapter(List<View> pages) {
			this.pages = pages;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// instantiateItem and destroyItem attach and detach the same held views, so each page
			// keeps its adapter and state across page swaps.
			container.removeView(pages.get(position));
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Works because instantiateItem returns the page view itself as the key object.
			return view==object;
		}
	}

	public static WindowManager.LayoutParams createLayoutParams() {
		int type;
		int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		// The type and format given to the constructor are replaced below: the type by the API
		// level check, the format by RGBA_8888. Touches outside pass through, and the area behind
		// is dimmed by 0.5.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, flags, PixelFormat.TRANSLUCENT);
		lp.dimAmount=0.5f;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		lp.type = type;
		lp.format = PixelFormat.RGBA_8888;
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		return lp;
	}

	public boolean isShown() {
		// Reports the flag set by show and hide, not whether the view is actually attached.
		return shown;
	}
}
