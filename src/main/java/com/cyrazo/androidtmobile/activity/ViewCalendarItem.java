/*
 * Shows one calendar item without editing, looking it up by the id in the launching Intent and
 * filling either the birthday layout or the regular layout. onCreate runs three steps in a fixed
 * order: retrieveCalendarItem loads mCalendarItem from CalendarProvider, using the birthdays API
 * or the all-items API depending on which view the user came from; setupViews picks the layout
 * from that item; setupData shows, hides and fills the rows and hands the reminder rows to
 * setupReminders. Menu entries and toolbar buttons lead to edit, delete, notify, refresh and home.
 * A confirmed delete, or an edit that returns RESULT_OK, ends this activity with that result. When
 * calendar data changes, dataUpdated reloads the item and fills the rows again.
 */
package com.cyrazo.androidtmobile.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyrazo.androidtmobile.CoziAndroid;
import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.data.CalendarProvider;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.data.HouseholdProvider;
import com.cyrazo.androidtmobile.data.PhoneSettingsProvider;
import com.cyrazo.androidtmobile.model.AppointmentDetails;
import com.cyrazo.androidtmobile.model.BirthdayDetails;
import com.cyrazo.androidtmobile.model.CalendarItem;
import com.cyrazo.androidtmobile.model.Day;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.PhoneSettings;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.AnalyticsUtils;
import com.cyrazo.androidtmobile.util.DateUtils;
import com.cyrazo.androidtmobile.widget.PredicateLayout;

import java.net.URLEncoder;
import java.util.Date;

/**
 * Displays a calendar item in read-only mode.
 */
public class ViewCalendarItem extends CoziBaseActivity implements ActivityUtils.DeleteConfirmationListener {

    /**
     * The geo URI is tried first and the web URI is the fallback; in both cases the URL-encoded
     * location is appended after q=.
     */
    private static final String MAPS_URI_APP = "geo:0,0?q=";
    private static final String MAPS_URI_WEB = "http://maps.google.com/?q=";

	private CalendarItem mCalendarItem;
	/**
	 * The list view that launched this screen. It decides which CalendarProvider API is used to
	 * load, refresh and delete the item, and it is passed to the editor as an ordinal.
	 * retrieveCalendarItem always overwrites this initial value.
	 */
	private ViewCalendarItemList.SelectedCalViewEnum mFromView = ViewCalendarItemList.SelectedCalViewEnum.WEEK_CAL_VIEW;
	/**
	 * Read from the Intent only so it can be passed on unchanged to EditCalendarItem.
	 */
	private String mFilterMemberId = null;
	/**
	 * The day from the launching Intent, used for the item lookup, refresh, notify and edit.
	 */
	private Date mSelectedDay;

	/**
	 * Set in setupData from the item's start day and shown in the happens row for recurring items.
	 */
	private Date mOccurrenceStartDay;

	/**
	 * Request code that onActivityResult checks to recognise a return from the editor.
	 */
	private static final int ACTIVITY_EDIT = 1;

	 /**
	  * The menu ids are consecutive offsets from Menu.FIRST, so each is distinct;
	  * onMenuItemSelected switches on them.
	  */
	 private static final int MENU_NOTIFY = Menu.FIRST;

    private static final int MENU_EDIT = Menu.FIRST + 1;

    private static final int MENU_DELETE = Menu.FIRST + 2;

    private static final int MENU_REFRESH = Menu.FIRST + 3;
    private static final int MENU_HOME = Menu.FIRST + 4;

    /**
     * Reminder text views, indexed by row slot; slot i here pairs with sReminderRowArray[i]. Both
     * arrays must hold MAXIMUM_UI_SUPPORTED_REMINDERS entries, because setupReminders indexes them
     * up to that count.
     */
    private static final int[] sViewReminderArray = {
    	    R.id.reminder_1, R.id.reminder_2, R.id.reminder_3 };


    private static final int[] sReminderRowArray = {
	        R.id.reminder_row_1, R.id.reminder_row_2, R.id.reminder_row_3};

    /*
     * The UI has room for at most three reminders; any further reminders are not displayed.
     */
    public static final int MAXIMUM_UI_SUPPORTED_REMINDERS = 3;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: setupViews reads mCalendarItem to choose the layout, and setupData
        // writes into the views of that layout, so the item has to be loaded first.
        retrieveCalendarItem();
        setupViews();
        setupData();
        AnalyticsUtils.trackEvent(this, "Cal Appointment View");
    }

    @Override
    protected boolean useSponsorshipBar() {
        return true;
    }
    
    @Override
    public String getAdvertisingProductArea() {
        return "calendar";
    }

    /**
	 * Retrieves the calendar item to display from the Intent.
	 */
	private void retrieveCalendarItem() {
    	// The launching Intent must carry extras; with no extras, getExtras returns null and the
    	// next line throws.
    	Intent intent = getIntent();
    	Bundle extras = intent.getExtras();
		String id = extras.getString(CalendarItem.class.getName());

		// The selected day is stored under the Day class name as a Serializable Date.
		mSelectedDay = (Date)extras.get(Day.class.getName());
		// The view is sent as an enum ordinal under "mSelectedCalView"; Bundle.getInt returns 0
		// when the key is absent.
		mFromView = ViewCalendarItemList.SelectedCalViewEnum.getFromOrdinal(extras.getInt("mSelectedCalView"));
        mFilterMemberId = extras.getString("filterMemberId");


		// Get the proper view to use for the request
		if(ViewCalendarItemList.SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mFromView)) {
			// The lookup can yield null; setupData handles that by finishing the activity.
			mCalendarItem = CalendarProvider.getInstance(this).getCalendarItem(id, mSelectedDay, CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
		}else {
		    /*
		     * All views other than the birthdays view are served by the all-items API.
		     */
			mCalendarItem = CalendarProvider.getInstance(this).getCalendarItem(id, mSelectedDay, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
		}
    }

    private void setupViews() {

    	// A null item falls through to the regular layout, so this step doesn't fail before
    	// setupData closes the screen.
    	if (mCalendarItem != null && mCalendarItem.isBirthday()) {
    		setContentView(R.layout.calendaritem_view, R.layout.calendaritem_view_birthday_content, R.layout.calendaritem_view_toolbar);
    	} else {
    		setContentView(R.layout.calendaritem_view, R.layout.calendaritem_view_content, R.layout.calendaritem_view_toolbar);
    	}
        // Not every layout has the separator, so it is tinted with the cobrand rule colour only
        // when it exists.
        View view = findViewById(R.id.primary_separator);
        if (view != null) {
            CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
            view.setBackgroundColor(cobrandProvider.getRuleColor());
        }
        setLargeScreenTitle(R.string.header_view_appointment);
    }

    private void setLargeScreenTitle(int titleResourceId) {
    	// Only large-screen devices get a header in the white pane; on other devices the title
    	// comes from mPageLayout.setTitle in setupData.
    	if (mPageLayout.isLargeScreenDevice()) {
            View titleBar = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);
            TextView header = (TextView) titleBar.findViewById(R.id.edit_header);
            if (header != null) {
                header.setText(titleResourceId);
            }
        }
    }

    /**
     * Displays the CalendarItems.
     */
    private void setupData() {

    	Household household = HouseholdProvider.getInstance(this).getHousehold();

    	// finish() does not return from onCreate, so the analytics event is still tracked after
    	// the activity closes with RESULT_OK.
    	if (mCalendarItem == null) {
    	    /*
    	     * The item could not be found, so there is nothing to display.
    	     */
    	    setResult(RESULT_OK);
    	    finish();
    	}
    	else {
    		Resources resources = getResources();
    		AppointmentDetails apptDetails = mCalendarItem.getAppointmentDetails();
    		BirthdayDetails birthDetails = null;

    		boolean isReadOnly = mCalendarItem.isReadOnly();
    		boolean isRecurring = mCalendarItem.isRecurring();
    		boolean isBDay = mCalendarItem.isBirthday();
    		boolean isAppt = mCalendarItem.isAppointment();
    		boolean isMeal = mCalendarItem.isMeal();
    		// Passed to getTurnString so the turns text can be worded for the birthdays list.
    		boolean fromBirthdaysView = ViewCalendarItemList.SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mFromView);

            /*
             * Birthdays get special treatment in this view. They are shown as
             * birthdays and not just recurring appointments.
             */
    		if (isBDay && isAppt) {
    			// An item flagged as both birthday and appointment is shown only as a birthday. It
    			// gets no location or map link and no start, end or duration values, and the
    			// notify button is hidden in read-only mode.
    			isAppt = false;
    		}
    		TextView tempTextView;
    		String temp;

    		mOccurrenceStartDay = mCalendarItem.getStartDay();
    	    tempTextView = (TextView) findViewById(R.id.subject);
       	 	tempTextView.setText(mCalendarItem.getDescription());

       	 	if (isBDay) {
       	 		birthDetails = mCalendarItem.getBirthdayDetails();
       	 	}
       	 	// Birthday details can be null even for a birthday; then the icon, title and turns row
       	 	// are left alone, but the birthday layout chosen earlier stays.
       	 	if (isBDay && birthDetails != null) {
       	 		FrameLayout layout = (FrameLayout) findViewById(R.id.icon);
       	 		if (layout != null) {
       	 			ActivityUtils.setupMemberBirthdayIcon (layout, household, this, birthDetails.getBirthdayHouseholdMemberID());
       	 		}
       	 		mPageLayout.setTitle(getString(R.string.header_view_birthday));

       	 		// Notify is not a reasonable thing to do for a birthday
       	 		View tempView = findViewById(R.id.notify);
       	 		tempView.setVisibility(View.GONE);

      	 		// show or hide the turns view for a birthday
       	 		temp = birthDetails.getTurnString(resources, fromBirthdaysView, false);
       	 		// A null turn string hides the whole turns row, not just the text.
       	 		if (temp == null) {
	       	 		findViewById(R.id.birthday_turns_row).setVisibility(View.GONE);
       	 		} else {
	       	 		// show turns / turning
	       	 		tempTextView = (TextView) findViewById(R.id.turns);
	       	 		tempTextView.setText(temp);
	       	 		tempTextView.setVisibility(View.VISIBLE);
	       	 		findViewById(R.id.birthday_turns_row).setVisibility(View.VISIBLE);
       	 		}
       	 	}

       	 	if (isAppt && apptDetails != null) {
       	 		temp = apptDetails.getLocation();
       	 		// The location and map link are made visible only when the location is non-blank;
       	 		// a location made only of whitespace leaves them as the layout defines them.
       	 		if (temp != null && temp.trim().length() > 0) {
       	 			tempTextView = (TextView) findViewById(R.id.location);
       	 			tempTextView.setText(temp);
       	 			tempTextView.setVisibility(View.VISIBLE);
       	 			findViewById(R.id.view_map).setVisibility(View.VISIBLE);
       	 			tempTextView = (TextView) findViewById(R.id.view_map);
       	 			tempTextView.setText(R.string.message_view_map);

					View.OnClickListener listener = new View.OnClickListener() {
						public void onClick(View v) {
							// The first option is to try to use the Android Native Google Maps application
							Uri mapsNativeUri = Uri.parse(MAPS_URI_APP + URLEncoder.encode(apptDetails.getLocation()));
							Intent mapsNativeIntent = new Intent(Intent.ACTION_VIEW, mapsNativeUri);

                            // startActivity throws ActivityNotFoundException when no installed app
                            // handles a geo URI; the web URL is then opened instead, and that
                            // second start is not wrapped in a try.
                            try {
                                startActivity(mapsNativeIntent);
                            } catch(ActivityNotFoundException e) {
                                // If the Android Native Google Maps application does not exist then we
                                // use the normal Google Maps web application
                                mapsNativeUri = Uri.parse(MAPS_URI_WEB + URLEncoder.encode(apptDetails.getLocation()));
                                mapsNativeIntent = new Intent(Intent.ACTION_VIEW, mapsNativeUri);
                                startActivity(mapsNativeIntent);
                            }
                        }
                    };
                    tempTextView.setOnClickListener(listener);
                }
       	 	}

       	    // A read-only item loses edit and delete, gets a focused done button, and shows a
       	    // read-only banner whose text depends on whether the item is a meal.
       	    if (isReadOnly) {
       	    	// We're read only
       	 		findViewById(R.id.edit).setVisibility(View.GONE);
       	 		findViewById(R.id.delete).setVisibility(View.GONE);
   	 			findViewById(R.id.done).setVisibility(View.VISIBLE);
   	 			findViewById(R.id.done).requestFocus();
	   	 		tempTextView = (TextView) findViewById(R.id.read_only);
	   	 		tempTextView.setVisibility(View.VISIBLE);

	   	 		// Notify family is only valid for an appointment
   	 			if (isAppt) {
	   	 			findViewById(R.id.notify).setVisibility(View.VISIBLE);
   	 			}
   	 			else {
   	 				findViewById(R.id.notify).setVisibility(View.GONE);
   	 			}

	   	 		// Meals reuse the appointment layout but relabel the start row as "happens" and
	   	 		// drop the rows that make no sense for them.
	   	 		if (isMeal) {
	   	 			// Meals also have some special treatment
	   	 			mPageLayout.setTitle(getString(R.string.header_view_dinner));
	   	 			tempTextView.setText(getString(R.string.message_dinner_calendar_item));
	   	 			tempTextView = (TextView) findViewById(R.id.label_start);
	   	 			tempTextView.setText(getString(R.string.label_happens));

		    		// End Time, Duration, and Reminders are not valid for meals.
		            findViewById(R.id.end_row).setVisibility(View.GONE);
		            findViewById(R.id.duration_row).setVisibility(View.GONE);
		            findViewById(R.id.reminder_row_1).setVisibility(View.GONE);
		            findViewById(R.id.reminder_row_2).setVisibility(View.GONE);
		            findViewById(R.id.reminder_row_3).setVisibility(View.GONE);
			    	findViewById(R.id.reminder_explanation_row).setVisibility(View.GONE);
			    	findViewById(R.id.reminder_separator).setVisibility(View.GONE);
	   	 		}
	   	 		else {
		    		// The banner is built from the prefix, the source and the suffix. With a
		    		// source it reads prefix, the read_only_the string, the source, then the
		    		// suffix; with an empty source, read_only_a_shared stands in for the middle
		    		// part.
		    		temp = mCalendarItem.getSource();
	   	 			if (temp != null && temp.length() != 0) {
	   	 				temp = getString(R.string.read_only_the) + " " + temp;
	   	 			}
	   	 			else {
	   	 				temp = getString(R.string.read_only_a_shared);
	   	 			}
	    	 		tempTextView.setText(getString(R.string.read_only_prefix) + " " + temp + " " + getString(R.string.read_only_suffix));
	   	 		}
       	    }
       	    else {
  	 			// Editable items put the initial focus on the edit button instead of done.
  	 			findViewById(R.id.edit).requestFocus();
       	    }

    	 	/*
    	 	 * Display the repeats row and populate it if we are a recurring event
    	 	 */
       	    String notes = null;
       	    if (apptDetails != null) {
	       	    // Birthdays recur too but are left out here, because their repeat is shown through
	       	    // the birthdate and age rows instead.
	       	    if (isRecurring && !isBDay) {
	               	tempTextView = (TextView) findViewById(R.id.recurrence);
	               	temp = apptDetails.getRecurrenceText(getResources());
	               	if (temp != null && temp.trim().length() > 0) {
	               		// We actually have a value -- use it.
	               		tempTextView.setText(temp);
	               	}
	               	else {
	               		// We don't have a value -- let's tell the user more about it.
	               		tempTextView.setText(resources.getString(R.string.message_connect_to_see_recurrance));
	               	}

	                findViewById(R.id.recurrence_row).setVisibility(View.VISIBLE);
	                findViewById(R.id.recurrence_separator).setVisibility(View.VISIBLE);
	       	    }

	       	    // Display the notes row and populate it if we have notes
	       	    notes = apptDetails.getNotes();
	       	    if (notes != null && notes.trim().length() > 0) {
	       	    	TextView tv = (TextView) findViewById(R.id.notes);
	       	    	// The link mask must be set before setText, because autolinking is applied
	       	    	// when text is set. Linkify.ALL makes web addresses, email addresses, phone
	       	    	// numbers and map addresses clickable.
	       	    	tv.setAutoLinkMask(Linkify.ALL);
	               	tv.setText(notes);
					findViewById(R.id.notes_row).setVisibility(View.VISIBLE);
					findViewById(R.id.notes_separator).setVisibility(View.VISIBLE);
	       	    }
       	    }
      	    if (notes != null && notes.trim().length() > 0) {
      	    	TextView tv = (TextView) findViewById(R.id.notes);
      	    	tv.setAutoLinkMask(Linkify.ALL);
              	tv.setText(notes);
				findViewById(R.id.notes_row).setVisibility(View.VISIBLE);
				findViewById(R.id.notes_separator).setVisibility(View.VISIBLE);
      	    }

       	    // Reminders are set up only when appointment details exist, which can include
       	    // birthdays that carry details.
       	    if (apptDetails != null) {
				setupReminders(household);
			}

			if (isAppt) {
				// If it is an appointment, then it has a start and end time
				boolean is24Hour = DateFormat.is24HourFormat(this);
				temp = mCalendarItem.getStartTimeDisplay(resources, is24Hour);
				tempTextView = (TextView) findViewById(R.id.start_time);
				tempTextView.setText(temp);
				// Both the single-occurrence rows and the repeats rows get the same values; the
				// recurrence check below decides which set stays visible.
				tempTextView = (TextView) findViewById(R.id.repeats_start_time);
				tempTextView.setText(temp);

				temp = mCalendarItem.getEndTimeDisplay(is24Hour);
				tempTextView = (TextView) findViewById(R.id.end_time);
				tempTextView.setText(temp);
				tempTextView = (TextView) findViewById(R.id.repeats_end_time);
				tempTextView.setText(temp);

				temp = ActivityUtils.getDurationDisplay(resources, mCalendarItem.getDurationMinutes(), false);
				tempTextView = (TextView) findViewById(R.id.duration);
				tempTextView.setText(temp);
				tempTextView = (TextView) findViewById(R.id.repeats_duration);
				tempTextView.setText(temp);

				tempTextView = (TextView) findViewById(R.id.start_date);
				tempTextView.setText(DateUtils.formatDate(mCalendarItem.getStartDay()));
				// end_date is filled only when the item spans more than one day; with a span of 0,
				// the layout's own value for end_date is left as it is.
				if (mCalendarItem.getDateSpan() > 0) {
					//we have date span
					tempTextView = (TextView) findViewById(R.id.end_date);
					tempTextView.setText(DateUtils.formatDate(mCalendarItem.getEndDay()));
				}
			}

			// A recurring non-birthday swaps the single start, end and duration rows for the
			// happens and repeats rows. A birthday with details fills the birthdate and age
			// instead.
			if (isRecurring || isBDay) {
				if (isBDay && birthDetails != null) {
				   	tempTextView = (TextView) findViewById(R.id.birthdate);
				   	tempTextView.setText(birthDetails.getDisplayDate());

				   	tempTextView = (TextView) findViewById(R.id.current_age);
				   	tempTextView.setText(birthDetails.getDisplayAge (resources));
				}
				else if (!isBDay) {
					tempTextView = (TextView) findViewById(R.id.happens_date);
					tempTextView.setText(DateUtils.formatDate(mOccurrenceStartDay));

					findViewById(R.id.happens_row).setVisibility(View.VISIBLE);
					findViewById(R.id.happens_separator).setVisibility(View.VISIBLE);
					findViewById(R.id.repeats_start_row).setVisibility(View.VISIBLE);
					findViewById(R.id.repeats_end_row).setVisibility(View.VISIBLE);

					// The single start time/End Time/Duration is not valid
					findViewById(R.id.start_row).setVisibility(View.GONE);
					findViewById(R.id.end_row).setVisibility(View.GONE);
					findViewById(R.id.duration_row).setVisibility(View.GONE);
				}
			}
			// The attendee row is always shown. removeAllViews runs first so that refilling after
			// dataUpdated doesn't stack a second set of attendee views.
			final int color = resources.getColor(R.color.text_default);
			PredicateLayout attendeesLayout = (PredicateLayout) findViewById(R.id.attendees);
    		findViewById(R.id.attendees_row).setVisibility(View.VISIBLE);
    		attendeesLayout.removeAllViews();
			ActivityUtils.addAttendeeDisplay(
			       this,
			       mCalendarItem.getAttendeeSet(household, true),
			       color,
			       attendeesLayout,
			       R.layout.member_large,
			       null);
       }
    }

    /**
     * Fills up to three reminder rows, unsent future reminders first and sent reminders after
     * them, then sets the explanation text and hides the unused rows. The count in
     * remindersRowsUsed is the only link between these stages.
     */
    private void setupReminders(Household household) {
		int[] remindersMinutesBeforeNotSent;
		int[] remindersMinutesBeforeSent;
		int remindersRowsUsed = 0;
        PhoneSettings phoneSettings = PhoneSettingsProvider.getInstance(this).getPhoneSettings();

		boolean isAtLeastOneFutureReminderDisplayed = false;

		// For a past non-birthday item, the normal explanation is swapped for the past-appointment
		// one. remindersRowsUsed stays 0, so the final loop hides all three reminder rows.
		if (ActivityUtils.isCalendarItemInThePast(mCalendarItem) && !mCalendarItem.isBirthday()) {
			findViewById(R.id.reminder_explanation_row).setVisibility(View.GONE);
			findViewById(R.id.past_appointment_reminder_explanation_row).setVisibility(View.VISIBLE);
		} else {
	        remindersMinutesBeforeNotSent = mCalendarItem.getRemindersMinutesBeforeNotSent();
	        remindersMinutesBeforeSent = mCalendarItem.getRemindersMinutesBeforeSent();

			Resources resources = getResources();

			// The loop stops once three rows are used, even if unsent reminders remain.
			for (int i = 0; i < remindersMinutesBeforeNotSent.length && remindersRowsUsed < MAXIMUM_UI_SUPPORTED_REMINDERS; i++) {
				/*
				 * Only render the reminder if the current device has enough supported channels
				 * for the given household; otherwise skip it.
				 */
				if (ActivityUtils.remindersSupported(mCalendarItem, household, phoneSettings, resources, this)) {
					// The offset in minutes is converted to milliseconds. For example, a 10:00
					// start with a 30-minute reminder gives 30 * 60000 = 1,800,000 ms earlier,
					// 9:30, which is shown only if 9:30 is still ahead, or if the item is a
					// birthday.
					long reminderStartMillis = mCalendarItem.getStartDateTime().getTime() - (remindersMinutesBeforeNotSent[i] * 60000);

					// Birthdays are exempt from the past-reminder filter; only non-birthday
					// calendar events have reminders in the past filtered out.
					if ((reminderStartMillis > System.currentTimeMillis() || (mCalendarItem.isBirthday())) &&
							remindersRowsUsed < MAXIMUM_UI_SUPPORTED_REMINDERS) {
						// Find the TextView for the reminder
						TextView tempReminderTextView = (TextView)findViewById(sViewReminderArray[remindersRowsUsed]);

						String temp = ActivityUtils.getDurationDisplay(resources, remindersMinutesBeforeNotSent[i], true);
						tempReminderTextView.setText(temp);
						remindersRowsUsed++;
						isAtLeastOneFutureReminderDisplayed = true;
					}
				}
			}

			// Sent reminders fill the remaining slots in the separator colour with the sent
			// suffix, and the header advances both counters. For example, two unsent reminders
			// shown in slots 0 and 1 plus two sent reminders leave room for only the first sent
			// one, in slot 2.
			for (int i = 0; i < remindersMinutesBeforeSent.length && remindersRowsUsed < MAXIMUM_UI_SUPPORTED_REMINDERS; remindersRowsUsed++, i++) {
				// Find the TextView for the reminder
				TextView tempReminderTextView = (TextView)findViewById(sViewReminderArray[remindersRowsUsed]);

				String temp = ActivityUtils.getDurationDisplay(resources, remindersMinutesBeforeSent[i], true);
				String sentReminderMessage = resources.getString(R.string.reminder_sent);
				tempReminderTextView.setText(temp + sentReminderMessage);
				tempReminderTextView.setTextColor(resources.getColor(R.color.day_header_separator));
			}

	        // With nothing displayed, slot 0 shows the no-reminder text and counts as used, so its
	        // row stays visible and only rows 2 and 3 are hidden.
	        if (remindersRowsUsed == 0) {
		    	// Find the TextView for the reminder
	        	TextView tempReminderTextView = (TextView)findViewById(sViewReminderArray[remindersRowsUsed]);

	        	String temp = resources.getString(R.string.no_reminder);
				tempReminderTextView.setText(temp);
				remindersRowsUsed++;
	        }

	        final String recipientListText = ActivityUtils.getReminderRecipients(mCalendarItem, household, phoneSettings, resources, this);

	        // The explanation is filled when a future reminder is shown or when there are no
	        // recipients. If only sent reminders or the no-reminder text are shown and recipients
	        // exist, the row is hidden.
	        if (isAtLeastOneFutureReminderDisplayed || recipientListText.length() == 0) {
				TextView tempReminderTextView;
		    	// Find the TextView for the reminder
				tempReminderTextView = (TextView)findViewById(R.id.reminder_explanation);
				tempReminderTextView.setText(ActivityUtils.getReminderExplanation(mCalendarItem, household, phoneSettings, resources, this));
		    } else {
		    	// No future reminders are displayed but there are recipients; hide the explanation.
				findViewById(R.id.reminder_explanation_row).setVisibility(View.GONE);
		    }

		}

		/*
		 * Now, we just need to hide the rows that are not being used.
		 */
		for (; remindersRowsUsed < MAXIMUM_UI_SUPPORTED_REMINDERS; remindersRowsUsed++) {
	        // Hides the rows from the first unused slot up to the third; for example, one used
	        // slot hides rows 2 and 3.
	        findViewById(sReminderRowArray[remindersRowsUsed]).setVisibility(View.GONE);
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Notify is offered by the appointment flag alone and edit/delete only for writable items,
        // while refresh and home are always added.
        super.onCreateOptionsMenu(menu);

        // Notify family is only offered for appointments
        if (mCalendarItem.isAppointment()) {
	        menu.add(0, MENU_NOTIFY, 0, R.string.menu_notify_family);
        }

        if (!mCalendarItem.isReadOnly()) {
	        menu.add(0, MENU_EDIT, 0, R.string.menu_edit_appointment);
	        menu.add(0, MENU_DELETE, 0, R.string.menu_delete_appointment);
        }

        menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh);
		menu.add(0, MENU_HOME, 0, R.string.menu_home);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case MENU_NOTIFY:
            	startNotifyFamilyActivity();
                break;
            case MENU_EDIT:
            	editCalendarItem();
                break;
            case MENU_DELETE:
            	deleteCalendarItem();
                break;
            case MENU_REFRESH:
               	// Refresh asks for the same API the item was loaded with, keyed on the selected
               	// day.
               	CalendarProvider provider = CalendarProvider.getInstance(getApplicationContext());
            	if(ViewCalendarItemList.SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mFromView)) {
                	provider.refresh(mSelectedDay, CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
            	}else{
                	provider.refresh(mSelectedDay, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
            	}
                break;
            case MENU_HOME:
				startActivity(new Intent(getApplication(), CoziAndroid.class));
                break;
            default:
                retValue = super.onMenuItemSelected(featureId, item);
                break;
        }

        return retValue;
    }

    /**
     * These take a View so they match the click-handler signature, and each forwards to the same
     * private action the matching menu entry uses.
     */
    public void editAppointment(View view) {
        editCalendarItem();
    }

    public void notifyFamily(View view) {
        startNotifyFamilyActivity();
    }

	/**
	 * Starts the activity to notify family about appointment.
	 */
    private  void startNotifyFamilyActivity() {
        // The selected day is passed along with the item, so the notify screen refers to the
        // occurrence the user opened.
        NotifyFamily.startNotifyFamilyActivity(this, mCalendarItem, mSelectedDay);
    }

    public void deleteAppointment(View view) {
        deleteCalendarItem();
    }

    public void done(View view) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Delete an CalendarItem.
     */
    private void deleteCalendarItem() {
		Dialog dialog;

	   	// Delete uses the same API choice as loading; passing this as the listener means
	   	// deleteConfirmed runs once the user confirms.
	   	switch (mFromView) {
		case BIRTHDAYS_CAL_VIEW:
			dialog = ActivityUtils.getDeleteCalendarItemDialog(this, mCalendarItem, this, CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
			break;
		default:
			dialog = ActivityUtils.getDeleteCalendarItemDialog(this, mCalendarItem, this, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
			break;
		}

		dialog.show();
    }

    @Override
    public void deleteConfirmed() {
    	// Records the deletion with its creation context, then closes with RESULT_OK so the caller
    	// can refresh its list.
    	String creationContext = "View Appointment";
    	AnalyticsUtils.trackEventWithCreationContext(this, "Cal Delete Appt", creationContext);
    	setResult(RESULT_OK);
		finish();
    }

    private void editCalendarItem() {
    	if (mCalendarItem != null) {
    		// The extras use the same keys that retrieveCalendarItem reads, so the editor can load
    		// the same item and view; a creation context is added for its analytics.
    		Intent i = new Intent(this, EditCalendarItem.class);
    		i.putExtra(CalendarItem.class.getName(), mCalendarItem.getId());
    		i.putExtra(Day.class.getName(), mSelectedDay);
    		i.putExtra("mSelectedCalView", mFromView.ordinal());
            i.putExtra("filterMemberId", mFilterMemberId);
            i.putExtra("ExtraCreationContext", "View Appointment");
    		startActivityForResult(i, ACTIVITY_EDIT);
    	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a successful edit closes this view, forwarding the editor's result Intent to the
        // caller; a cancelled edit leaves the view open.
        if ((requestCode == ViewCalendarItem.ACTIVITY_EDIT) && (resultCode == RESULT_OK)) {
        	setResult(resultCode, intent);
        	finish();
        }
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        // Declares that only calendar-item data changes concern this screen; those changes arrive
        // through dataUpdated.
        return new ResourceState.CoziDataType[] {
        	ResourceState.CoziDataType.CALENDAR_ITEM
            };
    }

    @Override
    public void dataUpdated() {
    	// Only the item and the row contents are refreshed; setupViews is not run again, so the
    	// birthday or regular layout chosen in onCreate stays.
    	retrieveCalendarItem();
    	setupData();
    }

    @Override
    public void checkForErrors() {
        CalendarProvider provider = CalendarProvider.getInstance(getApplicationContext());
        // mUpdateErrors is an inherited field; it is filled from the provider's list of failed
        // calendar-item updates.
        mUpdateErrors = provider.getFailedCalendarItemUpdates();
        if (mUpdateErrors != null && mUpdateErrors.size() > 0) {
    		doDialogShow(101);
        }
    }

    @Override
    protected void updateErrorDialogDismissed() {
    	// Clearing the failures after the dialog is dismissed keeps checkForErrors from showing
    	// the same errors again.
    	CalendarProvider.getInstance(getApplicationContext()).clearFailedCalendarItemUpdates();
    }

    @Override
    protected int[] getButtonsToCobrand() {
        // These toolbar buttons are the ones restyled with the cobrand colours.
        return new int[] {R.id.edit, R.id.done, R.id.delete, R.id.notify};
    }

    @Override
    public boolean isEditActivity() {
        return false;
    }
}
