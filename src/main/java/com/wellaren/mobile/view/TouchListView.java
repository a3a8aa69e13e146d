package com.wellaren.mobile.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.wellaren.mobile.R;

/**
 * A ListView whose rows can be dragged to a new place by their grab handle (the view whose id is
 * the grabber attribute, R.id.grabber by default). While a row is dragged a picture of it follows
 * the finger; on release the DropListener gets the row's old and new adapter positions and does
 * the move itself.
 */
public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private int mGrabberId;
	private int mDragBackground;
	private final Paint mDragPaint = new Paint();

	/**
	 * Picture of the dragged row; null while no drag runs.
	 */
	private Bitmap mDragBitmap;
	private int mFromPosition = INVALID_POSITION;
	private int mDragY;
	/**
	 * Where the finger holds the row, from the row's top.
	 */
	private int mDragOffset;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView, 0, 0);
		mGrabberId = a.getResourceId(R.styleable.TouchListView_grabber, R.id.grabber);
		mDragBackground = a.getColor(R.styleable.TouchListView_dragndrop_background, 0);
		a.recycle();
		mDragPaint.setAlpha(192);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION && position >= getHeaderViewsCount()
					&& position < getCount() - getFooterViewsCount()) {
				View row = getChildAt(position - getFirstVisiblePosition());
				if (row != null && isOnGrabber(row, x - row.getLeft(), y - row.getTop())) {
					startDrag(row, position, y);
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragBitmap == null) {
			return super.onTouchEvent(ev);
		}

		mDragY = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Near the top or bottom edge the list scrolls, so a row can be taken past the screen.
			int edge = getHeight() / 8;
			if (mDragY < edge) {
				smoothScrollBy(-mDragBitmap.getHeight() / 4, 0);
			} else if (mDragY > getHeight() - edge) {
				smoothScrollBy(mDragBitmap.getHeight() / 4, 0);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			int to = getDropPosition(mDragY);
			int from = mFromPosition;
			stopDrag();
			if (to != INVALID_POSITION && to != from) {
				mDropListener.drop(from - getHeaderViewsCount(), to - getHeaderViewsCount());
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffset, mDragPaint);
		}
	}

	private boolean isOnGrabber(View row, int x, int y) {
		View grabber = row.findViewById(mGrabberId);
		if (grabber == null || grabber.getVisibility() != View.VISIBLE) {
			return false;
		}
		// The grabber's place in the row, summed up through the views between them.
		int left = 0;
		int top = 0;
		for (View v = grabber; v != row; v = (View) v.getParent()) {
			left += v.getLeft();
			top += v.getTop();
		}
		return x >= left && x < left + grabber.getWidth() && y >= top && y < top + grabber.getHeight();
	}

	private void startDrag(View row, int position, int y) {
		mDragBitmap = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mDragBitmap);
		canvas.drawColor(mDragBackground);
		row.draw(canvas);
		mFromPosition = position;
		mDragY = y;
		mDragOffset = y - row.getTop();
		invalidate();
	}

	private void stopDrag() {
		mDragBitmap = null;
		mFromPosition = INVALID_POSITION;
		invalidate();
	}

	/**
	 * The row under the finger; above the first row or below the last one it is that row. Header
	 * and footer rows are never a target.
	 */
	private int getDropPosition(int y) {
		int position = pointToPosition(getWidth() / 2, y);
		if (position == INVALID_POSITION && getChildCount() > 0) {
			position = y < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
		}
		if (position == INVALID_POSITION) {
			return INVALID_POSITION;
		}
		int first = getHeaderViewsCount();
		int last = getCount() - getFooterViewsCount() - 1;
		return Math.max(first, Math.min(last, position));
	}
}
