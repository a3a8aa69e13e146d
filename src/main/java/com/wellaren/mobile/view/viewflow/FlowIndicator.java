/*
 * Lets an indicator follow a ViewFlow's scrolling and page switches.
 */
package com.wellaren.mobile.view.viewflow;

public interface FlowIndicator extends ViewFlow.ViewSwitchListener {
	void onScrolled(int h, int v, int oldh, int oldv);

	void setViewFlow(ViewFlow view);
}
