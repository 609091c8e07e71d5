/*
 * Edits the single day a calendar item happens on, using a month calendar that appears in a picker
 * area when the happens button is tapped. Each picked day updates a working copy and its labels at
 * once. The day is written to the item's start day, together with the selected day, only when the
 * edit is saved, and a cancel reloads it from the item. The display views show only for repeating
 * items that have a day set, and the recurrence editor drives both that visibility and the label
 * text.
 */
package com.cyrazo.androidsony.widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.activity.CoziBaseActivity;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.model.CalendarItem;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.DateUtils;

import java.util.Date;

public class EditHappensDialog extends EditCalendarItemDialog implements EditRecurrenceDialog.OnRepeatsCheckedListener, EditRecurrenceDialog.OnRecurrenceEditListener {

    /**
     * Bundle keys for the two days, each stored as epoch milliseconds.
     */
    private static final String STATE_SELECTED_DAY = "stateSelectedDay";
    private static final String STATE_HAPPENS_DAY = "happensDay";

    /**
     * mHappensDate pairs the button with the read-only date label, and mHappensLabel pairs the
     * label in the edit layout with the one in the display views, so one setText call updates
     * both.
     */
    private TextView mHappensButton;
    private ActivityUtils.TextViewList mHappensDate;
    private ActivityUtils.TextViewList mHappensLabel;
    private ViewGroup mPickerContainer;

    private MiniCalendar mStartDayCal = null;
    /**
     * mHappensDay is the day being edited; mSelectedDay is set only by setupSelectedDay and
     * written as the item's selected date on save. Both are null until set.
     */
    private Date mHappensDay;
    private Date mSelectedDay;

    public EditHappensDialog(Activity activity, int id, ScrollView layoutScroller, RelativeLayout displayViews, CalendarItem calendarItem) {
        super(activity, id, R.layout.edit_calendaritem_happens, layoutScroller, displayViews, calendarItem);
    }

    @Override
    protected void setupViews(int viewResId) {
        super.setupViews(viewResId);
        mHappensButton = (TextView) findViewById(R.id.happens_button);
        mHappensDate = new ActivityUtils.TextViewList();
        mHappensDate.addStyledTextView(mHappensButton);
        mHappensDate.addTextView(findDisplayViewById(R.id.view_happens));
        mPickerContainer = (ViewGroup) findViewById(R.id.picker);

        mHappensLabel = new ActivityUtils.TextViewList();
        mHappensLabel.addTextView(findViewById(R.id.label_happens));
        mHappensLabel.addTextView(findDisplayViewById(R.id.label_happens));
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        // A day that has not been set is left out of the bundle.
        if (mHappensDay != null) {
            bundle.putLong(STATE_HAPPENS_DAY, mHappensDay.getTime());
        }
        if (mSelectedDay != null) {
            bundle.putLong(STATE_SELECTED_DAY, mSelectedDay.getTime());
        }
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key restores null, and displayHappensDay then leaves the label as it was.
        mHappensDay = savedInstanceState.containsKey(STATE_HAPPENS_DAY) ? new Date(savedInstanceState.getLong(STATE_HAPPENS_DAY)) : null;
        mSelectedDay = savedInstanceState.containsKey(STATE_SELECTED_DAY) ? new Date(savedInstanceState.getLong(STATE_SELECTED_DAY)) : null;
        displayHappensDay();
    }

    protected void onShow() {
        clearPicker();
    }

    /**
     * Resets the container background, returns the button to link color and normal weight, and
     * removes any calendar so the next one starts in an empty container.
     */
    private void clearPicker() {
        mPickerContainer.setBackgroundResource(0);
        int defaultColor = getResources().getColor(R.color.cozi_link_text);
        mHappensButton.setTextColor(defaultColor);
        mHappensButton.setTypeface(Typeface.DEFAULT);
        mPickerContainer.removeAllViews();
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();

        CobrandProvider provider = CobrandProvider.getInstance(mActivity);
        // The button whose calendar is open is drawn in the cobrand's today text color and bold
        // until clearPicker resets it.
        final int highlightColor = provider.getTodayTextColor();
        mHappensButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearPicker();

                // Each tapped day moves the calendar's highlight and replaces the working day at
                // once, with no separate confirm step.
                MiniCalendar.MiniCalDatePicker datePicker = new MiniCalendar.MiniCalDatePicker() {
                    @Override
                    public void setActiveDate(Date date) {
                        if (mStartDayCal != null) {
                            mStartDayCal.setActiveDay(date, true);
                        }
                        mHappensDay = date;
                        displayHappensDay();
                    }

                    @Override
                    public CoziBaseActivity getActivity() {
                        return EditHappensDialog.this.getActivity();
                    }
                };
                mPickerContainer.setBackgroundResource(R.drawable.cozi_btn_normal);
                mStartDayCal = new MiniCalendar(datePicker, mPickerContainer, null, mHappensDay);
                mStartDayCal.setNextPrevNavigatesActivity(false);
                mStartDayCal.setActiveDay(mHappensDay, true);

                mHappensButton.setTextColor(highlightColor);
                mHappensButton.setTypeface(Typeface.DEFAULT_BOLD);
            }
        });
    }

    /**
     * With no day set the label keeps its current text.
     */
    private void displayHappensDay() {
        if (mHappensDay != null) {
            mHappensDate.setText(DateUtils.formatDateBrief(mActivity, mHappensDay));
        }
    }

    /**
     * Sets both the working day and the selected day to the same date, then shows or hides the
     * display views by the item's recurrence.
     */
    public void setupSelectedDay(Date selectedDate) {
        mHappensDay = selectedDate;
        mSelectedDay = selectedDate;
        displayHappensDay();
        updateVisibility();
    }

    /**
     * Saving writes both days to the item; cancelling restores only the working day from the
     * item's start day, leaving mSelectedDay unchanged.
     */
    @Override
    protected void closeEdit(boolean save) {
        if (save) {
            getCalendarItem().setStartDay(mHappensDay);
            getCalendarItem().setSelectedDate(mSelectedDay);
        } else {
            mHappensDay = getCalendarItem().getStartDay();
            displayHappensDay();
        }
        super.closeEdit(save);
    }

    @Override
    public void onRepeatsChecked(boolean checked) {
        updateVisibility(checked);
    }

    private void updateVisibility() {
        updateVisibility(getCalendarItem().isRecurring());
    }

    /**
     * Display views are shown only for a repeating item with a day set; for example, a
     * non-repeating item stays hidden even when mHappensDay is set.
     */
    private void updateVisibility(boolean recurring) {
        boolean visible = recurring && mHappensDay != null;
        setDisplayViewsVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Switches both labels to the starts text when the recurrence is edited.
     */
    @Override
    public void onRecurrenceEdit() {
        mHappensLabel.setText(getResources().getString(R.string.label_starts));
    }
}
