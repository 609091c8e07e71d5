package com.cyrazo.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyrazo.android.R;

/**
 * List whose rows can be dragged to a new place by their grab handle (R.id.grab_handle, or the id
 * given by the grabber attribute). A copy of the row follows the finger; on release the
 * DropListener is told the row's old and new positions. Both are adapter positions: header rows
 * are not counted, and a drop past the last row lands on the last row.
 */
public class TouchListView extends EditableListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private final int mGrabberId;
	private final Paint mDragPaint = new Paint();
	private final int mDragBackground;

	// list position of the dragged row, or INVALID_POSITION when no drag is running
	private int mDragFrom = INVALID_POSITION;
	private Bitmap mDragBitmap;
	// finger y, and the finger's distance from the top of the dragged row
	private int mDragY;
	private int mDragOffset;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView);
		mGrabberId = a.getResourceId(R.styleable.TouchListView_grabber, R.id.grab_handle);
		mDragBackground = a.getColor(R.styleable.TouchListView_dragndrop_background, 0);
		a.recycle();
		// the copy of the row is drawn a little see-through
		mDragPaint.setAlpha(0xC0);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mDropListener != null && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mDragY = (int) ev.getY();
			scrollNearEdges();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			int from = mDragFrom;
			int to = getDropPosition((int) ev.getY());
			stopDrag();
			int first = getHeaderViewsCount();
			if (to != from) {
				mDropListener.drop(from - first, to - first);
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

	/**
	 * Starts a drag if (x, y) is on the grab handle of an adapter row.
	 */
	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION || position < getHeaderViewsCount() || position > getLastItemPosition()) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View grabber = row.findViewById(mGrabberId);
		if (grabber == null || grabber.getVisibility() != VISIBLE) {
			return false;
		}
		Rect hit = new Rect();
		grabber.getDrawingRect(hit);
		offsetDescendantRectToMyCoords(grabber, hit);
		if (!hit.contains(x, y)) {
			return false;
		}

		mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mDragBitmap);
		canvas.drawColor(mDragBackground);
		row.draw(canvas);
		mDragFrom = position;
		mDragY = y;
		mDragOffset = y - row.getTop();
		invalidate();
		return true;
	}

	private void stopDrag() {
		mDragFrom = INVALID_POSITION;
		if (mDragBitmap != null) {
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		invalidate();
	}

	/**
	 * The list position of the row under y, kept within the adapter rows: above the first row
	 * gives the first, below the last row (or on the footer) gives the last.
	 */
	private int getDropPosition(int y) {
		int position = pointToPosition(getWidth() / 2, y);
		if (position == INVALID_POSITION) {
			// above the rows, below them, or on a divider
			View firstChild = getChildAt(0);
			if (firstChild != null && y < firstChild.getTop()) {
				position = getFirstVisiblePosition();
			} else {
				position = pointToPosition(getWidth() / 2, y - getDividerHeight());
				if (position == INVALID_POSITION) {
					position = getLastVisiblePosition();
				}
			}
		}
		return Math.max(getHeaderViewsCount(), Math.min(position, getLastItemPosition()));
	}

	private int getLastItemPosition() {
		return getCount() - getFooterViewsCount() - 1;
	}

	/**
	 * Scrolls the list when the finger is in its top or bottom sixth, faster nearer the edge.
	 */
	private void scrollNearEdges() {
		int zone = getHeight() / 6;
		int dy = 0;
		if (mDragY < zone) {
			dy = -(zone - mDragY) / 2 - 1;
		} else if (mDragY > getHeight() - zone) {
			dy = (mDragY - (getHeight() - zone)) / 2 + 1;
		}
		if (dy != 0) {
			smoothScrollBy(dy, 0);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			int top = Math.max(0, Math.min(mDragY - mDragOffset, getHeight() - mDragBitmap.getHeight()));
			canvas.drawBitmap(mDragBitmap, 0, top, mDragPaint);
		}
	}
}
