/*
 * Abstract base for dialogs that edit a CalendarItem; it hands its arguments to EditDialog
 * unchanged and offers the model back typed as CalendarItem.
 */
package com.cyrazo.androidsony.widget;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.cyrazo.androidsony.model.CalendarItem;

/**
 * 
 * An edit dialog box specifically for calendar items
 * 
 * 
 */
public abstract class EditCalendarItemDialog extends EditDialog
{
    public EditCalendarItemDialog(Activity dlgParent, int pushButtonId, int dlgLayoutId, ScrollView pageRoot, ViewGroup displayContainer, CalendarItem calendarItem)
    {
        super(dlgParent, pushButtonId, dlgLayoutId, pageRoot, displayContainer, calendarItem);
    }
    
    protected CalendarItem getCalendarItem()
    {
        // The constructor only accepts a CalendarItem as the model, so this cast matches what was
        // passed in.
        return (CalendarItem) getModel();
    }
}
