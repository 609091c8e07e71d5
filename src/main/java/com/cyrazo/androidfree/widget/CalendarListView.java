package com.cyrazo.androidfree.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.activity.ViewCalendarItemList;
import com.cyrazo.androidfree.data.CalendarProvider;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.model.Day;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.DateUtils;

import java.util.Date;

/**
 * Base list for the calendar views. Row indices kept here are adapter indices, so they do not
 * count the "load past" header. Subclasses choose whether that header exists and supply the
 * adapter.
 */
public abstract class CalendarListView extends ListView {

    // The load past view/header that starts each list
    private View                  mLoadPast                  = null;

    // Keep track of which days are visible
    protected int                 mFirstVisibleViewIdx       = -1;
    protected int                 mLastVisibleViewIdx        = -1;

    // Set true if the first visible view is the header.
    protected boolean             mFirstViewIsHeader         = false;

    // When scrolling through the calendar, we delay actually setting the active
    // day until the scollstate returns to idle. Here we store the currently
    // available request
    protected Date                mDatePendingRequest        = null;

    // true if "load past" is currently displayed as the first row
    private boolean               mLoadPastDisplayed         = false;

    // Keep track of the date for the active day
    // We keep the date in a variable separate from the view providers
    // because sometimes, we need to set the active day before the data
    // has successfully been loaded. We store it in this Date variable
    // until the data loads and we can set the active flag on the appropriate
    // view.
    private Date                  mActiveDate                = null;

    // Reference to the parent activity
    ViewCalendarItemList          mActivity;

    // Adapter providing the calendar rows
    private CalendarAdapter       mAdapter;

    // Scroll State
    protected int                 mScrollState;

    /**
     * The context must be a ViewCalendarItemList, or the cast throws.
     */
    public CalendarListView(Context activity, AttributeSet attrs) {
        super(activity, attrs);
        mActivity = (ViewCalendarItemList)activity;
        setupListView();
        // Runs from the superclass constructor, before subclass field initializers. A subclass
        // adapter field must therefore have no initializer, or it is reset after this call and a
        // second adapter gets created. setupListView runs first because addHeaderView must come
        // before setAdapter on older platforms.
        getCalendarAdapter();
    }

    private void setupListView() {
        // "Load Past" is displayed as a list header
        if (hasLoadPastRow()){
            mLoadPast = mActivity.getLayoutInflater().inflate(R.layout.load_past, null);
            mLoadPast.setFocusable(true);
            mLoadPast.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapter.addPastRows(true);
                }
            });
            addHeaderView(mLoadPast);
            mLoadPastDisplayed = true;

            CobrandProvider cp = CobrandProvider.getInstance(mActivity);
            ActivityUtils.setBackgroundHighlight(cp, mLoadPast);
        }
        else {
            mLoadPastDisplayed = false;
        }

        // Turn off scroll bar.
        setVerticalScrollBarEnabled(false);
    }

    protected void setCalendarAdapter(CalendarAdapter newAdapter) {
        mAdapter = newAdapter;
        setAdapter(mAdapter);
    }

    public ViewCalendarItemList getActivity() {
        return mActivity;
    }

    public abstract CalendarAdapter getCalendarAdapter();

    public abstract boolean hasLoadPastRow();

    public abstract CalendarProvider.SelectedCalendarAPI getAPI();

    /**
     * Returns 0 while the index is unknown. It is -1 before the first onScroll and after
     * scrollToPosition.
     */
    public int getFirstVisibleViewIdx() {
        return mFirstVisibleViewIdx < 0 ? 0 : mFirstVisibleViewIdx;
    }

    protected void bindListViewListener() {

        // Whenever this list is scrolled, update the active range we've set in
        // the database
        setItemsCanFocus(true);
        scrollToPosition(0);
        OnScrollListener scrollListener = new OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mActivity.hidePopupDay();
                // Store whether the first visible is the header
                mFirstViewIsHeader = mLoadPastDisplayed && (firstVisibleItem == 0);
                // firstVisibleItem counts the header, so one is subtracted while it is shown,
                // clamped so the header maps to row 0. With the header, item 0 gives 0 and item 3
                // gives 2.
                int firstvisibleIndex = Math.max(firstVisibleItem - (mLoadPastDisplayed ? 1 : 0), 0);
                // With the header shown, first item 0 and 5 visible items give row 3, since
                // positions 1-4 are rows 0-3.
                int lastVisibleRowIdx = firstVisibleItem + visibleItemCount - 1 - (mLoadPastDisplayed ? 1 : 0);
                boolean rowsChanged = false;

                // Update and save the view index of the first and last visible
                // row
                if (firstvisibleIndex != mFirstVisibleViewIdx) {
                    mFirstVisibleViewIdx = firstvisibleIndex;
                    rowsChanged = true;
                }
                if (lastVisibleRowIdx != mLastVisibleViewIdx) {
                    mLastVisibleViewIdx = lastVisibleRowIdx;
                    rowsChanged = true;
                }

                // Only update if the rows have changed. onScroll gets called
                // with
                // every pixel
                if (rowsChanged) {
                    // Inform the activity which items are visible
                    postSetActiveRange();
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Stored first so that the deferred request and the posted range update see the
                // new state.
                mScrollState = scrollState;
                // A pending date is applied only once scrolling stops, which also clears the
                // reloading flag set by setActiveDateRequest.
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && mDatePendingRequest != null) {
                    fulfillActiveDateRequest();
                    mActivity.setReloading(false);
                }
                getActivity().onScrollStateChanged(scrollState);
            }

        };

        setOnScrollListener(scrollListener);
    }

    /**
     * Store the requested date and apply it immediately when the list is idle;
     * otherwise it is applied once scrolling stops.
     * 
     * @param newDate
     */
    public void setActiveDateRequest(Date newDate) {

        // Set the active date to retain when the user comes back
        mDatePendingRequest = newDate;

        // The month navigation updates at once, even when applying the date is deferred.
        getActivity().updateMonthNav(DateUtils.getMonth(newDate));

        if (mScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            fulfillActiveDateRequest();
        }
        else {
            // Stays set until onScrollStateChanged reaches idle with the request still pending.
            mActivity.setReloading(true);
        }
    }

    public int getScrollState() {
        return mScrollState;
    }

    public void requestScrollToToday() {
        setActiveDateRequest(new Date());
    }

    /**
     * Does nothing when no request is pending. The request is cleared after use so a later idle
     * does not apply it again.
     */
    public void fulfillActiveDateRequest() {
        if (mDatePendingRequest != null) {
            setActiveDate(mDatePendingRequest, true);
            mDatePendingRequest = null;
        }
    }

    /**
     * The date must not be null. Dates outside the adapter's range are clamped to the nearest
     * limit, and a dialog names that limit's year. The clamped date is then stored even when
     * doScroll is false.
     */
    public void setActiveDate(Date date, boolean doScroll) {

        CalendarAdapter cA = getCalendarAdapter();
        if (date.after(cA.getMaximumDate())) {
            // Date not supported

            date = cA.getMaximumDate();

            CoziAlertDialog d = new CoziAlertDialog(mActivity);
            d.setTitle(R.string.message_date_not_supported_1);

            // Past the maximum, the "prior" text is followed by the maximum date's year.
            String message = mActivity.getString(R.string.message_date_not_supported_prior);
            String year = DateUtils.formatDateYearOnly(date);
            message = message + " " + year + ".";
            d.setMessage(message);
            d.show();
        }
        else if (date.before(cA.getMinimumDate())) {
            date = cA.getMinimumDate();

            // Date not supported
            CoziAlertDialog d = new CoziAlertDialog(mActivity);
            d.setTitle(R.string.message_date_not_supported_1);

            // Before the minimum, the "after" text is followed by the minimum date's year.
            String message = mActivity.getString(R.string.message_date_not_supported_after);
            String year = DateUtils.formatDateYearOnly(date);
            message = message + " " + year + ".";
            d.setMessage(message);
            d.show();
        }

        mActiveDate = date;
        cA.getItemForDate(date);

        if (doScroll) {
            int newPos = cA.getIndexForDate(date);
            scrollToPosition (newPos);
        }
    }

    /**
     * The scroll state is read when the runnable runs, not when it is posted. The Handler binds to
     * the calling thread's looper, so this must be called on a looper thread.
     */
    private void postSetActiveRange() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mActivity.updateActiveRange(mScrollState != OnScrollListener.SCROLL_STATE_IDLE);
            }
        };
        Handler h = new Handler();
        h.post(r);
    }

    public Day getFirstVisbleDay() {
        return mAdapter.getFirstDayForItem(getFirstVisibleViewIdx());
    }

    public Day getLastDayForFirstVisibleWeek() {
        return mAdapter.getLastDayForItem(getFirstVisibleViewIdx());
    }

    public Day getLastVisbleDay() {
        // Falls back to the first visible day until a last row index is known.
        return mLastVisibleViewIdx < 0 ? getFirstVisbleDay() : mAdapter.getLastDayForItem(mLastVisibleViewIdx);
    }

    public Day getFirstDayForLastVisbleWeek() {
        return mLastVisibleViewIdx < 0 ? getFirstVisbleDay() : mAdapter.getFirstDayForItem(mLastVisibleViewIdx);
    }

    public int getActiveViewIdx() {
        // Without an active date, the first visible row counts as active.
        return mActiveDate == null ? getFirstVisibleViewIdx() : mAdapter.getIndexForDate(mActiveDate);
    }

    public Day getActiveDay() {
        return mAdapter.getDayForPosition(getActiveViewIdx());
    }

    /**
     * Caches the active day's date the first time, so later calls return that date until it is set
     * again.
     */
    public Date getActiveDate() {
        if (mActiveDate == null) {
            mActiveDate = getActiveDay().getDate();
        }
        return mActiveDate;
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Resetting the indices to -1 makes the next onScroll report a change and post a range update.
     */
    public void scrollToPosition(final int position) {
        mFirstVisibleViewIdx = -1;
        mLastVisibleViewIdx = -1;
        Handler h = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // setSelection counts the header, so with it shown position 5 selects list item 6.
                setSelection((mLoadPastDisplayed ? 1 : 0) + position);
            }
        };
        h.post(r);
    }

    public Day getDay(Date date) {
        return mActivity.getDay(date);
    }

    public int getDaysInWeek() {
        return mActivity.getDaysInWeek();
    }

    public abstract void updateActiveElements();

    public abstract void activeDateUpdatedByScrolling(Date currentActiveDate, boolean requestedByUser);

    public abstract View getListItemView();

}
