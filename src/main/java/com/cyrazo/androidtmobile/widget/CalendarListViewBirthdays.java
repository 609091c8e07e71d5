/*
 * A birthday list with no load-past header that keeps a month label in sync with the first visible
 * day. It creates its CalendarAdapterBirthdays lazily. Requested dates keep their month and day
 * but move into the year of the current active date. Highlighting and label updates wait until
 * setupHeaderView has inflated the header.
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
import com.cyrazo.androidtmobile.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class CalendarListViewBirthdays extends CalendarListView {

	private CalendarAdapterBirthdays mBirthdaysAdapter;
	private TextView mBirthdayMonthView = null;
	/**
	 * Set by setupHeaderView; until then updateActiveElements does nothing, because the month
	 * label does not exist yet.
	 */
	private boolean mInitialized = false;
	
	public CalendarListViewBirthdays(Context activity, AttributeSet attrs){
		super(activity, attrs);
		bindListViewListener();
		
	}	

	@Override
	public boolean hasLoadPastRow() {
		return false;
	}	
	
	@Override
	public CalendarAdapter getCalendarAdapter(){
		// First reached from the superclass constructor. The field has no initializer, so the
		// adapter created there is not reset afterwards.
		if (mBirthdaysAdapter == null){
			mBirthdaysAdapter = new CalendarAdapterBirthdays(this);
			setCalendarAdapter(mBirthdaysAdapter);
		}
		return mBirthdaysAdapter;
	}
	
	@Override
	public CalendarProvider.SelectedCalendarAPI getAPI(){
		return CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API;
	}

	@Override
	public void fulfillActiveDateRequest(){
		if(mDatePendingRequest != null){
			// For example, a request for day D of month M with an active date in year Y becomes
			// midnight on D/M of year Y.
			Calendar dateInActiveYear = Calendar.getInstance();
			dateInActiveYear.set(
				DateUtils.getYear(getActiveDate()), 
				DateUtils.getMonth(mDatePendingRequest), 
				DateUtils.getDayOfMonth(mDatePendingRequest), 
				0, 0, 0);
			// Calendar.set leaves milliseconds untouched, so they are zeroed to make the time
			// exactly midnight.
			dateInActiveYear.set(Calendar.MILLISECOND, 0);
			setActiveDate(dateInActiveYear.getTime(), true);
			mDatePendingRequest = null;
		}
	}	

	public void setExpanded(boolean newBirthdaysExpanded) {
		mBirthdaysAdapter.setExpanded(newBirthdaysExpanded);
	}
	
	@Override
	public void notifyDataSetChanged(){
		mBirthdaysAdapter.notifyDataSetChanged();
	}

    public void setupHeaderView(ViewGroup header){
    	// Must run before setBirthdayHeaderText, which assumes mBirthdayMonthView is set.
    	mActivity.getLayoutInflater().inflate(R.layout.calendar_birthdays_date_header, header, true);            	
        mBirthdayMonthView = (TextView) header.findViewById(R.id.birthday_month);

        mInitialized = true;
        updateActiveElements();
    }
    
    public void setBirthdayHeaderText(String newText){
    	mBirthdayMonthView.setText(newText);
    }

	@Override
	public View getListItemView() {
		return (View)mActivity.getLayoutInflater().inflate(R.layout.appointments_birthday, this, false);
	}
	
	@Override
	public void updateActiveElements(){
		if (!mInitialized)
			return;
		
		int firstVisibleDay = 0; // birthdays does not include a header row, first visible is the first day.
		// Converts the active adapter index into a child index among the visible rows. For
		// example, active index 12 with first visible index 10 marks child 2.
		int activeDayPos = getActiveViewIdx() + firstVisibleDay - getFirstVisibleViewIdx();
        for(int i=0, count = this.getChildCount(); i<count; i++){
        	final View row = this.getChildAt(i);
        	// Only birthday day rows take the active flag; other children are skipped.
        	if(row instanceof CalendarBirthdaysViewDay){
        		((CalendarBirthdaysViewDay)row).setActive(i == activeDayPos);
        	}
        }
	}	

	@Override
	public void activeDateUpdatedByScrolling(Date activeDate, boolean userInitiated) {
		if (userInitiated){
			// A user scroll makes the first visible row active without scrolling again. The month
			// label then follows the first visible day.
			setActiveDate(mBirthdaysAdapter.getFirstDayForItem(getFirstVisibleViewIdx()).getDate(), false);
		}
		
		updateActiveElements();
		String displayMonth = getFirstVisbleDay().getMonthDisplay(false, true);
		setBirthdayHeaderText(displayMonth);
	}

	/**
	 * A click, or Enter or D-pad center on key up, creates a birthday item for the stored date.
	 * Other keys return false so they are passed on.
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
			mActivity.createAppointment(mDate, "Day Header", CalendarItem.CalendarItemType.CALENDAR_TYPE_BIRTHDAY);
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
