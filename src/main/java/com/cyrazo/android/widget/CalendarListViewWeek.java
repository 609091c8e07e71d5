/*
 * Agenda-style week list: it has the load-past header, inflates weekday rows and reads from
 * ALL_ITEMS_API. setupHeaderView fills a header supplied by the caller with the active day's date
 * and weekday; tapping the header creates an appointment on that day. updateActiveElements
 * refreshes that header and marks which visible day row is active, skipping the load-past row when
 * it is on screen.
 */
package com.cyrazo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.activity.ViewCalendarItemList;
import com.cyrazo.android.data.CalendarProvider;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.model.Day;

import java.util.Date;

/**
 * This class implements the list of days.
 */
public class CalendarListViewWeek extends CalendarListView {

    /**
     * These header fields are set only in setupHeaderView; before that, mInitialized stays false
     * and updateActiveElements does nothing.
     */
    private ViewGroup mAgendaListHeader = null;
    private TextView mDayOfMonthView = null;
    private TextView mDayOfWeekView = null;
    
    private boolean mInitialized = false;
    
    /**
     * No initializer, so the adapter set during the super constructor is kept.
     */
    private CalendarAdapterWeek mWeekAdapter;

    public CalendarListViewWeek(Context activity, AttributeSet attrs) {      
        super(activity, attrs);
        bindListViewListener();
    }

    @Override
    public boolean hasLoadPastRow() { return true; }

    @Override
    public CalendarAdapter getCalendarAdapter(){
    	// The first call comes from the base constructor; later calls return the same adapter.
    	if ( mWeekAdapter == null ) {    	    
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
    
    /// Sets up the Date header.
    public void setupHeaderView(ViewGroup header) {
        mAgendaListHeader = header;

        //create list header
        mActivity.getLayoutInflater().inflate(R.layout.calendar_week_date_header, header, true);
        mDayOfMonthView = (TextView) header.findViewById(R.id.date);
        mDayOfWeekView = (TextView) header.findViewById(R.id.day);
        mInitialized = true;
        updateActiveElements();
    }

    private void setHeaderDate() {
        // A null day leaves the header unchanged.
        Day day = getActiveDay();
        if (day != null) {
            mDayOfMonthView.setText(day.getDateDisplay(getContext()));
            // Replaced on each refresh so that a tap always targets the current active day; only a
            // click listener is attached, so the key handler is not used here.
            mAgendaListHeader.setOnClickListener(new DateHeaderListener(mActivity, day.getDate()));
            // toUpperCase() without an argument uses the device's default locale.
            mDayOfWeekView.setText(day.getDayDisplay().toUpperCase());
        }        
    }
    
    @Override
    public View getListItemView() {
        View view = mActivity.getLayoutInflater().inflate(R.layout.appointments_weekday, this, false);
        return view;
    }

    /// Updates views with the currently selected day.
    public void updateActiveElements() {
        if ( mInitialized ) {
            setHeaderDate();

            int firstVisibleDay = mFirstViewIsHeader ? 1 : 0;
            // Converts the active adapter row to a child index, adding one when the header is
            // child 0. For example, with the header shown, first visible row 0 and active row 2
            // give child 3.
            int activeDayPos = getActiveViewIdx() + firstVisibleDay - getFirstVisibleViewIdx();
            int count = getChildCount();
            // Starts after the header so the load-past row is never marked.
            for (int i = firstVisibleDay; i < count; ++i) {
                View child = getChildAt(i);
                if (child instanceof CalendarWeekViewDay) {
                    ((CalendarWeekViewDay) child).setActive(i == activeDayPos);
                }
            }
        }    
    }

    /// Updates the view state when there is a change in scrolling.
    public void activeDateUpdatedByScrolling( Date activeDate, boolean userInitiated ) {
        if( userInitiated ) {
            // Scrolling by the user moves the active date to the first visible row without
            // scrolling again; the header and highlight then follow it.
            setActiveDate( mWeekAdapter.getFirstDayForItem(getFirstVisibleViewIdx()).getDate(), false );
        }
        updateActiveElements();
    }

    ///Listens for OnClick to detect if the screen is tapped
    public static class DateHeaderListener implements OnClickListener, View.OnKeyListener {

        private ViewCalendarItemList mActivity;
        private Date mDate = null; 

        public DateHeaderListener(ViewCalendarItemList activity, Date date) {   
            mActivity = activity;
            mDate = date;
        }

        public void onClick(View view) {      
            // Creates an appointment-type item on the date captured when the listener was built.
            mActivity.createAppointment(mDate, "Day Header", CalendarItem.CalendarItemType.CALENDAR_TYPE_APPOINTMENT);
        }

        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;
            // Acts only on key-up of Enter or D-pad center; other keys return false so they are
            // passed on.
            if ((KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_DPAD_CENTER == keyCode) &&
                    event.getAction() == KeyEvent.ACTION_UP) {
                onClick(v);
                handled = true;
            }
            return handled;
        }
    }
}
