/*
 * Serves as the base for dialogs that edit a calendar item. It passes the item to EditDialog as
 * the model and gives subclasses a typed getter for it.
 */
package com.cyrazo.androidtmobile.widget;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.cyrazo.androidtmobile.model.CalendarItem;

public abstract class EditCalendarItemDialog extends EditDialog {

    public EditCalendarItemDialog(Activity activity,
                                  int id,
                                  int layoutResourceID,
                                  ScrollView view,
                                  ViewGroup viewWrapper,
                                  CalendarItem model) {
        super(activity, id, layoutResourceID, view, viewWrapper, model);
    }

    /**
     * The constructor accepts only a CalendarItem as the model, and this cast relies on that.
     */
    protected CalendarItem getCalendarItem() {
        return (CalendarItem)getModel();
    }

}
