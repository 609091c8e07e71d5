/*
 * Edits an appointment's recurrence rule inside a calendar-item edit dialog, using a repeats
 * checkbox and tappable fields for frequency, interval, ordinal week, weekdays, month and day of
 * month. Tapping a field lists its choices in the shared accordion area. Each choice writes
 * straight into the item's AppointmentDetails, and displayRecurrenceFrequencyFields then re-reads
 * those details to redraw every field. Frequency choices are built from the item's start day and
 * rebuilt whenever the start changes. onShow snapshots the rule so that closeEdit can put it back
 * on cancel, or drop it on save when repeats is unchecked.
 */
package com.cyrazo.androidfree.widget;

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

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.model.AppointmentDetails;
import com.cyrazo.androidfree.model.CalendarItem;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.RecurrenceUtils;
import com.cyrazo.androidfree.util.RecurrenceUtils.RecurrenceFrequencyOption;
import com.cyrazo.androidfree.util.RecurrenceUtils.RecurrenceIntervalOption;
import com.cyrazo.androidfree.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EditRecurrenceDialog extends EditCalendarItemDialog implements StartDateTimeChangedListener{
	public interface OnRepeatsCheckedListener {
		void onRepeatsChecked(boolean checked);
	}
	public interface OnRecurrenceEditListener {
		void onRecurrenceEdit();
	}
	/**
	 * Whether this box is checked decides if any recurrence fields show and if the rule survives a
	 * save.
	 */
	private CheckBox mRepeats;
	private ActivityUtils.TextViewList mFrequency, mInterval, mWeekMonth, mDayWeek,
			mMonth, mMonthDay, mOn, mIn, mThe, mNever;
	private List<RecurrenceIntervalOption> mRecurrenceIntervalOptions, mExtendedIntervalOptions;
	private List<String> mRecurrenceWeekMonthOptions, mRecurrenceDayWeekOptions,  
			mRecurrenceShortWeekdays, mRecurrenceMonthOptions, mRecurrenceDayMonthOptions;
	/**
	 * Runs parallel to mRecurrenceDayWeekOptions and getWeekdayCode: entry i is true when that
	 * weekday is in the byDay codes.
	 */
	private boolean[] mRecurrenceDayWeekSelected;
	private List<RecurrenceFrequencyOption> mRecurrenceFrequencyOptions;
	/**
	 * Neither listener list has a remove method, and a listener added twice is called twice.
	 */
	private List<OnRepeatsCheckedListener> mOnRepeatsListeners = new ArrayList<OnRepeatsCheckedListener>();
	private List<OnRecurrenceEditListener> mOnRecurrenceEditListeners = new ArrayList<OnRecurrenceEditListener>();
	
	public EditRecurrenceDialog(Activity activity, int dialogId,
			ScrollView mainView, RelativeLayout displayViews,
			CalendarItem calendarItem) {
		super(activity, dialogId, R.layout.edit_calendaritem_recurrence, 
				mainView, displayViews, calendarItem);
		// Must run after the super constructor, because initializeData reads views and option
		// lists that setupViews fills.
		initializeData();
	}
	protected void setupViews(int layoutId) {
		super.setupViews(layoutId);
		mRepeats = (CheckBox) findViewById(R.id.repeats);

		Resources rsrc = getContext().getResources();
		mRecurrenceIntervalOptions = RecurrenceUtils.getRecurrenceIntervalOptions(rsrc);
		mExtendedIntervalOptions = RecurrenceUtils.getExtendedIntervalOptions(rsrc);
		mRecurrenceWeekMonthOptions = RecurrenceUtils.getRecurrenceWeekMonthOptions(rsrc);
		mRecurrenceDayWeekOptions = RecurrenceUtils.getRecurrenceDayWeekOptions();
		mRecurrenceShortWeekdays = RecurrenceUtils.getRecurrenceShortWeekdays();
		// Sized to the weekday options, so every index from getWeekdayIndex or getWeekdayCode
		// fits.
		mRecurrenceDayWeekSelected = new boolean[mRecurrenceDayWeekOptions.size()];
		mRecurrenceMonthOptions = RecurrenceUtils.getRecurrenceMonthOptions();
		mRecurrenceDayMonthOptions = RecurrenceUtils.getRecurrenceDayMonthOptions();

		// Each list gathers the edit-panel view and the display view with the same id. The six
		// choice fields add the edit view as styled so it can be highlighted, while the on, in,
		// the and never labels add both as plain views.
		mFrequency = new ActivityUtils.TextViewList();
		mFrequency.addStyledTextView(findViewById(R.id.recurrence_frequency));
		mFrequency.addTextView(findDisplayViewById(R.id.recurrence_frequency));
		mInterval = new ActivityUtils.TextViewList();
		mInterval.addStyledTextView(findViewById(R.id.recurrence_interval));
		mInterval.addTextView(findDisplayViewById(R.id.recurrence_interval));
		mWeekMonth = new ActivityUtils.TextViewList();
		mWeekMonth.addStyledTextView(findViewById(R.id.recurrence_week_month));
		mWeekMonth.addTextView(findDisplayViewById(R.id.recurrence_week_month));
		mDayWeek = new ActivityUtils.TextViewList();
		mDayWeek.addStyledTextView(findViewById(R.id.recurrence_day_week));
		mDayWeek.addTextView(findDisplayViewById(R.id.recurrence_day_week));
		mMonth = new ActivityUtils.TextViewList();
		mMonth.addStyledTextView(findViewById(R.id.recurrence_month));
		mMonth.addTextView(findDisplayViewById(R.id.recurrence_month));
		mMonthDay = new ActivityUtils.TextViewList();
		mMonthDay.addStyledTextView(findViewById(R.id.recurrence_month_day));
		mMonthDay.addTextView(findDisplayViewById(R.id.recurrence_month_day));
		mOn = new ActivityUtils.TextViewList();
		mOn.addTextView(findViewById(R.id.on_label));
		mOn.addTextView(findDisplayViewById(R.id.on_label));
		mIn = new ActivityUtils.TextViewList();
		mIn.addTextView(findViewById(R.id.in_label));
		mIn.addTextView(findDisplayViewById(R.id.in_label));
		mThe = new ActivityUtils.TextViewList();
		mThe.addTextView(findViewById(R.id.the_label));
		mThe.addTextView(findDisplayViewById(R.id.the_label));
		mNever = new ActivityUtils.TextViewList();
		mNever.addTextView(findViewById(R.id.repeats_never));
		mNever.addTextView(findDisplayViewById(R.id.repeats_never));
	}
	@Override
	protected void setupCobrand() {
		super.setupCobrand();
		// mUseGrayButtons is inherited; when set, the repeats box gets the gray check style like
		// the day-of-week checkboxes.
		if(mUseGrayButtons) {
			ActivityUtils.makeCheckGray(mRepeats);
		}
	}
	protected void setupListeners() {
		super.setupListeners();
	}
	private void displayRecurrence() {
		// Checkbox state is taken from the item, not kept separately, so calling this again after
		// a restore or date change resyncs it.
		mRepeats.setChecked(getCalendarItem().isRecurring());
		setRecurrenceVisibility();
		displayRecurrenceFrequencyFields();
		CobrandProvider cobrandProvider = CobrandProvider.getInstance(mActivity);
		// Tapped fields are highlighted in the cobrand's today text colour until
		// clearAccordionOptions resets them to the link colour.
		final int colorHighlight = cobrandProvider.getTodayTextColor();
		mRepeats.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// By the time this runs the click has already toggled the box. A rule is seeded
				// only when the item has none yet, so unchecking and rechecking keeps the existing
				// rule.
				if (!getCalendarItem().isRecurring()) {
					// Default to the third frequency option, repeating every time.
					mRecurrenceFrequencyOptions.get(2).updateAppointment(getCalendarItem().getAppointmentDetails());
					getCalendarItem().getAppointmentDetails().setRecurrenceInterval(1);
				}
				setRecurrenceVisibility();
				// Any open choice list is closed, because the fields it belonged to may just have
				// been hidden.
				clearAccordionOptions();
				displayRecurrenceFrequencyFields();
			}
		});
		// setOnClickListener replaces any earlier listener, so the repeated calls to
		// displayRecurrence from onStartDateTimeChanged do not stack handlers.
		findViewById(R.id.recurrence_interval).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showIntervalOptions();
				mInterval.setStyledTextColor(colorHighlight);
				mInterval.setStyledTypeface(Typeface.DEFAULT_BOLD);
			}
		});
		findViewById(R.id.recurrence_frequency).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showFrequencyOptions();
				mFrequency.setStyledTextColor(colorHighlight);
				mFrequency.setStyledTypeface(Typeface.DEFAULT_BOLD);
			}
		});
		findViewById(R.id.recurrence_week_month).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showWeekMonthOptions();
				mWeekMonth.setStyledTextColor(colorHighlight);
				mWeekMonth.setStyledTypeface(Typeface.DEFAULT_BOLD);
			}
		});
		findViewById(R.id.recurrence_day_week).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDayWeekOptions();
				mDayWeek.setStyledTextColor(colorHighlight);
				mDayWeek.setStyledTypeface(Typeface.DEFAULT_BOLD);
			}
		});
		findViewById(R.id.recurrence_month).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMonthOptions();
				mMonth.setStyledTextColor(colorHighlight);
				mMonth.setStyledTypeface(Typeface.DEFAULT_BOLD);
			}
		});
		findViewById(R.id.recurrence_month_day).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDayMonthOptions();
				mMonthDay.setStyledTextColor(colorHighlight);
				mMonthDay.setStyledTypeface(Typeface.DEFAULT_BOLD);
			}
		});
	}
	private void displayRecurrenceFrequencyFields() {
		// When unchecked nothing here changes, because setRecurrenceVisibility already hides the
		// recurrence children.
		if (mRepeats.isChecked()) {
			// The first matching option supplies the frequency text and decides whether the on, in
			// and the labels appear.
			RecurrenceFrequencyOption rfo = getMatchingFrequencyOption();
			if (rfo != null) {
				mFrequency.setText(rfo.repeatsEvery());
				mOn.setVisibility(rfo.showOn() ? View.VISIBLE : View.GONE);
				mIn.setVisibility(rfo.showIn() ? View.VISIBLE : View.GONE);
				mThe.setVisibility(rfo.showThe() ? View.VISIBLE : View.GONE);
			} else {
				// Nothing matches. Clear all options.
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

			// The MonthDay options button always displays if set
			int[] days = getCalendarItem().getAppointmentDetails().getRecurrenceByMonthDay();
			if (days != null && days.length > 0) {
				// A stored -1 is passed to getFancyNumber unchanged, and only the first day is
				// shown even if several are stored.
				mMonthDay.setText(StringUtils.getFancyNumber(days[0]));
				mMonthDay.setVisibility(View.VISIBLE);
			} else {
				mMonthDay.setText(null);
				mMonthDay.setVisibility(View.GONE);
			}

			// The Month options button always displays if set
			int[] months = getCalendarItem().getAppointmentDetails().getRecurrenceByMonth();
			if (months != null && months.length > 0) {
				// Months are stored 1-based and the option list is 0-based: month 3 shows
				// mRecurrenceMonthOptions.get(2).
				mMonth.setText(mRecurrenceMonthOptions.get(months[0] - 1));
				mMonth.setVisibility(View.VISIBLE);
			} else {
				mMonth.setText(null);
				mMonth.setVisibility(View.GONE);
			}

			String[] dayWeekOptions = getCalendarItem().getAppointmentDetails().getRecurrenceByDay();

			// The WeekMonth options button only shows if set.  The DayWeek
			// options button always shows if set.
			mWeekMonth.setText(null);
			mWeekMonth.setVisibility(View.GONE);

			// Rebuild the selected weekdays from the current byDay codes.
			mRecurrenceDayWeekSelected = new boolean[mRecurrenceDayWeekOptions.size()];

			if (dayWeekOptions != null && dayWeekOptions.length > 0) {
				StringBuilder b = new StringBuilder();
				for (int i = 0; i < dayWeekOptions.length; i++) {
					int weekMonthOption = getWeekMonthIndex(dayWeekOptions[i]);
					if (weekMonthOption > -1) {
						// Only codes with a numeric prefix make it visible. With several codes the
						// last one with a prefix sets the text.
						mWeekMonth.setText(mRecurrenceWeekMonthOptions.get(weekMonthOption));
						mWeekMonth.setVisibility(View.VISIBLE);
					}	
					// The last two characters of each byDay code are the weekday. They must match
					// the code of an entry in mRecurrenceDayWeekOptions, because the returned
					// index is used directly in the next two lines.
					int bOffset = getWeekdayIndex(dayWeekOptions[i].substring(dayWeekOptions[i].length() - 2));
					// Example: byDay {"MO","WE"} with a Monday-first locale gives the short names
					// at indexes 0 and 2, joined with ", ".
					b.append(mRecurrenceShortWeekdays.get(bOffset));
					mRecurrenceDayWeekSelected[bOffset] = true;
					if (i < dayWeekOptions.length - 1) {
						b.append(", ");
					}
				}
				mDayWeek.setText(b.toString());
				mDayWeek.setVisibility(View.VISIBLE);
			} else {
				mDayWeek.setText(null);
				mDayWeek.setVisibility(View.GONE);
			}
		}
	}
	private int getWeekdayIndex(String abbreviation) {
		// Compares ignoring case against the code for each option position, so "mo" and "MO" both
		// match; -1 means no weekday matched.
		for (int j = 0; j < mRecurrenceDayWeekOptions.size(); j++) {
			if (getWeekdayCode(j).equalsIgnoreCase(abbreviation)) {
				return j;
			}
		}
		return -1;
	}
	/**
	 * Two-letter byDay code of the weekday option at index, e.g. "MO", whatever the locale. The
	 * options start at the locale's first day of the week.
	 */
	private static String getWeekdayCode(int index) {
		// Rotates the Sunday-based table by the locale's first day. For a Monday start (2), index
		// 0 gives (2-1+0)%7=1, "MO", and index 6 gives (1+6)%7=0, "SU".
		final String[] codes = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
		return codes[(Calendar.getInstance().getFirstDayOfWeek() - Calendar.SUNDAY + index) % codes.length];
	}
	private int getWeekMonthIndex(String s) {
		int weekMonthOption = -1;
		// Codes of two characters or fewer carry no week number and yield -1. Example: "2MO" gives
		// wk 2 and index 1, while "-1FR" gives the last week-of-month option.
		if (s.length() > 2) {
			// Everything before the two-letter weekday is parsed as the week number, so a
			// non-numeric prefix throws NumberFormatException.
			int wk = Integer.parseInt(s.substring(0, s.length() - 2));
			if (wk == -1) {
				weekMonthOption = mRecurrenceWeekMonthOptions.size() - 1;
			} else {
				weekMonthOption = wk - 1;
			}
		}
		return weekMonthOption;
	}
	private void showWeekMonthOptions() {
		int selected = -1;
		String[] byDay = getCalendarItem().getAppointmentDetails().getRecurrenceByDay();
		if (byDay != null && byDay.length > 0) {
			// Preselection uses only the first code, since every code shares the same prefix after
			// a choice here.
			selected = getWeekMonthIndex(byDay[0]);
		}
		showAccordionOptions(mRecurrenceWeekMonthOptions, selected, 
				true, new OnOptionSelectedListener() {
			public boolean onOptionSelected(int itemSelected) {
				// The inverse of getWeekMonthIndex. With five options, index 1 stores 2, and index
				// 4 gives 5, which equals the size and becomes -1.
				int opt = itemSelected + 1;
				if (opt == mRecurrenceWeekMonthOptions.size()) {
					opt = -1;
				}
				// Apply the chosen week prefix to every byDay code.
				String[] currentCodes = getCalendarItem().getAppointmentDetails().getRecurrenceByDay();
				for (int i = 0; i < currentCodes.length; i++) {
					// Keeps each code's weekday and swaps its prefix: "2MO" with option index 3
					// becomes "4MO".
					currentCodes[i] = opt + 
					currentCodes[i].substring(currentCodes[i].length() - 2);		
				}
				getCalendarItem().getAppointmentDetails().setRecurrenceByDay(currentCodes);
				displayRecurrenceFrequencyFields();
				return true;
			}});
	}	
	private void showDayWeekOptions() {
		// Unlike the other fields this one builds checkboxes itself, so earlier accordion content
		// is cleared first.
		clearAccordionOptions();
		LinearLayout accordion = (LinearLayout)findViewById(R.id.edit_dialog_options);
		for (int i = 0; i < mRecurrenceDayWeekOptions.size(); i++) {
			final int tagNum = i;
			if (i > 0) {
				// Separators go between rows only, never before the first.
				getLayoutInflater().inflate(R.layout.form_separator,accordion);
			}
			final CheckBox cb = (CheckBox) getLayoutInflater()
					.inflate(R.layout.recurrence_option_checkbox, null);
			cb.setText(mRecurrenceDayWeekOptions.get(i));
			// Initial state is set before the change listener is attached, so pre-checking a saved
			// day does not fire updateDayWeek.
			if (mRecurrenceDayWeekSelected[i]) {
				cb.setTypeface(Typeface.DEFAULT_BOLD);
				cb.setChecked(true);
			}			
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, 
						boolean isChecked) {
					buttonView.setTypeface(isChecked ? Typeface.DEFAULT_BOLD : 
						Typeface.DEFAULT);
					mRecurrenceDayWeekSelected[tagNum] = isChecked;
					// Done is disabled while no weekday is ticked, so the user cannot leave with
					// an empty weekday list through it.
					findViewById(R.id.done).setEnabled(hasDayWeekSelected());
					updateDayWeek();
					onAccordionOptionSelected();
				}
			});
			if(mUseGrayButtons) {
				ActivityUtils.makeCheckGray(cb);
			}			
			accordion.addView(cb);
		}
		// Done is relabelled OK so it only closes this list. clearAccordionOptions then restores
		// the usual label and handler.
		borrowDoneButton();
	}
	private boolean hasDayWeekSelected() {
		for (boolean v : mRecurrenceDayWeekSelected) {
			if (v) {
				return true;
			}
		}
		return false;
	}
	private void borrowDoneButton() {
		// While borrowed, Done does not run the normal done handler; restoreDoneButton reinstalls
		// it through setupDoneListener.
		Button done = (Button)findViewById(R.id.done);
		done.setText(R.string.button_ok);
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearAccordionOptions();
				restoreDoneButton();
			}
		});
	}
	private void restoreDoneButton() {
		Button done = (Button)findViewById(R.id.done);
		done.setText(R.string.button_done);
		// Re-enabled because the weekday list may have disabled it.
		done.setEnabled(true);
		setupDoneListener();
	}
	private void updateDayWeek() {
		List<String> selVals = new ArrayList<String>();
		String weekNum = "";
		String[] currentCodes = getCalendarItem().getAppointmentDetails().getRecurrenceByDay();
		// The week prefix of the first existing code is carried onto all new codes, so a "2MO"
		// rule stays in the second week when days are added.
		if (currentCodes != null && currentCodes.length > 0 && currentCodes[0].length() > 2) {
			weekNum = currentCodes[0].substring(0, currentCodes[0].length() - 2);
		}
		for (int i = 0; i < mRecurrenceDayWeekSelected.length; i++) {
			if (mRecurrenceDayWeekSelected[i]) {
				String abbreviation = getWeekdayCode(i);
				// Example: prefix "2" with Monday and Wednesday ticked (Monday-first locale) gives
				// {"2MO","2WE"}. With nothing ticked the array is empty.
				selVals.add(weekNum + abbreviation);
			}
		}
		String[] vals = new String[selVals.size()];
		selVals.toArray(vals);
		getCalendarItem().getAppointmentDetails().setRecurrenceByDay(vals);
		displayRecurrenceFrequencyFields();	
	}
	
	private void showMonthOptions() {
		int selected = -1;
		int[] months = getCalendarItem().getAppointmentDetails().getRecurrenceByMonth();
		if (months != null && months.length > 0) {
			// Stored months are 1-based, so month 1 preselects index 0.
			selected = months[0] - 1;
		}
		showAccordionOptions(mRecurrenceMonthOptions, selected, true, new OnOptionSelectedListener() {
			public boolean onOptionSelected(int itemSelected) {
				// Picking replaces any list of months with exactly one.
				int[] vals = { itemSelected + 1 };
				getCalendarItem().getAppointmentDetails().setRecurrenceByMonth(vals);
				displayRecurrenceFrequencyFields();
				return true;
			}});
	}
	
	private void showDayMonthOptions() {
		int selected = -1;
		int[] days = getCalendarItem().getAppointmentDetails().getRecurrenceByMonthDay();
		if (days != null && days.length > 0) {
			if (days[0] == -1) {
				// A stored -1 maps to the last option. Otherwise day 15 preselects index 14.
				selected = mRecurrenceDayMonthOptions.size() - 1;
			}
			else {
				selected = days[0] - 1;
			}
		}
		showAccordionOptions(mRecurrenceDayMonthOptions, selected, true, new OnOptionSelectedListener() {
			public boolean onOptionSelected(int itemSelected) {
				int[] vals = new int[1];
				// Inverse mapping: the last option stores -1 and any other index i stores i+1.
				vals[0] = itemSelected == mRecurrenceDayMonthOptions.size() - 1 ? -1 : itemSelected + 1;
				getCalendarItem().getAppointmentDetails().setRecurrenceByMonthDay(vals);
				displayRecurrenceFrequencyFields();
				return true;
			}});
	}
	private RecurrenceFrequencyOption getMatchingFrequencyOption() {
		// List order decides ties, because the first option whose matches accepts the details
		// wins. Null means no option fits the current rule.
		for (RecurrenceFrequencyOption rfo : mRecurrenceFrequencyOptions) {
			if (rfo.matches(getCalendarItem().getAppointmentDetails())) {
				return rfo;
			}
		}
		return null;
	}
	private void showFrequencyOptions() {
		int selected = -1;
		RecurrenceFrequencyOption rfo = getMatchingFrequencyOption();
		if (rfo != null) {
			// Stays -1 when nothing matches, so no choice is preselected.
			selected = mRecurrenceFrequencyOptions.indexOf(rfo);
		}
		
		showAccordionOptions(mRecurrenceFrequencyOptions, selected, true, new OnOptionSelectedListener() {
			public boolean onOptionSelected(int itemSelected) {
				RecurrenceFrequencyOption rfo = mRecurrenceFrequencyOptions.get(itemSelected);
				rfo.updateAppointment(getCalendarItem().getAppointmentDetails());
				displayRecurrenceFrequencyFields();
				return true;
			}});
	}
	private void showIntervalOptions() {
		// Intervals beyond the list length preselect the last entry. Example: with 4 options an
		// interval of 7 gives min(4,7)-1=3, and interval 0 gives -1.
		int selected = Math.min(mRecurrenceIntervalOptions.size(),
				getCalendarItem().getAppointmentDetails().getRecurrenceInterval()) - 1;
		
		showAccordionOptions(mRecurrenceIntervalOptions, selected, true, new OnOptionSelectedListener() {
			public boolean onOptionSelected(int itemSelected) {
				boolean result = true;
				// Every option except the last sets the interval to its position plus one, so
				// index 0 means every 1 and index 1 means every 2.
				if (itemSelected + 1 < mRecurrenceIntervalOptions.size()) {
					getCalendarItem().getAppointmentDetails().setRecurrenceInterval(1 + itemSelected);
					displayRecurrenceInterval();
				} else {
					// The last option expands to the extended intervals.
					showExtendedIntervalOptions();
					// Unlike the other choices this returns false, while the extended rows are
					// appended to the same accordion.
					result = false;
				}
				return result;
			} });
	}
	protected void onAccordionOptionSelected() {
		// Each weekday checkbox change reaches recurrence-edit listeners through here.
		broadcastRecurrenceEdit();
	}

	
	private void showExtendedIntervalOptions() {
		LinearLayout accordion = (LinearLayout)findViewById(R.id.edit_dialog_options);
		// Rows are appended only while the accordion holds fewer children than there are extended
		// options.
		if (accordion.getChildCount() < mExtendedIntervalOptions.size()) {
			for (final RecurrenceIntervalOption opt : mExtendedIntervalOptions) {
				getLayoutInflater().inflate(R.layout.form_separator,accordion);
				TextView tv = (TextView) getLayoutInflater().inflate(R.layout.edit_dialog_option, null);
				tv.setText("     " + opt.getFancyNumber());
				final OnOptionSelectedListener listener = new OnOptionSelectedListener() {
					public boolean onOptionSelected(final int interval) {
						// The argument here is the option's own interval value, not a list
						// position.
						getCalendarItem().getAppointmentDetails().setRecurrenceInterval(interval);
						displayRecurrenceInterval();
						return true;
					}};
				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						listener.onOptionSelected(opt.getInterval());
						broadcastRecurrenceEdit();
						// Unlike the regular list, this handler broadcasts the edit and closes the
						// accordion itself.
						clearAccordionOptions();
					}});
				accordion.addView(tv);
			}
		}
	}

	private void displayRecurrenceInterval() {
		int interval = getCalendarItem().getAppointmentDetails()
			.getRecurrenceInterval();
	// Zero or one both read as every, 2 as every other, and 3 as every followed by
	// getFancyNumber(3).
	if (interval <= 1) {
		mInterval.setText(getResources().getString(R.string.label_every));
	} else if (interval == 2) {
		mInterval.setText(getResources().getString(R.string.label_every_other));
	} else {
		mInterval.setText(getResources().getString(R.string.label_every) +
				" " + StringUtils.getFancyNumber(interval));
	}	
	}
	private void setRecurrenceVisibility() {
		// Both the edit layout and the display layout get the same visibility, and the never label
		// gets the opposite.
		int nVisible = mRepeats.isChecked() ? View.VISIBLE : View.GONE;
		PredicateLayout pl = (PredicateLayout)findViewById(R.id.recurrence);
		pl.setChildVisibility(nVisible);
		PredicateLayout pl2 = (PredicateLayout)findDisplayViewById(R.id.recurrence);
		pl2.setChildVisibility(nVisible);
		int neverVisible = !mRepeats.isChecked() ? View.VISIBLE : View.GONE;
		mNever.setVisibility(neverVisible);
		
		// Listeners hear the current state on every call, including the first display and each
		// redisplay, not only on user clicks.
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
		// Options depend on the start day, so this must run before anything calls
		// getMatchingFrequencyOption. Until then the list is null and iterating it throws.
		mRecurrenceFrequencyOptions = RecurrenceUtils.getRecurrenceFrequencyOptions(startDate);
		for (RecurrenceFrequencyOption rfo : mRecurrenceFrequencyOptions) {
			rfo.setDate(startDate);
		}
	}
	protected void clearAccordionOptions() {
		// Returns all six choice fields to link colour and normal weight, which undoes the
		// highlight from the field click handlers.
		int linkTextColor = getResources().getColor(R.color.cozi_link_text);
		mFrequency.setStyledTextColor(linkTextColor);
		mFrequency.setStyledTypeface(Typeface.DEFAULT);
		mInterval.setStyledTextColor(linkTextColor);
		mInterval.setStyledTypeface(Typeface.DEFAULT);
		mWeekMonth.setStyledTextColor(linkTextColor);
		mWeekMonth.setStyledTypeface(Typeface.DEFAULT);
		mDayWeek.setStyledTextColor(linkTextColor);
		mDayWeek.setStyledTypeface(Typeface.DEFAULT);
		mMonth.setStyledTextColor(linkTextColor);
		mMonth.setStyledTypeface(Typeface.DEFAULT);
		mMonthDay.setStyledTextColor(linkTextColor);
		mMonthDay.setStyledTypeface(Typeface.DEFAULT);
		restoreDoneButton();
		super.clearAccordionOptions();
	}	
	private void initializeData() {
		// Order matters: options are rebuilt from the start day before displayRecurrence matches
		// against them.
		displayRecurrenceDates();
		displayRecurrenceInterval();
		displayRecurrence();		
	}
	private int mOrigInterval;
	private String[] mOrigByDay;
	private int[] mOrigByMonth, mOrigByMonthDay;
	private String mOrigFrequency;
	private boolean mOrigRecurs;
	@Override
	protected void onShow(View v) {
		// A snapshot taken each time the panel is shown, which closeEdit uses on cancel.
		mOrigInterval = getCalendarItem().getAppointmentDetails().getRecurrenceInterval();
		mOrigByDay = getCalendarItem().getAppointmentDetails().getRecurrenceByDay();
		mOrigByMonth = getCalendarItem().getAppointmentDetails().getRecurrenceByMonth();
		mOrigByMonthDay = getCalendarItem().getAppointmentDetails().getRecurrenceByMonthDay();
		mOrigFrequency = getCalendarItem().getAppointmentDetails().getRecurrenceFrequency();
		mOrigRecurs = getCalendarItem().isRecurring();
	}

	@Override
	protected void closeEdit(boolean saveChanges) {
		if (saveChanges) {
			// An unchecked box on save removes the rule, even if fields were edited while it was
			// checked.
			if (!mRepeats.isChecked()) {
				getCalendarItem().getAppointmentDetails().clearRecurrence();
			}
			// Listeners registered through addStartChangedListener are notified after every save.
			for (StartDateTimeChangedListener listener : mStartChangedListeners) {
				listener.onStartDateTimeChanged();
			}
		} else {
			// Cancel restores the snapshot only if the item recurred when shown. Otherwise any
			// rule seeded by checking the box is cleared.
			if (mOrigRecurs) {
				getCalendarItem().getAppointmentDetails().setRecurrenceInterval(mOrigInterval);
				getCalendarItem().getAppointmentDetails().setRecurrenceByDay(mOrigByDay);
				getCalendarItem().getAppointmentDetails().setRecurrenceByMonth(mOrigByMonth);
				getCalendarItem().getAppointmentDetails().setRecurrenceByMonthDay(mOrigByMonthDay);
				getCalendarItem().getAppointmentDetails().setRecurrenceFrequency(mOrigFrequency);
			} else {
				getCalendarItem().getAppointmentDetails().clearRecurrence();
			}
			// Redraws the checkbox, interval and fields from the restored details.
			initializeData();			
		}
		// Runs on both paths so no highlight or borrowed Done button outlives the panel.
		clearAccordionOptions();
		super.closeEdit(saveChanges);
	}
	private boolean hasRecurrenceOneItem(AppointmentDetails d) {
		String[] byDay = d.getRecurrenceByDay();
		int[] byMonth = d.getRecurrenceByMonth();
		int[] byMonthDay = d.getRecurrenceByMonthDay();
		// Null lists count as empty. Example: byDay {"MO","WE"} returns false, while {"2MO"} with
		// no months returns true.
		if ((byDay != null && byDay.length >= 2) ||
				(byMonth != null && byMonth.length >= 2) ||
				(byMonthDay != null && byMonthDay.length >= 2)) {
			return false;
		}
		return true;
	}
	private List<StartDateTimeChangedListener> mStartChangedListeners =
		new ArrayList<StartDateTimeChangedListener>();
	public void onStartDateTimeChanged() {
		// Frequency options are rebuilt for the new start day before matching against the current
		// rule.
		displayRecurrenceDates();
		RecurrenceFrequencyOption rfo = getMatchingFrequencyOption();
		AppointmentDetails d = getCalendarItem().getAppointmentDetails();
		// The matching option is re-applied only to single-value rules, so it follows the new
		// start date. Multi-day or multi-month selections are left unchanged.
		if (rfo != null && hasRecurrenceOneItem(d)) {
			rfo.updateAppointment(d);
		}
		displayRecurrence();
	}
	public void addStartChangedListener(StartDateTimeChangedListener listener) {
		mStartChangedListeners.add(listener);
	}
}
