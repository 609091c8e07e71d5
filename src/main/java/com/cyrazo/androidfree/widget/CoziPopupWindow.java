/*
 * Builds a popup anchored to a view. The constructor inflates a centered or standard wrapper,
 * picks the background from the drop direction and the cobrand, and sets the popup's size, focus
 * and touch behavior. show() then places the popup below the anchor at the stored offsets.
 * Releasing Back closes it, delayedDismiss closes it after a wait on a Handler, and clicks that
 * reach the wrapper itself also close it.
 */
package com.cyrazo.androidfree.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.CobrandProvider;

// The base popup window class for all Cozi popups
@SuppressLint("ViewConstructor")
public class CoziPopupWindow extends AndroidPopupWindow implements KeyEvent.Callback
{
	public interface DelayedDismissible
	{
		public void delayedDismiss();
	}

	protected ViewGroup mContentView;
	protected final LayoutInflater mInflater;
	protected final Activity mContext;
	protected View mPView;
	private int mXOffset = 0;
	private int mYOffset = 0;
	
	public CoziPopupWindow(Activity context, View pView, boolean centered, boolean noShade, boolean isDropUp) {
		super(context, isDropUp);
		
		mPView = pView;
		mContext = context;
		mInflater = mContext.getLayoutInflater();

		int[] xy = new int[2];
		pView.getLocationInWindow(xy);
		
		// Inflate the content view
		final View contentWrap;
		if (centered) {
			contentWrap = mInflater.inflate(R.layout.popup_window_centered, null);
		} else {
			contentWrap = mInflater.inflate(R.layout.popup_window, null);
		}
		mContentView = (ViewGroup) contentWrap.findViewById(R.id.popup_content_wrap);
		
		CobrandProvider cobrandProvider = CobrandProvider.getInstance(context);
		if (isDropUp) {
			mContentView.setBackgroundResource(R.drawable.drop_down_up);
		}
		// Gray nav icons override the drop-up background set just above: a drop-up gets the gray
		// up drawable and anything else gets the plain gray one. Without gray icons, a drop-down
		// keeps the background from the inflated layout.
		if(cobrandProvider.useGrayNavIcons())
		{
			if (isDropUp) {
				mContentView.setBackgroundResource(R.drawable.drop_down_grey_up); 	
			} else {
				mContentView.setBackgroundResource(R.drawable.drop_down_grey); 	
			}
		}
		
		super.setContentView(contentWrap);
		
		final View decorView = mContext.getWindow().getDecorView();

		// Window Props
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// With noShade the width wraps the content. Otherwise the popup spans the decor view's
		// current width, which is 0 if the window has not been laid out yet.
		setWidth(noShade ? ViewGroup.LayoutParams.WRAP_CONTENT : decorView.getWidth());
		setBackgroundDrawable(new ColorDrawable(0)); // must have a bg for touch events to work
		// Focus lets the popup receive key events such as Back, and outside-touchable lets a touch
		// outside the popup close it.
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		
		contentWrap.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// click in margin of popup; dismiss
				CoziPopupWindow.this.dismiss();
			}
		});
	}

	/**
	 * The key callbacks other than onKeyUp report every event as unhandled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		return handled;
	}

	
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean handled = false;
		return handled;
	}

	
	public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
		boolean handled = false;
		return handled;
	}

	
	/**
	 * Only a Back release is consumed, and it closes the popup; every other key returns false.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			handled = true;
		}
		
		return handled;
	}

	public void delayedDismiss() {
		delayedDismiss(200); // Default timeout
	}
	
	/**
	 * The Handler binds to the calling thread's Looper, so this must be called on a thread that
	 * has one, normally the UI thread. dismiss then runs msDelay milliseconds later.
	 */
	public void delayedDismiss(long msDelay) {
		final Runnable r = new Runnable() {		
			public void run() {
				dismiss();
			}
		};

		Handler h = new Handler();
		h.postDelayed(r, msDelay);
	}

	private void onBackPressed() {
		this.dismiss();		
	}
	
	/**
	 * An update with -1 width and height only moves the shown popup back to the anchor and
	 * offsets, keeping its current size.
	 */
	public void show() {
		super.showAsDropDown(mPView, mXOffset, mYOffset);
		if (isShowing()) {
			this.update(mPView, mXOffset, mYOffset, -1, -1);
		}
	}
}
