/*
 * Builds a popup list inside a CoziPopupWindow, appending item views and divider rules to the
 * popup_content_wrap container in call order. Each addItem overload resolves resource ids through
 * the stored context and passes on to the six-argument version. That version inflates the current
 * item layout as a ListWindowItem and applies the cobrand's gray styling when it is enabled.
 */
package com.cyrazo.android.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyrazo.android.R;
import com.cyrazo.android.data.CobrandProvider;

@SuppressLint("ViewConstructor")
public class ListWindow extends CoziPopupWindow {

	private int mItemLayoutId = R.layout.list_window_item;
	private ViewGroup mItemWrap;
	private Context mContext;

	public ListWindow(Activity context, View pView, boolean centerV,
			boolean noBG, boolean dropUp) {
		super(context, pView, centerV, noBG, dropUp);

		// With vertical centering, the content view spans the full width and wraps its height.
		if (centerV) {
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			mContentView.setLayoutParams(p);
		}
		mItemWrap = (ViewGroup) mContentView
				.findViewById(R.id.popup_content_wrap);

		mContext = context;
	}

	/**
	 * Affects only items added after the call; the layout's root must be a ListWindowItem, since
	 * addItem casts to it.
	 */
	public void setItemLayoutId(int itemLayoutId) {
		mItemLayoutId = itemLayoutId;
	}

	public ViewGroup getListItemRoot() {
		return mItemWrap;
	}

	public void addItem(View v) {
		mItemWrap.addView(v);
	}

	public void addOrangeRule() {
		addRule(R.layout.horizontal_rule);
	}

	private void addRule(int layoutId) {
		// With attachToRoot true, the rule is added to mItemWrap at once and inflate returns
		// mItemWrap, so the lookup and background below act on the wrap.
		View rule = mInflater.inflate(layoutId, mItemWrap, true);
		CobrandProvider cobrandProvider = CobrandProvider
				.getInstance(mContext);
		if (cobrandProvider.useGrayNavIcons()) {
			rule.findViewById(R.id.horiz_rule).setBackgroundColor(
					mContext.getResources().getColor(R.color.grey_rule));
			rule.setBackgroundResource(R.drawable.drop_down_grey);
		}

	}

	public void addItem(Drawable icon, String text, View.OnClickListener cl,
			View.OnKeyListener key, Typeface ts, Drawable right) {
		// Inflated with attachToRoot false, so the returned view is the item itself and is fully
		// set up before addView.
		ListWindowItem view = (ListWindowItem) mInflater.inflate(
				mItemLayoutId, mItemWrap, false);
		CobrandProvider cobrandProvider = CobrandProvider
				.getInstance(mContext);
		if (cobrandProvider.useGrayNavIcons()) {
			view.setBackgroundResource(R.drawable.menu_btn_gray);
		}
		view.setImageDrawable(icon);
		view.setText(text);
		view.setTypeFace(ts);
		view.setOnClickListener(cl);
		// The key listener and right drawable are optional and skipped when null; icon and
		// typeface are passed through as given.
		if (key != null) {
			view.setOnKeyListener(key);
		}
		if (right != null) {
			view.setRightDrawable(right);
		}

		mItemWrap.addView(view);
	}

	public void addItem(int iconId, String text, View.OnClickListener cl) {
		addItem(mContext.getResources().getDrawable(iconId), text, cl, null,
				Typeface.DEFAULT, null);
	}

	public void addItem(int textId, View.OnClickListener cl) {
		addItem(null, mContext.getResources().getText(textId).toString(), cl,
				null, Typeface.DEFAULT, null);
	}

	/**
	 * right is a drawable resource id shown on the item's right side.
	 */
	public void addItem(int textId, View.OnClickListener cl, int right) {
		addItem(null, mContext.getResources().getText(textId).toString(), cl,
				null, Typeface.DEFAULT, mContext.getResources().getDrawable(
						right));
	}

	public void addItem(int iconId, int textId, View.OnClickListener cl) {
		addItem(mContext.getResources().getDrawable(iconId), mContext
				.getResources().getText(textId).toString(), cl, null,
				Typeface.DEFAULT, null);
	}

	public void addItem(String text, View.OnClickListener cl,
			View.OnKeyListener key, Typeface ts) {
		addItem(null, text, cl, key, ts, null);
	}
}
