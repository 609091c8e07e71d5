/*
 * Shows one calendar entry without editing it. The entry is loaded from the calendar provider by
 * the id in the launching intent, using the birthday or all-items source depending on which list
 * view opened the screen. The code then picks a birthday or general content layout and fills rows
 * for subject, location, time, recurrence, notes, reminders and attendees, showing or hiding each
 * row as the entry's kind requires. onCreate must run retrieveCalendarItem, then setupViews, then
 * setupData, because the layout depends on the loaded entry and the filling depends on the
 * layout's views; dataUpdated repeats only the load and fill. A successful edit or a confirmed
 * delete ends the screen with RESULT_OK so the caller can reload.
 */
package com.cyrazo.androidfree.activity;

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

import com.cyrazo.androidfree.CoziAndroid;
import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.data.CalendarProvider;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.data.HouseholdProvider;
import com.cyrazo.androidfree.data.PhoneSettingsProvider;
import com.cyrazo.androidfree.model.AppointmentDetails;
import com.cyrazo.androidfree.model.BirthdayDetails;
import com.cyrazo.androidfree.model.CalendarItem;
import com.cyrazo.androidfree.model.Day;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.PhoneSettings;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.AnalyticsUtils;
import com.cyrazo.androidfree.util.DateUtils;
import com.cyrazo.androidfree.widget.PredicateLayout;

import java.net.URLEncoder;
import java.util.Date;

/**
 * Activity for viewing a single calendar item.
 */
public class ViewCalendarItem extends CoziBaseActivity implements ActivityUtils.DeleteConfirmationListener {

    /**
     * Request code passed to startActivityForResult in editCalendarItem and matched again in
     * onActivityResult.
     */
    private static final int ACTIVITY_EDIT = 1;

    /**
     * Starts as the week view but is always overwritten from the extras ordinal;
     * BIRTHDAYS_CAL_VIEW switches loading, refreshing and deleting to the birthday API.
     */
    private ViewCalendarItemList.SelectedCalViewEnum mFromView = ViewCalendarItemList.SelectedCalViewEnum.WEEK_CAL_VIEW;
    /**
     * Read from the extras and only handed on unchanged to the edit screen.
     */
    private String mFilterMemberId = null;
    /**
     * Day read from the extras; it is used to look up the entry and is passed on to refresh,
     * notify and edit.
     */
    private Date mSelectedDay;
    /**
     * Null when the provider finds no entry; setupData then closes the screen.
     */
    private CalendarItem mCalendarItem;
    /**
     * Copied from the entry's start day in setupData and shown as the "happens" date for recurring
     * entries.
     */
    private Date mOccurrenceStartDay;

    /**
     * Menu ids are offsets from Menu.FIRST, which keeps them distinct; onMenuItemSelected switches
     * on them.
     */
    private static final int MENU_NOTIFY = Menu.FIRST + 0;
    private static final int MENU_EDIT = Menu.FIRST + 1;
    private static final int MENU_DELETE = Menu.FIRST + 2;
    private static final int MENU_REFRESH = Menu.FIRST + 3;
    private static final int MENU_HOME = Menu.FIRST +4;

    /**
     * Query prefix for a geo URI that an installed map app can handle; the URL-encoded location is
     * appended to it.
     */
    private static final String MAPS_URI_APP = "geo:0,0?q=";
    /**
     * Web query prefix, used only when no activity accepts the geo URI.
     */
    private static final String MAPS_URI_WEB = "http://maps.google.com/?q=";

    /** The maximum number of reminders that the UI supports. */
    public static final int MAXIMUM_UI_SUPPORTED_REMINDERS = 3;

    /** The reminder views that we can possibly display. It is assumed that these are in
     * order from the top of the screen down.
     * */
    private static final int[] sViewReminderArray = new int []
                            {R.id.reminder_1,
                             R.id.reminder_2,
                             R.id.reminder_3};

    /** The rows that contain the reminder views for which we can possibly display. It is assumed that these are in
     * order from the top of the screen down.
     * */
    private static final int[] sReminderRowArray = new int []
                            {R.id.reminder_row_1,
                             R.id.reminder_row_2,
                             R.id.reminder_row_3};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve the calendar item
        retrieveCalendarItem();

        // Layout setup needs the loaded entry to tell birthday from non-birthday, and setupData
        // needs the views that setContentView creates, so this order must hold.
        setupViews();
        setupData();
        // Logged on each creation, including when setupData closes the screen because the entry is
        // missing.
        AnalyticsUtils.trackEvent(this, "Cal Appointment View");
    }

    @Override
    protected boolean useSponsorshipBar() {
        // Tells the base activity to show its sponsorship bar on this screen.
        return true;
    }

    @Override
    public String getAdvertisingProductArea() {
        // Product area label that the base activity reports for advertising.
        return "calendar";
    }

    /**
     * Reads the calendar item from the {@link CalendarProvider}
     */
    private void retrieveCalendarItem() {
        // The launching intent must carry extras; getExtras returns null when there are none, and
        // the next line would then fail.
        Bundle extras = getIntent().getExtras();

        // Get the calendar item id
        String calendarItemId = extras.getString(CalendarItem.class.getName());
        // The day travels as a serialized Date under the Day class name, which is the same key
        // editCalendarItem writes.
        mSelectedDay = (Date) extras.get(Day.class.getName());
        // editCalendarItem writes the ordinal under this same key. getInt returns 0 when the key
        // is missing, so the view then falls back to whatever ordinal 0 maps to.
        mFromView = ViewCalendarItemList.SelectedCalViewEnum.getFromOrdinal(extras.getInt("mSelectedCalView"));
        mFilterMemberId = extras.getString("filterMemberId");

        // Find the calendar item
        if (ViewCalendarItemList.SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mFromView)) {
            // Entries opened from the birthday list are looked up through the birthday API, and
            // all others through the all-items API.
            mCalendarItem = CalendarProvider.getInstance(this).getCalendarItem(calendarItemId, mSelectedDay,
                    CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);

        } else {
            mCalendarItem = CalendarProvider.getInstance(this).getCalendarItem(calendarItemId, mSelectedDay,
                    CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
        }
    }

    /**
     * Sets up the view display.
     */
    private void setupViews() {
        // A null entry falls through to the general layout, so the content view is still set
        // before setupData finishes the screen.
        if (mCalendarItem != null && mCalendarItem.isBirthday()) {
            setContentView(R.layout.calendaritem_view,
                           R.layout.calendaritem_view_birthday_content,
                           R.layout.calendaritem_view_toolbar);
        }
        else {
            setContentView(R.layout.calendaritem_view,
                           R.layout.calendaritem_view_content,
                           R.layout.calendaritem_view_toolbar);
        }

        // Some layouts may lack the separator, hence the null check; when it is present it is
        // tinted with the cobrand rule color.
        View separator = findViewById(R.id.primary_separator);
        if (null != separator) {
            // set the color of the separator bar
            CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
            separator.setBackgroundColor(cobrandProvider.getRuleColor());
        }

        // Adds the header only on large screens; on other devices this call does nothing.
        setLargeScreenTitle(R.string.header_view_appointment);
    }

    /**
     * Sets the title display on a large screen device.
     *
     * @param resourceId message resource id for the title.
     */
    private void setLargeScreenTitle(int resourceId) {
        if (mPageLayout.isLargeScreenDevice()) {

            // Show title bar on larger screen devices for edit.
            View paneRoot = this.mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);
            TextView title = (TextView)paneRoot.findViewById(R.id.edit_header);
            if (null != title) {
                title.setText(resourceId);
            }
        }
    }

    /**
     * Loads up the data to display in the views.
     */
    private void setupData() {

        // The household is fetched before the null check; the birthday icon, reminders and
        // attendee list use it.
        Household household = HouseholdProvider.getInstance(this).getHousehold();
        // A missing entry, for example after a refresh through dataUpdated removed it, closes the
        // screen with RESULT_OK instead of showing empty rows.
        if (mCalendarItem == null) {
            setResult(RESULT_OK);
            finish();
        } else {
            Resources resources = getResources();

            AppointmentDetails apptDetails = mCalendarItem.getAppointmentDetails();
            BirthdayDetails birthDetails = null;
            boolean isReadOnly = mCalendarItem.isReadOnly();
            boolean isRecurring= mCalendarItem.isRecurring();
            boolean isBDay = mCalendarItem.isBirthday();
            boolean isAppt = mCalendarItem.isAppointment();
            boolean isMeal = mCalendarItem.isMeal();
            TextView tempTextView;

            boolean fromBirthdaysView = ViewCalendarItemList.SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mFromView);

            if(isBDay && isAppt){
                // If the calendar item is both a birthday and an appointment,
                // we should treat is as just a birthday.
                isAppt = false;
            }

            mOccurrenceStartDay = mCalendarItem.getStartDay();

            tempTextView = (TextView)findViewById(R.id.subject);
            tempTextView.setText(mCalendarItem.getDescription());

            if (isBDay) {
                birthDetails = mCalendarItem.getBirthdayDetails();
            }

            // Birthday rows need the birthday details; without them the icon, title and age rows
            // keep their layout defaults.
            if (isBDay && birthDetails != null) {
                FrameLayout frame = (FrameLayout)findViewById(R.id.icon);
                if (null != frame) {
                    ActivityUtils.setupMemberBirthdayIcon(frame, household,
                            this, birthDetails.getBirthdayHouseholdMemberID());
                }

                mPageLayout.setTitle(getString(R.string.header_view_birthday));

                // Notify is hidden for birthdays. The read-only branch below shows it only for
                // appointments, and isAppt was already cleared for birthdays.
                findViewById(R.id.notify).setVisibility(View.GONE);

                // A null turn string hides the whole "turns" row; otherwise the text is shown and
                // the row made visible.
                String turnString = birthDetails.getTurnString(resources,
                                                               fromBirthdaysView,
                                                               false);
                if (turnString == null) {
                    findViewById(R.id.birthday_turns_row).setVisibility(View.GONE);
                } else {
                    tempTextView = (TextView) findViewById(R.id.turns);
                    tempTextView.setText(turnString);
                    tempTextView.setVisibility(View.VISIBLE);
                    findViewById(R.id.birthday_turns_row).setVisibility(View.VISIBLE);
                }
            }

            // The location row appears only for appointments with a non-blank location; "  " trims
            // to length 0 and keeps the row hidden.
            if (isAppt && apptDetails != null) {
                String location = apptDetails.getLocation();
                if (location != null && location.trim().length() > 0) {
                    tempTextView = (TextView)findViewById(R.id.location);
                    tempTextView.setText(location);
                    tempTextView.setVisibility(View.VISIBLE);

                    findViewById(R.id.view_map).setVisibility(View.VISIBLE);
                    tempTextView = (TextView)findViewById(R.id.view_map);
                    tempTextView.setText(R.string.message_view_map);
                    View.OnClickListener listener = new View.OnClickListener() {

                        // Attempts to open up an application that can display a map and if one isn't found, displays the result in maps.google.com
                        public void onClick(View v) {
                            // The location is read again when the link is tapped.
                            // URLEncoder.encode turns spaces into '+', so "City Hall" becomes
                            // "City+Hall" after the prefix.
                            Uri uri = Uri.parse(MAPS_URI_APP + URLEncoder.encode(apptDetails.getLocation()));
                            Intent mapsIntent = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                startActivity(mapsIntent);
                            } catch (ActivityNotFoundException e) {
                                // Could not find the maps application
                                uri = Uri.parse(MAPS_URI_WEB + URLEncoder.encode(apptDetails.getLocation()));
                                mapsIntent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(mapsIntent);
                            }
                        }
                    };
                    tempTextView.setOnClickListener(listener);
                }
            }

            // Read-only entries lose edit and delete, show a focused Done button and show a
            // read-only message whose text is set below.
            if (isReadOnly) {
                findViewById(R.id.edit).setVisibility(View.GONE);
                findViewById(R.id.delete).setVisibility(View.GONE);
                findViewById(R.id.done).setVisibility(View.VISIBLE);
                findViewById(R.id.done).requestFocus();

                tempTextView = (TextView)findViewById(R.id.read_only);
                tempTextView.setVisibility(View.VISIBLE);

                // Notify is offered for read-only appointments but hidden for other read-only
                // kinds.
                if(isAppt){
                    findViewById(R.id.notify).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.notify).setVisibility(View.GONE);
                }

                // Read-only meal entries relabel the start row as "happens" and hide the end,
                // duration and all reminder rows, since only one time is shown for them.
                if (isMeal) {
                    mPageLayout.setTitle(getString(R.string.header_view_dinner));

                    tempTextView.setText(getString(R.string.message_dinner_calendar_item));

                    tempTextView = (TextView)findViewById(R.id.label_start);
                    tempTextView.setText(getString(R.string.label_happens));

                    findViewById(R.id.end_row).setVisibility(View.GONE);
                    findViewById(R.id.duration_row).setVisibility(View.GONE);
                    findViewById(R.id.reminder_row_1).setVisibility(View.GONE);
                    findViewById(R.id.reminder_row_2).setVisibility(View.GONE);
                    findViewById(R.id.reminder_row_3).setVisibility(View.GONE);
                    findViewById(R.id.reminder_explanation_row).setVisibility(View.GONE);
                    findViewById(R.id.reminder_separator).setVisibility(View.GONE);

                } else {
                    // Setup the source if present
                    String source = mCalendarItem.getSource();
                    // A missing source uses the generic shared wording; otherwise the "the" string
                    // and the source name are joined, and the message becomes prefix, source and
                    // suffix separated by spaces.
                    if (source == null || source.length() == 0) {
                        source = getString(R.string.read_only_a_shared);
                    } else {
                        source = getString(R.string.read_only_the) + " " + source;
                    }

                    tempTextView.setText(getString(R.string.read_only_prefix) + " " + source + " " + getString(R.string.read_only_suffix));
                }
            } else {
                // Editable entries put the initial focus on the Edit button instead.
                findViewById(R.id.edit).requestFocus();
            }

            // Recurrence
            String notes = null;
            if (apptDetails != null) {
                // Recurrence is shown only for recurring non-birthdays; blank recurrence text is
                // replaced by a message asking the user to connect.
                if (isRecurring && !isBDay) {
                    tempTextView = (TextView)findViewById(R.id.recurrence);
                    String recurrenceText = apptDetails.getRecurrenceText(this.getResources());
                    if (recurrenceText!=null && recurrenceText.trim().length()>0) {
                        tempTextView.setText(recurrenceText);
                    }
                    else {
                        tempTextView.setText(resources.getString(R.string.message_connect_to_see_recurrance));
                    }
                    findViewById(R.id.recurrence_row).setVisibility(View.VISIBLE);
                    findViewById(R.id.recurrence_separator).setVisibility(View.VISIBLE);
                }

                // Notes are auto-linked with Linkify.ALL, so web addresses, emails, phone numbers
                // and map addresses become tappable. The mask is set before setText because
                // linking is applied when the text is set.
                notes = apptDetails.getNotes();
                if (notes != null && notes.trim().length() > 0) {
                    TextView tv = (TextView) findViewById(R.id.notes);
                    tv.setAutoLinkMask(Linkify.ALL);
                    tv.setText(notes);
                    findViewById(R.id.notes_row).setVisibility(View.VISIBLE);
                    findViewById(R.id.notes_separator).setVisibility(View.VISIBLE);
                }
            }

            // Notes
            if (notes != null && notes.trim().length() > 0) {
                tempTextView = (TextView)findViewById(R.id.notes);
                tempTextView.setAutoLinkMask(Linkify.ALL);
                tempTextView.setText(notes);
                findViewById(R.id.notes_row).setVisibility(View.VISIBLE);
                findViewById(R.id.notes_separator).setVisibility(View.VISIBLE);
            }

            // Setup reminders.
            if (apptDetails != null) {
                // Reminder rows are filled only when appointment details exist; otherwise they
                // keep their layout defaults.
                setupReminders(household);
            }

            if (isAppt) {
                // start and end time
                boolean is24HourFormat = DateFormat.is24HourFormat(this);

                // Times go into both the single-occurrence rows and the "repeats" rows, because
                // the recurring branch below swaps which set is visible.
                String startTimeDisplay = mCalendarItem.getStartTimeDisplay(resources, is24HourFormat);
                tempTextView = (TextView)findViewById(R.id.start_time);
                tempTextView.setText(startTimeDisplay);
                tempTextView = (TextView)findViewById(R.id.repeats_start_time);
                tempTextView.setText(startTimeDisplay);

                String endTimeDisplay = mCalendarItem.getEndTimeDisplay(is24HourFormat);
                tempTextView = (TextView)findViewById(R.id.end_time);
                tempTextView.setText(endTimeDisplay);
                tempTextView = (TextView)findViewById(R.id.repeats_end_time);
                tempTextView.setText(endTimeDisplay);

                // The third argument is false here, whereas the reminder rows call the same helper
                // with true.
                String durationDisplay = ActivityUtils.getDurationDisplay(resources,
                                                               mCalendarItem.getDurationMinutes(),
                                                               false);
                tempTextView = (TextView)findViewById(R.id.duration);
                tempTextView.setText(durationDisplay);
                tempTextView = (TextView)findViewById(R.id.repeats_duration);
                tempTextView.setText(durationDisplay);

                // start and end date
                tempTextView = (TextView)findViewById(R.id.start_date);
                tempTextView.setText(DateUtils.formatDate(mCalendarItem.getStartDay()));

                // The end date is set only when the span is at least one day; a single-day entry
                // leaves the end date view at its layout text.
                long numDaysDif = mCalendarItem.getDateSpan();
                if (numDaysDif > 0) {
                    tempTextView = (TextView)findViewById(R.id.end_date);
                    tempTextView.setText(DateUtils.formatDate(mCalendarItem.getEndDay()));
                }

            }

            // Birthdays fill the birth date and age. Recurring non-birthdays show the occurrence
            // day and the repeats rows in place of the single start, end and duration rows.
            if (isRecurring || isBDay) {
                if (isBDay) {
                    if (birthDetails != null) {
                        tempTextView = (TextView)findViewById(R.id.birthdate);
                        tempTextView.setText(birthDetails.getDisplayDate());
                        tempTextView = (TextView)findViewById(R.id.current_age);
                        tempTextView.setText(birthDetails.getDisplayAge(resources));
                    }
                }
                else {
                    // "Happens" is only on recurring. For a single day appointment, it is redundant.
                    tempTextView = (TextView)findViewById(R.id.happens_date);
                    // Uses the occurrence start day stored above, not the series start.
                    tempTextView.setText(DateUtils.formatDate(mOccurrenceStartDay));

                    findViewById(R.id.happens_row).setVisibility(View.VISIBLE);
                    findViewById(R.id.happens_separator).setVisibility(View.VISIBLE);
                    findViewById(R.id.repeats_start_row).setVisibility(View.VISIBLE);
                    findViewById(R.id.repeats_end_row).setVisibility(View.VISIBLE);


                    findViewById(R.id.start_row).setVisibility(View.GONE);
                    findViewById(R.id.end_row).setVisibility(View.GONE);
                    findViewById(R.id.duration_row).setVisibility(View.GONE);

                }
            }

            // Add the attendees.
            int color = resources.getColor(R.color.text_default);
            PredicateLayout slotLayout = (PredicateLayout)findViewById(R.id.attendees);
            findViewById(R.id.attendees_row).setVisibility(View.VISIBLE);

            // Old chips are cleared first, so refilling through dataUpdated does not duplicate
            // attendees.
            slotLayout.removeAllViews();
            ActivityUtils.addAttendeeDisplay(this, mCalendarItem.getAttendeeSet(household, true),
                    color,
                    slotLayout,
                    R.layout.member_large, null);

        }
    }

    /**
     * This method sets up the reminder label views by getting the
     * reminders from the appointment, filtering them,
     * and then assigning them to the various views.
     *
     * @param currentHousehold the current household.
     */
    private void setupReminders (Household currentHousehold) {

        // this stores the reminder view that are set visible.  It will be used to know which views to hide when the reminder
        // list is lower than the maximum number of views.
        int viewNumber = 0;
        // Set only when an unsent, future (or birthday) reminder fills a row; the explanation row
        // below depends on it.
        boolean isAtLeastOneFutureReminderDisplayed = false;

        // get the reminders for the phone device
        PhoneSettings phoneSettings = PhoneSettingsProvider
                                        .getInstance(this).getPhoneSettings();

        // Past appointments (other than birthdays) only show a past reminder explanation.
        if(!(ActivityUtils.isCalendarItemInThePast(mCalendarItem))
        || mCalendarItem.isBirthday()) {
            // The reminders that have not been sent yet.
            int[] remindersMinutesBefore = mCalendarItem.getRemindersMinutesBeforeNotSent();

            // The reminders that have already been sent.
            int [] remindersMinutesBeforeAlreadySent = mCalendarItem.getRemindersMinutesBeforeSent();

            // Reminders fill at most MAXIMUM_UI_SUPPORTED_REMINDERS rows, unsent ones first and
            // then sent ones, top row first; viewNumber is the next free row.
            Resources resources = getResources();

            // Suffix appended to the duration of a sent reminder.
            final String SENT_MESSAGE_SUFFIX = resources.getString(R.string.reminder_sent);

            // The loop stops once all rows are filled. Each skipped or past reminder consumes an
            // index i but no row.
            for(int i = 0; i < remindersMinutesBefore.length && viewNumber < MAXIMUM_UI_SUPPORTED_REMINDERS; i++) {

                //If the reminder is not supported, continue to the next one.
                if(! ActivityUtils.remindersSupported(mCalendarItem, currentHousehold, phoneSettings, resources, ViewCalendarItem.this)) {
                    continue;
                }

                // Calculate the time at which this reminder fires.
                long remindersMinutesBeforeTimeMilliseconds = remindersMinutesBefore[i] * 60 * 1000;
                // Fire time is start minus offset; for a 10:00 start with a 30-minute reminder,
                // 30*60*1000 = 1,800,000 ms gives 9:30, which is shown only if 9:30 is still after
                // now.
                long remindersTimeDifferenceFromStartMilliseconds = mCalendarItem.getStartDateTime().getTime()
                - remindersMinutesBeforeTimeMilliseconds;

                // Only show reminders that fire in the future; birthday reminders are always shown.
                if(((remindersTimeDifferenceFromStartMilliseconds > System.currentTimeMillis())
                || mCalendarItem.isBirthday()) 
                && viewNumber < MAXIMUM_UI_SUPPORTED_REMINDERS) {

                    // Row lookup relies on sViewReminderArray being ordered top-down, so reminders
                    // appear in array order.
                    TextView tempReminderTextView = (TextView)findViewById(sViewReminderArray[viewNumber]);

                    String durationStringResult = ActivityUtils.getDurationDisplay(resources, remindersMinutesBefore[i],
                    true);
                    tempReminderTextView.setText(durationStringResult);
                    viewNumber++;
                    isAtLeastOneFutureReminderDisplayed = true;
                }
            }

            // Sent reminders are shown with a suffix and a dull text color.
            for(int i = 0; i < remindersMinutesBeforeAlreadySent.length && viewNumber < MAXIMUM_UI_SUPPORTED_REMINDERS; viewNumber++, i++) {

                // Sent reminders take the rows left after unsent ones; viewNumber advances in the
                // loop header. With two future reminders, only the first sent one fits in row 3
                // and the rest are dropped. Each is shown with the sent suffix in the separator
                // color.
                TextView tempReminderTextView = (TextView)findViewById(sViewReminderArray[viewNumber]);

                String durationStringResult = ActivityUtils.getDurationDisplay(resources, remindersMinutesBeforeAlreadySent[i],
                true);
                tempReminderTextView.setText(durationStringResult + SENT_MESSAGE_SUFFIX);
                tempReminderTextView.setTextColor(resources.getColor(R.color.day_header_separator));
            }

            // The reminder view has not been set yet. Display the no reminder message.
            if(viewNumber == 0) {
                // With no rows filled, row 1 shows the no-reminder text and counts as used, so the
                // final loop keeps it visible.
                TextView tempReminderTextView = (TextView)findViewById(sViewReminderArray[viewNumber]);
                tempReminderTextView.setText(resources.getString(R.string.no_reminder));
                viewNumber++;
            }

            // Hide the explanation if no future reminder is shown and there are recipients;
            // otherwise show the reminder explanation.
            String reminderRecipients = ActivityUtils.getReminderRecipients(mCalendarItem,
                    currentHousehold, phoneSettings, resources, ViewCalendarItem.this);
            // The explanation is hidden only when no future reminder is shown and the recipients
            // text is non-empty; in every other case its text is set.
            if(! isAtLeastOneFutureReminderDisplayed
             && reminderRecipients.length() != 0) {
                findViewById(R.id.reminder_explanation_row).setVisibility(View.GONE);
            }
            else {
                TextView tempReminderTextView = (TextView)findViewById(R.id.reminder_explanation);
                tempReminderTextView.setText(ActivityUtils.getReminderExplanation(mCalendarItem,
                        currentHousehold, phoneSettings, resources, ViewCalendarItem.this));
            }
        }
        else {
            // Past non-birthday entries show only the past-appointment explanation; viewNumber
            // stays 0, so the loop below hides all three reminder rows.
            findViewById(R.id.reminder_explanation_row).setVisibility(View.GONE);
            findViewById(R.id.past_appointment_reminder_explanation_row).setVisibility(View.VISIBLE);
        }

        // Hide the reminder rows that were not used.
        for(; viewNumber < MAXIMUM_UI_SUPPORTED_REMINDERS; viewNumber++) {
            // Hides rows from viewNumber through the last one; with viewNumber 1, rows 2 and 3 are
            // hidden.
            findViewById(sReminderRowArray[viewNumber]).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Notify is offered only for appointments, and Edit and Delete only for entries that are
        // not read-only, matching the buttons shown by setupData.
        if(mCalendarItem.isAppointment()) {
            menu.add(0, MENU_NOTIFY, 0, R.string.menu_notify_family);
        }
         
        if (! mCalendarItem.isReadOnly() ) {
            menu.add(0, MENU_EDIT, 0, R.string.menu_edit_appointment);
            menu.add(0, MENU_DELETE, 0, R.string.menu_delete_appointment);
        }

        // Refresh and Home are always added.
        menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh);

        menu.add(0, MENU_HOME, 0, R.string.menu_home);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case MENU_NOTIFY:
                startNotifyFamilyActivity();
                return true;
            case MENU_EDIT:
                editCalendarItem();
                return true;
            case MENU_DELETE:
                deleteCalendarItem();
                return true;
            case MENU_REFRESH:
                // Refreshes the selected day through the same API that was used to load the entry.
                CalendarProvider calendarProvider = CalendarProvider
                        .getInstance(getApplicationContext());
                if (ViewCalendarItemList.SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mFromView)) {
                    calendarProvider.refresh(mSelectedDay, CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
                } else {
                    calendarProvider.refresh(mSelectedDay, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
                }
                return true;
            case MENU_HOME: {
                // Opens the main activity without finishing this one.
                startActivity(new Intent(getApplication(), CoziAndroid.class));
                return true;
            }
        }
        // Ids not handled here go to the base class.
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * The View argument gives the signature a layout onClick handler needs and is ignored; the
     * handlers below delegate the same way.
     */
    public void editAppointment(View v) {
        editCalendarItem();
    }

    public void notifyFamily(View v) {
        startNotifyFamilyActivity();
    }

    private void startNotifyFamilyActivity() {
        // Passes the entry and selected day to the notify screen.
        NotifyFamily.startNotifyFamilyActivity(this, mCalendarItem, mSelectedDay);
    }

    public void deleteAppointment(View v) {
        deleteCalendarItem();
    }

    /**
     * Called when the done button is pressed.
     */
    public void done(View v) {
        // Done closes the screen with RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Deletes the calendar item.
     */
    private void deleteCalendarItem() {
        // Show the delete dialog
        Dialog deleteDialog;
        // Birthday-view deletes go through the birthday API and all other views through all-items;
        // this activity is passed as listener so deleteConfirmed is called back.
        switch (mFromView) {
            case BIRTHDAYS_CAL_VIEW:
                deleteDialog = ActivityUtils.getDeleteCalendarItemDialog(this, mCalendarItem, this,
                        CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
                break;
            default:
                deleteDialog = ActivityUtils.getDeleteCalendarItemDialog(this, mCalendarItem, this,
                        CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
                break;
        }

        deleteDialog.show();
    }

    @Override
    public void deleteConfirmed() {
        // Runs only after the dialog confirms; it logs the delete and closes with RESULT_OK.
        AnalyticsUtils.trackEventWithCreationContext(this, "Cal Delete Appt", "View Appointment");
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Launches the edit activity.
     */
    private void editCalendarItem() {
        // The extras use the same keys retrieveCalendarItem reads, so the edit screen gets the
        // same id, day, view ordinal and filter.
        if (mCalendarItem != null) {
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

        // Exit if items changed
        if (requestCode == ACTIVITY_EDIT && resultCode == RESULT_OK) {
            // A successful edit passes its result and intent back to this screen's caller and
            // closes; a cancelled edit returns to this screen.
            setResult(resultCode, intent);
            finish();
        }
    }

    @Override
    protected int [] getButtonsToCobrand(){
        // Ids of the buttons that the base activity applies cobrand styling to.
        return new int[] {R.id.edit,
                          R.id.done,
                          R.id.delete,
                          R.id.notify};
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        // Calendar items are the only data type this screen declares to the base activity.
        return new ResourceState.CoziDataType[] {ResourceState.CoziDataType.CALENDAR_ITEM};
    }

    @Override
    public void dataUpdated() {
        // Refresh the calendar item
        retrieveCalendarItem();
        // Reloads the entry and refills the existing views in place; setupData finishes the screen
        // if the entry is gone.
        setupData();
    }

    @Override
    public void checkForErrors() {
        // handle failed calendar item updates error
        CalendarProvider calendarProvider = CalendarProvider.getInstance(getApplicationContext());
        // Failed updates are kept in the base field, and the dialog with id 101 is shown only when
        // at least one exists.
        mUpdateErrors = calendarProvider.getFailedCalendarItemUpdates();
        if (null != mUpdateErrors && mUpdateErrors.size() > 0) {
            doDialogShow(101);
        }
    }

    @Override
    protected void updateErrorDialogDismissed() {
        CalendarProvider calendarProvider = CalendarProvider.getInstance(
                getApplicationContext());
        // Clears the failures once the dialog is dismissed, so the next check does not show them
        // again.
        calendarProvider.clearFailedCalendarItemUpdates();
    }

    @Override
    public boolean isEditActivity() {
        // Reports to the base activity that this is a viewing screen, not an editing one.
        return false;
    }
}
