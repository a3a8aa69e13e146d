package com.wellaren.mobile.view.scrollview;

/**
 * Told of every scroll of an ObservableScrollView.
 */
public interface OnScrollViewListener {
	void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
