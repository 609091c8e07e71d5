/*
 * An ImageView whose drawing is shifted by an offset: setPosition stores the offset, and onDraw
 * translates the canvas before normal drawing.
 */
package com.cyrazo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MoveImageView extends ImageView {
    
    private float mPosX = 0.0f;
    private float mPosY = 0.0f;
    
    public MoveImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageMatrix(new Matrix());
    }
    
    public void setPosition(float posX, float posY) {
        mPosX = posX;
        mPosY = posY;
        // Triggers a redraw so the new offset is used.
        invalidate();
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        canvas.translate(mPosX, mPosY);
        super.onDraw(canvas);
    }
}
