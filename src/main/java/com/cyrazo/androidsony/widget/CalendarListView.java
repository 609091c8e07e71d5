/*
 * An abstract ListView base for the calendar lists. It tracks which adapter rows are on screen,
 * maps those rows to days through the subclass's CalendarAdapter, and holds a requested date until
 * scrolling has stopped. The constructor casts the context to ViewCalendarItemList. It may add a
 * "load past" header row, then calls getCalendarAdapter, which each subclass uses to create and
 * install its adapter. Subclasses call bindListViewListener from their own constructors to start
 * tracking rows. When the header is shown, list positions run one ahead of adapter indices, and
 * the scroll listener and scrollToPosition both adjust for it.
 */
package com.cyrazo.androidsony.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.activity.ViewCalendarItemList;
import com.cyrazo.androidsony.data.CalendarProvider;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.model.Day;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.DateUtils;

import java.util.Date;

public abstract class CalendarListView extends ListView {
	private View mLoadPast = null;
	/**
	 * Adapter index of the first row on screen, or -1 when unknown. scrollToPosition resets it to
	 * -1, and getFirstVisibleViewIdx reads -1 as 0.
	 */
	protected int mFirstVisibleViewIdx = -1;
	protected int mLastVisibleViewIdx = -1;
	/**
	 * True when the header is the list's first child, so that subclasses skip child 0 when walking
	 * day rows.
	 */
	protected boolean mFirstViewIsHeader = false;
	private CalendarAdapter mAdapter ;
	protected int mScrollState ;
	/**
	 * Date waiting to be applied; it is set by setActiveDateRequest and cleared by
	 * fulfillActiveDateRequest.
	 */
	protected Date mDatePendingRequest = null;
	/**
	 * When true, list position = adapter index + 1.
	 */
	private boolean mLoadPastDisplayed = false;
	private Date mActiveDate = null;
	ViewCalendarItemList mActivity ;
	
	public CalendarListView(Context activity, AttributeSet attrs) {
		super(activity, attrs);
		// The context has to be a ViewCalendarItemList, or the cast throws ClassCastException.
		mActivity = (ViewCalendarItemList) activity;
		// The header is added before the adapter is installed, which older ListView versions
		// require.
		setupListView();
		// The return value is unused; the call is made because the subclass creates and sets its
		// adapter here.
		getCalendarAdapter();
		
	}
	
	private void setupListView(){
		
		if (hasLoadPastRow()) {
			mLoadPast = mActivity.getLayoutInflater().inflate(R.layout.load_past, null);
			mLoadPast.setFocusable(true);
			mLoadPast.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mAdapter.addPastRows(true);
				}
			});
			addHeaderView(mLoadPast);
			mLoadPastDisplayed = true;
			
			CobrandProvider cp = CobrandProvider.getInstance(mActivity);
	        ActivityUtils.setBackgroundHighlight(cp, mLoadPast);
		} else {
			mLoadPastDisplayed = false;
		}
        
        setVerticalScrollBarEnabled(false);
	}
	
	
	/**
	 * Called from this class's constructor, before the subclass constructor body runs, so
	 * implementations create the adapter lazily and install it through setCalendarAdapter.
	 */
	public abstract CalendarAdapter getCalendarAdapter();
	
	protected void setCalendarAdapter(CalendarAdapter newAdapter){
		mAdapter = newAdapter;
		setAdapter(mAdapter);
	}
	
	public ViewCalendarItemList getActivity() {
		return mActivity;
	}

	public int getFirstVisibleViewIdx() {
		return mFirstVisibleViewIdx<0?0:mFirstVisibleViewIdx;
	}
	
	//register the scroll listener that tracks the visible rows
	protected void bindListViewListener(){
		setItemsCanFocus(true);
		// Resets the tracked indices and posts a selection of adapter row 0.
		scrollToPosition(0);
		
		// Implement On Scroll listener program.
		setOnScrollListener(new OnScrollListener() {

			/**
			 * Called when scrolling is progress.
			 */
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Hide pop-ups while scrolling.
				mActivity.hidePopupDay();
				
				mFirstViewIsHeader = mLoadPastDisplayed && firstVisibleItem==0;
				// Drops the header from the first index. Example: with the header,
				// firstVisibleItem 0 gives 0 with mFirstViewIsHeader true, and 3 gives 2.
				int firstvisibleIndex = Math.max(firstVisibleItem-(mLoadPastDisplayed?1:0), 0);
				// The -1 turns a count into an index, and the header offset is dropped only when
				// the header is shown. Example: with the header, firstVisibleItem 3 and
				// visibleItemCount 5 give 6.
				int lastVisibleRowIdx = firstVisibleItem + visibleItemCount - 1 - (mLoadPastDisplayed?1:0);

				// Range updates are posted only when an edge index actually moves, not on every
				// scroll callback.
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
					// update the displayed date range in a posted call rather
					// than directly from the scroll callback
					postSetActiveRange();
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
				// 0 is OnScrollListener.SCROLL_STATE_IDLE.
				if (scrollState == 0) {
					// once scrolling has stopped, apply any pending date request
					if (mDatePendingRequest != null) {
						fulfillActiveDateRequest();
						mActivity.setReloading(false);
					}
				}
				// The activity hears about every state change, idle or not.
				getActivity().onScrollStateChanged(scrollState);
			}
		});
	}
	
	/**
	 * The month navigation updates at once. The date itself is applied now if the list is idle;
	 * otherwise onScrollStateChanged applies it when scrolling stops, and reloading is shown until
	 * then.
	 */
	public void setActiveDateRequest(Date newDate) {
		mDatePendingRequest = newDate;
		getActivity().updateMonthNav(DateUtils.getMonth(newDate));
		if (mScrollState == 0) {
			fulfillActiveDateRequest();
		} else {
			mActivity.setReloading(true);
		}
	}
	
	public int getScrollState() {
		return mScrollState;
	}
	
	public void requestScrollToToday() {
		setActiveDateRequest(new Date());
	}
	
	public void fulfillActiveDateRequest() {
		if (mDatePendingRequest != null) {
			setActiveDate(mDatePendingRequest, true);
			mDatePendingRequest = null;
		}
	}
	
	/**
	 * 
	 * @param doScroll causes scrolling to display this date
	 */
	public void setActiveDate(Date date, boolean doScroll) {
		// Out-of-range dates are clamped to the adapter's limits. A dialog then names the year of
		// the limit that was used.
		CalendarAdapter cA = getCalendarAdapter();
		if (date.after(cA.getMaximumDate())) {
			date = cA.getMaximumDate();
			CoziAlertDialog  d = new CoziAlertDialog (mActivity);
			d.setTitle(R.string.message_date_not_supported_1);
			String message = mActivity.getString(R.string.message_date_not_supported_prior) ;
			String year = DateUtils.formatDateYearOnly(date);
			message=message+" "+year+".";
			d.setMessage(message);
			d.show();
        } else if (date.before(cA.getMinimumDate())) {
			date = cA.getMinimumDate();
			CoziAlertDialog  d = new CoziAlertDialog (mActivity);
			d.setTitle(R.string.message_date_not_supported_1);
			String message = mActivity.getString(R.string.message_date_not_supported_after) ;
			String year = DateUtils.formatDateYearOnly(date);
			message=message+" "+year+".";
			d.setMessage(message);
			d.show();
		}
		// The date is stored only after clamping, so getActiveDate never returns a date outside
		// the adapter's range.
		mActiveDate = date;
		cA.getItemForDate(date);
		if (doScroll) {
			// The adapter index goes through scrollToPosition, which adds the header offset.
			int newPos = cA.getIndexForDate(date);
			scrollToPosition(newPos);
		}
	}
	
	public abstract void updateActiveElements();
	/**
	 * 
	 * @param activeDate this is the new active day, be prepared for nothing to change
	 * @param userInitiated 
	 */
	public abstract void activeDateUpdatedByScrolling(Date activeDate, boolean userInitiated);
	
    /**
     * The Handler is bound to the calling thread's looper, so the update runs after the current
     * scroll callback returns. It passes true while the list is not idle.
     */
    private void postSetActiveRange() {
        Runnable r = new Runnable() {

            @Override
            public void run() {
            	mActivity.updateActiveRange(mScrollState != 0);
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
	
	/**
	 * Before any scroll callback (index -1), the first visible day is used.
	 */
	public Day getLastVisbleDay() {
		return (mLastVisibleViewIdx<0 ? getFirstVisbleDay() : mAdapter.getLastDayForItem(mLastVisibleViewIdx));
	}
	
	public Day getFirstDayForLastVisbleWeek() {
		return (mLastVisibleViewIdx<0 ? getFirstVisbleDay() : mAdapter.getFirstDayForItem(mLastVisibleViewIdx));
	}

	public int getActiveViewIdx() {
		// With no active date set yet, the first visible row counts as active.
		return mActiveDate==null?getFirstVisibleViewIdx() :mAdapter.getIndexForDate(mActiveDate);
	}
	
	public Day getActiveDay() {
		return mAdapter.getDayForPosition(getActiveViewIdx());
	}
	
	public Date getActiveDate() {
		// Derived once from the active row's day, then cached.
		if (mActiveDate == null) {
			mActiveDate = getActiveDay().getDate();
		}
		return mActiveDate;
	}

	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}
	
	public abstract View getListItemView();
	

	public void scrollToPosition(final int position) {
		// Both indices are cleared, so the next onScroll reports a change and posts a range
		// update.
		mFirstVisibleViewIdx = -1;
        mLastVisibleViewIdx = -1;
        Handler h = new Handler();
        h.post(new Runnable() {
            public void run() {
            	// Adapter index to list position. Example: index 5 with the header selects
            	// position 6.
            	setSelection(position + (mLoadPastDisplayed?1:0));
            }
            
        });
    	
	}

	abstract public CalendarProvider.SelectedCalendarAPI getAPI();
	
	public Day getDay(Date date){
		return mActivity.getDay(date);
	}


	public int getDaysInWeek() {
		return mActivity.getDaysInWeek();
	}


	abstract public boolean hasLoadPastRow();
}
