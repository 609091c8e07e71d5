/*
 * Builds a month grid for picking a date inside a given container, either embedded or hosted in a
 * popup window. The constructors only inflate the layout and write the weekday headings.
 * setMonthWithStartOfMonth does the rendering: day cells, month title and arrow handlers, so a
 * grid appears once setMonth runs, directly or through a date-taking constructor. Taps on days,
 * the title or the arrows report back through MiniCalDatePicker.setActiveDate. With a popup
 * present, day and title taps also dismiss it. All handlers share the remembered active day and
 * the month start.
 */
package com.cyrazo.androidsony.widget;

import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.activity.CoziBaseActivity;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.AnalyticsUtils;
import com.cyrazo.androidsony.util.DateUtils;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MiniCalendar {
	private Date mMonthBegin;
	/**
	 * The day drawn as the current selection. It is only matched while its own month is on screen.
	 */
	private Date mActiveDay = null;
	/**
	 * The last cell marked as selected, re-enabled when another day is tapped.
	 */
	private TextView mActiveDayTextView = null;
	private static final DateFormat sMinicalDf;
	private static final DateFormat sMinicalSameYearDf;
	/**
	 * When null the calendar is embedded: the bottom area is hidden and taps dismiss nothing.
	 */
	private CoziPopupWindow minicalPopupWindow;
    private ViewGroup mContentView;
    private TableLayout mTable;
    private MiniCalDatePicker mActivity;
    private View mBottomArea;
    /**
     * True makes the arrows ask the host to change date; false pages only this grid.
     */
    private boolean mNextPrevNavigatesActivity = true;

    /**
     * Host callback. getActivity supplies the inflater, strings, colors and cobrand settings, and
     * setActiveDate receives every date picked here.
     */
    public interface MiniCalDatePicker {
    	public CoziBaseActivity getActivity();
    	public void setActiveDate(Date date);
    }

    static {
        // Four M letters give the full month name.
        sMinicalDf = new SimpleDateFormat("MMMM yyyy");
        // Title format for months in the current year, where the year is left out.
        sMinicalSameYearDf = new SimpleDateFormat("MMMM");
    }

    public MiniCalendar(MiniCalDatePicker activity, ViewGroup contentView, CoziPopupWindow window){
    	mActivity = activity;
	    mContentView = contentView;
	    minicalPopupWindow = window;

	    // Inflates into the container first, because the lookups below and setupDayHeadings need
	    // the attached views.
	    mActivity.getActivity().getLayoutInflater().inflate(R.layout.minical_content, mContentView, true);
	    mTable = (TableLayout)mContentView.findViewById(R.id.minical);
	    mBottomArea = mContentView.findViewById(R.id.minical_bottom);
	    setupDayHeadings();
        
	    Button bottomButton = (Button)mContentView.findViewById(R.id.minical_bottom_button);
        if(bottomButton != null) {
        	if (CobrandProvider.getInstance(mActivity.getActivity()).useGrayNavIcons())
            {
            	ActivityUtils.makeButtonGray(bottomButton);
            }
            bottomButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					bottomButtonClicked();
				}
            });

            if (minicalPopupWindow != null) // if there isn't a parent window, we're not showing the popup
	        {
            	bottomButton.setText(mActivity.getActivity().getString(R.string.button_today_minical));
	        }
	        else
	        {
	        	mBottomArea.setVisibility(View.GONE);
	        }
        }
    }
    
    /**
     * Renders at once for the month containing initDate, with no day marked as selected.
     */
    public MiniCalendar(MiniCalDatePicker activity, ViewGroup contentView, CoziPopupWindow window, Date initDate){
	    this(activity, contentView, window);
	    setMonth(initDate);
    }
    
    public MiniCalendar(MiniCalDatePicker activity, ViewGroup contentView, CoziPopupWindow window, Date initDate, Date activeDay){
	    this(activity, contentView, window);
	    // Set before setMonth so the first render already marks this day.
	    mActiveDay = activeDay;
	    setMonth(initDate);
    }

    public Date getCurrentMonthStart() {
    	return mMonthBegin;
    }
    
    // by default the arrows call out to the container to do the nav; set false to only page the minical itself
    public void setNextPrevNavigatesActivity(boolean doesNavigate) {
    	mNextPrevNavigatesActivity = doesNavigate;
    }
    
    private void bottomButtonClicked()
    {
    	// Without a popup the bottom area is hidden. So this acts only in popup mode, where it
    	// pages to today's month.
    	if (minicalPopupWindow != null)
    	{
    		setMonth(DateUtils.truncateToMonth(DateUtils.getToday()));
    	}
    }
    
    private void setupDayHeadings(){
    	// DateFormatSymbols short weekdays run from index 1 for Sunday to 7 for Saturday, with
    	// index 0 empty, hence i + 1; the heading row starts on Sunday.
    	String[] weekdays = new DateFormatSymbols().getShortWeekdays();
    	TableRow tr = (TableRow)mTable.findViewById(R.id.mini_cal_day_headings);
    	for(int i = 0; i < tr.getChildCount();i++){
    		TextView tv = (TextView)tr.getChildAt(i);
    		tv.setText(weekdays[i + 1].toUpperCase());
    	}
    }

    public void setActiveDay (Date date, boolean setMonth)
    {
    	mActiveDay = date;
    	// With setMonth false the date is only stored and shows on the next render.
    	if (setMonth)
    		setMonth(date);
    }
    
    // If the minical needs to know about an arbitrary range of dates in which it should be able to have an active day, implement this
    // and return which days in which month should be active on which months
    public void setActiveRange (Date startDate, Date endDate)
    {
    	
    }
    
    public void setMonth(Date date){
	    // Truncating first lets any date within the month be passed.
	    setMonthWithStartOfMonth(DateUtils.truncateToMonth(date));
	}
	
	/**
	 * Callers must pass a month start. The today, selection and title checks compare it with
	 * truncated dates, and every cell's date is an offset from it.
	 */
	public void setMonthWithStartOfMonth(Date displayMonth){
        mMonthBegin = displayMonth;
        
        
        Date today = DateUtils.getToday();
        Date todayMonth = DateUtils.truncateToMonth(today);
        Date priorMonth = DateUtils.getDatePlusMonths(mMonthBegin, -1);

        boolean showingCurrentMonth = displayMonth.equals(todayMonth);
        int currentDayOfMonth = DateUtils.getDayOfMonth(today);
		int selectedDayOfMonth = -1;
		// With no active day this stays false, so no cell is marked selected.
		boolean showingSelectedDayMonth = false;
		if (mActiveDay != null)
		{
			selectedDayOfMonth = DateUtils.getDayOfMonth(mActiveDay);
			showingSelectedDayMonth = displayMonth.equals(DateUtils.truncateToMonth(mActiveDay));
		}
        
        int daysInMonth = DateUtils.getDaysInMonth(displayMonth);
		int daysInPriorMonth = DateUtils.getDaysInMonth(priorMonth);
        // The number of leading cells before day 1, treating getDayOfWeek as 1-based. For example,
        // a value of 4 gives 3 cells filled from the prior month.
        int dayOfWeek =  DateUtils.getDayOfWeek(displayMonth) - 1;

        // Each cell's offset from the 1st: negative for prior-month days, 0 for day 1, and at
        // least daysInMonth for next-month days.
        int monthStartOffset = -dayOfWeek;
        CobrandProvider cp = CobrandProvider.getInstance(mActivity.getActivity());
        boolean finishedLayout = false;

        // Rows 0 and 1 are skipped; day cells start at child 2. Once a cell falls past the month
        // end, every row begun after that is hidden.
        for(int i = 2; i < mTable.getChildCount(); i++){
        	TableRow tr = (TableRow)mTable.getChildAt(i);
        	tr.setVisibility(finishedLayout ? View.GONE : View.VISIBLE);
        	for(int j = 0; j < tr.getChildCount(); j++){
        		TextView tv = (TextView)tr.getChildAt(j);
        		if (cp.useGrayNavIcons())
        		{
        			tv.setBackgroundResource(R.drawable.menu_btn_gray);
        		}
        		
        		int dayOfMonth = 1 + monthStartOffset;
        		boolean isSelected = false;
        		boolean isToday = false;
        		boolean isDisplayMonth = false;
        		// Example: with a prior month of 30 days, offset -3 gives 1 - 3 + 30 = 28, then 29
        		// and 30 come before day 1.
        		if(monthStartOffset < 0){
        			// from prior month
        			dayOfMonth += daysInPriorMonth;
        		}
        		else if(monthStartOffset >= daysInMonth){
        			finishedLayout = true;
        			// For example, in a 31-day month offset 31 gives 32 - 31 = 1, the 1st of the
        			// next month.
        			dayOfMonth -= daysInMonth;
        		}else{
        			isDisplayMonth = true;
        			if(showingCurrentMonth && dayOfMonth == currentDayOfMonth){
        				isToday = true;
        			}else{
        				isToday = false;
        			}
        			
        			if(showingSelectedDayMonth && dayOfMonth == selectedDayOfMonth)
    				{
    					isSelected = true;
    				}
    				else
    				{
    					isSelected = false;
    				}
        		}	
        		// The cell's click listener turns the offset, not the shown number, back into a
        		// date.
        		initializeDate((TextView)tv, dayOfMonth, monthStartOffset, isToday, isSelected, isDisplayMonth);
        		monthStartOffset++;
        	}
        }
        
        TextView monthView = (TextView)mContentView.findViewById(R.id.month);
        if(DateUtils.isCurrentYear(displayMonth))
        	monthView.setText(sMinicalSameYearDf.format(displayMonth));
        else
        	monthView.setText(sMinicalDf.format(displayMonth));
        // Listeners are replaced on every render and read mMonthBegin when fired. A title tap
        // picks the 1st of the month on screen.
        monthView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
            	mActivity.setActiveDate(mMonthBegin);
            	if (minicalPopupWindow != null)
            	{
	               	minicalPopupWindow.delayedDismiss();
            	}
        		AnalyticsUtils.trackEvent(mActivity.getActivity(), "Cal Minical Nav");
            }
        });
        
        View leftArrow = mContentView.findViewById(R.id.left_arrow_btn);
        if(cp.useGrayNavIcons())
        	leftArrow.setBackgroundResource(R.drawable.menu_btn_gray);
        // For the D-pad or keyboard, only the key-up of center or Enter pages back. Other keys
        // return false so their default handling still runs.
        leftArrow.setOnKeyListener(new OnKeyListener()
        {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = true;
				if ((KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode) && event.getAction() == KeyEvent.ACTION_UP)
				{
					leftArrowAction();
				}
				else
					handled = false;
				return handled;
			}
        });
        ((View)mContentView.findViewById(R.id.left_arrow)).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
            	leftArrowAction();
            }
        });
        
        View rightArrow = mContentView.findViewById(R.id.right_arrow_btn);
        if(cp.useGrayNavIcons())
        	rightArrow.setBackgroundResource(R.drawable.menu_btn_gray);
        // Mirrors the left arrow, one month forward.
        rightArrow.setOnKeyListener(new OnKeyListener()
        {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = true;
				if ((KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode) && event.getAction() == KeyEvent.ACTION_UP)
				{
					rightArrowAction();
				}
				else
					handled = false;
				return handled;
			}
        });
        ((View)mContentView.findViewById(R.id.right_arrow)).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
            	rightArrowAction();
            }
        });
        
        // In popup mode the Today button is hidden while the current month is already shown.
        if (minicalPopupWindow != null && mBottomArea != null)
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
    	Date prev = DateUtils.getDatePlusMonths(mMonthBegin, -1);
    	// Either hands the new month start to the host or re-renders only this grid.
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
    
    private void initializeDate(TextView tv, int dayOfMonth, final int offset, final boolean isToday, boolean isSelected, boolean isDisplayMonth){
    	tv.setText(String.valueOf(dayOfMonth));
    	// The selected cell is disabled and remembered so a later tap can re-enable it. Every
    	// other cell is enabled again, since the same cells are reused across renders.
    	if (isSelected)
    	{
    		mActiveDayTextView = tv;
    		tv.setEnabled(false);
    	}
    	else
    	{
    		tv.setEnabled(true);
    	}

		// Today's color wins over the month colors; prior-month and next-month days get the
		// other-month color.
		if (isToday){
	        CobrandProvider cobrandProvider = CobrandProvider.getInstance(mActivity.getActivity());
	        tv.setTextColor(cobrandProvider.getTodayTextColor());
	    }
	    else if (isDisplayMonth)	{
	    	tv.setTextColor(mActivity.getActivity().getResources().getColor(R.color.text_default));
	    }
	    else{
	    	tv.setTextColor(mActivity.getActivity().getResources().getColor(R.color.text_minical_othermonth));
	    }

        tv.setOnClickListener(new OnClickListener(){
        	
            @Override
            public void onClick(View v) {
            	if (mActiveDayTextView != null)
            		mActiveDayTextView.setEnabled(true);
            	// For example, offset -3 gives three days before the 1st, so tapping a prior-month
            	// cell picks that day in the prior month.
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
}
