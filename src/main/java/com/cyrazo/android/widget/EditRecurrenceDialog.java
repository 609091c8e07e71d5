/*
 * Edits the recurrence rule of a calendar item's appointment details: a repeats checkbox plus
 * frequency, interval, week-of-month, weekday, month and day-of-month fields. Each field is
 * mirrored in the edit view and in a display view. Tapping a field opens an accordion of options,
 * and a choice writes straight into the AppointmentDetails and then redraws every field from that
 * model. onShow snapshots the rule, and closeEdit either keeps it (clearing it when repeats is
 * unchecked) or restores the snapshot. Changes are reported through three listener lists: repeats
 * toggles, option edits, and a save notice sent as a start-time change.
 */
package com.cyrazo.android.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.model.AppointmentDetails;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.ActivityUtils.TextViewList;
import com.cyrazo.android.util.RecurrenceUtils;
import com.cyrazo.android.util.RecurrenceUtils.RecurrenceFrequencyOption;
import com.cyrazo.android.util.RecurrenceUtils.RecurrenceIntervalOption;
import com.cyrazo.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The class also listens for start date changes, so the date-dependent frequency options can be
 * rebuilt for the new start day.
 */
public class EditRecurrenceDialog extends EditCalendarItemDialog implements StartDateTimeChangedListener {

    /**
     * Notified from setRecurrenceVisibility with the checkbox state each time visibility is
     * recomputed, not only when the user toggles it.
     */
    private List<OnRepeatsCheckedListener> mOnRepeatsListeners = new ArrayList<OnRepeatsCheckedListener>();
    private List<OnRecurrenceEditListener> mOnRecurrenceEditListeners = new ArrayList<OnRecurrenceEditListener>();
    /**
     * Fired in closeEdit only when the edit is saved.
     */
    private List<StartDateTimeChangedListener> mStartChangedListeners = new ArrayList<StartDateTimeChangedListener>();

    private CheckBox mRepeats;
    /**
     * Built from the item's start day in displayRecurrenceDates, so it is null until that runs;
     * getMatchingFrequencyOption iterates it.
     */
    private List<RecurrenceFrequencyOption> mRecurrenceFrequencyOptions;

    /**
     * Each list holds the edit-view copy of a field, added with addStyledTextView, and the
     * display-view copy, so one call updates both screens.
     */
    private TextViewList mFrequency;
    private TextViewList mInterval;
    private TextViewList mWeekMonth;
    private TextViewList mDayWeek;
    private TextViewList mMonth;
    private TextViewList mMonthDay;
    /**
     * The on, in, the and never labels are added with plain addTextView, so they are never
     * highlighted.
     */
    private TextViewList mOn;
    private TextViewList mIn;
    private TextViewList mThe;
    private TextViewList mNever;

    private List<RecurrenceIntervalOption> mRecurrenceIntervalOptions;
    private List<RecurrenceIntervalOption> mExtendedIntervalOptions;
    private List<String> mRecurrenceDayWeekOptions;
    private List<String> mRecurrenceMonthOptions;
    private List<String> mRecurrenceDayMonthOptions;
    private List<String> mRecurrenceShortWeekdays;
    private List<String> mRecurrenceWeekMonthOptions;
    /**
     * One flag per weekday option, in the same order as mRecurrenceDayWeekOptions and
     * getWeekdayCode. It is rebuilt from the model on every redraw and changed by the weekday
     * checkboxes.
     */
    private boolean[] mRecurrenceDayWeekSelected;
    /**
     * Week-of-month prefix of the first by-day entry when the weekday list opened, for example "2"
     * from "2MO", or empty for a plain "MO".
     */
    private String mDayWeekPrefix = "";

    /**
     * Snapshot taken in onShow and written back by closeEdit on cancel.
     */
    private int mOrigInterval;
    private String[] mOrigByDay;
    private int[] mOrigByMonth;
    private int[] mOrigByMonthDay;
    private String mOrigFrequency;
    private boolean mOrigRecurs;

    public interface OnRepeatsCheckedListener {
        public void onRepeatsChecked(boolean checked);
    }

    public interface OnRecurrenceEditListener {
        public void onRecurrenceEdit();
    }

    public EditRecurrenceDialog(Activity activity, int id, ScrollView parent, RelativeLayout display, CalendarItem calendarItem) {
        // initializeData must come after super(...), because it reads the views and option lists
        // that setupViews fills in.
        super(activity, id, R.layout.edit_calendaritem_recurrence, parent, display, calendarItem);
        initializeData();
    }

    protected void setupViews(int id) {
        super.setupViews(id);
        mRepeats = (CheckBox) findViewById(R.id.repeats);

        Resources res = getContext().getResources();
        mRecurrenceIntervalOptions = RecurrenceUtils.getRecurrenceIntervalOptions(res);
        mExtendedIntervalOptions = RecurrenceUtils.getExtendedIntervalOptions(res);
        mRecurrenceWeekMonthOptions = RecurrenceUtils.getRecurrenceWeekMonthOptions(res);
        mRecurrenceDayWeekOptions = RecurrenceUtils.getRecurrenceDayWeekOptions();
        mRecurrenceShortWeekdays = RecurrenceUtils.getRecurrenceShortWeekdays();
        // Sized to the weekday options so every index from getWeekdayIndex has a slot.
        mRecurrenceDayWeekSelected = new boolean[mRecurrenceDayWeekOptions.size()];

        mRecurrenceMonthOptions = RecurrenceUtils.getRecurrenceMonthOptions();
        mRecurrenceDayMonthOptions = RecurrenceUtils.getRecurrenceDayMonthOptions();

        mFrequency = new TextViewList();
        // The same id is looked up in both the edit layout and the display layout.
        mFrequency.addStyledTextView(findViewById(R.id.recurrence_frequency));
        mFrequency.addTextView(findDisplayViewById(R.id.recurrence_frequency));

        mInterval = new TextViewList();
        mInterval.addStyledTextView(findViewById(R.id.recurrence_interval));
        mInterval.addTextView(findDisplayViewById(R.id.recurrence_interval));

        mWeekMonth = new TextViewList();
        mWeekMonth.addStyledTextView(findViewById(R.id.recurrence_week_month));
        mWeekMonth.addTextView(findDisplayViewById(R.id.recurrence_week_month));

        mDayWeek = new TextViewList();
        mDayWeek.addStyledTextView(findViewById(R.id.recurrence_day_week));
        mDayWeek.addTextView(findDisplayViewById(R.id.recurrence_day_week));

        mMonth = new TextViewList();
        mMonth.addStyledTextView(findViewById(R.id.recurrence_month));
        mMonth.addTextView(findDisplayViewById(R.id.recurrence_month));

        mMonthDay = new TextViewList();
        mMonthDay.addStyledTextView(findViewById(R.id.recurrence_month_day));
        mMonthDay.addTextView(findDisplayViewById(R.id.recurrence_month_day));

        mOn = new TextViewList();
        mOn.addTextView(findViewById(R.id.on_label));
        mOn.addTextView(findDisplayViewById(R.id.on_label));

        mIn = new TextViewList();
        mIn.addTextView(findViewById(R.id.in_label));
        mIn.addTextView(findDisplayViewById(R.id.in_label));

        mThe = new TextViewList();
        mThe.addTextView(findViewById(R.id.the_label));
        mThe.addTextView(findDisplayViewById(R.id.the_label));

        mNever = new TextViewList();
        mNever.addTextView(findViewById(R.id.repeats_never));
        mNever.addTextView(findDisplayViewById(R.id.repeats_never));
    }

    protected void setupCobrand() {
        super.setupCobrand();
        if (mUseGrayButtons) {
            // Only the repeats checkbox is grayed here; showDayWeekOptions grays the weekday
            // checkboxes as it creates them.
            ActivityUtils.makeCheckGray(mRepeats);
        }
    }

    protected void setupListeners() {
        super.setupListeners();
    }

    private void displayRecurrence() {
        // The checkbox starts from the model, and setRecurrenceVisibility and the field redraw
        // then read the checkbox rather than the model.
        mRepeats.setChecked(getCalendarItem().isRecurring());
        setRecurrenceVisibility();
        displayRecurrenceFrequencyFields();
        CobrandProvider cobrand = CobrandProvider.getInstance(mActivity);
        final int todayColor = cobrand.getTodayTextColor();

        // By the time onClick runs, the CheckBox has already toggled, so the calls below see the
        // new state. Unchecking leaves the rule in the model; closeEdit clears it only on save.
        mRepeats.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!getCalendarItem().isRecurring()) {
                    // hasn't been recurring yet -- set to defaults
                    mRecurrenceFrequencyOptions.get(2).updateAppointment(getCalendarItem().getAppointmentDetails());
                    getCalendarItem().getAppointmentDetails().setRecurrenceInterval(1);
                }

                setRecurrenceVisibility();
                clearAccordionOptions();
                displayRecurrenceFrequencyFields();
            }
        });

        // setOnClickListener replaces any earlier listener, so calling displayRecurrence again (on
        // cancel or a start change) does not stack handlers. Each field handler opens its options
        // and then highlights the field in the today colour and bold; clearAccordionOptions undoes
        // the highlight.
        findViewById(R.id.recurrence_interval).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showIntervalOptions();
                mInterval.setStyledTextColor(todayColor);
                mInterval.setStyledTypeface(Typeface.DEFAULT_BOLD);
            }
        });

        findViewById(R.id.recurrence_frequency).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFrequencyOptions();
                mFrequency.setStyledTextColor(todayColor);
                mFrequency.setStyledTypeface(Typeface.DEFAULT_BOLD);
            }
        });

        findViewById(R.id.recurrence_week_month).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showWeekMonthOptions();
                mWeekMonth.setStyledTextColor(todayColor);
                mWeekMonth.setStyledTypeface(Typeface.DEFAULT_BOLD);
            }
        });

        findViewById(R.id.recurrence_day_week).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDayWeekOptions();
                mDayWeek.setStyledTextColor(todayColor);
                mDayWeek.setStyledTypeface(Typeface.DEFAULT_BOLD);
            }
        });

        findViewById(R.id.recurrence_month).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMonthOptions();
                mMonth.setStyledTextColor(todayColor);
                mMonth.setStyledTypeface(Typeface.DEFAULT_BOLD);
            }
        });

        findViewById(R.id.recurrence_month_day).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDayMonthOptions();
                mMonthDay.setStyledTextColor(todayColor);
                mMonthDay.setStyledTypeface(Typeface.DEFAULT_BOLD);
            }
        });
    }

    private void displayRecurrenceFrequencyFields() {
        // When repeats is unchecked nothing is redrawn, and the fields keep their last text while
        // setRecurrenceVisibility hides them.
        if (mRepeats.isChecked()) {
            // frequency
            RecurrenceFrequencyOption rfo = getMatchingFrequencyOption();
            // The first frequency option that matches the model decides the label and which of the
            // on, in and the connectors show.
            if (rfo != null) {
                mFrequency.setText(rfo.repeatsEvery());
                mOn.setVisibility(rfo.showOn() ? View.VISIBLE : View.GONE);
                mIn.setVisibility(rfo.showIn() ? View.VISIBLE : View.GONE);
                mThe.setVisibility(rfo.showThe() ? View.VISIBLE : View.GONE);
            } else {
                // no matching option: hide these fields
                mMonthDay.setText(null);
                mMonthDay.setVisibility(View.GONE);

                mMonth.setText(null);
                mMonth.setVisibility(View.GONE);

                mWeekMonth.setText(null);
                mWeekMonth.setVisibility(View.GONE);

                mDayWeek.setText(null);
                mDayWeek.setVisibility(View.GONE);

                mOn.setVisibility(View.GONE);
                mIn.setVisibility(View.GONE);
                mThe.setVisibility(View.GONE);
            }

            // day of the month:
            int[] byMonthDay = getCalendarItem().getAppointmentDetails().getRecurrenceByMonthDay();
            if (byMonthDay != null && byMonthDay.length > 0) {
                // Only the first value is shown; -1 is passed to getFancyNumber like any other
                // day.
                mMonthDay.setText(StringUtils.getFancyNumber(byMonthDay[0]));
                mMonthDay.setVisibility(View.VISIBLE);
            } else {
                mMonthDay.setText(null);
                mMonthDay.setVisibility(View.GONE);
            }

            // month of the year:
            int[] byMonth = getCalendarItem().getAppointmentDetails().getRecurrenceByMonth();
            if (byMonth != null && byMonth.length > 0) {
                // Months are stored 1-based, so month 1 shows the first month option.
                mMonth.setText(mRecurrenceMonthOptions.get(byMonth[0] - 1));
                mMonth.setVisibility(View.VISIBLE);
            } else {
                mMonth.setText(null);
                mMonth.setVisibility(View.GONE);
            }

            // weeks of the month
            String[] byDay = getCalendarItem().getAppointmentDetails().getRecurrenceByDay();
            mWeekMonth.setText(null);
            mWeekMonth.setVisibility(View.GONE);

            // A fresh array drops stale ticks, so the weekday checkboxes always reflect the by-day
            // entries redrawn here.
            mRecurrenceDayWeekSelected = new boolean[mRecurrenceDayWeekOptions.size()];
            if (byDay != null && byDay.length > 0) {

                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < byDay.length; i++) {
                    // If several entries carry a week-of-month prefix, the last one decides the
                    // label. For example {"1MO", "3WE"} shows the option at index 2.
                    int index = getWeekMonthIndex(byDay[i]);
                    if (index > -1) {
                        mWeekMonth.setText(mRecurrenceWeekMonthOptions.get(index));
                        mWeekMonth.setVisibility(View.VISIBLE);
                    }
                    // Each entry must end in a two-letter weekday code; the prefix before it is
                    // ignored here. For example "-1FR" maps to "FR".
                    index = getWeekdayIndex(byDay[i].substring(byDay[i].length() - 2));
                    sb.append(mRecurrenceShortWeekdays.get(index));
                    mRecurrenceDayWeekSelected[index] = true;
                    // Short names are joined with ", " in by-day order, for example {"MO", "WE"}
                    // gives the two short names separated by a comma.
                    if (i < byDay.length - 1) {
                        sb.append(", ");
                    }
                }
                mDayWeek.setText(sb.toString());
                mDayWeek.setVisibility(View.VISIBLE);

            } else {
                mDayWeek.setText(null);
                mDayWeek.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the option index whose code matches case-insensitively, or -1 when no code matches.
     */
    private int getWeekdayIndex(String weekdayAbbr) {
        for (int i = 0; i < mRecurrenceDayWeekOptions.size(); i++) {
            if (getWeekdayCode(i).equalsIgnoreCase(weekdayAbbr)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two-letter by-day code of the weekday option at index, e.g. "MO", whatever the locale. The
     * options start at the locale's first day of the week.
     */
    private static String getWeekdayCode(int index) {
        final String[] codes = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
        // Rotates the fixed Sunday-first table by the locale's first day. With Monday first (2),
        // index 0 gives (2 - 1 + 0) % 7 = 1, "MO", and index 6 gives 7 % 7 = 0, "SU".
        return codes[(Calendar.getInstance().getFirstDayOfWeek() - Calendar.SUNDAY + index) % codes.length];
    }

    /**
     * Maps a by-day entry's numeric prefix to a week-of-month option: "2MO" gives 1, "-1MO" gives
     * the last option, and a bare "MO" with no prefix gives -1.
     */
    private int getWeekMonthIndex(String dayOfWeek) {
        if (dayOfWeek.length() > 2) {
            // The prefix is everything before the final two characters and must parse as an
            // integer.
            int recurrenceSpecifier = Integer.parseInt(dayOfWeek.substring(0, dayOfWeek.length() - 2));
            if (recurrenceSpecifier == -1) {
                return mRecurrenceWeekMonthOptions.size() - 1;
            }
            return recurrenceSpecifier - 1;
        }
        return -1;
    }

    private void showWeekMonthOptions() {
        int selected = -1;
        String[] byDay = getCalendarItem().getAppointmentDetails().getRecurrenceByDay();
        if (byDay != null && byDay.length > 0) {
            // The current selection is read from the first entry only.
            selected = getWeekMonthIndex(byDay[0]);
        }

        showAccordionOptions(mRecurrenceWeekMonthOptions, selected, true, new EditDialog.OnOptionSelectedListener() {
            public boolean onOptionSelected(int item) {

                // This is the inverse of getWeekMonthIndex. With five options, item 0 gives 1 and
                // item 4 gives 5, which equals the size and becomes -1, meaning the last week.
                int recurrenceSpecifier = item + 1;
                if (recurrenceSpecifier == mRecurrenceWeekMonthOptions.size()) recurrenceSpecifier = -1;

                String[] byDay = getCalendarItem().getAppointmentDetails().getRecurrenceByDay();
                // Every entry is rewritten in place with the same new prefix and keeps its
                // weekday, so "2TU" with item 0 becomes "1TU".
                for (int i = 0; i < byDay.length; i++) {
                    byDay[i] = recurrenceSpecifier + byDay[i].substring(byDay[i].length() - 2);
                }

                getCalendarItem().getAppointmentDetails().setRecurrenceByDay(byDay);
                displayRecurrenceFrequencyFields();
                return true;
            }
        });
    }

    private void showDayWeekOptions() {
        // The weekday list is built by hand as checkboxes so several days can be chosen, so any
        // open accordion is cleared first.
        clearAccordionOptions();
        mDayWeekPrefix = "";
        String[] byDay = getCalendarItem().getAppointmentDetails().getRecurrenceByDay();
        if (byDay != null && byDay.length > 0 && byDay[0].length() > 2) {
            // Remembered so updateDayWeek can still use the prefix after every day is unticked.
            mDayWeekPrefix = byDay[0].substring(0, byDay[0].length() - 2);
        }

        LinearLayout options = (LinearLayout) findViewById(R.id.edit_dialog_options);

        for (int i = 0; i < mRecurrenceDayWeekOptions.size(); i++) {

            final int index = i;

            // Separators go only between rows, so n options get n - 1 separators.
            if (i > 0) {
                getLayoutInflater().inflate(R.layout.form_separator, options);
            }

            CheckBox cb = (CheckBox) getLayoutInflater().inflate(R.layout.recurrence_option_checkbox, null);

            cb.setText(mRecurrenceDayWeekOptions.get(i));

            // The checked state is set before the listener is attached, so filling in the list
            // does not write to the model.
            if (mRecurrenceDayWeekSelected[i]) {
                cb.setTypeface(Typeface.DEFAULT_BOLD);
                cb.setChecked(true);
            }

            cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    buttonView.setTypeface(isChecked ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                    mRecurrenceDayWeekSelected[index] = isChecked;
                    // Done is disabled while no weekday is ticked, which keeps an empty by-day
                    // list from being confirmed.
                    findViewById(R.id.done).setEnabled(hasDayWeekSelected());
                    updateDayWeek();
                    onAccordionOptionSelected();
                }
            });

            if (mUseGrayButtons) {
                ActivityUtils.makeCheckGray(cb);
            }

            options.addView(cb);
        }

        // Done acts as OK while the list is open, because this list has no single tap that closes
        // it.
        borrowDoneButton();

    }

    /**
     * Returns true as soon as any flag is set, and false for an all-false array.
     */
    private boolean hasDayWeekSelected() {
        boolean selected = false;
        for (boolean test : mRecurrenceDayWeekSelected) {
            selected = test;
            if (selected) break;
        }
        return selected;
    }

    /**
     * Changes only the label and click handler of Done; restoreDoneButton puts back the normal
     * label, enables it and reinstalls the base handler.
     */
    private void borrowDoneButton() {
        Button done = (Button) findViewById(R.id.done);
        done.setText(R.string.button_ok);

        done.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                clearAccordionOptions();
                restoreDoneButton();
            }
        });
    }

    private void restoreDoneButton() {
        Button done = (Button) findViewById(R.id.done);
        done.setText(R.string.button_done);
        done.setEnabled(true);
        // Without this, Done would keep the OK handler after the list closed and would only clear
        // options instead of closing the edit.
        setupDoneListener();
    }

    /**
     * Rebuilds the whole by-day list from the ticked flags, in option order, whatever order the
     * user ticked them in.
     */
    private void updateDayWeek() {
        List<String> recurrenceRules = new ArrayList<String>();
        // The week-of-month prefix comes from the first existing entry only, so all rebuilt
        // entries share it. With no entry left, the prefix from when the options opened is kept.
        String prefix = mDayWeekPrefix;

        String[] byDay = getCalendarItem().getAppointmentDetails().getRecurrenceByDay();
        if (byDay != null && byDay.length > 0 && byDay[0].length() > 2) {
            prefix = byDay[0].substring(0, byDay[0].length() - 2);
        }

        for (int i = 0; i < mRecurrenceDayWeekSelected.length; i++) {
            if (mRecurrenceDayWeekSelected[i]) {
                // Builds the same code that getWeekdayIndex matches against, so the round trip
                // through the checkboxes is stable.
                String abbr = getWeekdayCode(i);
                // For example, with prefix "2", a Monday-first locale and indexes 0 and 2 ticked,
                // the result is {"2MO", "2WE"}.
                recurrenceRules.add(prefix + abbr);
            }
        }

        // With nothing ticked this stores an empty array rather than null.
        String[] s = new String[recurrenceRules.size()];
        recurrenceRules.toArray(s);

        getCalendarItem().getAppointmentDetails().setRecurrenceByDay(s);
        // The redraw rebuilds mRecurrenceDayWeekSelected from the array just stored, giving the
        // same flags.
        displayRecurrenceFrequencyFields();
    }

    private void showMonthOptions() {
        int selected = -1;
        int[] byMonth = getCalendarItem().getAppointmentDetails().getRecurrenceByMonth();
        if (byMonth != null && byMonth.length > 0) {
            // Converts the stored 1-based month to a 0-based option index; -1 means no option is
            // highlighted.
            selected = byMonth[0] - 1;
        }

        showAccordionOptions(mRecurrenceMonthOptions, selected, true, new EditDialog.OnOptionSelectedListener() {
            public boolean onOptionSelected(int item) {
                int[] s = new int[1];
                // Stores a single month, so any other months in the model are replaced.
                s[0] = item + 1;
                getCalendarItem().getAppointmentDetails().setRecurrenceByMonth(s);
                displayRecurrenceFrequencyFields();
                return true;
            }
        });
    }

    private void showDayMonthOptions() {
        int selected = -1;
        int[] byMonthDay = getCalendarItem().getAppointmentDetails().getRecurrenceByMonthDay();
        if (byMonthDay != null && byMonthDay.length > 0) {
            // -1 is stored for the last option, so it is mapped back to that option's index here.
            if (byMonthDay[0] == -1)
                selected = mRecurrenceDayMonthOptions.size() - 1;
            else
                selected = byMonthDay[0] - 1;
        }

        showAccordionOptions(mRecurrenceDayMonthOptions, selected, true, new EditDialog.OnOptionSelectedListener() {
            public boolean onOptionSelected(int item) {
                // the last option means the last day of the month
                int[] s = new int[1];
                // With n options, item n - 1 stores -1 and any other item stores item + 1, so item
                // 14 stores day 15.
                s[0] = item == mRecurrenceDayMonthOptions.size()-1 ? -1 : item + 1;
                getCalendarItem().getAppointmentDetails().setRecurrenceByMonthDay(s);
                displayRecurrenceFrequencyFields();
                return true;
            }
        });
    }

    /**
     * Returns the first option in list order whose matches accepts the model, or null when none
     * does.
     */
    private RecurrenceFrequencyOption getMatchingFrequencyOption() {
        RecurrenceFrequencyOption rfo = null;
        for (RecurrenceFrequencyOption opt : mRecurrenceFrequencyOptions) {
            if (opt.matches(getCalendarItem().getAppointmentDetails())) {
                rfo = opt;
                break;
            }
        }
        return rfo;
    }

    private void showFrequencyOptions() {
        int selected = -1;
        RecurrenceFrequencyOption rfo = getMatchingFrequencyOption();
        if (rfo != null)
            selected = mRecurrenceFrequencyOptions.indexOf(rfo);

        // Picking an option lets the option itself rewrite the model's frequency fields; the
        // redraw then shows whatever it set.
        showAccordionOptions(mRecurrenceFrequencyOptions, selected, true, new EditDialog.OnOptionSelectedListener() {
            public boolean onOptionSelected(int item) {
                RecurrenceFrequencyOption rfo = mRecurrenceFrequencyOptions.get(item);
                rfo.updateAppointment(getCalendarItem().getAppointmentDetails());
                displayRecurrenceFrequencyFields();
                return true;
            }
        });
    }

    private void showIntervalOptions() {
        // The stored interval is clamped to the option count and made 0-based. With 5 options,
        // interval 7 highlights index 4, the extended entry; an interval of 0 gives -1, so nothing
        // is highlighted.
        int selected = Math.min(mRecurrenceIntervalOptions.size(), getCalendarItem().getAppointmentDetails().getRecurrenceInterval()) - 1;
        showAccordionOptions(mRecurrenceIntervalOptions, selected, true, new EditDialog.OnOptionSelectedListener() {
            public boolean onOptionSelected(int item) {
                // the last option shows the extended intervals
                boolean handled;
                // Item 1 stores interval 2, which displayRecurrenceInterval shows as "every
                // other".
                if (item+1 < mRecurrenceIntervalOptions.size()) {
                    getCalendarItem().getAppointmentDetails().setRecurrenceInterval(item + 1);
                    displayRecurrenceInterval();
                    handled = true;
                }
                else {
                    showExtendedIntervalOptions();
                    // The extended intervals are appended to the same options layout by
                    // showExtendedIntervalOptions, and false is returned in this case.
                    handled = false;
                }
                return handled;
            }
        });
    }

    @Override
    protected void onAccordionOptionSelected() {
        // Any weekday checkbox change is reported to recurrence edit listeners through this hook.
        broadcastRecurrenceEdit();
    }

    private void showExtendedIntervalOptions() {
        LinearLayout options = (LinearLayout) findViewById(R.id.edit_dialog_options);
        if (options.getChildCount() < mExtendedIntervalOptions.size()) {
            // only build the options the first time.  getChildCount() != 0 
            // doesn't work here like it does in other options because some
            // of the children are 'separators'
            for (final RecurrenceIntervalOption opt : mExtendedIntervalOptions) {

                // Each extended option adds a separator and a row, so the child count grows by two
                // per option.
                getLayoutInflater().inflate(R.layout.form_separator, options);

                TextView tv = (TextView) getLayoutInflater().inflate(
                        R.layout.edit_dialog_option, null);
                // The leading spaces indent the extended rows under the regular interval list.
                tv.setText("     " + opt.getFancyNumber());

                final EditDialog.OnOptionSelectedListener listener = new EditDialog.OnOptionSelectedListener() {
                    public boolean onOptionSelected(int item) {
                        // Unlike the other option listeners, this item is the interval value
                        // itself, taken from opt.getInterval(), not a list index.
                        getCalendarItem().getAppointmentDetails().setRecurrenceInterval(item);
                        displayRecurrenceInterval();
                        return true;
                    }
                };

                tv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        listener.onOptionSelected(opt.getInterval());
                        broadcastRecurrenceEdit();
                        // This row is built by hand, so it broadcasts the edit and closes the
                        // accordion itself.
                        clearAccordionOptions();
                    }
                });

                options.addView(tv);
            }
        }
    }

    private void displayRecurrenceInterval() {
        int interval = getCalendarItem().getAppointmentDetails().getRecurrenceInterval();
        // Intervals of 0 or 1 both read as plain "every"; 3 reads as "every" followed by the fancy
        // form of 3.
        if (interval <= 1) {
            mInterval.setText(getResources().getString(R.string.label_every));
        } else if (interval == 2) {
            mInterval.setText(getResources().getString(R.string.label_every_other));
        } else {
            mInterval.setText(getResources().getString(R.string.label_every) + " " + StringUtils.getFancyNumber(interval));
        }
    }

    private void setRecurrenceVisibility() {
        int visibility = mRepeats.isChecked() ? View.VISIBLE : View.GONE;

        // Both the edit and the display recurrence layouts follow the checkbox.
        PredicateLayout pl = (PredicateLayout) findViewById(R.id.recurrence);
        pl.setChildVisibility(visibility);

        pl = (PredicateLayout) findDisplayViewById(R.id.recurrence);
        pl.setChildVisibility(visibility);

        // The never label is the inverse of the recurrence fields: shown only when not repeating.
        int dateVisibility = mRepeats.isChecked() ? View.GONE : View.VISIBLE;

        mNever.setVisibility(dateVisibility);

        for (OnRepeatsCheckedListener listener : mOnRepeatsListeners) {
            listener.onRepeatsChecked(mRepeats.isChecked());
        }
    }

    private void broadcastRecurrenceEdit() {
        for (OnRecurrenceEditListener listener : mOnRecurrenceEditListeners) {
            listener.onRecurrenceEdit();
        }
    }

    public void addOnRepeatsCheckedListener(OnRepeatsCheckedListener listener) {
        mOnRepeatsListeners.add(listener);
    }

    public void addOnRecurrenceEditListener(OnRecurrenceEditListener listener) {
        mOnRecurrenceEditListeners.add(listener);
    }

    private void displayRecurrenceDates() {
        Date startDate = getCalendarItem().getStartDay();
        // The options are rebuilt from the current start day and each one is given that date, so
        // matching and labels follow the start day. This must run before any redraw that calls
        // getMatchingFrequencyOption.
        mRecurrenceFrequencyOptions = RecurrenceUtils.getRecurrenceFrequencyOptions(startDate);
        for (RecurrenceFrequencyOption opt : mRecurrenceFrequencyOptions) {
            opt.setDate(startDate);
        }
    }

    @Override
    protected void clearAccordionOptions() {
        // Returns every highlighted field to the link colour and normal weight, and puts back the
        // normal Done button before the base class clears the options.
        int color = getResources().getColor(R.color.cozi_link_text);
        mFrequency.setStyledTextColor(color);
        mFrequency.setStyledTypeface(Typeface.DEFAULT);
        mInterval.setStyledTextColor(color);
        mInterval.setStyledTypeface(Typeface.DEFAULT);
        mWeekMonth.setStyledTextColor(color);
        mWeekMonth.setStyledTypeface(Typeface.DEFAULT);
        mDayWeek.setStyledTextColor(color);
        mDayWeek.setStyledTypeface(Typeface.DEFAULT);
        mMonth.setStyledTextColor(color);
        mMonth.setStyledTypeface(Typeface.DEFAULT);
        mMonthDay.setStyledTextColor(color);
        mMonthDay.setStyledTypeface(Typeface.DEFAULT);
        restoreDoneButton();
        super.clearAccordionOptions();
    }

    private void initializeData() {
        // The order matters: the frequency options must exist before displayRecurrence matches
        // against them.
        displayRecurrenceDates();
        displayRecurrenceInterval();
        displayRecurrence();
    }

    /**
     * Taken each time the edit opens, so cancel returns to the state at the moment of opening, not
     * at construction.
     */
    protected void onShow(View source) {
        // save the current state of everything in case the user
        // hits Cancel
        mOrigInterval = getCalendarItem().getAppointmentDetails().getRecurrenceInterval();
        mOrigByDay = getCalendarItem().getAppointmentDetails().getRecurrenceByDay();
        mOrigByMonth = getCalendarItem().getAppointmentDetails().getRecurrenceByMonth();
        mOrigByMonthDay = getCalendarItem().getAppointmentDetails().getRecurrenceByMonthDay();
        mOrigFrequency = getCalendarItem().getAppointmentDetails().getRecurrenceFrequency();
        mOrigRecurs = getCalendarItem().isRecurring();
    }
    
    protected void closeEdit(boolean save) {
        if (save) {
            // An unchecked box clears the rule only now, on save, so toggling repeats off and on
            // before saving keeps the edited rule.
            if (!mRepeats.isChecked()) {
                getCalendarItem().getAppointmentDetails().clearRecurrence();
            }
            for (StartDateTimeChangedListener listener : mStartChangedListeners) {
                listener.onStartDateTimeChanged();
            }
        } else {
            // hit Cancel, so restore everything to the way it was
            if (mOrigRecurs) {
                getCalendarItem().getAppointmentDetails().setRecurrenceInterval(mOrigInterval);
                getCalendarItem().getAppointmentDetails().setRecurrenceByDay(mOrigByDay);
                getCalendarItem().getAppointmentDetails().setRecurrenceByMonth(mOrigByMonth);
                getCalendarItem().getAppointmentDetails().setRecurrenceByMonthDay(mOrigByMonthDay);
                getCalendarItem().getAppointmentDetails().setRecurrenceFrequency(mOrigFrequency);
            }
            else {
                getCalendarItem().getAppointmentDetails().clearRecurrence();
            }
            // Redraws everything, including the checkbox, from the restored model.
            initializeData();
        }
        // Runs for both save and cancel, so any open accordion and the borrowed Done button are
        // reset before the base class closes the edit.
        clearAccordionOptions();
        super.closeEdit(save);
    }

    private boolean hasRecurrenceOneItem(AppointmentDetails apt) {

        // returns true if none of by-day, by-month or by-month-day has more than one value

        String[] byDate = apt.getRecurrenceByDay();
        int[] byMonth = apt.getRecurrenceByMonth();
        int[] byMonthDay = apt.getRecurrenceByMonthDay();

        return (byDate == null || byDate.length < 2)
                && (byMonth == null || byMonth.length < 2)
                && (byMonthDay == null || byMonthDay.length < 2);
    }

    /**
     * Rebuilds the options for the new start day and, when one still matches and no field holds
     * more than one value, lets it rewrite the model. Rules with several days, months or month
     * days are left as they are; the whole recurrence view is then redrawn.
     */
    public void onStartDateTimeChanged() {
        displayRecurrenceDates();
        RecurrenceFrequencyOption rfo = getMatchingFrequencyOption();
        AppointmentDetails apt = getCalendarItem().getAppointmentDetails();
        if (rfo != null && hasRecurrenceOneItem(apt)) {
            rfo.updateAppointment(apt);
        }
        displayRecurrence();
    }

    public void addStartChangedListener(StartDateTimeChangedListener listener) {
        mStartChangedListeners.add(listener);
    }
}
