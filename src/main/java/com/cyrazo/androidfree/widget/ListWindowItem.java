/*
 * A table row for one list-window entry, which finds its icon and label children by id each time
 * they are set. The label's text, typeface and right-side drawable can be changed. The padding for
 * that drawable comes from a dimension resource read once in the constructor.
 */
package com.cyrazo.androidfree.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrazo.androidfree.R;

public class ListWindowItem extends TableRow
{
	private int mDrawablePadding;
	public ListWindowItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mDrawablePadding = context.getResources().getDimensionPixelOffset(R.dimen.menu_item_drawable_padding);
	}

	/**
	 * A null drawable hides the icon with GONE instead of clearing it. If the row has no icon
	 * child, nothing happens.
	 */
	public void setImageDrawable(Drawable drawable)
	{
		ImageView v = (ImageView) findViewById(R.id.icon);
		if(drawable != null && v != null)
		{
			v.setImageDrawable(drawable);
		}
		else if(v != null)
		{ 
			v.setVisibility(View.GONE);
		}
		
	}

	public void setText(String text)
	{
		((TextView) findViewById(R.id.list_item_label)).setText(text);
	}
	
	public void setTypeFace(Typeface tf){
		((TextView) findViewById(R.id.list_item_label)).setTypeface(tf);
	}

	public void setRightDrawable(Drawable drawable)
	{
		setRightDrawable(drawable, mDrawablePadding);
	}

	public void setRightDrawable(Drawable drawable, int padding)
	{
		TextView text = (TextView) findViewById(R.id.list_item_label);
		// Only the right padding is zeroed so the drawable sits against the edge; left, top and
		// bottom are kept.
		text.setPadding(text.getPaddingLeft(), text.getPaddingTop(), 0, text.getPaddingBottom());
		text.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
		text.setCompoundDrawablePadding(padding);
		
	}

}
