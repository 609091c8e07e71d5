package com.cyrazo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List whose rows can be edited in place. When an inline edit box or the add-item footer takes
 * the keyboard, the list shrinks; setScrollPosition names the row that must stay visible after
 * that next size change.
 */
public class EditableListView extends ListView {
	private int mScrollPosition = INVALID_POSITION;

	public EditableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Remembers the list position (headers and footers counted) to bring into view when the list
	 * next changes size. A later call replaces an earlier one.
	 */
	public void setScrollPosition(int position) {
		mScrollPosition = position;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (mScrollPosition != INVALID_POSITION) {
			final int position = mScrollPosition;
			mScrollPosition = INVALID_POSITION;
			// Posted: the new size is applied by the layout pass that follows this call.
			post(new Runnable() {
				public void run() {
					if (position < getCount()
							&& (position < getFirstVisiblePosition() || position >= getLastVisiblePosition())) {
						setSelection(position);
					}
				}
			});
		}
	}
}
