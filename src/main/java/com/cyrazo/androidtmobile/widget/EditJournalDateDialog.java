/*
 * Lets the user edit a journal post's date, and optionally its time, in an inline edit panel. It
 * keeps a stored date and a working copy apart until the edit closes. setDate copies the incoming
 * date into both and syncs the include-time checkbox. The date and time buttons each put their own
 * picker (a MiniCalendar or an inflated TimePicker) into one shared picker container, and both
 * pickers write straight into the working copy. The seconds field doubles as a flag: 2 means the
 * time is included, 0 means date only. closeEdit either copies the working date into the model or
 * restores it from the stored date, then refreshes every text display.
 */
package com.cyrazo.androidtmobile.widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.activity.CoziBaseActivity;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.model.JournalPost;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.DateUtils;

import java.util.Date;

public class EditJournalDateDialog extends EditDialog {
    private TextView mJournalDateButton;
    private TextView mJournalTimeButton;
    private CheckBox mIncludeTimeCheckBox;
    private TextView mJournalDisplayDate;

    /**
     * Recreated on each date-button click; the calendar callback goes through this field, so it
     * always refers to the calendar currently in the container.
     */
    private MiniCalendar mDateCal = null;
    private ViewGroup mPickerContainer;
    private View mPickerSeparator;

    /**
     * True only while the time picker sits in the container, so the checkbox listener knows to
     * remove it when time is switched off.
     */
    private boolean mPickerShowingTime = false;

    /**
     * Last committed date: replaced on save and used as the revert source on cancel.
     */
    private Date mStoryDate;
    /**
     * Working copy that the pickers mutate in place; it is null until setDate runs, so setDate
     * must come before any picker click or display refresh.
     */
    private Date mWorkingStoryDate;

    public EditJournalDateDialog (Activity activity, int id, ScrollView scrollView, ViewGroup detailsView, JournalPost model) {
        super(activity, id, R.layout.edit_journal_date, scrollView, detailsView, model);
    }

    @Override
    protected void setupViews(int layoutId) {
        super.setupViews(layoutId);

        mJournalDateButton = (TextView)findViewById(R.id.journal_date_button);
        mJournalTimeButton = (TextView)findViewById(R.id.journal_time_button);
        mIncludeTimeCheckBox = (CheckBox)findViewById(R.id.include_time);
        mJournalDisplayDate = (TextView)findDisplayViewById(R.id.story_date_display);
        mPickerContainer = (ViewGroup)findViewById(R.id.picker);
        mPickerSeparator = findViewById(R.id.picker_separator);
    }

    @Override
    protected void setupCobrand() {
        super.setupCobrand();

        if (mUseGrayButtons) {
            ActivityUtils.makeCheckGray(mIncludeTimeCheckBox);
        }
    }

    /**
     * Passing false also hides the container and separator, so the panel opens with no picker
     * expanded and both buttons in their plain link style.
     */
    protected void onShow() {
        // make sure previous pickers are cleared/hidden
        clearPicker(false);
    }

    /**
     * Empties the container, drops its background and un-highlights both buttons; showContainer
     * picks between keeping the empty container visible for a picker about to be added (button
     * clicks) and hiding it (on show).
     */
    private void clearPicker(boolean showContainer) {
        int colorLink = getResources().getColor(R.color.cozi_link_text);
        mPickerContainer.setBackgroundResource(0);
        mPickerContainer.removeAllViews();
        mPickerShowingTime = false;

        if (showContainer) {
            mPickerContainer.setVisibility(View.VISIBLE);
            mPickerSeparator.setVisibility(View.VISIBLE);
        } else {
            mPickerContainer.setVisibility(View.GONE);
            mPickerSeparator.setVisibility(View.GONE);
        }

        mJournalDateButton.setTextColor(colorLink);
        mJournalDateButton.setTypeface(Typeface.DEFAULT);
        mJournalTimeButton.setTextColor(colorLink);
        mJournalTimeButton.setTypeface(Typeface.DEFAULT);
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();

        CobrandProvider cobrandProvider = CobrandProvider.getInstance(mActivity);
        final int colorToday = cobrandProvider.getTodayTextColor();

        mJournalDateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing first removes any time picker and its highlight, so only one picker is
                // ever in the container.
                clearPicker(true);

                MiniCalendar.MiniCalDatePicker mdp = new MiniCalendar.MiniCalDatePicker() {

                    @Override
                    public CoziBaseActivity getActivity() {
                        return EditJournalDateDialog.this.getActivity();
                    }

                    @Override
                    public void setActiveDate(Date activeDate) {
                        // properly set date (month/day/year), but not time
                        int minute = mWorkingStoryDate.getMinutes();
                        // Read before the reference is replaced, because activeDate brings its own
                        // time of day; e.g. working 3 Mar 14:30:02 and picking 10 Mar gives 10 Mar
                        // 14:30:02, keeping the seconds flag.
                        int hour = mWorkingStoryDate.getHours();
                        int seconds = mWorkingStoryDate.getSeconds();

                        // Takes the passed object itself, not a copy, so the setters below change
                        // that instance.
                        mWorkingStoryDate = activeDate;

                        mWorkingStoryDate.setHours(hour);
                        mWorkingStoryDate.setMinutes(minute);
                        mWorkingStoryDate.setSeconds(seconds);

                        mDateCal.setActiveDay(mWorkingStoryDate, true);
                        setDateButtonText();
                    }

                };

                mPickerContainer.setBackgroundResource(R.drawable.cozi_btn_normal);


                mDateCal = new MiniCalendar(mdp, mPickerContainer, null, mWorkingStoryDate);
                mDateCal.setNextPrevNavigatesActivity(false);
                mDateCal.setActiveDay(mWorkingStoryDate, true);

                // Highlights the button whose picker is open; clearPicker resets it.
                mJournalDateButton.setTextColor(colorToday);
                mJournalDateButton.setTypeface(Typeface.DEFAULT_BOLD);
            }

        });

        mJournalTimeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearPicker(true);

                TimePicker.OnTimeChangedListener tl = new TimePicker.OnTimeChangedListener() {

                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay,
                            int minute) {
                        // Only hours and minutes are written, so the seconds value, the
                        // include-time flag, survives time edits.
                        mWorkingStoryDate.setMinutes(minute);
                        mWorkingStoryDate.setHours(hourOfDay);
                        setTimeButtonText();
                    }
                };

                TimePicker tp = (TimePicker)getLayoutInflater().inflate(R.layout.time_picker, null);

                tp.setCurrentHour(mWorkingStoryDate.getHours());
                tp.setCurrentMinute(mWorkingStoryDate.getMinutes());
                tp.setOnTimeChangedListener(tl);
                // Follows the device's 12- or 24-hour setting.
                tp.setIs24HourView(DateFormat.is24HourFormat(getContext()));
                mPickerContainer.addView(tp);
                mJournalTimeButton.setTextColor(colorToday);
                mJournalTimeButton.setTypeface(Typeface.DEFAULT_BOLD);
                mPickerShowingTime = true;
            }

        });

        mIncludeTimeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mJournalTimeButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                // Stores the include-time flag in the seconds, which setDate and setDisplayDate
                // read back; the date button text is refreshed because its format depends on the
                // checkbox.
                mWorkingStoryDate.setSeconds(isChecked ? 2 : 0);
                setDateButtonText();

                // Unchecking while the time picker is open removes it but leaves the empty
                // container showing; an open calendar is left in place.
                if (!isChecked && mPickerShowingTime) {
                    clearPicker(true);
                }
            }

        });
    }

    /**
     * Picks the format from the seconds flag, not from the checkbox.
     */
    private void setDisplayDate() {
        String displayDate = mWorkingStoryDate.getSeconds() == 2
                ? DateUtils.formatDateTime(getContext(), mWorkingStoryDate)
                : DateUtils.formatDate(mWorkingStoryDate);
        mJournalDisplayDate.setText(displayDate);
    }

    /**
     * Reads the checkbox rather than the seconds; the checkbox listener and setDate keep the two
     * in step.
     */
    private void setDateButtonText() {
        String displayDate = mIncludeTimeCheckBox.isChecked()
                ? DateUtils.formatDateMid(mWorkingStoryDate)
                : DateUtils.formatDate(mWorkingStoryDate);
        ActivityUtils.setUnderlinedText(mJournalDateButton, displayDate);
    }

    private void setTimeButtonText() {
        ActivityUtils.setUnderlinedText(mJournalTimeButton,
                DateUtils.formatTime(getContext(), mWorkingStoryDate));
    }

    public void resetDateDisplays() {
        setTimeButtonText();
        setDateButtonText();
        setDisplayDate();
    }

    /**
     * Two separate copies, so working edits touch neither the caller's Date nor the stored date
     * until save.
     */
    public void setDate(Date date) {
        mStoryDate = new Date(date.getTime());
        mWorkingStoryDate = new Date(date.getTime());

        // Seconds equal to 2 restore the include-time state; any other seconds value means date
        // only.
        if (mWorkingStoryDate.getSeconds() == 2) {
            mIncludeTimeCheckBox.setChecked(true);
            mJournalTimeButton.setVisibility(View.VISIBLE);
        } else {
            mIncludeTimeCheckBox.setChecked(false);
            mJournalTimeButton.setVisibility(View.GONE);
        }

        resetDateDisplays();
    }

    @Override
    protected void closeEdit(boolean save) {
        if (save) {
            // Committed as a copy, so later working edits do not reach the model's date.
            mStoryDate = new Date(mWorkingStoryDate.getTime());
            ((JournalPost)getModel()).setPostDate(mStoryDate);
        } else {
            // The checkbox and time button are put back to match the restored date's seconds flag.
            mWorkingStoryDate = new Date(mStoryDate.getTime());
            mIncludeTimeCheckBox.setChecked(mStoryDate.getSeconds() == 2);
            mJournalTimeButton.setVisibility(mStoryDate.getSeconds() == 2 ? View.VISIBLE : View.GONE);
        }

        // Runs on both paths so the displays show the committed or restored value.
        resetDateDisplays();

        super.closeEdit(save);
    }
}
