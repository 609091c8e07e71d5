/*
 * Displays one calendar item (an appointment, a birthday or a meal) without editing it in place.
 * onCreate reads the item id, selected day, originating view ordinal and member filter from the
 * launching intent, loads the item through CalendarProvider, picks a layout by whether the item is
 * a birthday, and then setupData fills and shows or hides rows by item kind. dataUpdated repeats
 * the load and fill when calendar data changes. Edit, delete, notify, refresh and home actions
 * come from toolbar buttons and the options menu. The originating view decides whether the
 * birthdays API or the all-items API is used for loading, refreshing and deleting.
 */
package com.cyrazo.android.activity;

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
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyrazo.android.CoziAndroid;
import com.cyrazo.android.R;
import com.cyrazo.android.activity.ViewCalendarItemList.SelectedCalViewEnum;
import com.cyrazo.android.cache.ResourceState.CoziDataType;
import com.cyrazo.android.data.CalendarProvider;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.data.PhoneSettingsProvider;
import com.cyrazo.android.model.AppointmentDetails;
import com.cyrazo.android.model.BirthdayDetails;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.model.Day;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.PhoneSettings;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.AnalyticsUtils;
import com.cyrazo.android.util.DateUtils;
import com.cyrazo.android.widget.PredicateLayout;

import java.net.URLEncoder;
import java.util.Date;

/**
 * Access information (read only) about an existing calendar item.
 */
public class ViewCalendarItem extends CoziBaseActivity implements
    ActivityUtils.DeleteConfirmationListener {

  /**
   * Prefix for the map app's geo URI; the URL-encoded location is appended, and MAPS_URI_WEB is
   * used only when no activity handles the geo URI.
   */
  private static final String MAPS_URI_APP = "geo:0,0?q=";
  private static final String MAPS_URI_WEB = "http://maps.google.com/?q=";

  // Controls for reminders in the UI
  public static final int MAXIMUM_UI_SUPPORTED_REMINDERS = 3;
  /**
   * Parallel arrays indexed by the count of reminder rows already used; each must hold
   * MAXIMUM_UI_SUPPORTED_REMINDERS entries, because setupReminders indexes them with usedRows up
   * to that bound.
   */
  private static final int[] sViewReminderArray = {R.id.reminder_1, R.id.reminder_2, R.id.reminder_3};
  private static final int[] sReminderRowArray = {R.id.reminder_row_1, R.id.reminder_row_2, R.id.reminder_row_3};

  /**
   * Request code that onActivityResult checks to recognise a return from the edit screen.
   */
  private static final int ACTIVITY_EDIT = 1;

  /**
   * Menu item ids; onMenuItemSelected dispatches on them, so each value must differ from the
   * others.
   */
  private static final int MENU_NOTIFY = Menu.FIRST;
  private static final int MENU_EDIT = Menu.FIRST + 1;
  private static final int MENU_DELETE = Menu.FIRST + 2;
  private static final int MENU_HOME = Menu.FIRST + 4;
  private static final int MENU_REFRESH = Menu.FIRST + 3;

  /**
   * Null when the provider finds no item for the id and day; setupData then finishes the activity.
   */
  private CalendarItem mCalendarItem;
  /**
   * Day the item was opened for; it is reused for lookup, refresh, notify and the edit intent.
   */
  private Date mSelectedDay;
  /**
   * Start day of this occurrence, shown in the "happens on" row for recurring items.
   */
  private Date mOccurrenceStartDay;

  /**
   * Overwritten from the intent's ordinal extra; BIRTHDAYS_CAL_VIEW selects the birthdays API
   * everywhere else in this class.
   */
  private ViewCalendarItemList.SelectedCalViewEnum mFromView = ViewCalendarItemList.SelectedCalViewEnum.WEEK_CAL_VIEW;
  /**
   * Only carried through to the edit screen's intent.
   */
  private String mFilterMemberId = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The item must be loaded first: setupViews picks the layout from isBirthday, and setupData
    // fills views that setContentView creates.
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
  public String getAdvertisingProductArea(){
    return "calendar";
  }

  private void retrieveCalendarItem(){
    Bundle extras = getIntent().getExtras();

    // Extra keys are class names and literal strings, matching the keys editCalendarItem sends;
    // the view extra is an enum ordinal, so sender and receiver rely on the same enum order.
    String calendarItemId = extras.getString(CalendarItem.class.getName());
    mSelectedDay = (Date) extras.get(Day.class.getName());
    mFromView = SelectedCalViewEnum.getFromOrdinal(extras.getInt("mSelectedCalView"));
    mFilterMemberId = extras.getString("filterMemberId");

    // Items opened from the birthdays view are looked up through the birthdays API, and all others
    // through the all-items API.
    if (SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mFromView))
      mCalendarItem = CalendarProvider.getInstance(this).getCalendarItem(calendarItemId, mSelectedDay, CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
    else
      mCalendarItem = CalendarProvider.getInstance(this).getCalendarItem(calendarItemId, mSelectedDay, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
  }


  private void setupViews(){
    // A null item gets the regular layout, so setupData can still run and finish the activity.
    if (mCalendarItem != null && mCalendarItem.isBirthday()) {
      setContentView(R.layout.calendaritem_view, R.layout.calendaritem_view_birthday_content, R.layout.calendaritem_view_toolbar);
    } else {
      setContentView(R.layout.calendaritem_view, R.layout.calendaritem_view_content, R.layout.calendaritem_view_toolbar);
    }

    // Not every layout has this separator; when present it takes the cobrand rule color.
    View separator = findViewById(R.id.primary_separator);
    if (separator != null) {
      CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
      separator.setBackgroundColor(cobrandProvider.getRuleColor());
    }

    setLargeScreenTitle(R.string.header_view_appointment);
  }

  private void setLargeScreenTitle(int id) {
    // Only large-screen devices get the white pane header with this title; on other devices the
    // method does nothing.
    if (mPageLayout.isLargeScreenDevice()) {
      View whiteHeaderView = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);
      TextView name = (TextView) whiteHeaderView.findViewById(R.id.edit_header);
      if (name != null)
        name.setText(id);
    }
  }

  private void setupData() {
    // Household is fetched once and used for the birthday icon, reminders and attendees.
    final Household household = HouseholdProvider.getInstance(this).getHousehold();

    if (mCalendarItem == null) {
      // The item could not be found. Return to previous view.
      setResult(RESULT_OK);
      // RESULT_OK is returned so the caller treats a missing item like a finished view.
      finish();
    } else {
      Resources resources = this.getResources();

      final AppointmentDetails apptDetails = mCalendarItem.getAppointmentDetails();
      BirthdayDetails birthDetails = null;

      boolean isReadOnly = mCalendarItem.isReadOnly();
      boolean isRecurring = mCalendarItem.isRecurring();
      boolean isBDay = mCalendarItem.isBirthday();
      boolean isAppt = mCalendarItem.isAppointment();
      boolean isMeal = mCalendarItem.isMeal();
      boolean fromBirthdaysView = SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mFromView);

      // birthdays are Appointments and BirthDays, due to the API. If this is
      // one of them, set it to just be birthdays
      if (isBDay && isAppt)
        isAppt = false;

      // remember the day this occurrence starts
      mOccurrenceStartDay = mCalendarItem.getStartDay();

      // The subject is set for every item kind before the kind-specific rows.
      TextView tempTextView = (TextView) findViewById(R.id.subject);
      tempTextView.setText(mCalendarItem.getDescription());

      if (isBDay)
        birthDetails = mCalendarItem.getBirthdayDetails();

      // Birthday rows: member icon, birthday title, notify hidden, and the "turns" row shown only
      // when getTurnString returns text for this view context.
      if (isBDay && birthDetails != null) {
        FrameLayout frame = (FrameLayout) this.findViewById(R.id.icon);
        if (frame != null)
          ActivityUtils.setupMemberBirthdayIcon(frame, household, this, birthDetails.getBirthdayHouseholdMemberID());
        mPageLayout.setTitle(getString(R.string.header_view_birthday));

        findViewById(R.id.notify).setVisibility(View.GONE);

        String turnString = birthDetails.getTurnString(resources, fromBirthdaysView, false);
        if (turnString == null)
          findViewById(R.id.birthday_turns_row).setVisibility(View.GONE);
        else {
          TextView turnsTextView = (TextView) findViewById(R.id.turns);
          turnsTextView.setText(turnString);
          turnsTextView.setVisibility(View.VISIBLE);
          findViewById(R.id.birthday_turns_row).setVisibility(View.VISIBLE);
        }
      }

      // Location and the map link appear only for non-birthday appointments whose location is not
      // blank.
      if (isAppt && apptDetails != null) {
        String location = apptDetails.getLocation();
        if (location != null && location.trim().length() > 0) {
          tempTextView = (TextView) findViewById(R.id.location);
          tempTextView.setText(location);
          tempTextView.setVisibility(View.VISIBLE);

          findViewById(R.id.view_map).setVisibility(View.VISIBLE);

          tempTextView = (TextView) findViewById(R.id.view_map);
          tempTextView.setText(R.string.message_view_map);
          OnClickListener listener = new OnClickListener() {
            public void onClick(View v) {
              // Tapping builds a geo URI from the encoded location, for example "12 Main St"
              // becomes geo:0,0?q=12+Main+St; when no activity can handle it, the same query goes
              // to the web map URL.
              Uri uri = Uri.parse(MAPS_URI_APP + URLEncoder.encode(apptDetails.getLocation()));
              Intent mapViewIntent = new Intent(Intent.ACTION_VIEW, uri);
              try {
                startActivity(mapViewIntent);
              } catch (ActivityNotFoundException e) {
                uri = Uri.parse(MAPS_URI_WEB + URLEncoder.encode(apptDetails.getLocation()));
                mapViewIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(mapViewIntent);
              }
            }
          };
          tempTextView.setOnClickListener(listener);
        }
      }

      // Read-only items lose edit and delete, get a focused done button and a read-only banner,
      // and keep notify only when they are appointments.
      if (isReadOnly) {
        findViewById(R.id.edit).setVisibility(View.GONE);
        findViewById(R.id.delete).setVisibility(View.GONE);
        findViewById(R.id.done).setVisibility(View.VISIBLE);
        findViewById(R.id.done).requestFocus();

        tempTextView = (TextView) findViewById(R.id.read_only);
        tempTextView.setVisibility(View.VISIBLE);
        if (isAppt)
          findViewById(R.id.notify).setVisibility(View.VISIBLE);
        else
          findViewById(R.id.notify).setVisibility(View.GONE);

        // Meals relabel the start row as "happens" and hide end, duration, all three reminder rows
        // and the reminder explanation.
        if (isMeal) {
          mPageLayout.setTitle(getString(R.string.header_view_dinner));
          tempTextView.setText(getString(R.string.message_dinner_calendar_item));
          tempTextView = (TextView) findViewById(R.id.label_start);
          tempTextView.setText(getString(R.string.label_happens));
          findViewById(R.id.end_row).setVisibility(View.GONE);
          findViewById(R.id.duration_row).setVisibility(View.GONE);
          findViewById(R.id.reminder_row_1).setVisibility(View.GONE);
          findViewById(R.id.reminder_row_2).setVisibility(View.GONE);
          findViewById(R.id.reminder_row_3).setVisibility(View.GONE);
          findViewById(R.id.reminder_explanation_row).setVisibility(View.GONE);
          findViewById(R.id.reminder_separator).setVisibility(View.GONE);
        } else {
          // The banner text is prefix, source phrase and suffix joined by spaces; an empty or null
          // source uses the shared wording instead of naming the source.
          String source = mCalendarItem.getSource();
          if (source != null && source.length() != 0)
            source = getString(R.string.read_only_the) + " " + source;
          else
            source = getString(R.string.read_only_a_shared);

          tempTextView.setText(getString(R.string.read_only_prefix) + " " + source + " " + getString(R.string.read_only_suffix));
        }


      } else
        findViewById(R.id.edit).requestFocus();

      //
      // Set up the notes
      //
      String notes = null;
      if (apptDetails != null) {
        // Recurring non-birthdays show a recurrence row; when getRecurrenceText is null or blank,
        // a prompt to connect is shown instead.
        if (isRecurring && !isBDay) {
          tempTextView = (TextView) findViewById(R.id.recurrence);
          String recurrenceText = apptDetails.getRecurrenceText(this.getResources());
          if (recurrenceText == null || recurrenceText.trim().length() <= 0)
            tempTextView.setText(resources.getString(R.string.message_connect_to_see_recurrance));
          else
            tempTextView.setText(recurrenceText);
          findViewById(R.id.recurrence_row).setVisibility(View.VISIBLE);
          findViewById(R.id.recurrence_separator).setVisibility(View.VISIBLE);
        }

        notes = apptDetails.getNotes();
        if (notes != null && notes.trim().length() > 0) {
          TextView tv = (TextView) findViewById(R.id.notes);
          // Linkify.ALL makes web addresses, emails, phone numbers and map addresses in the notes
          // tappable.
          tv.setAutoLinkMask(Linkify.ALL); //auto link email, web, tels
          tv.setText(notes);
          findViewById(R.id.notes_row).setVisibility(View.VISIBLE);
          findViewById(R.id.notes_separator).setVisibility(View.VISIBLE);
        }
      }

      if (notes != null && notes.trim().length() > 0) {
        TextView tv = (TextView) findViewById(R.id.notes);
        tv.setAutoLinkMask(Linkify.ALL);  //auto link email, web, tels
        tv.setText(notes);
        findViewById(R.id.notes_row).setVisibility(View.VISIBLE);
        findViewById(R.id.notes_separator).setVisibility(View.VISIBLE);
      }

      //
      // Set up the reminder
      //

      if (apptDetails != null)
        setupReminders(household);

      //
      // Set up the start, end, duration
      //
      if (isAppt) {
        // The device's 12 or 24 hour setting sets time formatting; each value is written to both
        // the normal and the "repeats" views, so the correct text is in place whichever set of
        // rows the recurrence branch leaves visible.
        boolean is24HourFormat = DateFormat.is24HourFormat(this);

        String startTimeDisplay = mCalendarItem.getStartTimeDisplay(resources, is24HourFormat);
        TextView startTimeTextView = (TextView) findViewById(R.id.start_time);
        startTimeTextView.setText(startTimeDisplay);
        TextView repeatStartTimeTextView = (TextView) findViewById(R.id.repeats_start_time);
        repeatStartTimeTextView.setText(startTimeDisplay);


        String endTimeDisplay = mCalendarItem.getEndTimeDisplay(is24HourFormat);
        TextView endTimeTextView = (TextView) findViewById(R.id.end_time);
        endTimeTextView.setText(endTimeDisplay);
        TextView repeatEndTimeTextView = (TextView) findViewById(R.id.repeats_end_time);
        repeatEndTimeTextView.setText(endTimeDisplay);


        String durationDisplay = ActivityUtils.getDurationDisplay(resources, mCalendarItem.getDurationMinutes(), false);
        TextView durationTextView = (TextView) findViewById(R.id.duration);
        durationTextView.setText(durationDisplay);
        TextView repeatDurationTextView = (TextView) findViewById(R.id.repeats_duration);
        repeatDurationTextView.setText(durationDisplay);

        TextView startDateTextView = (TextView) findViewById(R.id.start_date);
        startDateTextView.setText(DateUtils.formatDate(mCalendarItem.getStartDay()));
        // The end date is written only when the item spans at least one day boundary.
        if (mCalendarItem.getDateSpan() > 0) {
          TextView endDateTextView = (TextView) findViewById(R.id.end_date);
          endDateTextView.setText(DateUtils.formatDate(mCalendarItem.getEndDay()));
        }
      }

      // Birthdays show birth date and age; recurring non-birthdays show the "happens on" row and
      // the repeats rows, and hide the single-occurrence start, end and duration rows.
      if (isRecurring || isBDay) {
        if (isBDay && birthDetails != null) {
          tempTextView = (TextView) findViewById(R.id.birthdate);
          tempTextView.setText(birthDetails.getDisplayDate());

          tempTextView = (TextView) findViewById(R.id.current_age);
          tempTextView.setText(birthDetails.getDisplayAge(resources));
        } else if (!isBDay) {
          //
          // this item is recurring, and if it's not a birthday, we need to
          // set a "This item happens on <date>", and show that row
          //
          TextView tv = (TextView) findViewById(R.id.happens_date);
          tv.setText(DateUtils.formatDate(mOccurrenceStartDay));

          findViewById(R.id.happens_row).setVisibility(View.VISIBLE);
          findViewById(R.id.happens_separator).setVisibility(View.VISIBLE);

          findViewById(R.id.repeats_start_row).setVisibility(View.VISIBLE);
          findViewById(R.id.repeats_end_row).setVisibility(View.VISIBLE);

          findViewById(R.id.start_row).setVisibility(View.GONE);
          findViewById(R.id.end_row).setVisibility(View.GONE);
          findViewById(R.id.duration_row).setVisibility(View.GONE);

        }
      }

      //
      // set up the attendees
      //
      int color = this.getResources().getColor(R.color.text_default);
      // The attendees row is always shown; removeAllViews clears earlier entries so a rerun from
      // dataUpdated does not add them twice.
      PredicateLayout attendeeLayout = (PredicateLayout) this.findViewById(R.id.attendees);
      findViewById(R.id.attendees_row).setVisibility(View.VISIBLE);
      attendeeLayout.removeAllViews();

      ActivityUtils.addAttendeeDisplay(this, mCalendarItem.getAttendeeSet(household, true), color, attendeeLayout, R.layout.member_large, null);
    }
  }

  /**
   * Fills up to three reminder rows, future unsent reminders first and then sent ones, and finally
   * hides the rows left unused.
   */
  private void setupReminders(Household household) {
    PhoneSettingsProvider provider = PhoneSettingsProvider.getInstance(this);
    PhoneSettings phoneSettings = provider.getPhoneSettings();

    int usedRows = 0;
    boolean isAtLeastOneFutureReminderDisplayed = false;
    // Past non-birthday items show the past-appointment explanation and no reminders, so usedRows
    // stays 0 and the final loop hides all three rows.
    if (ActivityUtils.isCalendarItemInThePast(mCalendarItem) && mCalendarItem.isBirthday() == false) {
      findViewById(R.id.reminder_explanation_row).setVisibility(View.GONE);
      findViewById(R.id.past_appointment_reminder_explanation_row).setVisibility(View.VISIBLE);
      // We do not show reminders for past events
    } else {
      int[] minutesBefores = mCalendarItem.getRemindersMinutesBeforeNotSent();
      int[] sentMinutesBefores = mCalendarItem.getRemindersMinutesBeforeSent();
      Resources resources = getResources();

      // First show the scheduled reminders, if any, that will actually fire.
      int i = 0;
      // First pass walks the unsent reminder offsets, stopping once three rows are filled.
      for (; i < minutesBefores.length && usedRows < MAXIMUM_UI_SUPPORTED_REMINDERS; ++i) {
        // Just don't show any invalid reminders to the users.
        if (ActivityUtils.remindersSupported(mCalendarItem, household, phoneSettings, resources, this) == false)
          continue;

        // Just skip any reminders that would happen in the past, they aren't real.
        long reminderStartMillis = mCalendarItem.getStartDateTime().getTime() - minutesBefores[i] * 60000;
        // Offsets are minutes before the start, so for a 10:00 start and 30 minutes the reminder
        // fires at 9:30; at 9:45 it is skipped. Birthdays are never skipped here.
        if (!(reminderStartMillis > System.currentTimeMillis() || mCalendarItem.isBirthday()))
          continue;

        if (usedRows >= MAXIMUM_UI_SUPPORTED_REMINDERS) // enough
          continue;

        // usedRows, not i, picks the row, so skipped reminders leave no gaps.
        TextView tempReminderTextView = (TextView) findViewById(sViewReminderArray[usedRows]);
        String durationDisplay = ActivityUtils.getDurationDisplay(resources, minutesBefores[i], true);
        tempReminderTextView.setText(durationDisplay);

        ++usedRows;
        isAtLeastOneFutureReminderDisplayed = true;
      }

      // Next show the reminders that have been sent, if any.
      i = 0;
      // Sent reminders fill only the rows still free, for example two future reminders leave room
      // for just one sent one, which gets the sent suffix and a muted color.
      for (; i < sentMinutesBefores.length && usedRows < MAXIMUM_UI_SUPPORTED_REMINDERS; ++usedRows, ++i) {
        TextView tempReminderTextView = (TextView) findViewById(sViewReminderArray[usedRows]);

        String durationDisplay = ActivityUtils.getDurationDisplay(resources, sentMinutesBefores[i], true);
        String sentString = resources.getString(R.string.reminder_sent);
        tempReminderTextView.setText(durationDisplay + sentString);

        tempReminderTextView.setTextColor(resources.getColor(R.color.day_header_separator));
      }

      // And if there wasn't a single reminder, say that.
      if (usedRows == 0) {
        // With no reminder shown, the first row says so and counts as used, so it stays visible.
        TextView tempReminderTextView = (TextView) findViewById(sViewReminderArray[usedRows]);
        tempReminderTextView.setText(resources.getString(R.string.no_reminder));
        ++usedRows;
      }

      // Show the reminder explanation, unless no future reminder is displayed
      // and there is recipient info.
      String recipientInfo = ActivityUtils.getReminderRecipients(mCalendarItem, household, phoneSettings, resources, this);
      // The explanation appears when a future reminder is shown or there is no recipient text;
      // otherwise its row is hidden.
      if(isAtLeastOneFutureReminderDisplayed || recipientInfo.length() == 0) {
        TextView tempReminderTextView = (TextView) findViewById(R.id.reminder_explanation);
        tempReminderTextView.setText(ActivityUtils.getReminderExplanation(mCalendarItem, household, phoneSettings, resources, this));
      } else {
        findViewById(R.id.reminder_explanation_row).setVisibility(View.GONE);
      }
    }

    // Hide any reminder rows that were not used.
    for (; usedRows < MAXIMUM_UI_SUPPORTED_REMINDERS; ++usedRows) {
      // Hides rows from usedRows up; with usedRows 1, rows two and three are hidden.
      findViewById(sReminderRowArray[usedRows]).setVisibility(View.GONE);
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    // Notify is offered only for appointments and edit and delete only for editable items; refresh
    // and home are always added.
    if (mCalendarItem.isAppointment())
      menu.add(0, MENU_NOTIFY, 0, R.string.menu_notify_family);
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
    case MENU_REFRESH: {
      // Refresh uses the same API choice as the initial lookup.
      CalendarProvider provider = CalendarProvider.getInstance(this.getApplicationContext());
      if (SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mFromView))
        provider.refresh(mSelectedDay, CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
      else
        provider.refresh(mSelectedDay, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
      return true;
    }
    case MENU_HOME: {
      // Opens the app's home activity.
      Intent intent = new Intent(this.getApplication(), CoziAndroid.class);
      startActivity(intent);
      return true;
    }
    }

    return super.onMenuItemSelected(featureId, item);
  }

  /*********************************
   * User Action Support
   ****************************/

  public void editAppointment(View v) {
    // Toolbar handlers take a View to fit the click-handler signature and delegate to the same
    // private methods the menu uses.
    editCalendarItem();
  }

  public void notifyFamily(View v) {
    startNotifyFamilyActivity();
  }

  private void startNotifyFamilyActivity() {
    NotifyFamily.startNotifyFamilyActivity(this, mCalendarItem, mSelectedDay);
  }

  public void deleteAppointment(View v) {
    deleteCalendarItem();
  }

  public void done(View v) {
    // Returns OK to the caller and closes.
    setResult(RESULT_OK);
    finish();
  }

  private void deleteCalendarItem() {
    Dialog deleteDialog = null;
    // The delete dialog gets this activity as its DeleteConfirmationListener, so a confirmed
    // delete arrives at deleteConfirmed.
    switch (mFromView) {
    case BIRTHDAYS_CAL_VIEW:
      deleteDialog = ActivityUtils.getDeleteCalendarItemDialog(this, mCalendarItem, this, CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
      break;
    default:
      deleteDialog = ActivityUtils.getDeleteCalendarItemDialog(this, mCalendarItem, this, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
      break;
    }
    deleteDialog.show();
  }

  @Override
  public void deleteConfirmed() {
    AnalyticsUtils.trackEventWithCreationContext(this, "Cal Delete Appt",
        "View Appointment");
    
    // After a confirmed delete the screen closes with OK, since the item it shows no longer
    // exists.
    setResult(RESULT_OK);
    finish();
  }

  private void editCalendarItem() {
    if (mCalendarItem != null) {
      // Sends the same extras this screen received, plus a creation context for analytics.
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
    // An OK result from editing is passed on with its intent and this screen closes; other results
    // leave it open.
    if (requestCode == ACTIVITY_EDIT && resultCode == RESULT_OK) {
      setResult(resultCode, intent);
      finish();
    }
  }

  /*******************************
   * ResourceState overrides
   ******************************/
  @Override
  public CoziDataType[] getDataTypes() {
    // Registers interest in calendar item updates so dataUpdated is called for them.
    return new CoziDataType[] { CoziDataType.CALENDAR_ITEM };
  }

  /**
   * Data update occurred. Reload the calendar item
   */
  @Override
  public void dataUpdated() {
    // Reloads and refills but does not call setupViews again, so the layout chosen in onCreate
    // stays.
    retrieveCalendarItem();
    setupData();
  }

  @Override
  public void checkForErrors() {
    CalendarProvider provider = CalendarProvider.getInstance(this.getApplicationContext());
    // Failed updates are kept in mUpdateErrors for the error dialog, which opens only when the
    // list is non-empty.
    mUpdateErrors = provider.getFailedCalendarItemUpdates();
    if (mUpdateErrors != null && mUpdateErrors.size() > 0) {
      doDialogShow(DIALOG_UPDATE_ERROR_ID);
    }
  }

  @Override
  protected void updateErrorDialogDismissed() {
    CalendarProvider provider = CalendarProvider.getInstance(this.getApplicationContext());
    // Clearing after dismissal stops the same failures from showing again on the next check.
    provider.clearFailedCalendarItemUpdates();
  }

  @Override
  protected int[] getButtonsToCobrand() {
    // Toolbar buttons that take the cobrand styling.
    return new int[] { R.id.edit, R.id.done, R.id.delete, R.id.notify };
  }

  @Override
  public boolean isEditActivity() {
    return false;
  }

}
