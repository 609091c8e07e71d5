/*
 * A table row used as a list or menu entry. It fills child views found by id: an icon, a text
 * label, and an optional drawable at the label's right end. The gap before that drawable is a
 * padding read from resources once, when the row is constructed.
 */
package com.cyrazo.androidsony.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrazo.androidsony.R;

public class ListWindowItem extends TableRow
{
	private int mDrawablePadding;
	public ListWindowItem(Context context, AttributeSet attrs) {
		super(context, attrs);	
		mDrawablePadding = context.getResources().getDimensionPixelOffset(R.dimen.menu_item_drawable_padding);
	}
	
    /**
     * A null drawable hides the icon with GONE so the label can take its space. If the row has no
     * icon view, nothing happens.
     */
    public void setImageDrawable(Drawable drawable){
    	ImageView v = (ImageView) findViewById(R.id.icon);
    	if(drawable != null && v != null)
    		v.setImageDrawable(drawable);
    	else if(v != null) 
    		v.setVisibility(View.GONE);
    }
    
    public void setText(String text){
    	((TextView)findViewById(R.id.list_item_label)).setText(text);
    }
    
    public void setTypeFace(Typeface tf){
    	((TextView)findViewById(R.id.list_item_label)).setTypeface(tf);
    }
    
    /**
     * Uses the dimension read in the constructor as the gap between the label text and the
     * drawable.
     */
    public void setRightDrawable(Drawable drawable) {
    	setRightDrawable(drawable, mDrawablePadding);
    }
    
    public void setRightDrawable(Drawable drawable, int padding) {
    	TextView text = (TextView)findViewById(R.id.list_item_label);
    	// Make the right side fill off the available space.
    	text.setPadding(text.getPaddingLeft(), text.getPaddingTop(), 0, text.getPaddingBottom());
    	text.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    	// The gap is measured from the text to the drawable. The right padding cleared above no
    	// longer pushes the drawable inward.
    	text.setCompoundDrawablePadding(padding);
    	
    }

}
