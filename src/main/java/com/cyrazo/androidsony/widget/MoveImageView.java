/*
 * An ImageView whose whole drawing is shifted by an offset given to setPosition, which then
 * redraws. The canvas is translated before the image draws over an identity image matrix.
 */
package com.cyrazo.androidsony.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MoveImageView extends ImageView
{
	private float mPosX = 0;
	private float mPosY = 0;
	public MoveImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setImageMatrix(new Matrix());
	}
	
	public void setPosition(float xPos, float yPos)
	{
		mPosX = xPos;
		mPosY = yPos;
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		canvas.translate(mPosX, mPosY);
		super.onDraw(canvas);
	}
}
