/*
 * Pages a single shared CalendarListViewMonth between cached holder pages: 3 pages for a seven-day
 * week, otherwise 8. Each page is inflated once with a column header that highlights its own slice
 * of days. After every pager update the list is moved into the current page's holder and given a
 * first-day shift and a two-day offset matching that page. ignoreNextUpdate skips one such move,
 * and clearViews detaches the list from every page.
 */
package com.cyrazo.androidtmobile.widget;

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

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.util.AnalyticsUtils;

public class MonthViewPagerAdapter extends PagerAdapter
{

    /**
     * One cached page per position, sized from getCount, which reads mDaysInWeek.
     */
    ViewGroup[] mViews = null;
    /**
     * Holder in the current page that now contains mMonthList.
     */
    ViewGroup mCurrentHolder = null;
    CalendarListViewMonth mMonthList = null;
    int mDaysInWeek = 7;
    /**
     * Starts at -1 so the first finishUpdate always attaches the list.
     */
    int mCurrentItem = -1;

    private boolean mIgnoreNextUpdate = false;

    public MonthViewPagerAdapter(int daysInWeek, CalendarListViewMonth listViewMonth)
    {
        super();

        mDaysInWeek = daysInWeek;
        // Must follow the mDaysInWeek assignment, or the array would be sized for the default week
        // length.
        mViews = new ViewGroup[getCount()];
        mMonthList = listViewMonth;
    }

    public void ignoreNextUpdate()
    {
        mIgnoreNextUpdate = true;
    }

    public void clearViews()
    {
        // Empties every cached holder, detaching the shared list wherever it sits.
        for (int i = 0; i < mViews.length; i++)
        {
            if (mViews[i] != null)
            {
                ViewGroup holder = (ViewGroup) mViews[i].findViewById(R.id.month_view_wrapper_holder);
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
        // A seven-day week gives 3 pages; any other week length gives 8.
        return (mDaysInWeek == 7 ? 3 : 8);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position)
    {
        // Pages are inflated once and reused; destroyItem only removes them from the pager.
        ViewGroup viewGroup = mViews[position];
        if (viewGroup == null)
        {
            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewGroup = (ViewGroup) inflater.inflate(R.layout.calendar_monthview_holder, null, false);

            viewGroup.setTag(position);

            // set the headers
            LinearLayout header = (LinearLayout) viewGroup.findViewById(R.id.monthview_date_header);
            int firstDayShift = 0;

            // The first page shifts by -1 and the last page by +1 (position 2 for a seven-day
            // week, otherwise 7); the others use 0.
            if (position == 0)
            {
                firstDayShift = -1;    
            }
            else if ((position == 2 && mDaysInWeek == 7) || position == 7)
            {
                firstDayShift = 1;
            }

            // The position doubles as the first visible header column: with daysInWeek 2 and
            // position 3, columns 3 and 4 are shown and the rest are GONE.
            updateMonthListHeader(header, mDaysInWeek, position, firstDayShift);

            View monthViewRule = viewGroup.findViewById(R.id.monthview_rule);

            if (monthViewRule != null)
            {
                monthViewRule
                        .setBackgroundColor(CobrandProvider.getInstance(header.getContext()).getRuleColor());
            }

            mViews[position] = viewGroup;
        }

        collection.addView(viewGroup, 0);
        return viewGroup;
    }

    private void updateMonthListHeader(LinearLayout header, int daysInWeek, int startDayOfWeek,
            int firstDayShift)
    {
        if (header != null)
        {
            String[] dayHeaders = header.getContext().getResources()
                    .getStringArray(R.array.days_of_week_short);

            if (daysInWeek == 2)
            {
                dayHeaders = header.getContext().getResources()
                        .getStringArray(R.array.days_of_week_full);   
            }
            
            // The header needs at least nine children and the string arrays at least nine entries.
            for (int i = 0; i < 9; i++)
            {
                TextView v = (TextView) header.getChildAt(i);
                v.setText(dayHeaders[i]);

                if (i >= startDayOfWeek && i < startDayOfWeek + daysInWeek)
                {
                    // Edge columns 0 and 1 on the first page, or 7 and 8 on the last, are drawn
                    // bold in the rule colour.
                    if ((firstDayShift == -1 && (i == 0 || i == 1)) ||
                          (firstDayShift == 1 && (i == 7 || i == 8)))
                    {
                        v.setTypeface(Typeface.DEFAULT_BOLD);
                        v.setTextColor(CobrandProvider.getInstance(header.getContext())
                                                      .getRuleColor());
                    }
                    else
                    {
                        v.setTypeface(Typeface.DEFAULT);
                        v.setTextColor(header.getContext()
                                             .getResources().getColor(R.color.text_default));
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

        // Consumes the one-shot flag and leaves the list where it is for this update.
        if (mIgnoreNextUpdate)
        {
            mIgnoreNextUpdate = false;
        }

        else
        {
            int curItem = ((ViewPager)container).getCurrentItem();

            if (mViews != null && mViews[curItem] != null)
            {
                // Rebuilds only when the page changed or the holder was emptied, for example by
                // clearViews.
                if ((mCurrentItem != curItem) || (mCurrentHolder == null || mCurrentHolder.getChildCount() == 0))
                {
                    mCurrentItem = curItem;
                    
                    Log.d("FINISH_UPDATE", "Current item: " + curItem);

                    if(mCurrentHolder!=null)   
                    {    
                        mCurrentHolder.removeAllViews();    
                    }    
                    // The list must have no parent before addView, so its old parent is emptied
                    // first.
                    ViewParent parent = mMonthList.getParent();
                    if(parent!=null)   
                    {    
                        ((ViewGroup) parent).removeAllViews();    
                    }   
                    mCurrentHolder = (ViewGroup) mViews[curItem].findViewById(R.id.month_view_wrapper_holder);
                    mCurrentHolder.addView(mMonthList);

                    int firstDayShift = 0;
                    // Middle pages use position minus one; with daysInWeek 2 and curItem 4 this
                    // gives 3. The first page uses 0 and the last uses 5.
                    int twoDayOffset = curItem - 1;

                    if (curItem == 0)
                    {
                        firstDayShift = -1;

                        if (mDaysInWeek == 7)
                        {
                            // Weekend analytics are only sent in seven-day mode.
                            AnalyticsUtils.trackEvent(mMonthList.getContext(), "Cal Side By Side Weekend");
                        }
                        twoDayOffset = 0;
                    }
                    else if ((curItem == 2 && mDaysInWeek == 7) || curItem == 7)
                    {
                        firstDayShift = 1;

                        if (mDaysInWeek == 7)
                        {
                            AnalyticsUtils.trackEvent(mMonthList.getContext(), "Cal Side By Side Weekend");
                        }
                        twoDayOffset = 5;
                    }
                    
                    mMonthList.getMonthAdapter().setFirstDayShift(firstDayShift);
                    mMonthList.setTwoDayOffset(twoDayOffset);
                    // Redraws the list with the new shift and offset.
                    mMonthList.notifyDataSetChanged();
                }
            }
            
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public void destroyItem(ViewGroup view, int position, Object key)
    {
        // The page stays in mViews so instantiateItem can reuse it.
        view.removeView((View) key);
    }

    @Override
    public boolean isViewFromObject(View view, Object key)
    {
        return view == ((View) key);
    }

    @Override
    public Parcelable saveState()
    {
        return null;
    }
}
