/*
 * Edits a journal post's date and an optional time in a dialog. An inline picker area holds either
 * a MiniCalendar or a TimePicker. setDate copies the post's date into a committed copy and a
 * working copy. The pickers and the include-time check box change only the working copy, and
 * closeEdit either writes it to the post or rolls it back from the committed copy. Whether a time
 * is included is stored in the date's own seconds field. The summary view outside the dialog is
 * refreshed only through resetDateDisplays, so it changes on setDate and on close, not while the
 * user is picking.
 */
package com.cyrazo.android.widget;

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

import com.cyrazo.android.R;
import com.cyrazo.android.activity.CoziBaseActivity;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.model.JournalPost;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.DateUtils;

import java.util.Date;

public class EditJournalDateDialog extends EditDialog {
    /**
     * Rebuilt on every tap of the date button; the calendar callback uses it to move the
     * highlighted day.
     */
    private MiniCalendar mDateCal = null;

    private ViewGroup mPickerContainer;
    private View mPickerSeparator;
    private TextView mJournalDateButton;
    private TextView mJournalTimeButton;
    private CheckBox mIncludeTimeCheckBox;
    private TextView mJournalDisplayDate;
    /**
     * Last committed date, used as the rollback point when an edit is cancelled.
     */
    private Date mStoryDate;
    /**
     * The date the pickers change; only closeEdit moves it into mStoryDate on save or replaces it
     * from mStoryDate on cancel.
     */
    private Date mWorkingStoryDate;
    /**
     * True while the picker area holds the time picker, so unchecking include-time knows it has to
     * remove it.
     */
    private boolean mPickerShowingTime = false;

    public EditJournalDateDialog(Activity activity, int dlgId, ScrollView container, ViewGroup displayViews, JournalPost story) {
        super(activity, dlgId, R.layout.edit_journal_date, container, displayViews, story);
    }

    @Override
    protected void setupViews(int layout) {
        super.setupViews(layout);

        mJournalDateButton = (TextView) findViewById(R.id.journal_date_button);
        mJournalTimeButton = (TextView) findViewById(R.id.journal_time_button);
        mIncludeTimeCheckBox = (CheckBox) findViewById(R.id.include_time);
        mJournalDisplayDate = (TextView) findDisplayViewById(R.id.story_date_display);
        mPickerContainer = (ViewGroup) findViewById(R.id.picker);
        mPickerSeparator = findViewById(R.id.picker_separator);
    }

    protected void setupCobrand() {
        super.setupCobrand();
        if (mUseGrayButtons) {
            ActivityUtils.makeCheckGray(mIncludeTimeCheckBox);
        }
    }

    protected void onShow() {
        clearPicker(false);
    }

    /**
     * Empties the shared picker area and removes the highlight from both buttons, so only one
     * picker and one bold button show at a time. With showPicker true the area stays visible for
     * the picker about to be added; with false the area and its separator are hidden.
     */
    private void clearPicker(boolean showPicker) {
        final int textColor = getResources().getColor(R.color.cozi_link_text);
        mPickerContainer.setBackgroundResource(0);
        mPickerContainer.removeAllViews();
        mPickerShowingTime = false;
        if (showPicker) {
            mPickerContainer.setVisibility(View.VISIBLE);
            mPickerSeparator.setVisibility(View.VISIBLE);
        }
        else {
            mPickerContainer.setVisibility(View.GONE);
            mPickerSeparator.setVisibility(View.GONE);
        }
        mJournalDateButton.setTextColor(textColor);
        mJournalDateButton.setTypeface(Typeface.DEFAULT);
        mJournalTimeButton.setTextColor(textColor);
        mJournalTimeButton.setTypeface(Typeface.DEFAULT);
    }

    protected void setupListeners() {
        super.setupListeners();

        final CobrandProvider cobrand = CobrandProvider.getInstance(mActivity);
        final int highlightColor = cobrand.getTodayTextColor();

        mJournalDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearPicker(true);
                MiniCalendar.MiniCalDatePicker cal = new MiniCalendar.MiniCalDatePicker() {
                    // The calendar hands over a new Date for the chosen day, and the old hours,
                    // minutes and seconds are copied onto it so the time and the include-time
                    // marker survive. For example, a working date at 14:30:02 moved to another day
                    // still reads 14:30:02.
                    public void setActiveDate(Date date) {
                        int minutes = mWorkingStoryDate.getMinutes();
                        int hours = mWorkingStoryDate.getHours();
                        int seconds = mWorkingStoryDate.getSeconds();
                        mWorkingStoryDate = date;
                        mWorkingStoryDate.setHours(hours);
                        mWorkingStoryDate.setMinutes(minutes);
                        mWorkingStoryDate.setSeconds(seconds);
                        mDateCal.setActiveDay(mWorkingStoryDate, true);
                        setDateButtonText();
                    }

                    public CoziBaseActivity getActivity() {
                        return EditJournalDateDialog.this.getActivity();
                    }
                };
                mPickerContainer.setBackgroundResource(R.drawable.cozi_btn_normal);
                // A new calendar is built in the emptied area on each tap, starting on the working
                // date.
                mDateCal = new MiniCalendar(cal, mPickerContainer, null, mWorkingStoryDate);
                mDateCal.setNextPrevNavigatesActivity(false);
                mDateCal.setActiveDay(mWorkingStoryDate, true);
                mJournalDateButton.setTextColor(highlightColor);
                mJournalDateButton.setTypeface(Typeface.DEFAULT_BOLD);
            }
        });

        mJournalTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearPicker(true);
                TimePicker.OnTimeChangedListener cl = new TimePicker.OnTimeChangedListener() {

                    // Only hours and minutes change here, so the seconds marker set by the check
                    // box is kept.
                    public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                        mWorkingStoryDate.setMinutes(minute);
                        mWorkingStoryDate.setHours(hour);
                        setTimeButtonText();
                    }
                };
                TimePicker picker = (TimePicker) getLayoutInflater().inflate(R.layout.time_picker, null);
                picker.setCurrentHour(mWorkingStoryDate.getHours());
                picker.setCurrentMinute(mWorkingStoryDate.getMinutes());
                picker.setOnTimeChangedListener(cl);
                // Follows the device's 12- or 24-hour setting.
                picker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
                mPickerContainer.addView(picker);
                mJournalTimeButton.setTextColor(highlightColor);
                mJournalTimeButton.setTypeface(Typeface.DEFAULT_BOLD);
                mPickerShowingTime = true;
            }
        });
        mIncludeTimeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton view, boolean checked) {
                mJournalTimeButton.setVisibility(checked ? View.VISIBLE : View.GONE);
                // a seconds value of 2 marks a date that includes a time
                mWorkingStoryDate.setSeconds(checked ? 2 : 0);
                setDateButtonText();
                // Unchecking while the time picker is open removes it but leaves the empty picker
                // area visible; an open calendar is left in place.
                if (!checked && mPickerShowingTime) {
                    clearPicker(true);
                }
            }
        });
    }

    /**
     * Fills the summary view outside the dialog: date and time when the seconds marker is 2,
     * otherwise date only.
     */
    private void setDisplayDate() {
        String date;
        if (mWorkingStoryDate.getSeconds() == 2) {
            date = DateUtils.formatDateTime(getContext(), mWorkingStoryDate);
        } else {
            date = DateUtils.formatDate(mWorkingStoryDate);
        }
        mJournalDisplayDate.setText(date);
    }

    /**
     * The format is chosen from the check box state rather than the seconds marker; the mid-length
     * format is used when a time is included.
     */
    private void setDateButtonText() {
        String date;
        if (mIncludeTimeCheckBox.isChecked()) {
            date = DateUtils.formatDateMid(mWorkingStoryDate);
        } else {
            date = DateUtils.formatDate(mWorkingStoryDate);
        }
        ActivityUtils.setUnderlinedText(mJournalDateButton, date);
    }

    private void setTimeButtonText() {
        ActivityUtils.setUnderlinedText(mJournalTimeButton, DateUtils.formatTime(getContext(), mWorkingStoryDate));
    }

    public void resetDateDisplays() {
        setTimeButtonText();
        setDateButtonText();
        setDisplayDate();
    }

    public void setDate(Date storyDate) {
        // Both fields get their own copies, so edits in the dialog never touch the caller's Date
        // object.
        mStoryDate = new Date(storyDate.getTime());
        mWorkingStoryDate = new Date(storyDate.getTime());
        // Sets the check box and time button from the seconds marker. If the check box listener is
        // attached, the seconds value it writes equals the one already there.
        if (mWorkingStoryDate.getSeconds() == 2) {
            mIncludeTimeCheckBox.setChecked(true);
            mJournalTimeButton.setVisibility(View.VISIBLE);
        } else {
            mIncludeTimeCheckBox.setChecked(false);
            mJournalTimeButton.setVisibility(View.GONE);
        }
        resetDateDisplays();
    }

    protected void closeEdit(boolean save) {
        if (save) {
            // Saving commits a fresh copy, so later picks on the working date do not change the
            // Date handed to the post.
            mStoryDate = new Date(mWorkingStoryDate.getTime());
            ((JournalPost) getModel()).setPostDate(mStoryDate);
        } else {
            // Cancel discards the picks and brings the check box and time button back in line with
            // the committed seconds marker.
            mWorkingStoryDate = new Date(mStoryDate.getTime());
            mIncludeTimeCheckBox.setChecked(mStoryDate.getSeconds() == 2);
            mJournalTimeButton.setVisibility(mStoryDate.getSeconds() == 2 ? View.VISIBLE : View.GONE);
        }
        // Runs on both paths so that both buttons and the summary show the committed date.
        resetDateDisplays();
        super.closeEdit(save);
    }
}
