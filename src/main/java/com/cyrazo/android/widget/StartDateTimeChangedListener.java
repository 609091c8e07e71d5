/*
 * Callback fired when a start date and time changes.
 */
package com.cyrazo.android.widget;

public interface StartDateTimeChangedListener {
	void onStartDateTimeChanged();
}
