package com.cyrazo.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.cyrazo.android.R;

/************************************************************
 * Extends the CoziAlertDialog to add a third button. You have to attach an event listener to 
 * the third button via the setNeutralHandler method.
 * 
 * The standard include/exclude cancel button is still handled by the base dialog.
 */
public class CoziAlertWithNeutral extends CoziAlertDialog {

	AlertButtonHandler mOnNeutralHandler = null;
	
	public CoziAlertWithNeutral(Context context,  boolean includeCancel, boolean hideIcon) {
		// The neutral button uses the no_min_widths layouts. Both must contain alert_neutral, or
		// the lookup below returns null and throws. The neutral button is shown whatever
		// includeCancel is.
		super(context, includeCancel, hideIcon, R.layout.alert_dialog_no_min_widths, R.layout.alert_dialog_gray_no_min_widths);
		
		// Show the neutral button and hook up its click
		View neutralButton = findViewById(R.id.alert_neutral);
		neutralButton.setVisibility(View.VISIBLE);
		neutralButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissNeutral();
			}
		});
	}
	
	/*
	 * Run the handler and dismiss the dialog when the neutral button is tapped
	 */
	private void dismissNeutral() {
		// The handler runs first, then the dialog dismisses, as with OK and cancel.
		if (mOnNeutralHandler != null) {
			mOnNeutralHandler.onButtonClick();
		}
		dismiss();
	}
	
	/** Sets a handler that will be called when the user taps neutral */
	public void setNeutralHandler(AlertButtonHandler onNeutralHandler) {
		mOnNeutralHandler = onNeutralHandler;
	}
	
	/** Called outside of the dialog to set text on the neutral button */
	public void setNeutralButtonText(int resId) {
		Button neutralButton = (Button)findViewById(R.id.alert_neutral);
		neutralButton.setText(getContext().getString(resId));
	}


}
