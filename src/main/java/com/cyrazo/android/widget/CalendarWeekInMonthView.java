package com.cyrazo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyrazo.android.R;
import com.cyrazo.android.activity.ViewCalendarItemList;
import com.cyrazo.android.model.Day;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One row of day cells. The cells are inflated once by setDaysAndAppointmentCache and rebound by
 * setDays, which avoids searching the hierarchy.
 */
public class CalendarWeekInMonthView extends LinearLayout {
	private boolean mShadowIsVisible = true;
	private View mShadow;
	private int mRowHeight = -1;
			
	private ViewCalendarItemList mActivity;
	private LayoutInflater mInflater;
	private List<CalendarWeekDayInMonthView> mDayViews;
	
	public CalendarWeekInMonthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mActivity = (ViewCalendarItemList)context;
		mInflater = mActivity.getLayoutInflater();
		mDayViews = new ArrayList<CalendarWeekDayInMonthView>();
	}

	@Override
	protected void onFinishInflate() {
	}
		
	/**
	 * Each call appends getDaysInWeek() more cells, so it is meant to run once. All cells share
	 * the given cache and the activity's click listener.
	 */
	public void setDaysAndAppointmentCache(CalendarWeekDayInMonthView.ReusableCalendarItemCache appointmentCache) {
		CalendarWeekDayClickListener listener = mActivity.getDayClickListener();

		for (int i=0; i < mActivity.getDaysInWeek(); ++i) {
			CalendarWeekDayInMonthView daySlot = (CalendarWeekDayInMonthView)mInflater.inflate(R.layout.calendar_week_day, this, false);
			daySlot.setReusableAppointmentCache(appointmentCache);
			daySlot.setOnClickListener(listener);
			daySlot.setOnLongClickListener(listener);
			// apply the fixed row height if one was set
			if (mRowHeight > 0) {
				// setRowHeight only affects cells inflated after it is called.
				ViewGroup.LayoutParams params = daySlot.getLayoutParams();
				params.height = mRowHeight;
				daySlot.setLayoutParams(params);
			}

			addView(daySlot);
			
			// add to our internal list so that subsequent calls to show days do not have to search the hierarchy
			mDayViews.add(daySlot);
		}
	}
	
	/**
	 * Non-positive heights are ignored, so -1 still means no fixed height.
	 */
	protected void setRowHeight(int height) {
		if (height > 0) {
			mRowHeight = height;
		}
	}

	protected int getRowHeight() {
		return mRowHeight;
	}

	public int getDayViewsCount() {
		return mDayViews.size();
	}
	
	/**
	 * days must hold at least offset + getDaysInWeek() entries, and the cells must already exist.
	 * For example, a two-day view with offset 3 shows days 3 and 4.
	 */
	public void setDays(List<Day> days, Date activeDate) {
		for (int i=0; i < mActivity.getDaysInWeek(); ++i) {
			
			// NOTE: if we are rendering a two-day view, assume we are showing one of the 7 days
			// and handle the offset appropriately.
			int offset = mActivity.getTwoDayOffset();
			if (mActivity.getDaysInWeek() == 7) {
				// always start full 7 day week at 0 offset
				offset = 0;
			}
			
			// fetch the day for this slot
			Day day = days.get(i + offset);
			
			// fetch the corresponding calendar day slot
			CalendarWeekDayInMonthView daySlot = mDayViews.get(i);
			
			// set the values in the appointment slot
			daySlot.setDay(day, activeDate != null && day.getDate().equals(activeDate));
		}
	}

	/**
	 * Returns null past the end. A negative index throws.
	 */
	public CalendarWeekDayInMonthView getDay(int idx) {
		return (idx < mDayViews.size() ? mDayViews.get(idx) : null);
	}

	public void setShadowVisible(boolean visible) {
		if (visible != mShadowIsVisible) {
			mShadowIsVisible = visible;
			if (mShadow != null) {
				mShadow.setVisibility(visible ? VISIBLE : GONE);
			}
		}
	}

	/**
	 * Missing cells are skipped, so this is safe before the cells are created.
	 */
	public void setInactive() {
		for (int i=0; i < mActivity.getDaysInWeek(); ++i) {
			CalendarWeekDayInMonthView daySlot = getDay(i);
			if (daySlot != null) {
				daySlot.setActive(false);
			}
		}
	}
}
