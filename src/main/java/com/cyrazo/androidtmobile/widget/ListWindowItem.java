/*
 * A table row that serves as one labelled list entry, filling child views already inflated into
 * it: a label, an optional icon, and an optional drawable to the right of the label. Every setter
 * looks its child up by id on each call, so children must exist before any setter runs.
 */
package com.cyrazo.androidtmobile.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;

public class ListWindowItem extends TableRow {
    private int mDrawablePadding;

    public ListWindowItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read once here and used as the gap for the one-argument setRightDrawable.
        mDrawablePadding = context.getResources().getDimensionPixelOffset(R.dimen.menu_item_drawable_padding);

    }

    public void setImageDrawable(Drawable img) {
        ImageView v = (ImageView) findViewById(R.id.icon);

        // A null image hides the icon with GONE, so it takes no room; a row with no icon view is
        // left unchanged.
        if (img != null && v != null) {
            v.setImageDrawable(img);
        } else if (v != null) {
            v.setVisibility(ImageView.GONE);
        }
    }

    public void setText(String text) {
        ((TextView) findViewById(R.id.list_item_label)).setText(text);
    }

    public void setTypeFace(Typeface typeFace) {
        ((TextView) findViewById(R.id.list_item_label)).setTypeface(typeFace);
    }

    public void setRightDrawable(Drawable drawable) {
        setRightDrawable(drawable, mDrawablePadding);
    }

    public void setRightDrawable(Drawable drawable, int padding) {
        TextView text = (TextView) findViewById(R.id.list_item_label);

        // Only the right padding is zeroed so the drawable sits at the label's edge; the other
        // three paddings are kept.
        text.setPadding(text.getPaddingLeft(), text.getPaddingTop(), 0, text.getPaddingBottom());

        text.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        text.setCompoundDrawablePadding(padding);
    }

}
