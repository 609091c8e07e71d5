/*
 * Pages for a ViewPager that all share one CalendarListViewMonth. Each page is a day-name header
 * plus an empty holder, and after each update the shared list is moved into the holder of the
 * current page. The first and last pages are flagged with a day shift of -1 or 1. finishUpdate
 * passes that shift and a two-day offset to the list and asks it to refresh. Page views are cached
 * in mViews and reused rather than inflated again.
 */
package com.cyrazo.android.widget;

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

import com.cyrazo.android.R;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.util.AnalyticsUtils;

public class MonthViewPagerAdapter extends PagerAdapter {

    /**
     * Sized by getCount in the constructor, so mDaysInWeek must already be set when it is created.
     */
    ViewGroup[] mViews = null;
    ViewGroup mCurrentHolder = null;
    CalendarListViewMonth mMonthList = null;
    int mDaysInWeek = 7;
    int mCurrentItem = -1;
    /**
     * Set by ignoreNextUpdate and consumed by the next finishUpdate, which then leaves the list
     * where it is.
     */
    private boolean mIgnoreNextUpdate = false;


    public MonthViewPagerAdapter(int daysInWeek, CalendarListViewMonth listViewMonth) {
        mDaysInWeek = daysInWeek;
        mViews = new ViewGroup[getCount()];
        mMonthList = listViewMonth;
    }

    public void ignoreNextUpdate() {
        mIgnoreNextUpdate = true;
    }

    /**
     * Empties every cached holder, detaching the shared list; the next finishUpdate finds an empty
     * holder and attaches it again.
     */
    public void clearViews() {

        for (int i=0; i<mViews.length; i++) {
            if (mViews[i] != null) {
                ViewGroup holder = (ViewGroup) mViews[i].findViewById(R.id.month_view_wrapper_holder);
                holder.removeAllViews();
            }
        }

        if (mCurrentHolder != null) {
            mCurrentHolder.removeAllViews();
        }

    }

    @Override
    public int getCount() {
        // Three pages for a seven-day week; any other count gets eight.
        return (mDaysInWeek == 7) ? 3 : 8;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        ViewGroup layout = mViews[position];
       
        if (layout == null) {
            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            layout = (ViewGroup) inflater.inflate(
                R.layout.calendar_monthview_holder, null, false);

            layout.setTag(position);

            LinearLayout header = (LinearLayout)layout.findViewById(R.id.monthview_date_header);

            // The first page shifts by -1 and the last page by 1 (page 2 for a seven-day week,
            // page 7 otherwise); the pages in between get 0.
            int firstDayShift = 0;

            if (position == 0) {
                firstDayShift = -1;
            }
            else {
                if ((position == 2 && mDaysInWeek == 7) || position == 7) {
                    firstDayShift = 1;
                }
            }

            // The position is also the first visible header column. For example, a seven-day week
            // on page 1 shows columns 1 to 7, and a two-day week on page 3 shows columns 3 and 4.
            updateMonthListHeader(header, mDaysInWeek, position, firstDayShift);
            View monthViewRule = layout.findViewById(R.id.monthview_rule);
            if (monthViewRule != null) {
                monthViewRule.setBackgroundColor(CobrandProvider.getInstance(header.getContext()).getRuleColor()); 
            }

            mViews[position] = layout;
        }

        // A cached view is added again at index 0; destroyItem only removed it from the container.
        collection.addView(layout, 0);
        return layout;
    }

    private void updateMonthListHeader(LinearLayout header, int daysInWeek, int startDayOfWeek, int firstDayShift) {
        if (header != null) {

            // The header loop reads nine entries, so both arrays need at least nine.
            String[] dayHeaders = header.getContext().getResources().getStringArray(R.array.days_of_week_short);

            if (daysInWeek == 2) {
                dayHeaders = header.getContext().getResources().getStringArray(R.array.days_of_week_full);
            }

            for (int i=0; i<9; i++) {
                TextView v = (TextView) header.getChildAt(i);
                v.setText(dayHeaders[i]);
                
                if (i >= startDayOfWeek && i < startDayOfWeek + daysInWeek) {

                    // On shifted pages, the two edge columns (0 and 1, or 7 and 8) are bold and
                    // drawn in the rule color. Example: a seven-day week on page 0 shows columns 0
                    // to 6, with 0 and 1 bold.
                    if ((firstDayShift == -1 && (i == 0 || i == 1)) ||
                        (firstDayShift == 1 && (i == 7 || i == 8))) {
                        v.setTypeface(Typeface.DEFAULT_BOLD);
                        v.setTextColor(CobrandProvider.getInstance(header.getContext()).getRuleColor());  
                    }
                    else {
                        v.setTypeface(Typeface.DEFAULT);
                        v.setTextColor(header.getContext().getResources().getColor(R.color.text_default));
                    }
                    v.setVisibility(View.VISIBLE);
                }
                else {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);

        if (mIgnoreNextUpdate) {
            mIgnoreNextUpdate = false;
            return;
        }

        // Reads the selected page from the ViewPager; the container must be one.
        int curItem = ((ViewPager)container).getCurrentItem();
        if (mViews != null && mViews[curItem] != null) {
            // The list is moved only when the page changed or the holder is empty, so repeated
            // update passes do not detach and refresh it again.
            if ((mCurrentItem != curItem) ||
                mCurrentHolder == null || mCurrentHolder.getChildCount() == 0) {
                mCurrentItem = curItem;
                Log.d("FINISH_UPDATE", "Current item: " + curItem);

                if (mCurrentHolder != null) {
                    mCurrentHolder.removeAllViews();
                }

                // Empties whichever holder currently contains the list, so it has no parent when
                // it is added below.
                ViewParent parent = mMonthList.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeAllViews();
                }

                mCurrentHolder = (ViewGroup) mViews[curItem].findViewById(R.id.month_view_wrapper_holder);

                mCurrentHolder.addView(mMonthList);

                int firstDayShift = 0;
                // The default offset is the page index minus one, e.g. page 3 gives 2; the first
                // page uses 0 and the last uses 5.
                int twoDayOffset = curItem - 1;
                // scroll event occurred
                if (curItem == 0) {
                    if (mDaysInWeek == 7) {
                        AnalyticsUtils.trackEvent(mMonthList.getContext(), "Cal Side By Side Weekend");
                    }
                    firstDayShift = -1;
                    twoDayOffset = 0;
                }
                else {
                    if ((curItem == 2 && mDaysInWeek == 7) || curItem == 7) {
                        if (mDaysInWeek == 7) {
                            AnalyticsUtils.trackEvent(mMonthList.getContext(), "Cal Side By Side Weekend");
                        }
                        firstDayShift = 1;
                        twoDayOffset = 5;
                    }
                }

                mMonthList.getMonthAdapter().setFirstDayShift(firstDayShift);
                mMonthList.setTwoDayOffset(twoDayOffset);

                // Runs after the shift and offset are set, so the refresh uses the new values.
                mMonthList.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position,
            Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {

        // The view stays cached in mViews, so a later instantiateItem reuses it.
        container.removeView((View)view);
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == (View) obj;
    }

    @Override
    public Parcelable saveState() {
        // Returns null, so no pager state is saved.
        return null;
    }
    
}
