/*
 * Edits the single day on which a calendar item happens, keeping working values mHappensDay and
 * mSelectedDay that reach the item only through closeEdit(true). The happens button opens a
 * MiniCalendar in the picker container, and each pick updates mHappensDay and its label. The
 * display views are shown only for repeating items that have a day set; the recurrence callbacks
 * switch this visibility and, on a recurrence edit, change the label to read "starts".
 */
package com.cyrazo.androidfree.widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.activity.CoziBaseActivity;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.model.CalendarItem;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.DateUtils;

import java.util.Date;

/**
 * Displays and edits the single "happens" day of a calendar item.
 * Similar to EditFromToDialog, but only one label/date instead of from/to.
 */
public class EditHappensDialog extends EditCalendarItemDialog implements
        EditRecurrenceDialog.OnRepeatsCheckedListener, EditRecurrenceDialog.OnRecurrenceEditListener {

    private TextView mHappensButton;

    private ActivityUtils.TextViewList mHappensDate;
    private ActivityUtils.TextViewList mHappensLabel;

    /**
     * Both stay null until setupSelectedDay or a restore sets them; picks change only mHappensDay,
     * while mSelectedDay keeps the day passed to setupSelectedDay.
     */
    private Date mHappensDay;
    private Date mSelectedDay;

    private ViewGroup mPickerContainer;

    private MiniCalendar mStartDayCal = null;

    private static final String STATE_HAPPENS_DAY = "happensDay";
    private static final String STATE_SELECTED_DAY = "stateSelectedDay";

    public EditHappensDialog(Activity activity, int id, ScrollView scrollView,
            RelativeLayout container, CalendarItem item) {
        // No day is loaded here; displayHappensDay and updateVisibility handle the null day until
        // setupSelectedDay runs.
        super(activity, id, R.layout.edit_calendaritem_happens, scrollView, 
                container, item);
    }

    @Override
    protected void setupViews(int id) {
        super.setupViews(id);

        // happens views
        mHappensButton = (TextView) findViewById(R.id.happens_button);

        mHappensDate = new ActivityUtils.TextViewList();
        mHappensDate.addStyledTextView(mHappensButton);
        mHappensDate.addTextView(findDisplayViewById(R.id.view_happens));

        // Container used for date picker
        mPickerContainer = (ViewGroup) findViewById(R.id.picker);

        // label
        mHappensLabel = new ActivityUtils.TextViewList();
        // The edit view and the display view with id label_happens both get the same label text.
        mHappensLabel.addTextView(findViewById(R.id.label_happens));
        mHappensLabel.addTextView(findDisplayViewById(R.id.label_happens));
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Both days are stored as epoch milliseconds under their own keys.
        Bundle ret = super.onSaveInstanceState();

        // store dates
        ret.putLong(STATE_HAPPENS_DAY, mHappensDay.getTime());
        ret.putLong(STATE_SELECTED_DAY, mSelectedDay.getTime());

        return ret;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

        // Rebuilds both days from the saved milliseconds and redraws the date, but leaves
        // visibility as it is.
        mHappensDay = new Date(savedState.getLong(STATE_HAPPENS_DAY));
        mSelectedDay = new Date(savedState.getLong(STATE_SELECTED_DAY));

        // update display
        displayHappensDay();
    }

    /**
     * Every time the panel is shown it starts with no calendar in the picker area.
     */
    protected void onShow() {
        clearPicker();
    }

    /**
     * Clear any pickers currently showing.
     */
    private void clearPicker() {
        // Drops the container background, restores the button's link style and empties the
        // container, so a new calendar never stacks on an old one.
        mPickerContainer.setBackgroundResource(0);

        int color = getResources().getColor(R.color.cozi_link_text);
        mHappensButton.setTextColor(color);
        mHappensButton.setTypeface(Typeface.DEFAULT);

        mPickerContainer.removeAllViews();
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();

        // grab style for selected items
        CobrandProvider cobrandProvider = CobrandProvider
                .getInstance(mActivity);
        // Marks the happens button while its calendar is open; clearPicker reverts it.
        final int todayColor = cobrandProvider.getTodayTextColor();

        mHappensButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearPicker();

                final MiniCalendar.MiniCalDatePicker datePicker = 
                    new MiniCalendar.MiniCalDatePicker() {
                    public void setActiveDate(Date date) {
                        // populate simple calendar
                        if (mStartDayCal != null) {
                            // The calendar's highlight is updated first; mHappensDay then takes
                            // the picked day and the label is redrawn.
                            mStartDayCal.setActiveDay(date, true);
                        }

                        // update data
                        mHappensDay = date;

                        // display
                        displayHappensDay();
                    }

                    public CoziBaseActivity getActivity() {
                        return EditHappensDialog.this.getActivity();
                    }
                };

                mPickerContainer
                        .setBackgroundResource(R.drawable.cozi_btn_normal);

                // The calendar starts at the current happens day, which is also marked active.
                mStartDayCal = new MiniCalendar(datePicker, mPickerContainer,
                        null, mHappensDay);
                mStartDayCal.setNextPrevNavigatesActivity(false);
                mStartDayCal.setActiveDay(mHappensDay, true);

                mHappensButton.setTextColor(todayColor);
                mHappensButton.setTypeface(Typeface.DEFAULT_BOLD);
            }
        });
    }

    private void displayHappensDay() {
        // Nothing is drawn while no day has been set.
        if (mHappensDay != null) {
            mHappensDate.setText(DateUtils.formatDateBrief(mActivity,
                    mHappensDay));
        }
    }

    public void setupSelectedDay(Date date) {
        // Both fields start as the same Date; later picks replace only the mHappensDay reference,
        // so mSelectedDay keeps this value.
        mHappensDay = mSelectedDay = date;

        // display
        displayHappensDay();

        // visibility
        updateVisibility();
    }

    @Override
    protected void closeEdit(boolean updateItem) {
        // Commit writes the happens day as the item's start day and the selected day as its
        // selected date. Cancel reloads only mHappensDay from the item's start day and leaves
        // mSelectedDay as it is.
        if (updateItem) {
            getCalendarItem().setStartDay(mHappensDay);
            getCalendarItem().setSelectedDate(mSelectedDay);
        } else {
            // reset
            mHappensDay = getCalendarItem().getStartDay();

            // and redisplay
            displayHappensDay();
        }

        // close editor
        super.closeEdit(updateItem);
    }

    // ///////////////////////////////////////////////////////////////////////
    // OnRepeatsCheckedListener implementation
    public void onRepeatsChecked(boolean checked) {
        // Uses the new checkbox state rather than the item, which may not be updated yet.
        updateVisibility(checked);
    }

    private void updateVisibility() {
        updateVisibility(getCalendarItem().isRecurring());
    }

    private void updateVisibility(boolean repeats) {
        // only show for repeating items that have a date set
        boolean showDisplay = repeats && mHappensDay != null;
        setDisplayViewsVisibility(showDisplay ? View.VISIBLE : View.GONE);
    }

    // ///////////////////////////////////////////////////////////////////////
    // OnRecurrenceEditListener implementation
    public void onRecurrenceEdit() {
        // switch the label to "starts"
        mHappensLabel.setText(getResources().getString(R.string.label_starts));
    }
}
