/*
 * Base for dialogs that edit a CalendarItem: the item is handed to EditDialog as its model, and
 * getCalendarItem casts that model back for subclasses.
 */
package com.cyrazo.android.widget;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.cyrazo.android.model.CalendarItem;

public abstract class EditCalendarItemDialog extends EditDialog {
    public EditCalendarItemDialog(Activity activity, int dialogId, int dialogViewId, ScrollView scrollView, ViewGroup displayViews, CalendarItem calendarItem) {
            super(activity, dialogId, dialogViewId, scrollView, displayViews, calendarItem);
    }

    protected CalendarItem getCalendarItem() {
            return (CalendarItem)getModel();
    }
}
