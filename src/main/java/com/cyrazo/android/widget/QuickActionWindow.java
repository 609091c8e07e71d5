package com.cyrazo.android.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.data.CobrandProvider;

/**
 * Action bar popped up by a long press: a row of icon and label items, with an arrow pointing
 * at the anchor. Items are added left to right and a tap on one calls its listener (the callers'
 * listeners dismiss the bar). Cobrands with grey navigation icons get the grey icon variants.
 */
@SuppressLint("ViewConstructor")
public class QuickActionWindow extends CoziPopupWindow {
	private final View mRoot;
	private final ViewGroup mTrack;
	private final ImageView mArrowUp;
	private final ImageView mArrowDown;
	private final boolean mUseGrayIcons;

	/**
	 * @param noShade true for a bar only as wide as its items (shown with showAtLocation and
	 *            showArrow), false for one as wide as the window, shown under or over the anchor
	 *            by show()
	 */
	public QuickActionWindow(Activity context, View anchor, boolean noShade) {
		super(context, anchor, false, noShade, false);

		mUseGrayIcons = CobrandProvider.getInstance(context).useGrayNavIcons();
		// The bar and its arrows draw their own background. The content box is made as wide as the
		// popup, so showArrow can place them anywhere across it.
		mContentView.setBackgroundDrawable(null);
		mContentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		mRoot = mInflater.inflate(R.layout.quickaction, mContentView, false);
		mContentView.addView(mRoot);
		mTrack = (ViewGroup) mRoot.findViewById(R.id.quickaction);
		mArrowUp = (ImageView) mRoot.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView) mRoot.findViewById(R.id.arrow_down);
		mArrowUp.setImageResource(mUseGrayIcons ? R.drawable.qa_arrow_up_gray : R.drawable.qa_arrow_up);
		mArrowDown.setImageResource(mUseGrayIcons ? R.drawable.qa_arrow_down_gray : R.drawable.qa_arrow_down);
	}

	public void addEditItem(View.OnClickListener listener) {
		addItem(R.drawable.qa_edit, R.drawable.qa_edit_gray, R.string.edit, listener);
	}

	public void addDeleteItem(View.OnClickListener listener) {
		addItem(R.drawable.qa_delete, R.drawable.qa_delete_gray, R.string.delete, listener);
	}

	public void addMakeHeader(View.OnClickListener listener) {
		addItem(R.drawable.qa_header, R.drawable.qa_header_gray, R.string.qa_make_header, listener);
	}

	public void addRemoveHeader(View.OnClickListener listener) {
		addItem(R.drawable.qa_header, R.drawable.qa_header_gray, R.string.qa_remove_header, listener);
	}

	public void addNotifyItem(View.OnClickListener listener) {
		addItem(R.drawable.qa_notify, R.drawable.qa_notify_gray, R.string.qa_notify, listener);
	}

	public void addViewItem(View.OnClickListener listener) {
		addItem(R.drawable.qa_view, R.drawable.qa_view_gray, R.string.qa_view, listener);
	}

	/**
	 * A label without an icon, textSize in sp.
	 */
	public void addTextItem(int textId, int textSize, View.OnClickListener listener) {
		View item = newItem(listener);
		setText(item, mContext.getString(textId), textSize);
	}

	/**
	 * A vertical line between the items added before and after it.
	 */
	public void addSeparatorItem() {
		View item = newItem(null);
		item.findViewById(R.id.quickaction_divider).setVisibility(View.VISIBLE);
	}

	public void addMicrophoneItem(View.OnClickListener listener) {
		View item = newItem(listener);
		setIcon(item, getMicrophoneIcon());
	}

	public void addMicrophoneItemWithText(int textSize, View.OnClickListener listener) {
		View item = newItem(listener);
		setIcon(item, getMicrophoneIcon());
		setText(item, mContext.getString(R.string.button_speak), textSize);
	}

	/**
	 * A block of styled text. If linkEnabled and the text holds linkText, the clickable span
	 * over it takes taps; a tap elsewhere calls the listener.
	 */
	public void addStyledTextItemWithHyperlink(SpannableStringBuilder text, boolean linkEnabled, String linkText,
			int textSize, View.OnClickListener listener) {
		View item = newItem(listener);
		TextView textView = setText(item, text, textSize);
		textView.setSingleLine(false);
		if (linkEnabled && text.toString().contains(linkText)) {
			textView.setLinkTextColor(mContext.getResources().getColor(R.color.cozi_link_text));
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Shows the arrow above (up) or below the bar and hides the other. gravity is Gravity.LEFT,
	 * RIGHT or CENTER_HORIZONTAL: the bar goes to that side of the popup, and for LEFT and RIGHT
	 * the arrow's tip is offset pixels from that side.
	 */
	public void showArrow(boolean up, int gravity, int offset) {
		ImageView arrow = up ? mArrowUp : mArrowDown;
		(up ? mArrowDown : mArrowUp).setVisibility(View.GONE);

		int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		LinearLayout.LayoutParams trackLp = (LinearLayout.LayoutParams) mTrack.getLayoutParams();
		trackLp.gravity = horizontal;
		mTrack.setLayoutParams(trackLp);

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) arrow.getLayoutParams();
		int margin = Math.max(0, offset - arrow.getDrawable().getIntrinsicWidth() / 2);
		lp.gravity = horizontal;
		lp.leftMargin = horizontal == Gravity.LEFT ? margin : 0;
		lp.rightMargin = horizontal == Gravity.RIGHT ? margin : 0;
		arrow.setLayoutParams(lp);
		arrow.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the bar under the anchor, or over it when it does not fit below, with the arrow at
	 * its middle pointing at the anchor.
	 */
	@Override
	public void show() {
		View window = mPView.getRootView();
		int[] xy = new int[2];
		mPView.getLocationInWindow(xy);
		mRoot.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		boolean below = xy[1] + mPView.getHeight() + mRoot.getMeasuredHeight() <= window.getHeight();
		showArrow(below, Gravity.CENTER_HORIZONTAL, 0);
		super.show();
	}

	private void addItem(int iconId, int grayIconId, int textId, View.OnClickListener listener) {
		View item = newItem(listener);
		setIcon(item, mUseGrayIcons ? grayIconId : iconId);
		setText(item, mContext.getString(textId), 0);
	}

	/**
	 * Adds an item with its icon, label and divider hidden; a null listener leaves it
	 * unclickable.
	 */
	private View newItem(View.OnClickListener listener) {
		View item = mInflater.inflate(R.layout.quickaction_item, mTrack, false);
		item.findViewById(R.id.quickaction_icon).setVisibility(View.GONE);
		item.findViewById(R.id.quickaction_text).setVisibility(View.GONE);
		item.findViewById(R.id.quickaction_divider).setVisibility(View.GONE);
		if (listener != null) {
			item.setOnClickListener(listener);
		} else {
			item.setClickable(false);
		}
		mTrack.addView(item);
		return item;
	}

	private void setIcon(View item, int iconId) {
		ImageView icon = (ImageView) item.findViewById(R.id.quickaction_icon);
		icon.setImageResource(iconId);
		icon.setVisibility(View.VISIBLE);
	}

	/**
	 * textSize is in sp; 0 keeps the layout's size.
	 */
	private TextView setText(View item, CharSequence text, int textSize) {
		TextView textView = (TextView) item.findViewById(R.id.quickaction_text);
		textView.setText(text);
		if (textSize > 0) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		}
		textView.setVisibility(View.VISIBLE);
		return textView;
	}

	private int getMicrophoneIcon() {
		return mContext.getResources().getDisplayMetrics().density >= 1.5f ? R.drawable.qa_microphone_hdpi
				: R.drawable.qa_microphone_mdpi;
	}
}
