/*
 * Draws a one-month grid of day cells inside a caller's view group and reports taps as dates to a
 * MiniCalDatePicker. The constructor inflates the layout and fills the weekday headings; setMonth
 * or setMonthWithStartOfMonth then fills the cells, the month title, the arrow handlers and the
 * bottom area. Tapping a day or the title sends a date to the picker and dismisses the popup if
 * one was supplied. The arrows either send the next or previous month to the picker or only redraw
 * this grid, depending on mNextPrevNavigatesActivity. mActiveDay must be set before a redraw for
 * the selected day to be marked.
 */
package com.cyrazo.androidtmobile.widget;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.activity.CoziBaseActivity;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.AnalyticsUtils;
import com.cyrazo.androidtmobile.util.DateUtils;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MiniCalendar
{
	/**
	 * Month and year title, used when the shown month is outside the current year; the next format
	 * drops the year.
	 */
	private final static DateFormat sMinicalDf = new SimpleDateFormat("MMMM yyyy");
	private final static DateFormat sMinicalSameYearDf = new SimpleDateFormat("MMMM");

    /**
     * Selected day, matched on both its month and its day of month during a redraw.
     */
    private Date mActiveDay = null;
    /**
     * Cell most recently drawn as selected; it is disabled as a marker and enabled again on the
     * next tap.
     */
    private TextView mActiveDayTextView = null;

    /**
     * First day of the shown month; the base for cell offsets, arrow steps and title taps.
     */
    private Date mMonthBegin;
    private MiniCalDatePicker mActivity;
    private ViewGroup mContentView;
    private View mBottomArea;

    private CoziPopupWindow minicalPopupWindow;

    private TableLayout mTable;

    /**
     * True sends arrow steps to the picker; false only redraws this grid.
     */
    private boolean mNextPrevNavigatesActivity = true;

	public MiniCalendar(MiniCalDatePicker dateSetter, ViewGroup parent, CoziPopupWindow minicalWindow)
	{
		super();

        mActivity = dateSetter;
        mContentView = parent;
        minicalPopupWindow = minicalWindow;
        // Attaching to mContentView is what lets the findViewById calls below find the grid,
        // bottom area and button.
        mActivity.getActivity()
                 .getLayoutInflater().inflate(R.layout.minical_content, mContentView, true);

        mTable = (TableLayout) mContentView.findViewById(R.id.minical);
        mBottomArea = mContentView.findViewById(R.id.minical_bottom);

        setupDayHeadings();

        Button bottomButton = (Button) mContentView.findViewById(R.id.minical_bottom_button);
        if (bottomButton != null)
        {
            if (CobrandProvider.getInstance(mActivity.getActivity())
                               .useGrayNavIcons())
            {
                ActivityUtils.makeButtonGray(bottomButton);
            }

            bottomButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    bottomButtonClicked();
                }
            });

            // Without a popup the bottom area is hidden, since its button only acts when a popup
            // exists.
            if (minicalPopupWindow != null)
            {
                bottomButton.setText(mActivity.getActivity()
                                              .getString(R.string.button_today_minical));
            }
            else
            {
                mBottomArea.setVisibility(View.GONE);
            }
        }
	}

	public MiniCalendar(MiniCalDatePicker dateSetter, ViewGroup parent, CoziPopupWindow minicalWindow, Date date)
	{
		this(dateSetter, parent, minicalWindow);
		setMonth(date);
	}

	public MiniCalendar(MiniCalDatePicker dateSetter, ViewGroup parent, CoziPopupWindow minicalWindow, Date date, Date activeDay)
	{
		this(dateSetter, parent, minicalWindow);
		// Set before setMonth so the first fill already marks the selected day.
		mActiveDay = activeDay;
		setMonth(date);
	}

	public Date getCurrentMonthStart()
	{
		return mMonthBegin;
	}

	public void setNextPrevNavigatesActivity(boolean doesNavigate)
	{
		mNextPrevNavigatesActivity = doesNavigate;
	}

    public void setActiveRange(Date startTime, Date endTime)
    {
    }

    private void bottomButtonClicked()
    {
        if (minicalPopupWindow != null)
        {
            // Jumps the grid to the current month without telling the picker.
            setMonth(DateUtils.truncateToMonth(DateUtils.getToday()));
        }
    }

    private void setupDayHeadings()
    {
        // The short weekday array is indexed from 1, so heading cell i reads entry i + 1.
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        
        TableRow tr = (TableRow) mTable.findViewById(R.id.mini_cal_day_headings);
        for (int i = 0; i < tr.getChildCount(); i++)
        {
            TextView tv = (TextView) tr.getChildAt(i);
            tv.setText(weekdays[i + 1].toUpperCase());
        }
    }
	
    /**
     * With setMonth false the day is only stored and shows on the next redraw.
     */
    public void setActiveDay(Date day, boolean setMonth)
	{
		mActiveDay = day;
		if (setMonth)
		{
			setMonth(day);
		}
	}
	
	public void setMonth(Date month)
	{
        setMonthWithStartOfMonth(DateUtils.truncateToMonth(month));
	}

    /**
     * displayMonth must already be the first of a month, because the equality checks and cell
     * offsets below rely on that.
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
        if (mActiveDay != null)
        {
            selectedDayOfMonth = DateUtils.getDayOfMonth(mActiveDay);
            showingSelectedDayMonth = displayMonth.equals(DateUtils.truncateToMonth(mActiveDay));
        }

        int daysInMonth = DateUtils.getDaysInMonth(displayMonth);
        int daysInPriorMonth = DateUtils.getDaysInMonth(priorMonth);

        // The negated count of leading cells becomes the first cell's offset from the month start.
        // If getDayOfWeek gives 4, the offset starts at -3, and with a 31-day prior month the
        // first cell shows -3 + 1 + 31 = 29.
        int dayOfWeek = DateUtils.getDayOfWeek(displayMonth) - 1;
        int monthStartOffset = -dayOfWeek;

        CobrandProvider cp = CobrandProvider.getInstance(mActivity.getActivity());

        boolean finishedLayout = false;

        // Children from index 2 on are treated as week rows.
        for (int i = 2; i < mTable.getChildCount(); i++)
        {
            TableRow tr = (TableRow) mTable.getChildAt(i);

            // A row is hidden only once an earlier cell passed the month's end. For a 30-day month
            // starting at offset -3, the row covering offsets 25 to 31 stays visible and shows 1
            // and 2 of the next month; later rows are GONE.
            tr.setVisibility(finishedLayout ? View.GONE : View.VISIBLE);

            for (int j = 0; j < tr.getChildCount(); j++)
            {
                TextView tv = (TextView) tr.getChildAt(j);
                if (cp.useGrayNavIcons())
                {
                    tv.setBackgroundResource(R.drawable.menu_btn_gray);
                }

                int dayOfMonth = monthStartOffset + 1;
                boolean isSelected = false;
                boolean isToday = false;
                boolean isDisplayMonth = false;

                // Cells before the month add the prior month's length; cells after it subtract
                // this month's length.
                if (monthStartOffset < 0)
                {
                    dayOfMonth += daysInPriorMonth;
                }
                else if (monthStartOffset >= daysInMonth)
                {
                    finishedLayout = true;
                    dayOfMonth -= daysInMonth;
                }
                else
                {
                    isDisplayMonth = true;
                    // Today and selection are tested only inside the shown month, so an overflow
                    // cell with the same number is never marked.
                    isToday = showingCurrentMonth && dayOfMonth == currentDayOfMonth;
                    isSelected = showingSelectedDayMonth && dayOfMonth == selectedDayOfMonth;
                }

                // The raw offset is passed so a tap computes its date as mMonthBegin plus offset;
                // a negative offset gives a day in the prior month.
                initializeDate(tv, dayOfMonth, monthStartOffset, isToday, isSelected, isDisplayMonth);

                monthStartOffset += 1;
            }
        }

        TextView monthView = (TextView) mContentView.findViewById(R.id.month);

        if (DateUtils.isCurrentYear(displayMonth))
        {
            monthView.setText(sMinicalSameYearDf.format(displayMonth));
        }
        else
        {
            monthView.setText(sMinicalDf.format(displayMonth));
        }

        // Listeners are set again on every redraw; each setter keeps only the newest one.
        monthView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the title reports the first day of the shown month.
                mActivity.setActiveDate(mMonthBegin);

                if (minicalPopupWindow != null)
                {
                    minicalPopupWindow.delayedDismiss();
                }
                AnalyticsUtils.trackEvent(mActivity.getActivity(), "Cal Minical Nav");
            }
        });

        View leftButton = mContentView.findViewById(R.id.left_arrow_btn);
        if (cp.useGrayNavIcons())
        {
            leftButton.setBackgroundResource(R.drawable.menu_btn_gray);
        }

        leftButton.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Acts only on key release, so a press fires once, and returns true to consume it.
                if ((KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_DPAD_CENTER == keyCode) && event.getAction() == KeyEvent.ACTION_UP)
                {
                    leftArrowAction();
                    return true;
                }
                return false;
            }
        });
        mContentView.findViewById(R.id.left_arrow)
                    .setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            leftArrowAction();
                        }
                    });

        View rightButton = mContentView.findViewById(R.id.right_arrow_btn);
        if (cp.useGrayNavIcons())
        {
            rightButton.setBackgroundResource(R.drawable.menu_btn_gray);
        }
        rightButton.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if ((KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_DPAD_CENTER == keyCode) && event.getAction() == KeyEvent.ACTION_UP)
                {
                    rightArrowAction();
                    return true;
                }
                return false;
            }
        });

        mContentView.findViewById(R.id.right_arrow)
                    .setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            rightArrowAction();
                        }
                    });

        // The bottom area appears only in a popup, and only when the grid is not already on the
        // current month.
        if ((minicalPopupWindow != null) && (mBottomArea != null))
        {
            if (showingCurrentMonth)
            {
                mBottomArea.setVisibility(View.GONE);
            }
            else
            {
                mBottomArea.setVisibility(View.VISIBLE);
            }
        }
    }

    private void leftArrowAction()
    {
        // The step is taken from the shown month, not from the selected day.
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

    private void initializeDate(TextView tv, int day, final int offset, boolean isToday, boolean isSelected, boolean inDisplayedMonth)
    {
        tv.setText(String.valueOf(day));

        // The selected cell is disabled as its visual marker and remembered so a later tap can
        // enable it again.
        if (isSelected)
        {
            mActiveDayTextView = tv;
            tv.setEnabled(false);
        }
        else
        {
            tv.setEnabled(true);
        }

        if (isToday)
        {
            CobrandProvider cobrandProvider = CobrandProvider.getInstance(mActivity.getActivity());
            tv.setTextColor(cobrandProvider.getTodayTextColor());
        }
        else if (inDisplayedMonth)
        {
            tv.setTextColor(mActivity.getActivity().getResources().getColor(R.color.text_default));
        }
        else
        {
            tv.setTextColor(mActivity.getActivity().getResources().getColor(R.color.text_minical_othermonth));
        }

        tv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The previous marker is enabled again before the new date is reported.
                if (mActiveDayTextView != null)
                {
                    mActiveDayTextView.setEnabled(true);
                }

                Date selected = DateUtils.getDatePlusDays(mMonthBegin, offset);
                mActivity.setActiveDate(selected);

                if (minicalPopupWindow != null)
                {
                    minicalPopupWindow.delayedDismiss();
                }

                AnalyticsUtils.trackEvent(mActivity.getActivity(), "Cal Minical Nav");
            }
        });
    }

    /**
     * Receives chosen dates, and supplies the activity used for inflation, resources, cobrand
     * settings and analytics.
     */
    public interface MiniCalDatePicker
    {
        public void setActiveDate(Date date);

        public CoziBaseActivity getActivity();
    }
}
