/*
 * Edits one calendar item, either an appointment or a birthday, or creates one. onCreate picks the
 * item's source and stores it in mCalendarItem: restored state, a JSON extra from a parent editor,
 * an existing item loaded by ID through CalendarProvider, or a fresh item. setupData then builds
 * one row editor per field. Each row editor writes into that shared item and reports back through
 * onCloseEdit, which refreshes the Confirm button from the item's change flags. Confirm checks
 * that a name or description is present and picks an update extent for recurring items. It then
 * writes through CalendarProvider and returns a result intent with the day, view and member
 * filter. The reminder limit and the upgrade banner follow the household's features and whether a
 * subscription purchase is pending.
 */
package com.cyrazo.androidfree.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.data.CalendarProvider;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.data.HouseholdProvider;
import com.cyrazo.androidfree.data.SubscriptionProvider;
import com.cyrazo.androidfree.model.AppointmentDetails;
import com.cyrazo.androidfree.model.BirthdayDetails;
import com.cyrazo.androidfree.model.CalendarItem;
import com.cyrazo.androidfree.model.Day;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.AnalyticsUtils;
import com.cyrazo.androidfree.util.DateUtils;
import com.cyrazo.androidfree.util.IOUtils;
import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.PreferencesUtils;
import com.cyrazo.androidfree.util.StringUtils;
import com.cyrazo.androidfree.util.Time;
import com.cyrazo.androidfree.widget.CoziAlertDialog;
import com.cyrazo.androidfree.widget.EditAttendeesDialog;
import com.cyrazo.androidfree.widget.EditBirthdayBratDialog;
import com.cyrazo.androidfree.widget.EditDialog;
import com.cyrazo.androidfree.widget.EditFromToDialog;
import com.cyrazo.androidfree.widget.EditHappensDialog;
import com.cyrazo.androidfree.widget.EditRecurrenceDialog;
import com.cyrazo.androidfree.widget.EditReminderDialog;
import com.cyrazo.androidfree.widget.EditStartsEndsDialog;
import com.cyrazo.androidfree.widget.EditTextDialog;
import com.cyrazo.androidfree.widget.RemindersSetListener;
import com.googlecode.melvono.widgets.DateSlider.CoziDateSlider;
import com.googlecode.melvono.widgets.DateSlider.DateSlider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EditCalendarItem extends CoziBaseActivity implements
		EditRecurrenceDialog.OnRecurrenceEditListener, EditDialog.OnCloseEditListener,
		ActivityUtils.DeleteConfirmationListener, RemindersSetListener {
	/**
	 * Request code for the settings screen opened from onCreate; onActivityResult rebuilds the row
	 * editors when a result comes back under this code.
	 */
	private static final int ACTIVITY_SETTINGS = 4;

	/**
	 * Dialog ids handled in onCreateDialog and onPrepareDialog; any id not matched there falls
	 * through to the base activity, so these values must stay distinct from the ones it handles.
	 */
	private static final int DIALOG_CONFIRM_CANCEL = 201;
	private static final int DIALOG_SAVE_RECURRING = 200;
	private static final int DIALOG_NO_DESCRIPTION = 202;
	private static final int DIALOG_NO_BIRTHDAY_NAME = 207;	
	/**
	 * Public, unlike the other ids, so code outside this class can request it; its Yes button fans
	 * out to every registered clear-all-reminders listener.
	 */
	public static final int DIALOG_CLEAR_ALL_REMINDERS = 203;	
	private static final int DIALOG_DEVICE_NOTIFICATIONS_PROMPT_SIGNUP_SECONDARY = 204;
	private static final int DIALOG_EDIT_BIRTHDAY_DATE = 205;
	private static final int DIALOG_EDIT_BIRTHDAY_NAME = 206;	

	/**
	 * Keys for the saved-state bundle, written in onSaveInstanceState and read in setupData;
	 * onCreate also builds a bundle with some of these keys from EXTRA_INITIAL_JSON.
	 */
	private static final String KEY_SELECTED_DAY = "keySelectedDay";
	private static final String KEY_APPOINTMENT_JSON = "appointmentJson";
	private static final String KEY_APPOINTMENT_FIELD_CHANGED = "appointmentFieldChanged";
	private static final String KEY_IS_INSERT = "isInsert";
	private static final String KEY_RECURRENCE_EDITED = "recurrenceEdited";	
	private static final String KEY_REMINDERS_EDITED = "remindersEdited";	
	private static final String LOG = "activity";
	
	public static final String EXTRA_CREATION_CONTEXT = "ExtraCreationContext";

	/**
	 * If provided, we will initialize the edit with the passed calendaritem (initialized through its json)
	 */
	public static final String EXTRA_INITIAL_JSON = "extraInitialJson";

	/**
	 * List view the editor was opened from; BIRTHDAYS_CAL_VIEW selects the birthdays API for load,
	 * create, update and delete, any other value the all-items API. Its ordinal() is read when
	 * saving state and building the result, so setupData must have set it.
	 */
	private ViewCalendarItemList.SelectedCalViewEnum mFromView = null;
	
	/**
	 * Working copy that every row editor changes in place; its change flags, together with those
	 * of its appointment details, drive the Confirm button and the discard prompt.
	 */
	private CalendarItem mCalendarItem;
	private String mFilterMemberId = null;
	/**
	 * Captured once in setupData from the item as loaded. It is not recomputed, so a new item made
	 * recurring during this edit still saves with a null extent.
	 */
	private boolean mIsRecurring = false;
	/**
	 * True when creating an item. It decides between create and update, hides the Delete button,
	 * and picks the "new" or "edit" titles.
	 */
	private boolean mInsert;
	/**
	 * Set by onRecurrenceEdit. For an existing recurring appointment it makes Confirm save FORWARD
	 * directly instead of asking whether to change the day or the series.
	 */
	private boolean mRecurrenceEdited = false;
	/**
	 * Set when reminders are set or unset; reported as "Reminders Changed" in the save analytics
	 * event.
	 */
	private boolean mRemindersEdited = false;
	/**
	 * Either 1 or 3, exposed through getMaximumNumberReminders and changed only in
	 * updateMaximumNumberReminders.
	 */
	private int mMaximumNumberReminders;

	/**
	 * Kept so onPrepareDialog and updateMaximumNumberReminders can reach the reminder row built by
	 * the latest setupDialogs call.
	 */
	private EditReminderDialog mEditReminderDialog = null;
	private EditTextDialog mEditAgeDialog = null;
	/**
	 * The birthday date slider created on the first showing of DIALOG_EDIT_BIRTHDAY_DATE and
	 * repositioned in onPrepareDialog on each later showing.
	 */
	private CoziDateSlider mBirthdaySlider = null;
	private EditBirthdayBratDialog mEditBratDialog = null;
	
	private ScrollView mScrollView;
	/**
	 * Day of the occurrence that was opened. It is used to fetch and update that occurrence and is
	 * saved as milliseconds; it stays null for new items.
	 */
	private Date mSelectedDay;
		
	/**
	 * Loaded in onCreate. It decides the first-run settings prompt, the upgrade banner and the
	 * reminder limit.
	 */
	private Household mHousehold;
	
	
	/** Return the activity. */
	public CoziBaseActivity getActivity() {
		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Start at 3 so the first updateMaximumNumberReminders call changes the field only when
		// the household is limited to 1; the reminder row does not exist yet at that point, so
		// nothing else is notified.
		mMaximumNumberReminders = 3;
		HouseholdProvider hp = HouseholdProvider.getInstance(this);
		mHousehold = hp.getHousehold();
		//only launch the tutorial if there is no other member
		if (mHousehold != null && mHousehold.getMembers(false).size()  == 1) {
			// Persisted counter that caps the prompt at two launches: 0 becomes 1 on the first, 1
			// becomes 2 on the second, and from then on 2 is not below 2, so settings are skipped.
			int iueCount = PreferencesUtils
					.getInt(this, PreferencesUtils.CoziPreference.IUE_COUNT, 0);
			// make sure we only prompt users to enter settings up to 2 times
			if (iueCount < 2) {
				iueCount = iueCount + 1;			
				PreferencesUtils.putInt(this, PreferencesUtils.CoziPreference.IUE_COUNT,
						iueCount);
				// Settings opens in its short form; when it returns, onActivityResult rebuilds the
				// rows so they reflect any changes. The rest of onCreate still runs underneath it.
				Intent i = new Intent(this, SettingsMain.class);
				i.putExtra("fullSettings", false);
				startActivityForResult(i, ACTIVITY_SETTINGS);
			}
		}
		// Views must exist before setupData, because setupData and setupDialogs look up rows, the
		// title and the Delete button by id.
		setupViews();
		updateMaximumNumberReminders();

		// Check if we're being initialized with a set of calendaritem data from parent (even though the
		// calendaritem hasn't been added yet, it's very useful to share data between edit-> edit activities).
		if (savedInstanceState == null) {
			// An editor launched with a parent item's JSON gets a synthetic saved state, so
			// setupData takes the restore branch. The item counts as new and already changed, so
			// Confirm starts enabled. The bundle has no view ordinal or selected day, so getInt
			// gives 0 for the view and mSelectedDay stays null.
			String parentCalendarItemJson = getIntent().getStringExtra(EXTRA_INITIAL_JSON);
			if (!StringUtils.isNullOrEmpty(parentCalendarItemJson)) {
				savedInstanceState = new Bundle();
				savedInstanceState.putString(KEY_APPOINTMENT_JSON, getIntent()
					.getStringExtra(EXTRA_INITIAL_JSON));
				savedInstanceState.putBoolean(KEY_APPOINTMENT_FIELD_CHANGED, true);
				savedInstanceState.putBoolean(KEY_IS_INSERT, true);
			}
		}
		
		setupData(savedInstanceState);

		// setupData normalizes birthdays (midnight times, year 1904) and may mark the item
		// changed; unless a changed flag was restored, clearing here means only edits made after
		// this point enable Confirm or trigger the discard prompt.
		if (mCalendarItem != null && (savedInstanceState == null
				|| !savedInstanceState.getBoolean(KEY_APPOINTMENT_FIELD_CHANGED))) {
			// We've just set up this calendaritem.  Any changes from here are a true delta
			// from what was loaded
			mCalendarItem.clearChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code from settings triggers a rebuild. setupDialogs replaces both the dialog
		// list and the clear-reminders listener list, so the old row editors are dropped.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ACTIVITY_SETTINGS) {
			setupDialogs();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The change state is stored apart from the JSON because the item rebuilt from JSON on
		// restore starts unmarked; setupData calls markChanged when this flag is true.
		outState.putBoolean(KEY_APPOINTMENT_FIELD_CHANGED, fieldChanged());
		outState.putString(KEY_APPOINTMENT_JSON, mCalendarItem.getJSONString());
		outState.putBoolean(KEY_IS_INSERT, mInsert);
		outState.putInt("mSelectedCalView", mFromView.ordinal());
		outState.putString("filterMemberId", mFilterMemberId);
		outState.putBoolean(KEY_RECURRENCE_EDITED, mRecurrenceEdited);
		outState.putBoolean(KEY_REMINDERS_EDITED, mRemindersEdited);
		// Stored only when present; on restore, getLong returns 0 for a missing key and setupData
		// treats 0 as "no day".
		if (mSelectedDay != null) {
			outState.putLong(KEY_SELECTED_DAY, mSelectedDay.getTime());
		}
	}

	/** Setup view for this activity. */
	private void setupViews() {
		// Installs the page, the scrolling content and the save/cancel toolbar.
		setContentView(R.layout.edit_calendaritem, R.layout.edit_calendaritem_content, 
			R.layout.save_cancel_toolbar);
		mScrollView = (ScrollView) findViewById(R.id.scroll_view);
		// The banner's text and image are filled in here, but its visibility is set later by the
		// show and hide methods. mCalendarItem is still null at this point, so updateConfirmState
		// disables Confirm.
		setupRemindersUpsell();
		updateConfirmState();
		setupTitleBar();
	}

	/** Called by clicking the confirm button. */
	public void buttonConfirm(View v) {
		// Birthdays require a name and appointments a description; a whitespace-only value such as
		// "  " trims to length 0 and shows the matching warning instead of saving.
		boolean isBDay=mCalendarItem.isBirthday();
		String mayBeBlank;
		
		if (isBDay) {
			mayBeBlank= mCalendarItem.getBirthdayDetails().getBirthdayName();
		} else { 
			mayBeBlank= mCalendarItem.getDescription();
		}
		
		if (mayBeBlank == null || mayBeBlank.trim().length() == 0) {
			// bad sign - user needs to enter event description
			if (isBDay) {
				doDialogShow(DIALOG_NO_BIRTHDAY_NAME);
			} else {
				doDialogShow(DIALOG_NO_DESCRIPTION);
			}
		} else {
			// hey - we have a name - good
			saveCalendarItem();
		}
	}

	/** Called by clicking the Cancel button. */
	public void buttonCancel(View v) {
		// Closes straight away only when nothing changed; otherwise it asks before discarding. The
		// Back key also arrives here, with a null view.
		if (fieldChanged()) {
			doDialogShow(DIALOG_CONFIRM_CANCEL);
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/** Called by clicking the Delete button. */
	public void buttonDelete(View v) {
		deleteCalendarItem();
	}
    
	private void deleteCalendarItem() {
        Dialog deleteDialog;
		// This activity is passed as the listener, so a confirmed delete comes back through
		// deleteConfirmed.
		switch (mFromView) {
			case BIRTHDAYS_CAL_VIEW :	
				deleteDialog = ActivityUtils.getDeleteCalendarItemDialog(this, mCalendarItem, this,
					CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);		
				break;
			default :
				deleteDialog = ActivityUtils.getDeleteCalendarItemDialog(this, mCalendarItem, this,
					CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
				break;
		}
		deleteDialog.show();
	}
    
	@Override
	public void deleteConfirmed() {
        AnalyticsUtils.trackEventWithCreationContext(this, "Cal Delete Appt", "Edit Appointment");
		// RESULT_OK with no data intent, unlike a save, which returns the day, view and filter
		// extras.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		buttonCancel(null);	
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		CoziAlertDialog.AlertButtonHandler okHandler;
		CoziAlertDialog alertDialog;

		switch (id) {
			// OK saves only the selected day and needs a connection; when offline it shows dialog
			// 102, which the base activity builds. The other button saves this and later
			// occurrences, or the whole series for a birthday.
			case DIALOG_SAVE_RECURRING :
				alertDialog = new CoziAlertDialog(this, true);
				dialog = alertDialog;
				okHandler = new CoziAlertDialog.AlertButtonHandler() {
					public void onButtonClick() {
						if (!IOUtils.isConnected(getActivity())) {
							showDialog(102);

						} else {
							saveCalendarItem(CalendarProvider.UpdateExtent.DAY);
						}
					}

				};
				alertDialog.setOkHandler(okHandler);
		        CoziAlertDialog.AlertButtonHandler cancelHandler = 
		    		new CoziAlertDialog.AlertButtonHandler() {
		    			public void onButtonClick() {
		    				if (mCalendarItem.isBirthday()) {
		    					saveCalendarItem(CalendarProvider.UpdateExtent.ALL);
		    				} else {
		    					saveCalendarItem(CalendarProvider.UpdateExtent.FORWARD);
		    				}
		    			}
		    };								

		    alertDialog.setCancelHandler(cancelHandler);
		    alertDialog.setTitle(R.string.message_pick_an_option);
		    alertDialog.setOkButtonText(R.string.button_confirm_day);
			alertDialog.setCancelButtonText(R.string.button_confirm_forward);
			break;
			
			// Yes discards the edits and closes; No has no handler, so it only dismisses the
			// prompt.
			case DIALOG_CONFIRM_CANCEL :// confirm cancel
				alertDialog = new CoziAlertDialog(this, true);
				okHandler = new CoziAlertDialog.AlertButtonHandler() {
					public void onButtonClick() {
						setResult(RESULT_CANCELED);
						finish();
					}
				};
				alertDialog.setOkHandler(okHandler);
				if(mCalendarItem.isBirthday()) {
					alertDialog.setTitle(R.string.message_discard_birthday_changes);
				} else {
					alertDialog.setTitle(R.string.message_discard_appointment_changes);				
				}
				alertDialog.setOkButtonText(R.string.button_yes);
				alertDialog.setCancelButtonText(R.string.button_no);
				dialog = alertDialog;
				break;
			
			// A single-button notice; the user stays in the editor to add a description.
			case DIALOG_NO_DESCRIPTION :
				alertDialog = new CoziAlertDialog(this);
				alertDialog.setTitle(R.string.header_no_description);
				alertDialog.setMessage(R.string.message_enter_description);
				dialog = alertDialog;
				break;
			
			case DIALOG_NO_BIRTHDAY_NAME :// has birthday name been entered?
				alertDialog = new CoziAlertDialog(this);
				alertDialog.setTitle(R.string.header_no_birthday_name);
				alertDialog.setMessage(R.string.message_enter_birthday_name);
				dialog = alertDialog;
				break;
			case DIALOG_CLEAR_ALL_REMINDERS :
				alertDialog = new CoziAlertDialog(this, true);
				okHandler = new CoziAlertDialog.AlertButtonHandler() {
					public void onButtonClick() {
						notifyClearAllRemindersListeners();
					}
				};
				alertDialog.setOkHandler(okHandler);
			    alertDialog.setTitle(R.string.message_clear_all_reminders);
			    alertDialog.setOkButtonText(R.string.button_yes);
			    alertDialog.setCancelButtonText(R.string.button_no);
			    dialog = alertDialog;
				break;
			// Shown after a single-item save that has pending reminders. Not now, the Back key and
			// OK all finish the activity, and RESULT_OK was already set by the save. OK then opens
			// the device-notification settings with EXTRA_TURN_ON_BY_DEFAULT.
			case DIALOG_DEVICE_NOTIFICATIONS_PROMPT_SIGNUP_SECONDARY:
				final CoziAlertDialog dialogSignup = new CoziAlertDialog(this, true, true);
				dialogSignup.setCancelButtonText(R.string.button_not_now);
				dialogSignup.setCancelHandler(new CoziAlertDialog.AlertButtonHandler() {
					@Override public void onButtonClick() {
						finish();
					}
				});
				DialogInterface.OnKeyListener listener = new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						boolean listenerHandledIt = false;
						// in this case, hitting the back button is considered selecting "not now"
						if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
							finish();
							listenerHandledIt = true;
						}
						return listenerHandledIt;
					}
				};
				dialogSignup.setOnKeyListener(listener);
				dialogSignup.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
					@Override public void onButtonClick() {
						finish();
						Intent i = new Intent(EditCalendarItem.this, SettingsEditDeviceNotifications.class);
						i.putExtra("EXTRA_TURN_ON_BY_DEFAULT", true);
                        AnalyticsUtils.trackEventWithCreationContext(EditCalendarItem.this, "ODN View", "Reminder ODN Prompt");
                        startActivity(i);
					}
				});
				dialogSignup.setTitle(R.string.dialog_signup_for_device_notifications_title);
				dialogSignup.setMessage(getString(R.string.dialog_signup_for_device_notifications_body,
					CobrandProvider.getInstance(this).getAppNameShort()));
				// The flag is written when the prompt is built, before the user answers.
				// saveCalendarItem checks it, so later single-item saves finish directly.
				PreferencesUtils.putBoolean(this,
					PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_SHOWED_SECONDARY_PROMPT,
					true);
				AnalyticsUtils.trackEvent(this, "ODN Prompt",
					new String[]{"Alert Type"},
					new String[]{"Reminder ODN Prompt"});
				dialog = dialogSignup;
				break;
			case DIALOG_EDIT_BIRTHDAY_DATE:

				// A chosen year beyond next year is treated as an unknown birth year: the birth
				// year becomes -1 and the item date moves to 1904, matching the rule setupData
				// applies. Any other year is stored as the birth year.
				DateSlider.OnDateSetListener mDateSetListener =
		            new DateSlider.OnDateSetListener() {
		                public void onDateSet(DateSlider view, Calendar selectedDate) {
		                	Date newCalItemDate = selectedDate.getTime();
		                	BirthdayDetails birthDetails = mCalendarItem.getBirthdayDetails();
		                	int newBirthYear = selectedDate.get(Calendar.YEAR);
		                	
		                	if (newBirthYear > DateUtils.getThisYear() + 1) {
		                		newBirthYear = -1;
		                		selectedDate.set(Calendar.YEAR, 1904);
		                		newCalItemDate = selectedDate.getTime();		                		
		                	}
		                	birthDetails.setBirthYear(newBirthYear);
		                	
		                	mCalendarItem.setStartDay(newCalItemDate);
		                	updateConfirmState();
		                	updateAgeAndBirthYear(birthDetails);
		                }
		
		            };
		    	// The slider opens on the item's month and day with the birth year, or with this
		    	// year and the unknown flag when the birth year is negative. Its range runs from 1
		    	// January 1900 to 31 December of next year.
		    	Calendar cal = Calendar.getInstance();
		    	cal.setTime(mCalendarItem.getStartDay());
		    	int pickerYear = mCalendarItem.getBirthdayDetails().getBirthYear();
		    	Calendar maxTime = Calendar.getInstance();
		    	Calendar minTime = Calendar.getInstance();
		    	minTime.set(1900, Calendar.JANUARY, 1);
		    	maxTime.set(maxTime.get(Calendar.YEAR) + 1, Calendar.DECEMBER, 31);
		    	boolean birthYearUnknown = false;
		    	if (pickerYear < 0) {
		    		pickerYear = DateUtils.getThisYear();
		    		birthYearUnknown = true;
		    	}
		    	cal.set(Calendar.YEAR, pickerYear);
	            mBirthdaySlider = new CoziDateSlider(this, mDateSetListener, cal, 
	            	minTime, maxTime, true, birthYearUnknown);
	            dialog = mBirthdaySlider;
			    	
				break;
			case DIALOG_EDIT_BIRTHDAY_NAME:
				// Reuses the name row editor built in setupTextFields instead of creating a new
				// dialog.
				dialog = mEditBratDialog;
				break;
			default :
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

	/**
	 * Picks the update extent. A birthday always updates the whole series. An existing recurring
	 * appointment whose repeats were changed saves forward, and one whose repeats were untouched
	 * asks day or forward. A non-recurring or new item passes null.
	 */
	private void saveCalendarItem() {
		
		if (mIsRecurring) {
			if (mCalendarItem.isBirthday()) {
				// we always edit the entire series for birthdays
				saveCalendarItem(CalendarProvider.UpdateExtent.ALL);
			} else {
				if (mRecurrenceEdited) {
					// user selected/unselected repeats
					// edit forward
					saveCalendarItem(CalendarProvider.UpdateExtent.FORWARD);
				}	else {
					doDialogShow(DIALOG_SAVE_RECURRING);
				}
			}
		} else {
			saveCalendarItem(null);
		}
	}


	private void saveCalendarItem(CalendarProvider.UpdateExtent extent) {
		// The provider write happens before the result intent is built, so the start day placed in
		// the result is the saved one.
		updateCalendarItem(extent);
		Intent i = new Intent(this, ViewCalendarItem.class);
		i.putExtra(Day.class.getName(), mCalendarItem.getStartDay());
		i.putExtra("mSelectedCalView", mFromView.ordinal());
		i.putExtra("filterMemberId", mFilterMemberId);
		
		// Clear the filter member if the item no longer has the filtered member.
		if (mCalendarItem.hasAttendeeOrIsAll(mFilterMemberId)) {
			i.putExtra("clearFilterMember", false);
		} else {
			i.putExtra("clearFilterMember", true);
		}
		
		if (mCalendarItem.isBirthday()) {
			i.putExtra("ignoreYear", true);
		} else {
			i.putExtra("ignoreYear", false);
		}
		setResult(RESULT_OK, i);
		// A recurring save finishes at once. For a single-item save, the notification prompt
		// appears only when notifications are off, the prompt was never shown, and at least one
		// reminder is unsent; for example, one pending reminder with notifications off and no
		// earlier prompt shows it.
		if (extent != null) {
			finish();			
		} else {
			// edited single entry, show prompt to onboard user for device notifications, if not onboarded yet 
			if(PreferencesUtils.getBoolean(this,
				PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false) ||
				PreferencesUtils.getBoolean(this,
				PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_SHOWED_SECONDARY_PROMPT, false) ||
				mCalendarItem.getRemindersMinutesBeforeNotSent().length == 0 ) {
				finish();
			} else {
				doDialogShow(DIALOG_DEVICE_NOTIFICATIONS_PROMPT_SIGNUP_SECONDARY);
			}			
		}

	}

	/**
	 * Update the calendar item with the extent
	 * 
	 * @param extent how much of a recurring series to update, or null
	 */
	private void updateCalendarItem(CalendarProvider.UpdateExtent extent) {
		// Location and notes flags stay false when the item has no appointment details.
		boolean hasLocation = false;
		boolean hasNotes = false;
		if (mCalendarItem.getAppointmentDetails() != null) {
			if (!StringUtils.isNullOrEmpty(mCalendarItem.getAppointmentDetails().getLocation())) {
				hasLocation = true;
			} else {
				hasLocation = false;
			}
			if (!StringUtils.isNullOrEmpty(mCalendarItem.getAppointmentDetails().getNotes())) {
				hasNotes = true;
			} else {
				hasNotes = false;
			}
		}
		if (mCalendarItem.isBirthday()) {
			// An unknown birth year is stored as -1, so it is reported as "Has Year" false.
			boolean hasYear = mCalendarItem.getBirthdayDetails().getBirthYear() > 0;
			AnalyticsUtils.trackEvent(this,"Cal Save Birthday", (new String[] { 
				"Context",					
				"New Birthday",
				"Has Year",
				"Reminders",
				"Reminders Changed" }), 
				(new String[] { 
				AnalyticsUtils.makeCreationContext(
				getIntent().getStringExtra(EXTRA_CREATION_CONTEXT)),
				String.valueOf(mInsert), 
				String.valueOf(hasYear),
				String.valueOf(mCalendarItem.getRemindersMinutesBeforeNotSent().length),
				String.valueOf(mRemindersEdited) }));
		} else {
			AnalyticsUtils.trackEvent(
			this,"Cal Save Appt", 
					(new String[] { 
			"Context",										
			"New Appointment",
			"Has Recurring",
			"Reminders",
			"Has Location",
			"Has Notes",
			"Reminders Changed" }), 
			(new String[] { 
				AnalyticsUtils.makeCreationContext(
				getIntent().getStringExtra(EXTRA_CREATION_CONTEXT)),
				String.valueOf(mInsert), 
				String.valueOf(mCalendarItem.isRecurring()),
				String.valueOf(mCalendarItem.getRemindersMinutesBeforeNotSent().length),
				String.valueOf(hasLocation),
				String.valueOf(hasNotes),
				String.valueOf(mRemindersEdited) }));
			
		}
		
		// New items are created, and the extent is ignored. Existing items are updated at the
		// opened day with the chosen extent, which is null for non-recurring items.
		if (mInsert) {
			switch(mFromView) {
				case BIRTHDAYS_CAL_VIEW:
					CalendarProvider.getInstance(this).createCalendarItem(mCalendarItem,
						CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
					break;
				default:
					CalendarProvider.getInstance(this).createCalendarItem(mCalendarItem,
						CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
					break;
			}			
		} else {
			switch(mFromView) {
			case BIRTHDAYS_CAL_VIEW:
				CalendarProvider.getInstance(this).updateCalendarItem(mCalendarItem, mSelectedDay,
					extent, CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
				break;
			default:
				CalendarProvider.getInstance(this).updateCalendarItem(mCalendarItem, mSelectedDay,
					extent, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
				break;
			}			
		}
	}

	/**
	 * Setup the data for this item.
	 * 
	 * @param savedInstanceState
	 */
	private void setupData(Bundle savedInstanceState) {
		// Fills the editor from one of three sources: a saved-state bundle, intent extras naming
		// an existing item, or defaults for a new item. Extras use the CalendarItem and Day class
		// names as keys for the item ID and the day.
		Bundle extras = getIntent().getExtras();
		Date newDate;
		CalendarItem.CalendarItemType newType;
		if (savedInstanceState != null) {
			// Rebuilding from JSON gives unmarked change flags, so the saved flag is reapplied and
			// Confirm is re-evaluated.
			mCalendarItem = new CalendarItem(savedInstanceState.getString(KEY_APPOINTMENT_JSON));
			if (savedInstanceState.getBoolean(KEY_APPOINTMENT_FIELD_CHANGED)) {
				mCalendarItem.markChanged();
				updateConfirmState();
			}			
			mInsert = savedInstanceState.getBoolean(KEY_IS_INSERT);							
			mFromView = (ViewCalendarItemList.SelectedCalViewEnum.getFromOrdinal(savedInstanceState.getInt("mSelectedCalView")));			
			mFilterMemberId = savedInstanceState.getString("filterMemberId");
			mRecurrenceEdited = savedInstanceState.getBoolean(KEY_RECURRENCE_EDITED);
			mRemindersEdited = savedInstanceState.getBoolean(KEY_REMINDERS_EDITED);
			long millis = savedInstanceState.getLong(KEY_SELECTED_DAY);
			// Zero means no day was saved, because onSaveInstanceState only writes the key when
			// mSelectedDay was set.
			if (millis > 0) {
				mSelectedDay = new Date(millis);
			}
		} else if (extras != null && extras.getString(CalendarItem.class.getName()) != null) {
			// if we have extras and the extra is the item id
			//   edit existing item
			String apptId = extras.getString(CalendarItem.class.getName());
			mSelectedDay = (Date) extras.get(Day.class.getName());			
			mFromView = (ViewCalendarItemList.SelectedCalViewEnum.getFromOrdinal(extras.getInt("mSelectedCalView")));
			mFilterMemberId = extras.getString("filterMemberId");

			CalendarItem temp;
			if(ViewCalendarItemList.SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mFromView)) {
				temp = CalendarProvider.getInstance(this).getCalendarItem(apptId, 
					mSelectedDay, CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);						
			} else {
				temp = CalendarProvider.getInstance(this).getCalendarItem(apptId, 
					mSelectedDay, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
			}

			if (temp != null) {
				// making a copy because we don't want to end up with changes
				mCalendarItem = new CalendarItem(temp.getJSONString());
				mCalendarItem.setSelectedDate(mSelectedDay);
			}
			mInsert = false;
		} else {
			//   -- else create item
			newDate = DateUtils.getToday();
			newType = CalendarItem.CalendarItemType.CALENDAR_TYPE_APPOINTMENT;
			if (extras != null) {
				mFromView = (ViewCalendarItemList.SelectedCalViewEnum.getFromOrdinal(extras.getInt("mSelectedCalView")));				
				mFilterMemberId = extras.getString("filterMemberId");
				Object newDateObject = extras.get(Day.class.getName());
				if (newDateObject != null) {
					newDate = (Date) newDateObject;
				}
				Object newTypeObject = extras.get("itemType");
				if (newTypeObject != null) {
					newType = CalendarItem.CalendarItemType.getFromString((String) newTypeObject);
				}
			}
			mCalendarItem = new CalendarItem(newDate, newType);
			mInsert = true;
		}

		// Reached when the provider returns no item for the given ID; the editor closes as
		// cancelled, and the later steps of onCreate skip their work when the item is null.
		if (mCalendarItem == null) {
			// some how we don't have a calendar item!
			setResult(RESULT_CANCELED);
			finish();
		} else {
			if (!mInsert) {
				findViewById(R.id.delete).setVisibility(View.VISIBLE);
			}
			
			boolean isBDay=mCalendarItem.isBirthday();

			// Set up the fields on startup
			if (isBDay) {
				Time midnight;
				BirthdayDetails birthDetails = mCalendarItem.getBirthdayDetails();
				mPageLayout.setTitle(mInsert ? getString(R.string.header_new_birthday)
					: getString(R.string.header_edit_birthday));
				// Birthdays are forced to all-day: midnight start and end with a one-day span.
				if (!mCalendarItem.isAllDay()) {
					// set the start & end to midnight, all day since birthday always lasts one day.
					midnight = new Time(0,0);
					mCalendarItem.setStartTime(midnight);
					mCalendarItem.setEndTime(midnight);
					mCalendarItem.setDateSpan(1);
				}
				// Normalize the birth day to a fixed year when the birth year is unknown
				if (birthDetails == null || birthDetails.getBirthYear() == -1) {
					Date startDay = mCalendarItem.getStartDay();
					startDay = DateUtils.setYear(startDay, 1904);
					mCalendarItem.setStartDay(startDay, true);
				}
			} else {
				mPageLayout.setTitle(mInsert ? getString(R.string.header_new_appointment)
					: getString(R.string.header_edit_appointment));			
			}
			// On large screens the same new or edit title is repeated in the white-pane header.
			if (mPageLayout.isLargeScreenDevice()) {
				View header = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);
				TextView name = (TextView) header.findViewById(R.id.edit_header);
				if (name != null) {
					if (isBDay) {
						name.setText((mInsert ? R.string.header_new_birthday : R.string.header_edit_birthday));	
					} else {
						name.setText((mInsert ? R.string.header_new_appointment : R.string.header_edit_appointment));				
					}
				}
			}

			// Must be set before saving, since saveCalendarItem reads it to choose an extent.
			mIsRecurring = mCalendarItem.isRecurring();				
			setupDialogs();
		}
	}

	/**
	 * Set up the individual dialogs for each row
	 */
	private void setupDialogs() {
		// Rebuilds every row editor from scratch; it runs from setupData and again after settings
		// return. Each editor receives mDialogs.size() as its index, which is its position in the
		// list. For an appointment: subject 0, notes 1, attendees 2, reminders 3, recurrence 4,
		// from/to 5, starts/ends 6, happens 7. For a birthday: age 0, name 1, notes 2, attendees
		// 3, reminders 4.
		mDialogs = new ArrayList<EditDialog>();
		setupTextFields();
		
		boolean isBDay=false;
		if (mCalendarItem != null) {
			isBDay = mCalendarItem.isBirthday();
		}		
		

		// attendees dialog
		EditAttendeesDialog attendeesDialog;
		if (isBDay) {
			attendeesDialog = new EditAttendeesDialog(this, mDialogs.size(), mScrollView,
				  (RelativeLayout) findViewById(R.id.birthday_attendees_row), mCalendarItem);			
		} else {
			attendeesDialog = new EditAttendeesDialog(this, mDialogs.size(), mScrollView,
				  (RelativeLayout) findViewById(R.id.attendees_row), mCalendarItem);
		}
		mDialogs.add(attendeesDialog);


		// edit reminders
		EditReminderDialog reminderDialog = new EditReminderDialog(this, mDialogs.size(), mScrollView,
			(RelativeLayout) findViewById(R.id.reminder_wrapper), mCalendarItem);
		mEditReminderDialog = reminderDialog;
		mDialogs.add(reminderDialog);
		
		// Recreated with only the new reminder row, so a clear-all request never reaches editors
		// from an earlier build.
		mClearAllRemindersListeners = new ArrayList<ClearAllRemindersListener>(1);
		addClearAllRemindersListener(reminderDialog);			
				
		if (!isBDay) {
			// edit recurrence
			EditRecurrenceDialog recurrenceDialog = new EditRecurrenceDialog(this, mDialogs.size(),
				mScrollView, (RelativeLayout) findViewById(R.id.recurrence_wrapper), mCalendarItem);
			mDialogs.add(recurrenceDialog);
	
			// edit start/end time
			EditFromToDialog fromToDialog = new EditFromToDialog(this, mDialogs.size(), mScrollView,
				  (RelativeLayout) findViewById(R.id.from_to_wrapper), mCalendarItem);
			mDialogs.add(fromToDialog);
	
	
			// edit start/end day
			EditStartsEndsDialog startsEndsDialog = new EditStartsEndsDialog(this, mDialogs.size(),
				mScrollView, (RelativeLayout) findViewById(R.id.starts_ends_wrapper), mCalendarItem);
			mDialogs.add(startsEndsDialog);
	
			// edit happens on
			EditHappensDialog happensDialog = new EditHappensDialog(this, mDialogs.size(), mScrollView,
				  (RelativeLayout) findViewById(R.id.happens_wrapper), mCalendarItem);
			mDialogs.add(happensDialog);
	
			// Set up the dependencies between the dialogs
			recurrenceDialog.addOnRepeatsCheckedListener(fromToDialog);
			recurrenceDialog.addOnRepeatsCheckedListener(startsEndsDialog);
			recurrenceDialog.addOnRepeatsCheckedListener(happensDialog);
			recurrenceDialog.addOnRecurrenceEditListener(this);
			recurrenceDialog.addOnRecurrenceEditListener(happensDialog);
			fromToDialog.addStartChangedListener(reminderDialog);
			fromToDialog.addStartChangedListener(recurrenceDialog);
			fromToDialog.addStartChangedListener(startsEndsDialog);
			recurrenceDialog.addStartChangedListener(fromToDialog);
			recurrenceDialog.addStartChangedListener(startsEndsDialog);
			startsEndsDialog.addStartChangedListener(fromToDialog);
			startsEndsDialog.addStartChangedListener(recurrenceDialog);
			// The weekday row learns the opened occurrence day, and the time rows learn whether an
			// existing item is being edited.
			happensDialog.setupSelectedDay(mSelectedDay);
			fromToDialog.setEditing(!mInsert);
			startsEndsDialog.setEditing(!mInsert);		
		}
		// Attendee changes reach the reminder row for both item types.
		attendeesDialog.addAttendeesChangedListener(reminderDialog);
		
		reminderDialog.addRemindersSetListener(this);
		// A freshly built reminder row that already has a selection shows the banner, just as
		// onRemindersSet does later.
		if (reminderDialog.isAnyOptionsSelected()) {
			showRemindersUpsell();
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		CoziAlertDialog alertDialog;
		switch(id) {
			case 114:
				alertDialog = (CoziAlertDialog)dialog;
				alertDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
					@Override public void onButtonClick() {
						mEditReminderDialog.setAlertAccepted();
						mEditReminderDialog.performShow(findViewById(R.id.reminder_wrapper));
					}
				});
				break;
			case DIALOG_EDIT_BIRTHDAY_DATE:
				// The cached slider keeps the last position, so it is reset to the item's current
				// date using the same unknown-year rule as onCreateDialog.
				Calendar cal = Calendar.getInstance();
		    	cal.setTime(mCalendarItem.getStartDay());
		    	int pickerYear = mCalendarItem.getBirthdayDetails().getBirthYear();
		    	boolean birthYearUnknown = false;
		    	if (pickerYear < 0) {
		    		pickerYear = DateUtils.getThisYear();
		    		birthYearUnknown = true;
		    	}
		    	cal.set(Calendar.YEAR, pickerYear);
            	mBirthdaySlider.setTime(cal, birthYearUnknown);
				break;
		    
				default:
					break;
				}
		super.onPrepareDialog(id, dialog);		
	}	

	/**
	 * Set up the text field dialogs for the item.
	 */
	private void setupTextFields() {
		// The text rows edit through reflection: each EditTextDialog gets a target object and its
		// String setter methods. getMethod finds public setters on the details objects, while
		// getDeclaredMethod looks only at the item's own class. If a lookup fails, it is logged,
		// and the rows after it in this block are not built.
		Class itemClass = mCalendarItem.getClass();
		boolean isBDay=false;
		if (mCalendarItem != null) {
			isBDay= mCalendarItem.isBirthday();
		}
        
        try {
			AppointmentDetails apptDetails = mCalendarItem.getAppointmentDetails();
			BirthdayDetails birthDetails=null;			
			
			if (isBDay) {
				birthDetails = mCalendarItem.getBirthdayDetails();				
			}

			// The birthday layout hides the subject, weekday, recurrence, date-range and time
			// rows, and swaps the attendees row for the birthday version.
			if (isBDay && birthDetails!= null) {
				findViewById(R.id.subject_location).setVisibility(View.GONE);
				findViewById(R.id.happens_wrapper).setVisibility(View.GONE);
				findViewById(R.id.recurrence_wrapper).setVisibility(View.GONE);
				findViewById(R.id.starts_ends_wrapper).setVisibility(View.GONE);
				findViewById(R.id.from_to_wrapper).setVisibility(View.GONE);
				
				findViewById(R.id.birthday_brat_wrapper).setVisibility(View.VISIBLE);
				findViewById(R.id.birthyear_wrapper).setVisibility(View.VISIBLE);
				findViewById(R.id.birthyear_wrapper).setVisibility(View.VISIBLE);
				findViewById(R.id.attendees_row).setVisibility(View.GONE);
				findViewById(R.id.birthday_attendees_row).setVisibility(View.VISIBLE);
				
				List<Method> ageMethods = new ArrayList<Method>();
				ageMethods.add(birthDetails.getClass().getMethod("setCurrentAge", String.class));
				mEditAgeDialog = new EditTextDialog(this, mDialogs.size(),
					R.layout.edit_calendaritem_age, mScrollView,
					(RelativeLayout) findViewById(R.id.birthyear_wrapper),
					birthDetails,
					ageMethods);
				mDialogs.add(mEditAgeDialog);
				updateAgeAndBirthYear(birthDetails);

				// Tapping the birth date opens the slider dialog, and tapping the name row opens
				// the name editor, both through the managed-dialog ids.
				findViewById(R.id.view_birthdate).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doDialogShow(DIALOG_EDIT_BIRTHDAY_DATE);
					}
				});

				mEditBratDialog = new EditBirthdayBratDialog(this, mDialogs.size(), mScrollView,
					(RelativeLayout) findViewById(R.id.birthday_brat_wrapper),
					mCalendarItem.getBirthdayDetails());
				mDialogs.add(mEditBratDialog);
				updateNameDisplay(birthDetails);
				
				findViewById(R.id.birthday_brat_wrapper).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						doDialogShow(DIALOG_EDIT_BIRTHDAY_NAME);
					}
				});
							
			} else {
				// subject/location
				List<Method> subLocMethods = new ArrayList<Method>();
				subLocMethods.add(itemClass.getDeclaredMethod("setDescription", String.class));
				subLocMethods.add(itemClass.getDeclaredMethod("setLocation", String.class));
				EditTextDialog subjectLocation = new EditTextDialog(this, mDialogs.size(),
					R.layout.edit_calendaritem_subject_location, mScrollView,
					  (RelativeLayout) findViewById(R.id.subject_location), mCalendarItem,
					  subLocMethods);
				mDialogs.add(subjectLocation);
				subjectLocation.setText(0, mCalendarItem.getDescription());
				subjectLocation.setText(1, apptDetails.getLocation());
			}
		  
			// notes
			List<Method> notesMethods = new ArrayList<Method>();
			// Notes are edited on the appointment details object for both appointments and
			// birthdays.
			notesMethods.add(apptDetails.getClass().getMethod("setNotes", String.class));
			EditTextDialog notesDialog = new EditTextDialog(this, mDialogs.size(), R.layout.edit_calendaritem_notes,
				mScrollView, (RelativeLayout) findViewById(R.id.notes), apptDetails, notesMethods);
			mDialogs.add(notesDialog);
			notesDialog.setText(0, apptDetails.getNotes());
   
        } catch (SecurityException e) {
			LogUtils.log(LOG, "problem retrieving method", e);
        } catch (NoSuchMethodException e) {
			LogUtils.log(LOG, "problem retrieving method", e);
        }
	  
		// Appointments start with focus on the subject and location row.
		if (!isBDay) {
			findViewById(R.id.subject_location).requestFocus();
		}

	}
	
	/**
	 * Refreshes the age text and the birth date label from the birthday details; it does nothing
	 * when the details are null.
	 */
	public void updateAgeAndBirthYear(BirthdayDetails birthDetails) {
		if (birthDetails != null) {
			String displayDate = birthDetails.getDisplayDate();
			String displayAge = birthDetails.getDisplayAge(getResources());
			mEditAgeDialog.setText(displayAge);
			TextView view = (TextView) findViewById(R.id.view_current_age);
			TextView tempTextView = (TextView)findViewById(R.id.view_birthdate);
			tempTextView.setText(displayDate);
		}
	}

	/**
	 * Pushes the member ID chosen as the birthday person, or null, into the name editor.
	 */
	public void updateNameDisplay(BirthdayDetails birthDetails) {
		if (birthDetails != null) {
			String memberID = birthDetails.getBirthdayHouseholdMemberID();
			if (memberID != null) {
				mEditBratDialog.setBirthdayBratId(memberID);
			} else {
				mEditBratDialog.setBirthdayBratId(null);
			}
		}
	}	

	public void onClose() {
		// Scroll the view back to the top.
		mScrollView.smoothScrollTo(0, 0);
	}

	@Override
	public ResourceState.CoziDataType[] getDataTypes() {
		return new ResourceState.CoziDataType[] {ResourceState.CoziDataType.CALENDAR_ITEM};
	}

	@Override
	public void dataUpdated() {}

	@Override
	public void checkForErrors() {}

	@Override
	protected void updateErrorDialogDismissed() {}

	@Override
	public void onRecurrenceEdit() {
		mRecurrenceEdited = true;
	}

	@Override
	public void onCloseEdit(EditDialog dialog) {
		updateConfirmState();
		if (mCalendarItem.isBirthday()) {
			BirthdayDetails birthDetails = mCalendarItem.getBirthdayDetails();
			updateAgeAndBirthYear(birthDetails);
			updateNameDisplay(birthDetails);
		}
	}

	private void updateConfirmState() {
		// Confirm is enabled only while fieldChanged reports an edit.
		View confirm = findViewById(R.id.confirm);
		if (confirm != null) {
			confirm.setEnabled(fieldChanged());
		}
	}

	private boolean fieldChanged() {
		// True when either the item itself or its appointment details carry a change flag; false
		// when there is no item.
		return (mCalendarItem != null)
			&& (mCalendarItem.fieldChanged()
				|| (mCalendarItem.getAppointmentDetails() != null
					&& mCalendarItem.getAppointmentDetails().fieldChanged()));
	}
	
	@Override
	protected int[] getButtonsToCobrand() {
		// The toolbar buttons that the base activity restyles.
		return new int[] {R.id.confirm, R.id.cancel, R.id.delete };
	}
	
	@Override
	public boolean isEditActivity() {
		return true;
	}
	
	private void notifyClearAllRemindersListeners() {	
		// Called from the Yes button of the clear-all-reminders dialog.
		for(ClearAllRemindersListener clearAllRemindersListener : mClearAllRemindersListeners) { 
			clearAllRemindersListener.onClearAllReminders();
		}
	}
	
	/**
	 * The list is created in setupDialogs, so listeners can only be added after it has run.
	 */
	public void addClearAllRemindersListener(ClearAllRemindersListener listener) {
		mClearAllRemindersListeners.add(listener);
	}   



	@Override
	public void onRemindersSet() {
		mRemindersEdited = true;
		showRemindersUpsell();
	}

	@Override
	public void onRemindersUnset() {
		mRemindersEdited = true;
		hideRemindersUpsell();
	}
	

	private void setupRemindersUpsell() {
		CobrandProvider cb = CobrandProvider.getInstance(this);
			
		TextView upsellView = (TextView) findViewById(R.id.view_reminder_upsell);
		// Fills in the banner's text with the short brand name for this household and sets its
		// upgrade image; visibility is set by the show and hide methods.
		String message = getString(R.string.reminder_upsell_text, cb.getBrandNameShort(mHousehold));
		upsellView.setText(message);			
		
		ImageView upsellImageView = (ImageView) findViewById(R.id.reminder_upgrade);
		int resourceId = cb.getCobrandRemindersUpgradeResource();
		upsellImageView.setImageResource(resourceId);
	}
	
	private void showRemindersUpsell() {
		// The banner appears only for a household in the upsell state with no purchase pending.
		if (mHousehold.isUpsell() && !SubscriptionProvider.getInstance(this).isPurchasePending()) {
			findViewById(R.id.reminder_upsell_wrapper).setVisibility(View.VISIBLE);
		}	

	}
	
	private void hideRemindersUpsell() {
		findViewById(R.id.reminder_upsell_wrapper).setVisibility(View.GONE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A purchase may have started while the editor was in the background, so the banner is
		// hidden and the reminder limit is rechecked.
		if (mHousehold.isUpsell() && SubscriptionProvider.getInstance(this).isPurchasePending()) {
			hideRemindersUpsell();
		}	
		updateMaximumNumberReminders();
	}
    
    private void updateMaximumNumberReminders() {
    	// The limit is 3 when the household has the multiple-reminders feature or a purchase is
    	// pending, and 1 otherwise. The reminder row is told only when the value changes and the
    	// row exists; for example, a purchase becoming pending on resume moves the limit from 1 to
    	// 3 and refreshes the row.
    	int oldMax = mMaximumNumberReminders;
    	int newMax;
    	
		// multiple reminders are allowed when the household has the feature or a purchase is pending
		if (mHousehold.isMultipleRemindersFeatureAllowed() || SubscriptionProvider.getInstance(this).isPurchasePending()) {
			newMax = 3;
		} else {
			newMax = 1;
		}

		if (newMax != oldMax) {
			mMaximumNumberReminders = newMax;
			if (mEditReminderDialog!= null) {
				mEditReminderDialog.updateNumberOfRemindersShowing();
			}
		}
    }
    	
    /**
     * The current reminder limit, either 1 or 3.
     */
    public int getMaximumNumberReminders() {
    	return mMaximumNumberReminders;
    }
	
	/**
	 * A single callback, fired when the user confirms clearing all reminders.
	 */
	public interface ClearAllRemindersListener {
			public void onClearAllReminders();
	}

}
