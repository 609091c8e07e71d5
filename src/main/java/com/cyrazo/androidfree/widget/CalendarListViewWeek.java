/*
 * Shows an agenda of day rows under a "load past" header row, backed by a lazily created week
 * adapter and the all-items API. The host passes a header container to setupHeaderView. From then
 * on, each highlight pass also rewrites that header with the active day's date and weekday, and
 * points its click at creating an appointment on that day. After a user scroll, the active date
 * snaps to the first visible row's first day.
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
import com.cyrazo.androidfree.model.Day;

import java.util.Date;

public class CalendarListViewWeek extends CalendarListView {

    private ViewGroup             mAgendaListHeader          = null;
    private TextView              mDayOfMonthView            = null;
    private TextView              mDayOfWeekView             = null;
    private boolean               mInitialized               = false;

    /**
     * Assigned during the base constructor; with no initializer, that assignment is kept.
     */
    private CalendarAdapterWeek                     mWeekAdapter;

    public CalendarListViewWeek(Context activity, AttributeSet attrs) {
        super(activity, attrs);
        bindListViewListener();
    }

    @Override
    public boolean hasLoadPastRow() {
        return true;
    }

    @Override
    public CalendarAdapter getCalendarAdapter() {
        if (mWeekAdapter == null){
            mWeekAdapter = new CalendarAdapterWeek(this);
            setCalendarAdapter(mWeekAdapter);
        }
        return mWeekAdapter;
    }

    @Override
    public CalendarProvider.SelectedCalendarAPI getAPI() {
        return CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API;
    }

    public void notifyDataSetChanged() {
        mWeekAdapter.notifyDataSetChanged();
    }

    public static class DateHeaderListener implements OnClickListener, OnKeyListener {
        private ViewCalendarItemList mActivity;
        private Date mDate;

        public DateHeaderListener(ViewCalendarItemList activity, Date date) {
            mActivity = activity;
            mDate = date;
        }

        @Override
        public void onClick(View v) {
            // Starts a new appointment on the stored date with "Day Header" as its source. onKey
            // calls this only when Enter or the centre key is released.
            mActivity.createAppointment(mDate, "Day Header", CalendarItem.CalendarItemType.CALENDAR_TYPE_APPOINTMENT);
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = ((KeyEvent.KEYCODE_DPAD_CENTER == keyCode) || (KeyEvent.KEYCODE_ENTER == keyCode))
                    && (event.getAction() == KeyEvent.ACTION_UP);
            if (handled) {
                onClick(v);
            }
            return handled;
        }

    }

    public void setupHeaderView(ViewGroup header) {
        // The container is kept so setHeaderDate can replace its click listener. The text views
        // stay null until this runs, which is why mInitialized guards each header update.
        mAgendaListHeader = header;
        mActivity.getLayoutInflater().inflate(R.layout.calendar_week_date_header, header, true);
        mDayOfMonthView = (TextView) header.findViewById(R.id.date);
        mDayOfWeekView = (TextView) header.findViewById(R.id.day);

        mInitialized = true;
        updateActiveElements();
    }

    private void setHeaderDate() {
        // Set the date and day text views for the current active day

        Day activeDay = getActiveDay();
        if (activeDay != null) {
            mDayOfMonthView.setText(activeDay.getDateDisplay(getContext()));

            // A fresh listener is attached on each update, so a header click always targets the
            // current active day.
            mAgendaListHeader.setOnClickListener(new DateHeaderListener(mActivity, activeDay.getDate()));
            mDayOfWeekView.setText(activeDay.getDayDisplay().toUpperCase());
        }
    }

    public View getListItemView(){
        return mActivity.getLayoutInflater().inflate(R.layout.appointments_weekday, CalendarListViewWeek.this, false);
    }

    @Override
    public void updateActiveElements() {
        // Mark the view that's currently displaying the active date as active.
        // Mark all other date views as not active.

        if (mInitialized) {
            // Set the header date
            setHeaderDate();

            int firstVisibleDay = 0;
            // When the load-past header is child 0, day rows start at child 1 and every position
            // shifts by one. For example, with the header showing, first visible index 0 and
            // active index 2, child 3 is marked active.
            if (mFirstViewIsHeader){
                firstVisibleDay = 1;
            }

            int activeDayPos = getActiveViewIdx() + firstVisibleDay - getFirstVisibleViewIdx();
            int count = getChildCount();
            for (int i = firstVisibleDay; i < count; i++) {
                View row = getChildAt(i);
                if (row instanceof CalendarWeekViewDay) {
                    ((CalendarWeekViewDay) row).setActive(i == activeDayPos);
                }
            }
        }
    }

    @Override
    public void activeDateUpdatedByScrolling(Date currentActiveDate, boolean requestedByUser) {
        // If the user is directly scrolling to this day, always realign
        // so that the day is always the first item in the listview
        if (requestedByUser){
            // No scroll is needed since that row is already first. updateActiveElements then
            // refreshes the highlight and the header text.
            setActiveDate(mWeekAdapter.getFirstDayForItem(getFirstVisibleViewIdx()).getDate(), false);
        }
        updateActiveElements();
    }
}
