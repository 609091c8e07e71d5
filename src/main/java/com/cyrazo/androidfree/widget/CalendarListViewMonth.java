/*
 * Shows the calendar as rows of week views holding day cells, under a "load past" header row,
 * using the all-items API. zoomIn hit-tests a point to a day cell, which picks both the day-pair
 * offset for two-day week mode and the new active date. zoomOut goes back to seven-day mode.
 * Setting the active date in two-day mode can first move the pair offset so the date falls inside
 * the pair. It then highlights the cell found by counting days from the first visible week.
 */
package com.cyrazo.androidfree.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.CalendarProvider;
import com.cyrazo.androidfree.util.DateUtils;

import java.util.Date;

public class CalendarListViewMonth extends CalendarListView {

    /**
     * Assigned during the base constructor; it has no initializer, so that assignment is kept.
     */
    private CalendarAdapterMonth mMonthAdapter;

    public CalendarListViewMonth(Context activity, AttributeSet attrs) {
        super(activity, attrs);
        bindListViewListener();
    }

    @Override
    public boolean hasLoadPastRow() {
        return true;
    }

    @Override
    public CalendarAdapter getCalendarAdapter() {
        if (mMonthAdapter == null){
           mMonthAdapter = new CalendarAdapterMonth(this);
           setCalendarAdapter(mMonthAdapter);
        }
        return mMonthAdapter;
    }

    public void zoomIn(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            Rect hitRect = new Rect();
            row.getHitRect(hitRect);

            if (hitRect.contains((int) x, (int) y) && row instanceof CalendarWeekInMonthView) {
                CalendarWeekInMonthView w = (CalendarWeekInMonthView) row;
                for (int j = 0; j < w.getChildCount(); j++) {
                    View col = w.getChildAt(j);
                    if (col instanceof CalendarWeekDayInMonthView) {
                        CalendarWeekDayInMonthView day = (CalendarWeekDayInMonthView) col;
                        // A column's left edge is relative to its row, so the row's left is added
                        // before comparing with x in list coordinates.
                        int childX = col.getLeft() + row.getLeft();
                        if (childX < x && x < (day.getWidth() + childX)) {
                            // determine index

                            int daysToAdd = 0;

                            // A tap in the left half of a cell moves the date one day back and,
                            // except in the first column, moves the pair offset one column left. A
                            // tap in the upper half of the row moves a further seven days back.
                            // For example, the left half of column 3 in the lower half gives
                            // offset 2 and the day before the tapped cell.
                            int offset = j;
                            if ((x - childX) < (day.getWidth() / 2)) {
                                daysToAdd--;
                                if (offset > 0) {
                                    offset--;
                                }
                            }
                            if (y < hitRect.centerY()) {
                                daysToAdd -= 7;
                            }

                            Date date = day.getDate();
                            date = DateUtils.getDatePlusDays(date, daysToAdd);

                            mActivity.switchToTwoDayWeek(offset);
                            mActivity.dataUpdated();

                            try {
                                setScaleX(1.0f);
                                setScaleY(1.0f);
                            } catch (NoSuchMethodError ex) {
                                // don't bother when not supported. Only on
                                // Honeycomb
                            }
                            setActiveDate(date, true);
                            mActivity.setWindowShade(false);
                            return;
                        }
                    }
                }
            }
        }
        // Reached when no day cell contains the point. The mode is left unchanged and only the
        // window shade is closed.
        mActivity.setWindowShade(false);
    }

    @Override
    public CalendarProvider.SelectedCalendarAPI getAPI() {
        return CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API;
    }

    public void zoomOut() {
        mActivity.switchToSevenDayWeek();
        mActivity.dataUpdated();
        try {
            setScaleX(1.0f);
            setScaleY(1.0f);
        } catch (NoSuchMethodError e) {
            // Ignore these as they are only on Honeycomb or higher
        }
        mActivity.setWindowShade(false);
    }

    public CalendarAdapterMonth getMonthAdapter() {
        return mMonthAdapter;
    }

    public View getListItemView(){
        CalendarWeekInMonthView row = (CalendarWeekInMonthView)mActivity.getLayoutInflater().inflate(R.layout.calendar_week, CalendarListViewMonth.this, false);
        // Row height is the list height divided by the configured number of month rows, so that
        // many weeks fill the list.
        row.setRowHeight(getRowHeight());
        return row;
    }

    private int getRowHeight(){
        return getHeight() / mActivity.getMonthViewRows();
    }

    private void setActiveDate(Date date, boolean doScroll, boolean doHighlight) {

        if (doScroll  && mActivity.getDaysInWeek() == 2) {
            // In two-day mode the date's column is its day count from the adapter's first date
            // modulo 7, and index is that column relative to the current pair. For example, 13
            // days gives column 6. With offset 0 the index is 6, which is outside 0..1, so the
            // offset moves to 5, because a pair starting at column 6 would run past the week.
            int days = DateUtils.subtractDays(date, getMonthAdapter().getFirstDate());
            int index = (days % 7) - mActivity.getTwoDayOffset();
            if (index < 0 || index > 1) {

                int offset = days % 7;
                if (offset == 6){
                    offset = 5;
                }
                mActivity.switchToTwoDayWeek(offset);
                mActivity.dataUpdated();
            }
        }

        // The doHighlight flag lets scroll-driven updates skip the highlight pass.
        super.setActiveDate(date, doScroll);
        if (doHighlight){
            updateActiveElements();
        }
    }

    @Override
    public void setActiveDate(Date date, boolean doScroll) {
        setActiveDate(date, doScroll, true);
    }

    @Override
    public void activeDateUpdatedByScrolling(Date currentActiveDate, boolean requestedByUser) {
        // If the user is directly scrolling to this day, always realign
        // so that the day is always the first item in the listview
        if (requestedByUser){
            // Realigns to the first visible row's first day without scrolling or highlighting.
            setActiveDate(mMonthAdapter.getFirstDayForItem(getFirstVisibleViewIdx()).getDate(), false, false);
        }
    }

    @Override
    public void updateActiveElements() {
        // Mark the view that's currently displaying the active date as active.
        // Mark all other date views as not active.

        clearActiveDay();
        // Every row is cleared first, so when the active date is off screen no cell stays
        // highlighted.
        Date activeDate = getActiveDate();
        CalendarWeekDayInMonthView activeView = getViewForDate(activeDate);
        if (activeView != null) {
            activeView.setActive(true);
        }
    }

    private void clearActiveDay() {

        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            if (row instanceof CalendarWeekInMonthView) {
                CalendarWeekInMonthView w = (CalendarWeekInMonthView) row;
                w.setInactive();
            }
        }
    }

    private CalendarWeekDayInMonthView getViewForDate(Date date) {
        CalendarWeekDayInMonthView returnView = null;
        
        int firstVisibleWeek = 0;
        if (mFirstViewIsHeader){
        	//If load past, the first week drawn is header, not the first
        	//visible.
        	firstVisibleWeek = 1;
        }

        // Locate a CalendarWeekDayInMonthView associated with the given date.
        View row = getChildAt(firstVisibleWeek);
        if (row instanceof CalendarWeekInMonthView) {
            CalendarWeekInMonthView w = (CalendarWeekInMonthView) row;
            CalendarWeekDayInMonthView d = w.getDay(0);
            Date firstVisibleDate = d.getDate();
            if (date.before(firstVisibleDate)) {
                returnView = null;
            }
            else {
                // Whole weeks pick the row and the remainder picks the column, so 10 days after
                // the first visible date gives row offset 1 and column 3. A row past the children
                // on screen yields null.
                int days = DateUtils.subtractDays(date, firstVisibleDate);
                int offset = days / 7;
                int index = days % 7;
                View r2 = getChildAt(offset + firstVisibleWeek);
                if (r2 != null && r2 instanceof CalendarWeekInMonthView) {
                    CalendarWeekInMonthView w2 = (CalendarWeekInMonthView) r2;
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
