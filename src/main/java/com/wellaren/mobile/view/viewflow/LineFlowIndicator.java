/*
 * Draws a track across the whole view and a fixed-width thumb that slides along it as a ViewFlow
 * scrolls sideways. setViewFlow must be called before onScrolled, because onScrolled reads the
 * flow's width. onScrolled stores the scroll position and asks for a redraw, and onDraw then maps
 * that position onto the track.
 */
package com.wellaren.mobile.view.viewflow;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class LineFlowIndicator extends View implements FlowIndicator {

	private ViewFlow mViewFlow;

	private final Paint mPaintBackground = new Paint();
	private final Paint mPaintScrollBar = new Paint();
	
	private int mCurrentScroll = 0;

	/**
	 * Width of the ViewFlow, which is one page of scroll. While it is zero the thumb stays at the
	 * left edge.
	 */
	private int mFlowWidth = 0;

	public LineFlowIndicator(Context context) {
		super(context);
		initColors(0xFFFFFFFF, 0xFFFFFFFF);
	}

	public LineFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Views inflated from layout start with a red thumb on a grey track. The code-only
		// constructor uses white for both.
		initColors(0xFFDD4B39, 0xFF626262);
	}

	public void onScrolled(int h, int v, int oldh, int oldv) {
		mCurrentScroll = h;
		// Read again on every scroll because getWidth is zero before the flow has been laid out.
		mFlowWidth = mViewFlow.getWidth();
		invalidate();
	}

	public void onSwitched(View view, int position) {
	}

	public void setColors(int scrollbar, int background) {
		mPaintBackground.setColor(background);
		mPaintScrollBar.setColor(scrollbar);
	}

	public void setFillColor(int color) {
		mPaintScrollBar.setColor(color);
		invalidate();
	}

	public void setStrokeColor(int color) {
		mPaintBackground.setColor(color);
		invalidate();
	}

	public void setViewFlow(ViewFlow view) {
		mViewFlow = view;
		mFlowWidth = mViewFlow.getWidth();
		invalidate();
	}

	private void initColors(int scrollbar, int background) {
		mPaintBackground
				.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
		mPaintBackground.setColor(background);
		mPaintScrollBar.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
		mPaintScrollBar.setColor(scrollbar);
	}

	private int measureHeight(int measureSpec) {
		return MeasureSpec.getSize(measureSpec);
	}

	private int measureWidth(int measureSpec) {
		return MeasureSpec.getSize(measureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Falls back to three pages when no flow is attached.
		int count = 3;

		if (mViewFlow != null) {
			count = mViewFlow.getViewsCount();
		}

	      Resources r = getResources();
	      // The thumb is always 50dp wide, converted to pixels for the screen density.
	      int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());

		mPaintBackground.setStrokeWidth(this.getHeight());
		mPaintBackground.setStyle(Paint.Style.FILL_AND_STROKE);
		Rect back = new Rect();
		back.left = 0;
		back.top = 0;
		back.right = this.getWidth();
		back.bottom = this.getHeight();
		canvas.drawRect(back, mPaintBackground);

		float offset = 0;
		
		// With one page or an unknown flow width the formula would divide by zero, so the thumb
		// stays at offset 0.
		if (mFlowWidth != 0 && count != 1) {
			// Each page of scroll moves the thumb by an equal share of the free track. For
			// example, a 500px view, a 100px thumb, 5 pages and a 400px flow scrolled 800px give
			// (400/4)*2 = 200, so the thumb spans 200 to 300.
			offset = ((float)(this.getWidth() - width) / (count - 1)) * ((float)mCurrentScroll / mFlowWidth);
		}

		mPaintScrollBar.setStrokeWidth(this.getHeight());
		mPaintScrollBar.setStyle(Paint.Style.FILL_AND_STROKE);
		Rect scroll = new Rect();
		scroll.left = (int)offset;
		scroll.top = 0;
		scroll.right = (int)(width + offset);
		scroll.bottom = this.getHeight();
		canvas.drawRect(scroll, mPaintScrollBar);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);

		// Both sizes are taken straight from the specs whatever their mode, so the indicator fills
		// what the parent offers.
		setMeasuredDimension(width, height);
	}

}
