package com.cyrazo.androidtmobile.widget;

/**
 * Interface to notify listeners when the start date and or time changes.
 */
public interface StartDateTimeChangedListener
{
    void onStartDateTimeChanged();
}
