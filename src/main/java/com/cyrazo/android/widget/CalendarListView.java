/*
 * Base list widget for the calendar views: subclasses supply the adapter, the row views, the
 * calendar API to read and how the active day is highlighted. This class tracks which rows are
 * visible and which date is active. The constructor first adds an optional "load past" header row.
 * It then calls getCalendarAdapter, which in each shown subclass creates the adapter and passes it
 * to setCalendarAdapter. The scroll listener records the first and last visible adapter rows and
 * posts updateActiveRange to the activity when either changes. A date requested while the list is
 * moving waits in mDatePendingRequest until scrolling goes idle. Positions given to
 * scrollToPosition exclude the header, and one is added when it is shown.
 */
package com.cyrazo.android.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cyrazo.android.R;
import com.cyrazo.android.activity.ViewCalendarItemList;
import com.cyrazo.android.data.CalendarProvider;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.model.Day;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.DateUtils;

import java.util.Date;

public abstract class CalendarListView extends ListView {

    /**
     * Header row that loads earlier rows; stays null when hasLoadPastRow returns false.
     */
    private View mLoadPast = null;

    private CalendarAdapter mAdapter;
    
    /**
     * Adapter indices of the first and last visible rows, not counting the header; -1 means
     * unknown and is set by scrollToPosition until the next onScroll.
     */
    protected int mFirstVisibleViewIdx = -1;
    protected int mLastVisibleViewIdx = -1;
    
    /**
     * True when the header is child 0 of the list, so subclasses add one when reading rows through
     * getChildAt.
     */
    protected boolean mFirstViewIsHeader = false;
    
    /**
     * Date requested while the list was scrolling; fulfillActiveDateRequest applies it once and
     * clears it.
     */
    protected Date mDatePendingRequest = null;
    
    /**
     * Last state passed to onScrollStateChanged; the initial 0 equals SCROLL_STATE_IDLE, so
     * requests made before any scroll are applied at once.
     */
    protected int mScrollState;

    /// True if Load Past button is displayed.
    private boolean mLoadPastDisplayed = false;

    /**
     * Null until setActiveDate runs or getActiveDate derives it from the first visible row.
     */
    private Date mActiveDate = null;
    
    ViewCalendarItemList mActivity;

    public CalendarListView(Context activity, AttributeSet attrs) {      
        super(activity, attrs);
        // The context must be a ViewCalendarItemList, or this cast throws ClassCastException.
        mActivity= (ViewCalendarItemList) activity;
        setupListView();
        // This runs the subclass override before the subclass field initializers do, so the
        // adapter field it sets must have no explicit initializer, or it would be reset to null
        // after this constructor returns.
        getCalendarAdapter(); // this triggers the construction of the first CalendarAdapter
    }
    
    public abstract View getListItemView();

    public abstract boolean hasLoadPastRow();
    public abstract CalendarAdapter getCalendarAdapter();
    public abstract CalendarProvider.SelectedCalendarAPI getAPI();
    public abstract void updateActiveElements();
    public abstract void activeDateUpdatedByScrolling( Date activeDate, boolean userInitiated );

    private void setupListView() {
        if (hasLoadPastRow()) {
            // The row is inflated with no parent, so it takes no layout params from the list.
            mLoadPast = mActivity.getLayoutInflater().inflate(R.layout.load_past, null);
            mLoadPast.setFocusable(true);
            mLoadPast.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the header asks the adapter to add earlier rows.
                    mAdapter.addPastRows(true);
                }
            });
            // The constructor calls this before getCalendarAdapter, so the header is already in
            // place when setAdapter runs.
            addHeaderView(mLoadPast);
            mLoadPastDisplayed = true;
            final CobrandProvider cobrandProvider = CobrandProvider.getInstance(mActivity);
            ActivityUtils.setBackgroundHighlight(cobrandProvider, mLoadPast);
        } else {
            mLoadPastDisplayed = false;
        }

        // NOTE: Turn off the scroll bar.
        setVerticalScrollBarEnabled(false);
    }


    /**
     * Sets the associated adapter object for this list view.
     */
    protected void setCalendarAdapter(CalendarAdapter newAdapter) {
        mAdapter = newAdapter;
        setAdapter(mAdapter);
    }
    
    public ViewCalendarItemList getActivity(){
        return mActivity;
    }
    
    public int getFirstVisibleViewIdx(){
        // Clamps the unknown value -1 to row 0.
        return mFirstVisibleViewIdx < 0 ? 0 : mFirstVisibleViewIdx;
    }

    /**
     * Subclasses call this from their constructors, after super() has created the adapter.
     */
    protected void bindListViewListener() {
        setItemsCanFocus(true);
        // NOTE: because load past view is just like another list
        // item, we have the first *real* day in position zero.
        scrollToPosition(0);
        OnScrollListener listener = new OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Runs on every scroll callback, including those caused by setSelection.
                mActivity.hidePopupDay();

                // Determine if the first view is the header.
                mFirstViewIsHeader = mLoadPastDisplayed && (firstVisibleItem == 0);

                // Removes the header from the position; when the header itself is first (0), max
                // clamps -1 to row 0.
                int firstvisibleIndex = Math.max(firstVisibleItem - (!mLoadPastDisplayed ? 0 : 1), 0);
                // With the header shown, firstVisibleItem 3 and visibleItemCount 5 give 6.
                int lastVisibleRowIdx = (firstVisibleItem + visibleItemCount) - (mLoadPastDisplayed ? 2 : 1);

                // Set only when an index actually changes, so updateActiveRange is not posted on
                // every scroll callback.
                boolean rowsChanged = false;
                
				if (firstvisibleIndex != mFirstVisibleViewIdx) {
                	mFirstVisibleViewIdx = firstvisibleIndex;
                	rowsChanged = true;
                }
                if (lastVisibleRowIdx != mLastVisibleViewIdx) {
                    mLastVisibleViewIdx = lastVisibleRowIdx;
                	rowsChanged = true;
                }   
                
                if (rowsChanged) {
                    postSetActiveRange();
                }
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mScrollState = scrollState;
                // A request deferred during scrolling is applied once the list stops, and the
                // reloading indicator set by setActiveDateRequest is cleared.
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                        && mDatePendingRequest != null) {
                    fulfillActiveDateRequest();
                    mActivity.setReloading(false);
                }
                getActivity().onScrollStateChanged(scrollState);
            }
        };
        setOnScrollListener(listener);
    }

    /**
     * Updates the month navigation at once and applies the date now if the list is idle; otherwise
     * it defers until onScrollStateChanged reports idle.
     */
    public void setActiveDateRequest( Date newDate ) {
        mDatePendingRequest = newDate;
        getActivity().updateMonthNav( DateUtils.getMonth(newDate) );

        if ( mScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            fulfillActiveDateRequest();
        } else {
            mActivity.setReloading(true);
        }
    }
    
    /**
     * @return the current list view scroll state
     */
    public int getScrollState() {
        return mScrollState;
    }

    public void requestScrollToToday() {
        setActiveDateRequest(new Date());
    }

    /**
     * Consumes the pending request at most once; with no request it does nothing.
     */
    public void fulfillActiveDateRequest() {
        if ( mDatePendingRequest != null ) {
            setActiveDate( mDatePendingRequest, true );
            mDatePendingRequest = null;
        }
    }

    /**
     * Clamps the date to the adapter's range and shows a dialog naming the year of the bound it
     * hit. A date after the maximum uses the "prior" message, and one before the minimum uses the
     * "after" message. The clamped date becomes active and, if doScroll, its row is selected.
     */
    public void setActiveDate( Date date, boolean doScroll ) {
        CalendarAdapter adapter = getCalendarAdapter();       
        if (date.after(adapter.getMaximumDate())) {
            date = adapter.getMaximumDate();
            CoziAlertDialog dialog = new CoziAlertDialog(mActivity);
            dialog.setTitle(R.string.message_date_not_supported_1);
            String message = mActivity.getString(R.string.message_date_not_supported_prior);
            String year = DateUtils.formatDateYearOnly(date);
            message += " "+ year + ".";
            dialog.setMessage(message);
            dialog.show();
        } else if (date.before(adapter.getMinimumDate())) {
            date = adapter.getMinimumDate();
            CoziAlertDialog dialog = new CoziAlertDialog(mActivity);
            dialog.setTitle(R.string.message_date_not_supported_1);
            String message = mActivity.getString(R.string.message_date_not_supported_after);
            String year = DateUtils.formatDateYearOnly(date);
            message += " "+ year + ".";
            dialog.setMessage(message);
            dialog.show();
        }
        mActiveDate = date;
        adapter.getItemForDate(date);
        if ( doScroll ) {
            // Maps the clamped date to an adapter row, which scrollToPosition then offsets past
            // the header.
            int newPos = adapter.getIndexForDate(date);
            scrollToPosition(newPos);
        }
    }

    /**
     * Posted to a Handler on the calling thread's looper, so updateActiveRange runs after the
     * current scroll callback returns. The flag tells the activity whether the list is still
     * moving.
     */
    private void postSetActiveRange() {
    	Runnable myRunnable = new Runnable() {
    	    public void run() {
                mActivity.updateActiveRange(mScrollState != OnScrollListener.SCROLL_STATE_IDLE);       	            	        	        	    	
    	    } 
    	};

        Handler h = new Handler();
        h.post(myRunnable);        
    }

    /**
     * Each adapter item can span several days; this takes the first day of the first visible item.
     */
    public Day getFirstVisbleDay() {
        return mAdapter.getFirstDayForItem(getFirstVisibleViewIdx());
    }
    
    public Day getLastDayForFirstVisibleWeek() {
        return mAdapter.getLastDayForItem(getFirstVisibleViewIdx());
    }
    
    public Day getLastVisbleDay() {
        // Falls back to the first visible day while the last index is unknown (-1).
        return mLastVisibleViewIdx < 0 ? getFirstVisbleDay() : mAdapter.getLastDayForItem(mLastVisibleViewIdx);
    } 
    
    public Day getFirstDayForLastVisbleWeek() {
        return mLastVisibleViewIdx < 0 ? getFirstVisbleDay() : mAdapter.getFirstDayForItem(mLastVisibleViewIdx);
    }
     
    public int getActiveViewIdx() {        
        // The active row comes from mActiveDate when set; otherwise it is the first visible row.
        return mActiveDate == null ? getFirstVisibleViewIdx() : mAdapter.getIndexForDate(mActiveDate);
    }
    
    public Day getActiveDay() {
        return mAdapter.getDayForPosition(getActiveViewIdx());
    }
    
    public Date getActiveDate() {
        if (mActiveDate == null) {
            // When no date has been set, this fixes the first visible row's day as the active
            // date.
            mActiveDate = getActiveDay().getDate();
        }
        return mActiveDate;
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }
    
    public void scrollToPosition(final int position) {
        // Resetting both indices to -1 makes the next onScroll count them as changed, so
        // updateActiveRange is posted again after the jump.
        mFirstVisibleViewIdx = -1;
        mLastVisibleViewIdx = -1;
        Handler h = new Handler();
        h.post(new Runnable(){
            @Override 
            public void run() {
                // Deferred through the handler, so it runs after the current call returns. With
                // the header shown, position 0 becomes list position 1.
                CalendarListView.this.setSelection(position + ( mLoadPastDisplayed ? 1 : 0 ));
            }
        });
    }
    
    public Day getDay(Date date) {
        return mActivity.getDay(date);
    }
    
    public int getDaysInWeek(){
        return mActivity.getDaysInWeek();
    }
    
}
