/*
 * A ScrollView that can refuse to hand initial focus to its children. The switch comes from a
 * boolean in the PageLayout styled attributes or can be set later with setPreventFocus.
 */
package com.cyrazo.androidfree.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.cyrazo.androidfree.R;

public class CoziScrollView extends ScrollView
{
	private boolean mPreventFocus = false;
	
	public CoziScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.PageLayout, 0, 0);
		// Reads the boolean at index 6 of the PageLayout attributes, false when the attribute is
		// absent. The other constructor does the same.
		mPreventFocus = a.getBoolean(6, false);
	}
	
	public CoziScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.PageLayout, 0, 0);
		mPreventFocus = a.getBoolean(6, false);
	}
	
	public void setPreventFocus(boolean preventFocus) {
		mPreventFocus = preventFocus;
	}

	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
		// Report focus as handled so no descendant takes it
		return mPreventFocus ? true : super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
	}
	
	
}
