/*
 * The month-grid list shows the "load past" header and uses a CalendarAdapterMonth, with
 * CalendarWeekInMonthView rows sized to fill the list height. zoomIn turns a touch point into a
 * date and column and switches the activity to a two-day week there; zoomOut goes back to seven
 * days. Both reset the view scale and close the window shade. Highlighting finds the active day's
 * cell by counting days from the first visible week row.
 */
package com.cyrazo.androidsony.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.CalendarProvider;
import com.cyrazo.androidsony.util.DateUtils;

import java.util.Date;

public class CalendarListViewMonth extends CalendarListView {
	private CalendarAdapterMonth mMonthAdapter ;
	
	public CalendarListViewMonth(Context activity, AttributeSet attrs) {
		super(activity, attrs);
		bindListViewListener();
	}
	
	@Override
	public boolean hasLoadPastRow(){
		return true;
	}
	
	@Override
	public CalendarAdapter getCalendarAdapter(){
		if (mMonthAdapter == null) {
			mMonthAdapter = new CalendarAdapterMonth(this);
			setCalendarAdapter(mMonthAdapter);
		}
		
		return mMonthAdapter;
	}
	public void zoomIn(float x, float y) {

		// Finds the row whose hit rect holds the point, then the day cell in that row that spans
		// x.
		for (int i=0; i < getChildCount();i++) {
			View row = getChildAt(i);
			Rect hitRect = new Rect();
			row.getHitRect(hitRect);
			if (hitRect.contains((int) x, (int) y)) {
				if (row instanceof CalendarWeekInMonthView) {
					CalendarWeekInMonthView w = (CalendarWeekInMonthView) row;
					for (int j=0;j < w.getChildCount(); j++) {
						View col = w.getChildAt(j);
						if (col instanceof CalendarWeekDayInMonthView) {
							CalendarWeekDayInMonthView day = (CalendarWeekDayInMonthView) col;
							
							// Cell left edge in list coordinates: the cell offset within its row
							// plus the row's own left edge.
							int childX = col.getLeft()+row.getLeft();
							if (childX < x && x < (childX+day.getWidth())) {
								int daysToAdd = 0;
								int offset = j;
								// In the cell's left half, the two-day view starts a day earlier,
								// and one column earlier unless already at column 0. In the row's
								// upper half, it also goes back a week. Example: upper-left half
								// of column 3 gives offset 2 and the cell's date minus 8 days.
								if (x-childX < (day.getWidth()/2)) {
									daysToAdd--;
									if (offset > 0) {
										offset--;
									}
								}
								if (y < hitRect.centerY()) {
									daysToAdd-=7;
								}
								
								Date date = day.getDate();
								date = DateUtils.getDatePlusDays(date, daysToAdd);
								// The week mode changes before setActiveDate, whose override
								// checks the activity's days-in-week.
								mActivity.switchToTwoDayWeek(offset);
								mActivity.dataUpdated();
								try{
									//reset the scale
									setScaleX(1);
									setScaleY(1);
								} catch (NoSuchMethodError e) {
									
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
		// Reached only when no cell was hit; the shade closes with no change.
		mActivity.setWindowShade(false);
		
	}

	@Override
	public CalendarProvider.SelectedCalendarAPI getAPI() {
		return CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API;
	}
	
	public void zoomOut() {
		mActivity.switchToSevenDayWeek();
		mActivity.dataUpdated();
		try{
			//reset the scale, catching this in case an older API is being used
			setScaleX(1);
			setScaleY(1);
		} catch (NoSuchMethodError e) {
			
		}
		mActivity.setWindowShade(false);
		
	}

	public CalendarAdapterMonth getMonthAdapter() {
		return mMonthAdapter;
	}

	@Override
	public View getListItemView() {
		CalendarWeekInMonthView row = (CalendarWeekInMonthView)mActivity.getLayoutInflater().inflate(R.layout.calendar_week, this, false);
		row.setRowHeight(getRowHeight());
		return row;
	}

	private int getRowHeight() {
		// Example: a height of 600 with 6 rows gives rows of 100. Before layout, getHeight is 0.
		return getHeight()/mActivity.getMonthViewRows();
	}

	private void setActiveDate(Date date, boolean doScroll, boolean doHighlight) {
		// In two-day mode, the column is the number of days since the adapter's first date, mod 7.
		// index is that column relative to the current offset.
		if (doScroll && mActivity.getDaysInWeek() == 2) {
			int days = DateUtils.subtractDays(date,getMonthAdapter().getFirstDate());
			int index = days % 7 - mActivity.getTwoDayOffset();
			// Only a date outside the two columns now shown moves the offset. Example: offset 2
			// and column 3 gives index 1, so nothing moves; column 6 gives offset 5, which shows
			// columns 5 and 6.
			if (index < 0 || index > 1) {
				int offset = (days % 7);
				if (offset == 6) {
					offset = 5; // don't wrap!
				}
				mActivity.switchToTwoDayWeek(offset);
				mActivity.dataUpdated();
			}
		}
		super.setActiveDate(date, doScroll);
		if (doHighlight) {
			updateActiveElements();
		}
	}

	@Override
	public void setActiveDate(Date date, boolean doScroll) {
		// The public override always highlights the new active day.
		setActiveDate(date,doScroll,true);
	}
	
	public void activeDateUpdatedByScrolling(Date activeDate, boolean userInitiated) {
		if (userInitiated) {
			// A user scroll sets the top row's first day as active, with no scroll or highlight.
			setActiveDate(mMonthAdapter.getFirstDayForItem(getFirstVisibleViewIdx()).getDate(), false, false);
		}
	}

	public void updateActiveElements() {
		clearActiveDay();
		
		Date activeDate = getActiveDate();
		CalendarWeekDayInMonthView activeView = getViewForDate(activeDate);
		if (activeView != null) {
			activeView.setActive(true);
		}

	}

	private void clearActiveDay() {
		for (int i=0; i < getChildCount();i++) {
			View row = getChildAt(i);
			if (row instanceof CalendarWeekInMonthView) {
				CalendarWeekInMonthView w = (CalendarWeekInMonthView) row;
				w.setInactive();
			}
		}
		
	}

	private CalendarWeekDayInMonthView getViewForDate(Date date){
		CalendarWeekDayInMonthView returnView = null;
		
		// Child 0 is the header while it is on screen.
		int firstVisibleWeek = mFirstViewIsHeader ? 1 : 0;
		View row = getChildAt(firstVisibleWeek);
		if (row instanceof CalendarWeekInMonthView) {
			CalendarWeekInMonthView w = (CalendarWeekInMonthView) row;
			CalendarWeekDayInMonthView d = w.getDay(0);
			Date firstVisibleDate = d.getDate();
			if (date.before(firstVisibleDate)) {
				returnView = null;
			} else {
				// Example: 10 days after the first visible week's first cell gives row 1, column
				// 3.
				int days = DateUtils.subtractDays(date,firstVisibleDate );
				int offset = days / 7;
				int index = days % 7;
				row = getChildAt(offset+firstVisibleWeek);
				if (row != null && row instanceof CalendarWeekInMonthView) {
					w = (CalendarWeekInMonthView) row;
					returnView = w.getDay(index);
				}
			}
				
		}
		
		return returnView;
	}

	public void setTwoDayOffset(int offset) {
		mActivity.setTwoDayOffset(offset);
		
	}

}
