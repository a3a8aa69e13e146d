package com.wellaren.mobile.view.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.wellaren.mobile.R;

/**
 * A dialog to pick a colour: touching the ring of hues sets the colour shown in its centre, and
 * touching the centre hands that colour to the listener. "Transparent" hands over 0 (no colour),
 * "Cancel" closes without a choice.
 */
public class ColorPicker extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private OnColorChangedListener mListener;
	private int mInitialColor;

	public ColorPicker(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_picker);
		setTitle(R.string.color);

		ColorWheelView wheel = (ColorWheelView) findViewById(R.id.colorpicker);
		wheel.mPicker = this;
		wheel.mCenterPaint.setColor(mInitialColor);

		findViewById(R.id.colorpicker_transparent).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pick(0);
			}
		});
		findViewById(R.id.colorpicker_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private void pick(int color) {
		mListener.colorChanged(color);
		dismiss();
	}

	/**
	 * The ring of hues with the chosen colour in its centre.
	 */
	public static class ColorWheelView extends View {
		// Hues in the order the sweep gradient draws them, clockwise from the right.
		private static final int[] HUES = { 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000 };

		private ColorPicker mPicker;
		private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final int mSize;

		public ColorWheelView(Context context, AttributeSet attrs) {
			super(context, attrs);
			mSize = (int) (200 * context.getResources().getDisplayMetrics().density);
			mRingPaint.setShader(new SweepGradient(0, 0, HUES, null));
			mRingPaint.setStyle(Paint.Style.STROKE);
			mRingPaint.setStrokeWidth(mSize / 6f);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(mSize, mSize);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float radius = (mSize - mRingPaint.getStrokeWidth()) / 2;
			canvas.translate(mSize / 2f, mSize / 2f);
			canvas.drawCircle(0, 0, radius, mRingPaint);
			canvas.drawCircle(0, 0, getCenterRadius(), mCenterPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX() - mSize / 2f;
			float y = event.getY() - mSize / 2f;
			boolean inCenter = Math.sqrt(x * x + y * y) <= getCenterRadius();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (!inCenter) {
					float unit = (float) (Math.atan2(y, x) / (2 * Math.PI));
					if (unit < 0) {
						unit += 1;
					}
					mCenterPaint.setColor(hueAt(unit));
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (inCenter && mPicker != null) {
					mPicker.pick(mCenterPaint.getColor());
				}
				break;
			default:
				break;
			}
			return true;
		}

		private float getCenterRadius() {
			return mSize / 6f;
		}

		/**
		 * The colour that the ring shows at a fraction (0..1) of the way round.
		 */
		private static int hueAt(float unit) {
			float p = unit * (HUES.length - 1);
			int i = Math.min((int) p, HUES.length - 2);
			float f = p - i;
			int c0 = HUES[i];
			int c1 = HUES[i + 1];
			return Color.rgb(Math.round(Color.red(c0) + (Color.red(c1) - Color.red(c0)) * f),
					Math.round(Color.green(c0) + (Color.green(c1) - Color.green(c0)) * f),
					Math.round(Color.blue(c0) + (Color.blue(c1) - Color.blue(c0)) * f));
		}
	}
}
