/*
 * A month grid whose rows are week views with one cell per day, sized so that getMonthViewRows
 * rows fill the list height. zoomIn maps a touch point to a day, switches the activity to a
 * two-day week and makes that day active. zoomOut returns to a seven-day week. In two-day mode,
 * setActiveDate moves the two-day window when the date falls outside it. Highlighting walks the
 * visible children, skipping the header row.
 */
package com.cyrazo.androidtmobile.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.CalendarProvider;
import com.cyrazo.androidtmobile.util.DateUtils;

import java.util.Date;

public class CalendarListViewMonth extends CalendarListView {

	private CalendarAdapterMonth mMonthAdapter;
	
	public CalendarListViewMonth(Context activity, AttributeSet attrs){
		super(activity, attrs);
		bindListViewListener();
	}

	@Override
	public boolean hasLoadPastRow() {
		return true;
	}	
	
	@Override
	public CalendarAdapter getCalendarAdapter(){
		if (mMonthAdapter == null){
	    	mMonthAdapter = new CalendarAdapterMonth(this);
	    	setCalendarAdapter(mMonthAdapter);
		}
	    return mMonthAdapter;
	}	
	
	/**
	 * Finds the row and cell under the point. A touch in the left half of a cell steps back one
	 * day and moves the window one column left, unless the cell is in column 0. A touch in the
	 * upper half of a row steps back a week. For example, the upper-left quarter of column 3 gives
	 * the cell date minus 8 days and offset 2.
	 */
	public void zoomIn(float x, float y){
		for(int i=0, count = this.getChildCount(); i<count; i++){
        	final View row = this.getChildAt(i);
        	Rect hitRect = new Rect();
        	row.getHitRect(hitRect);
        	if(hitRect.contains((int)x, (int)y)){  
        		if (row instanceof CalendarWeekInMonthView){
        			CalendarWeekInMonthView w = (CalendarWeekInMonthView)row;
        			for(int j=0, count2 = w.getChildCount(); j<count2; j++){
        				final View col = w.getChildAt(j);
        				if (col instanceof CalendarWeekDayInMonthView){
        					// check x.
        					CalendarWeekDayInMonthView day = (CalendarWeekDayInMonthView)col;
        					// Cell left edges are relative to the row, so the row's left edge is
        					// added to compare with list coordinates.
        					int childX = col.getLeft() + row.getLeft();
        					if (childX < x && x < childX + day.getWidth()){
        						// found it.  We know row (y) and column (x)
        						// Get the date.
        						int daysToAdd = 0; // negative numbers work OK.
        						int offset = j;
        						if (x - childX < day.getWidth() / 2){
        							daysToAdd--;
        							if (offset > 0){
        								offset--; // put it in the prior column.  prevents division 
        								// displaying selected day in two columns.
        							}
        						}
        						if(y < hitRect.centerY()){
        							daysToAdd = daysToAdd - 7;
        						}
        						
        						Date date = day.getDate();
        						date = DateUtils.getDatePlusDays(date, daysToAdd);
        					
        						mActivity.switchToTwoDayWeek(offset);
        						mActivity.dataUpdated();
        						// setScaleX and setScaleY only exist from API 11, so older devices
        						// throw NoSuchMethodError, which is ignored.
        						try{
        							this.setScaleX(1.0f);
        							this.setScaleY(1.0f);        						
        						} catch(NoSuchMethodError e){
        							//for devices supporting Android 1.5
        						}
        						setActiveDate(date, true);
        						
        						mActivity.setWindowShade(false);	
        						
        				    	return;
        					}
        				}
        			}
        		}
        	}
		}
		// Reached when the point hits no day cell; the shade is closed without changing the date.
		mActivity.setWindowShade(false);	
	}
	
	@Override
	public CalendarProvider.SelectedCalendarAPI getAPI(){
		return CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API;
	}

	public void zoomOut() {
		mActivity.switchToSevenDayWeek();
		mActivity.dataUpdated();
		try{
			this.setScaleX(1.0f);
			this.setScaleY(1.0f);        						
		} catch(NoSuchMethodError e){
			//for devices supporting Android 1.5
		}
		mActivity.setWindowShade(false);	
	}	

	public CalendarAdapterMonth getMonthAdapter(){
		return mMonthAdapter;
	}

	@Override
	public View getListItemView() {
		CalendarWeekInMonthView row = (CalendarWeekInMonthView)mActivity.getLayoutInflater().inflate(R.layout.calendar_week, this, false);
		row.setRowHeight(getRowHeight());
		return row;
	}
	
	private int getRowHeight(){
		// For example, a height of 600 with 6 rows gives rows 100 high. Before layout the height
		// is 0, so rows are 0 high.
		return getHeight() / mActivity.getMonthViewRows();
	}

	private void setActiveDate(Date date, boolean doScroll, boolean doHighlight){
		
		// change to two day week when using two day week and clicking outside of the two day week.
		if(doScroll && mActivity.getDaysInWeek() == 2){
			// days % 7 is the column, counted from the adapter's first date. For example, 17 days
			// gives column 3: with window offset 2 the index is 1 and nothing changes, but with
			// offset 0 the index is 3 and the window moves to offset 3.
			int days = DateUtils.subtractDays(date, getMonthAdapter().getFirstDate());
			int index = days % 7 - mActivity.getTwoDayOffset();
			if (index < 0 || index > 1){
	    		int offset = days % 7;
	    		// Column 6 uses offset 5, so the two-day window covers columns 5 and 6 and stays
	    		// inside the week.
	    		if (offset == 6)
	    			offset = 5;
				mActivity.switchToTwoDayWeek(offset);
				mActivity.dataUpdated();
			}
		}
		
		super.setActiveDate(date, doScroll);
		
		
		// The scrolling path passes false here and does not redraw highlights.
		if(doHighlight){
			updateActiveElements();
		}
	}
	
	@Override
	public void setActiveDate(Date date, boolean doScroll){
		setActiveDate(date, doScroll, true);
	}
	
	public void activeDateUpdatedByScrolling(Date activeDate, boolean userInitiated){
		if (userInitiated){
			setActiveDate(mMonthAdapter.getFirstDayForItem(getFirstVisibleViewIdx()).getDate(), false, false);
		}		
	}
	
	@Override
	public void updateActiveElements() {
		// All cells are cleared first, so at most the one visible cell for the active date stays
		// highlighted.
		clearActiveDay();
		Date activeDate = getActiveDate();
		CalendarWeekDayInMonthView activeView = getViewForDate(activeDate);
		if (activeView != null)
			activeView.setActive(true);
	}
	
	/**
	 * Clear the active state of all visible weeks.
	 */
	private void clearActiveDay() {
        for(int i=0, count = this.getChildCount(); i<count; i++){
        	final View row = this.getChildAt(i);
        	if (row instanceof CalendarWeekInMonthView){
        		CalendarWeekInMonthView w = (CalendarWeekInMonthView)row;
        		w.setInactive();
        	}
		}
	}
	
	/**
	 * Find the visible view for the date; null if it is not visible.
	 * @param date
	 */
	private CalendarWeekDayInMonthView getViewForDate(Date date) {
		CalendarWeekDayInMonthView returnView = null;
		
		// first visible.
		int firstVisibleWeek = (mFirstViewIsHeader ? 1 : 0); 
		View row = getChildAt(firstVisibleWeek);
		if (row instanceof CalendarWeekInMonthView){
    		CalendarWeekInMonthView w = (CalendarWeekInMonthView)row;
    		CalendarWeekDayInMonthView d = w.getDay(0);
    		Date firstVisibleDate = d.getDate();
    		if(date.before(firstVisibleDate)){
    			returnView = null;  // not visible.
    		} else{
    			// scroll by the offset:
    			int days = DateUtils.subtractDays(date, firstVisibleDate);
    			// For example, 10 days after the first visible cell gives week row 1, column 3.
    			// The result is null when that row is not among the visible children.
    			int offset = days / 7;
    			int index = days % 7;
    			
    			// get the row for this week.
    			View r2 = getChildAt(offset + firstVisibleWeek);
    			if (r2 != null && r2 instanceof CalendarWeekInMonthView){
    				CalendarWeekInMonthView w2 = (CalendarWeekInMonthView)r2;
	    			returnView = w2.getDay(index);
    			}
    		}
		}
		
		return returnView;
	}

	public void setTwoDayOffset(int offset) {
		mActivity.setTwoDayOffset(offset);		
	}	

}
