/*
 * A popup that fills popup_content_wrap with inflated menu rows and optional horizontal rules.
 * Each addItem overload turns resource ids into a drawable or text and delegates to the
 * six-argument addItem. That method inflates mItemLayoutId, applies the gray cobrand background
 * when the cobrand asks for gray nav icons, and appends the row. Items appear in the order they
 * are added.
 */
package com.cyrazo.androidsony.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.CobrandProvider;

@SuppressLint("ViewConstructor")
public class ListWindow extends CoziPopupWindow {

    /**
     * Used for each row inflated after it is set, so setItemLayoutId must come before addItem. The
     * layout's root must be a ListWindowItem because of the cast.
     */
    private int mItemLayoutId = R.layout.list_window_item;
    private ViewGroup mItemWrap;
    private Context mContext;

    public ListWindow(Activity context, View pView, boolean centered, boolean noShade, boolean isDropUp) {
        super( context, pView, centered, noShade, isDropUp);

        if( centered ) {
            // A centered popup stretches its content to the full width of the parent and wraps its
            // height.
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            mContentView.setLayoutParams( p );
        }


        mItemWrap = ( ViewGroup ) mContentView.findViewById(R.id.popup_content_wrap);
        mContext = context;
    }

    public void setItemLayoutId(int viewResId) {
        mItemLayoutId = viewResId;
    }

    public ViewGroup getListItemRoot() {
        return mItemWrap;
    }

    public void addItem(View view) {
        mItemWrap.addView(view);
    }

    /**
     * Add horizontal rule with orange accent colors.
     */
    public void addOrangeRule() {
        addRule(R.layout.horizontal_rule);
    }

    private void addRule(int ruleRes) {
        View rule = mInflater.inflate(ruleRes, mItemWrap, true);
        CobrandProvider cobrandProvider = CobrandProvider.getInstance(mContext);
        // Cobrands with gray nav icons get a gray rule color and a gray drop-down background in
        // place of the layout's own.
        if (cobrandProvider.useGrayNavIcons()) {
            rule.findViewById(R.id.horiz_rule).setBackgroundColor(mContext.getResources().getColor(R.color.grey_rule));
            rule.setBackgroundResource(R.drawable.drop_down_grey);
        }
    }

    public void addItem(Drawable icon, String label, View.OnClickListener oc, View.OnKeyListener onKey, Typeface typeFace, Drawable rightIcon) {

        // Inflating without attaching takes layout params from mItemWrap while leaving the row
        // free to be set up before addView appends it.
        ListWindowItem view = (ListWindowItem) mInflater.inflate(mItemLayoutId, mItemWrap, false);
        CobrandProvider cobrandProvider = CobrandProvider.getInstance(mContext);
        if(cobrandProvider.useGrayNavIcons() ) {
            view.setBackgroundResource(R.drawable.menu_btn_gray);
        }
        view.setImageDrawable(icon);
        view.setText(label);
        view.setTypeFace(typeFace);
        view.setOnClickListener(oc);
        // The key listener and the right icon are optional and applied only when non-null. The
        // icon, label and typeface are passed straight to the row.
        if (onKey != null) {
            view.setOnKeyListener(onKey);
        }
        if(rightIcon != null) {
            view.setRightDrawable(rightIcon);
        }
        mItemWrap.addView(view);
    }

    public void addItem(int icon, String label, View.OnClickListener oc) {
        // These overloads pass a null key listener, the default typeface and, except for the
        // right-icon variant, no right icon. Items without an icon argument get a null icon.
        addItem(mContext.getResources().getDrawable(icon), label, oc, null, Typeface.DEFAULT, null);
    }

    public void addItem(int labelResId, View.OnClickListener oc) {
        addItem(null, mContext.getResources().getText(labelResId).toString(), oc, null, Typeface.DEFAULT, null);
    }

    public void addItem(int displayId, View.OnClickListener oc, int rightIcon) {
        addItem(null, mContext.getResources().getText(displayId).toString(), oc, null, Typeface.DEFAULT,mContext.getResources().getDrawable(rightIcon));
    }
    
    public void addItem(int icon, int labelResId, View.OnClickListener oc) {
        addItem(mContext.getResources().getDrawable(icon), mContext.getResources().getText(labelResId).toString(), oc, null, Typeface.DEFAULT, null);
    }

    public void addItem(String label, View.OnClickListener oc, View.OnKeyListener onKey, Typeface typeface) {
        addItem(null, label, oc, onKey, typeface, null);
    }
}
