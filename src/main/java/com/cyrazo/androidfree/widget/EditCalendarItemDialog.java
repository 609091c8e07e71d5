/*
 * An abstract edit dialog bound to a CalendarItem. The constructor hands the item to EditDialog as
 * its model, and getCalendarItem casts getModel() back, so the model must stay a CalendarItem.
 */
package com.cyrazo.androidfree.widget;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.cyrazo.androidfree.model.CalendarItem;

public abstract class EditCalendarItemDialog extends EditDialog
{
    public EditCalendarItemDialog(Activity a, int dialogId, int layoutId, ScrollView scrollView, ViewGroup displayViews, CalendarItem calendarItem)
    {
        super(a, dialogId, layoutId, scrollView, displayViews, calendarItem);
    }

    protected CalendarItem getCalendarItem() { return (CalendarItem) getModel(); }
}
