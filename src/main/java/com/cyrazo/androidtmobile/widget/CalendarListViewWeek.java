/*
 * An agenda list of day rows with a load-past header and a lazily created CalendarAdapterWeek. A
 * date header shows the active day, and clicking it creates an appointment on that day.
 * Highlighting and the header wait until setupHeaderView has run.
 */
package com.cyrazo.androidtmobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.activity.ViewCalendarItemList;
import com.cyrazo.androidtmobile.data.CalendarProvider;
import com.cyrazo.androidtmobile.model.CalendarItem;
import com.cyrazo.androidtmobile.model.Day;

import java.util.Date;

public class CalendarListViewWeek extends CalendarListView {

	private CalendarAdapterWeek mWeekAdapter;
	private ViewGroup mAgendaListHeader = null;
	private TextView mDayOfMonthView = null; 
	private TextView mDayOfWeekView = null;
	/**
	 * Set by setupHeaderView; before that, updateActiveElements returns early because the header
	 * views are null.
	 */
	private boolean mInitialized = false;
	
	public CalendarListViewWeek(Context activity, AttributeSet attrs){
		super(activity, attrs);
		bindListViewListener();
		
	}

	@Override
	public boolean hasLoadPastRow() {
		return true;
	}
	
	@Override
	public CalendarAdapter getCalendarAdapter(){
		if (mWeekAdapter == null){
			mWeekAdapter = new CalendarAdapterWeek(this);
			setCalendarAdapter(mWeekAdapter);
		}
		return mWeekAdapter;
	}
	
	@Override
	public CalendarProvider.SelectedCalendarAPI getAPI(){
		return CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API;
	}

	@Override
	public void notifyDataSetChanged(){
		mWeekAdapter.notifyDataSetChanged();
	}

    public void setupHeaderView(ViewGroup header){
    	mAgendaListHeader = header;
    	mActivity.getLayoutInflater().inflate(R.layout.calendar_week_date_header, header, true);
    	mDayOfMonthView = (TextView) header.findViewById(R.id.date);
    	mDayOfWeekView = (TextView) header.findViewById(R.id.day);
    	
    	mInitialized = true;
    	updateActiveElements();
    }
    
    /**
     * A new click listener is set on every update, so a header click always uses the current
     * active day.
     */
    private void setHeaderDate(){
    	Day activeDay = getActiveDay();
    	if(activeDay != null){
        	mDayOfMonthView.setText(activeDay.getDateDisplay(getContext()));
         	mAgendaListHeader.setOnClickListener(new DateHeaderListener(mActivity, activeDay.getDate()));
        	mDayOfWeekView.setText(activeDay.getDayDisplay().toUpperCase());
    	}
    }    

	@Override
	public View getListItemView() {
		return (View)mActivity.getLayoutInflater().inflate(R.layout.appointments_weekday, this, false);
	}
	
	@Override
	public void updateActiveElements(){
		if (!mInitialized)
			return;
		
		setHeaderDate();
		
		// The header child is skipped when visible. For example, with the header shown, active
		// index 3 and first visible index 0 mark child 4.
		int firstVisibleDay = (mFirstViewIsHeader ? 1 : 0); 
		int activeDayPos = getActiveViewIdx() + firstVisibleDay - getFirstVisibleViewIdx();
        for(int i=firstVisibleDay, count = this.getChildCount(); i<count; i++){
        	final View row = this.getChildAt(i);
        	if(row instanceof CalendarWeekViewDay){
        		((CalendarWeekViewDay)row).setActive(i == activeDayPos);
        	}
        }
	}

	@Override
	public void activeDateUpdatedByScrolling(Date activeDate, boolean userInitiated) {
		if (userInitiated){
			// A user scroll makes the first visible day active without scrolling again.
			setActiveDate(mWeekAdapter.getFirstDayForItem(getFirstVisibleViewIdx()).getDate(), false);
		}
		
		updateActiveElements();
	}
	
	/**
	 * The same Enter and D-pad center handling as the birthday listener, except the item created
	 * is an appointment.
	 */
	public static class DateHeaderListener implements OnClickListener, OnKeyListener{
		
		private ViewCalendarItemList mActivity;
		private Date mDate;
		
		public DateHeaderListener(ViewCalendarItemList activity, Date date){
			mActivity = activity;
			mDate = date;
		}

		@Override
		public void onClick(View v) {
			mActivity.createAppointment(mDate, "Day Header", CalendarItem.CalendarItemType.CALENDAR_TYPE_APPOINTMENT);
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {                                       
            if ((KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_DPAD_CENTER == keyCode)
            		&& event.getAction() == KeyEvent.ACTION_UP) {
            	
            	onClick(v);
                return true;
            }			
			return false;
		}		
	}	
}
