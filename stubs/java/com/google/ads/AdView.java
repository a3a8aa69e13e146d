/*
 * Stand-in for the ad SDK's AdView (com.google.ads), which no registry serves. It fetches nothing:
 * it is a plain banner of the requested size that shows it is an ad, once loadAd is called.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View {
	private final AdSize mAdSize;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mLoaded = false;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		mAdSize = adSize;
		setContentDescription("Ad");
	}

	/**
	 * Ignores the request; the SDK's loadAd fetches an ad.
	 */
	public void loadAd(AdRequest adRequest) {
		mLoaded = true;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (mAdSize.width * density), widthMeasureSpec),
				resolveSize((int) (mAdSize.height * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!mLoaded) {
			return;
		}
		canvas.drawColor(Color.rgb(255, 214, 0));
		mPaint.setColor(Color.BLACK);
		mPaint.setTextSize(getHeight() / 2.5f);
		mPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("Ad", getWidth() / 2f, getHeight() / 2f + mPaint.getTextSize() / 3, mPaint);
	}
}
