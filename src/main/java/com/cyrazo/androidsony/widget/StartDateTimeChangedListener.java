package com.cyrazo.androidsony.widget;

/**
 * Callback takes no arguments, so listeners must read the new start themselves.
 */
public interface StartDateTimeChangedListener {
	void onStartDateTimeChanged();
}
