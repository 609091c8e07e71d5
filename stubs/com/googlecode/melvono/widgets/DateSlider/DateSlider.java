/*
 * Stand-in for DateSlider of the DateSlider library (com.googlecode.melvono.widgets.DateSlider),
 * outside code that no registry serves; CoziDateSlider extends it. A small date-chooser dialog
 * written from its callers only: month, day and year each step with +/- buttons, an optional
 * "year unknown" box, OK reports the date through OnDateSetListener, Cancel just closes.
 * Its layout (passed in by CoziDateSlider) holds dateSliderTitleText, dateSliderContainer (the
 * controls are added into it), dateSliderOkButton and dateSliderCancelButton.
 */
package com.googlecode.melvono.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrazo.android.R;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Keeps the chosen day in mYear, mMonth and mDay, starting from a copy of the given time. Every
 * change, whether from setTime, a +/- step or the year-unknown box, is passed through keepValid
 * and then updateViews. updateViews returns at once until onCreate has built the title and column
 * views, so setTime may be called before the dialog is shown.
 */
public class DateSlider extends Dialog {

    public interface OnDateSetListener {
        void onDateSet(DateSlider view, Calendar selectedDate);
    }

    private static final String YEAR_UNKNOWN_LABEL = "Year unknown";

    private final int mLayoutId;
    private final OnDateSetListener mListener;
    private final Calendar mMinTime;
    private final Calendar mMaxTime;
    private final boolean mAllowYearAgnostic;

    /** Holds the time of day and zone the chosen date is reported with. */
    private Calendar mTime;
    private int mYear;
    private int mMonth;
    private int mDay;
    private boolean mYearUnknown;

    private TextView mTitleText;
    private TextView mMonthText;
    private TextView mDayText;
    private TextView mYearText;
    private Button mYearUp;
    private Button mYearDown;
    private CheckBox mYearUnknownBox;

    public DateSlider(Context context, int layoutId, OnDateSetListener listener, Calendar initialTime,
            Calendar minTime, Calendar maxTime) {
        this(context, layoutId, listener, initialTime, minTime, maxTime, false, false);
    }

    public DateSlider(Context context, int layoutId, OnDateSetListener listener, Calendar initialTime,
            Calendar minTime, Calendar maxTime, boolean allowYearAgnostic, boolean useYearAgnostic) {
        super(context);
        mLayoutId = layoutId;
        mListener = listener;
        mMinTime = minTime;
        mMaxTime = maxTime;
        mAllowYearAgnostic = allowYearAgnostic;
        setTime(initialTime == null ? Calendar.getInstance() : initialTime, useYearAgnostic);
    }

    /**
     * Shows the given date. yearUnknown is kept only where the dialog allows an unknown year.
     */
    public void setTime(Calendar time, boolean yearUnknown) {
        mTime = (Calendar) time.clone();
        mYear = time.get(Calendar.YEAR);
        mMonth = time.get(Calendar.MONTH);
        mDay = time.get(Calendar.DAY_OF_MONTH);
        mYearUnknown = yearUnknown && mAllowYearAgnostic;
        keepValid();
        updateViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(mLayoutId);

        mTitleText = (TextView) findViewById(R.id.dateSliderTitleText);
        ViewGroup container = (ViewGroup) findViewById(R.id.dateSliderContainer);

        LinearLayout columns = new LinearLayout(getContext());
        columns.setOrientation(LinearLayout.HORIZONTAL);
        mMonthText = addColumn(columns, Calendar.MONTH).value;
        mDayText = addColumn(columns, Calendar.DAY_OF_MONTH).value;
        Column year = addColumn(columns, Calendar.YEAR);
        mYearText = year.value;
        mYearUp = year.up;
        mYearDown = year.down;
        container.addView(columns, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        if (mAllowYearAgnostic) {
            mYearUnknownBox = new CheckBox(getContext());
            mYearUnknownBox.setText(YEAR_UNKNOWN_LABEL);
            mYearUnknownBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mYearUnknown != isChecked) {
                        mYearUnknown = isChecked;
                        keepValid();
                        updateViews();
                    }
                }
            });
            container.addView(mYearUnknownBox);
        }

        findViewById(R.id.dateSliderOkButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDateSet(DateSlider.this, getTime());
                }
                dismiss();
            }
        });
        findViewById(R.id.dateSliderCancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        updateViews();
    }

    /**
     * The chosen date. With the year unknown, its year is the first leap year after next year, so
     * that a caller can tell it from any real year and February 29 survives.
     */
    private Calendar getTime() {
        Calendar result = (Calendar) mTime.clone();
        int year = mYear;
        if (mYearUnknown) {
            year = Calendar.getInstance().get(Calendar.YEAR) + 2;
            while (!new GregorianCalendar().isLeapYear(year)) {
                year++;
            }
        }
        result.set(year, mMonth, mDay);
        return result;
    }

    private static class Column {
        Button up;
        TextView value;
        Button down;
    }

    private Column addColumn(LinearLayout columns, final int field) {
        Column column = new Column();
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        column.up = new Button(getContext());
        column.up.setText("+");
        column.up.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                step(field, 1);
            }
        });
        column.value = new TextView(getContext());
        column.value.setGravity(Gravity.CENTER);
        column.value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        column.down = new Button(getContext());
        column.down.setText("\u2212");
        column.down.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                step(field, -1);
            }
        });

        layout.addView(column.up);
        layout.addView(column.value);
        layout.addView(column.down);
        columns.addView(layout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return column;
    }

    /**
     * Moves one field by delta. Day and month wrap around within their range, as a spinner does;
     * the year only moves while it is known.
     */
    private void step(int field, int delta) {
        if (field == Calendar.DAY_OF_MONTH) {
            int days = daysInMonth();
            mDay = (mDay - 1 + delta + days) % days + 1;
        } else if (field == Calendar.MONTH) {
            mMonth = (mMonth + delta + 12) % 12;
        } else if (!mYearUnknown) {
            mYear += delta;
        }
        keepValid();
        updateViews();
    }

    /** An unknown year allows every day of the year, February 29 included. */
    private int daysInMonth() {
        Calendar c = new GregorianCalendar(mYearUnknown ? 2000 : mYear, mMonth, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** Keeps the day inside its month and a known date inside the allowed range. */
    private void keepValid() {
        mDay = Math.min(mDay, daysInMonth());
        if (!mYearUnknown) {
            if (mMinTime != null && dayKey(mYear, mMonth, mDay) < dayKey(mMinTime)) {
                setDay(mMinTime);
            } else if (mMaxTime != null && dayKey(mYear, mMonth, mDay) > dayKey(mMaxTime)) {
                setDay(mMaxTime);
            }
        }
    }

    private void setDay(Calendar c) {
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
    }

    private static int dayKey(int year, int month, int day) {
        return (year * 100 + month) * 100 + day;
    }

    private static int dayKey(Calendar c) {
        return dayKey(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    private void updateViews() {
        if (mTitleText == null) {
            return;
        }
        Calendar shown = new GregorianCalendar(mYearUnknown ? 2000 : mYear, mMonth, mDay);
        DateFormat format = mYearUnknown ? new SimpleDateFormat("MMMM d")
                : DateFormat.getDateInstance(DateFormat.LONG);
        mTitleText.setText(format.format(shown.getTime()));
        mMonthText.setText(DateFormatSymbols.getInstance().getShortMonths()[mMonth]);
        mDayText.setText(String.valueOf(mDay));
        mYearText.setText(mYearUnknown ? "\u2014" : String.valueOf(mYear));
        mYearUp.setEnabled(!mYearUnknown);
        mYearDown.setEnabled(!mYearUnknown);
        if (mYearUnknownBox != null) {
            mYearUnknownBox.setChecked(mYearUnknown);
        }
    }
}
