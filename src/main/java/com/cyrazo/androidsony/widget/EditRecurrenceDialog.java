/*
 * Lets the user edit an item's recurrence: a repeats checkbox plus tappable fields for frequency,
 * interval, week of month, weekdays, month and day of month, each opening an option list. Every
 * choice is written straight into the item's AppointmentDetails, and
 * displayRecurrenceFrequencyFields then redraws all the fields from those details, so the details
 * are the only source of truth. The frequency options are built from the item's start day, so
 * displayRecurrenceDates must run before anything that reads them. onShow snapshots the recurrence
 * so that closing without saving can restore it; listeners are told when the repeats state, the
 * recurrence or the start changes.
 */
package com.cyrazo.androidsony.widget;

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

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.model.AppointmentDetails;
import com.cyrazo.androidsony.model.CalendarItem;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.RecurrenceUtils;
import com.cyrazo.androidsony.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Dialog that edits the recurrence of one calendar item; it also listens for start date changes so
 * its start-dependent frequency options can be rebuilt.
 */
public class EditRecurrenceDialog extends EditCalendarItemDialog implements StartDateTimeChangedListener
{
  private CheckBox mRepeats;
  /**
   * Each TextViewList below holds the view from findViewById and the one from findDisplayViewById
   * for the same id; the styled ones are the tappable fields that clearAccordionOptions resets.
   */
  private ActivityUtils.TextViewList mNever;
  private ActivityUtils.TextViewList mFrequency;
  private ActivityUtils.TextViewList mInterval;
  private ActivityUtils.TextViewList mWeekMonth;
  private ActivityUtils.TextViewList mDayWeek;
  private ActivityUtils.TextViewList mMonth;
  private ActivityUtils.TextViewList mMonthDay;
  private ActivityUtils.TextViewList mOn;
  private ActivityUtils.TextViewList mIn;
  private ActivityUtils.TextViewList mThe;
  /**
   * Built from the item's start day in displayRecurrenceDates and rebuilt whenever the start
   * changes; it is null until then.
   */
  private List<RecurrenceUtils.RecurrenceFrequencyOption> mRecurrenceFrequencyOptions;
  private List<RecurrenceUtils.RecurrenceIntervalOption> mRecurrenceIntervalOptions;
  private List<RecurrenceUtils.RecurrenceIntervalOption> mExtendedIntervalOptions;
  private List<String> mRecurrenceWeekMonthOptions;
  private List<String> mRecurrenceDayWeekOptions;
  private List<String> mRecurrenceMonthOptions;
  private List<String> mRecurrenceDayMonthOptions;
  /**
   * One flag per weekday option, in the same order as mRecurrenceDayWeekOptions.
   * displayRecurrenceFrequencyFields rebuilds it from the BYDAY values and the weekday checkboxes
   * update it.
   */
  private boolean mRecurrenceDayWeekSelected[];
  private List<String> mRecurrenceShortWeekdays;
  private List<OnRepeatsCheckedListener> mOnRepeatsListeners =
          new ArrayList<OnRepeatsCheckedListener>();
  private List<OnRecurrenceEditListener> mOnRecurrenceEditListeners =
          new ArrayList<OnRecurrenceEditListener>();
  private List<StartDateTimeChangedListener> mStartChangedListeners =
          new ArrayList<StartDateTimeChangedListener>();
  /**
   * Snapshot taken in onShow and written back by closeEdit when the edit is cancelled on an item
   * that already recurred.
   */
  private int mOrigInterval;
  private String[] mOrigByDay;
  private int[] mOrigByMonth;
  private int[] mOrigByMonthDay;
  private String mOrigFrequency;
  private boolean mOrigRecurs;

  public EditRecurrenceDialog(Activity activity, int id, ScrollView mainForm,
                              RelativeLayout form, CalendarItem item)
  {
    super(activity, id, R.layout.edit_calendaritem_recurrence, mainForm, form, item);
    // Must run after super, because it reads the views and option lists that setupViews fills in.
    initializeData();
  }

  @Override
  protected void setupViews(int resourceId)
  {
    super.setupViews(resourceId);

    mRepeats = (CheckBox) findViewById(R.id.repeats);
    Resources res = getContext().getResources();
    mRecurrenceIntervalOptions = RecurrenceUtils.getRecurrenceIntervalOptions(res);
    mExtendedIntervalOptions = RecurrenceUtils.getExtendedIntervalOptions(res);
    mRecurrenceWeekMonthOptions = RecurrenceUtils.getRecurrenceWeekMonthOptions(res);
    mRecurrenceDayWeekOptions = RecurrenceUtils.getRecurrenceDayWeekOptions();
    mRecurrenceShortWeekdays = RecurrenceUtils.getRecurrenceShortWeekdays();
    // Sized from the weekday option list so that indexes match; replaced with a fresh array on
    // each redraw.
    mRecurrenceDayWeekSelected = new boolean[mRecurrenceDayWeekOptions.size()];
    mRecurrenceMonthOptions = RecurrenceUtils.getRecurrenceMonthOptions();
    mRecurrenceDayMonthOptions = RecurrenceUtils.getRecurrenceDayMonthOptions();
    mFrequency = new ActivityUtils.TextViewList();
    mFrequency.addStyledTextView((TextView) findViewById(R.id.recurrence_frequency));
    mFrequency.addTextView((TextView) findDisplayViewById(R.id.recurrence_frequency));
    mInterval = new ActivityUtils.TextViewList();
    mInterval.addStyledTextView((TextView) findViewById(R.id.recurrence_interval));
    mInterval.addTextView((TextView) findDisplayViewById(R.id.recurrence_interval));
    mWeekMonth = new ActivityUtils.TextViewList();
    mWeekMonth.addStyledTextView((TextView) findViewById(R.id.recurrence_week_month));
    mWeekMonth.addTextView((TextView) findDisplayViewById(R.id.recurrence_week_month));
    mDayWeek = new ActivityUtils.TextViewList();
    mDayWeek.addStyledTextView((TextView) findViewById(R.id.recurrence_day_week));
    mDayWeek.addTextView((TextView) findDisplayViewById(R.id.recurrence_day_week));
    mMonth = new ActivityUtils.TextViewList();
    mMonth.addStyledTextView((TextView) findViewById(R.id.recurrence_month));
    mMonth.addTextView((TextView) findDisplayViewById(R.id.recurrence_month));
    mMonthDay = new ActivityUtils.TextViewList();
    mMonthDay.addStyledTextView((TextView) findViewById(R.id.recurrence_month_day));
    mMonthDay.addTextView((TextView) findDisplayViewById(R.id.recurrence_month_day));
    mOn = new ActivityUtils.TextViewList();
    mOn.addTextView((TextView) findViewById(R.id.on_label));
    mOn.addTextView((TextView) findDisplayViewById(R.id.on_label));
    mIn = new ActivityUtils.TextViewList();
    mIn.addTextView((TextView) findViewById(R.id.in_label));
    mIn.addTextView((TextView) findDisplayViewById(R.id.in_label));
    mThe = new ActivityUtils.TextViewList();
    mThe.addTextView((TextView) findViewById(R.id.the_label));
    mThe.addTextView((TextView) findDisplayViewById(R.id.the_label));

    mNever = new ActivityUtils.TextViewList();
    mNever.addTextView((TextView) findViewById(R.id.repeats_never));
    mNever.addTextView((TextView) findDisplayViewById(R.id.repeats_never));
  }

  @Override
  protected void setupCobrand()
  {
    super.setupCobrand();
    if (mUseGrayButtons)
    {
      ActivityUtils.makeCheckGray(mRepeats);
    }
  }

  @Override
  protected void setupListeners()
  {
    super.setupListeners();
  }

  /**
   * Syncs the checkbox with the item, redraws the fields and attaches click handlers. It runs
   * again after a cancel and after a start change, and each run replaces the previous handlers.
   */
  private void displayRecurrence()
  {
    mRepeats.setChecked(getCalendarItem().isRecurring());
    setRecurrenceVisibility();
    displayRecurrenceFrequencyFields();
    CobrandProvider cobrandProvider = CobrandProvider.getInstance(mActivity);
    // Read once here; the handlers below use this colour to mark which field has its options open.
    final int todayColor = cobrandProvider.getTodayTextColor();
    mRepeats.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // A CompoundButton toggles itself before onClick runs, so mRepeats already holds the new
        // state. If the item has no recurrence yet, it gets the frequency option at index 2 and an
        // interval of 1, so the fields have values to show.
        if (!getCalendarItem().isRecurring())
        {
          mRecurrenceFrequencyOptions.get(2).updateAppointment(getCalendarItem()
                  .getAppointmentDetails());
          getCalendarItem().getAppointmentDetails().setRecurrenceInterval(1);
        }
        setRecurrenceVisibility();
        // Closes any open option list before the fields are redrawn for the new state.
        clearAccordionOptions();
        displayRecurrenceFrequencyFields();
      }
    });
    findViewById(R.id.recurrence_interval).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Each field handler opens its own option list and then highlights its own field;
        // clearAccordionOptions undoes the highlight.
        showIntervalOptions();
        mInterval.setStyledTextColor(todayColor);
        mInterval.setStyledTypeface(Typeface.DEFAULT_BOLD);
      }
    });
    findViewById(R.id.recurrence_frequency).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        showFrequencyOptions();
        mFrequency.setStyledTextColor(todayColor);
        mFrequency.setStyledTypeface(Typeface.DEFAULT_BOLD);
      }
    });
    findViewById(R.id.recurrence_week_month).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        showWeekMonthOptions();
        mWeekMonth.setStyledTextColor(todayColor);
        mWeekMonth.setStyledTypeface(Typeface.DEFAULT_BOLD);
      }
    });
    findViewById(R.id.recurrence_day_week).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        showDayWeekOptions();
        mDayWeek.setStyledTextColor(todayColor);
        mDayWeek.setStyledTypeface(Typeface.DEFAULT_BOLD);
      }
    });
    findViewById(R.id.recurrence_month).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        showMonthOptions();
        mMonth.setStyledTextColor(todayColor);
        mMonth.setStyledTypeface(Typeface.DEFAULT_BOLD);
      }
    });
    findViewById(R.id.recurrence_month_day).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        showDayMonthOptions();
        mMonthDay.setStyledTextColor(todayColor);
        mMonthDay.setStyledTypeface(Typeface.DEFAULT_BOLD);
      }
    });
  }

  /**
   * Rebuilds the visible text of every recurrence field from the current AppointmentDetails. It
   * does nothing while the checkbox is unchecked, because setRecurrenceVisibility has hidden the
   * fields then.
   */
  private void displayRecurrenceFrequencyFields()
  {
    if (mRepeats.isChecked())
    {
      RecurrenceUtils.RecurrenceFrequencyOption rfo = getMatchingFrequencyOption();

      // The matching option decides the frequency text and whether the "on", "in" and "the" labels
      // show. With no match, every dependent field is hidden first; the blocks below can show some
      // of them again.
      if (rfo != null)
      {
        mFrequency.setText(rfo.repeatsEvery());
        mOn.setVisibility(rfo.showOn() ? View.VISIBLE : View.GONE);
        mIn.setVisibility(rfo.showIn() ? View.VISIBLE : View.GONE);
        mThe.setVisibility(rfo.showThe() ? View.VISIBLE : View.GONE);
      }
      else
      {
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
      int byMonthDayValues[] = getCalendarItem().getAppointmentDetails()
              .getRecurrenceByMonthDay();

      if (byMonthDayValues != null && byMonthDayValues.length > 0)
      {
        // Only the first BYMONTHDAY value is shown, e.g. {15} shows the fancy form of 15.
        mMonthDay.setText(StringUtils.getFancyNumber((byMonthDayValues[0])));
        mMonthDay.setVisibility(View.VISIBLE);
      }
      else
      {
        mMonthDay.setText(null);
        mMonthDay.setVisibility(View.GONE);
      }
      int byMonthValues[] = getCalendarItem().getAppointmentDetails().getRecurrenceByMonth();

      if (byMonthValues != null && byMonthValues.length > 0)
      {
        // Months are stored 1-based and the option list is 0-based, so byMonth {3} shows
        // mRecurrenceMonthOptions.get(2).
        mMonth.setText(mRecurrenceMonthOptions.get(byMonthValues[0] - 1));
        mMonth.setVisibility(View.VISIBLE);
      }
      else
      {
        mMonth.setText(null);
        mMonth.setVisibility(View.GONE);
      }

      String byDayValues[] = getCalendarItem().getAppointmentDetails().getRecurrenceByDay();

      // The week-of-month field starts hidden and shows only if some BYDAY entry has a numeric
      // prefix; when several do, the last one sets the text.
      mWeekMonth.setText(null);
      mWeekMonth.setVisibility(View.GONE);
      // Rebuilt on each redraw so that weekdays no longer in BYDAY do not stay checked in the
      // weekday picker.
      mRecurrenceDayWeekSelected = new boolean[mRecurrenceDayWeekOptions.size()];

      if (byDayValues != null && byDayValues.length > 0)
      {
        StringBuilder days = new StringBuilder();

        for (int i = 0; i < byDayValues.length; i++)
        {
          int weekMonthIndex = getWeekMonthIndex(byDayValues[i]);

          if (weekMonthIndex > -1)
          {
            mWeekMonth.setText(mRecurrenceWeekMonthOptions.get(weekMonthIndex));
            mWeekMonth.setVisibility(View.VISIBLE);
          }

          // The last two characters are the weekday code, e.g. "2TU" gives "TU". It is matched to
          // a weekday index, which picks the short name and sets that day's flag.
          int weekdayIndex = getWeekdayIndex(
                  byDayValues[i].substring(byDayValues[i].length() - 2));
          days.append(mRecurrenceShortWeekdays.get(weekdayIndex));
          mRecurrenceDayWeekSelected[weekdayIndex] = true;

          // Comma-separates the short names, e.g. {"MO","WE"} gives the short forms of Monday and
          // Wednesday joined by ", ".
          if (i < byDayValues.length - 1)
          {
            days.append(", ");
          }
        }
        mDayWeek.setText(days.toString());
        mDayWeek.setVisibility(View.VISIBLE);
      }
      else
      {
        mDayWeek.setText(null);
        mDayWeek.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Returns the index of the first weekday option whose first two letters equal the two-letter
   * code, ignoring case, or -1 if none does.
   */
  private int getWeekdayIndex(String abbreviation)
  {
    int index = -1;

    for (int i = 0; i < mRecurrenceDayWeekOptions.size(); i++)
    {
      if (mRecurrenceDayWeekOptions.get(i).substring(0, 2).toUpperCase().
              equalsIgnoreCase(abbreviation))
      {
        index = i;
        break;
      }
    }
    return index;
  }

  /**
   * Turns the numeric prefix of a BYDAY entry into an index in the week-of-month options. "2TU"
   * gives prefix 2 and index 1; "-1FR" gives the last option; a bare code such as "TU" has no
   * prefix and gives -1.
   */
  private int getWeekMonthIndex(String byDay)
  {
    int index = -1;

    if (byDay.length() > 2)
    {
      int byDayPrefix = Integer.parseInt(byDay.substring(0, byDay.length() - 2));
      if (byDayPrefix == -1)
      {
        index = mRecurrenceWeekMonthOptions.size() - 1;
      }
      else
      {
        index = byDayPrefix - 1;
      }
    }
    return index;
  }

  private void showWeekMonthOptions()
  {
    int selected = -1;
    String byDayValues[] = getCalendarItem().getAppointmentDetails().getRecurrenceByDay();

    if (byDayValues != null && byDayValues.length > 0)
    {
      // Only the first BYDAY entry's prefix is used to preselect an option.
      selected = getWeekMonthIndex(byDayValues[0]);
    }
    showAccordionOptions(mRecurrenceWeekMonthOptions, selected, true,
            new EditDialog.OnOptionSelectedListener()
            {
              public boolean onOptionSelected(int item)
              {
                // Reverses getWeekMonthIndex: item i becomes prefix i+1, except the last item,
                // which becomes -1. With five options, item 4 gives 5, which equals the size, so
                // the prefix is -1.
                int byDayPrefix = item + 1;

                if (byDayPrefix == mRecurrenceWeekMonthOptions.size())
                {
                  byDayPrefix = -1;
                }

                String byDayValues[] = getCalendarItem().getAppointmentDetails()
                        .getRecurrenceByDay();

                // Rewrites each entry in place, keeping its two-letter weekday and swapping the
                // prefix, e.g. "2TU" becomes "-1TU".
                for (int i = 0; i < byDayValues.length; i++)
                {
                  byDayValues[i] = byDayPrefix +
                          byDayValues[i].substring(byDayValues[i].length() - 2);
                }
                getCalendarItem().getAppointmentDetails().setRecurrenceByDay(byDayValues);
                displayRecurrenceFrequencyFields();
                return true;
              }
            });
  }

  /**
   * Weekdays allow several choices at once, so this builds its own checkbox list in the options
   * container rather than calling showAccordionOptions.
   */
  private void showDayWeekOptions()
  {
    clearAccordionOptions();

    LinearLayout options = (LinearLayout) findViewById(R.id.edit_dialog_options);

    for (int i = 0; i < mRecurrenceDayWeekOptions.size(); i++)
    {
      final int index = i;

      // A separator goes between checkboxes, never before the first.
      if (i > 0)
      {
        getLayoutInflater().inflate(R.layout.form_separator, options);
      }

      CheckBox cb = (CheckBox) getLayoutInflater().inflate(R.layout.recurrence_option_checkbox,
              null);
      cb.setText(mRecurrenceDayWeekOptions.get(i));

      // Checked days are shown in bold, matching the typeface the change handler below sets.
      if (mRecurrenceDayWeekSelected[i])
      {
        cb.setTypeface(Typeface.DEFAULT_BOLD);
        cb.setChecked(true);
      }

      cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
        public void onCheckedChanged(CompoundButton v, boolean checked)
        {
          v.setTypeface(checked ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
          mRecurrenceDayWeekSelected[index] = checked;
          // Done stays enabled only while at least one day is checked, so the BYDAY list cannot be
          // confirmed empty through this button.
          findViewById(R.id.done).setEnabled(hasDayWeekSelected());
          // Each toggle is written to the item at once and announced through
          // onAccordionOptionSelected, not only when the list closes.
          updateDayWeek();
          onAccordionOptionSelected();
        }
      });

      if (mUseGrayButtons)
      {
        ActivityUtils.makeCheckGray(cb);
      }
      options.addView(cb);
    }
    // The checkbox list has no single pick that closes it, so the shared done button is borrowed
    // to close it.
    borrowDoneButton();
  }

  /**
   * True as soon as any weekday flag is set; false for an all-false array.
   */
  private boolean hasDayWeekSelected()
  {
    boolean result = false;

    for (boolean isSelected : mRecurrenceDayWeekSelected)
    {
      if (isSelected)
      {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Relabels the done button to OK and makes it only close the option list; restoreDoneButton must
   * follow so the button goes back to its normal label and handler.
   */
  private void borrowDoneButton()
  {
    Button done = (Button) findViewById(R.id.done);
    done.setText(R.string.button_ok);
    done.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        clearAccordionOptions();
        restoreDoneButton();
      }
    });
  }

  /**
   * Restores the done button's label and reattaches the handler from setupDoneListener.
   */
  private void restoreDoneButton()
  {
    Button done = (Button) findViewById(R.id.done);
    done.setText(R.string.button_done);
    setupDoneListener();
  }

  /**
   * Rebuilds BYDAY from the weekday flags, in option order, reusing the numeric prefix of the
   * current first entry.
   */
  private void updateDayWeek()
  {
    List<String> selected = new ArrayList();
    String prefix = "";
    String byDay[] = getCalendarItem().getAppointmentDetails().getRecurrenceByDay();

    // Only entries longer than the two-letter code carry a prefix, e.g. "2TU" gives "2" and "TU"
    // gives "".
    if (byDay != null && byDay.length > 0 && byDay[0].length() > 2)
    {
      prefix = byDay[0].substring(0, byDay[0].length() - 2);
    }

    for (int i = 0; i < mRecurrenceDayWeekSelected.length; i++)
    {
      if (mRecurrenceDayWeekSelected[i])
      {
        // For example, with prefix "2" and Tuesday and Thursday checked, BYDAY becomes
        // {"2TU","2TH"}. With nothing checked, it becomes an empty array.
        String abbreviation = mRecurrenceDayWeekOptions.get(i).substring(0, 2).toUpperCase();
        selected.add(prefix + abbreviation);
      }
    }
    String values[] = new String[selected.size()];
    selected.toArray(values);
    getCalendarItem().getAppointmentDetails().setRecurrenceByDay(values);
    displayRecurrenceFrequencyFields();
  }

  private void showMonthOptions()
  {
    int selected = -1;
    int byMonthValues[] = getCalendarItem().getAppointmentDetails().getRecurrenceByMonth();

    if (byMonthValues != null && byMonthValues.length > 0)
    {
      // Stored months are 1-based, so month 3 preselects item 2.
      selected = byMonthValues[0] - 1;
    }
    showAccordionOptions(mRecurrenceMonthOptions, selected, true,
            new EditDialog.OnOptionSelectedListener()
            {
              public boolean onOptionSelected(int item)
              {
                // A single month replaces whatever BYMONTH held; item 0 stores 1.
                int[] byMonthValues = new int[1];
                byMonthValues[0] = item + 1;
                getCalendarItem().getAppointmentDetails().setRecurrenceByMonth(byMonthValues);
                displayRecurrenceFrequencyFields();
                return true;
              }
            });
  }

  private void showDayMonthOptions()
  {
    int selected = -1;
    int byMonthDayValues[] = getCalendarItem().getAppointmentDetails().getRecurrenceByMonthDay();

    // A stored -1 maps to the last option in the list; any other value n maps to item n-1.
    if (byMonthDayValues != null && byMonthDayValues.length > 0)
    {
      if (byMonthDayValues[0] == -1)
      {
        selected = mRecurrenceDayMonthOptions.size() - 1;
      }
      else
      {
        selected = byMonthDayValues[0] - 1;
      }
    }
    showAccordionOptions(mRecurrenceDayMonthOptions, selected, true,
            new EditDialog.OnOptionSelectedListener()
            {
              public boolean onOptionSelected(int item)
              {
                int[] byMonthDayValues = new int[1];
                // Inverse of the mapping above: the last item stores -1 and every other item i
                // stores i+1.
                byMonthDayValues[0] = (item == mRecurrenceDayMonthOptions.size() - 1) ? -1
                                                                                      : item + 1;
                getCalendarItem().getAppointmentDetails().setRecurrenceByMonthDay(byMonthDayValues);
                displayRecurrenceFrequencyFields();
                return true;
              }
            });
  }

  /**
   * Returns the first frequency option whose matches accepts the current details, so list order
   * settles any overlap; null if none matches.
   */
  private RecurrenceUtils.RecurrenceFrequencyOption getMatchingFrequencyOption()
  {
    RecurrenceUtils.RecurrenceFrequencyOption rfo = null;

    for (RecurrenceUtils.RecurrenceFrequencyOption tmp : mRecurrenceFrequencyOptions)
    {
      if (tmp.matches(getCalendarItem().getAppointmentDetails()))
      {
        rfo = tmp;
        break;
      }
    }
    return rfo;
  }

  private void showFrequencyOptions()
  {
    int selected = -1;
    RecurrenceUtils.RecurrenceFrequencyOption rfo = getMatchingFrequencyOption();

    if (rfo != null)
    {
      // Preselects the matching option; -1 when nothing matches.
      selected = mRecurrenceFrequencyOptions.indexOf(rfo);
    }
    showAccordionOptions(mRecurrenceFrequencyOptions, selected, true,
            new EditDialog.OnOptionSelectedListener()
            {
              public boolean onOptionSelected(int which)
              {
                RecurrenceUtils.RecurrenceFrequencyOption rfo =
                        mRecurrenceFrequencyOptions.get(which);
                // The chosen option writes its own rule into the details, and the redraw then
                // shows whatever fields that rule uses.
                rfo.updateAppointment(getCalendarItem().getAppointmentDetails());
                displayRecurrenceFrequencyFields();
                return true;
              }
            });
  }

  private void showIntervalOptions()
  {
    // Intervals are 1-based and capped at the list length. With four options, interval 2
    // preselects item 1, interval 10 preselects item 3, and interval 0 gives -1.
    int selected = Math.min(mRecurrenceIntervalOptions.size(),
            getCalendarItem().getAppointmentDetails().getRecurrenceInterval()) - 1;

    showAccordionOptions(mRecurrenceIntervalOptions, selected, true,
            new EditDialog.OnOptionSelectedListener()
            {
              public boolean onOptionSelected(int item)
              {
                boolean handled = true;

                // Every item but the last sets the interval to item+1. The last item adds the
                // extended choices to the list instead and reports false.
                if (item + 1 < mRecurrenceIntervalOptions.size())
                {
                  getCalendarItem().getAppointmentDetails().setRecurrenceInterval(item + 1);
                  displayRecurrenceInterval();
                }
                else
                {
                  showExtendedIntervalOptions();
                  handled = false;
                }
                return handled;
              }
            });
  }

  /**
   * Overrides the base hook so that every option pick is also announced to the recurrence edit
   * listeners.
   */
  protected void onAccordionOptionSelected()
  {
    broadcastRecurrenceEdit();
  }

  /**
   * Appends a separator and a row for each extended interval to the open option list. Nothing is
   * added while the list already has at least as many children as there are extended options.
   */
  private void showExtendedIntervalOptions()
  {
    LinearLayout intervalOptionsList = (LinearLayout) findViewById(R.id.edit_dialog_options);
    if (intervalOptionsList.getChildCount() < mExtendedIntervalOptions.size())
    {
      for (final RecurrenceUtils.RecurrenceIntervalOption opt : mExtendedIntervalOptions)
      {
        getLayoutInflater().inflate(R.layout.form_separator, intervalOptionsList);
        TextView tv = (TextView) getLayoutInflater().inflate(R.layout.edit_dialog_option, null);
        // The leading spaces indent the extended rows under the normal ones.
        tv.setText("     " + opt.getFancyNumber());
        final EditDialog.OnOptionSelectedListener listener =
                new EditDialog.OnOptionSelectedListener()
                {
                  public boolean onOptionSelected(int interval)
                  {
                    getCalendarItem().getAppointmentDetails().setRecurrenceInterval(interval);
                    displayRecurrenceInterval();
                    return true;
                  }
                };
        tv.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            // A row click stores that option's interval, tells the edit listeners and closes the
            // list.
            listener.onOptionSelected(opt.getInterval());
            broadcastRecurrenceEdit();
            clearAccordionOptions();
          }
        });
        intervalOptionsList.addView(tv);
      }
    }
  }

  /**
   * Interval 0 or 1 shows the plain "every" label, 2 shows "every other", and anything higher adds
   * its fancy number, e.g. 3 gives the "every" label followed by the fancy form of 3.
   */
  private void displayRecurrenceInterval()
  {
    int interval = getCalendarItem().getAppointmentDetails().getRecurrenceInterval();
    if (interval <= 1)
    {
      mInterval.setText(getResources().getString(R.string.label_every));
    }
    else if (interval == 2)
    {
      mInterval.setText(getResources().getString(R.string.label_every_other));
    }
    else
    {
      mInterval.setText(getResources().getString(R.string.label_every) +
              " " + StringUtils.getFancyNumber(interval));
    }
  }

  private void setRecurrenceVisibility()
  {
    // A checked box shows the recurrence fields in both the edit and display layouts and hides the
    // "never" text; an unchecked box does the reverse.
    int visibility = mRepeats.isChecked() ? View.VISIBLE : View.GONE;
    PredicateLayout pl = (PredicateLayout) findViewById(R.id.recurrence);
    pl.setChildVisibility(visibility);
    PredicateLayout displayPl = (PredicateLayout) findDisplayViewById(R.id.recurrence);
    displayPl.setChildVisibility(visibility);
    visibility = mRepeats.isChecked() ? View.GONE : View.VISIBLE;
    mNever.setVisibility(visibility);

    // Listeners hear the current state on every call, both after a click and when the dialog
    // redraws after setup, a cancel or a start change.
    for (OnRepeatsCheckedListener listener : mOnRepeatsListeners)
    {
      listener.onRepeatsChecked(mRepeats.isChecked());
    }
  }

  private void broadcastRecurrenceEdit()
  {
    for (OnRecurrenceEditListener listener : mOnRecurrenceEditListeners)
    {
      listener.onRecurrenceEdit();
    }
  }

  public void addOnRepeatsCheckedListener(OnRepeatsCheckedListener listener)
  {
    mOnRepeatsListeners.add(listener);
  }

  public void addOnRecurrenceEditListener(OnRecurrenceEditListener listener)
  {
    mOnRecurrenceEditListeners.add(listener);
  }

  /**
   * Rebuilds the frequency options for the item's start day. Must run before
   * getMatchingFrequencyOption or displayRecurrence, which read this list.
   */
  private void displayRecurrenceDates()
  {
    Date startDate = getCalendarItem().getStartDay();
    mRecurrenceFrequencyOptions = RecurrenceUtils.getRecurrenceFrequencyOptions(startDate);

    for (RecurrenceUtils.RecurrenceFrequencyOption opt : mRecurrenceFrequencyOptions)
    {
      opt.setDate(startDate);
    }
  }

  /**
   * Sets all six tappable fields back to the link colour and default typeface, undoing the
   * highlight added when a field's options were opened, before the base closes the list.
   */
  protected void clearAccordionOptions()
  {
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
    super.clearAccordionOptions();
  }

  private void initializeData()
  {
    displayRecurrenceDates();
    displayRecurrenceInterval();
    displayRecurrence();
  }

  /**
   * Snapshots the current recurrence so that a cancel can restore it.
   */
  @Override
  protected void onShow(View clickedView)
  {
    mOrigInterval = getCalendarItem().getAppointmentDetails().getRecurrenceInterval();
    mOrigByDay = getCalendarItem().getAppointmentDetails().getRecurrenceByDay();
    mOrigByMonth = getCalendarItem().getAppointmentDetails().getRecurrenceByMonth();
    mOrigByMonthDay = getCalendarItem().getAppointmentDetails().getRecurrenceByMonthDay();
    mOrigFrequency = getCalendarItem().getAppointmentDetails().getRecurrenceFrequency();
    mOrigRecurs = getCalendarItem().isRecurring();
  }

  @Override
  protected void closeEdit(boolean saveItem)
  {
    if (saveItem)
    {
      // An unchecked box discards any rule edited while the dialog was open.
      if (!mRepeats.isChecked())
      {
        getCalendarItem().getAppointmentDetails().clearRecurrence();
      }

      // Start listeners are notified on save only, after the recurrence has been settled.
      for (StartDateTimeChangedListener listener : mStartChangedListeners)
      {
        listener.onStartDateTimeChanged();
      }
    }
    else
    {
      // A cancel writes back the snapshot if the item recurred when opened, and clears the rule
      // otherwise. initializeData then redraws the fields from the restored values.
      if (mOrigRecurs)
      {
        getCalendarItem().getAppointmentDetails().setRecurrenceInterval(mOrigInterval);
        getCalendarItem().getAppointmentDetails().setRecurrenceByDay(mOrigByDay);
        getCalendarItem().getAppointmentDetails().setRecurrenceByMonth(mOrigByMonth);
        getCalendarItem().getAppointmentDetails().setRecurrenceByMonthDay(mOrigByMonthDay);
        getCalendarItem().getAppointmentDetails().setRecurrenceFrequency(mOrigFrequency);
      }
      else
      {
        getCalendarItem().getAppointmentDetails().clearRecurrence();
      }
      initializeData();
    }
    clearAccordionOptions();
    super.closeEdit(saveItem);
  }

  /**
   * True when BYDAY, BYMONTH and BYMONTHDAY each hold at most one entry, with null counting as
   * none; e.g. BYDAY {"MO","WE"} gives false.
   */
  private boolean hasRecurrenceOneItem(AppointmentDetails apt)
  {
    String[] byDate = apt.getRecurrenceByDay();
    int[] byMonth = apt.getRecurrenceByMonth();
    int[] byMonthDay = apt.getRecurrenceByMonthDay();
    return ((byDate == null || byDate.length < 2)
            && (byMonth == null || byMonth.length < 2)
            && (byMonthDay == null || byMonthDay.length < 2));
  }

  @Override
  public void onStartDateTimeChanged()
  {
    // The options are rebuilt for the new start day first, so the match below is made against
    // options for the new date.
    displayRecurrenceDates();
    RecurrenceUtils.RecurrenceFrequencyOption rfo = getMatchingFrequencyOption();
    AppointmentDetails apt = getCalendarItem().getAppointmentDetails();
    // Only rules with at most one entry per list are rewritten to follow the new start; rules with
    // several days, months or month days are kept as they are.
    if (rfo != null && hasRecurrenceOneItem(apt))
    {
      rfo.updateAppointment(apt);
    }
    displayRecurrence();
  }

  public void addStartChangedListener(StartDateTimeChangedListener listener)
  {
    mStartChangedListeners.add(listener);
  }

  /**
   * Specifies an interface for an object that is interested when the recurrence has
   * been edited.
   */
  public interface OnRecurrenceEditListener
  {
    /**
     * A recurrence has been changed by the user.
     */
    public void onRecurrenceEdit();
  }

  /**
   * Specifies an interface for an object that is interested when the repeats field
   * is checked or unchecked by the user.
   */
  public interface OnRepeatsCheckedListener
  {
    /**
     * Called from setRecurrenceVisibility with the checkbox state each time that method runs.
     */
    public void onRepeatsChecked(boolean repeats);
  }
}
