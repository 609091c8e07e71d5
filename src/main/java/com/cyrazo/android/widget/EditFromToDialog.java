/*
 * Edits the start and end of a calendar item inside an inline dialog, keeping a working copy of
 * start day, end day, start time, end time, day span and duration that is written back to the
 * CalendarItem only when closeEdit saves. Each From/To button clears the shared picker container
 * and fills it with a MiniCalendar or a time picker, and the callbacks of those pickers update the
 * working copy, then refresh the editor and display text views. Changing the start keeps the
 * duration and moves the end, while changing the end recomputes span and duration instead.
 * Registered start-change listeners are told only after a save.
 */
package com.cyrazo.android.widget;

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

import com.cyrazo.android.R;
import com.cyrazo.android.activity.CoziBaseActivity;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.ActivityUtils.TextViewList;
import com.cyrazo.android.util.DateUtils;
import com.cyrazo.android.util.Time;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditFromToDialog extends EditCalendarItemDialog implements EditRecurrenceDialog.OnRepeatsCheckedListener,
                                                                        StartDateTimeChangedListener
{
    /**
     * Bundle keys for the working copy; days are saved as epoch milliseconds and times as Time
     * storable strings.
     */
    private static final String STATE_START_DAY = "startDay";
    private static final String STATE_END_DAY = "endDay";
    private static final String STATE_START_TIME = "startTime";
    private static final String STATE_END_TIME = "endTime";
    private static final String STATE_DATE_SPAN = "dateSpan";
    private static final String STATE_DURATION = "duration";

    private CheckBox mAllDay;

    private Date mStartDay;
    private Date mEndDay;

    private Time mStartTime;
    private Time mEndTime;

    /**
     * Whole days from start day to end day, as computed by updateDateSpan; the all-day box adds or
     * removes one day of it.
     */
    private int mDateSpan;
    /**
     * Derived from end time, start time and span in updateDurationMinutes, and held fixed by
     * maintainDuration when the start moves.
     */
    private int mDurationMinutes;

    /**
     * Each list groups an editor button with its matching view among the display views, so a
     * single setText call reaches both.
     */
    private TextViewList mFromDate;
    private TextView mFromDateButton;
    private TextViewList mFromTime;
    private TextView mFromTimeButton;
    private TextViewList mToDate;
    private TextView mToDateButton;
    private TextViewList mToTime;
    private TextView mToTimeButton;

    private TextViewList mDuration;

    /**
     * One slot shared by every picker; clearPicker empties it before another is put in, so only
     * one picker shows at a time.
     */
    private ViewGroup mPickerContainer;

    /**
     * Kept in a field instead of being attached in setupListeners, because displayTimes attaches
     * it only when the item is not all day and detaches it otherwise.
     */
    private View.OnClickListener mFromTimeListener;

    /**
     * Kept so setStartDay and setEndDay can move the calendar highlight when a day is chosen; null
     * until the matching button is first tapped.
     */
    private MiniCalendar mStartDayCal = null;
    private MiniCalendar mEndDayCal = null;

    private CoziTimePicker mStartTimePicker = null;
    private CoziTimePicker mEndTimePicker = null;

    /**
     * Told of the new start only when closeEdit saves, after the item fields have been updated.
     */
    private List<StartDateTimeChangedListener> mStartChangedListeners = new ArrayList<StartDateTimeChangedListener>();

    public EditFromToDialog(Activity activity, int dialogId, ScrollView scrollView,
                            RelativeLayout displayViews, CalendarItem item)
    {
        super(activity, dialogId, R.layout.edit_calendaritem_from_to, scrollView, displayViews, item);
        // Loads the working copy from the item; the views found by setupViews must already exist
        // here, since initializeData writes to them.
        initializeData();
    }

    protected void onShow()
    {
        // Each showing starts with no picker open and all four buttons in their unselected style.
        clearPicker();
    }

    protected void setupViews(int layoutId)
    {
        super.setupViews(layoutId);

        mAllDay = (CheckBox) findViewById(R.id.all_day);
        mFromDateButton = (TextView) findViewById(R.id.from_date_button);
        mFromTimeButton = (TextView) findViewById(R.id.from_time_button);
        mToDateButton = (TextView) findViewById(R.id.to_date_button);
        mToTimeButton = (TextView) findViewById(R.id.to_time_button);

        mFromDate = new TextViewList();
        mFromDate.addStyledTextView(mFromDateButton);
        mFromDate.addTextView(findDisplayViewById(R.id.from_date));
        mFromTime = new TextViewList();
        mFromTime.addStyledTextView(mFromTimeButton);
        mFromTime.addTextView(findDisplayViewById(R.id.from_time));
        mToDate = new TextViewList();
        mToDate.addStyledTextView(mToDateButton);
        mToDate.addTextView(findDisplayViewById(R.id.to_date));
        mToTime = new TextViewList();
        mToTime.addStyledTextView(mToTimeButton);
        mToTime.addTextView(findDisplayViewById(R.id.to_time));

        mPickerContainer = (ViewGroup) findViewById(R.id.picker);

        mDuration = new TextViewList();
        // Duration is shown both in the display views and in the editor, so one list updates both.
        mDuration.addTextView(findDisplayViewById(R.id.duration));
        mDuration.addTextView(findViewById(R.id.duration));
    }

    private void clearPicker()
    {
        // A picker is null until its button has been tapped.
        if (mStartTimePicker != null)
        {
            mStartTimePicker.clearFocus();
        }
        if (mEndTimePicker != null)
        {
            mEndTimePicker.clearFocus();
        }
        // Undoes the highlight that the click handlers apply: no container background, link color
        // and normal typeface on all four buttons.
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

    public Bundle onSaveInstanceState()
    {
        // Expects all four date and time fields to be non-null, since each is dereferenced here.
        Bundle ret = super.onSaveInstanceState();

        ret.putLong(STATE_START_DAY, mStartDay.getTime());
        ret.putLong(STATE_END_DAY, mEndDay.getTime());
        ret.putString(STATE_START_TIME, mStartTime.getStorableString());
        ret.putString(STATE_END_TIME, mEndTime.getStorableString());
        ret.putInt(STATE_DATE_SPAN, mDateSpan);
        ret.putInt(STATE_DURATION, mDurationMinutes);

        return ret;
    }

    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Rebuilds the working copy from the saved values and redraws dates and times from it.
        mStartDay = new Date(savedInstanceState.getLong(STATE_START_DAY));
        mEndDay = new Date(savedInstanceState.getLong(STATE_END_DAY));
        mStartTime = new Time(savedInstanceState.getString(STATE_START_TIME));
        mEndTime = new Time(savedInstanceState.getString(STATE_END_TIME));
        mDateSpan = savedInstanceState.getInt(STATE_DATE_SPAN);
        mDurationMinutes = savedInstanceState.getInt(STATE_DURATION);

        displayDates();
        displayTimes();
    }

    @Override
    protected void setupListeners()
    {
        super.setupListeners();

        CobrandProvider cobrandProvider = CobrandProvider.getInstance(mActivity);
        // Color that marks whichever button owns the open picker; clearPicker puts the link color
        // back.
        final int todayColor = cobrandProvider.getTodayTextColor();

        mFromDateButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                clearPicker();
                // A day chosen in this calendar goes through setStartDay, which shifts the end so
                // the duration stays the same.
                MiniCalendar.MiniCalDatePicker picker =
                    new MiniCalendar.MiniCalDatePicker()
                    {
                        public void setActiveDate(Date day)
                        {
                            setStartDay(day);
                        }

                        public CoziBaseActivity getActivity()
                        {
                            return EditFromToDialog.this.getActivity();
                        }
                    };

                mPickerContainer.setBackgroundResource(R.drawable.cozi_btn_normal);
                // The calendar opens on, and highlights, the current start day.
                mStartDayCal = new MiniCalendar(picker, mPickerContainer, null, mStartDay);
                mStartDayCal.setNextPrevNavigatesActivity(false);
                mStartDayCal.setActiveDay(mStartDay, true);
                mFromDateButton.setTextColor(todayColor);
                mFromDateButton.setTypeface(Typeface.DEFAULT_BOLD);
            }
        });

        mFromTimeListener = new View.OnClickListener()
        {
            public void onClick(View view)
            {
                TimePicker.OnTimeChangedListener fromTimeSetListener =
                    new TimePicker.OnTimeChangedListener()
                    {
                        public void onTimeChanged(TimePicker view, int hour, int minute)
                        {
                            // Ignored while all day, where start and end stay at midnight.
                            if (!mAllDay.isChecked())
                            {
                                mStartTime = new Time(hour, minute);
                                // maintainDuration runs first so that the redraws below show the
                                // already shifted end day and end time.
                                maintainDuration();
                                displayTimes();
                                displayDates();
                            }
                        }
                    };
                // A fresh picker is inflated on each tap and set to the current start time and the
                // device's 12 or 24 hour setting.
                mStartTimePicker = (CoziTimePicker) getLayoutInflater().inflate(R.layout.time_picker, null);
                mStartTimePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
                mStartTimePicker.setCurrentHour(mStartTime.getHours());
                mStartTimePicker.setCurrentMinute(mStartTime.getMinutes());
                mStartTimePicker.setOnTimeChangedListener(fromTimeSetListener);
                clearPicker();
                mPickerContainer.addView(mStartTimePicker);
                mFromTimeButton.setTextColor(todayColor);
                mFromTimeButton.setTypeface(Typeface.DEFAULT_BOLD);
            }
        };

        mToDateButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                clearPicker();
                MiniCalendar.MiniCalDatePicker picker =
                    new MiniCalendar.MiniCalDatePicker()
                    {
                        public void setActiveDate(Date day)
                        {
                            // setEndDay may reject the day, in which case the end stays unchanged.
                            setEndDay(day);
                        }

                        public CoziBaseActivity getActivity()
                        {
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

        mToTimeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                TimePicker.OnTimeChangedListener toTimeSetListener =
                    new TimePicker.OnTimeChangedListener()
                    {
                        public void onTimeChanged(TimePicker view, int hour, int minute)
                        {
                            if (!mAllDay.isChecked())
                            {
                                Time newTime = new Time(hour, minute);
                                // The new end time is kept only if the end is on a later day or
                                // the time is not before the start time; for example, with both on
                                // one day and a start of 14:00, turning the picker to 13:30 leaves
                                // the stored end at its old value. Only the duration is
                                // recomputed, since the days and span do not change.
                                if (mEndDay.after(mStartDay) || newTime.onOrAfter(mStartTime))
                                {
                                    mEndTime = newTime;
                                    updateDurationMinutes();
                                    displayTimes();
                                }
                            }
                        }
                    };
                mEndTimePicker = (CoziTimePicker) getLayoutInflater().inflate(R.layout.time_picker, null);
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

        mAllDay.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                CheckBox cb = (CheckBox) view;
                // A negative span counts as zero. Example: span 0 becomes 1 when checked and goes
                // back to 0 when unchecked; unchecking with span 0 keeps 0.
                int dateSpan = Math.max(0, mDateSpan);

                if (cb.isChecked())
                {
                    // An all-day item runs from midnight to midnight, so the span carries its
                    // length; a one-day all-day item has span 1 with both times at 00:00.
                    Time midnight = new Time(0, 0);
                    mStartTime = midnight;
                    mEndTime = midnight;
                    mDateSpan = dateSpan + 1;
                }
                else if (dateSpan > 0)
                {
                    mDateSpan = dateSpan - 1;
                }
                clearPicker();
                // Duration follows the new times and span before displayTimes redraws.
                updateDurationMinutes();
                displayTimes();
            }
        });
    }

    public void onRepeatsChecked(boolean checked)
    {
        // A repeating item hides both date rows, leaving only the times, which move to the left
        // edge.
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

    private void displayTimes()
    {
        // All day: the From time button loses its listener and shows the all-day text in the
        // default color, and the To time is made invisible, which still keeps its space in the
        // layout.
        if (mAllDay.isChecked())
        {
            mFromTimeButton.setOnClickListener(null);
            mFromTime.setText(getResources().getString(R.string.message_all_day_verbose), false);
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

    private void maintainDuration()
    {
        // Sets the end to the moment DateUtils.getEndTime derives from start day, start time and
        // the unchanged duration, split into its day and time, then recomputes the span from the
        // new days.
        Date endDateTime = DateUtils.getEndTime(mStartDay, mStartTime, mDurationMinutes);
        mEndDay = DateUtils.truncateToDay(endDateTime);
        mEndTime = DateUtils.getTime(endDateTime);
        updateDateSpan();
    }

    private void initializeData()
    {
        // Used both at construction and on cancel: the working copy comes back from the item and
        // both rows are redrawn.
        setDateTimeFields();
        displayDates();
        displayTimes();
        onRepeatsChecked(getCalendarItem().isRecurring());
    }

    private void setDateTimeFields()
    {
        CalendarItem calItem = getCalendarItem();

        // The checkbox is loaded here too, so displayTimes sees the item's all-day flag.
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
        // Duration depends on the span, so callers must update mDateSpan first, as setEndDay and
        // maintainDuration do.
        mDurationMinutes = mEndTime.getDurationMinutes(mStartTime, mDateSpan);
    }

    private void updateDateSpan()
    {
        mDateSpan = DateUtils.subtractDays(mEndDay, mStartDay);
    }

    protected void closeEdit(boolean save)
    {
        // Drops focus from any picker that exists before the values are saved or discarded.
        if (mStartTimePicker != null)
        {
            mStartTimePicker.clearFocus();
        }
        if (mEndTimePicker != null)
        {
            mEndTimePicker.clearFocus();
        }

        if (save)
        {
            // Saving copies all five working fields into the item; the listeners run after, so
            // they read the saved start.
            CalendarItem calItem = getCalendarItem();
            calItem.setStartDay(mStartDay);
            calItem.setEndDay(mEndDay);
            calItem.setStartTime(mStartTime);
            calItem.setEndTime(mEndTime);
            calItem.setDateSpan(mDateSpan);

            for (StartDateTimeChangedListener listener : mStartChangedListeners)
            {
                listener.onStartDateTimeChanged();
            }
        } 
        else
        {
            // Cancel discards the working copy by reloading it from the item.
            initializeData();
        }
        super.closeEdit(save);
    }

    public void setEditing(boolean editing)
    {
        if (editing)
        {
            // Move the From/To display views higher up on the screen when editing
            ViewGroup fromTo = getDisplayViews();
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) fromTo.getLayoutParams();
            // Margins in LayoutParams are in pixels.
            lp.bottomMargin = 8;
            fromTo.setLayoutParams(lp);
            ViewGroup parent = (ViewGroup) fromTo.getParent();
            int index = parent.indexOfChild(fromTo);
            parent.removeView(fromTo);
            // Reinserted two places earlier among its siblings, so the parent must hold at least
            // two views before it.
            parent.addView(fromTo, index - 2);
        }
    }

    public void onStartDateTimeChanged()
    {
        // Takes the item's start day and pulls the end day forward only if it would now come
        // before it; span and duration are left as they were.
        mStartDay = getCalendarItem().getStartDay();
        if (mEndDay.before(mStartDay))
        {
            mEndDay = mStartDay;
        }
        displayDates();
    }

    public void addStartChangedListener(StartDateTimeChangedListener listener)
    {
        mStartChangedListeners.add(listener);
    }

    private void setStartDay(Date day)
    {
        // Keeps the calendar highlight on the chosen day.
        if (mStartDayCal != null)
        {
            mStartDayCal.setActiveDay(day, true);
        }
        mStartDay = day;
        // The end moves with the start so the duration stays the same.
        maintainDuration();
        displayDates();
    }

    private void setEndDay(Date day)
    {
        // A later day is always accepted, the same day only if the end time is not before the
        // start time, and an earlier day is ignored.
        if (day.after(mStartDay) || (day.equals(mStartDay) && mEndTime.onOrAfter(mStartTime)))
        {
            if (mEndDayCal != null)
            {
                mEndDayCal.setActiveDay(day, true);
            }
            mEndDay = day;
            if (mAllDay.isChecked())
            {
                // For an all-day item the stored end day is the day after the one picked: with a
                // Monday start, picking Wednesday stores Thursday, and updateDateSpan then
                // measures from that Thursday.
                mEndDay = DateUtils.getDatePlusDays(mEndDay, 1);
            }
            updateDateSpan();
            updateDurationMinutes();
            displayDates();
        }
    }
}
