/*
 * Draws its image moved by an offset set through setPosition, by translating the canvas before
 * normal ImageView drawing.
 */
package com.cyrazo.androidtmobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MoveImageView extends ImageView
{
    private float mPosX = 0;
    private float mPosY = 0;

    public MoveImageView(Context context, AttributeSet ats)
    {
        super(context, ats);
        setImageMatrix(new Matrix());
    }

    public void setPosition(float x, float y)
    {
        mPosX = x;
        mPosY = y;
        // Invalidating makes onDraw run again with the new offset.
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // The translation comes before super.onDraw so everything the ImageView draws is shifted.
        canvas.translate(mPosX, mPosY);
        super.onDraw(canvas);
    }
}
