/*
 * Edits the single day on which a calendar item happens, and shows that day only when the item
 * recurs and a day has been set. setupSelectedDay supplies both the day being edited and the
 * selected date. The happens button opens a MiniCalendar in the picker container, and each pick
 * replaces only the happens day. Saving writes the happens day to the item as its start day
 * together with the selected date, while cancelling reloads the day from the item's start day.
 */
package com.cyrazo.androidtmobile.widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.activity.CoziBaseActivity;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.model.CalendarItem;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.DateUtils;

import java.util.Date;

public class EditHappensDialog extends EditCalendarItemDialog implements
        EditRecurrenceDialog.OnRepeatsCheckedListener,
        EditRecurrenceDialog.OnRecurrenceEditListener {


    private TextView mHappensButton;

    private ViewGroup mPickerContainer;

    /**
     * Each list pairs a view in the dialog with the view of the same id in the display layout, so
     * both get the same text.
     */
    private ActivityUtils.TextViewList mHappensDate;
    private ActivityUtils.TextViewList mHappensLabel;

    /**
     * Null until setupSelectedDay or a restore sets it; the display and visibility code check this
     * field for null.
     */
    private Date mHappensDay;
    /**
     * Changed only by setupSelectedDay and restore, never by the calendar picker.
     */
    private Date mSelectedDay;

    private MiniCalendar mStartDayCal = null;


    private static final String STATE_HAPPENS_DAY = "happensDay";
    private static final String STATE_SELECTED_DAY = "stateSelectedDay";




    public EditHappensDialog(
            Activity activity,
            int dialogId,
            ScrollView scrollView,
            RelativeLayout displayViews,
            CalendarItem item) {
        super(activity, dialogId, R.layout.edit_calendaritem_happens, scrollView, displayViews, item);
    }

    @Override
    protected void setupViews(int layoutId) {

        super.setupViews(layoutId);

        mHappensButton = (TextView)findViewById(R.id.happens_button);

        mHappensDate = new ActivityUtils.TextViewList();
        mHappensDate.addStyledTextView(mHappensButton);
        mHappensDate.addTextView(findDisplayViewById(R.id.view_happens));

        mPickerContainer = (ViewGroup)findViewById(R.id.picker);

        mHappensLabel = new ActivityUtils.TextViewList();
        mHappensLabel.addTextView(findViewById(R.id.label_happens));
        mHappensLabel.addTextView(findDisplayViewById(R.id.label_happens));

    }

    @Override
    public Bundle onSaveInstanceState() {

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

    /**
     * Each time the dialog shows, it starts with the calendar closed.
     */
    protected void onShow()
    {
        clearPicker();
    }



    /**
     * Removes the calendar and returns the happens button to the link color in a plain typeface.
     */
    private void clearPicker()
    {
        mPickerContainer.setBackgroundResource(0);
        int color = getResources().getColor(R.color.cozi_link_text);
        mHappensButton.setTextColor(color);
        mHappensButton.setTypeface(Typeface.DEFAULT);
        mPickerContainer.removeAllViews();
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();

        CobrandProvider cobrand = CobrandProvider.getInstance(mActivity);
        final int todayColor = cobrand.getTodayTextColor();

        mHappensButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearPicker();
                MiniCalendar.MiniCalDatePicker picker = new MiniCalendar.MiniCalDatePicker() {
                    // Each picked date becomes the happens day at once and is redrawn, while the
                    // item itself stays untouched until save.
                    public void setActiveDate(Date date) {

                        if (mStartDayCal != null) {
                            mStartDayCal.setActiveDay(date, true);
                        }
                        mHappensDay = date;
                        displayHappensDay();
                    }
                    public CoziBaseActivity getActivity() {
                        return EditHappensDialog.this.getActivity();
                    }
                };
                mPickerContainer.setBackgroundResource(R.drawable.cozi_btn_normal);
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
        // With no day set, the existing text is left as it is.
        if (mHappensDay != null) {
            mHappensDate.setText(DateUtils.formatDateBrief(mActivity, mHappensDay));
        }
    }

    /**
     * Sets both days to the same date, then shows or hides the display views according to the
     * item's current recurrence flag.
     */
    public void setupSelectedDay(Date selected)
    {
        mHappensDay = selected;
        mSelectedDay = selected;
        displayHappensDay();
        updateVisibility();
    }

    @Override
    protected void closeEdit(boolean save)
    {
        if (save)
        {
            getCalendarItem().setStartDay(mHappensDay);
            getCalendarItem().setSelectedDate(mSelectedDay);
        }
        else
        {
            mHappensDay = getCalendarItem().getStartDay();
            displayHappensDay();
        }
        super.closeEdit(save);
    }

    public void onRepeatsChecked(boolean checked) {
        // Uses the checked state passed in instead of reading the item's recurrence flag.
        updateVisibility(checked);
    }

    private void updateVisibility() {
        boolean isRecurring = getCalendarItem().isRecurring();
        updateVisibility(isRecurring);
    }

    private void updateVisibility(boolean isRecurring)
    {
        // don't display the date if this event is not recurring
        // hide it as well if there is no date to display
        setDisplayViewsVisibility(isRecurring && mHappensDay != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRecurrenceEdit() {

        // switch the label to the "starts" text
        mHappensLabel.setText(getResources().getString(R.string.label_starts));
    }


}
