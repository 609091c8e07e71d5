package com.cyrazo.android.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import java.text.DateFormatSymbols;

/**
 * Work-around for AM/PM button touch event handling on versions before Jelly Bean.
 */
public class CoziTimePicker extends TimePicker {
	/**
	 * Compared to SDK_INT; the AM/PM workaround runs only below 16.
	 */
	public static final int JELLY_BEAN_VERSION_CODE = 16;

	/**
	 * Standard constructor.
	 * 
	 * @param context
	 */
	public CoziTimePicker(Context context) {
		super(context);
		if (Build.VERSION.SDK_INT < JELLY_BEAN_VERSION_CODE) {
			setAmPm();
		}
	}
	
	/**
	 * Constructor.
	 * 
	 * @param context
	 */
	public CoziTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (Build.VERSION.SDK_INT < JELLY_BEAN_VERSION_CODE) {
			setAmPm();
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 */
	public CoziTimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (Build.VERSION.SDK_INT < JELLY_BEAN_VERSION_CODE) {
			setAmPm();
		}
	}

	// Update GUI for touch event, TO FIX PROBLEM WITH AM/PM BUTTON
	private void setAmPm() {
		// Assumes child 0 is a ViewGroup whose third child is the AM/PM control. If it is missing
		// or not a Button, nothing changes.
		View amPmView = ((ViewGroup)this.getChildAt(0)).getChildAt(2);
		if (!(amPmView instanceof Button)) {
			return;
		}
		amPmView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.requestFocus();
				Button btn = (Button)v;
				String[] amPm = new DateFormatSymbols().getAmPmStrings();
				// The current hour decides AM or PM; labels come from the device locale.
				if (getCurrentHour() < 12) {
					btn.setText(amPm[1]);
				      // Hours are 0–23. Switching to PM turns 9 into 21; switching to AM turns 15
				      // into 3.
				      if (getCurrentHour() < 12) {
					setCurrentHour(getCurrentHour()+12);
				      }
				} else {
				      btn.setText(amPm[0]);
				      if (getCurrentHour() >= 12) {
					      setCurrentHour(getCurrentHour()-12);
				      }
				}
			}
		});                        
	}
}
