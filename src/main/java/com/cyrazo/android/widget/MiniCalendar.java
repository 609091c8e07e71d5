/*
 * Builds a month-grid calendar inside a given container. The constructor inflates the layout,
 * fills the weekday headings and wires the bottom button; setMonthWithStartOfMonth then fills each
 * day cell, the month title and the arrow listeners. The grid also shows the trailing days of the
 * prior month and the leading days of the next, and rows after the next month begins are hidden.
 * Tapping a day or the title reports a date to the MiniCalDatePicker and dismisses the popup if
 * there is one. The fill pass and the click listeners share mMonthBegin and mActiveDayTextView.
 */
package com.cyrazo.android.widget;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.activity.CoziBaseActivity;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.AnalyticsUtils;
import com.cyrazo.android.util.DateUtils;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MiniCalendar {
    private MiniCalDatePicker mActivity;    

    /**
     * Shared by all instances and built with the default locale; the full pattern is used for
     * other years, and the month-only pattern for the current year.
     */
    private static final DateFormat sMinicalDf = new SimpleDateFormat("MMMM yyyy");
    private static final DateFormat sMinicalSameYearDf = new SimpleDateFormat("MMMM");


    private ViewGroup mContentView;
    private TableLayout mTable;
    private View mBottomArea;

    /**
     * First day of the displayed month; it stays null until a month is set. Day taps and arrows
     * add their offsets to it.
     */
    private Date mMonthBegin;
    /**
     * The highlighted date; it is marked only while the grid shows its month.
     */
    private Date mActiveDay = null;
    /**
     * The cell last drawn as selected, so that a later tap can enable it again.
     */
    private TextView mActiveDayTextView = null;
    
    private CoziPopupWindow minicalPopupWindow;
    
    /**
     * When true, the arrows hand the new month to the picker; when false, they only redraw this
     * grid.
     */
    private boolean mNextPrevNavigatesActivity = true;

    /**
     * The host: supplies the activity for inflating, resources and analytics, and receives each
     * chosen date.
     */
    public interface MiniCalDatePicker {
        public CoziBaseActivity getActivity();
        public void setActiveDate(Date date);
    }

    public MiniCalendar(MiniCalDatePicker activity, ViewGroup contentView, CoziPopupWindow minicalPopupWindow) {
        mActivity = activity;
        mContentView = contentView;
        this.minicalPopupWindow = minicalPopupWindow;

        // With attachToRoot set to true, the inflated children join mContentView, which is why
        // every later findViewById searches there.
        mActivity.getActivity().getLayoutInflater().inflate(R.layout.minical_content, mContentView, true);
        mTable = (TableLayout)mContentView.findViewById(R.id.minical);
        mBottomArea = mContentView.findViewById(R.id.minical_bottom);

        // Headings are written only once here; the month fill skips the first two table rows.
        setupDayHeadings();
        
        
        Button bottomButton = (Button)mContentView.findViewById(R.id.minical_bottom_button);
        if (bottomButton != null) {
        	if (CobrandProvider.getInstance(mActivity.getActivity()).useGrayNavIcons()) {
        		ActivityUtils.makeButtonGray(bottomButton);
        	}
        	
            bottomButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    bottomButtonClicked();
                    
                }
            });

            // With a popup, the bottom button jumps back to today; without one, the whole bottom
            // area is hidden, and the month fill never shows it again.
            if (minicalPopupWindow != null) {
                bottomButton.setText(mActivity.getActivity().getString(R.string.button_today_minical));
            } else {
                mBottomArea.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The three-argument constructor leaves the grid empty and mMonthBegin null; this one fills it
     * right away for the month containing inMonth.
     */
    public MiniCalendar(MiniCalDatePicker activity, ViewGroup contentView, CoziPopupWindow minicalPopupWindow, Date inMonth) {
        this(activity, contentView, minicalPopupWindow);
        setMonth(inMonth);
    }

    public MiniCalendar(MiniCalDatePicker activity, ViewGroup contentView, CoziPopupWindow minicalPopupWindow, Date inMonth, Date selectedDate) {
        this(activity, contentView, minicalPopupWindow);
        // Set before setMonth so that the first fill can already mark the selected day.
        mActiveDay = selectedDate;
        setMonth(inMonth);
    }
    
    public Date getCurrentMonthStart() {
        return mMonthBegin;
    }
    
    public void setNextPrevNavigatesActivity(boolean doesNavigate) {
        mNextPrevNavigatesActivity = doesNavigate;
    }
    
    /**
     * Only acts when there is a popup; without one, the bottom area is hidden anyway.
     */
    private void bottomButtonClicked() {
        if (minicalPopupWindow != null) {
            setMonth(DateUtils.truncateToMonth(DateUtils.getToday()));
        }
    }

    private void setupDayHeadings() {
        // getShortWeekdays uses the default locale and is indexed from 1 (Sunday), with index 0
        // unused; hence the i + 1, and the heading row starts on Sunday.
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        TableRow tr = (TableRow)mTable.findViewById(R.id.mini_cal_day_headings);
        for (int i = 0; i < tr.getChildCount(); i++) {
            TextView tv = (TextView)tr.getChildAt(i);
            tv.setText(weekdays[i + 1].toUpperCase());
        }
    }

    /**
     * With changeView set to false, the day is only recorded; its highlight appears at the next
     * fill.
     */
    public void setActiveDay(Date day, boolean changeView) {
        mActiveDay = day;
        if (changeView)
            setMonth(day);
    }

    /**
     * Accepts any date in the month and truncates it to the first day.
     */
    public void setMonth(Date date) {
        setMonthWithStartOfMonth(DateUtils.truncateToMonth(date));
    }

    /**
     * displayMonth must be the first day of a month: the cell offsets are added to it, and it is
     * compared with truncated months.
     */
    public void setMonthWithStartOfMonth(Date displayMonth) {
        mMonthBegin = displayMonth;
        Date today = DateUtils.getToday();
        Date todayMonth = DateUtils.truncateToMonth(today);
        Date priorMonth = DateUtils.getDatePlusMonths(mMonthBegin, -1);
        boolean showingCurrentMonth = displayMonth.equals(todayMonth);
        int currentDayOfMonth = DateUtils.getDayOfMonth(today);
        int selectedDayOfMonth = -1;
        boolean showingSelectedDayMonth = false;
        if (mActiveDay != null) {
            selectedDayOfMonth = DateUtils.getDayOfMonth(mActiveDay);
            showingSelectedDayMonth = displayMonth.equals(DateUtils.truncateToMonth(mActiveDay));
        }

        int daysInMonth = DateUtils.getDaysInMonth(displayMonth);
        int daysInPriorMonth = DateUtils.getDaysInMonth(priorMonth);
        int dayOfWeek = DateUtils.getDayOfWeek(displayMonth) - 1; // 0 == Sunday, 1 == Monday, etc
        // The offset counts days from the first of the month, and negative values are prior-month
        // cells. Example: if the month starts on a Wednesday, dayOfWeek is 3, so the first three
        // cells get offsets -3, -2 and -1.
        int monthStartOffset = -dayOfWeek;

        CobrandProvider cp = CobrandProvider.getInstance(mActivity.getActivity());

        boolean finishedLayout = false;
        // start at the third row..we don't want to change the days of the week headings
        for (int i = 2; i < mTable.getChildCount() ; i++) {
            TableRow tr = (TableRow)mTable.getChildAt(i);

            // Visibility is decided before the row's cells are filled, so the row in which the
            // next month begins stays visible and only the rows after it are hidden.
            tr.setVisibility(finishedLayout?View.GONE:View.VISIBLE);

            for (int j = 0; j < tr.getChildCount(); j++) {
                TextView tv = (TextView)tr.getChildAt(j);

                if (cp.useGrayNavIcons()) {
                	tv.setBackgroundResource(R.drawable.menu_btn_gray);
                }
                
                // One-based day number for the current offset; the two branches below remap it for
                // cells outside the month.
                int dayOfMonth = monthStartOffset + 1;

                boolean isSelected = false;
                boolean isToday = false;
                boolean isDisplayMonth = false;

                // Example: offset -1 gives 0, plus a 31-day prior month, which makes 31.
                if (monthStartOffset < 0) {
                    dayOfMonth = dayOfMonth + daysInPriorMonth;
                }
                else if (monthStartOffset >= daysInMonth) {
                    // Stop at the beginning of the following month
                    finishedLayout = true;
                    // Example: in a 30-day month, offset 30 gives 31 - 30 = 1, the first day of
                    // the next month.
                    dayOfMonth = dayOfMonth - daysInMonth;
                }
                else {
                    isDisplayMonth = true;
                    // Today and the selection are marked only on cells of the displayed month,
                    // never on cells from the prior or next month.
                    if (showingCurrentMonth && dayOfMonth == currentDayOfMonth) {
                        isToday = true;
                    }
                    else {
                        isToday = false;
                    }
                    if (showingSelectedDayMonth && dayOfMonth == selectedDayOfMonth) {
                        isSelected = true;
                    }
                    else {
                        isSelected = false;
                    }
                }
                
                // Each cell keeps its own offset, so tapping a cell from the prior or next month
                // still selects that real date.
                initializeDate (tv, dayOfMonth, monthStartOffset, isToday, isSelected, isDisplayMonth);
                monthStartOffset++;
            }
        }

        TextView monthView = (TextView)mContentView.findViewById(R.id.month);
        // The year is omitted when the displayed month is in the current year.
        if (DateUtils.isCurrentYear(displayMonth)) {
            monthView.setText(sMinicalSameYearDf.format(displayMonth));
        }
        else {
            monthView.setText(sMinicalDf.format(displayMonth));
        }
        

        // All listeners are set again on each fill and replace the earlier ones; tapping the title
        // selects the first day of the displayed month.
        monthView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                mActivity.setActiveDate(mMonthBegin);
                if (minicalPopupWindow != null) {
                    minicalPopupWindow.delayedDismiss();
                }
                AnalyticsUtils.trackEvent(mActivity.getActivity(), "Cal Minical Nav");
            }
        });


     	final View leftArrow = mContentView.findViewById(R.id.left_arrow_btn);
     	if (cp.useGrayNavIcons()) {
     		leftArrow.setBackgroundResource(R.drawable.menu_btn_gray);
     	}

        // The key listener sits on the button view, while clicks go to a separate arrow view;
        // Enter or D-pad center acts on key-up only.
        leftArrow.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode ||
                     KeyEvent.KEYCODE_DPAD_CENTER == keyCode) &&
                     event.getAction() == KeyEvent.ACTION_UP) {
                    leftArrowAction();
                    return true;
                }
                return false;
            }
        });

        mContentView.findViewById(R.id.left_arrow)
        		.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	leftArrowAction();
            }
        });


     	final View rightArrow = mContentView.findViewById(R.id.right_arrow_btn);

     	if (cp.useGrayNavIcons()) {
     		rightArrow.setBackgroundResource(R.drawable.menu_btn_gray);
     	}

        rightArrow.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode ||
                     KeyEvent.KEYCODE_DPAD_CENTER == keyCode) &&
                     event.getAction() == KeyEvent.ACTION_UP) {
                	rightArrowAction();
                    return true;
                }
                return false;
            }
        });

        mContentView.findViewById(R.id.right_arrow)
        		.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rightArrowAction();
            }
        });

        // The today button is hidden when the current month is already shown.
        if (minicalPopupWindow != null && mBottomArea != null) {
            if (showingCurrentMonth) {
                mBottomArea.setVisibility(View.GONE);
            }
            else {
                mBottomArea.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Needs an earlier fill, because it steps from mMonthBegin.
     */
    private void leftArrowAction() {
        Date prev = DateUtils.getDatePlusMonths(mMonthBegin, -1);
        if(mNextPrevNavigatesActivity) {
        	mActivity.setActiveDate(prev);
        } else {
        	setMonth(prev);
        }
    }

    private void rightArrowAction() {
        Date next = DateUtils.getDatePlusMonths(mMonthBegin, 1);
		    if(mNextPrevNavigatesActivity) {
					mActivity.setActiveDate(next);
		    } else {
					setMonth(next);
		    }
    }


    /**
     * A selected cell is disabled and remembered, and every other cell is enabled. For text color,
     * today's color wins over the others, then the displayed-month color, then the other-month
     * color.
     */
    private void  initializeDate (TextView tv, int dayOfMonth, final int offset, boolean isToday, boolean isSelected, boolean isDisplayMonth) {
        
    	tv.setText(String.valueOf(dayOfMonth));
        if (!isSelected) {
            tv.setEnabled(true);
        }
        else {
            mActiveDayTextView = tv;
            tv.setEnabled(false);
        }

                    
        int color;
        if (isToday) {
            CobrandProvider cobrandProvider = CobrandProvider.getInstance(mActivity.getActivity());
            color = cobrandProvider.getTodayTextColor();
            tv.setTextColor(color);
        } 
	else {
            if (isDisplayMonth) {

                tv.setTextColor(mActivity.getActivity().getResources().getColor(R.color.text_default));
            }
            else {
                tv.setTextColor(mActivity.getActivity().getResources().getColor(R.color.text_minical_othermonth));
            }
        }

        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Enables the previously selected cell before reporting the tap; the new choice is
                // disabled only when the grid is filled again.
                if (mActiveDayTextView != null) {                        
                    mActiveDayTextView.setEnabled(true);
                }
  
                // The captured offset added to the current month start; e.g. offset -2 is two days
                // before the first of the month.
                Date selected = DateUtils.getDatePlusDays(mMonthBegin, offset);
                mActivity.setActiveDate(selected);
                if (minicalPopupWindow != null) {
                    minicalPopupWindow.delayedDismiss();
                }
                AnalyticsUtils.trackEvent(mActivity.getActivity(), "Cal Minical Nav");
            }
        }); 
    }

    public void setActiveRange(Date startDate, Date endDate) {
        
    }
}
