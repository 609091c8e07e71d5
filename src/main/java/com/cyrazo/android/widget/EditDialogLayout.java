package com.cyrazo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Root (R.id.edit_dialog) of an edit dialog's layout. The dialog is drawn over its form row; each
 * time the dialog changes size (opening, accordion options, the keyboard) the row behind it is
 * made at least as tall, so the form below the row moves down out from under the dialog.
 * EditDialog sets the row's minimum height back to 0 on dismiss.
 */
public class EditDialogLayout extends RelativeLayout {
	private ViewGroup mAdjustView;

	public EditDialogLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdjustView(ViewGroup adjustView) {
		mAdjustView = adjustView;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (mAdjustView != null) {
			mAdjustView.setMinimumHeight(h);
			mAdjustView.requestLayout();
		}
	}
}
