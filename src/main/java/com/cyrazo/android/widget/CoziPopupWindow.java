/*
 * Builds a dropdown popup anchored to a given view. The constructor inflates a centered or plain
 * wrapper layout, picks a background drawable for the drop-up and gray-icon variants, and sets
 * size, transparency, focus and touch handling; show() then places it against the anchor. The
 * inner container of the wrapper is kept in the protected mContentView. Tapping the wrapper,
 * pressing Back, or calling delayedDismiss closes the popup.
 */
package com.cyrazo.android.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrazo.android.R;
import com.cyrazo.android.data.CobrandProvider;

@SuppressLint("ViewConstructor")
public class CoziPopupWindow extends AndroidPopupWindow implements KeyEvent.Callback{
	/**
	 * Offsets passed to both showAsDropDown and update in show(); nothing in this class changes
	 * them from 0.
	 */
	private int mXOffset = 0;
	private int mYOffset = 0;
	
	protected final Activity mContext;
	protected final LayoutInflater mInflater;
	protected ViewGroup mContentView;
	protected View mPView;
	
	// implemented by objects that can be dismissed after a short delay
	public interface DelayedDismissible {
		void delayedDismiss();
	}
	
	// create an empty popup given context and view to anchor to
	public CoziPopupWindow(Activity context, View pView, boolean centered, boolean noShade, boolean isDropUp) {
		super(context, isDropUp);
		
		mPView = pView;
		mContext = context;
		mInflater = mContext.getLayoutInflater();
		
		// get anchoring coordinates
		int[] xy = new int[2];
		pView.getLocationInWindow(xy);
		
	    View contentWrap = null;
		if (centered) {
		    contentWrap = mInflater.inflate(R.layout.popup_window_centered, null);
		} else {
            contentWrap = mInflater.inflate(R.layout.popup_window, null);
		}
		
		// Both wrapper layouts are expected to hold a view with id popup_content_wrap, since the
		// background calls below use the result directly.
		mContentView = (ViewGroup)contentWrap.findViewById(R.id.popup_content_wrap);
		
		CobrandProvider cobrandProvider = CobrandProvider.getInstance(context);
		
		if (isDropUp) {
		    mContentView.setBackgroundResource(R.drawable.drop_down_up);
		}
		
		// The gray-icon check runs after the drop-up check so its drawable replaces drop_down_up;
		// e.g. with isDropUp true and gray icons the result is drop_down_grey_up.
		if (cobrandProvider.useGrayNavIcons()) {
		    if (isDropUp) {
		        mContentView.setBackgroundResource(R.drawable.drop_down_grey_up);
		    } else {
			    mContentView.setBackgroundResource(R.drawable.drop_down_grey);
		    }
		}
		
		// The outer wrapper, not mContentView, becomes the popup's content, so taps on the wrapper
		// around the inner content reach the dismiss listener below.
		super.setContentView(contentWrap);
		
		// if there is no overlay, constrain size
		View decorView = mContext.getWindow().getDecorView();
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// With noShade the popup wraps its content; otherwise it takes the decor view's width,
		// read once here when the popup is built.
		setWidth(noShade ? ViewGroup.LayoutParams.WRAP_CONTENT : decorView.getWidth());
		setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);

		contentWrap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only Back on key-up is consumed and dismisses the popup; other keys, and all key-down,
		// long-press and multiple events, return false so they pass on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		
		return false;
	}

	
	// delay dismissal briefly
	public void delayedDismiss() {
		delayedDismiss(200);
	}
	
	public void delayedDismiss(long msDelay) {
		Runnable runnable = new Runnable() {
			public void run() {
			    dismiss();
			} 
		};
		// new Handler() binds to the calling thread's Looper, so this needs a thread that has one;
		// dismiss then runs on that thread after msDelay milliseconds.
		Handler handler = new Handler();
		handler.postDelayed(runnable, msDelay);
	}


	// dismiss popup
	private void onBackPressed() {
		dismiss();
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
		return false;
	}
	
	public void show() {
		super.showAsDropDown(mPView, mXOffset, mYOffset);
		
		// If the popup is showing, update re-applies the same anchor and offsets; -1 for width and
		// height keeps the current size.
		if (isShowing()) {
			update(mPView, mXOffset, mYOffset, -1, -1);
		}
	}
}
