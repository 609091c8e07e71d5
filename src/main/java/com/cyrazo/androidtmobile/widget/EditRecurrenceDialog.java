/*
 * Edits the recurrence rule of a CalendarItem in place, writing every choice straight into its
 * AppointmentDetails and mirroring each field into two views: an editable one in the dialog and a
 * read-only one in the display layout. A Repeats checkbox shows or hides the rule fields. Tapping
 * a field opens an option list from the base dialog, and picking an option updates the details and
 * redraws the fields from the model. onShow takes a snapshot of the rule, and closeEdit either
 * keeps the edits or restores that snapshot. Registered listeners hear about checkbox changes,
 * rule edits and a confirmed close.
 */
package com.cyrazo.androidtmobile.widget;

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

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.model.AppointmentDetails;
import com.cyrazo.androidtmobile.model.CalendarItem;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.RecurrenceUtils;
import com.cyrazo.androidtmobile.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A dialog to modify CalendarItem recurrence data.
 * 
 */
public class EditRecurrenceDialog extends EditCalendarItemDialog
		implements StartDateTimeChangedListener
{

	private CheckBox mRepeats;
	private List<RecurrenceUtils.RecurrenceIntervalOption> mRecurrenceIntervalOptions;
	private List<RecurrenceUtils.RecurrenceIntervalOption> mExtendedIntervalOptions;
	private List<String> mRecurrenceWeekMonthOptions;
	private List<String> mRecurrenceDayWeekOptions;
	private List<String> mRecurrenceShortWeekdays;
	private List<String> mRecurrenceMonthOptions;
	private List<String> mRecurrenceDayMonthOptions;
	private List<RecurrenceUtils.RecurrenceFrequencyOption> mRecurrenceFrequencyOptions;
	/**
	 * One flag per entry of mRecurrenceDayWeekOptions, in the same order.
	 * displayRecurrenceFrequencyFields rebuilds it from BYDAY, and the day-of-week checkboxes
	 * update it.
	 */
	private boolean[] mRecurrenceDayWeekSelected;
	/**
	 * Each TextViewList below pairs a view in the dialog with the view of the same id in the
	 * display layout, so one call updates both. Only the tappable fields register their dialog
	 * view as styled.
	 */
	private ActivityUtils.TextViewList mFrequency;
	private ActivityUtils.TextViewList mInterval;
	private ActivityUtils.TextViewList mWeekMonth;
	private ActivityUtils.TextViewList mDayWeek;
	private ActivityUtils.TextViewList mMonth;
	private ActivityUtils.TextViewList mMonthDay;
	private ActivityUtils.TextViewList mOn;
	private ActivityUtils.TextViewList mIn;
	private ActivityUtils.TextViewList mThe;
	private ActivityUtils.TextViewList mNever;
	private List<OnRepeatsCheckedListener> mOnRepeatsListeners;
	private List<OnRecurrenceEditListener> mOnRecurrenceEditListeners;
	private List<StartDateTimeChangedListener> mStartChangedListeners;
	/**
	 * The mOrig fields hold the rule as it was when the dialog opened. closeEdit(false) writes
	 * them back.
	 */
	private int mOrigInterval;
	private boolean mOrigRecurs;
	private String[] mOrigByDay;
	private int[] mOrigByMonth;
	private int[] mOrigByMonthDay;
	private String mOrigFrequency;
	/**
	 * Week-of-month prefix, such as "2" in "2MO", read from the first BYDAY entry when the
	 * day-of-week list opens. updateDayWeek falls back to it once BYDAY has no entries left to
	 * read the prefix from.
	 */
	private String mDayWeekPrefix = "";

	/**
	 * A listener receive notifications when the repeats checkbox is checked or unchecked.
	 */
	public interface OnRepeatsCheckedListener
	{
		/**
		 * Invoked when the repeats checkbox is checked or unchecked.
		 * 
		 * @param isChecked New state.
		 */
		public void onRepeatsChecked(boolean isChecked);
	}
	
	/**
	 * A listener to receive notifications when the recurrence is edited.
	 */
	public interface OnRecurrenceEditListener
	{
		/**
		 * Invoked when the recurrence is edited.
		 */
		public void onRecurrenceEdit();
	}
	
	/**
	 * Constructor
	 * 
	 * @param activity The activity that owns this dialog.
	 * @param popoverId ID of this dialog.
	 * @param scrollView ScrollView containing this dialog layout.
	 * @param displayViews Display views for this dialog.
	 * @param model CalendarItem connected to this dialog.
	 */
	public EditRecurrenceDialog(Activity activity, int popoverId, ScrollView scrollView,
			RelativeLayout displayViews, CalendarItem model)
	{
		// Pass the recurrence layout to the base dialog. setupViews fills mRepeats and the option
		// lists that initializeData reads below.
		super(activity, popoverId, R.layout.edit_calendaritem_recurrence, scrollView, displayViews,
				model);

		// The listener lists must exist before initializeData runs, because
		// setRecurrenceVisibility loops over mOnRepeatsListeners during the first display.
		mOnRepeatsListeners = new ArrayList<OnRepeatsCheckedListener>();
		mOnRecurrenceEditListeners = new ArrayList<OnRecurrenceEditListener>();
		mStartChangedListeners = new ArrayList<StartDateTimeChangedListener>();
		initializeData();
	}

	@Override
	protected void setupViews(int layoutId)
	{
		super.setupViews(layoutId);

		mRepeats = (CheckBox) findViewById(R.id.repeats);

		Resources resources = getContext().getResources();
		mRecurrenceIntervalOptions = RecurrenceUtils.getRecurrenceIntervalOptions(resources);
		mExtendedIntervalOptions = RecurrenceUtils.getExtendedIntervalOptions(resources);
		mRecurrenceWeekMonthOptions = RecurrenceUtils.getRecurrenceWeekMonthOptions(resources);

		mRecurrenceDayWeekOptions = RecurrenceUtils.getRecurrenceDayWeekOptions();
		mRecurrenceShortWeekdays = RecurrenceUtils.getRecurrenceShortWeekdays();
		// Sized to match the day options, so an index into mRecurrenceDayWeekOptions is also an
		// index into the flags.
		mRecurrenceDayWeekSelected = new boolean[mRecurrenceDayWeekOptions.size()];

		mRecurrenceMonthOptions = RecurrenceUtils.getRecurrenceMonthOptions();
		mRecurrenceDayMonthOptions = RecurrenceUtils.getRecurrenceDayMonthOptions();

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
		// The plain labels are added without styling, so clearAccordionOptions and the tap
		// highlight never change them.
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
	 * Configure recurrence fields.
	 */
	private void displayRecurrence()
	{
		// The checkbox starts from the model. After that, the rule fields are only cleared at a
		// confirmed close while the box is unchecked.
		mRepeats.setChecked(getCalendarItem().isRecurring());
		setRecurrenceVisibility();
		displayRecurrenceFrequencyFields();

		CobrandProvider cobrand = CobrandProvider.getInstance(mActivity);
		// Captured once so each tap handler can highlight its field in bold with this color while
		// its option list is open. clearAccordionOptions sets the link color back.
		final int todayColor = cobrand.getTodayTextColor();
		mRepeats.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// By the time onClick runs, the checkbox has already toggled itself. A default
				// rule is written only if the item is not yet recurring: the third frequency
				// option, with an interval of 1. Unchecking leaves the model untouched.
				if (!getCalendarItem().isRecurring())
				{
					RecurrenceUtils.RecurrenceFrequencyOption rfo = mRecurrenceFrequencyOptions.get(2);
					rfo.updateAppointment(getCalendarItem().getAppointmentDetails());
					getCalendarItem().getAppointmentDetails().setRecurrenceInterval(1);
				}
				setRecurrenceVisibility();
				// Any open option list belonged to the old state, so it is closed before the
				// fields are redrawn.
				clearAccordionOptions();
				displayRecurrenceFrequencyFields();
			}
		});

		findViewById(R.id.recurrence_interval).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				EditRecurrenceDialog.this.showIntervalOptions();
				mInterval.setStyledTextColor(todayColor);
				mInterval.setStyledTypeface(Typeface.DEFAULT_BOLD);
			}
		});

		findViewById(R.id.recurrence_frequency).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				EditRecurrenceDialog.this.showFrequencyOptions();
				mFrequency.setStyledTextColor(todayColor);
				mFrequency.setStyledTypeface(Typeface.DEFAULT_BOLD);
			}
		});

		findViewById(R.id.recurrence_week_month).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				EditRecurrenceDialog.this.showWeekMonthOptions();
				mWeekMonth.setStyledTextColor(todayColor);
				mWeekMonth.setStyledTypeface(Typeface.DEFAULT_BOLD);
			}
		});

		findViewById(R.id.recurrence_day_week).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				EditRecurrenceDialog.this.showDayWeekOptions();
				mDayWeek.setStyledTextColor(todayColor);
				mDayWeek.setStyledTypeface(Typeface.DEFAULT_BOLD);
			}
		});

		findViewById(R.id.recurrence_month).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				EditRecurrenceDialog.this.showMonthOptions();
				mMonth.setStyledTextColor(todayColor);
				mMonth.setStyledTypeface(Typeface.DEFAULT_BOLD);
			}
		});

		findViewById(R.id.recurrence_month_day).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				EditRecurrenceDialog.this.showDayMonthOptions();
				mMonthDay.setStyledTextColor(todayColor);
				mMonthDay.setStyledTypeface(Typeface.DEFAULT_BOLD);
			}
		});
	}

	/**
	 * Configure recurrence frequency fields.
	 */
	private void displayRecurrenceFrequencyFields()
	{
		// When Repeats is unchecked nothing is redrawn. setRecurrenceVisibility has already hidden
		// these fields.
		if (mRepeats.isChecked())
		{
			// The option whose rule matches the model sets the frequency text and whether the on,
			// in and the labels show. With no match, every dependent field is blanked and hidden.
			final RecurrenceUtils.RecurrenceFrequencyOption rfo = getMatchingFrequencyOption();
			if (rfo != null)
			{
				this.mFrequency.setText(rfo.repeatsEvery());
				int visible = (rfo.showOn()) ? View.VISIBLE : View.GONE;
				mOn.setVisibility(visible);
				visible = (rfo.showIn()) ? View.VISIBLE : View.GONE;
				mIn.setVisibility(visible);
				visible = (rfo.showThe()) ? View.VISIBLE : View.GONE;
				mThe.setVisibility(visible);
			} else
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
			// The fields below come straight from the BY* lists, so these lists override the
			// visibility set above. Only the first month day and the first month are displayed.
			final int[] byMonthDay = getCalendarItem().getAppointmentDetails().getRecurrenceByMonthDay();
			if (byMonthDay != null && byMonthDay.length > 0)
			{
				this.mMonthDay.setText(StringUtils.getFancyNumber(byMonthDay[0]));
				mMonthDay.setVisibility(View.VISIBLE);
			} else
			{
				mMonthDay.setText(null);
				mMonthDay.setVisibility(View.GONE);
			}
			final int[] byMonth = getCalendarItem().getAppointmentDetails().getRecurrenceByMonth();
			if (byMonth != null && byMonth.length > 0)
			{
				// Months are stored 1-based. A stored 3 shows option index 2.
				this.mMonth.setText(mRecurrenceMonthOptions.get(byMonth[0] - 1));
				mMonth.setVisibility(View.VISIBLE);
			} else
			{
				mMonth.setText(null);
				mMonth.setVisibility(View.GONE);
			}
			final String[] byDay = getCalendarItem().getAppointmentDetails().getRecurrenceByDay();
			mWeekMonth.setText(null);
			mWeekMonth.setVisibility(View.GONE);
			// Fresh flags, so days dropped from BYDAY since the last redraw are no longer marked
			// as checked.
			this.mRecurrenceDayWeekSelected = new boolean[mRecurrenceDayWeekOptions.size()];
			if (byDay != null && byDay.length > 0)
			{
				StringBuilder days = new StringBuilder();
				for (int i = 0; i < byDay.length; i++)
				{
					// Each entry may carry a week-of-month prefix. If several entries do, the last
					// one sets the text.
					final int wmIndex = getWeekMonthIndex(byDay[i]);
					if (wmIndex > -1)
					{
						mWeekMonth.setText(mRecurrenceWeekMonthOptions.get(wmIndex));
						mWeekMonth.setVisibility(View.VISIBLE);
					}
					// The weekday code is always the last two characters, so "-1FR" yields "FR".
					// Entries are joined with ", ", for example "Mon, Wed".
					final int dwIndex = getWeekdayIndex(byDay[i].substring(byDay[i].length() - 2));
					days.append(mRecurrenceShortWeekdays.get(dwIndex));
					mRecurrenceDayWeekSelected[dwIndex] = true;
					if (i < byDay.length - 1)
					{
						days.append(", ");
					}
				}
				this.mDayWeek.setText(days.toString());
				mDayWeek.setVisibility(View.VISIBLE);
			} else
			{
				mDayWeek.setText(null);
				mDayWeek.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Get index of day option (MO, TU, etc) from abbreviation.
	 */
	private int getWeekdayIndex(String abbrev)
	{
		for (int i = 0; i < mRecurrenceDayWeekOptions.size(); i++)
		{
			// Matching ignores case, so "mo" finds the same index as "MO". An abbreviation that
			// matches no option gives -1.
			if (getWeekdayCode(i).equalsIgnoreCase(abbrev))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Standard day code (SU, MO, etc.) of the day of week option at this index, whatever the
	 * locale. The options start at the calendar's first day of week.
	 */
	private String getWeekdayCode(int index)
	{
		final String[] codes = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
		// The offset makes index 0 the locale's first weekday. If the week starts on Monday
		// (Calendar.MONDAY is 2), index 0 gives codes[1], "MO", and index 6 gives codes[7 % 7],
		// "SU".
		return codes[(Calendar.getInstance().getFirstDayOfWeek() - 1 + index) % 7];
	}
	
	/**
	 * Get index of week of month (1st, 2nd, etc.) option parsed from the byDay recurrence parameter.
	 */
	private int getWeekMonthIndex(final String byDay)
	{
		int wmIndex = -1;
		// An entry with only a two-letter day, such as "MO", has no week of month and gives -1.
		if (byDay.length() > 2)
		{
			// Everything before the day code is parsed as an integer. "2MO" gives 2, which is
			// index 1. A prefix that is not a number makes parseInt throw NumberFormatException.
			final int monthWeek = Integer.parseInt(byDay.substring(0, byDay.length() - 2));
			if (monthWeek == -1)
			{
				// -1 means the last week of the month and maps to the last option.
				wmIndex = mRecurrenceWeekMonthOptions.size() - 1;
			} else
			{
				wmIndex = monthWeek - 1;
			}
		}
		return wmIndex;
	}

	/**
	 * Show week of month options.
	 */
	private void showWeekMonthOptions()
	{
		int selected = -1;
		final String[] byDay = getCalendarItem().getAppointmentDetails().getRecurrenceByDay();
		if (byDay != null && byDay.length > 0)
		{
			// Only the first BYDAY entry decides which option is highlighted, because
			// showWeekMonthOptions writes one prefix to all entries.
			selected = getWeekMonthIndex(byDay[0]);
		}
		showAccordionOptions(mRecurrenceWeekMonthOptions, selected, true, new EditDialog.OnOptionSelectedListener() {

			@Override
			public boolean onOptionSelected(int item)
			{
				// Options are 0-based and weeks are 1-based. Picking the last option stores -1
				// instead: with five options, item 4 gives 5, which equals the size, so "MO"
				// becomes "-1MO".
				int weekMonth = item + 1;
				if (weekMonth == mRecurrenceWeekMonthOptions.size())
				{
					weekMonth = -1;
				}
				final String[] newByDay = getCalendarItem().getAppointmentDetails().getRecurrenceByDay();
				for (int i = 0; i < newByDay.length; i++)
				{
					// Keeps each entry's two-letter day and replaces only its prefix. "2MO" with
					// item 0 becomes "1MO".
					newByDay[i] = weekMonth + newByDay[i].substring(newByDay[i].length() - 2);
				}
				getCalendarItem().getAppointmentDetails().setRecurrenceByDay(newByDay);
				displayRecurrenceFrequencyFields();
				return true;
			}
		});
	}

	/**
	 * Show day of week options.
	 */
	private void showDayWeekOptions()
	{
		// Days allow more than one choice, so this list is built by hand from checkboxes rather
		// than through showAccordionOptions.
		clearAccordionOptions();
		mDayWeekPrefix = "";
		final String[] byDay = getCalendarItem().getAppointmentDetails().getRecurrenceByDay();
		if (byDay != null && byDay.length > 0 && byDay[0].length() > 2)
		{
			mDayWeekPrefix = byDay[0].substring(0, byDay[0].length() - 2);
		}
		LinearLayout list = (LinearLayout) findViewById(R.id.edit_dialog_options);

		for (int i = 0; i < mRecurrenceDayWeekOptions.size(); i++)
		{
			final int index = i;
			// A separator goes between rows but not before the first one.
			if (i > 0)
			{
				getLayoutInflater().inflate(R.layout.form_separator, list);
			}
			CheckBox cb = (CheckBox) getLayoutInflater().inflate(R.layout.recurrence_option_checkbox,
			null);
			cb.setText(mRecurrenceDayWeekOptions.get(i));
			if (mRecurrenceDayWeekSelected[i])
			{
				cb.setTypeface(Typeface.DEFAULT_BOLD);
				cb.setChecked(true);
			}
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					buttonView.setTypeface(isChecked ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
					mRecurrenceDayWeekSelected[index] = isChecked;
					// Done is disabled whenever no day is checked. Each change is written to the
					// model at once.
					findViewById(R.id.done).setEnabled(hasDayWeekSelected());
					updateDayWeek();
					onAccordionOptionSelected();
				}
			});
			if (mUseGrayButtons)
			{
				ActivityUtils.makeCheckGray(cb);
			}
			list.addView(cb);
		}

		// While the checkboxes are open, Done only closes the list. See borrowDoneButton.
		borrowDoneButton();
	}
	
	/**
	 * Determine if any day of week options are currently checked.
	 */
	private boolean hasDayWeekSelected()
	{
		// Returns true as soon as one flag is set, and false for all-false or zero-length flags.
		for (boolean val: mRecurrenceDayWeekSelected)
		{
			if (val)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Make the "Done" button do something different during selection of day of week options. 
	 */
	private void borrowDoneButton()
	{
		Button done = (Button) findViewById(R.id.done);
		done.setText(R.string.button_ok);
		// Done is relabeled OK and closes only the option list. restoreDoneButton then gives it
		// back its close-dialog role.
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				clearAccordionOptions();
				restoreDoneButton();
			}
		});
	}

	/**
	 * Restore "Done" button to close dialog.
	 */
	private void restoreDoneButton()
	{
		Button done = (Button) findViewById(R.id.done);
		done.setText(R.string.button_done);
		// setupDoneListener from the base dialog restores the original click handler.
		setupDoneListener();
	}

	/**
	 * Save recurrence day of week values.
	 */
	private void updateDayWeek()
	{
		final List<String> days = new ArrayList<String>();
		String weekMonthPrefix = mDayWeekPrefix;
		final String[] byDay = getCalendarItem().getAppointmentDetails().getRecurrenceByDay();
		// The current first entry's prefix takes priority. mDayWeekPrefix is used only when BYDAY
		// is empty or has no prefix, for example after every day was unchecked and one is checked
		// again.
		if (byDay != null && byDay.length > 0 && byDay[0].length() > 2)
		{
			weekMonthPrefix = byDay[0].substring(0, byDay[0].length() - 2);
		}
		
		// Days are written in option order. With prefix "2", Monday first in the locale, and MO
		// and TU checked, the result is {"2MO", "2TU"}. With nothing checked, it is an empty
		// array.
		for (int i = 0; i < mRecurrenceDayWeekSelected.length; i++)
		{
			if (mRecurrenceDayWeekSelected[i])
			{
				// getWeekdayIndex matches on the same code.
				final String day = getWeekdayCode(i);
				days.add(weekMonthPrefix + day);
			}
		}

		String values[] = new String[days.size()];
		days.toArray(values);
		getCalendarItem().getAppointmentDetails().setRecurrenceByDay(values);
		displayRecurrenceFrequencyFields();
	}

	/**
	 * Show month options.
	 */
	private void showMonthOptions()
	{
		int selected = -1;
		final int[] byMonth = getCalendarItem().getAppointmentDetails().getRecurrenceByMonth();
		if (byMonth != null && byMonth.length > 0)
		{
			// Converts the stored 1-based month to an option index, so 12 highlights index 11.
			selected = byMonth[0] - 1;
		}
		showAccordionOptions(mRecurrenceMonthOptions, selected, true, new EditDialog.OnOptionSelectedListener() {

			@Override
			public boolean onOptionSelected(int item)
			{
				// The choice replaces any existing month list with a single month. Item 0 stores
				// {1}.
				int[] byMonth = { item + 1 };
				getCalendarItem().getAppointmentDetails().setRecurrenceByMonth(byMonth);
				displayRecurrenceFrequencyFields();
				return true;
			}
		});
	}

	/**
	 * Show day of month options.
	 */
	private void showDayMonthOptions()
	{
		int selected = -1;
		final int[] byMonthDay = getCalendarItem().getAppointmentDetails().getRecurrenceByMonthDay();
		if (byMonthDay != null && byMonthDay.length > 0)
		{
			// -1 means the last day of the month and maps to the last option.
			if (byMonthDay[0] == -1)
			{
				selected = mRecurrenceDayMonthOptions.size() - 1;
			} else
			{
				selected = byMonthDay[0] - 1;
			}
		}
		showAccordionOptions(mRecurrenceDayMonthOptions, selected, true, new EditDialog.OnOptionSelectedListener() {

			@Override
			public boolean onOptionSelected(int item)
			{
				// The last option stores -1, and any other item stores item + 1, so item 14 stores
				// the 15th.
				int[] byMonthDay = { (item == mRecurrenceDayMonthOptions.size() - 1) ? -1 : item + 1 };
				getCalendarItem().getAppointmentDetails().setRecurrenceByMonthDay(byMonthDay);
				displayRecurrenceFrequencyFields();
				return true;
			}
		});
	}

	/**
	 * Get rule option matching CalendarItem.
	 */
	private RecurrenceUtils.RecurrenceFrequencyOption getMatchingFrequencyOption()
	{
		// The first option in list order whose rule matches wins. null means the model matches
		// none of them.
		for (RecurrenceUtils.RecurrenceFrequencyOption rfo: this.mRecurrenceFrequencyOptions)
		{
			if (rfo.matches(getCalendarItem().getAppointmentDetails()))
			{
				return rfo;
			}
		}
		return null;
	}

	/**
	 * Show frequency options.
	 */
	private void showFrequencyOptions()
	{
		int selected = -1;
		final RecurrenceUtils.RecurrenceFrequencyOption rfo = getMatchingFrequencyOption();
		if (rfo != null)
		{
			// Nothing is highlighted when no option matches.
			selected = mRecurrenceFrequencyOptions.indexOf(rfo);
		}
		showAccordionOptions(mRecurrenceFrequencyOptions, selected, true,
				new EditDialog.OnOptionSelectedListener() {
					@Override
					public boolean onOptionSelected(int item)
					{
						RecurrenceUtils.RecurrenceFrequencyOption rfo = mRecurrenceFrequencyOptions.get(item);
						// The chosen option rewrites the rule fields in the model to match its own
						// rule.
						rfo.updateAppointment(getCalendarItem().getAppointmentDetails());
						displayRecurrenceFrequencyFields();
						return true;
					}
				});
	}

	/**
	 * Show interval options.
	 */
	private void showIntervalOptions()
	{
		// The stored interval is capped at the list size and made 0-based. With 4 options and an
		// interval of 7, this gives min(4, 7) - 1 = 3, the last entry. An interval of 0 gives -1,
		// which highlights nothing.
		int selected = Math.min(mRecurrenceIntervalOptions.size(), getCalendarItem()
				.getAppointmentDetails().getRecurrenceInterval()) - 1;
		showAccordionOptions(mRecurrenceIntervalOptions, selected, true, new EditDialog.OnOptionSelectedListener() {
			@Override
			public boolean onOptionSelected(int item)
			{
				// Every entry except the last sets the interval to item + 1. The last entry
				// returns false, unlike the others, and appends the extended list instead.
				if (item + 1 < mRecurrenceIntervalOptions.size())
				{
					getCalendarItem().getAppointmentDetails().setRecurrenceInterval(item + 1);
					displayRecurrenceInterval();
					return true;
				} else
				{
					showExtendedIntervalOptions();
					return false;
				}
			}
		});
	}
	
	@Override
	protected void onAccordionOptionSelected()
	{
		// Fires for each choice made through the base option lists and for each day checkbox
		// change.
		broadcastRecurrenceEdit();
	}

	/**
	 * Show numeric interval options over and above the default.
	 */
	private void showExtendedIntervalOptions()
	{
		LinearLayout options = (LinearLayout) findViewById(R.id.edit_dialog_options);
		// Each extended option adds two children, a separator and a row. After one append the list
		// holds at least twice as many children as there are options, so a second tap adds
		// nothing.
		if (options.getChildCount() < mExtendedIntervalOptions.size())
		{
			for (final RecurrenceUtils.RecurrenceIntervalOption opt: mExtendedIntervalOptions)
			{
				getLayoutInflater().inflate(R.layout.form_separator, options);
				TextView tv = (TextView) getLayoutInflater().inflate(R.layout.edit_dialog_option,
						null);
				tv.setText("     " + opt.getFancyNumber());
				final EditDialog.OnOptionSelectedListener listener = new EditDialog.OnOptionSelectedListener() {

					@Override
					public boolean onOptionSelected(int item)
					{
						// The value passed in is the option's own interval, not a position, so it
						// is stored as is.
						getCalendarItem().getAppointmentDetails().setRecurrenceInterval(item);
						displayRecurrenceInterval();
						return true;
					}
				};	
				tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						// These rows bypass the base option list, so this handler notifies
						// listeners and closes the list itself.
						listener.onOptionSelected(opt.getInterval());
						broadcastRecurrenceEdit();
						clearAccordionOptions();
					}
				});
				options.addView(tv);
			}
		}
	}

	/**
	 * Configure interval text.
	 */
	private void displayRecurrenceInterval()
	{
		final int interval = getCalendarItem().getAppointmentDetails().getRecurrenceInterval();
		// An interval of 1 or less reads as every, 2 as every other, and 3 as every plus
		// StringUtils.getFancyNumber(3).
		if (interval <= 1)
		{
			mInterval.setText(getResources().getString(R.string.label_every));
		} else if (interval == 2)
		{
			mInterval.setText(getResources().getString(R.string.label_every_other));
		} else
		{
			mInterval.setText(getResources().getString(R.string.label_every) + " "
					+ StringUtils.getFancyNumber(interval));
		}
	}

	/**
	 * Configure recurrence field visibility if the repeats checkbox is checked or unchecked.
	 */
	private void setRecurrenceVisibility()
	{
		final int visibility = mRepeats.isChecked() ? View.VISIBLE : View.GONE;
		// Both the dialog copy and the display copy of the recurrence layout follow the checkbox.
		// The never label takes the opposite visibility.
		PredicateLayout pl = (PredicateLayout) findViewById(R.id.recurrence);
		pl.setChildVisibility(visibility);
		pl = (PredicateLayout) findDisplayViewById(R.id.recurrence);
		pl.setChildVisibility(visibility);

		final int invisibility = mRepeats.isChecked() ? View.GONE : View.VISIBLE;
		mNever.setVisibility(invisibility);
		// Listeners hear the current state on every call, including the first display from
		// initializeData, not only when the box is tapped.
		for (OnRepeatsCheckedListener listener: mOnRepeatsListeners)
		{
			listener.onRepeatsChecked(mRepeats.isChecked());
		}
	}
	
	/**
	 * Notify listeners that the recurrence data changed.
	 */
	private void broadcastRecurrenceEdit()
	{
		// Listeners are called in the order they were added.
		for (OnRecurrenceEditListener listener: mOnRecurrenceEditListeners)
		{
			listener.onRecurrenceEdit();
		}
	}
	
	/**
	 * Add an observer of the repeats checkbox.
	 * 
	 * @param listener The listener.
	 * 
	 * @see OnRepeatsCheckedListener
	 */
	public void addOnRepeatsCheckedListener(OnRepeatsCheckedListener listener)
	{
		mOnRepeatsListeners.add(listener);
	}
	
	/**
	 * Add an observer of the recurrence data.
	 * 
	 * @param listener The listener.
	 * 
	 * @see OnRecurrenceEditListener
	 */
	public void addOnRecurrenceEditListener(OnRecurrenceEditListener listener)
	{
		mOnRecurrenceEditListeners.add(listener);
	}
	
	/**
	 * Set the rule dates based on the current start day.
	 */
	private void displayRecurrenceDates()
	{
		final Date startDate = getCalendarItem().getStartDay();
		// The options depend on the start day, so they are rebuilt whenever it changes. Any
		// earlier option objects are dropped, and the dialog works only with the new list.
		mRecurrenceFrequencyOptions = RecurrenceUtils.getRecurrenceFrequencyOptions(startDate);
		for (RecurrenceUtils.RecurrenceFrequencyOption rfo: mRecurrenceFrequencyOptions)
		{
			rfo.setDate(startDate);
		}
	}
	
	@Override
	protected void clearAccordionOptions()
	{
		// Puts each tappable field back to link color and normal weight, undoing the highlight
		// from the tap handlers, before the base class closes the list.
		final int linkColor = getResources().getColor(R.color.cozi_link_text);
		mFrequency.setStyledTextColor(linkColor);
		mFrequency.setStyledTypeface(Typeface.DEFAULT);
		mInterval.setStyledTextColor(linkColor);
		mInterval.setStyledTypeface(Typeface.DEFAULT);
		mWeekMonth.setStyledTextColor(linkColor);
		mWeekMonth.setStyledTypeface(Typeface.DEFAULT);
		mDayWeek.setStyledTextColor(linkColor);
		mDayWeek.setStyledTypeface(Typeface.DEFAULT);
		mMonth.setStyledTextColor(linkColor);
		mMonth.setStyledTypeface(Typeface.DEFAULT);
		mMonthDay.setStyledTextColor(linkColor);
		mMonthDay.setStyledTypeface(Typeface.DEFAULT);
		
		super.clearAccordionOptions();
	}
	
	/**
	 * Reconfigure data.
	 */
	private void initializeData()
	{
		// The frequency options must be rebuilt before displayRecurrence, because it matches the
		// model against them.
		displayRecurrenceDates();
		displayRecurrenceInterval();
		displayRecurrence();	
	}
	
	@Override
	protected void onShow(View source)
	{	
		// save recurrence values so we can cancel
		mOrigInterval = getCalendarItem().getAppointmentDetails().getRecurrenceInterval();
		mOrigByDay = getCalendarItem().getAppointmentDetails().getRecurrenceByDay();
		mOrigByMonth = getCalendarItem().getAppointmentDetails().getRecurrenceByMonth();
		mOrigByMonthDay = getCalendarItem().getAppointmentDetails().getRecurrenceByMonthDay();
		mOrigFrequency = getCalendarItem().getAppointmentDetails().getRecurrenceFrequency();
		mOrigRecurs = getCalendarItem().isRecurring();		
	}
	
	@Override
	protected void closeEdit(boolean valid)
	{
		if (valid)
		{
			// An unchecked box removes the rule only here, when the close is confirmed.
			if (!mRepeats.isChecked())
			{
				getCalendarItem().getAppointmentDetails().clearRecurrence();
			}
			// After a confirmed close, each StartDateTimeChangedListener added through
			// addStartChangedListener is called.
			for (StartDateTimeChangedListener listener: mStartChangedListeners)
			{
				listener.onStartDateTimeChanged();
			}
		} else
		{	
			// On cancel, the snapshot is written back if the item was recurring when the dialog
			// opened. Otherwise the rule is cleared. The fields are then redrawn.
			if (mOrigRecurs)
			{
				// reset recurrence data
				getCalendarItem().getAppointmentDetails().setRecurrenceInterval(mOrigInterval);
				getCalendarItem().getAppointmentDetails().setRecurrenceByDay(mOrigByDay);
				getCalendarItem().getAppointmentDetails().setRecurrenceByMonth(mOrigByMonth);
				getCalendarItem().getAppointmentDetails().setRecurrenceByMonthDay(mOrigByMonthDay);
				getCalendarItem().getAppointmentDetails().setRecurrenceFrequency(mOrigFrequency);			
			} else
			{
				// reset recurrence data
				getCalendarItem().getAppointmentDetails().clearRecurrence();
			}
			initializeData();
		}
		// Any open option list is closed and its highlights are reset before the base class
		// finishes closing.
		clearAccordionOptions();
		super.closeEdit(valid);
	}
	
	private boolean hasRecurrenceOneItem(AppointmentDetails apt)
	{
		final String[] byDate = apt.getRecurrenceByDay();
		final int[] byMonth = apt.getRecurrenceByMonth();
		final int[] byMonthDay = apt.getRecurrenceByMonthDay();
		// Each of BYDAY, BYMONTH and BYMONTHDAY may be null or hold at most one entry. {"MO",
		// "WE"} makes this false.
		return (byDate == null  || byDate.length < 2 ) && (byMonth == null || byMonth.length < 2) &&
				(byMonthDay == null || byMonthDay.length < 2);
	}

	@Override
	public void onStartDateTimeChanged()
	{
		// The options are rebuilt for the new start day first, so the match below is made against
		// rules for that date.
		displayRecurrenceDates();
		RecurrenceUtils.RecurrenceFrequencyOption rfo = getMatchingFrequencyOption();
		final AppointmentDetails apt = getCalendarItem().getAppointmentDetails();
		// The matching option is applied again only to a rule with at most one value per list. A
		// rule with several days, months or month days is left as it is.
		if (rfo != null && hasRecurrenceOneItem(apt))
		{
			rfo.updateAppointment(apt);
		}
		displayRecurrence();
	}
	
	/**
	 * Add a start date/time listener.
	 * 
	 * @param listener The listener.
	 * 
	 * @see StartDateTimeChangedListener
	 */
	public void addStartChangedListener(StartDateTimeChangedListener listener)
	{
		// Registered listeners are called from closeEdit(true).
		mStartChangedListeners.add(listener);
	}
}
