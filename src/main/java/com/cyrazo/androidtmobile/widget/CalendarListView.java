/*
 * An abstract ListView base that tracks which adapter rows are on screen and which date is active,
 * and turns date requests into scrolls. Subclasses build their adapter lazily in
 * getCalendarAdapter, which the constructor calls so an adapter is set from the start.
 * hasLoadPastRow decides whether a load-past header row exists, and every conversion between
 * adapter index and list position adds or removes one position for it. The scroll listener from
 * bindListViewListener records the first and last visible rows and posts an active-range update to
 * the activity. Date requests made during a scroll wait in mDatePendingRequest until scrolling
 * goes idle.
 */
package com.cyrazo.androidtmobile.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.activity.ViewCalendarItemList;
import com.cyrazo.androidtmobile.data.CalendarProvider;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.model.Day;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.DateUtils;

import java.util.Date;

/**
 * Abstract list view to support all calendars: switching between months, weeks, and birthdays.
 * 
 * @see CalendarListViewWeek
 * @see CalendarListViewMonth
 * @see CalendarListViewBirthdays
 * @see CalendarAdapter
 */
public abstract class CalendarListView extends ListView {

	/**
	 * The constructor casts its Context to this activity type, so the view must be inflated by a
	 * ViewCalendarItemList or construction throws ClassCastException.
	 */
	ViewCalendarItemList mActivity;
	
	private View mLoadPast = null;
	
	protected int mScrollState;
	/**
	 * -1 means not yet known. Both indices start there and scrollToPosition resets them to it;
	 * getFirstVisibleViewIdx reports -1 as 0.
	 */
	protected int mFirstVisibleViewIdx = -1;
	protected int mLastVisibleViewIdx = -1;
	/**
	 * True while the load-past header is the topmost child; subclasses add one to child indices
	 * when it is set.
	 */
	protected boolean mFirstViewIsHeader = false;
	/**
	 * A requested date held until the list stops scrolling; null when nothing is waiting.
	 */
	protected Date mDatePendingRequest = null;
	private boolean mLoadPastDisplayed = false;
	private Date mActiveDate = null;	
    private CalendarAdapter mAdapter;	

	public CalendarListView(Context activity, AttributeSet attrs){
		super(activity, attrs);
		mActivity = (ViewCalendarItemList) activity;
		// Runs before getCalendarAdapter, so the header is added before any adapter is set, which
		// older ListView versions require. hasLoadPastRow is called during superclass
		// construction, so it must not depend on subclass fields.
		setupListView();
		getCalendarAdapter();
	}

	private void setupListView(){
        if (hasLoadPastRow()){
	        mLoadPast = mActivity.getLayoutInflater().inflate(R.layout.load_past, null);
	        mLoadPast.setFocusable(true);
	        mLoadPast.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Clicking the header asks the adapter to add rows before the current first
					// row.
					mAdapter.addPastRows(true);
				}	        	
	        });
	        addHeaderView(mLoadPast);
	        mLoadPastDisplayed = true;
	        CobrandProvider cp = CobrandProvider.getInstance(mActivity);
	        ActivityUtils.setBackgroundHighlight(cp, mLoadPast);
        } else
        	mLoadPastDisplayed = false;		
        
        setVerticalScrollBarEnabled(false);		
	}
	
	protected void setCalendarAdapter(CalendarAdapter newAdapter){
		mAdapter = newAdapter;
		this.setAdapter(mAdapter);
	}
	
	public ViewCalendarItemList getActivity(){
		return mActivity;
	}

	/**
	 * Returns the first visible view index so Activity knows which Day should be used for the adding
	 * rows;  the header is not included so if the header is first, returned value will be 0.
	 */
	public int getFirstVisibleViewIdx() {
		return mFirstVisibleViewIdx < 0 ? 0 : mFirstVisibleViewIdx;
	}
	
	public int getDaysInWeek(){
		return mActivity.getDaysInWeek();
	}
	
	protected void bindListViewListener(){
		this.setItemsCanFocus(true);
		// Also resets both visible indices to -1, so the first onScroll counts as a change and
		// posts a range update.
		this.scrollToPosition(0);
		
        this.setOnScrollListener(new OnScrollListener() { 
            @Override

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            	// Any scroll movement closes the day popup.
            	mActivity.hidePopupDay();
            	
            	mFirstViewIsHeader = mLoadPastDisplayed && firstVisibleItem == 0;
            	
            	// Header positions map to adapter index 0. For example, with the header shown,
            	// firstVisibleItem 0 gives 0 and firstVisibleItem 3 gives 2.
            	int firstvisibleIndex = Math.max(firstVisibleItem - (mLoadPastDisplayed ? 1 : 0), 0);
            	// The header takes one more position. For example, with the header, first 10 and
            	// count 5 gives 13.
            	int lastVisibleRowIdx = firstVisibleItem + visibleItemCount - (mLoadPastDisplayed ? 2 : 1);
            	
            	boolean rowsChanged = false;
            	if (firstvisibleIndex != mFirstVisibleViewIdx){
            		mFirstVisibleViewIdx = firstvisibleIndex;
            		rowsChanged = true;
            	}
            	if (lastVisibleRowIdx != mLastVisibleViewIdx) {
            		mLastVisibleViewIdx = lastVisibleRowIdx;
            		rowsChanged = true;
            	}

            	// The update is posted only when either visible index changed, so repeated
            	// onScroll calls for the same rows post nothing.
            	if (rowsChanged){
            		postSetActiveRange();
            	}
            } 

            @Override

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            	mScrollState = scrollState;
            	
            	// A request deferred during scrolling is applied here, and the reloading flag set
            	// by setActiveDateRequest is cleared.
            	if (scrollState == SCROLL_STATE_IDLE && mDatePendingRequest != null){
        			fulfillActiveDateRequest();
        			mActivity.setReloading(false);
            	}
            	
            	getActivity().onScrollStateChanged(scrollState);
            } 
        }); 		
	}
	
	
	/**
	 * Updates month navigation at once. The date itself is applied now if the list is idle;
	 * otherwise it is flagged as reloading and applied by onScrollStateChanged.
	 */
	public void setActiveDateRequest(Date newDate){
		mDatePendingRequest = newDate;
		getActivity().updateMonthNav(DateUtils.getMonth(newDate));
		
		if (mScrollState == SCROLL_STATE_IDLE)	
			fulfillActiveDateRequest();
		else
			mActivity.setReloading(true);
	}
	
	public int getScrollState(){
		return mScrollState;
	}
	
	public void requestScrollToToday(){
		setActiveDateRequest(new Date());
	}
	
	public void fulfillActiveDateRequest(){
		// The request is cleared only after it is applied, so a second call does nothing.
		if(mDatePendingRequest != null){
			setActiveDate(mDatePendingRequest, true);
			mDatePendingRequest = null;
		}
	}
	
	/**
	 * Set the active day, optionally scrolling to it.
	 * @param date
	 * @param doScroll
	 */
	public void setActiveDate(Date date, boolean doScroll){
		// check that we are inbounds.

		CalendarAdapter cA = getCalendarAdapter();
		// Out-of-range dates are clamped to the adapter's maximum or minimum. The dialog message
		// is the string resource, a space, the year of the clamped date and a period.
		if(date.after(cA.getMaximumDate())){
			date = cA.getMaximumDate();
			CoziAlertDialog d = new CoziAlertDialog(mActivity);
			d.setTitle(R.string.message_date_not_supported_1);
			String message = mActivity.getString(R.string.message_date_not_supported_prior);
			String year = DateUtils.formatDateYearOnly(date);
			message = message +  " " + year + ".";
			d.setMessage(message);
			d.show();
		}
		else if(date.before(cA.getMinimumDate())){
			date = cA.getMinimumDate();
			CoziAlertDialog d = new CoziAlertDialog(mActivity);
			d.setTitle(R.string.message_date_not_supported_1);
			String message = mActivity.getString(R.string.message_date_not_supported_after);
			String year = DateUtils.formatDateYearOnly(date);
			message = message +  " " + year + ".";
			d.setMessage(message);
			d.show();
		}	
		
		mActiveDate = date;
		cA.getItemForDate(date);
		if (doScroll){
			// The adapter index is converted to a list position, including the header offset, by
			// scrollToPosition.
			int newPos = cA.getIndexForDate(date);
	    	scrollToPosition(newPos);
		}
		
	}
	

	
	/**
	 * Posting lets the activity read the new visible indices after onScroll returns. The argument
	 * is true when the scroll state is not idle.
	 */
	private void postSetActiveRange() {
        Runnable r = new Runnable() {
            public void run() {
            	mActivity.updateActiveRange(mScrollState != 0);
            }
        };
        // A Handler created on the UI thread posts to the main looper.
        Handler h = new Handler();
        h.post(r);	
	}

	public abstract void activeDateUpdatedByScrolling(Date activeDate, boolean userInitiated);

	public abstract View getListItemView();
	
	public abstract void updateActiveElements();
	
	public abstract boolean hasLoadPastRow();
	
    public abstract CalendarAdapter getCalendarAdapter();	
    
    public abstract CalendarProvider.SelectedCalendarAPI getAPI();

	public Day getFirstVisbleDay() {
    	return mAdapter.getFirstDayForItem(getFirstVisibleViewIdx());
	}

	public Day getLastDayForFirstVisibleWeek(){
		return mAdapter.getLastDayForItem(getFirstVisibleViewIdx());
	}

	/**
	 * Returns the last day of the last visible row, or the first visible day if no row is known yet.
	 */
	public Day getLastVisbleDay() {
    	return mLastVisibleViewIdx < 0 ? getFirstVisbleDay() : mAdapter.getLastDayForItem(mLastVisibleViewIdx);
	}

	/**
	 * Falls back to the first visible day, as getLastVisbleDay does.
	 */
	public Day getFirstDayForLastVisbleWeek(){
    	return mLastVisibleViewIdx < 0 ? getFirstVisbleDay() : mAdapter.getFirstDayForItem(mLastVisibleViewIdx);
	}
	
	public int getActiveViewIdx() {
		// With no active date yet, the first visible row is treated as active.
		return mActiveDate == null ? getFirstVisibleViewIdx() : mAdapter.getIndexForDate(mActiveDate);
	}
	
	public Day getActiveDay() {
		return mAdapter.getDayForPosition(getActiveViewIdx());
	}
	
	public Date getActiveDate(){
		// The active date is derived once from the active row and then cached.
		if (mActiveDate == null){
			mActiveDate = getActiveDay().getDate();
		}
		return mActiveDate;
	}
	
	
	public void notifyDataSetChanged(){
		mAdapter.notifyDataSetChanged();
	}
	
	public void scrollToPosition(final int position){
		// The indices are reset so that the next onScroll registers a change. setSelection is
		// posted so it runs after pending layout. For example, position 4 with a header becomes
		// selection 5.
		mFirstVisibleViewIdx = -1;
		mLastVisibleViewIdx = -1;
        new Handler().post(new Runnable() { 
            public void run() { 
                setSelection(position + (mLoadPastDisplayed ? 1 : 0));
            } 
        });		
	}
		
	public Day getDay(Date date){
		return mActivity.getDay(date);
	}
	
}
