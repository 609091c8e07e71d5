/*
 * ScrollView that can stop focus from moving into its children, so filling it with content does
 * not focus a child field. The flag starts from a layout attribute and can be changed with
 * setPreventFocus.
 */
package com.cyrazo.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.cyrazo.android.R;

public class CoziScrollView extends ScrollView {
    // flag for disabling auto-keyboard on populate
    private boolean mPreventFocus = false;

    public CoziScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PageLayout, 0, 0);
        // Index 6 is a position in the PageLayout styleable array, so reordering that styleable's
        // attributes changes which one is read here; the default is false.
        mPreventFocus = typedArray.getBoolean(6, false);
    }

    public CoziScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PageLayout, 0, 0);
        mPreventFocus = typedArray.getBoolean(6, false);
    }

    public void setPreventFocus(boolean preventFocus) {
        mPreventFocus = preventFocus;
    }
    
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Workaround for controlling focus
        
        if (mPreventFocus) {
            // Returning true reports focus as handled, so no descendant gets focus; otherwise the
            // normal descendant search runs.
            return true;
        }
            
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }
}
