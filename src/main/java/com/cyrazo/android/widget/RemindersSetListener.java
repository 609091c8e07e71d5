package com.cyrazo.android.widget;

/**
 * Told by EditReminderDialog when its edit closes and is kept: onRemindersSet if at least one
 * reminder is selected, onRemindersUnset if none is.
 */
public interface RemindersSetListener {
	void onRemindersSet();

	void onRemindersUnset();
}
