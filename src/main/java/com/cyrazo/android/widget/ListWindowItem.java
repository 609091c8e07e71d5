/*
 * A table row that fills in its own child views: an icon image and a label. Each setter looks the
 * child up by id when it runs, so the row's layout must already hold those children. The label can
 * also carry a trailing drawable. Its default spacing is read once, in the constructor.
 */
package com.cyrazo.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrazo.android.R;

public class ListWindowItem extends TableRow {
    
    private int mDrawablePadding;
    
    public ListWindowItem(Context context, AttributeSet attr) {
        super(context, attr);
        // Converted to whole pixels once, so every one-argument setRightDrawable call reuses the
        // same gap.
        mDrawablePadding = context.getResources().getDimensionPixelOffset(R.dimen.menu_item_drawable_padding);
    }

    public void setImageDrawable(Drawable image) {
        ImageView imgView = (ImageView) findViewById(R.id.icon);
        // A null image hides the icon with GONE, so it takes no space, instead of leaving a blank
        // slot; a layout without an icon view is simply ignored.
        if (image != null && imgView != null) {
            imgView.setImageDrawable(image);
        }
        else if (imgView != null) {
            imgView.setVisibility(View.GONE);
        }
    }

    public void setText(String text) {
        TextView textView = (TextView) findViewById(R.id.list_item_label);
        textView.setText(text);
    }

    public void setTypeFace(Typeface typeFace) {
        TextView textView = (TextView) findViewById(R.id.list_item_label);
        textView.setTypeface(typeFace);
    }

    public void setRightDrawable(Drawable d) {
        setRightDrawable(d, mDrawablePadding);
    }

    public void setRightDrawable(Drawable d, int interiorPadding) {
        TextView textView = (TextView) findViewById(R.id.list_item_label);
        // The right padding is set to zero so the drawable sits at the label's trailing edge; the
        // left, top and bottom padding are kept.
        textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(),
                0, textView.getPaddingBottom());
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        textView.setCompoundDrawablePadding(interiorPadding);
    }
}
