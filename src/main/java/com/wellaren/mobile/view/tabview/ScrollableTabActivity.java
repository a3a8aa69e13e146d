package com.wellaren.mobile.view.tabview;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellaren.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab host with a horizontally scrolling tab bar at the bottom. Tabs are queued with addTab and
 * take effect on commit. Each tab is an embedded activity started through the
 * LocalActivityManager; its window is placed as the only child of mContentViewLayout.
 */
public class ScrollableTabActivity extends ActivityGroup {
	protected ViewGroup mContentViewLayout;
	private LinearLayout mBottomBar;
	private List<Tab> mTabs = new ArrayList<Tab>();
	private int mCurrentTab = -1;
	private SliderBarActivityDelegate mDelegate;

	/**
	 * Told after a tab's view has been placed in mContentViewLayout.
	 */
	public static abstract class SliderBarActivityDelegate {
		protected void onTabChanged(int tabIndex) {
		}
	}

	private static class Tab {
		String title;
		int icon;
		int offColor;
		int onColor;
		Intent intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabhost);
		mContentViewLayout = (ViewGroup) findViewById(R.id.contentViewLayout);
		mBottomBar = (LinearLayout) findViewById(R.id.bottomBar);
	}

	/**
	 * Queues a tab; the colours are "#RRGGBB" strings for the title of an unselected and a selected
	 * tab. A tab may be added more than once.
	 */
	public void addTab(String title, int icon, String offColor, String onColor, Intent intent) {
		Tab tab = new Tab();
		tab.title = title;
		tab.icon = icon;
		tab.offColor = Color.parseColor(offColor);
		tab.onColor = Color.parseColor(onColor);
		tab.intent = intent;
		mTabs.add(tab);
	}

	public void setDelegate(SliderBarActivityDelegate delegate) {
		mDelegate = delegate;
	}

	/**
	 * Builds the tab bar from the queued tabs and shows the current tab (the first one the first
	 * time). Called again after a rotation, as the tab widths follow the screen width.
	 */
	public void commit() {
		mBottomBar.removeAllViews();
		int height = getResources().getDimensionPixelSize(R.dimen.tabbar_height);
		int width = getResources().getDisplayMetrics().widthPixels / Math.max(1, mTabs.size());
		// Tabs are never narrower than they are high; the bar scrolls when they don't fit.
		width = Math.max(width, height);
		for (int i = 0; i < mTabs.size(); i++) {
			mBottomBar.addView(createTabView(i), new LinearLayout.LayoutParams(width, height));
		}
		int current = mCurrentTab < 0 ? 0 : mCurrentTab;
		mCurrentTab = -1;
		setCurrentTab(current);
	}

	private View createTabView(final int index) {
		Tab tab = mTabs.get(index);
		LinearLayout view = new LinearLayout(this);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setGravity(Gravity.CENTER_HORIZONTAL);
		view.setClickable(true);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setCurrentTab(index);
			}
		});

		int iconDim = getResources().getDimensionPixelSize(R.dimen.tabbar_icon_dim);
		ImageView icon = new ImageView(this);
		icon.setImageResource(tab.icon);
		icon.setPadding(0, getResources().getDimensionPixelSize(R.dimen.tabbar_icon_padding_top), 0, 0);
		view.addView(icon, new LinearLayout.LayoutParams(iconDim, iconDim
				+ icon.getPaddingTop()));

		TextView title = new TextView(this);
		title.setText(tab.title);
		title.setSingleLine(true);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tabbar_text_fontsize));
		title.setPadding(0, getResources().getDimensionPixelSize(R.dimen.tabbar_text_padding_top), 0, 0);
		view.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return view;
	}

	private void paintTab(int index, boolean selected) {
		View view = mBottomBar.getChildAt(index);
		if (view != null) {
			Tab tab = mTabs.get(index);
			view.setBackgroundResource(selected ? R.drawable.bottom_bar_highlight : R.drawable.bottom_bar);
			((TextView) ((ViewGroup) view).getChildAt(1)).setTextColor(selected ? tab.onColor : tab.offColor);
		}
	}

	public int getCurrentTab() {
		return mCurrentTab;
	}

	/**
	 * Starts (or brings back) the tab's activity, places its window in mContentViewLayout and
	 * tells the delegate. An index outside the queued tabs changes nothing.
	 */
	public void setCurrentTab(int index) {
		if (index < 0 || index >= mTabs.size()) {
			return;
		}
		Window window = getLocalActivityManager().startActivity("tab" + index, mTabs.get(index).intent);
		View view = window.getDecorView();
		mContentViewLayout.removeAllViews();
		mContentViewLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		view.requestFocus();

		for (int i = 0; i < mTabs.size(); i++) {
			paintTab(i, i == index);
		}
		mCurrentTab = index;

		if (mDelegate != null) {
			mDelegate.onTabChanged(index);
		}
	}
}
