/*
 * Edits the single day on which an item happens, using a MiniCalendar placed in a picker container
 * when the happens button is tapped. The chosen day is kept in mHappensDay and written to the
 * item's start day, along with mSelectedDay as its selected date, only when closeEdit saves;
 * cancel reloads it from the item. The display views show only for a repeating item whose happens
 * day is set, and recurrence events switch that visibility and relabel the row.
 */
package com.cyrazo.android.widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.activity.CoziBaseActivity;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.util.ActivityUtils.TextViewList;
import com.cyrazo.android.util.DateUtils;

import java.util.Date;

public class EditHappensDialog extends EditCalendarItemDialog implements EditRecurrenceDialog.OnRepeatsCheckedListener,
                                                                         EditRecurrenceDialog.OnRecurrenceEditListener
{
    private static final String STATE_HAPPENS_DAY = "happensDay";
    /**
     * Both days are saved as epoch milliseconds, so both must be non-null; mSelectedDay is set
     * only by setupSelectedDay or a restore.
     */
    private static final String STATE_SELECTED_DAY = "stateSelectedDay";

    /**
     * Groups the editor button with the read-only display view so one setText call updates both.
     */
    private TextViewList mHappensDate;
    /**
     * The label exists both in the editor and in the display views; onRecurrenceEdit rewrites
     * both.
     */
    private TextViewList mHappensLabel;
    private TextView mHappensButton;
    private Date mHappensDay;
    private Date mSelectedDay;

    private ViewGroup mPickerContainer;

    /**
     * Null until the happens button is first tapped.
     */
    private MiniCalendar mStartDayCal = null;

    public EditHappensDialog(Activity activity, int dialogId, ScrollView scrollView,
                             RelativeLayout displayViews, CalendarItem item)
    {
        super(activity, dialogId, R.layout.edit_calendaritem_happens, scrollView, displayViews, item);
    }

    protected void setupViews(int layoutId)
    {
        super.setupViews(layoutId);

        mHappensButton = (TextView) findViewById(R.id.happens_button);
        mHappensDate = new TextViewList();
        mHappensDate.addStyledTextView(mHappensButton);
        mHappensDate.addTextView(findDisplayViewById(R.id.view_happens));

        mPickerContainer = (ViewGroup) findViewById(R.id.picker);

        mHappensLabel = new TextViewList();
        mHappensLabel.addTextView(findViewById(R.id.label_happens));
        mHappensLabel.addTextView(findDisplayViewById(R.id.label_happens));
    }

    @Override
    public Bundle onSaveInstanceState()
    {
        Bundle ret = super.onSaveInstanceState();

        ret.putLong(STATE_HAPPENS_DAY, mHappensDay.getTime());
        ret.putLong(STATE_SELECTED_DAY, mSelectedDay.getTime());

        return ret;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        mHappensDay = new Date(savedInstanceState.getLong(STATE_HAPPENS_DAY));
        mSelectedDay = new Date(savedInstanceState.getLong(STATE_SELECTED_DAY));
        displayHappensDay();
    }

    protected void onShow()
    {
        // Each showing starts with the picker closed and the button unhighlighted.
        clearPicker();
    }

    private void clearPicker()
    {
        // Undoes the click handler's highlight and removes the calendar from the container.
        mPickerContainer.setBackgroundResource(0);
        int color = getResources().getColor(R.color.cozi_link_text);
        mHappensButton.setTextColor(color);
        mHappensButton.setTypeface(Typeface.DEFAULT);
        mPickerContainer.removeAllViews();
    }

    @Override
    protected void setupListeners()
    {
        super.setupListeners();

        CobrandProvider cobrandProvider = CobrandProvider.getInstance(mActivity);
        final int todayColor = cobrandProvider.getTodayTextColor();

        mHappensButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Removes any earlier calendar before a new one is built in the same container.
                clearPicker();
                MiniCalendar.MiniCalDatePicker picker =
                    new MiniCalendar.MiniCalDatePicker()
                    {
                        public void setActiveDate(Date day)
                        {
                            // Moves the highlight to the chosen day, then redraws the date text;
                            // the item itself is untouched until a save.
                            if (mStartDayCal != null)
                            {
                                mStartDayCal.setActiveDay(day, true);
                            }
                            mHappensDay = day;
                            displayHappensDay();
                        }

                        public CoziBaseActivity getActivity()
                        {
                            return EditHappensDialog.this.getActivity();
                        }
                    };

                mPickerContainer.setBackgroundResource(R.drawable.cozi_btn_normal);
                // The calendar opens on, and highlights, the current happens day.
                mStartDayCal = new MiniCalendar(picker, mPickerContainer, null, mHappensDay);
                mStartDayCal.setNextPrevNavigatesActivity(false);
                mStartDayCal.setActiveDay(mHappensDay, true);
                mHappensButton.setTextColor(todayColor);
                mHappensButton.setTypeface(Typeface.DEFAULT_BOLD);
            }
        });
    }

    private void displayHappensDay()
    {
        // Nothing is drawn while no day is set, as before setupSelectedDay runs.
        if (mHappensDay != null)
        {
            mHappensDate.setText(DateUtils.formatDateBrief(mActivity, mHappensDay));
        }
    }

    public void setupSelectedDay(Date date)
    {
        // Both days start equal, and only mHappensDay follows the picker, so mSelectedDay keeps
        // the day passed here.
        mHappensDay = date;
        mSelectedDay = date;
        displayHappensDay();
        updateVisibility();
    }

    protected void closeEdit(boolean save) 
    {
        if (save)
        {
            getCalendarItem().setStartDay(mHappensDay);
            // The selected date is the one from setupSelectedDay, whatever day was picked later.
            getCalendarItem().setSelectedDate(mSelectedDay);
        } 
        else
        {
            // Cancel reverts only the happens day; mSelectedDay keeps its value.
            mHappensDay = getCalendarItem().getStartDay();
            displayHappensDay();
        }
        super.closeEdit(save);
    }

    public void onRepeatsChecked(boolean checked)
    {
        updateVisibility(checked);
    }

    private void updateVisibility()
    {
        updateVisibility(getCalendarItem().isRecurring());
    }

    private void updateVisibility(boolean recurring)
    {
        // A repeating item with a day set shows the display views; a non-repeating item, or one
        // with no day yet, hides them with GONE so they take no space.
        boolean visible = recurring && (mHappensDay != null);
        setDisplayViewsVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void onRecurrenceEdit()
    {
        // Once the recurrence is edited, both label views switch to the "starts" text.
        mHappensLabel.setText(getResources().getString(R.string.label_starts));
    }
}
