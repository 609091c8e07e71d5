/*
 * A popup window whose items and separator rules are stacked in a single content group, in the
 * order they are added. The full six-argument addItem inflates a ListWindowItem from
 * mItemLayoutId, fills in icon, text, typeface, listeners and an optional right drawable, then
 * appends it. The other overloads turn resource ids into drawables or strings and call it with the
 * default typeface. When the cobrand uses gray nav icons, items and rules get gray backgrounds.
 */
package com.cyrazo.androidtmobile.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.CobrandProvider;

@SuppressLint("ViewConstructor") public class ListWindow extends CoziPopupWindow {

    private ViewGroup mItemWrap;
    /**
     * Default item layout. Any replacement must inflate to a ListWindowItem, because addItem casts
     * the result.
     */
    private int mItemLayoutId = R.layout.list_window_item;
    
    private Context mContext;
    
    public ListWindow(Activity c, View pView, boolean center, boolean noShade, boolean isDropUp) {
        super(c, pView, center, noShade, isDropUp);
        // Centred windows span the full width and wrap their height.
        if (center) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mContentView.setLayoutParams(lp);
        }
        
        // Every item and rule added later goes into this group.
        mItemWrap = (ViewGroup) mContentView.findViewById(R.id.popup_content_wrap);
        
        mContext = c;
    }
    
    /**
     * Affects only items added after the call.
     */
    public void setItemLayoutId(int resource) {
        mItemLayoutId = resource;
    }
    
    public ViewGroup getListItemRoot() {
        return mItemWrap;
    }
    
    public void addItem(View item) {
        mItemWrap.addView(item);
    }
    
    public void addOrangeRule() {
        addRule(R.layout.horizontal_rule);
    }
    
    private void addRule(int ruleId) {
    	// With attachToRoot true the rule is attached to the wrap during inflation, so no separate
    	// addView follows.
    	View line = mInflater.inflate(ruleId, mItemWrap, true);

        CobrandProvider cb = CobrandProvider.getInstance(mContext);
        if (cb.useGrayNavIcons()) {
        	line.findViewById(R.id.horiz_rule).setBackgroundColor(mContext.getResources().getColor(R.color.grey_rule));
        	line.setBackgroundResource(R.drawable.drop_down_grey);
        }
    }
    
    public void addItem(Drawable dr, String text, View.OnClickListener l, View.OnKeyListener kl, Typeface type, Drawable rightRt) {
    	// Inflated without attaching so it can be configured first; it is appended at the end.
    	ListWindowItem item = (ListWindowItem)mInflater.inflate(mItemLayoutId, mItemWrap, false);

        CobrandProvider cb = CobrandProvider.getInstance(mContext);
        if (cb.useGrayNavIcons()) {
        	item.setBackgroundResource(R.drawable.menu_btn_gray);
        }

        item.setImageDrawable(dr);
        item.setText(text);
        item.setTypeFace(type);
        item.setOnClickListener(l);
        // A null key listener or right drawable leaves the item's existing setting in place.
        if (kl != null){
            item.setOnKeyListener(kl);
        }
        if (rightRt != null) {
            item.setRightDrawable(rightRt);
        }
        mItemWrap.addView(item);
    }
    
    public void addItem(int resImage, String name, View.OnClickListener l) {
    	// Resolves the icon resource through the activity's resources; no key listener or right
    	// drawable is set.
    	addItem(mContext.getResources().getDrawable(resImage), name, l, 
    			null, Typeface.DEFAULT, null);
    }

    public void addItem(int id, View.OnClickListener l) {
    	// The id is a string resource, converted to plain text, and the item gets no icon.
    	addItem(null, mContext.getResources().getText(id).toString(), l, null, Typeface.DEFAULT, null);
    }

    public void addItem(int id, View.OnClickListener l, int rightRt) {
    	addItem(null, mContext.getResources().getText(id).toString(), l, null, Typeface.DEFAULT, mContext.getResources().getDrawable(rightRt));
    }

    public void addItem(int resImage, int id, View.OnClickListener l) {
    	addItem(mContext.getResources().getDrawable(resImage), mContext.getResources().getText(id).toString(), l, null, Typeface.DEFAULT, null);
    }

    public void addItem(String name, View.OnClickListener listener, View.OnKeyListener kListener, Typeface tf) {
    	addItem(null, name, listener, kListener, tf, null);
    }
}
