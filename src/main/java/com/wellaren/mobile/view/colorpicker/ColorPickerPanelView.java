package com.wellaren.mobile.view.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A framed swatch that shows one colour. Colour 0 means none: the swatch is then empty and
 * crossed out.
 */
public class ColorPickerPanelView extends View {
	private int mColor;
	private final Paint mBorderPaint = new Paint();
	private final Paint mColorPaint = new Paint();

	public ColorPickerPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBorderPaint.setColor(Color.GRAY);
		mBorderPaint.setStrokeWidth(2);
	}

	public void setColor(int color) {
		mColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		canvas.drawRect(0, 0, w, h, mBorderPaint);
		if (mColor == 0) {
			mColorPaint.setColor(Color.WHITE);
			canvas.drawRect(2, 2, w - 2, h - 2, mColorPaint);
			canvas.drawLine(2, h - 2, w - 2, 2, mBorderPaint);
		} else {
			mColorPaint.setColor(mColor);
			canvas.drawRect(2, 2, w - 2, h - 2, mColorPaint);
		}
	}
}
