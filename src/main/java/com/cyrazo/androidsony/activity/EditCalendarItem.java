/*
 * Creates or edits one calendar item, which is either an appointment or a birthday. It holds a
 * working copy in mCalendarItem, and every field editor writes into that copy. onCreate builds the
 * views, then setupData fills the item in one of three ways: from a saved or synthetic bundle,
 * from an intent extra naming an existing item, or as a fresh item. setupDialogs then builds the
 * per-field editors and links their change listeners. Confirm checks the subject and calls
 * saveCalendarItem, which picks an update extent for recurring items, hands the item to
 * CalendarProvider and returns a result intent aimed at ViewCalendarItem.
 */
package com.cyrazo.androidsony.activity;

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

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.activity.ViewCalendarItemList.SelectedCalViewEnum;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.data.CalendarProvider;
import com.cyrazo.androidsony.data.CalendarProvider.UpdateExtent;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.data.HouseholdProvider;
import com.cyrazo.androidsony.data.SubscriptionProvider;
import com.cyrazo.androidsony.model.AppointmentDetails;
import com.cyrazo.androidsony.model.BirthdayDetails;
import com.cyrazo.androidsony.model.CalendarItem;
import com.cyrazo.androidsony.model.Day;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.AnalyticsUtils;
import com.cyrazo.androidsony.util.DateUtils;
import com.cyrazo.androidsony.util.IOUtils;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.PreferencesUtils;
import com.cyrazo.androidsony.util.StringUtils;
import com.cyrazo.androidsony.util.Time;
import com.cyrazo.androidsony.widget.CoziAlertDialog;
import com.cyrazo.androidsony.widget.EditAttendeesDialog;
import com.cyrazo.androidsony.widget.EditBirthdayBratDialog;
import com.cyrazo.androidsony.widget.EditDialog;
import com.cyrazo.androidsony.widget.EditFromToDialog;
import com.cyrazo.androidsony.widget.EditHappensDialog;
import com.cyrazo.androidsony.widget.EditRecurrenceDialog;
import com.cyrazo.androidsony.widget.EditReminderDialog;
import com.cyrazo.androidsony.widget.EditStartsEndsDialog;
import com.cyrazo.androidsony.widget.EditTextDialog;
import com.cyrazo.androidsony.widget.RemindersSetListener;
import com.googlecode.melvono.widgets.DateSlider.CoziDateSlider;
import com.googlecode.melvono.widgets.DateSlider.DateSlider;
import com.googlecode.melvono.widgets.DateSlider.DateSlider.OnDateSetListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Activity to edit/insert calendar items
 */
public class EditCalendarItem extends CoziBaseActivity implements EditRecurrenceDialog.OnRecurrenceEditListener,
        EditDialog.OnCloseEditListener, ActivityUtils.DeleteConfirmationListener, RemindersSetListener {
    // key for passing the calendar item in json to the bundle
    public static final String EXTRA_INITIAL_JSON = "extraInitialJson";
    /**
     * Intent extra read only when saving, where it becomes the "Context" value of the save
     * analytics event.
     */
    public static final String EXTRA_CREATION_CONTEXT = "ExtraCreationContext";

    // key for storing the calendar item in json to the bundle
    private static final String KEY_APPOINTMENT_JSON = "appointmentJson";

    // key for storing the value of the changed state in the bundle
    private static final String KEY_APPOINTMENT_FIELD_CHANGED = "appointmentFieldChanged";

    // key for storing the if the item is being inserted in the bundle
    private static final String KEY_IS_INSERT = "isInsert";

    // key for opening the settings activiy
    private static final int ACTIVITY_SETTINGS = 4;

    // dialog for when appointment is recurring
    private static final int DIALOG_SAVE_RECURRING = 200;

    // dialog for when the user tried to save the thing with no description edited
    private static final int DIALOG_NO_DESCRIPTION = 202;

    // dialog for when the user tried to save the thing with no name edited
    private static final int DIALOG_NO_BIRTHDAY_NAME = 207;

    // key for storing whether the user has edited the recurrence
    private static final String KEY_RECURRENCE_EDITED = "recurrenceEdited";

    /**
     * Bundle key for mRemindersEdited, saved and restored next to the recurrence flag.
     */
    private static final String KEY_REMINDERS_EDITED = "remindersEdited";

    // add dialog confirming the option that they want to discard the changes to the item
    private static final int DIALOG_CONFIRM_CANCEL = 201;

    /**
     * Public, unlike the other dialog ids here; its OK button notifies every registered
     * ClearAllRemindersListener.
     */
    public static final int DIALOG_CLEAR_ALL_REMINDERS = 203;

    // dialog for notifying the user about device notifications
    private static final int DIALOG_DEVICE_NOTIFICATIONS_PROMPT_SIGNUP_SECONDARY = 204;

    // dialog for when the Edit Birthday Date button is clicked
    private static final int DIALOG_EDIT_BIRTHDAY_DATE = 205;

    /**
     * Working copy being edited; every field editor is handed this same instance. It stays null
     * only when loading an existing item fails, and setupData then finishes the activity.
     */
    private CalendarItem mCalendarItem;

    /**
     * True for a new item: it selects create over update in updateCalendarItem, keeps the delete
     * button hidden and picks the "new" titles.
     */
    private boolean mInsert;

    /**
     * View the screen was opened from; BIRTHDAYS_CAL_VIEW switches load, save and delete to the
     * birthdays API, and its ordinal is passed on in the result intent and the saved state.
     */
    private SelectedCalViewEnum mFromView = null;

    /**
     * Member filter of the calling view, passed through unchanged to the result intent and saved
     * state.
     */
    private String mFilterMemberId = null;

    /**
     * Assigned only at the end of setupData, so saveCalendarItem decides on the recurring prompt
     * by how the item was loaded, not by later recurrence edits.
     */
    private boolean mIsRecurring = false;

    /**
     * Set by onRecurrenceEdit; when true, a recurring appointment is saved with FORWARD without
     * asking the user.
     */
    private boolean mRecurrenceEdited = false;

    /**
     * Set whenever reminders are set or unset; reported as "Reminders Changed" in the save
     * analytics.
     */
    private boolean mRemindersEdited = false;

    /**
     * Kept so the dialog 114 handler and updateMaximumNumberReminders can reach the reminder
     * editor; null until setupDialogs runs.
     */
    private EditReminderDialog mEditReminderDialog = null;

    /**
     * Age editor for birthdays, created in setupTextFields; updateAgeAndBirthYear writes into it,
     * so it must exist before that method runs.
     */
    private EditTextDialog mEditAgeDialog = null;

    /**
     * Built once in onCreateDialog for DIALOG_EDIT_BIRTHDAY_DATE and re-seeded in onPrepareDialog
     * before each later show.
     */
    private CoziDateSlider mBirthdaySlider = null;

    /**
     * Birthday name editor; it is returned as the dialog for DIALOG_EDIT_BIRTHDAY_NAME, so that id
     * only has a dialog after setupTextFields has built one for a birthday.
     */
    private EditBirthdayBratDialog mEditBratDialog = null;

    /**
     * Log tag used when a reflected setter lookup fails.
     */
    private final static String LOG = "activity";

    /**
     * Scroll view shared by every field editor; onClose scrolls it back to the top.
     */
    private ScrollView mScrollView;

    /**
     * Loaded once in onCreate; onResume, the upsell methods and updateMaximumNumberReminders call
     * it directly, so they expect it to be loaded.
     */
    private Household mHousehold;

    /**
     * Always 1 or 3: it starts at 3, and updateMaximumNumberReminders only ever assigns 1 or 3.
     * Exposed through getMaximumNumberReminders.
     */
    private int mMaximumNumberReminders;

    /**
     * Bundle key for mSelectedDay, stored as epoch milliseconds.
     */
    private static final String KEY_SELECTED_DAY = "keySelectedDay";
    /**
     * Day the item was opened on. It is passed to the provider lookup and update so an edit knows
     * which occurrence is meant. Stays null for inserts.
     */
    private Date mSelectedDay;

    // dialog for when the user tried to edit Birthday Name
    private static final int DIALOG_EDIT_BIRTHDAY_NAME = 206;

    /**
     * Recreated empty on every setupDialogs call, so listeners from an earlier build of the
     * editors are dropped.
     */
    private List<ClearAllRemindersListener> mClearAllRemindersListeners;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Starts equal to the higher limit; updateMaximumNumberReminders only notifies the
        // reminder editor when the value changes, and on this first call no editor exists yet.
        mMaximumNumberReminders = 3;
        mHousehold = HouseholdProvider.getInstance(this).getHousehold();
        // For a one-member household, settings open on at most two launches, counted in the
        // IUE_COUNT preference: 0 becomes 1 and launches, 1 becomes 2 and launches, and 2 does
        // nothing.
        if (mHousehold != null && mHousehold.getMembers(false).size() == 1) {
            int count = PreferencesUtils.getInt(this, PreferencesUtils.CoziPreference.IUE_COUNT, 0);
            if (count < 2) {
                count++;
                PreferencesUtils.putInt(this, PreferencesUtils.CoziPreference.IUE_COUNT, count);
                // launch the settings with the edit household member activity
                Intent intent = new Intent(this, SettingsMain.class);
                intent.putExtra("fullSettings", false);
                // The result arrives in onActivityResult, which rebuilds the field editors so any
                // household changes made in settings show up.
                startActivityForResult(intent, ACTIVITY_SETTINGS);
            }
        }

        // Views must exist before setupData, which looks up rows, shows the delete button and sets
        // titles on them.
        setupViews();
        updateMaximumNumberReminders();

        // get any intent extras that are set
        if (icicle == null) {
            String jsonCalendarItem = getIntent().getStringExtra(EXTRA_INITIAL_JSON);
            if (!StringUtils.isNullOrEmpty(jsonCalendarItem)) {
                // A first launch carrying EXTRA_INITIAL_JSON is turned into a synthetic bundle so
                // setupData takes its restore path, with the item counted as changed and as an
                // insert.
                icicle = new Bundle();
                icicle.putString(KEY_APPOINTMENT_JSON, getIntent().getStringExtra(EXTRA_INITIAL_JSON));
                icicle.putBoolean(KEY_APPOINTMENT_FIELD_CHANGED, true);
                icicle.putBoolean(KEY_IS_INSERT, true);
            }
        }

        // Fills mCalendarItem and the flags, and may finish the activity when the item cannot be
        // loaded.
        setupData(icicle);
        if (mCalendarItem != null) {
            // Resets any change flags raised while setupData normalised the item, so opening an
            // unedited item leaves Confirm disabled.
            mCalendarItem.clearChanged();
            // A changed state carried in the bundle is restored after the reset.
            if (icicle != null && icicle.getBoolean(KEY_APPOINTMENT_FIELD_CHANGED)) {
                mCalendarItem.markChanged();
            }
            // Confirm is enabled only when fieldChanged reports a change.
            updateConfirmState();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTIVITY_SETTINGS) {
            // setupDialogs replaces mDialogs and the clear-all listener list, building fresh
            // editors over the same item.
            setupDialogs();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The change flag is stored separately from the JSON; setupData calls markChanged when it
        // is true.
        outState.putBoolean(KEY_APPOINTMENT_FIELD_CHANGED, fieldChanged());
        outState.putString(KEY_APPOINTMENT_JSON, mCalendarItem.getJSONString());
        outState.putBoolean(KEY_IS_INSERT, mInsert);
        outState.putInt("mSelectedCalView", mFromView.ordinal());
        outState.putString("filterMemberId", mFilterMemberId);
        outState.putBoolean(KEY_RECURRENCE_EDITED, mRecurrenceEdited);
        outState.putBoolean(KEY_REMINDERS_EDITED, mRemindersEdited);
        if (mSelectedDay != null) {
            // Written only when a day is set; setupData treats a missing or non-positive value as
            // no day.
            outState.putLong(KEY_SELECTED_DAY, mSelectedDay.getTime());
        }
    }

    /**
     * Lets the anonymous handlers below reach this activity as a context.
     */
    public CoziBaseActivity getActivity() {
        return this;
    }

    /**
     * used to setup all the views in the screen
     */
    private void setupViews() {
        setContentView(R.layout.edit_calendaritem, R.layout.edit_calendaritem_content, R.layout.save_cancel_toolbar);
        mScrollView = (ScrollView)findViewById(R.id.scroll_view);
        setupRemindersUpsell();
        // mCalendarItem is still null at this point, so fieldChanged returns false and Confirm
        // starts disabled.
        updateConfirmState();
        setupTitleBar();
    }

    /**
     * @param v
     *            view
     */
    public void buttonConfirm(View v) {
        // Birthdays are checked on their name, other items on their description; a value that is
        // only whitespace, such as "  ", counts as missing, so the matching alert is shown and
        // nothing is saved.
        boolean isBDay = mCalendarItem.isBirthday();
        String subject;
        if (isBDay) {
            subject = mCalendarItem.getBirthdayDetails().getBirthdayName();
        } else {
            subject = mCalendarItem.getDescription();
        }
        if (subject == null || subject.trim().length() == 0) {
            if (isBDay) {
                doDialogShow(DIALOG_NO_BIRTHDAY_NAME);
            } else {
                doDialogShow(DIALOG_NO_DESCRIPTION);
            }
        } else {
            saveCalendarItem();
        }

    }

    /**
     * @param v
     *            view
     */
    public void buttonCancel(View v) {
        // An unchanged item closes at once with RESULT_CANCELED; a changed one asks first through
        // DIALOG_CONFIRM_CANCEL.
        if (fieldChanged()) {
            doDialogShow(DIALOG_CONFIRM_CANCEL);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }

    }

    public void buttonDelete(View v) {
        deleteCalendarItem();
    }

    /**
     * The delete dialog gets this activity as its DeleteConfirmationListener, so deleteConfirmed
     * runs once the user confirms; the API is chosen the same way as for saving.
     */
    private void deleteCalendarItem() {
        Dialog deleteDialog;
        switch (mFromView) {
            case BIRTHDAYS_CAL_VIEW:
                deleteDialog = ActivityUtils.getDeleteCalendarItemDialog(this, mCalendarItem, this,
                        CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
                break;
            default:
                deleteDialog = ActivityUtils.getDeleteCalendarItemDialog(this, mCalendarItem, this,
                        CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
        }
        deleteDialog.show();
    }

    @Override
    public void deleteConfirmed() {
        // Returns RESULT_OK without a data intent, unlike a save, which attaches navigation
        // extras.
        AnalyticsUtils.trackEventWithCreationContext(this, "Cal Delete Appt", "Edit Appointment");
        setResult(RESULT_OK);
        finish();
    }

    /**
     * @see android.app.Activity#onBackPressed()
     */
    public void onBackPressed() {
        // Back behaves as Cancel, so unsaved changes are confirmed before leaving.
        buttonCancel(null);
    }

    /**
     * @see com.cyrazo.androidsony.activity.CoziBaseActivity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each managed dialog once per id; values that must be current on each show are
        // refreshed in onPrepareDialog.
        Dialog dialog;
        switch (id) {
            case DIALOG_EDIT_BIRTHDAY_DATE: {
                OnDateSetListener mDateSetListener = new OnDateSetListener() {
                    public void onDateSet(DateSlider view, Calendar selectedDate) {
                        Date newCalItemDate = selectedDate.getTime();
                        BirthdayDetails birthDetails = mCalendarItem.getBirthdayDetails();

                        int newBirthYear = selectedDate.get(Calendar.YEAR);
                        // a year more than one in the future is treated as an unknown birth year
                        if (newBirthYear > DateUtils.getThisYear() + 1) {
                            // A year more than one ahead is stored as -1, and the start day moves
                            // to 1904, the same year setupData uses for unknown years; for
                            // example, picking March 5 three years ahead keeps March 5 but stores
                            // it in 1904.
                            newBirthYear = -1;
                            selectedDate.set(Calendar.YEAR, 1904);
                            newCalItemDate = selectedDate.getTime();
                        }

                        birthDetails.setBirthYear(newBirthYear);

                        // The start day changes after the birth year, then Confirm is re-checked
                        // and the age and date rows are re-rendered from the details.
                        mCalendarItem.setStartDay(newCalItemDate);
                        updateConfirmState();
                        updateAgeAndBirthYear(birthDetails);
                    }
                };
                // The slider opens on the item's start day; its range runs from 1 January 1900 to
                // 31 December of next year, with months zero-based, so 0 is January and 11 is
                // December.
                Calendar cal = Calendar.getInstance();
                cal.setTime(mCalendarItem.getStartDay());
                int initialBirthYear = mCalendarItem.getBirthdayDetails().getBirthYear();

                Calendar maxTime = Calendar.getInstance();
                Calendar minTime = Calendar.getInstance();
                minTime.set(1900, 0, 1);
                maxTime.set(maxTime.get(Calendar.YEAR) + 1, 11, 31);

                boolean birthYearUnknown = false;

                // A negative birth year opens the slider on the current year with its unknown flag
                // set; for example, -1 with a stored start of 1904-03-05 shows March 5 of this
                // year.
                if (initialBirthYear < 0) {
                    initialBirthYear = DateUtils.getThisYear();
                    birthYearUnknown = true;
                }
                cal.set(Calendar.YEAR, initialBirthYear);

                mBirthdaySlider = new CoziDateSlider(this, mDateSetListener, cal, minTime, maxTime, true,
                        birthYearUnknown);
                dialog = mBirthdaySlider;
                break;
            }
            case DIALOG_EDIT_BIRTHDAY_NAME:
                // Reuses the name editor built in setupTextFields rather than creating a dialog.
                dialog = mEditBratDialog;
                break;
            case DIALOG_SAVE_RECURRING: {
                // OK saves only this occurrence with DAY; the cancel button saves FORWARD, or ALL
                // for a birthday, so both buttons save.
                CoziAlertDialog confirmDialog = new CoziAlertDialog(this, true);
                confirmDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        // A DAY save needs a network connection; offline, dialog 102 is shown and
                        // nothing is saved.
                        if (!IOUtils.isConnected(getActivity())) {
                            showDialog(102);
                        } else {
                            saveCalendarItem(UpdateExtent.DAY);
                        }
                    }
                });

                confirmDialog.setCancelHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        if (mCalendarItem.isBirthday()) {
                            saveCalendarItem(UpdateExtent.ALL);
                        } else {
                            saveCalendarItem(UpdateExtent.FORWARD);
                        }
                    }
                });
                confirmDialog.setTitle(R.string.message_pick_an_option);
                confirmDialog.setOkButtonText(R.string.button_confirm_day);
                confirmDialog.setCancelButtonText(R.string.button_confirm_forward);

                dialog = confirmDialog;
                break;
            }

            case DIALOG_CONFIRM_CANCEL: {
                // Only OK has a handler here; it drops the working copy and closes with
                // RESULT_CANCELED.
                CoziAlertDialog cancelDialog = new CoziAlertDialog(this, true);
                cancelDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });

                if (mCalendarItem.isBirthday()) {
                    cancelDialog.setTitle(R.string.message_discard_birthday_changes);
                } else {
                    cancelDialog.setTitle(R.string.message_discard_appointment_changes);
                }
                cancelDialog.setOkButtonText(R.string.button_yes);
                cancelDialog.setCancelButtonText(R.string.button_no);

                dialog = cancelDialog;
                break;
            }

            case DIALOG_NO_DESCRIPTION: {
                // Informational alert with no handlers; the editor stays open so the user can add
                // a description.
                CoziAlertDialog noDescriptionDialog = new CoziAlertDialog(this);
                noDescriptionDialog.setTitle(R.string.header_no_description);
                noDescriptionDialog.setMessage(R.string.message_enter_description);

                dialog = noDescriptionDialog;
                break;
            }

            case DIALOG_NO_BIRTHDAY_NAME: {
                CoziAlertDialog noNameDialog = new CoziAlertDialog(this);
                noNameDialog.setTitle(R.string.header_no_birthday_name);
                noNameDialog.setMessage(R.string.message_enter_birthday_name);

                dialog = noNameDialog;
                break;
            }

            case DIALOG_CLEAR_ALL_REMINDERS: {
                // OK forwards to each registered listener; setupDialogs registers the reminder
                // editor.
                CoziAlertDialog clearAllRemindersDialog = new CoziAlertDialog(this, true);

                clearAllRemindersDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {

                    @Override
                    public void onButtonClick() {
                        notifyClearAllRemindersListeners();
                    }
                });
                clearAllRemindersDialog.setTitle(R.string.message_clear_all_reminders);
                clearAllRemindersDialog.setOkButtonText(R.string.button_yes);
                clearAllRemindersDialog.setCancelButtonText(R.string.button_no);

                dialog = clearAllRemindersDialog;
                break;
            }

            case DIALOG_DEVICE_NOTIFICATIONS_PROMPT_SIGNUP_SECONDARY: {

                // The save has already run before this prompt appears, so Not now, Back and OK all
                // finish the editor.
                CoziAlertDialog signupDialog = new CoziAlertDialog(this, true, true);
                signupDialog.setCancelButtonText(R.string.button_not_now);
                signupDialog.setCancelHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        finish();
                    }
                });
                signupDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                        // Only the back key is consumed, and it finishes the activity instead of
                        // just dismissing the prompt; other keys return false and pass on.
                        boolean eventHandled = false;
                        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            finish();
                            eventHandled = true;
                        }
                        return eventHandled;
                    }
                });

                signupDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        // The editor finishes before the notification settings screen starts, so
                        // returning from settings does not come back to this editor.
                        finish();
                        // launch the device notification settings
                        Intent intent = new Intent(getActivity(), SettingsEditDeviceNotifications.class);
                        intent.putExtra("EXTRA_TURN_ON_BY_DEFAULT", true);
                        AnalyticsUtils.trackEventWithCreationContext(getActivity(), "ODN View",
                                "Reminder ODN Prompt");
                        startActivity(intent);
                    }
                });

                signupDialog.setTitle(R.string.dialog_signup_for_device_notifications_title);
                signupDialog.setMessage(getString(R.string.dialog_signup_for_device_notifications_body,
                        CobrandProvider.getInstance(this).getAppNameShort()));

                // The flag is set when the dialog is built, and saveCalendarItem checks it, so
                // this prompt is offered at most once.
                PreferencesUtils.putBoolean(this,
                        PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_SHOWED_SECONDARY_PROMPT, true);
                AnalyticsUtils.trackEvent(this, "ODN Prompt",
                        new String[]{"Alert Type"},
                        new String[]{"Reminder ODN Prompt"});

                dialog = signupDialog;
                break;
            }

            default:
                // Ids not handled here, such as 102 and 114, are built by the superclass.
                dialog = super.onCreateDialog(id);
        }
        return dialog;

    }

    /**
     * Recurring birthdays always save ALL. Recurring appointments save FORWARD once the recurrence
     * was edited; otherwise the user picks DAY or FORWARD in DIALOG_SAVE_RECURRING. Non-recurring
     * items pass a null extent.
     */
    private void saveCalendarItem() {
        if (mIsRecurring) {
            // if birthday, option is always to edit all
            if (mCalendarItem.isBirthday()) {
                saveCalendarItem(UpdateExtent.ALL);
            } else {
                if (mRecurrenceEdited) {
                    saveCalendarItem(UpdateExtent.FORWARD);
                } else {
                    doDialogShow(DIALOG_SAVE_RECURRING);
                }
            }
        } else {
            saveCalendarItem((UpdateExtent) null);
        }
    }

    /**
     * @param updateExtent
     *            the extent you want to save
     */
    private void saveCalendarItem(UpdateExtent updateExtent) {
        // Persists first; the result intent built below only tells the caller where to navigate.
        updateCalendarItem(updateExtent);

        Intent intent = new Intent(this, ViewCalendarItem.class);
        intent.putExtra(Day.class.getName(), mCalendarItem.getStartDay());
        intent.putExtra("mSelectedCalView", mFromView.ordinal());
        intent.putExtra("filterMemberId", mFilterMemberId);
        // clearFilterMember is true when hasAttendeeOrIsAll returns false for mFilterMemberId.
        if (mCalendarItem.hasAttendeeOrIsAll(mFilterMemberId)) {
            intent.putExtra("clearFilterMember", false);
        } else {
            intent.putExtra("clearFilterMember", true);
        }
        if (mCalendarItem.isBirthday()) {
            // ignoreYear is true only for birthdays.
            intent.putExtra("ignoreYear", true);
        } else {
            intent.putExtra("ignoreYear", false);
        }
        setResult(RESULT_OK, intent);
        // A non-null extent means a recurring save, which finishes at once. A non-recurring save
        // shows the notification prompt only when device notifications are off, the prompt was
        // never built, and the item has reminders not yet sent; any other case finishes.
        if (updateExtent != null) {
            finish();
        } else if (!PreferencesUtils.getBoolean(this,
                PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false)
                && !PreferencesUtils.getBoolean(this,
                PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_SHOWED_SECONDARY_PROMPT, false)) {
            int[] minutesBeforeRemindersToSend = mCalendarItem.getRemindersMinutesBeforeNotSent();
            if (minutesBeforeRemindersToSend.length != 0) {
                doDialogShow(DIALOG_DEVICE_NOTIFICATIONS_PROMPT_SIGNUP_SECONDARY);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Logs a save analytics event, then creates or updates through CalendarProvider; the extent
     * and mSelectedDay are passed only on the update path.
     */
    private void updateCalendarItem(UpdateExtent updateExtent) {
        boolean hasLocation = false;
        boolean hasNotes = false;

        // Location and notes are read only when appointment details exist; otherwise both flags
        // stay false.
        if (mCalendarItem.getAppointmentDetails() != null) {
            hasLocation = !StringUtils.isNullOrEmpty(mCalendarItem.getAppointmentDetails().getLocation());
            hasNotes = !StringUtils.isNullOrEmpty(mCalendarItem.getAppointmentDetails().getNotes());
        }

        if (mCalendarItem.isBirthday()) {
            // An unknown year is stored as -1, so it counts as no year here.
            boolean hasYear = mCalendarItem.getBirthdayDetails().getBirthYear() > 0;

            AnalyticsUtils.trackEvent(this, "Cal Save Birthday",
                    new String[] {"Context",
                            "New Birthday",
                            "Has Year",
                            "Reminders",
                            "Reminders Changed"}, new String[] {
                            AnalyticsUtils.makeCreationContext(getIntent().getStringExtra(EXTRA_CREATION_CONTEXT)),
                            String.valueOf(mInsert), String.valueOf(hasYear),
                            String.valueOf(mCalendarItem.getRemindersMinutesBeforeNotSent().length),
                            String.valueOf(mRemindersEdited) });

        } else {
            AnalyticsUtils.trackEvent(this, "Cal Save Appt",
                    new String[] {"Context",
                            "New Appointment",
                            "Has Recurring",
                            "Reminders",
                            "Has Location",
                            "Has Notes",
                            "Reminders Changed"}, new String[] {
                            AnalyticsUtils.makeCreationContext(getIntent().getStringExtra(EXTRA_CREATION_CONTEXT)),
                            String.valueOf(mInsert), String.valueOf(mCalendarItem.isRecurring()),
                            String.valueOf(mCalendarItem.getRemindersMinutesBeforeNotSent().length),
                            String.valueOf(hasLocation), String.valueOf(hasNotes), String.valueOf(mRemindersEdited) });

        }

        // The birthdays API is used only when the screen came from BIRTHDAYS_CAL_VIEW; every other
        // view uses ALL_ITEMS_API.
        if (mInsert) {
            switch (mFromView) {
                case BIRTHDAYS_CAL_VIEW:
                    CalendarProvider.getInstance(this).createCalendarItem(mCalendarItem,
                            CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
                    break;
                default:
                    CalendarProvider.getInstance(this).createCalendarItem(mCalendarItem,
                            CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
            }
        } else {
            switch (mFromView) {
                case BIRTHDAYS_CAL_VIEW:
                    CalendarProvider.getInstance(this).updateCalendarItem(mCalendarItem, mSelectedDay,
                            updateExtent, CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
                    break;
                default:
                    CalendarProvider.getInstance(this).updateCalendarItem(mCalendarItem, mSelectedDay,
                            updateExtent, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
            }
        }
    }

    /**
     * setup the data for the activity
     */
    private void setupData(Bundle icicle) {
        // get the extras from the intent:
        Bundle bundle = this.getIntent().getExtras();

        // if the icicle exists - load from there
        if (icicle != null) {
            // Restore path, also taken for the synthetic bundle from onCreate. That bundle lacks
            // the view and filter keys, so getFromOrdinal receives 0 and mFilterMemberId is null.
            mCalendarItem = new CalendarItem(icicle.getString(KEY_APPOINTMENT_JSON));
            if (icicle.getBoolean(KEY_APPOINTMENT_FIELD_CHANGED)) {
                mCalendarItem.markChanged();
                // Confirm becomes enabled at once when the restored state says the item was
                // changed.
                updateConfirmState();
            }

            mInsert = icicle.getBoolean(KEY_IS_INSERT);

            mFromView = SelectedCalViewEnum.getFromOrdinal(icicle.getInt("mSelectedCalView"));
            mFilterMemberId = icicle.getString("filterMemberId");
            mRecurrenceEdited = icicle.getBoolean(KEY_RECURRENCE_EDITED);
            mRemindersEdited = icicle.getBoolean(KEY_REMINDERS_EDITED);
            // getLong returns 0 when the key is absent, so mSelectedDay then stays null.
            long restoredDate = icicle.getLong(KEY_SELECTED_DAY);
            if (restoredDate > 0) {
                mSelectedDay = new Date(restoredDate);
            }
        }
        // if not, see if the intent has an id to load inital data from
        else if (bundle != null && bundle.getString(CalendarItem.class.getName()) != null) {
            // Existing item: the extra keyed by CalendarItem's class name holds its id, and the
            // Day extra holds the occurrence day.
            String guid = (String) bundle.getString(CalendarItem.class.getName());
            mSelectedDay = (Date)bundle.get(Day.class.getName());
            mFromView = SelectedCalViewEnum.getFromOrdinal(bundle.getInt("mSelectedCalView"));
            mFilterMemberId = bundle.getString("filterMemberId");
            CalendarItem temp;
            if (SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mFromView)) {
                temp = CalendarProvider.getInstance(this).getCalendarItem(guid, mSelectedDay,
                        CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
            } else {
                temp = CalendarProvider.getInstance(this).getCalendarItem(guid, mSelectedDay,
                        CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
            }

            // A failed lookup leaves mCalendarItem null, and the check below finishes the
            // activity.
            if (temp != null) {
                // we need to clone the calendar item because we may be modifying it
                mCalendarItem = new CalendarItem(temp.getJSONString());
                // The clone gets the occurrence day the editor was opened on.
                mCalendarItem.setSelectedDate(mSelectedDay);
            }
            mInsert = false;
        }
        // if bundle and icircle do not exist, then assume we are inserting
        else {
            // get the date from intent
            Date newDate = DateUtils.getToday();

            // get the item type from intent
            CalendarItem.CalendarItemType newType = CalendarItem.CalendarItemType.CALENDAR_TYPE_APPOINTMENT;

            // Insert path: defaults are today and an appointment, and each is replaced only when
            // the intent extra is present.
            if (bundle != null) {
                mFromView = SelectedCalViewEnum.getFromOrdinal(bundle.getInt("mSelectedCalView"));
                mFilterMemberId = bundle.getString("filterMemberId");

                Object newDateObject = bundle.get(Day.class.getName());
                if (newDateObject != null) {
                    newDate = (Date) newDateObject;
                }

                Object newTypeObject = bundle.get("itemType");
                if (newTypeObject != null) {
                    // The type extra is expected as a String and converted with getFromString.
                    newType = CalendarItem.CalendarItemType.getFromString((String) newTypeObject);
                }

            }

            // create the new apointment item:
            mCalendarItem = new CalendarItem(newDate, newType);
            mInsert = true;
        }

        // A null item ends the activity; onCreate's own null check then skips the change-flag
        // work.
        if (mCalendarItem == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // set up the ui:

            // make the delete button visible when editing an existing item
            if (!mInsert) {
                // Delete is offered only for items that already exist.
                findViewById(R.id.delete).setVisibility(View.VISIBLE);
            }

            boolean isBDay = mCalendarItem.isBirthday();

            if (isBDay) {
                BirthdayDetails birthDetails = mCalendarItem.getBirthdayDetails();
                mPageLayout.setTitle(mInsert ? getString(R.string.header_new_birthday)
                        : getString(R.string.header_edit_birthday));
                // A timed birthday is normalised to a start and end of midnight spanning one day.
                if(!mCalendarItem.isAllDay()) {
                    Time midnight = new Time(0, 0);
                    mCalendarItem.setStartTime(midnight);
                    mCalendarItem.setEndTime(midnight);
                    mCalendarItem.setDateSpan(1);
                }

                // if the birth year is not set
                if (birthDetails == null || birthDetails.getBirthYear() == -1) {
                    // set the year in the calendar item to some leap year in the past
                    Date startDay = mCalendarItem.getStartDay();
                    // The placeholder year is applied only when the details are missing or the
                    // year is -1.
                    startDay = DateUtils.setYear(startDay, 1904);

                    mCalendarItem.setStartDay(startDay, true);
                }

            } else {
                mPageLayout.setTitle(mInsert ? getString(R.string.header_new_appointment)
                        : getString(R.string.header_edit_appointment));
            }

            // Large screens get a separate header pane whose text repeats the title choice made
            // above.
            if (mPageLayout.isLargeScreenDevice()) {
                View headerView = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);
                TextView tv = (TextView) headerView.findViewById(R.id.edit_header);
                if (tv != null) {
                    if (isBDay) {
                        tv.setText(mInsert ? R.string.header_new_birthday: R.string.header_edit_birthday);
                    } else {
                        tv.setText(mInsert ? R.string.header_new_appointment
                                : R.string.header_edit_appointment);
                    }
                }

            }

            // set the recurring value if the appointment exists
            mIsRecurring = mCalendarItem.isRecurring();

            // Builds the field editors over the item that was just loaded.
            setupDialogs();

        }
    }

    /**
     * Rebuilds every field editor from scratch. Each editor gets its position in mDialogs, meaning
     * the list size before it is added, plus the shared scroll view. Text fields come first, then
     * attendees and reminders, then the appointment-only editors.
     */
    private void setupDialogs() {
        // Must be assigned before setupTextFields, which appends to it.
        mDialogs = new ArrayList<>();

        setupTextFields();

        boolean isBDay = false;
        if (mCalendarItem != null) {
            isBDay = mCalendarItem.isBirthday();
        }

        // set up attendess dialog
        EditAttendeesDialog attendeesDialog;

        // Birthdays use a separate attendees row.
        if (isBDay) {
            attendeesDialog = new EditAttendeesDialog(this, mDialogs.size(), mScrollView,
                    (RelativeLayout)findViewById(R.id.birthday_attendees_row),
                    mCalendarItem);
        } else {
            attendeesDialog = new EditAttendeesDialog(this, mDialogs.size(), mScrollView,
                    (RelativeLayout)findViewById(R.id.attendees_row),
                    mCalendarItem);
        }

        mDialogs.add(attendeesDialog);

        EditReminderDialog reminderDialog = new EditReminderDialog(this, mDialogs.size(), mScrollView,
                (RelativeLayout)findViewById(R.id.reminder_wrapper),
                mCalendarItem);
        mEditReminderDialog = reminderDialog;
        mDialogs.add(reminderDialog);
        // The list must exist before addClearAllRemindersListener is called below.
        mClearAllRemindersListeners = new ArrayList<>(1);
        addClearAllRemindersListener(reminderDialog);

        // Recurrence, time and happens editors exist only for appointments; their rows are hidden
        // for birthdays in setupTextFields.
        if (!isBDay) {
            EditRecurrenceDialog recurrenceDialog = new EditRecurrenceDialog(this, mDialogs.size(), mScrollView,
                    (RelativeLayout)findViewById(R.id.recurrence_wrapper),
                    mCalendarItem);
            mDialogs.add(recurrenceDialog);

            EditFromToDialog fromToDialog = new EditFromToDialog(this, mDialogs.size(), mScrollView,
                    (RelativeLayout)findViewById(R.id.from_to_wrapper),
                    mCalendarItem);
            mDialogs.add(fromToDialog);

            EditStartsEndsDialog startsEndsDialog = new EditStartsEndsDialog(this, mDialogs.size(),
                    mScrollView, (RelativeLayout)findViewById(R.id.starts_ends_wrapper),
                    mCalendarItem);
            mDialogs.add(startsEndsDialog);

            EditHappensDialog happensDialog = new EditHappensDialog(this, mDialogs.size(), mScrollView,
                    (RelativeLayout)findViewById(R.id.happens_wrapper), mCalendarItem);
            mDialogs.add(happensDialog);

            // hook up the listeners
            recurrenceDialog.addOnRepeatsCheckedListener(fromToDialog);
            recurrenceDialog.addOnRepeatsCheckedListener(startsEndsDialog);
            recurrenceDialog.addOnRepeatsCheckedListener(happensDialog);
            recurrenceDialog.addOnRecurrenceEditListener(this);
            recurrenceDialog.addOnRecurrenceEditListener(happensDialog);

            // Start changes flow both ways between the from/to, recurrence and starts/ends
            // editors, and the from/to editor also notifies the reminder editor.
            fromToDialog.addStartChangedListener(reminderDialog);
            fromToDialog.addStartChangedListener(recurrenceDialog);
            fromToDialog.addStartChangedListener(startsEndsDialog);
            recurrenceDialog.addStartChangedListener(fromToDialog);
            recurrenceDialog.addStartChangedListener(startsEndsDialog);
            startsEndsDialog.addStartChangedListener(fromToDialog);
            startsEndsDialog.addStartChangedListener(recurrenceDialog);

            // set up selected day
            happensDialog.setupSelectedDay(mSelectedDay);

            // if you are inserting, start in open mode.
            fromToDialog.setEditing(!mInsert);
            startsEndsDialog.setEditing(!mInsert);
        }

        // Attendee changes reach the reminder editor, and its set and unset events come back to
        // onRemindersSet and onRemindersUnset.
        attendeesDialog.addAttendeesChangedListener(reminderDialog);
        reminderDialog.addRemindersSetListener(this);

        // An item that already has reminders shows the upsell at once, under the same household
        // and purchase checks.
        if (reminderDialog.isAnyOptionsSelected()) {
            showRemindersUpsell();
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            // Dialog 114 is built by the superclass; its OK handler is rebound before each show to
            // mark the reminder alert accepted and reopen the reminder editor at its row.
            case 114: {
                CoziAlertDialog alertDialog = (CoziAlertDialog) dialog;
                alertDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        mEditReminderDialog.setAlertAccepted();
                        mEditReminderDialog.performShow(findViewById(R.id.reminder_wrapper));
                    }
                });
                break;
            }
            // Re-seeds the slider from the item before each show, since onCreateDialog built it
            // only once; it uses the same unknown-year rule as there.
            case DIALOG_EDIT_BIRTHDAY_DATE: {
                // pick up the current year value from the calendar item
                Calendar cal = Calendar.getInstance();
                cal.setTime(mCalendarItem.getStartDay());
                int initialBirthYear = mCalendarItem.getBirthdayDetails().getBirthYear();

                boolean birthYearUnknown = false;

                if (initialBirthYear < 0) {
                    initialBirthYear = DateUtils.getThisYear();
                    birthYearUnknown = true;
                }
                cal.set(Calendar.YEAR, initialBirthYear);
                mBirthdaySlider.setTime(cal, birthYearUnknown);

                break;
            }

            default:
                break;
        }

        super.onPrepareDialog(id, dialog);
    }

    /**
     * each edit text field in the layout is implemented here as a dialog. create all the dialogs needed for the
     * covered edit text layouts according to exisitng layouts
     */
    private void setupTextFields() {
        // get the class of the calendar item:
        Class itemClass = mCalendarItem.getClass();

        boolean isBDay = false;
        if (mCalendarItem != null) {
            isBDay = mCalendarItem.isBirthday();
        }
        try {
            AppointmentDetails apptDetails = mCalendarItem.getAppointmentDetails();
            BirthdayDetails birthDetails = null;
            if (isBDay) {
                birthDetails = mCalendarItem.getBirthdayDetails();
            }

            if (isBDay && birthDetails != null) {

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

                // getMethod finds only public methods, inherited ones included.
                List<Method> ageMethods = new ArrayList<Method>();
                ageMethods.add(birthDetails.getClass().getMethod("setCurrentAge", String.class));

                mEditAgeDialog = new EditTextDialog(this, mDialogs.size(), R.layout.edit_calendaritem_age,
                        mScrollView, (RelativeLayout)findViewById(R.id.birthyear_wrapper), birthDetails,
                        ageMethods);

                mDialogs.add(mEditAgeDialog);

                // Runs right after the age editor is created, because it writes into
                // mEditAgeDialog.
                updateAgeAndBirthYear(birthDetails);

                findViewById(R.id.view_birthdate).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Show Pickers for Birthday
                        doDialogShow(DIALOG_EDIT_BIRTHDAY_DATE);
                    }
                });

                mEditBratDialog = new EditBirthdayBratDialog(this, mDialogs.size(), mScrollView,
                        (RelativeLayout)findViewById(R.id.birthday_brat_wrapper),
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

                List<Method> subLocMethods = new ArrayList<Method>();
                // getDeclaredMethod finds only methods declared on the item's own runtime class,
                // not inherited ones.
                subLocMethods.add(itemClass.getDeclaredMethod("setDescription", String.class));
                subLocMethods.add(itemClass.getDeclaredMethod("setLocation", String.class));

                EditTextDialog subjectLocation = new EditTextDialog(this, mDialogs.size(),
                        R.layout.edit_calendaritem_subject_location, mScrollView,
                        (RelativeLayout)findViewById(R.id.subject_location), mCalendarItem, subLocMethods);
                mDialogs.add(subjectLocation);

                // Text indexes follow the method list order: 0 is the description and 1 the
                // location.
                subjectLocation.setText(0, mCalendarItem.getDescription());
                subjectLocation.setText(1, apptDetails.getLocation());
            }

            // The notes editor is built for both item kinds on the appointment details object, so
            // apptDetails must be non-null here for birthdays too.
            List<Method> notesMethods = new ArrayList<Method>();
            notesMethods.add(apptDetails.getClass().getMethod("setNotes", String.class));

            EditTextDialog notesDialog = new EditTextDialog(this, mDialogs.size(),
                    R.layout.edit_calendaritem_notes, mScrollView, (RelativeLayout)findViewById(R.id.notes),
                    apptDetails, notesMethods);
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
     * Sets the age editor's text and the birth date row from the details; null details change
     * nothing.
     */
    public void updateAgeAndBirthYear(BirthdayDetails birthDetails) {
        if (birthDetails != null) {
            String displayDate = birthDetails.getDisplayDate();
            String displayAge = birthDetails.getDisplayAge(getResources());
            mEditAgeDialog.setText(displayAge);
            TextView view = (TextView)findViewById(R.id.view_current_age);
            TextView tempTextView = (TextView)findViewById(R.id.view_birthdate);
            tempTextView.setText(displayDate);
        }
    }

    /**
     * Passes the member id to the name editor, null included.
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

    /**
     * Called when an editor closes its edit area.
     */
    public void onClose() {
        // scroll to top when closed.
        mScrollView.smoothScrollTo(0, 0);
    }

    /**
     * Declares the single data type this screen depends on; dataUpdated and the error hooks below
     * do nothing here.
     */
    public ResourceState.CoziDataType[] getDataTypes() {
        return new ResourceState.CoziDataType[]{ResourceState.CoziDataType.CALENDAR_ITEM};
    }

    public void dataUpdated() {
    }

    public void checkForErrors() {
    }

    protected void updateErrorDialogDismissed() {
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.cyrazo.androidsony.widget.EditRecurrenceDialog.OnRecurrenceEditListener#onRecurrenceEdit()
     */
    public void onRecurrenceEdit() {
        // remember that the recurrence of this appointment has been edited
        mRecurrenceEdited = true;

    }

    /*
     * (non-Javadoc)
     *
     * @see com.cyrazo.androidsony.widget.EditDialog.OnCloseEditListener#onCloseEdit(com.cyrazo.androidsony.widget.EditDialog)
     */
    public void onCloseEdit(EditDialog dialog) {
        // Runs after any field editor closes: it re-checks Confirm and, for birthdays, re-renders
        // the age, date and name from the details.
        updateConfirmState();
        if (mCalendarItem.isBirthday()) {
            BirthdayDetails birthDetails = mCalendarItem.getBirthdayDetails();
            updateAgeAndBirthYear(birthDetails);
            updateNameDisplay(birthDetails);
        }
    }

    /**
     * update the confirm state
     */
    private void updateConfirmState() {
        // Confirm is looked up each time and may be absent, hence the null check.
        View confirm = findViewById(R.id.confirm);
        if (confirm != null) {
            confirm.setEnabled(fieldChanged());
        }
    }

    /**
     * @return - boolean if anything has been changed
     */
    private boolean fieldChanged() {
        // && binds tighter than ||, so this is true when the item's own fields changed, or when
        // appointment details exist and changed; a null item never counts as changed.
        return mCalendarItem != null
                && (mCalendarItem.fieldChanged() || mCalendarItem.getAppointmentDetails() != null
                        && mCalendarItem.getAppointmentDetails().fieldChanged());
    }

    @Override
    protected int[] getButtonsToCobrand() {
        // Ids of the toolbar buttons passed to the superclass's cobranding hook.
        return new int[] {R.id.confirm, R.id.cancel, R.id.delete};
    }

    /**
     * this is an edit activity
     */
    @Override
    public boolean isEditActivity() {
        return true;
    }

    /**
     * Calls each listener in registration order.
     */
    private void notifyClearAllRemindersListeners() {
        for (ClearAllRemindersListener listener : mClearAllRemindersListeners) {
            listener.onClearAllReminders();
        }
    }

    public void addClearAllRemindersListener(ClearAllRemindersListener clearAllRemindersListener) {
        mClearAllRemindersListeners.add(clearAllRemindersListener);
    }

    /**
     * Implemented by the reminder editor, which setupDialogs registers.
     */
    public static interface ClearAllRemindersListener {
        public void onClearAllReminders();
    }

    /**
     * Both reminder callbacks mark reminders as edited for analytics; setting reminders can reveal
     * the upsell, while unsetting always hides it.
     */
    public void onRemindersSet() {
        mRemindersEdited = true;
        showRemindersUpsell();
    }

    public void onRemindersUnset() {
        mRemindersEdited = true;
        hideRemindersUpsell();
    }

    /**
     * Fills the upsell text with the short brand name and sets the cobranded icon; whether the
     * upsell shows is decided separately.
     */
    private void setupRemindersUpsell() {
        CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
        TextView upsellView = (TextView)findViewById(R.id.view_reminder_upsell);
        String message = getString(R.string.reminder_upsell_text, cobrandProvider.getBrandNameShort(mHousehold));
        upsellView.setText(message);

        /* Setup Icon */
        ImageView upsellImageView = (ImageView)findViewById(R.id.reminder_upgrade);
        int resourceId = cobrandProvider.getCobrandRemindersUpgradeResource();
        upsellImageView.setImageResource(resourceId);
    }

    /**
     * Shown only for an upsell household with no pending purchase; with a pending purchase the
     * visibility is left unchanged.
     */
    private void showRemindersUpsell() {
        if (mHousehold.isUpsell()) {
            if (!SubscriptionProvider.getInstance(this).isPurchasePending()) {
                findViewById(R.id.reminder_upsell_wrapper).setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideRemindersUpsell() {
        findViewById(R.id.reminder_upsell_wrapper).setVisibility(View.GONE);
    }

    /**
     * On return, a pending purchase hides the upsell, and the reminder limit is re-evaluated.
     */
    @Override
    public void onResume() {
        super.onResume();
        // hide the upsell while a purchase is pending
        if (mHousehold.isUpsell()) {
            if (SubscriptionProvider.getInstance(this).isPurchasePending()) {
                hideRemindersUpsell();
            }
        }
        updateMaximumNumberReminders();
    }

    /**
     * The limit is 3 when the household allows multiple reminders or a purchase is pending,
     * otherwise 1. A change, such as from 3 to 1, calls updateNumberOfRemindersShowing; an
     * unchanged value does nothing.
     */
    private void updateMaximumNumberReminders() {
        int oldMaximumNumberReminders = mMaximumNumberReminders;
        int newMaximumNumberReminders;

        if (mHousehold.isMultipleRemindersFeatureAllowed()
                || SubscriptionProvider.getInstance(this).isPurchasePending()) {
            newMaximumNumberReminders = 3;
        } else {
            newMaximumNumberReminders = 1;
        }

        if (newMaximumNumberReminders != oldMaximumNumberReminders) {
            mMaximumNumberReminders = newMaximumNumberReminders;
            if(mEditReminderDialog != null) {
                mEditReminderDialog.updateNumberOfRemindersShowing();
            }
        }
    }

    /**
     * Current reminder limit, either 1 or 3.
     */
    public int getMaximumNumberReminders() {
        return mMaximumNumberReminders;
    }
}
