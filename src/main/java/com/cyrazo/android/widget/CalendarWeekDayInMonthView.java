/*
 * Renders one day cell of a month-style calendar grid: the day number, border segments that
 * outline month boundaries, a background that reacts to selection and focus, and the day's
 * calendar items. setDay rebuilds the cell each time it is called. It first hands the previous
 * children to recycleAppointments, which returns them to a shared ReusableCalendarItemCache, and
 * then fills the cell in one of two ways. With more than two columns per row, each item is a
 * compact single-line TextView whose size depends on the item count. Otherwise each item gets a
 * detailed row inflated from a layout, up to seven rows plus a "more" row. getTextView and
 * getViewGroup take views from the cache before creating new ones. onFinishInflate must run before
 * setDay or recycleAppointments, because both use the child views it looks up.
 */
package com.cyrazo.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.activity.ViewCalendarItemList;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.model.AppointmentDetails;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.model.Day;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Must be created from a ViewCalendarItemList context, which supplies the column count, the
 * first-day shift and the screen class.
 */
public class CalendarWeekDayInMonthView extends FrameLayout  {
	/**
	 * setActive compares against this flag, so only a real change updates the selection state and
	 * the day-number color.
	 */
	private boolean mIsActive = false;
	private Day mDay = null;
	private LinearLayout mItems = null;
	private TextView mDayOfMonthView = null;
	private View mTopBorder = null;
	private View mLeftBorder = null;
	private View mRightBorder = null;
	private View mBottomBorder = null;
	/**
	 * Looked up lazily the first time setDay needs it and then kept.
	 */
	private View mLoadingDots = null;
	
	// auto-sizing text panel stuff

	// specific sizes of appointment titles for mobile phones
	private static final float[] TEXT_SIZES_MOBILE = {10f, 7f, 5f, 4f, 3f};

	// specific sizes of appointment titles for tablets
	// larger number of items per row gets smaller text
	private static final float[] TEXT_SIZES_TABLET = {12f, 10f, 9f, 7f, 5f};
	
	/**
	 * recycleAppointments files every TextView child under this value, so it must still hold the
	 * size the views were drawn with; setDay therefore recycles before it recomputes the size.
	 */
	float mTextSize = 12.0f;

	// values for two-day views, number entries per row. Remainder get summarized.
	private static int NUM_ITEMS_2X2_DAY = 7; 
	
	/**
	 * Shared pool of reusable child views; when null, no views are reused and every child is
	 * created fresh.
	 */
	private ReusableCalendarItemCache mItemCache;

	/**
	 * The colors are resolved once in the constructor and reused on every setDay.
	 */
	private int mPastItemColor;
	private int mDefaultColor;
	
	private int mMonthNameColor;
	private int mTodayColor;
	private int mDayOfMonthColor;
	private int mActiveDayOfMonthColor;
	private ViewCalendarItemList mActivity;

	/**
	 * The cast throws ClassCastException unless the context is a ViewCalendarItemList.
	 */
	public CalendarWeekDayInMonthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources resources = getResources();
		mPastItemColor = resources.getColor(R.color.cozi_gray_text);
		mDefaultColor = resources.getColor(R.color.text_default);
		CobrandProvider cobrandProvider = CobrandProvider.getInstance(context);
		mMonthNameColor = cobrandProvider.getTodayTextColor();
		mTodayColor = cobrandProvider.getTodayTextColor();
		mDayOfMonthColor = cobrandProvider.getMonthViewDayNumberColor();
		mActiveDayOfMonthColor = resources.getColor(R.color.white);
		mActivity = (ViewCalendarItemList)context;
	}
	
	@Override
	protected void onFinishInflate() {
		// setDay, setActive and recycleAppointments all depend on these lookups.
		mItems = (LinearLayout) findViewById(R.id.appointments);
		mDayOfMonthView = (TextView) findViewById(R.id.day_of_month);
		mLeftBorder = findViewById(R.id.left_border);
		mTopBorder = findViewById(R.id.top_border);
		mRightBorder = findViewById(R.id.right_border);
		mBottomBorder = findViewById(R.id.bottom_border);
	}

	public void setReusableAppointmentCache(
			ReusableCalendarItemCache appointmentCache) {
		mItemCache = appointmentCache;
	}

	public Date getDate() {
		return (mDay == null ? null : mDay.getDate());
	}

	public Day getDay() {
		return mDay;
	}

	/**
	 * INVISIBLE rather than GONE keeps the border's space reserved, so cells do not shift when
	 * borders toggle.
	 */
	private void setBorder(View border, boolean isBorderShown) {
		border.setVisibility(isBorderShown ? VISIBLE : INVISIBLE);
	}
	
	public boolean isActive() {
		return mIsActive;
	}
	
	/**
	 * setSelected switches the background's StateListDrawable to its selected gradient; the day
	 * number of today keeps the today color either way. mDay must be set before the state changes,
	 * since isToday is read from it.
	 */
	public void setActive(boolean isActive) {
		if (mIsActive != isActive) {
			mIsActive = isActive;
			setSelected(isActive);
			boolean isToday = mDay.isToday();
			if (!isToday) {
				mDayOfMonthView.setTextColor(isActive ? mActiveDayOfMonthColor : mDayOfMonthColor);
			}
		}
	}
	
	public void setDay(Day day, boolean isActive) {
		// if there were existing entries, recycle them
		recycleAppointments();

		// Assigned before setActive because setActive reads mDay.isToday().
		mDay = day;
		Date date = day.getDate();

		setActive(isActive);
		
		// border code is a bit of a labyrinth
		// A border is drawn around the row for various cases
		// A border is drawn on the left for day 1 if its day-of-week is not first
		// A border is drawn on the right for the last day of the month if the day-of-week is not the last
		// -- Note we make the assumption that no month will start and end in the same row.
		
		// size-specific text mapping
		float[] textSizes = TEXT_SIZES_MOBILE;
		if (mActivity.isLargeScreenDevice()) {
			textSizes = TEXT_SIZES_TABLET;
		}
		
		CobrandProvider cobrandProvider = CobrandProvider.getInstance(getContext());
		// getMonth is zero-based, so odd values are February, April and so on; a January date
		// gives 0 and takes the white background, which makes adjacent months alternate.
		if (date.getMonth()%2 == 1) {
			// background for odd months
			StateListDrawable drawable = new StateListDrawable();
			// StateListDrawable uses the first entry whose states match, so selected takes
			// precedence over focused, and the last entry is listed as the fallback.
			drawable.addState(new int[] { android.R.attr.state_selected },
					new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] {cobrandProvider.getMonthViewSelectedGradientStart(), cobrandProvider.getMonthViewSelectedGradientStop()}));
			drawable.addState(new int[] { android.R.attr.state_focused },
					new ColorDrawable(cobrandProvider.getHighlightColor()));
			drawable.addState(new int[] { 0 }, new ColorDrawable(cobrandProvider.getMonthViewAlternatingBackgroundColor()));
			setBackgroundDrawable(drawable);
		} else {
			// background for even months
			StateListDrawable drawable = new StateListDrawable();
			drawable.addState(new int[] { android.R.attr.state_selected },
					new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] {cobrandProvider.getMonthViewSelectedGradientStart(), cobrandProvider.getMonthViewSelectedGradientStop()}));
			drawable.addState(new int[] { android.R.attr.state_focused },
					new ColorDrawable(cobrandProvider.getHighlightColor()));
			drawable.addState(new int[] { 0 },
					new ColorDrawable(getContext().getResources().getColor(R.color.white)));
			setBackgroundDrawable(drawable);
		}

		// A shift of -1 starts rows on Saturday and 1 on Monday; any other value keeps Sunday.
		int firstDayOfWeek = Calendar.SUNDAY; 
		int firstDayShift = mActivity.getFirstDayShift();
		if (firstDayShift == -1) {
			firstDayOfWeek = Calendar.SATURDAY;
		} else if (firstDayShift == 1) {
			firstDayOfWeek = Calendar.MONDAY;
		}

		Calendar calendar = day.getCalendar(firstDayOfWeek);
		int dayOfMonth = calendar.get(Calendar.DATE);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		// dayOfWeek is remapped to the cell's column, from 1 to 7. With a Monday start, Monday (2)
		// becomes 1 and Sunday becomes 7. With a Saturday start, Saturday becomes 1 and Friday (6)
		// becomes 7.
		if (firstDayShift == -1) {
			// rows begin on Saturday
			if (dayOfWeek == Calendar.SATURDAY) {
				dayOfWeek = Calendar.SUNDAY;
			} else {
				dayOfWeek++;
			}
		} else if (firstDayShift == 1) {
			// rows begin on Monday
			if (dayOfWeek == Calendar.SUNDAY) {
				dayOfWeek = Calendar.SATURDAY;
			} else {
				dayOfWeek--;
			}
		}
		
		int lastDayOfMonth = calendar.getActualMaximum(Calendar.DATE);
		int weekOfMonth = calendar.get(Calendar.WEEK_OF_MONTH);
		int lastWeekOfMonth = calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
		// When day n sits in column n across the first row, the month begins the row and no
		// first-row borders are drawn. Example: a month starting in column 4 puts day 1 at 4≠1, so
		// day 1 gets left and top borders, and days 2–4 in that row get only the top border.
		if (weekOfMonth == 1 && (dayOfWeek != dayOfMonth)) {
			setBorder(mLeftBorder, dayOfMonth == 1 && dayOfWeek > Calendar.SUNDAY);
			setBorder(mTopBorder, true);
			setBorder(mRightBorder, false);
			setBorder(mBottomBorder, false);
		} else if (lastWeekOfMonth == weekOfMonth) {
			// The right border marks the month's last day only when it is not in the last column.
			// Example: a 31-day month ending in column 3 of 7 gives day 31 right and bottom
			// borders, while the earlier days of that row get only the bottom border.
			setBorder(mRightBorder, lastDayOfMonth == dayOfMonth && dayOfWeek < mActivity.getDaysInWeek());
			setBorder(mBottomBorder, true);
			setBorder(mLeftBorder, false);
			setBorder(mTopBorder, false);
		} else {
			setBorder(mLeftBorder, false);
			setBorder(mTopBorder, false);
			setBorder(mRightBorder, false);
			setBorder(mBottomBorder, false);
		}
		
		// The month title is added as the first child, ahead of any items.
		if (dayOfMonth == 1) {
			// this is the first day of the month: show the month title
			TextView title = new TextView(mActivity);
			title.setSingleLine();
			title.setHorizontalFadingEdgeEnabled(true);
			title.setTextColor(mMonthNameColor);
			title.setTypeface(Typeface.DEFAULT_BOLD);
			title.setText(day.getMonthDisplay(false, false));
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSizes[0]);  // fixed size so the title does not vary with the number of appointments
			mItems.addView(title, mItems.getChildCount());
		}
		
		boolean dayIsPast = day.isPast();
		boolean dayIsToday = day.isToday();
		// Captured once so every item is compared against the same instant.
		Date now = new Date();
		// set display color of day number
		mDayOfMonthView.setText( "" + dayOfMonth );
		int activeOrMonthDayOfMonthColor = isActive ? mActiveDayOfMonthColor : mDayOfMonthColor;
		mDayOfMonthView.setTextColor(dayIsToday ? mTodayColor : activeOrMonthDayOfMonthColor);
		// Day-number size depends on the layout: 24dip for rows of more than two days; in the
		// two-day layout, 60dip on large screens and 40dip otherwise.
		if (mActivity.getDaysInWeek() > 2) {
			mDayOfMonthView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		} else if (mActivity.isLargeScreenDevice()) {
			mDayOfMonthView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60);			
		} else {
			mDayOfMonthView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
		}

		List<CalendarItem> items = day.getCalendarItems();

		// A null list means the items are not loaded yet: the loading dots are shown and no items
		// are added. An empty list instead hides the dots.
		if (items == null) {
			if (mLoadingDots == null) {
				mLoadingDots = findViewById(R.id.loading_dots);
			}
			mLoadingDots.setVisibility(VISIBLE);
			// no appointments yet (still loading)
			return;
		} 
		
		if (items.size() > 0) {
			
			// If the dots were never looked up, they were never shown, so nothing needs hiding.
			if (mLoadingDots != null) {
				mLoadingDots.setVisibility(GONE);
			}
			
			// shrink the text as the number of items grows
			mTextSize = 12.0f; 
			// Thresholds pick the size index: 1–3 items use 0, 4–5 use 1, 6–7 use 2, 8–9 use 3,
			// and 10 or more use 4. Example: 6 items on a phone give 5f.
			if (mActivity.getDaysInWeek() > 2) {
				mTextSize = textSizes[0];
				int numItems = items.size();
				if (numItems > 3) {
					mTextSize = textSizes[1];
				}
				if (numItems > 5) {
					mTextSize = textSizes[2];
				}
				if (numItems > 7) {
					mTextSize = textSizes[3];
				}
				if (numItems > 9) {
					mTextSize = textSizes[4];
				}	
			
				for (int j = 0; j < items.size(); j++) {
					CalendarItem appointment = items.get(j);
					// past day, or today and the event is not all-day and has already ended: show in gray
					boolean isPastEvent = dayIsPast || (dayIsToday && !appointment.isAllDay() && now.after(appointment.getEndDate()));
					// The cache lookup uses the bucket for the current mTextSize, so recycled
					// views come back at the same size; the size is still set again below.
					TextView view = getTextView();
					view.setTextSize(TypedValue.COMPLEX_UNIT_DIP,mTextSize);
					view.setTextColor(isPastEvent ? mPastItemColor : mDefaultColor);
					view.setTypeface(Typeface.DEFAULT);
					view.setText(appointment.getDescription());
					mItems.addView(view, mItems.getChildCount());
				}
			} else {
				// Two-day layout: at most NUM_ITEMS_2X2_DAY (7) detailed rows are built, and the
				// remainder is summarized below.
				for (int j = 0; j < items.size() && j < NUM_ITEMS_2X2_DAY; j++) {

					CalendarItem item = items.get(j);
					// past day, or today and the event is not all-day and has already ended: show in gray
					boolean isPastEvent = dayIsPast || (dayIsToday && !item.isAllDay() && now.after(item.getEndDate()));

					ViewGroup calendarItemRow = getViewGroup();

					TextView subjectView = (TextView) calendarItemRow.findViewById(R.id.subject);
					subjectView.setTextColor(isPastEvent ? mPastItemColor : mDefaultColor);
					// Routine items use normal weight and all other items bold.
					subjectView.setTypeface(item.isRoutine() ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
					subjectView.setText(item.getDescription());

					boolean use24HourTime = DateFormat.is24HourFormat(getContext());
					// mDay is already set here, so getDate() does not return null
					String timeString = item.getStartTimeDisplay(getResources(), getDate(), use24HourTime, false);
					TextView time = (TextView) calendarItemRow.findViewById(R.id.start_time);
					time.setTextColor(isPastEvent ? mPastItemColor : mDefaultColor);
					time.setTypeface(Typeface.DEFAULT);
					time.setText(timeString);
					// Forced visible because a recycled row may have been a "more" row, which
					// hides the time.
					time.setVisibility(View.VISIBLE);

					TextView locationView = (TextView) calendarItemRow.findViewById(R.id.location);
					// Hidden by default so a recycled row does not show a stale location; it is
					// shown again only for appointments with a non-blank location.
					locationView.setVisibility(View.GONE);

					if (item.isAppointment()) {
						AppointmentDetails appointmentDetails = item.getAppointmentDetails();
						if (appointmentDetails != null) {
							String location = appointmentDetails.getLocation();
							if (location != null && location.trim().length() > 0) {
								locationView.setTextColor(isPastEvent ? mPastItemColor : mDefaultColor);
								locationView.setTypeface(Typeface.DEFAULT);
								locationView.setText("("+location+")");
								locationView.setVisibility(View.VISIBLE);
							}
						}
					}

					mItems.addView(calendarItemRow, mItems.getChildCount());
				}

				// Example: 10 items give 7 detailed rows plus a "more" row carrying the count 3.
				// This row is grayed only when the whole day is past.
				if (items.size() > NUM_ITEMS_2X2_DAY) {
					ViewGroup calendarItemRow = getViewGroup();
					
					TextView subjectView = (TextView) calendarItemRow.findViewById(R.id.subject);
					subjectView.setTextColor(dayIsPast ? mPastItemColor : mDefaultColor);
					subjectView.setTypeface(Typeface.DEFAULT_BOLD);
	
					int extraItemCount = items.size() - NUM_ITEMS_2X2_DAY;
					subjectView.setText(mActivity.getString(R.string.label_more,
							extraItemCount));
					
					TextView time = (TextView) calendarItemRow.findViewById(R.id.start_time);
					time.setVisibility(View.GONE);
	
					TextView locationView = (TextView) calendarItemRow.findViewById(R.id.location);
					locationView.setVisibility(View.GONE);
	
					mItems.addView(calendarItemRow, mItems.getChildCount());
				}
			}
		} else {
			// this day does not have appointments
			if (mLoadingDots == null) {
				mLoadingDots = findViewById(R.id.loading_dots);
			}
			mLoadingDots.setVisibility(GONE);
		}
	}
	
	/**
	 * Pools child views between day cells. TextViews are bucketed by the exact float text size;
	 * both pools hand back their most recently added view first.
	 */
	public static class ReusableCalendarItemCache {
		
		private HashMap<Float, LinkedList<TextView>> mTextViewCache;
		
		private LinkedList<ViewGroup> mReusableDetailedCalendarItems;
				
		public ReusableCalendarItemCache() {
			mTextViewCache = new HashMap<Float, LinkedList<TextView>>();
			mReusableDetailedCalendarItems = new LinkedList<ViewGroup>();
		}
		
		/**
		 * The float is boxed to a Float key, so only exactly equal sizes share a bucket.
		 */
		void add(TextView view, float textSize) {
			LinkedList<TextView> list = mTextViewCache.get(textSize);
			if(list == null) {
				list = new LinkedList<TextView>();
				mTextViewCache.put(textSize, list);
			}
			list.add(view);
		}
		
		TextView removeLastTextView(float textSize) {
			TextView view = null;
			LinkedList<TextView> list = mTextViewCache.get(textSize);
			if (list != null && !list.isEmpty()) {
				view = list.removeLast();
			}
			return view;
		}
		
		void add(ViewGroup view) {
			mReusableDetailedCalendarItems.add(view);
		}
		
		/**
		 * Returns null when the pool is empty, and the caller then inflates a new row.
		 */
		ViewGroup removeLastViewGroup() {
			ViewGroup view;
			if (!mReusableDetailedCalendarItems.isEmpty()) {
				view = mReusableDetailedCalendarItems.removeLast();
			} else {
				view = null;
			}
			return view;
		}
	}
		
	/**
	 * Compact items and the month title go into the TextView pool under mTextSize, and inflated
	 * rows go into the ViewGroup pool. removeAllViews detaches every child afterwards, which lets
	 * a pooled view be added to another parent; with no cache, the children are simply dropped.
	 */
	public void recycleAppointments() {
		int numViews = mItems.getChildCount();
		
		if ( mItemCache != null ) {
			for (int i=0; i<numViews; ++i) {
				final View childView = mItems.getChildAt(i);
				if (childView instanceof TextView) {
					mItemCache.add((TextView) childView, mTextSize);
				} else if (childView instanceof ViewGroup) {
					mItemCache.add((ViewGroup) childView);
				}
			}
		}
		mItems.removeAllViews();
	}

	private ViewGroup getViewGroup() {
		ViewGroup view = null;
		
		if (mItemCache != null) {
			view = mItemCache.removeLastViewGroup();
		}
			
		if (view == null) {
			view = (ViewGroup)inflate(mActivity, R.layout.appointment_row_monthview, null);
		}

		return view;
	}

	/**
	 * Single-line and fading-edge settings are applied only to new views; recycled views keep them
	 * from when they were created.
	 */
	private TextView getTextView() {
		TextView view = null;
		
		if (mItemCache != null) {
			view = mItemCache.removeLastTextView(mTextSize);
		}
			
		if (view == null) {
			view = new TextView(mActivity);
			view.setSingleLine();
			view.setHorizontalFadingEdgeEnabled(true);
		}
		
		return view;
	}
}
