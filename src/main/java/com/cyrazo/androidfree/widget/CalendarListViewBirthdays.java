/*
 * Shows birthdays in a list with no "load past" row, fed by a lazily created birthdays adapter and
 * the birthdays calendar API. A pending date request is moved to the same month and day in the
 * year of the current active date before the list scrolls to it. The host supplies a header
 * through setupHeaderView, and highlight passes are skipped until it has done so.
 */
package com.cyrazo.androidfree.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.activity.ViewCalendarItemList;
import com.cyrazo.androidfree.data.CalendarProvider;
import com.cyrazo.androidfree.model.CalendarItem;
import com.cyrazo.androidfree.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class CalendarListViewBirthdays extends CalendarListView {

    private TextView                    mBirthdayMonthView = null;
    private boolean                     mInitialized       = false;

    /**
     * Assigned during the base constructor through getCalendarAdapter. Because this field has no
     * initializer, that assignment survives when the subclass fields are initialized.
     */
    private CalendarAdapterBirthdays                    mBirthdaysAdapter;

    public CalendarListViewBirthdays(Context activity, AttributeSet attrs) {
        super(activity, attrs);
        bindListViewListener();
    }

    @Override
    public boolean hasLoadPastRow() {
        return false;
    }

    @Override
    public CalendarAdapter getCalendarAdapter() {
        if (mBirthdaysAdapter == null){
            mBirthdaysAdapter = new CalendarAdapterBirthdays(this);
            setCalendarAdapter(mBirthdaysAdapter);
        }
        return mBirthdaysAdapter;
    }

    @Override
    public CalendarProvider.SelectedCalendarAPI getAPI() {
        return CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API;
    }

    @Override
    public void fulfillActiveDateRequest() {
        if (mDatePendingRequest != null) {
            // Only the month and day come from the request. The year comes from getActiveDate(),
            // which falls back to the active row's day when no date is stored yet. So a request
            // for some month and day in any year becomes that month and day in the active year at
            // midnight.
            Calendar dateInActiveYear = Calendar.getInstance();
            dateInActiveYear.set(DateUtils.getYear(getActiveDate()), DateUtils.getMonth(mDatePendingRequest), DateUtils.getDayOfMonth(mDatePendingRequest), 0, 0, 0);
            // Calendar.set with six fields keeps the milliseconds from getInstance(), so they are
            // zeroed here to reach an exact midnight.
            dateInActiveYear.set(Calendar.MILLISECOND, 0);
            setActiveDate(dateInActiveYear.getTime(), true);
            mDatePendingRequest = null;
        }
    }

    public void setExpanded(boolean newBirthdaysExpanded) {
        mBirthdaysAdapter.setExpanded(newBirthdaysExpanded);
    }

    public void notifyDataSetChanged() {
        mBirthdaysAdapter.notifyDataSetChanged();
    }

    public static class DateHeaderListener implements OnClickListener, OnKeyListener {
        private ViewCalendarItemList mActivity;
        private Date          mDate;

        public DateHeaderListener(ViewCalendarItemList activity, Date date) {
            mActivity = activity;
            mDate = date;
        }

        @Override
        public void onClick(View v) {
            mActivity.createAppointment(mDate, "Day Header", CalendarItem.CalendarItemType.CALENDAR_TYPE_BIRTHDAY);
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only Enter or the centre key counts, and only on release, so the key-down event
            // returns false and stays unconsumed.
            boolean handled = ((KeyEvent.KEYCODE_DPAD_CENTER == keyCode) || (KeyEvent.KEYCODE_ENTER == keyCode))
                    && (event.getAction() == KeyEvent.ACTION_UP);
            if (handled) {
                onClick(v);
            }
            return handled;
        }

    }

    public void setupHeaderView(ViewGroup header) {
        // Inflates straight into the given container. mBirthdayMonthView stays null until this
        // runs, so setBirthdayHeaderText must not be called before it.
        mActivity.getLayoutInflater().inflate(R.layout.calendar_birthdays_date_header, header, true);
        mBirthdayMonthView = (TextView) header.findViewById(R.id.birthday_month);

        mInitialized = true;
        updateActiveElements();
    }

    public void setBirthdayHeaderText(String newText) {
        mBirthdayMonthView.setText(newText);
    }

    public View getListItemView() {
        return mActivity.getLayoutInflater().inflate(R.layout.appointments_birthday, CalendarListViewBirthdays.this, false);
    }

    @Override
    public void updateActiveElements() {
        // Mark the view that's currently displaying the active date as active.
        // Mark all other date views as not active.

        if (mInitialized) {
            int firstVisibleDay = 0;

            // Converts the active day's adapter index to a child position. With no header row the
            // extra offset is zero, so active index 12 with first visible index 10 marks child 2.
            int activeDayPos = getActiveViewIdx() + firstVisibleDay - getFirstVisibleViewIdx();
            int count = getChildCount();
            for (int i = firstVisibleDay; i < count; i++) {
                View row = getChildAt(i);
                if (row instanceof CalendarBirthdaysViewDay) {
                    ((CalendarBirthdaysViewDay) row).setActive(i == activeDayPos);
                }
            }
        }
    }

    @Override
    public void activeDateUpdatedByScrolling(Date currentActiveDate, boolean requestedByUser) {
        // If the user is directly scrolling to this day, always realign
        // so that the day is always the first item in the listview
        if (requestedByUser){
            // The first visible row's first day becomes the active date without scrolling, since
            // the list already shows it there.
            setActiveDate(mBirthdaysAdapter.getFirstDayForItem(getFirstVisibleViewIdx()).getDate(), false);
        }
        updateActiveElements();
        String displayMonth = getFirstVisbleDay().getMonthDisplay(false, true);
        setBirthdayHeaderText(displayMonth);
    }

}
