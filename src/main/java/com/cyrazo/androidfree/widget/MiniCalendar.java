/*
 * Inflates a month grid into a given container and fills every day cell, including the trailing
 * days of the prior month and the leading days of the next. It marks today and the active day in
 * the grid. setMonth truncates a date to its month and redraws the cells, title and arrow
 * handlers. The constructors that take a date call it, but the three-argument one does not, so a
 * call to setMonth must follow it. Taps on a day or on the month title report a date to the
 * MiniCalDatePicker and dismiss the popup if one was given. The arrows either report the
 * neighbouring month or redraw here, depending on mNextPrevNavigatesActivity.
 */
package com.cyrazo.androidfree.widget;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.activity.CoziBaseActivity;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.AnalyticsUtils;
import com.cyrazo.androidfree.util.DateUtils;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MiniCalendar {
	/**
	 * The title uses the month-only format when the displayed month falls in the current year, and
	 * the month-and-year format otherwise.
	 */
	private static final DateFormat sMinicalDf = new SimpleDateFormat("MMMM yyyy");
	private static final DateFormat sMinicalSameYearDf = new SimpleDateFormat("MMMM");

	/**
	 * The host callback, which also supplies the inflater, resources and context through
	 * getActivity.
	 */
	private MiniCalDatePicker mActivity = null;
	/**
	 * The date that starts the displayed month; each day cell adds its offset to it to get its
	 * date.
	 */
	private Date mMonthBegin = null;
	private Date mActiveDay = null;
	/**
	 * The cell last drawn as selected. It is disabled to mark it and re-enabled when another day
	 * is tapped.
	 */
	private TextView mActiveDayTextView = null;
	private ViewGroup mContentView = null;
	/**
	 * When true, the arrows pass the new month to the picker instead of redrawing this grid.
	 */
	private boolean mNextPrevNavigatesActivity = true;
	private CoziPopupWindow minicalPopupWindow = null;
	private TableLayout mTable = null;
	private View mBottomArea = null;

	/**
	 * setActiveDate receives either a tapped day or the start of a month.
	 */
	public interface MiniCalDatePicker {
	    CoziBaseActivity getActivity();
	    void setActiveDate(Date activeDay);
	}

	public MiniCalendar(MiniCalDatePicker activity, ViewGroup contentView, CoziPopupWindow window, Date initDate){
		this(activity, contentView, window);
		setMonth(initDate);
	}

	public MiniCalendar(MiniCalDatePicker activity, ViewGroup contentView, CoziPopupWindow window, Date initDate, Date activeDay) {
		this(activity, contentView, window);
		// Set before setMonth so the first draw already marks the active day.
		mActiveDay = activeDay;
		setMonth(initDate);
	}

	public MiniCalendar(MiniCalDatePicker activity, ViewGroup contentView, CoziPopupWindow window) {
		mActivity = activity;
		mContentView = contentView;
		minicalPopupWindow = window;

		// Attaches the layout to mContentView, so the lookups below search the freshly inflated
		// views.
		mActivity.getActivity().getLayoutInflater().inflate(R.layout.minical_content, mContentView, true);
		mTable = (TableLayout)mContentView.findViewById(R.id.minical);
		mBottomArea = mContentView.findViewById(R.id.minical_bottom);
		setupDayHeadings();

		Button bottomButton = (Button) mContentView.findViewById(R.id.minical_bottom_button);
		if(bottomButton != null){
			if (CobrandProvider.getInstance(mActivity.getActivity()).useGrayNavIcons()) {
				ActivityUtils.makeButtonGray(bottomButton);
			}
			bottomButton.setOnClickListener(
		        new View.OnClickListener() {
		            public void onClick(View v) {
		            	bottomButtonClicked();
		            }
		      });
			// Always say "today" if this mini-calendar is in a popup window; otherwise hide the bottom area.
			if(minicalPopupWindow != null){
				bottomButton.setText(mActivity.getActivity().getString(R.string.button_today_minical));
			}else{
				mBottomArea.setVisibility(View.GONE);
			}
		}
	}

	public Date getCurrentMonthStart()
	{
    	return mMonthBegin;
	}

	public void setActiveRange(Date start, Date end)
	{

	}

	public void setNextPrevNavigatesActivity(boolean doesNavigate)
	{
		mNextPrevNavigatesActivity = doesNavigate;
	}

	private void bottomButtonClicked() {
		// Only acts when the mini-calendar is shown in a popup window.
		if(minicalPopupWindow != null){
			Date today = DateUtils.getToday();
			// Redraws the current month, and the redraw then hides the bottom area because
			// showingCurrentMonth is true.
			setMonth(DateUtils.truncateToMonth(today));
		}
	}
	private void setupDayHeadings() {
		// The array is indexed by Calendar weekday constants, so index 0 is unused and Sunday sits
		// at 1. Hence i+1 below. The heading row must have at most seven children.
		String[] weekdays = new DateFormatSymbols().getShortWeekdays();

		TableRow tr = (TableRow) mTable.findViewById(R.id.mini_cal_day_headings);

		for(int i=0; i<tr.getChildCount(); i++){
			TextView tv = (TextView) tr.getChildAt(i);
			tv.setText(weekdays[i+1].toUpperCase());
		}
	}

	/**
	 * With setMonth false the date is only stored and appears at the next redraw.
	 */
	public void setActiveDay(Date date, boolean setMonth)
	{
		mActiveDay = date;
		if (setMonth)
		{
			setMonth(date);
		}
	}

	public void setMonth(Date date)
	{
		Date truncated = DateUtils.truncateToMonth(date);
		setMonthWithStartOfMonth(truncated);
	}

	/**
	 * Expects a date already truncated to its month, as setMonth produces. Otherwise the equality
	 * checks against truncated months fail and offsets are counted from the wrong day.
	 */
	public void setMonthWithStartOfMonth(Date displayMonth)
	{

		mMonthBegin = displayMonth;

		Date today = DateUtils.getToday();
		Date todayMonth = DateUtils.truncateToMonth(today);
		Date priorMonth = DateUtils.getDatePlusMonths(mMonthBegin, -1);

		boolean showingCurrentMonth = displayMonth.equals(todayMonth);
		int currentDayOfMonth = DateUtils.getDayOfMonth(today);
		int selectedDayOfMonth = -1;
		boolean showingSelectedDayMonth = false;
		if(mActiveDay != null){
			selectedDayOfMonth = DateUtils.getDayOfMonth(mActiveDay);
			
			Date activeDayMonth = DateUtils.truncateToMonth(mActiveDay);
			showingSelectedDayMonth = displayMonth.equals(activeDayMonth);
		}
		
		int daysInMonth = DateUtils.getDaysInMonth(displayMonth);
		int daysInPriorMonth = DateUtils.getDaysInMonth(priorMonth);
		// Turns the weekday into a zero-based column. If the value is 1-based with Sunday as 1, a
		// month starting on Wednesday (4) gives 3, and the grid opens three days before the 1st.
		int dayOfWeek = DateUtils.getDayOfWeek(displayMonth) - 1;

		// The offset in days from the 1st. It grows by one per cell across all rows, so it can be
		// negative or run past the month's end.
		int monthStartOffset = -dayOfWeek;

		CobrandProvider cp = CobrandProvider.getInstance(mActivity.getActivity());
		boolean finishedLayout = false;

        // The first two table children are not day rows and are skipped.
        for (int i=2; i<mTable.getChildCount(); i++)
        {
            TableRow tr = (TableRow)mTable.getChildAt(i);

            // finishedLayout is set in the row where the month ends, so that row stays visible and
            // only later rows are hidden. For example, in a 30-day month starting on Sunday,
            // offset 30 sets the flag in the fifth day row and the sixth is hidden. Hidden rows
            // still get next-month numbers.
            if (finishedLayout)
            {
            	tr.setVisibility(View.GONE);
            }
            else
            {
            	tr.setVisibility(View.VISIBLE);
            }

            for (int j=0; j<tr.getChildCount(); j++, monthStartOffset++)
            {
                TextView tv = (TextView)tr.getChildAt(j);

                if (cp.useGrayNavIcons()) {
                    tv.setBackgroundResource(R.drawable.menu_btn_gray);
                }

                int dayOfMonth = monthStartOffset+1;

                boolean isToday = false;
                boolean isSelected = false;
                boolean isDisplayMonth = false;
                
                // For offset -2 after a 31-day prior month, the day shown is -1 + 31 = 30.
                if (monthStartOffset < 0)
                {
                	//days of prior month
                	dayOfMonth += daysInPriorMonth;
                }
                else if (monthStartOffset >= daysInMonth)
                {
                	//days of following month
                	finishedLayout = true;
                	// For offset 30 in a 30-day month, the day shown is 31 - 30 = 1.
                	dayOfMonth -= daysInMonth;
                }
                else
                {
                	//days of display month
                	isDisplayMonth = true;
                	isToday = (showingCurrentMonth && dayOfMonth == currentDayOfMonth);
                	isSelected = (showingSelectedDayMonth && dayOfMonth == selectedDayOfMonth);
                }

                initializeDate(tv, dayOfMonth, monthStartOffset, isToday, isSelected, isDisplayMonth);
            }
        }

        TextView monthView = (TextView)mContentView.findViewById(R.id.month);

        if (DateUtils.isCurrentYear(displayMonth))
        {
        	monthView.setText(sMinicalSameYearDf.format(displayMonth));
        }
        else
        {
            monthView.setText(sMinicalDf.format(displayMonth));
        }
        // The listeners are set again on every redraw, replacing the earlier ones. mMonthBegin is
        // read at tap time, so it always matches the displayed month.
        monthView.setOnClickListener(
		        new View.OnClickListener() {
		            public void onClick(View v) {
		            	mActivity.setActiveDate(mMonthBegin);
		        	
		            	if (minicalPopupWindow != null) minicalPopupWindow.delayedDismiss();
		        	
		            	AnalyticsUtils.trackEvent(mActivity.getActivity(), "Cal Minical Nav");
		            }
		        }
		   );
		
        View leftArrow = mContentView.findViewById(R.id.left_arrow_btn);
        if (cp.useGrayNavIcons()) {
            leftArrow.setBackgroundResource(R.drawable.menu_btn_gray);
        }
        leftArrow.setOnKeyListener(
				new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Reacts only to the key-up of centre or enter, so one press fires once.
						// Other keys return false and go on to default handling.
						if ((KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode) && event.getAction() == KeyEvent.ACTION_UP)
						{
							leftArrowAction();
							return true;
						}
						else
						{
							return false;
						}
					}
				});
		// Clicks are taken on this view and keys on the separate _btn view above.
		mContentView.findViewById(R.id.left_arrow).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						leftArrowAction();
					}
				}
				);

		View rightArrow = mContentView.findViewById(R.id.right_arrow_btn);
        if (cp.useGrayNavIcons()) {
            rightArrow.setBackgroundResource(R.drawable.menu_btn_gray);
        }
		rightArrow.setOnKeyListener(
				new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if ((KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode) && event.getAction() == KeyEvent.ACTION_UP)
						{
							rightArrowAction();
							return true;
						}
						else
						{
							return false;
						}
					}
				});
		mContentView.findViewById(R.id.right_arrow).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rightArrowAction();
					}
				}
				);


		// Inside a popup, the bottom "today" area shows only while another month is displayed.
		if(minicalPopupWindow != null && mBottomArea != null){
			if(showingCurrentMonth){
				mBottomArea.setVisibility(View.GONE);
			}else{
				mBottomArea.setVisibility(View.VISIBLE);
			}
		}
	}

	private void leftArrowAction()
	{
		// If the picker navigates, it gets the prior month's start and this grid is not redrawn
		// here.
		Date prev = DateUtils.getDatePlusMonths(mMonthBegin, -1);

		if (mNextPrevNavigatesActivity)
		{
			mActivity.setActiveDate(prev);
		}
		else
		{
			setMonth(prev);
		}
	}

	private void rightArrowAction()
	{
		Date next = DateUtils.getDatePlusMonths(mMonthBegin, 1);

		if (mNextPrevNavigatesActivity)
		{
			mActivity.setActiveDate(next);
		}
		else
		{
			setMonth(next);
		}
	}

	/**
	 * offset counts days from mMonthBegin and is negative for prior-month cells, so a tap resolves
	 * to the exact date; offset -1 is the last day of the prior month.
	 */
	private void initializeDate(TextView tv, int dayOfMonth, final int offset, boolean isToday, boolean isSelected, boolean isDisplayMonth)
	{
		tv.setText(String.valueOf(dayOfMonth));
		if(isSelected){
			mActiveDayTextView = tv;
			tv.setEnabled(false);
		}else{
			tv.setEnabled(true);
		}
		if(isToday){
			CobrandProvider cobrandProvider = CobrandProvider.getInstance(mActivity.getActivity());
			tv.setTextColor(cobrandProvider.getTodayTextColor());
		}else{
			if(isDisplayMonth){
				tv.setTextColor(mActivity.getActivity().getResources().getColor(R.color.text_default));
			}else{
				tv.setTextColor(mActivity.getActivity().getResources().getColor(R.color.text_minical_othermonth));
			}
		}

		tv.setOnClickListener(
	        new View.OnClickListener() {
	            public void onClick(View v) {
	            	// Re-enables the previously selected cell before reporting the new date.
	            	if(mActiveDayTextView!= null){
						mActiveDayTextView.setEnabled(true);
					}
	            	Date selected = DateUtils.getDatePlusDays(mMonthBegin, offset);
					mActivity.setActiveDate(selected);
	            	
	            	if(minicalPopupWindow != null)
	            		minicalPopupWindow.delayedDismiss();
	            	
	            	AnalyticsUtils.trackEvent(mActivity.getActivity(), "Cal Minical Nav");
	            }
	        });
	}
}
