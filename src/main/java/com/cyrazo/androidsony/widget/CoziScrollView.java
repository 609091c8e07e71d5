/*
 * A ScrollView that refuses to pass focus requests on to its children when its flag is set, either
 * from the layout attribute or by setPreventFocus.
 */
package com.cyrazo.androidsony.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.cyrazo.androidsony.R;

/**
 * 
 * A ScrollView that can be set to keep its descendants from taking focus.
 * 
 */
public class CoziScrollView extends ScrollView
{
    private boolean mPreventFocus = false;

    public CoziScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PageLayout, 0, 0);

        // Reads entry 6 of the PageLayout styleable, falling back to false when the attribute is
        // absent.
        mPreventFocus = typedArray.getBoolean(6, false);
    }

    public CoziScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PageLayout, 0, 0);

        mPreventFocus = typedArray.getBoolean(6, false);
    }

    public void setPreventFocus(final boolean preventFocus)
    {
        mPreventFocus = preventFocus;
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect)
    {
        // Returning true reports focus as handled, so no descendant is asked to take it; otherwise
        // the normal ScrollView search runs.
        return mPreventFocus ? true : super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }
}
