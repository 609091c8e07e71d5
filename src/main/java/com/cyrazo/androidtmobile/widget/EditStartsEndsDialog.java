/*
 * Edits a calendar item's recurrence start day and optional until ("ends") day on working copies,
 * mStartDay and mUntilDay, and shows them in both the edit and display views. Tapping a date
 * button opens a MiniCalendar in mPickerContainer. Its picks pass through setStartDay or
 * setEndDay, which keep the start on or before the until day. closeEdit(true) writes both days
 * back to the item and then notifies the registered start listeners. closeEdit(false) reloads them
 * from the item. The dialog also follows start changes made elsewhere and the repeats checkbox of
 * the recurrence dialog.
 */
package com.cyrazo.androidtmobile.widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.activity.CoziBaseActivity;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.model.CalendarItem;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditStartsEndsDialog extends EditCalendarItemDialog implements EditRecurrenceDialog.OnRepeatsCheckedListener, StartDateTimeChangedListener {

    /**
     * Bundle keys for the working days, stored as epoch milliseconds; the until day is written
     * only when one is set.
     */
    private static final String STATE_START_DAY = "startDay";
    private static final String STATE_UNTIL_DAY = "untilDay";

    private TextView mRecurrenceStartDateButton;
    private TextView mRecurrenceEndDateButton;
    /**
     * Each list pairs the edit-mode button with the same-id view in the display layout, so one
     * setText call updates both places.
     */
    private ActivityUtils.TextViewList mRecurrenceStartDate;
    private ActivityUtils.TextViewList mRecurrenceEndDate;
    private ViewGroup mPickerContainer;
    private ActivityUtils.TextViewList mStartDateLabel;
    private ImageView mClearEndDate;
    
    private Date mStartDay;
    private Date mUntilDay;
    /**
     * Both calendars stay null until their date button is first tapped, which is why setStartDay
     * and setEndDay check for null before moving them.
     */
    private MiniCalendar mStartDayCal = null;
    private MiniCalendar mEndDayCal = null;
    
    /**
     * Notified from closeEdit only when the edit is saved, after the new start day has been
     * written to the item.
     */
    private List<StartDateTimeChangedListener> mStartChangedListeners = new ArrayList<StartDateTimeChangedListener>();
    
    public EditStartsEndsDialog(Activity activity, int id, ScrollView editMode, RelativeLayout displayMode, CalendarItem ci) {
        super(activity, id, R.layout.edit_calendaritem_starts_ends, editMode, displayMode, ci);
        // Loads the working days from the item, fills in their text, and shows the display views
        // only for recurring items.
        initializeData();
    }

    @Override
    protected void setupViews(int layout) {
        super.setupViews(layout);
        mRecurrenceStartDateButton = (TextView)findViewById(R.id.recurrence_start_date_button);
        mRecurrenceEndDateButton = (TextView)findViewById(R.id.recurrence_end_date_button);
        mRecurrenceStartDate = new ActivityUtils.TextViewList();
        mRecurrenceStartDate.addStyledTextView(mRecurrenceStartDateButton);
        mRecurrenceStartDate.addTextView(findDisplayViewById(R.id.recurrence_start_date_button));
        mRecurrenceEndDate = new ActivityUtils.TextViewList();
        mRecurrenceEndDate.addStyledTextView(mRecurrenceEndDateButton);
        mRecurrenceEndDate.addTextView(findDisplayViewById(R.id.recurrence_end_date_button));
        mPickerContainer = (ViewGroup)findViewById(R.id.picker);
        
        mStartDateLabel = new ActivityUtils.TextViewList();
        mStartDateLabel.addTextView(findViewById(R.id.starts_label));
        mStartDateLabel.addTextView(findDisplayViewById(R.id.starts_label));

        mClearEndDate = (ImageView)findViewById(R.id.clear_end_date);
    }
    
    @Override
    public Bundle onSaveInstanceState() {
        Bundle ret  = super.onSaveInstanceState();
        // mStartDay must be non-null here, since getTime is called on it unconditionally;
        // initializeData fills it from the item's start day.
        ret.putLong(STATE_START_DAY, mStartDay.getTime());
        if (mUntilDay != null) {
            ret.putLong(STATE_UNTIL_DAY, mUntilDay.getTime());
        }
        return ret;
    }
    
    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        mStartDay = new Date(state.getLong(STATE_START_DAY));
        // Bundle.getLong returns 0 for a missing key, so 0 or less reads as "no end date". If the
        // key is absent, mUntilDay is cleared.
        if (state.getLong(STATE_UNTIL_DAY) > 0) {
            mUntilDay = new Date(state.getLong(STATE_UNTIL_DAY));
        } else {
            mUntilDay = null;
        }
        displayRecurrenceDates();
    }

    protected void onShow() {
        // Each show starts with no calendar open and neither button highlighted.
        clearPicker();
    }
    
    /**
     * Resets both buttons to link colour and normal weight and removes any open calendar, so at
     * most one picker is ever on screen.
     */
    private void clearPicker() {
        mPickerContainer.setBackgroundResource(0);
        final int textColor = getResources().getColor(R.color.cozi_link_text);
        mRecurrenceStartDateButton.setTextColor(textColor);
        mRecurrenceStartDateButton.setTypeface(Typeface.DEFAULT);
        mRecurrenceEndDateButton.setTextColor(textColor);
        mRecurrenceEndDateButton.setTypeface(Typeface.DEFAULT);
        mPickerContainer.removeAllViews();
    }
    
    @Override
    protected void setupListeners() {
        super.setupListeners();
        
        // The cobrand's today text colour marks whichever date button currently has its calendar
        // open.
        CobrandProvider cobrand = CobrandProvider.getInstance(mActivity);
        final int todayColor = cobrand.getTodayTextColor(); 
        
        mRecurrenceStartDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPicker();
                // Routes each day picked in the calendar through setStartDay, which applies the
                // ordering rule.
                MiniCalendar.MiniCalDatePicker mcp = new MiniCalendar.MiniCalDatePicker() {
                    @Override
                    public void setActiveDate(Date day) {
                       setStartDay(day);
                    }
                    @Override
                    public CoziBaseActivity getActivity() {
                        return EditStartsEndsDialog.this.getActivity();
                    }
                };
                
                mPickerContainer.setBackgroundResource(R.drawable.cozi_btn_normal);
                // A fresh calendar is built in the emptied container on every tap, opened on the
                // current working start day.
                mStartDayCal = new MiniCalendar(mcp, mPickerContainer, null, mStartDay); 
                mStartDayCal.setNextPrevNavigatesActivity(false);
                mStartDayCal.setActiveDay(mStartDay, true);
                
                mRecurrenceStartDateButton.setTextColor(todayColor);
                mRecurrenceStartDateButton.setTypeface(Typeface.DEFAULT_BOLD);
            }
        });
        
        mRecurrenceEndDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPicker();
                MiniCalendar.MiniCalDatePicker mcp = new MiniCalendar.MiniCalDatePicker() {
                    @Override
                    public void setActiveDate(Date day) {
                       setEndDay(day);
                    }
                    @Override
                    public CoziBaseActivity getActivity() {
                        return EditStartsEndsDialog.this.getActivity();
                    }
                };
                
                mPickerContainer.setBackgroundResource(R.drawable.cozi_btn_normal);
                // With no until day yet, the calendar opens on the item's default until day, and
                // the setEndDay call below commits it at once. Opening the end picker therefore
                // sets an end date even before any pick, unless that default falls before the
                // start day.
                Date untilDay = mUntilDay;
                if (untilDay == null) {
                    untilDay = getCalendarItem().getAppointmentDetails().getDefaultRecurrenceUntilDay();
                }
                mEndDayCal = new MiniCalendar(mcp, mPickerContainer, null, untilDay); 
                mEndDayCal.setNextPrevNavigatesActivity(false);
                mEndDayCal.setActiveDay(untilDay, true);
                setEndDay(untilDay);

                mRecurrenceEndDateButton.setTextColor(todayColor);
                mRecurrenceEndDateButton.setTypeface(Typeface.DEFAULT_BOLD);
            }
        });

        mClearEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the working copy is cleared; the item itself loses its until day when the
                // edit is saved.
                mUntilDay = null;
                displayRecurrenceDates();
            }
        });
    }
    
    /**
     * A set until day is shown in default text colour with the clear button. Without one, the
     * optional-label string appears in gray and the clear button is removed from layout.
     */
    private void displayRecurrenceDates() {
        mRecurrenceStartDate.setText(DateUtils.formatDateBrief(mActivity, mStartDay));
        if (mUntilDay != null) {
            mClearEndDate.setVisibility(View.VISIBLE);
            mRecurrenceEndDate.setText(DateUtils.formatDateBrief(mActivity, mUntilDay));
            mRecurrenceEndDate.setTextColor(getContext().getResources().getColor(R.color.text_default));
        }
        else {
            mClearEndDate.setVisibility(View.GONE);
            mRecurrenceEndDate.setText(getResources().getString(R.string.label_optional));
            mRecurrenceEndDate.setTextColor(getContext().getResources().getColor(R.color.cozi_gray_text));
        }        
    }

    private void initializeData() {
        setDisplayViewsVisibility(getCalendarItem().isRecurring() ? View.VISIBLE : View.GONE);
        mStartDay = getCalendarItem().getStartDay();
        // A null until day from the item means the recurrence has no end.
        mUntilDay = getCalendarItem().getAppointmentDetails().getRecurrenceUntilDay();
        displayRecurrenceDates(); 
    }
    
    @Override
    protected void closeEdit(boolean restore) {
        // A true restore means save: the working days go to the item before listeners run, so they
        // read the new start day from it.
        if (restore) {
            getCalendarItem().setStartDay(mStartDay);
            getCalendarItem().getAppointmentDetails().setRecurrenceUntilDay(mUntilDay);
            for (StartDateTimeChangedListener l : mStartChangedListeners) {
                l.onStartDateTimeChanged();
            }
        }
        else {
            // Cancel discards any picks by reloading both days from the item.
            initializeData();
        }
        super.closeEdit(restore);
    }

    @Override
    public void onRepeatsChecked(boolean checked) {
        // Unchecking repeats hides the whole starts/ends block.
        setDisplayViewsVisibility(checked ? View.VISIBLE : View.GONE);
    }

    public void setEditing(boolean editing) {
        if (editing) {
            ViewGroup startsEnds = getDisplayViews();
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)startsEnds.getLayoutParams();
            // Layout margins are in pixels, so this is 8 px regardless of screen density. In
            // editing mode only the end-date row stays visible.
            lp.bottomMargin = 8;
            startsEnds.setLayoutParams(lp);
            startsEnds.requestLayout();
            mStartDateLabel.setVisibility(View.GONE);
            mRecurrenceStartDateButton.setVisibility(View.GONE);
            mRecurrenceStartDate.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStartDateTimeChanged() {
        // The start day was changed by another editor and has already been written to the item.
        // The until day is not rechecked against it here.
        mStartDay = getCalendarItem().getStartDay();
        displayRecurrenceDates();
    }
    
    public void addStartChangedListener(StartDateTimeChangedListener l) {
        mStartChangedListeners.add(l);
    }

    private void setStartDay(Date day) {
        // A start day after the end day is ignored and the previous mStartDay stays.
        if (mUntilDay != null && day.after(mUntilDay)) {
            return;
        }
        // Equal start and until days pass the check above, because Date.after is strict.
        if (mStartDayCal != null) {
            mStartDayCal.setActiveDay(day, true);
        }
        mStartDay = day;
        displayRecurrenceDates();
    }

    private void setEndDay(Date day) {
        // Accepts a day on or after the start day. Example: with start on day 10, a pick of day 9
        // is silently dropped and mUntilDay keeps its old value, while day 10 or 11 is taken.
        if (day.after(mStartDay) || day.equals(mStartDay)) {
            if (mEndDayCal != null) {
                mEndDayCal.setActiveDay(day, true);
            }
            mUntilDay = day; 
            displayRecurrenceDates();
        }
    }
    
}
