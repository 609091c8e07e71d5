/*
 * Popup menu built on CoziPopupWindow, whose rows are appended to the popup_content_wrap group
 * inside the content view. The resource-based addItem overloads resolve drawables and strings and
 * funnel into the six-argument addItem. That method inflates mItemLayoutId as a ListWindowItem,
 * fills it in and appends it. Rules come from a separate layout. When the cobrand uses gray nav
 * icons, item and rule backgrounds switch to gray variants. setItemLayoutId affects only items
 * added after it is called.
 */
package com.cyrazo.androidfree.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.CobrandProvider;

@SuppressLint("ViewConstructor")
public class ListWindow extends CoziPopupWindow {
	private ViewGroup mItemWrap;
	/**
	 * The layout must inflate to a ListWindowItem, since addItem casts it.
	 */
	private int mItemLayoutId = R.layout.list_window_item;
	private Context mContext;

	public ListWindow(Activity context, View pView, boolean centered, boolean noShade, boolean isDropUp) {
		super(context, pView, centered, noShade, isDropUp);
		// Centered popups make the content span the full width while its height wraps.
		if (centered) {
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mContentView.setLayoutParams(p);
		}
		mItemWrap = (ViewGroup) mContentView.findViewById(R.id.popup_content_wrap);
		this.mContext = context;
	}

	public void setItemLayoutId(int layoutId) {
		mItemLayoutId = layoutId;
	}

	public ViewGroup getListItemRoot() {
		return mItemWrap;
	}

	public void addItem(View view) {
		mItemWrap.addView(view);
	}

	public void addOrangeRule() {
		addRule(R.layout.horizontal_rule);
	}

	private void addRule(int layoutId) {
		// Inflating with attachToRoot true returns mItemWrap itself, so the lookup below searches
		// the whole item list and the gray background lands on the wrap.
		View rule = mInflater.inflate(layoutId, mItemWrap, true);

    	CobrandProvider cobrandProvider = CobrandProvider.getInstance(mContext);
    	if (cobrandProvider.useGrayNavIcons()) {
    		rule.findViewById(R.id.horiz_rule).setBackgroundColor(mContext.getResources().getColor(R.color.grey_rule));
    		rule.setBackgroundResource(R.drawable.drop_down_grey);    		
    	}
	}
	
	public void addItem(Drawable drawable, String text,
			View.OnClickListener listener, View.OnKeyListener keyListener, Typeface typeface, Drawable rightDrawable) {
		// Inflated unattached so the wrap supplies layout params, then appended as the last row.
		ListWindowItem view = (ListWindowItem) mInflater.inflate(mItemLayoutId, mItemWrap, false);

    	CobrandProvider cobrandProvider = CobrandProvider.getInstance(mContext);
    	if (cobrandProvider.useGrayNavIcons()) {
    		view.setBackgroundResource(R.drawable.menu_btn_gray);    		
    	}
		view.setImageDrawable(drawable);
		view.setText(text);
		view.setTypeFace(typeface);
		view.setOnClickListener(listener);

		// The key listener and right drawable are optional; null leaves the item's defaults.
		if (keyListener != null)
			view.setOnKeyListener(keyListener);
		if (rightDrawable != null) {
			view.setRightDrawable(rightDrawable);			
		}
		mItemWrap.addView(view);
	}

	/**
	 * The shorter overloads pass the default typeface, no key listener and no right drawable,
	 * except where a right drawable is given.
	 */
	public void addItem(int drawable, String text, View.OnClickListener listener) {
		addItem(mContext.getResources().getDrawable(drawable), 
				text,
				listener, null, Typeface.DEFAULT, null);
	}
	public void addItem(int resourceId, View.OnClickListener listener) {
		addItem(null, 
				mContext.getResources().getText(resourceId).toString(),
				listener, null, Typeface.DEFAULT, null);
	}	
	public void addItem(int resourceId, View.OnClickListener listener, int rightDrawable) {
		addItem(null, mContext.getResources().getText(resourceId).toString(),
				listener, null, Typeface.DEFAULT, mContext.getResources().getDrawable(rightDrawable));
	}
	public void addItem(int drawable, int resourceId, View.OnClickListener listener) {
		addItem(mContext.getResources().getDrawable(drawable),
				mContext.getResources().getText(resourceId).toString(),  
				listener, null, Typeface.DEFAULT, null);
	}
	
	public void addItem(String text, View.OnClickListener listener, View.OnKeyListener keyListener, Typeface typeface) {
		addItem(null,text,listener, keyListener, typeface, null);
	}
}
