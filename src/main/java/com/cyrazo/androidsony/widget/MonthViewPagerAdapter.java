/*
 * Supplies the pages of a ViewPager that shows one shared CalendarListViewMonth through a sliding
 * window of day columns: 3 pages when the week has 7 days, else 8. Each page is inflated once,
 * cached in mViews and given a header of day names, and holds no list of its own. After each pager
 * update, finishUpdate moves the single list into the current page's holder. It then sets the
 * list's first-day shift and two-day offset for that page.
 */
package com.cyrazo.androidsony.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.util.AnalyticsUtils;

public class MonthViewPagerAdapter extends PagerAdapter
{
	/**
	 * Page views indexed by position. They stay cached after destroyItem, so revisiting a page
	 * reuses its view.
	 */
	ViewGroup[] mViews = null;
	/**
	 * The holder on the current page that now contains mMonthList.
	 */
	ViewGroup mCurrentHolder = null;
	CalendarListViewMonth mMonthList = null;
	int mDaysInWeek = 7;
	int mCurrentItem = -1;
	private boolean mIgnoreNextUpdate = false;
	
	@Override
	public Parcelable saveState()
	{
		return null;
	}

	public MonthViewPagerAdapter(int daysInWeek, CalendarListViewMonth listViewMonth)
	{
		// Must be set before getCount sizes the cache array.
		mDaysInWeek = daysInWeek;
		mViews = new ViewGroup[getCount()];
		mMonthList = listViewMonth;
	}
	
	/**
	 * Makes the next finishUpdate return without moving or refreshing the list. That call clears
	 * the flag.
	 */
	public void ignoreNextUpdate()
	{
		mIgnoreNextUpdate = true;
	}
	
	/**
	 * Empties each cached holder and the current one, detaching the list. The next finishUpdate
	 * then sees an empty holder and reattaches it.
	 */
	public void clearViews()
	{
		for (int i = 0; i < mViews.length; i++)
		{
			if (mViews[i] != null)
			{
				ViewGroup holder = (ViewGroup)mViews[i].findViewById(R.id.month_view_wrapper_holder);
				holder.removeAllViews();
			}
		}
		if (mCurrentHolder != null)
		{
			mCurrentHolder.removeAllViews();
		}
	}
	
	@Override
	public int getCount()
	{
		// Any value other than 7 gives 8 pages. With 2 days per page, that slides a two-column
		// window over 9 header slots; for example, position 7 covers slots 7 and 8.
		return mDaysInWeek == 7 ? 3 : 8;
	}
	
	@Override
    public Object instantiateItem(ViewGroup collection, int position) 
	{
        ViewGroup view = mViews[position];
        if (view == null)
        {
        	LayoutInflater inflater = (LayoutInflater)collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	view = (ViewGroup)inflater.inflate(R.layout.calendar_monthview_holder, null, false); 
        	view.setTag(position);
        	LinearLayout header = (LinearLayout)view.findViewById(R.id.monthview_date_header);
        	int firstDayShift = 0;
        	// Edge pages shift toward adjacent days: -1 on the first page, +1 on the last one.
        	if (position == 0)
        	{
        		firstDayShift = -1;
        	}
        	else if ((position == 2 && mDaysInWeek == 7) || position == 7)
        	{
        		firstDayShift = 1;
        	}
        	
        	updateMonthListHeader(header, mDaysInWeek, position, firstDayShift);
        	
        	View v = view.findViewById(R.id.monthview_rule);
        	if(v != null)
        		v.setBackgroundColor(CobrandProvider.getInstance(header.getContext()).getRuleColor());
        	
        	mViews[position] = view;
        }
        collection.addView(view, 0);
        return view;
    }
	
	private void updateMonthListHeader(LinearLayout header, int daysInWeek, int startDayOfWeek, int firstDayShift)
	{
	    if (header != null)
	    {
	        // Expects at least 9 entries in these arrays and 9 header children, one per slot.
	        String[] dayHeaders = header.getContext().getResources().getStringArray(R.array.days_of_week_short);
	        if (daysInWeek == 2)
	            dayHeaders = header.getContext().getResources().getStringArray(R.array.days_of_week_full);
	
	        for (int i = 0; i < 9; i++)
	        {
	            TextView v = (TextView)header.getChildAt(i);
	            v.setText(dayHeaders[i]);
	            // Shows slots position through position + daysInWeek - 1. For example, 7 days at
	            // position 2 shows slots 2 to 8, and because firstDayShift is 1, slots 7 and 8 are
	            // bold in the rule color.
	            if (i >= startDayOfWeek && i < (startDayOfWeek + daysInWeek))
	            {
	            	
	            	if (((firstDayShift == -1) && (i == 0 || i == 1))||((firstDayShift == 1) && (i == 7 || i == 8)))
	            	{
	            		v.setTypeface(Typeface.DEFAULT_BOLD);
	                	v.setTextColor(CobrandProvider.getInstance(header.getContext()).getRuleColor());
	            	}
	            	else
	            	{
	            		v.setTypeface(Typeface.DEFAULT);
	            		v.setTextColor(header.getContext().getResources().getColor(R.color.text_default));
	            	}
	                
	                v.setVisibility(View.VISIBLE);
	            }
	            else
	            {
	                v.setVisibility(View.GONE);
	            }
	        }   
	    }
	}
	
	@Override
    public void finishUpdate(ViewGroup container)
	{
		super.finishUpdate(container);
		if (mIgnoreNextUpdate)
		{
			mIgnoreNextUpdate = false;
			return;
		}
		
		ViewPager pager = (ViewPager)container;
        int curItem = pager.getCurrentItem();
        // Reattaches only when the page changed or the holder lost the list, as after clearViews.
        // Otherwise repeated updates leave the list alone.
        if (mViews != null && mViews[curItem] != null && (mCurrentItem != curItem || mCurrentHolder == null || mCurrentHolder.getChildCount() == 0))
        {
        	mCurrentItem = curItem;
	        Log.d("FINISH_UPDATE", "Current item: " + curItem);
			
			if (mCurrentHolder != null)
			{
				mCurrentHolder.removeAllViews();
			}
			// A view can have only one parent, so the list is detached first; this empties that
			// parent entirely.
			ViewParent parent = mMonthList.getParent();
			if (parent != null){
				((ViewGroup)parent).removeAllViews();
			}
			
			mCurrentHolder = (ViewGroup)mViews[curItem].findViewById(R.id.month_view_wrapper_holder);
			mCurrentHolder.addView(mMonthList);
	        
			int firstDayShift = 0;
			// Middle pages map to an offset of position - 1, so position 3 gives 2. The edge pages
			// are overridden below.
			int twoDayOffset = curItem - 1;
			// need to see if we're in 1 day mode, or 2 day mode
			if (curItem == 0)
			{
				if (mDaysInWeek == 7)
					AnalyticsUtils.trackEvent(mMonthList.getContext(), "Cal Side By Side Weekend");

				// use the primary item
				twoDayOffset = 0;
				firstDayShift = -1;
			}
			else if ((curItem == 2 && mDaysInWeek == 7) || (curItem == 7))
			{
				if (mDaysInWeek == 7)
					AnalyticsUtils.trackEvent(mMonthList.getContext(), "Cal Side By Side Weekend");

				// set the secondary item, and set the offset back to 5 so it will use the next day as the primary
				twoDayOffset = 5;
				firstDayShift = 1;
			}
			
			// Both values are set before notifyDataSetChanged so the list redraws with them
			// together.
			mMonthList.getMonthAdapter().setFirstDayShift(firstDayShift);
			mMonthList.setTwoDayOffset(twoDayOffset);
			mMonthList.notifyDataSetChanged();
        
        }
    }
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position,
			Object object)
	{
		super.setPrimaryItem(container, position, object);
	}
	
	@Override
    public void destroyItem(ViewGroup view, int position, Object key) 
	{
        // The view stays in mViews; only its attachment to the pager is removed.
        view.removeView((View)key);
    }

	@Override
	public boolean isViewFromObject(View view, Object key)
	{
		// Each page is keyed by its own view, since instantiateItem returns the view itself.
		return view == ((View)key);
	}
}
