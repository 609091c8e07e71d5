/*
 * Provides a scroll view that can refuse to pass focus to its children. When the flag is set,
 * onRequestFocusInDescendants reports success without focusing anything, so no child takes focus
 * by itself. The flag comes from a styled attribute or from setPreventFocus.
 */
package com.cyrazo.androidtmobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.cyrazo.androidtmobile.R;

public class CoziScrollView extends ScrollView {
    private boolean mPreventFocus = false;

    public CoziScrollView(Context context, AttributeSet attrs){
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageLayout,
                0, 0);
        // The flag defaults to false when the attribute is absent.
        mPreventFocus = a.getBoolean(6, false);
    }

    public CoziScrollView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageLayout,
                0, 0);
        mPreventFocus = a.getBoolean(6, false);
    }

    public void setPreventFocus(boolean preventFocus){
        mPreventFocus = preventFocus;
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction,
                                                  Rect previouslyFocusedRect){
        return mPreventFocus ? true : super.onRequestFocusInDescendants(
                direction, previouslyFocusedRect);
    }


}
