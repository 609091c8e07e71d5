/*
 * Birthday list variant of CalendarListView: it has no load-past header, inflates birthday rows
 * and reads from BIRTHDAYS_API. setupHeaderView inflates a month label into a header supplied by
 * the caller. activeDateUpdatedByScrolling sets that label to the month of the first visible row.
 * A requested date keeps the current active year and takes only its month and day from the
 * request.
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
import com.cyrazo.android.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * This class implements the list of days.
 */
public class CalendarListViewBirthdays extends CalendarListView{
	
   private TextView mBirthdayMonthView = null;

   /**
    * Stays false until setupHeaderView runs; until then updateActiveElements does nothing.
    */
   private boolean mInitialized = false;
   
   /**
    * No initializer here, so the adapter created during the super constructor is not reset
    * afterwards.
    */
   private CalendarAdapterBirthdays mBirthdaysAdapter;

	public CalendarListViewBirthdays(Context activity, AttributeSet attrs) {      
		super(activity, attrs);
		// Called after super(), when the adapter already exists.
		bindListViewListener();
	}

	@Override
	public boolean hasLoadPastRow() { return false; }

	@Override
   public CalendarAdapter getCalendarAdapter(){
      // The first call comes from the base constructor; later calls return the same adapter.
      if (mBirthdaysAdapter == null) {
         mBirthdaysAdapter = new CalendarAdapterBirthdays(this);
         setCalendarAdapter(mBirthdaysAdapter);
      }
      return mBirthdaysAdapter;
   }

	@Override
   public CalendarProvider.SelectedCalendarAPI getAPI() {
      return CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API;
   }

	/**
	 * Builds a date at midnight from the active date's year and the request's month and day. For
	 * example, a request dated in 2015 while the active date is in 2012 gives that month and day
	 * in 2012. getActiveDate may first derive the active date from the first visible row.
	 */
	public void fulfillActiveDateRequest() {
		if ( mDatePendingRequest != null ) {
			Calendar c = Calendar.getInstance();
			c.set( DateUtils.getYear( getActiveDate() ), 
					DateUtils.getMonth( mDatePendingRequest ), DateUtils.getDayOfMonth( mDatePendingRequest ), 0, 0, 0 );
			// Calendar.getInstance carries the current milliseconds, and set(...) with seconds
			// does not clear them.
			c.set( Calendar.MILLISECOND, 0 );
			setActiveDate( c.getTime(), true );
			mDatePendingRequest = null;
		}
	}
	
	public void setExpanded(boolean newBirthdaysExpanded) {
	    mBirthdaysAdapter.setExpanded(newBirthdaysExpanded);
	}
	
    public void notifyDataSetChanged() {
        mBirthdaysAdapter.notifyDataSetChanged();
    }

	/// Sets up the header view.    
    public void setupHeaderView(ViewGroup header) {
        //create list header
        mActivity.getLayoutInflater().inflate(R.layout.calendar_birthdays_date_header, header, true);
        
        mBirthdayMonthView = (TextView) header.findViewById(R.id.birthday_month);
        mInitialized = true;
        updateActiveElements();
    }

    public void setBirthdayHeaderText(String newText) {
        // Needs setupHeaderView to have run first, since mBirthdayMonthView is null before then.
        mBirthdayMonthView.setText(newText);        
    } 	
    
    @Override
    public View getListItemView() {
       View view = mActivity.getLayoutInflater().inflate(R.layout.appointments_birthday, this, false);
       return view;
    }
	
	public void updateActiveElements() {
		if ( mInitialized ) {
	        // Index of the active row among the visible children; this list has no header, so no
	        // offset is added. For example, active row 12 with first visible row 10 gives child 2.
	        int activeDayPos = getActiveViewIdx()  + 0 - getFirstVisibleViewIdx();
	        int count = getChildCount();

           for (int i = 0; i < count; ++i) {
              View child = getChildAt(i);
              if (child instanceof CalendarBirthdaysViewDay) {
                 ((CalendarBirthdaysViewDay) child).setActive(i == activeDayPos);
              }
           }
		}	
	}
	    
	public void activeDateUpdatedByScrolling( Date activeDate, boolean userInitiated ) {
		if( userInitiated ) {
			// Scrolling by the user moves the active date to the first visible row without
			// scrolling the list again.
			setActiveDate( mBirthdaysAdapter.getFirstDayForItem(getFirstVisibleViewIdx()).getDate(), false ); 
		}
		updateActiveElements();
		// The header always shows the month of the first visible row, not the month of the active
		// date.
		String displayMonth = getFirstVisbleDay().getMonthDisplay(false, true);
		setBirthdayHeaderText( displayMonth );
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
           // Creates a birthday-type item on the date captured when the listener was built.
           mActivity.createAppointment(mDate, "Day Header", CalendarItem.CalendarItemType.CALENDAR_TYPE_BIRTHDAY);
       }
   
       public boolean onKey(View v, int keyCode, KeyEvent event) {
           boolean handled = false;
           // Acts only on key-up of Enter or D-pad center, so one press fires once; other keys
           // return false and are passed on.
           if ((KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_DPAD_CENTER == keyCode) &&
                   event.getAction() == KeyEvent.ACTION_UP) {
               onClick(v);
               handled = true;
           }
           return handled;
       }
   }

}
