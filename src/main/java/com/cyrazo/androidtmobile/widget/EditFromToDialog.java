/*
 * Edits the start and end of a calendar item using working copies of its days, times, day span and
 * duration. These are written back to the item only when the edit is saved, and reloaded from it
 * when the edit is cancelled. Each of the four buttons opens either a MiniCalendar or a
 * CoziTimePicker in the shared picker container, and clearPicker runs first so only one picker and
 * one bold button show at a time. Changing the start keeps the duration and moves the end, while
 * changing the end keeps the start and recomputes the duration. Each save also notifies the
 * registered start-changed listeners.
 */
package com.cyrazo.androidtmobile.widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.activity.CoziBaseActivity;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.model.CalendarItem;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.DateUtils;
import com.cyrazo.androidtmobile.util.Time;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditFromToDialog extends EditCalendarItemDialog implements
        EditRecurrenceDialog.OnRepeatsCheckedListener,
        StartDateTimeChangedListener {

    private CheckBox mAllDay;

    private TextView mFromDateButton;
    private TextView mFromTimeButton;
    private TextView mToDateButton;
    private TextView mToTimeButton;

    private ViewGroup mPickerContainer;

    /**
     * Each list holds the dialog's button plus the matching view in the read-only display layout,
     * so one setText updates both.
     */
    private ActivityUtils.TextViewList mFromDate;
    private ActivityUtils.TextViewList mFromTime;
    private ActivityUtils.TextViewList mToDate;
    private ActivityUtils.TextViewList mToTime;
    private ActivityUtils.TextViewList mDuration;

    /**
     * Working copies edited by the pickers; days and times are held apart and are combined only
     * through DateUtils.
     */
    private Date mStartDay;
    private Date mEndDay;
    private Time mStartTime;
    private Time mEndTime;
    /**
     * Number of days from mStartDay to mEndDay; the all-day checkbox adds or removes one.
     */
    private int mDateSpan;
    /**
     * Length of the item in minutes, held fixed when the start moves and recomputed when the end
     * moves.
     */
    private int mDurationMinutes;
    /**
     * Kept in a field because displayTimes attaches it to the from-time button only while the item
     * is not all-day.
     */
    private View.OnClickListener mFromTimeListener;

    /**
     * Null until the matching date picker is first opened; setStartDay and setEndDay check for
     * that before updating the highlight.
     */
    private MiniCalendar mStartDayCal = null;
    private MiniCalendar mEndDayCal = null;
    private CoziTimePicker mStartTimePicker = null;
    private CoziTimePicker mEndTimePicker = null;
    /**
     * Notified after each save, whether or not the start actually changed.
     */
    private List<StartDateTimeChangedListener> mStartChangedListeners = new ArrayList<StartDateTimeChangedListener>();

    /**
     * Bundle keys for the working copies: days are stored as epoch milliseconds and times as their
     * storable strings.
     */
    private static final String STATE_START_DAY = "startDay";
    private static final String STATE_END_DAY = "endDay";
    private static final String STATE_START_TIME = "startTime";
    private static final String STATE_END_TIME = "endTime";
    private static final String STATE_DATE_SPAN = "dateSpan";
    private static final String STATE_DURATION = "duration";

    public EditFromToDialog(
            Activity activity,
            int dialogId,
            ScrollView scrollView,
            RelativeLayout displayViews,
            CalendarItem item) {
        super(activity, dialogId, R.layout.edit_calendaritem_from_to, scrollView, displayViews, item);
        // Reads mAllDay and the text lists, so they must exist by this point; it loads the item's
        // values into the working copies and draws them.
        initializeData();
    }

    protected void onShow()
    {
        // Each time the dialog shows, it starts with no picker open.
        clearPicker();
    }

    @Override
    protected void setupViews(int layoutId) {

        super.setupViews(layoutId);

        mAllDay = (CheckBox)findViewById(R.id.all_day);

        mFromDateButton = (TextView)findViewById(R.id.from_date_button);
        mFromTimeButton = (TextView)findViewById(R.id.from_time_button);
        mToDateButton = (TextView)findViewById(R.id.to_date_button);
        mToTimeButton = (TextView)findViewById(R.id.to_time_button);

        mFromDate = new ActivityUtils.TextViewList();
        mFromDate.addStyledTextView(mFromDateButton);
        mFromDate.addTextView(findDisplayViewById(R.id.from_date));

        mFromTime = new ActivityUtils.TextViewList();
        mFromTime.addStyledTextView(mFromTimeButton);
        mFromTime.addTextView(findDisplayViewById(R.id.from_time));

        mToDate = new ActivityUtils.TextViewList();
        mToDate.addStyledTextView(mToDateButton);
        mToDate.addTextView(findDisplayViewById(R.id.to_date));

        mToTime = new ActivityUtils.TextViewList();
        mToTime.addStyledTextView(mToTimeButton);
        mToTime.addTextView(findDisplayViewById(R.id.to_time));

        mPickerContainer = (ViewGroup)findViewById(R.id.picker);

        // Duration appears in both layouts but has no button, so neither of its views is styled.
        mDuration = new ActivityUtils.TextViewList();
        mDuration.addTextView(findDisplayViewById(R.id.duration));
        mDuration.addTextView(findViewById(R.id.duration));
    }

    /**
     * Returns the picker area to its idle look. Focus leaves any time picker, the container loses
     * its background, all four buttons go back to the link color in a plain typeface, and every
     * view in the container is removed.
     */
    private void clearPicker() {

        if (mStartTimePicker != null) {
            mStartTimePicker.clearFocus();
        }
        if (mEndTimePicker != null) {
            mEndTimePicker.clearFocus();
        }
        mPickerContainer.setBackgroundResource(0);
        int color = getResources().getColor(R.color.cozi_link_text);
        mFromDateButton.setTextColor(color);
        mFromDateButton.setTypeface(Typeface.DEFAULT);
        mFromTimeButton.setTextColor(color);
        mFromTimeButton.setTypeface(Typeface.DEFAULT);
        mToDateButton.setTextColor(color);
        mToDateButton.setTypeface(Typeface.DEFAULT);
        mToTimeButton.setTextColor(color);
        mToTimeButton.setTypeface(Typeface.DEFAULT);

        mPickerContainer.removeAllViews();
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle ret = super.onSaveInstanceState();
        ret.putLong(STATE_START_DAY, mStartDay.getTime());
        ret.putLong(STATE_END_DAY, mEndDay.getTime());
        ret.putString(STATE_START_TIME, mStartTime.getStorableString());
        ret.putString(STATE_END_TIME, mEndTime.getStorableString());
        ret.putInt(STATE_DATE_SPAN, mDateSpan);
        ret.putInt(STATE_DURATION, mDurationMinutes);
        return ret;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        mStartDay = new Date(savedInstanceState.getLong(STATE_START_DAY));
        mEndDay = new Date(savedInstanceState.getLong(STATE_END_DAY));
        mStartTime = new Time(savedInstanceState.getString(STATE_START_TIME));
        mEndTime = new Time(savedInstanceState.getString(STATE_END_TIME));
        mDateSpan = savedInstanceState.getInt(STATE_DATE_SPAN);
        mDurationMinutes = savedInstanceState.getInt(STATE_DURATION);
        // The working copies changed without the views knowing, so both dates and times are
        // redrawn.
        displayDates();
        displayTimes();
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();

        CobrandProvider cobrand = CobrandProvider.getInstance(mActivity);
        // Color that marks whichever button has its picker open, together with a bold typeface.
        final int todayColor = cobrand.getTodayTextColor();

        mFromDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearPicker();
                // Each date picked in this calendar goes through setStartDay, which moves the end
                // along with it.
                MiniCalendar.MiniCalDatePicker picker = new MiniCalendar.MiniCalDatePicker() {
                    public void setActiveDate(Date date) {
                        setStartDay(date);
                    }
                    public CoziBaseActivity getActivity() {
                        return EditFromToDialog.this.getActivity();
                    }
                };
                mPickerContainer.setBackgroundResource(R.drawable.cozi_btn_normal);
                mStartDayCal = new MiniCalendar(picker, mPickerContainer, null, mStartDay);
                mStartDayCal.setNextPrevNavigatesActivity(false);
                mStartDayCal.setActiveDay(mStartDay, true);
                mFromDateButton.setTextColor(todayColor);
                mFromDateButton.setTypeface(Typeface.DEFAULT_BOLD);
            }
        });

        mFromTimeListener = new View.OnClickListener() {
            public void onClick(View view)
            {
                TimePicker.OnTimeChangedListener fromTimeSetListener =
                        new TimePicker.OnTimeChangedListener() {
                            @Override
                            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                                // Ignored while all-day is on, since the times are then pinned to
                                // midnight. Otherwise the end moves to keep the duration, and the
                                // dates are redrawn too because the end day can change: a
                                // 90-minute item moved to start at 23:00 gets an end of 00:30 on
                                // the next day.
                                if (!mAllDay.isChecked()) {
                                    mStartTime = new Time(hourOfDay, minute);
                                    maintainDuration();
                                    displayTimes();
                                    displayDates();
                                }
                            }
                        };

                mStartTimePicker = (CoziTimePicker)getLayoutInflater()
                        .inflate(R.layout.time_picker, null);

                mStartTimePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
                mStartTimePicker.setCurrentHour(mStartTime.getHours());
                mStartTimePicker.setCurrentMinute(mStartTime.getMinutes());
                mStartTimePicker.setOnTimeChangedListener(fromTimeSetListener);
                // Runs after the new picker is built and before it is added, so any earlier picker
                // is removed first.
                clearPicker();
                mPickerContainer.addView(mStartTimePicker);
                mFromTimeButton.setTextColor(todayColor);
                mFromTimeButton.setTypeface(Typeface.DEFAULT_BOLD);
            }
        };

        mToDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearPicker();
                // Dates picked here go through setEndDay, which may reject them.
                MiniCalendar.MiniCalDatePicker picker = new MiniCalendar.MiniCalDatePicker() {
                    public void setActiveDate(Date date) {
                        setEndDay(date);
                    }
                    public CoziBaseActivity getActivity() {
                        return EditFromToDialog.this.getActivity();
                    }
                };
                mPickerContainer.setBackgroundResource(R.drawable.cozi_btn_normal);
                mEndDayCal = new MiniCalendar(picker, mPickerContainer, null, mEndDay);
                mEndDayCal.setNextPrevNavigatesActivity(false);
                mEndDayCal.setActiveDay(mEndDay, true);
                mToDateButton.setTextColor(todayColor);
                mToDateButton.setTypeface(Typeface.DEFAULT_BOLD);
            }
        });

        mToTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                TimePicker.OnTimeChangedListener toTimeSetListener =
                        new TimePicker.OnTimeChangedListener() {
                            @Override
                            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                                if (!mAllDay.isChecked()) {
                                    Time newTime = new Time(hourOfDay, minute);
                                    // An end time earlier than the start time is accepted only
                                    // when the end falls on a later day. For example, with both on
                                    // the same day and a start of 14:00, picking 13:30 is dropped.
                                    // Only times are redrawn since the days are unchanged, and
                                    // displayTimes refreshes the duration as well.
                                    if (mEndDay.after(mStartDay) || newTime.onOrAfter(mStartTime)) {
                                        mEndTime = newTime;
                                        updateDurationMinutes();
                                        displayTimes();
                                    }
                                }
                            }
                        };

                mEndTimePicker = (CoziTimePicker)getLayoutInflater()
                        .inflate(R.layout.time_picker, null);
                mEndTimePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
                mEndTimePicker.setCurrentHour(mEndTime.getHours());
                mEndTimePicker.setCurrentMinute(mEndTime.getMinutes());
                mEndTimePicker.setOnTimeChangedListener(toTimeSetListener);
                clearPicker();
                mPickerContainer.addView(mEndTimePicker);
                mToTimeButton.setTextColor(todayColor);
                mToTimeButton.setTypeface(Typeface.DEFAULT_BOLD);
            }
        });

        mAllDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                CheckBox cb = (CheckBox)v;

                // A negative span is treated as zero before it is adjusted.
                int dateSpan = Math.max(0, mDateSpan);

                if (cb.isChecked()) {
                    // Turning all-day on pins both times to midnight and widens the span by one,
                    // so an item on a single day (span 0) runs to midnight of the next day (span
                    // 1). Turning it off takes that day back only if the span is above zero, and
                    // leaves the times at midnight.
                    Time midnight = new Time(0,0);
                    mStartTime = midnight;
                    mEndTime = midnight;
                    mDateSpan = dateSpan + 1;
                } else {
                    if (dateSpan > 0) {
                        mDateSpan = dateSpan - 1;
                    }
                }
                clearPicker();
                // The duration is recomputed from the new times and span before redrawing.
                updateDurationMinutes();
                displayTimes();
            }
        });
    }

    /**
     * Recurring items hide both date rows and left-align the times; non-recurring ones show the
     * dates and right-align the times.
     */
    public void onRepeatsChecked(boolean checked) {
        int visibility = checked ? View.GONE : View.VISIBLE;
        mFromDate.setVisibility(visibility);
        mToDate.setVisibility(visibility);
        int gravity = checked ? Gravity.LEFT : Gravity.RIGHT;
        mFromTime.setGravity(gravity);
        mToTime.setGravity(gravity);
    }

    private void displayDates()
    {
        mFromDate.setText(DateUtils.formatDateBrief(mActivity, mStartDay));
        mToDate.setText(DateUtils.formatDateBrief(mActivity, mEndDay));
        displayDuration();
    }

    /**
     * In all-day mode the from-time row shows the all-day message in the default color with no
     * click listener. The to-time row is made INVISIBLE, so it still keeps its space in the
     * layout.
     */
    private void displayTimes()
    {
        if (mAllDay.isChecked())
        {
            mFromTimeButton.setOnClickListener(null);
            mFromTime.setText(
                    getResources().getString(R.string.message_all_day_verbose),
                    false
            );
            mFromTime.setStyledTextColor(getResources().getColor(R.color.text_default));

        }
        else
        {
            mFromTimeButton.setOnClickListener(mFromTimeListener);
            boolean is24HourFormat = DateFormat.is24HourFormat(getContext());
            mFromTime.setText(mStartTime.getDisplayString(is24HourFormat));
            mToTime.setText(mEndTime.getDisplayString(is24HourFormat));
            mFromTime.setStyledTextColor(getResources().getColor(R.color.cozi_link_text));
        }

        displayDuration();

        mToTime.setVisibility(mAllDay.isChecked() ? View.INVISIBLE : View.VISIBLE);
    }

    private void displayDuration()
    {
        mDuration.setText(ActivityUtils.getDurationDisplay(getResources(), mDurationMinutes, true));
    }

    /**
     * Holds mDurationMinutes fixed: the end instant is built from the start day and time plus the
     * duration, then split back into a whole day and a time. The span is then recomputed from the
     * days.
     */
    private void maintainDuration()
    {
        Date endDate = DateUtils.getEndTime(mStartDay, mStartTime, mDurationMinutes);
        mEndDay = DateUtils.truncateToDay(endDate);
        mEndTime = DateUtils.getTime(endDate);
        updateDateSpan();
    }

    /**
     * Used both at construction and on cancel, resetting every working copy from the item.
     */
    private void initializeData()
    {
        setDateTimeFields();
        displayDates();
        displayTimes();
        onRepeatsChecked(getCalendarItem().isRecurring());
    }

    private void setDateTimeFields()
    {
        CalendarItem calItem = getCalendarItem();
        // setChecked does not fire the checkbox's OnClickListener, so the span adjustment from
        // setupListeners is not applied again to the loaded span.
        mAllDay.setChecked(calItem.isAllDay());
        mStartDay = calItem.getStartDay();
        mEndDay = calItem.getEndDay();
        mStartTime = calItem.getStartTime();
        mEndTime = calItem.getEndTime();
        mDateSpan = calItem.getDateSpan();
        updateDurationMinutes();
    }

    private void updateDurationMinutes()
    {
        // Derived from the two times and the day span rather than from the day fields.
        mDurationMinutes = mEndTime.getDurationMinutes(mStartTime, mDateSpan);
    }

    private void updateDateSpan()
    {
        // Whole days from mStartDay to mEndDay, taken from the day fields only.
        mDateSpan = DateUtils.subtractDays(mEndDay, mStartDay);
    }

    @Override
    protected void closeEdit(boolean save)
    {
        if (mStartTimePicker != null) {
            mStartTimePicker.clearFocus();
        }
        if (mEndTimePicker != null) {
            mEndTimePicker.clearFocus();
        }
        if (save)
        {
            // All five working values reach the item before the listeners run, so the listeners
            // read the new start.
            CalendarItem calItem = getCalendarItem();
            calItem.setStartDay(mStartDay);
            calItem.setEndDay(mEndDay);
            calItem.setStartTime(mStartTime);
            calItem.setEndTime(mEndTime);
            calItem.setDateSpan(mDateSpan);

            for (StartDateTimeChangedListener listener : mStartChangedListeners) {
                listener.onStartDateTimeChanged();
            }

        } else {

            // reinitialize the data
            initializeData();
        }
        // The base class runs last, once the item and working copies are settled.
        super.closeEdit(save);
    }

    public void setEditing(boolean editing)
    {
        // when edit mode kicks in, move the from/to views up and adjust their margin
        if (editing) {
            ViewGroup fromTo = getDisplayViews();
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)fromTo.getLayoutParams();
            // The 8 is in raw pixels.
            lp.bottomMargin = 8;
            fromTo.setLayoutParams(lp);
            // Moves the display views two places earlier among their siblings; a second call with
            // true would move them two more places.
            ViewGroup parent = (ViewGroup)fromTo.getParent();
            int index = parent.indexOfChild(fromTo);
            parent.removeView(fromTo);
            parent.addView(fromTo, index - 2);
        }
    }

    @Override
    public void onStartDateTimeChanged()
    {
        // Only the start day is taken from the item; the start time, span and duration keep their
        // current values.
        mStartDay = getCalendarItem().getStartDay();

        // if end date is before start date, change to start date
        if (mEndDay.before(mStartDay)) {
            mEndDay = mStartDay;
        }

        displayDates();
    }

    public void addStartChangedListener(StartDateTimeChangedListener listener)
    {
        mStartChangedListeners.add(listener);
    }

    private void setStartDay(Date date)
    {
        // Keeps the calendar highlight in step when that picker exists, then moves the end day so
        // the duration stays the same.
        if (mStartDayCal != null) {
            mStartDayCal.setActiveDay(date, true);
        }
        mStartDay = date;
        maintainDuration();
        displayDates();
    }

    private void setEndDay(Date date)
    {
        // The end day is accepted only if it is after the start day, or on the same day with an
        // end time not before the start time; otherwise nothing changes. For all-day items the
        // stored end is the day after the one picked: with a Monday start, picking Wednesday
        // stores Thursday and a span of three.
        if (date.after(mStartDay) || (date.equals(mStartDay) && mEndTime.onOrAfter(mStartTime) ) ) {
            if (mEndDayCal != null) {
                mEndDayCal.setActiveDay(date, true);
            }
            mEndDay = date;
            if (mAllDay.isChecked()) {
                mEndDay = DateUtils.getDatePlusDays(mEndDay, 1);
            }
            updateDateSpan();
            updateDurationMinutes();
            displayDates();
        }
    }
}
