/*
 * Month-grid variant: each list row is a week view sized to the list height divided by the
 * activity's row count. It has the load-past header and reads from ALL_ITEMS_API. zoomIn maps a
 * touch point to a day cell and switches the activity to a two-day view starting near it, while
 * zoomOut switches back to seven days. The active-day highlight finds a cell by counting days from
 * the first day of the first visible week. In two-day mode, setActiveDate first shifts the two-day
 * offset so the target date falls within the shown pair.
 */
package com.cyrazo.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cyrazo.android.R;
import com.cyrazo.android.data.CalendarProvider;
import com.cyrazo.android.util.DateUtils;

import java.util.Date;

/**
 * This class implements a view of an entire month.
 */
public class CalendarListViewMonth extends CalendarListView {

    /**
     * No initializer, so the adapter set during the super constructor is kept.
     */
    private CalendarAdapterMonth mMonthAdapter;
        
    public CalendarListViewMonth(Context activity, AttributeSet attrs) {      
        super(activity, attrs);
        bindListViewListener();
    }

    @Override
    public boolean hasLoadPastRow() { return true; }

    @Override
	public CalendarAdapter getCalendarAdapter(){
    	if ( mMonthAdapter == null ) {    	    
    		mMonthAdapter = new CalendarAdapterMonth(this);
    		setCalendarAdapter(mMonthAdapter);
    	}    	
    	return mMonthAdapter;
    }

    /**
     * Finds the week row whose hit rect contains the point, then the day cell whose horizontal
     * span contains x. A tap in the left half of a cell moves the target one day earlier and the
     * start column one to the left, stopping at 0. A tap in the top half of the row moves the
     * target a week earlier. For example, the left-top part of column 3 gives addDays -8 and
     * offset 2. A point on no cell only closes the window shade.
     */
    public void zoomIn(float x, float y) {                    
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            Rect hitRect = new Rect();
            child.getHitRect(hitRect);
            if (hitRect.contains((int) x, (int) y)) {
                if (child instanceof CalendarWeekInMonthView) {
                    CalendarWeekInMonthView week = (CalendarWeekInMonthView) child;
                    for (int j = 0; j < week.getChildCount(); j++) {
                        View dayInWeek = week.getChildAt(j);
                        if (dayInWeek instanceof CalendarWeekDayInMonthView) {
                            CalendarWeekDayInMonthView day = (CalendarWeekDayInMonthView) dayInWeek;
                            // Day cells are positioned relative to their week row, so the row's
                            // left is added to compare with x in list coordinates. The strict
                            // comparisons mean a point exactly on a cell border matches no cell.
                            int left = child.getLeft() + dayInWeek.getLeft();
                            if (left < x && x < left + day.getWidth()) {
                                int addDays = 0;
                                int offset = j;
                                if (x - left < day.getWidth() / 2) { // left half
                                    addDays--;
                                    if (offset > 0) offset--;
                                }
                                if (y < hitRect.centerY()) { // top half
                                    addDays -= 7;
                                }
                                Date date = day.getDate();
                                date = DateUtils.getDatePlusDays(date, addDays);
                                mActivity.switchToTwoDayWeek(offset);
                                mActivity.dataUpdated();
                                try {
                                    this.setScaleX(1.0f);
                                    this.setScaleY(1.0f);
                                } catch (NoSuchMethodError err) { /* Can't handle 3.0 APIs, so no scaling */ }
                                // Goes through this class's override, so if the activity is now in
                                // two-day mode the offset may be adjusted again to include the
                                // date.
                                setActiveDate(date, true);
                                mActivity.setWindowShade(false);
                                return;
                            }
                        }
                    }
                }
            }
        }
        // Didn't break out early - the click was not on a valid target.
        mActivity.setWindowShade(false);
    }
    
    @Override
    public CalendarProvider.SelectedCalendarAPI getAPI() {
        return CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API;
    }


    /**
     * Returns to the seven-day week and closes the window shade; the active date is left
     * unchanged.
     */
    public void zoomOut() {                                     
        mActivity.switchToSevenDayWeek();
        mActivity.dataUpdated();
        try {            
            this.setScaleX(1.0f);
            this.setScaleY(1.0f);
        } catch (NoSuchMethodError err) { /* Can't handle 3.0 APIs, so no scaling */ }
        mActivity.setWindowShade(false);
    }
    
    public CalendarAdapterMonth getMonthAdapter() {
        return mMonthAdapter;
    }
    
    @Override
    public View getListItemView() {
        CalendarWeekInMonthView view = (CalendarWeekInMonthView) mActivity.getLayoutInflater().inflate(R.layout.calendar_week, this, false);
        // Each week row takes an equal share of the current list height.
        view.setRowHeight(getRowHeight());
        return (View) view;
    }

    private int getRowHeight() {
        // Integer division: 600 px and 6 rows give 100 px, and a list not yet laid out (height 0)
        // gives 0.
        return getHeight() / mActivity.getMonthViewRows();
    }

    private void setActiveDate( Date date, boolean doScroll, boolean doHighlight ) {
        if (doScroll && mActivity.getDaysInWeek() == 2) {
            // In two-day mode, days % 7 is the date's column in the week, counted from the
            // adapter's first date. Subtracting the current offset gives its place in the shown
            // pair. For example, 10 days with offset 1 gives column 3 and place 2, which is
            // outside 0..1, so the offset becomes 3.
            int days = DateUtils.subtractDays(date, getMonthAdapter().getFirstDate());
            int dayPosition = (days % 7) - mActivity.getTwoDayOffset();
            if (dayPosition < 0 || dayPosition > 1) {
                int offset = days % 7;
                // Don't allow the 7th day of the week to be a start day, as that
                // would make the date impossible to reach.
                if (offset == 6) offset = 5;
                mActivity.switchToTwoDayWeek(offset);
                mActivity.dataUpdated();
            }  
        }
        // The base method clamps the date to the adapter's range, stores it and scrolls if asked.
        super.setActiveDate( date, doScroll );
        if (doHighlight)  {
            updateActiveElements();
        }
    }

    public void setActiveDate( Date date, boolean doScroll )  {
        // Overriding the two-argument form routes base-class calls, such as
        // fulfillActiveDateRequest, through the two-day adjustment with highlighting on.
        setActiveDate(date, doScroll, true);
    }

    public void activeDateUpdatedByScrolling( Date activeDate, boolean userInitiated ) {
        if( userInitiated ) {
            // Updates the active date without scrolling or highlighting; unlike the other
            // variants, this method does not call updateActiveElements.
            setActiveDate( mMonthAdapter.getFirstDayForItem(getFirstVisibleViewIdx()).getDate(), false, false );
        }
    }

    public void updateActiveElements() {
        // Clears every visible week first, so at most one cell stays marked after this call.
        clearActiveDay();
        Date activeDate = getActiveDate();
        CalendarWeekDayInMonthView view = getViewForDate(activeDate);
        if (view != null) {
            view.setActive(true);
        }
    }

    private void clearActiveDay()  {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CalendarWeekInMonthView) {
                CalendarWeekInMonthView view = (CalendarWeekInMonthView) child;
                view.setInactive();                
            }
        }
    }

    /**
     * Assumes that the visible week rows are consecutive and that each holds seven days. If the
     * first visible week starts on day D, then D+9 gives row 1 and cell 2, read from child row+1
     * when the header is child 0. A date before D, or one past the last visible child, returns
     * null.
     */
    private CalendarWeekDayInMonthView getViewForDate(Date date) {
        CalendarWeekDayInMonthView returnView = null;

        int firstVisibleWeek = mFirstViewIsHeader ? 1 : 0;
        View child = getChildAt(firstVisibleWeek);
        if (child instanceof CalendarWeekInMonthView) {
            CalendarWeekInMonthView view = (CalendarWeekInMonthView) child;
            CalendarWeekDayInMonthView firstDayView = view.getDay(0);
            Date firstVisibleDate = firstDayView.getDate();
            if (date.before(firstVisibleDate)) {
                // Do nothing.
            } else {
                int totalDays = DateUtils.subtractDays(date, firstVisibleDate);
                int row = totalDays / 7;
                int pos = totalDays % 7;
                child = getChildAt(row + firstVisibleWeek);
                if (child != null && child instanceof CalendarWeekInMonthView) {
                    view = (CalendarWeekInMonthView) child;
                    returnView = view.getDay(pos);
                }
            }
        }

        return returnView;
    }

    public void setTwoDayOffset(int offset) {
        mActivity.setTwoDayOffset(offset);
    }

}
