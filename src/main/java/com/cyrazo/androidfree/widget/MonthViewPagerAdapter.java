/*
 * Supplies the pages of a ViewPager that all share one CalendarListViewMonth. The list is moved
 * into whichever page is current. With seven days per week there are three pages, and otherwise
 * eight. Each page header shows a slice of nine day labels, and the edge pages bold the two labels
 * the list is shifted towards. Pages are inflated once and cached, so destroyItem only detaches
 * them, and finishUpdate reparents the list and sets its shift and offset when the page changes.
 */
package com.cyrazo.androidfree.widget;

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

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.util.AnalyticsUtils;

public class MonthViewPagerAdapter extends PagerAdapter {

    /**
     * Cached pages by position, sized from getCount at construction.
     */
    ViewGroup[] mViews=null;
    ViewGroup mCurrentHolder=null;

    CalendarListViewMonth mMonthList=null;

    int mDaysInWeek=7;

    /**
     * Starts at -1 so the first finishUpdate always attaches the list.
     */
    int mCurrentItem=-1;

    /**
     * A one-time flag that makes the next finishUpdate return at once.
     */
    private boolean mIgnoreNextUpdate=false;

    public MonthViewPagerAdapter(int daysInWeek, CalendarListViewMonth listViewMonth) {
        mDaysInWeek=daysInWeek;

        // getCount depends on mDaysInWeek, which is why it is assigned first.
        mViews=new ViewGroup[this.getCount()];


        mMonthList=listViewMonth;

    }

    public void ignoreNextUpdate()
    {
    	mIgnoreNextUpdate = true;
    }

    /**
     * Detaches the list from every holder. mCurrentItem is kept, but the next finishUpdate
     * reattaches the list because the holder is then empty.
     */
    public void clearViews()
    {
    	for (int i=0; i<mViews.length; i++)
    	{
    		if (mViews[i] != null)
    		{
    			ViewGroup viewGroup = (ViewGroup)mViews[i].findViewById(R.id.month_view_wrapper_holder);
    			viewGroup.removeAllViews();
    		}
    	}

    	if (mCurrentHolder != null)
    	{
    		mCurrentHolder.removeAllViews();
    	}
    }

    @Override
    public int getCount() {
    	// Any value other than 7 gives eight pages.
    	if(mDaysInWeek==7)
    	{
    		return 3;
    	}
    	else
    	{
    		return 8;
    	}
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

    	ViewGroup viewGroup = mViews[position];

        if (viewGroup == null) {

            LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewGroup=(ViewGroup)inflater.inflate(R.layout.calendar_monthview_holder, null, false);

            viewGroup.setTag(position);

            LinearLayout header = (LinearLayout) viewGroup.findViewById(R.id.monthview_date_header);
            // Page 0 shifts toward the start of the week. The last page (2 in seven-day mode, 7
            // otherwise) shifts toward the end.
            int firstDayShift = 0;
            if (position == 0)
            {
                firstDayShift = -1;
            }
            else if ((position == 2 && mDaysInWeek == 7) || position == 7)
            {
            	firstDayShift = 1;
            }
            // The position doubles as the first label index, so page N shows labels N through
            // N+daysInWeek-1.
            updateMonthListHeader(header, mDaysInWeek, position, firstDayShift);

            View monthViewRule = viewGroup.findViewById(R.id.monthview_rule);
            if (monthViewRule != null)
            {
            	monthViewRule.setBackgroundColor(CobrandProvider.getInstance(header.getContext()).getRuleColor());
            }

            mViews[position]=viewGroup;
        }

        collection.addView(viewGroup,0);

        return viewGroup;
    }

    private void updateMonthListHeader(LinearLayout header, int daysInWeek, int startDayOfWeek, int firstDayShift)
    {
		if (header != null)
		{
			// Both arrays need at least nine entries and the header needs nine TextView children.
			// A two-day week uses the full day names.
			String[] dayHeaders = header.getContext().getResources().getStringArray(R.array.days_of_week_short);
			if(daysInWeek == 2) {
				dayHeaders = header.getContext().getResources().getStringArray(R.array.days_of_week_full);
			}

                for (int i = 0; i < 9; i++) {
                    TextView v = (TextView) header.getChildAt(i);
                    v.setText(dayHeaders[i]);
                    // In seven-day mode, page 0 shows labels 0-6 and bolds 0 and 1, while page 2
                    // shows 2-8 and bolds 7 and 8. In eight-page mode, page 7 shows and bolds 7
                    // and 8.
                    if (i >= startDayOfWeek && i < (startDayOfWeek + daysInWeek)) {
                        if ((firstDayShift == -1 && (i == 0 || i == 1)) ||
                            (firstDayShift == 1 && (i == 7 || i == 8))) {
                        	
                        	v.setTypeface(Typeface.DEFAULT_BOLD);
                        	v.setTextColor(CobrandProvider.getInstance(header.getContext()).getRuleColor());
                        } else {
                        	
                            v.setTypeface(Typeface.DEFAULT);
                            v.setTextColor(header.getContext().getResources().getColor(R.color.text_default));
                        }
                        v.setVisibility(View.VISIBLE);
                    } else {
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

        // Assumes the container is the ViewPager itself.
        int curItem=((ViewPager)container).getCurrentItem();

        if (mViews!=null && mViews[curItem]!=null)
        {

        	// Reattaches when the page changed or when the list was removed, for example by
        	// clearViews.
        	if ( mCurrentItem != curItem || mCurrentHolder == null || mCurrentHolder.getChildCount() == 0) {

                mCurrentItem=curItem;

                Log.d("FINISH_UPDATE","Current item: "+curItem);

                if (mCurrentHolder != null)
                {
                	mCurrentHolder.removeAllViews();
                }

                // A view can have only one parent, so the list is detached before addView below.
                ViewParent parent = mMonthList.getParent();
                if (parent != null)
                {
                	((ViewGroup)parent).removeAllViews();
                }

                mCurrentHolder=(ViewGroup)mViews[curItem].findViewById(R.id.month_view_wrapper_holder);

                mCurrentHolder.addView(mMonthList);


                int firstDayShift=0;
                // The default is one less than the page; for example, page 3 gives 2. The edge
                // pages override this, so pages 0 and 1 both give 0 and page 7 gives 5, as page 6
                // does.
                int twoDayOffset = curItem-1;
                if (curItem == 0)
                {
                    if (mDaysInWeek == 7)
                    {
                    	AnalyticsUtils.trackEvent(mMonthList.getContext(), "Cal Side By Side Weekend");
                    }
                	firstDayShift=-1;
                    twoDayOffset=0;
                }
                else if ((curItem == 2 && mDaysInWeek == 7) || curItem == 7)
                {
                    if (mDaysInWeek == 7)
                    {
                    	AnalyticsUtils.trackEvent(mMonthList.getContext(), "Cal Side By Side Weekend");
                    }
                	firstDayShift=1;
                    twoDayOffset=5;
                }

                mMonthList.getMonthAdapter().setFirstDayShift(firstDayShift);
                mMonthList.setTwoDayOffset(twoDayOffset);
                // Redraws the list with the new shift and offset.
                mMonthList.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public void destroyItem(ViewGroup view, int position, Object key) {
        // Only detaches the page; the cached view is reused by instantiateItem.
        view.removeView((View)key);
    }

    @Override
    public boolean isViewFromObject(View view, Object key) {
        return (view == (View)key);
    }

    @Override
    public Parcelable saveState() {
        // No adapter state is saved, so the pages are rebuilt after recreation.
        return null;
    }

}
