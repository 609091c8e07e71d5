package com.cyrazo.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

/**
 * PopupWindow whose drop-down placement can be turned upward: with isDropUp, showAsDropDown and
 * the anchored update put the popup's bottom at the anchor's top instead of its top at the
 * anchor's bottom. The offsets apply as usual on top of that.
 */
public class AndroidPopupWindow extends PopupWindow {
	private final boolean mIsDropUp;

	public AndroidPopupWindow(Context context, boolean isDropUp) {
		super(context);
		mIsDropUp = isDropUp;
	}

	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff) {
		super.showAsDropDown(anchor, xoff, getDropUpOffset(anchor, yoff));
	}

	@Override
	public void update(View anchor, int xoff, int yoff, int width, int height) {
		super.update(anchor, xoff, getDropUpOffset(anchor, yoff), width, height);
	}

	/**
	 * The y offset, moved up by the anchor's and the popup's heights when dropping up. A popup
	 * that wraps its content is measured for this against the anchor's window width.
	 */
	private int getDropUpOffset(View anchor, int yoff) {
		if (!mIsDropUp) {
			return yoff;
		}
		int height = getHeight();
		if (height <= 0) {
			View content = getContentView();
			int width = getWidth();
			int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
					: View.MeasureSpec.makeMeasureSpec(anchor.getRootView().getWidth(), View.MeasureSpec.AT_MOST);
			content.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height = content.getMeasuredHeight();
		}
		return yoff - anchor.getHeight() - height;
	}
}
