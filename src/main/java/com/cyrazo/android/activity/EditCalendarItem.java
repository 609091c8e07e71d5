/*
 * Creates or edits one calendar item, either an appointment or a birthday, held in mCalendarItem
 * while a set of inline editors change that same object. onCreate inflates the views, then
 * setupData loads the item from saved state, from CalendarProvider by id, or builds a new one, and
 * setupDialogs creates the editors and connects their change listeners to each other. Confirm
 * checks the subject or birthday name, picks an update extent for recurring items, sends the
 * create or update to CalendarProvider and returns an Intent for ViewCalendarItem. The item's
 * changed flags enable Confirm and decide whether Cancel or Back asks before discarding. Instance
 * state stores the item as JSON together with the changed flag.
 */
package com.cyrazo.android.activity;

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

import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.CalendarProvider;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.data.SubscriptionProvider;
import com.cyrazo.android.model.AppointmentDetails;
import com.cyrazo.android.model.BirthdayDetails;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.model.Day;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.AnalyticsUtils;
import com.cyrazo.android.util.DateUtils;
import com.cyrazo.android.util.IOUtils;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.PreferencesUtils;
import com.cyrazo.android.util.StringUtils;
import com.cyrazo.android.util.Time;
import com.cyrazo.android.widget.CoziAlertDialog;
import com.cyrazo.android.widget.EditAttendeesDialog;
import com.cyrazo.android.widget.EditBirthdayBratDialog;
import com.cyrazo.android.widget.EditDialog;
import com.cyrazo.android.widget.EditFromToDialog;
import com.cyrazo.android.widget.EditHappensDialog;
import com.cyrazo.android.widget.EditRecurrenceDialog;
import com.cyrazo.android.widget.EditReminderDialog;
import com.cyrazo.android.widget.EditStartsEndsDialog;
import com.cyrazo.android.widget.EditTextDialog;
import com.cyrazo.android.widget.RemindersSetListener;
import com.googlecode.melvono.widgets.DateSlider.CoziDateSlider;
import com.googlecode.melvono.widgets.DateSlider.DateSlider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Listens for recurrence edits, editor close, delete confirmation and reminder set or unset
 * events, all raised by the dialogs this activity builds in setupDialogs and deleteCalendarItem.
 */
public class EditCalendarItem extends CoziBaseActivity implements EditRecurrenceDialog.OnRecurrenceEditListener,
    EditDialog.OnCloseEditListener, ActivityUtils.DeleteConfirmationListener, RemindersSetListener {

    /**
     * Log tag used when a setter lookup by reflection fails in setupTextFields.
     */
    private static final String LOG = "activity";

    /**
     * Ids passed to doDialogShow and showDialog and handled in onCreateDialog; an id not listed in
     * that switch goes to super.onCreateDialog, so a value equal to one the superclass handles
     * would be caught here first.
     */
    private static final int DIALOG_SAVE_RECURRING = 200;
    private static final int DIALOG_CONFIRM_CANCEL = 201;
    private static final int DIALOG_NO_DESCRIPTION = 202;
    /**
     * On OK this dialog notifies every registered ClearAllRemindersListener.
     */
    public static final int DIALOG_CLEAR_ALL_REMINDERS = 203;
    private static final int DIALOG_DEVICE_NOTIFICATIONS_PROMPT_SIGNUP_SECONDARY = 204;
        private static final int DIALOG_EDIT_BIRTHDAY_DATE = 205;
    private static final int DIALOG_EDIT_BIRTHDAY_NAME = 206;
    private static final int DIALOG_NO_BIRTHDAY_NAME = 207;

    /**
     * Bundle keys written in onSaveInstanceState and read back in setupData; onCreate also fills
     * the first three itself to treat EXTRA_INITIAL_JSON as a restore.
     */
    private static final String KEY_IS_INSERT = "isInsert";
    private static final String KEY_APPOINTMENT_JSON = "appointmentJson";
    private static final String KEY_APPOINTMENT_FIELD_CHANGED = "appointmentFieldChanged";
    private static final String KEY_SELECTED_DAY = "keySelectedDay";
    private static final String KEY_RECURRENCE_EDITED = "recurrenceEdited";
    private static final String KEY_REMINDERS_EDITED = "remindersEdited";

    /**
     * Request code for the settings screen opened from onCreate; onActivityResult rebuilds the
     * editors when it returns.
     */
    private static final int ACTIVITY_SETTINGS = 4;

    /**
     * JSON of a pre-filled item; on a fresh start it is loaded as a new, already changed item.
     */
    public static final String EXTRA_INITIAL_JSON = "extraInitialJson";
    /**
     * Passed through AnalyticsUtils.makeCreationContext for the save and delete events.
     */
    public static final String EXTRA_CREATION_CONTEXT = "ExtraCreationContext";

    /**
     * Notified when the user confirms DIALOG_CLEAR_ALL_REMINDERS; setupDialogs registers the
     * reminder editor as the one listener.
     */
    public interface ClearAllRemindersListener {
        public void onClearAllReminders();
    }

    /**
     * Every editor gets this same instance and changes it directly, so the save code reads all
     * edits from it. It stays null only when loading an existing item fails, and the activity then
     * finishes.
     */
    private CalendarItem mCalendarItem;
    /**
     * True for a new item, which is created on save; false for an existing one, which is updated
     * on save and can be deleted.
     */
    private boolean mInsert;
    /**
     * Day of the occurrence that was opened; passed to the provider update together with the
     * extent and to the happens editor. It is saved as milliseconds and restored only when greater
     * than 0.
     */
    private Date mSelectedDay;

    /**
     * BIRTHDAYS_CAL_VIEW sends loads, saves and deletes to the birthdays API; any other value
     * sends them to the all-items API. It is also returned to the caller by ordinal.
     */
    private ViewCalendarItemList.SelectedCalViewEnum mFromView = null;
    /**
     * Member filter of the calling list; saveCalendarItem checks it against the item's attendees
     * to set clearFilterMember.
     */
    private String mFilterMemberId = null;

    /**
     * Read from the item once in setupData, so a recurrence turned on or off during editing does
     * not change which save path is taken.
     */
    private boolean mIsRecurring = false;
    /**
     * Set by onRecurrenceEdit; a recurring appointment then saves FORWARD without asking. It is
     * kept across restarts.
     */
    private boolean mRecurrenceEdited = false;
    /**
     * Set on any reminder set or unset; used only in the save analytics.
     */
    private boolean mRemindersEdited = false;
    private Household mHousehold;

    /**
     * Kept in fields because later calls need them: the reminder editor for clear-all, upsell and
     * limit changes, the age and name editors for display refreshes, and the slider for
     * onPrepareDialog.
     */
    private EditReminderDialog mEditReminderDialog = null;
    private EditTextDialog mEditAgeDialog = null;
    /**
     * Recreated by each setupDialogs call, so a reminder editor from an earlier build is no longer
     * notified.
     */
    private List<ClearAllRemindersListener> mClearAllRemindersListeners;
    private CoziDateSlider mBirthdaySlider = null;
    private EditBirthdayBratDialog mEditBratDialog = null;
    /**
     * Passed to every editor and scrolled back to the top in onClose.
     */
    private ScrollView mScrollView;

    /** Number of reminders that may be set: 3 when multiple reminders are allowed, otherwise 1. */
    private int mMaximumNumberReminders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start with the full number of reminders; updateMaximumNumberReminders() narrows it down.
        mMaximumNumberReminders = 3;
        // Loaded once; used for the one-member check below, the brand name in the upsell, and the
        // upsell and multiple-reminders flags.
        mHousehold = HouseholdProvider.getInstance(this).getHousehold();

        // For a household with exactly one member from getMembers(false), the settings screen
        // opens on top of the editor at most twice: the stored count goes from 0 to 1 on the first
        // open and from 1 to 2 on the second, after which numShown < 2 fails.
        if (mHousehold != null && mHousehold.getMembers(false).size() == 1) {
            int numShown = PreferencesUtils.getInt(this, PreferencesUtils.CoziPreference.IUE_COUNT, 0);
            if (numShown < 2) {
                numShown++;
                PreferencesUtils.putInt(this, PreferencesUtils.CoziPreference.IUE_COUNT, numShown);
                Intent i = new Intent(this, SettingsMain.class);
                i.putExtra("fullSettings", false);
                startActivityForResult(i, ACTIVITY_SETTINGS);
            }
        }

        // Must run before setupData, which finds the delete button and page title in the layout
        // inflated here.
        setupViews();

        // On this first call mEditReminderDialog is still null, so only the field changes, for
        // example from 3 to 1 when neither the household feature nor a pending purchase allows
        // more.
        updateMaximumNumberReminders();

        // For a fresh start with EXTRA_INITIAL_JSON, setupData then takes its restore branch. Keys
        // that were never put read as defaults: mSelectedCalView gives ordinal 0, and the missing
        // selected day reads 0, so mSelectedDay stays null.
        if (savedInstanceState == null && !StringUtils.isNullOrEmpty(getIntent().getStringExtra(EXTRA_INITIAL_JSON))) {
            // Simulate a restore of serialized state, we received a pre-filled appointment.
            savedInstanceState = new Bundle();
            savedInstanceState.putString(KEY_APPOINTMENT_JSON, getIntent().getStringExtra(EXTRA_INITIAL_JSON));
            savedInstanceState.putBoolean(KEY_APPOINTMENT_FIELD_CHANGED, true);
            savedInstanceState.putBoolean(KEY_IS_INSERT, true);
        }

        // When no item could be loaded, setupData has already called finish and mCalendarItem is
        // null; the check below skips it.
        setupData(savedInstanceState);

        // Reset the changed state of the freshly loaded calendar item, unless the restored state
        // marks it as changed.
        if (mCalendarItem != null && (savedInstanceState == null
                || !savedInstanceState.getBoolean(KEY_APPOINTMENT_FIELD_CHANGED))) {
            // Runs after setupData; a restored changed flag is kept, so Confirm stays enabled and
            // discarding still asks for confirmation.
            mCalendarItem.clearChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case ACTIVITY_SETTINGS:
                // Rebuild the dialogs after returning from settings.
                setupDialogs();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The changed flag is stored next to the JSON; setupData calls markChanged when it is
        // true, and onCreate then skips clearChanged.
        outState.putBoolean(KEY_APPOINTMENT_FIELD_CHANGED, fieldChanged());
        outState.putString(KEY_APPOINTMENT_JSON, this.mCalendarItem.getJSONString());
        outState.putBoolean(KEY_IS_INSERT, this.mInsert);
        // Stored as an ordinal and turned back into the enum with getFromOrdinal on restore.
        outState.putInt("mSelectedCalView", mFromView.ordinal());
        outState.putString("filterMemberId", mFilterMemberId);
        outState.putBoolean(KEY_RECURRENCE_EDITED, this.mRecurrenceEdited);
        outState.putBoolean(KEY_REMINDERS_EDITED, this.mRemindersEdited);
        // Written only when set; setupData reads a missing key as 0 and treats that as no selected
        // day.
        if (mSelectedDay != null) {
            outState.putLong(KEY_SELECTED_DAY, this.mSelectedDay.getTime());
        }
    }

    /**
     * Lets anonymous handlers and provider calls reach this activity without
     * EditCalendarItem.this.
     */
    public CoziBaseActivity getActivity() {
        return this;
    }

    private void setupViews() {
        // The content layout holds the field rows that setupTextFields and setupDialogs find by
        // id.
        this.setContentView(R.layout.edit_calendaritem, R.layout.edit_calendaritem_content,
                R.layout.save_cancel_toolbar);
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        // Fills the upsell text and image now; only its visibility changes later.
        setupRemindersUpsell();

        // mCalendarItem is still null here, so fieldChanged() returns false and Confirm starts
        // disabled.
        updateConfirmState();
        setupTitleBar();
    }

    /** Saves the item, or asks for a subject when it is missing. */
    public void buttonConfirm(View v) {
        // Birthdays are checked on the birthday name, other items on the description.
        boolean isBDay = this.mCalendarItem.isBirthday();
        String subject;
        if (isBDay == true) {
            subject = this.mCalendarItem.getBirthdayDetails().getBirthdayName();
        }
        else {
            subject = this.mCalendarItem.getDescription();
        }

        // A subject made only of spaces counts as missing: "  " trims to length 0 and the matching
        // warning dialog is shown instead of saving.
        if (subject == null || subject.trim().length() == 0) {
            if (isBDay == true) {
                doDialogShow(DIALOG_NO_BIRTHDAY_NAME);
            }
            else {
                doDialogShow(DIALOG_NO_DESCRIPTION);
            }
        } else {
            saveCalendarItem();
        }
    }

    /** Activity is "canceled". */
    public void buttonCancel(View v) {
        // An unchanged item closes at once with RESULT_CANCELED; a changed one asks first through
        // DIALOG_CONFIRM_CANCEL, whose Yes does the same.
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
     * Uses the same API choice as loading and saving; this activity is passed as the
     * DeleteConfirmationListener, so deleteConfirmed runs after the user confirms.
     */
    private void deleteCalendarItem() {
        Dialog deleteDialog;
        switch (mFromView) {
        case BIRTHDAYS_CAL_VIEW:
            deleteDialog =
                    ActivityUtils.getDeleteCalendarItemDialog(this, mCalendarItem, this,
                            CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
            break;
        default:
            deleteDialog =
                    ActivityUtils.getDeleteCalendarItemDialog(this, mCalendarItem, this,
                            CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
            break;
        }

        // show the dialog
        deleteDialog.show();
    }

    @Override
    public void deleteConfirmed() {
        // Returns RESULT_OK without an Intent, unlike a save, which attaches the display extras.
        AnalyticsUtils
                .trackEventWithCreationContext(EditCalendarItem.this, "Cal Delete Appt", "Edit Appointment");
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same discard check as the Cancel button.
        this.buttonCancel(null);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_EDIT_BIRTHDAY_DATE:
                // Writes the picked date back to the item and refreshes the Confirm button and the
                // birthday display.
                DateSlider.OnDateSetListener mDateSetListener = new DateSlider.OnDateSetListener() {
                    public void onDateSet(DateSlider view, Calendar selectedDate) {
                        Date newCalItemDate = selectedDate.getTime();
                        BirthdayDetails birthDetails = mCalendarItem.getBirthdayDetails();
                        int newBirthYear = selectedDate.get(Calendar.YEAR);
                        if (newBirthYear > DateUtils.getThisYear() + 1) {
                            // A year past next year means the birth year is unknown.
                            newBirthYear = -1;
                            // 1904 is the same placeholder year setupData gives a birthday with an
                            // unknown year, and -1 is the value the rest of this code checks for
                            // unknown.
                            selectedDate.set(Calendar.YEAR, 1904);
                            newCalItemDate = selectedDate.getTime();
                        }
                        birthDetails.setBirthYear(newBirthYear);
                        mCalendarItem.setStartDay(newCalItemDate);
                        updateConfirmState();
                        updateAgeAndBirthYear(birthDetails);
                    }
                };
                Calendar cal = Calendar.getInstance();
                cal.setTime(this.mCalendarItem.getStartDay());
                // A negative birth year means unknown; the slider then opens on the current year
                // with the unknown flag set.
                int pickerYear = this.mCalendarItem.getBirthdayDetails().getBirthYear();

                // Set the maximum and minimum dates
                Calendar maxTime = Calendar.getInstance();
                Calendar minTime = Calendar.getInstance();
                // The picker covers the first day of 1900 through the last day of next year.
                minTime.set(1900, Calendar.JANUARY, 1);
                maxTime.set(maxTime.get(Calendar.YEAR) + 1, Calendar.DECEMBER, 31);

                boolean birthYearUnknown = false;
                if (pickerYear < 0) {
                    pickerYear = DateUtils.getThisYear(); //Default to the current year
                    birthYearUnknown = true;
                }
                // Only the year is replaced and the start day's month and day are kept, so a start
                // day with year 1904 and birth year -1 opens on the same month and day in the
                // current year.
                cal.set(Calendar.YEAR, pickerYear);

                // create the dialog - slider date picker
                mBirthdaySlider = new CoziDateSlider(this, mDateSetListener, cal, minTime, maxTime, true,
                        birthYearUnknown);
                dialog = mBirthdaySlider;
                break;
            case DIALOG_EDIT_BIRTHDAY_NAME:
                // Built in setupTextFields for birthdays only; this id is shown only from the
                // birthday name row's click handler.
                dialog = mEditBratDialog;
                break;
            case DIALOG_SAVE_RECURRING:
                // OK saves only this day and Cancel saves this and later occurrences, or the whole
                // series for a birthday.
                CoziAlertDialog saveRecurringDialog = new CoziAlertDialog(this, true);
                saveRecurringDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    public void onButtonClick() {
                        // A day-only save requires a connection. Without one,
                        // DIALOG_NO_OFFLINE_EDIT is shown instead and nothing is saved.
                        if (!IOUtils.isConnected(getActivity())) {
                            showDialog(DIALOG_NO_OFFLINE_EDIT);
                        } else {
                            saveCalendarItem(CalendarProvider.UpdateExtent.DAY);
                        }
                    }
                });
                saveRecurringDialog.setCancelHandler(new CoziAlertDialog.AlertButtonHandler() {
                    public void onButtonClick() {
                        // Birthdays are always updated as a whole series.
                        if (mCalendarItem.isBirthday()) {
                            saveCalendarItem(CalendarProvider.UpdateExtent.ALL);
                        }
                        else {
                            saveCalendarItem(CalendarProvider.UpdateExtent.FORWARD);
                        }
                    }
                });
                saveRecurringDialog.setTitle(R.string.message_pick_an_option);
                saveRecurringDialog.setOkButtonText(R.string.button_confirm_day);
                saveRecurringDialog.setCancelButtonText(R.string.button_confirm_forward);
                dialog = saveRecurringDialog;
                break;
            case DIALOG_CONFIRM_CANCEL:
                // Yes ends the activity with RESULT_CANCELED; No only closes the dialog and keeps
                // the edits.
                CoziAlertDialog cancelDialog = new CoziAlertDialog(this, true);
                cancelDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    public void onButtonClick() {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                // The title is chosen when the dialog is first built, from the item type at that
                // moment.
                if (this.mCalendarItem.isBirthday()) {
                    cancelDialog.setTitle(R.string.message_discard_birthday_changes);
                }
                else {
                    cancelDialog.setTitle(R.string.message_discard_appointment_changes);
                }
                cancelDialog.setOkButtonText(R.string.button_yes);
                cancelDialog.setCancelButtonText(R.string.button_no);
                dialog = cancelDialog;
                break;
            case DIALOG_NO_DESCRIPTION:
                // Information only, with no handlers; the user stays on the form to fill in the
                // description.
                dialog = new CoziAlertDialog(this);
                ((CoziAlertDialog)dialog).setTitle(R.string.header_no_description);
                ((CoziAlertDialog)dialog).setMessage(R.string.message_enter_description);
                break;
            case DIALOG_CLEAR_ALL_REMINDERS:
                // OK clears the reminders through the listeners; Cancel changes nothing.
                dialog = new CoziAlertDialog(this, true);
                ((CoziAlertDialog)dialog).setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    public void onButtonClick() {
                        EditCalendarItem.this.notifyClearAllRemindersListeners();
                    }
                });
                ((CoziAlertDialog)dialog).setTitle(R.string.message_clear_all_reminders);
                ((CoziAlertDialog)dialog).setOkButtonText(R.string.button_yes);
                ((CoziAlertDialog)dialog).setCancelButtonText(R.string.button_no);
                break;
            case DIALOG_NO_BIRTHDAY_NAME:
                dialog = new CoziAlertDialog(this);
                ((CoziAlertDialog)dialog).setTitle(R.string.header_no_birthday_name);
                ((CoziAlertDialog)dialog).setMessage(R.string.message_enter_birthday_name);
                break;
            case DIALOG_DEVICE_NOTIFICATIONS_PROMPT_SIGNUP_SECONDARY:
                // Shown after a save, with the result already set. Each exit ends the activity:
                // Not now, Back, and OK, which also opens the device-notification settings asking
                // them to be turned on.
                CoziAlertDialog d = new CoziAlertDialog(this, true, true);
                d.setCancelButtonText(R.string.button_not_now);
                d.setCancelHandler(new CoziAlertDialog.AlertButtonHandler() {
                    public void onButtonClick() {
                        EditCalendarItem.this.finish();
                    }
                });
                d.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        boolean consumed = false;
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            EditCalendarItem.this.finish();
                            consumed = true;
                        }
                        return consumed;
                    }

                });
                d.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    public void onButtonClick() {
                        EditCalendarItem.this.finish();
                        Intent intent = new Intent(EditCalendarItem.this, SettingsEditDeviceNotifications.class);
                        intent.putExtra("EXTRA_TURN_ON_BY_DEFAULT", true);
                        AnalyticsUtils.trackEventWithCreationContext(
                                EditCalendarItem.this, "ODN View", "Reminder ODN Prompt");
                        EditCalendarItem.this.startActivity(intent);
                    }
                });

                d.setTitle(R.string.dialog_signup_for_device_notifications_title);

                d.setMessage(getString(R.string.dialog_signup_for_device_notifications_body,
                        CobrandProvider.getInstance(this).getAppNameShort()));

                // The shown-prompt flag is set when the dialog is built, so saveCalendarItem will
                // not offer this prompt again.
                PreferencesUtils.putBoolean(this,
                        PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_SHOWED_SECONDARY_PROMPT, true);

                AnalyticsUtils.trackEvent(this, "ODN Prompt", new String[] { "Alert Type" },
                        new String[] { "Reminder ODN Prompt" });
                dialog = d;
                break;
            default:
                // Any id not handled above, including ids shown by the base activity, goes to the
                // superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /** Saves the cal item, asking how far to apply the change for recurring items when needed. */
    private void saveCalendarItem() {
        // If recurring, pop up dialog, otherwise just save.
        if (mIsRecurring) {
            // If this is a birthday, we need the whole series updated.
            if (mCalendarItem.isBirthday()) {
                // Birthdays skip the question and update the whole series.
                saveCalendarItem(CalendarProvider.UpdateExtent.ALL);
            } else {
                if (mRecurrenceEdited) {
                    // We edited the recurrence, so we should default to forward updating.
                    saveCalendarItem(CalendarProvider.UpdateExtent.FORWARD);
                } else {
                    // The user picks the extent; the dialog handlers call saveCalendarItem with
                    // it.
                    doDialogShow(DIALOG_SAVE_RECURRING);
                }
            }
        } else {
            // A non-recurring item is saved with a null extent; only this path can end with the
            // device-notification prompt.
            saveCalendarItem(null);
        }
    }

    /**
     * Writes the item through the provider, then sets RESULT_OK with the extras ViewCalendarItem
     * needs, and finishes or shows the notification prompt.
     */
    private void saveCalendarItem(CalendarProvider.UpdateExtent extent) {
        this.updateCalendarItem(extent);

        Intent i = new Intent(this, ViewCalendarItem.class);

        // The start day is sent under the Day class name, the same key setupData reads the day
        // from.
        i.putExtra(Day.class.getName(), mCalendarItem.getStartDay());
        i.putExtra("mSelectedCalView", mFromView.ordinal());
        i.putExtra("filterMemberId", mFilterMemberId);

        // clearFilterMember is true when hasAttendeeOrIsAll(mFilterMemberId) returns false.
        if (mCalendarItem.hasAttendeeOrIsAll(mFilterMemberId)) {
            i.putExtra("clearFilterMember", false);
        } else {
            i.putExtra("clearFilterMember", true);
        }

        // ignoreYear is set only for birthdays, whose start day can carry the 1904 placeholder
        // year.
        if (mCalendarItem.isBirthday()) {
            i.putExtra("ignoreYear", true);
        } else {
            i.putExtra("ignoreYear", false);
        }

        setResult(RESULT_OK, i);
        // A save with an extent finishes at once. With a null extent the prompt is shown only when
        // device notifications are off, the prompt was never shown and the item has at least one
        // unsent reminder; for example one reminder with notifications off and no earlier prompt
        // shows it, and a second such save just finishes.
        if (extent != null) {
            finish();
        } else {
            if (PreferencesUtils.getBoolean(this,
                    PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false) == false
                    && !PreferencesUtils.getBoolean(this,
                            PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_SHOWED_SECONDARY_PROMPT, false)
                    && mCalendarItem.getRemindersMinutesBeforeNotSent().length != 0) {
                doDialogShow(DIALOG_DEVICE_NOTIFICATIONS_PROMPT_SIGNUP_SECONDARY);
            }
            else {
                finish();
            }
        }
    }

    /**
     * Logs the save event first, then creates or updates the item; the extent is used only for
     * updates.
     */
    private void updateCalendarItem(CalendarProvider.UpdateExtent extent) {

        // track save analytics
        boolean hasLocation = false;
        boolean hasNotes = false;
        if (mCalendarItem.getAppointmentDetails() != null) {
            hasLocation = !StringUtils.isNullOrEmpty(mCalendarItem.getAppointmentDetails().getLocation());
            hasNotes = !StringUtils.isNullOrEmpty(mCalendarItem.getAppointmentDetails().getNotes());
        }

        if (mCalendarItem.isBirthday()) {
            // An unknown year is stored as -1, so hasYear is "false" for it.
            boolean hasYear = mCalendarItem.getBirthdayDetails().getBirthYear() > 0;
            AnalyticsUtils.trackEvent(this, "Cal Save Birthday", new String[] { "Context",
                    "New Birthday", "Has Year", "Reminders", "Reminders Changed" }, new String[] {
                    AnalyticsUtils.makeCreationContext(getIntent().getStringExtra(EXTRA_CREATION_CONTEXT)),
                    String.valueOf(mInsert), String.valueOf(hasYear),
                    String.valueOf(mCalendarItem.getRemindersMinutesBeforeNotSent().length),
                    String.valueOf(mRemindersEdited) });
        } else {
            AnalyticsUtils.trackEvent(this, "Cal Save Appt", new String[] {
                    "Context", "New Appointment", "Has Recurring", "Reminders", "Has Location", "Has Notes",
                    "Reminders Changed" }, new String[] {
                    AnalyticsUtils.makeCreationContext(getIntent().getStringExtra(EXTRA_CREATION_CONTEXT)),
                    String.valueOf(mInsert), String.valueOf(mCalendarItem.isRecurring()),
                    String.valueOf(mCalendarItem.getRemindersMinutesBeforeNotSent().length),
                    String.valueOf(hasLocation), String.valueOf(hasNotes), String.valueOf(mRemindersEdited) });
        }

        // New items are created and existing ones updated with mSelectedDay and the extent, which
        // is null for non-recurring items.
        if (mInsert) {
            switch (mFromView) {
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
            switch (mFromView) {
            case BIRTHDAYS_CAL_VIEW:
                CalendarProvider.getInstance(this).updateCalendarItem(mCalendarItem, mSelectedDay, extent,
                        CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
                break;
            default:
                CalendarProvider.getInstance(this).updateCalendarItem(mCalendarItem, mSelectedDay, extent,
                        CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
                break;
            }
        }

    }

    /**
     * Picks one of three sources: saved or simulated state, an existing item whose id is in the
     * extras, or a new item. It then applies the shared screen setup, or finishes when no item
     * exists.
     */
    private void setupData(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        if (savedInstanceState != null) {
            // Rebuilt from the saved JSON; when the changed flag is set, markChanged and
            // updateConfirmState enable Confirm again.
            mCalendarItem = new CalendarItem(savedInstanceState.getString(KEY_APPOINTMENT_JSON));
            if(savedInstanceState.getBoolean(KEY_APPOINTMENT_FIELD_CHANGED))
            {
                mCalendarItem.markChanged();
                updateConfirmState();
            }
            mInsert = savedInstanceState.getBoolean(KEY_IS_INSERT);
            mFromView =
                    ViewCalendarItemList.SelectedCalViewEnum.getFromOrdinal(savedInstanceState
                            .getInt("mSelectedCalView"));
            mFilterMemberId = savedInstanceState.getString("filterMemberId");
            mRecurrenceEdited = savedInstanceState.getBoolean(KEY_RECURRENCE_EDITED);
            mRemindersEdited = savedInstanceState.getBoolean(KEY_REMINDERS_EDITED);

            // getLong returns 0 for a missing key, so 0 means no selected day.
            long millis = savedInstanceState.getLong(KEY_SELECTED_DAY);
            if (millis > 0) {
                mSelectedDay = new Date(millis);
            }
        } else if (extras != null && extras.getString(CalendarItem.class.getName()) != null) {
            // load the existing item for the given id and day
            String apptId = extras.getString(CalendarItem.class.getName());
            // The Day extra is cast to Date; a different type would throw here.
            mSelectedDay = (Date)extras.get(Day.class.getName());
            mFromView =
                    ViewCalendarItemList.SelectedCalViewEnum.getFromOrdinal(extras.getInt("mSelectedCalView"));
            mFilterMemberId = extras.getString("filterMemberId");

            CalendarItem temp;
            if (ViewCalendarItemList.SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mFromView)) {
                temp =
                        CalendarProvider.getInstance(getActivity()).getCalendarItem(apptId, mSelectedDay,
                                CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
            } else {
                temp =
                        CalendarProvider.getInstance(getActivity()).getCalendarItem(apptId, mSelectedDay,
                                CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
            }

            if (temp != null) {
                // Edits go to a new CalendarItem built from temp's JSON rather than to temp
                // itself.
                mCalendarItem = new CalendarItem(temp.getJSONString());
                // remember which day was selected
                mCalendarItem.setSelectedDate(mSelectedDay);

            }
            // If the provider returned null, mCalendarItem stays null and the check below finishes
            // the activity.
            mInsert = false;
        } else {
            // A new item defaults to today and an appointment; extras can change the day and the
            // type. Without extras mFromView keeps its null start value.
            Date newDate = DateUtils.getToday();
            CalendarItem.CalendarItemType newType = CalendarItem.CalendarItemType.CALENDAR_TYPE_APPOINTMENT;
            if (extras != null) {
                mFromView =
                        ViewCalendarItemList.SelectedCalViewEnum.getFromOrdinal(extras
                                .getInt("mSelectedCalView"));
                mFilterMemberId = extras.getString("filterMemberId");
                Object newDateObject = extras.get(Day.class.getName());
                if (newDateObject != null) {
                    newDate = (Date)newDateObject;
                }
                Object newTypeObject = extras.get("itemType");
                if (newTypeObject != null) {
                    newType = CalendarItem.CalendarItemType.getFromString((String)newTypeObject);
                }
            }

            mCalendarItem = new CalendarItem(newDate, newType);
            mInsert = true;
        }

        // finish only schedules the close; onCreate continues, and its null check skips
        // clearChanged.
        if (mCalendarItem == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // Delete is offered only for items that already exist.
            if (!mInsert)
                this.findViewById(R.id.delete).setVisibility(View.VISIBLE);

            boolean isBDay = this.mCalendarItem.isBirthday();

            if (isBDay == true) {
                BirthdayDetails birthDetails = this.mCalendarItem.getBirthdayDetails();
                mPageLayout.setTitle(mInsert ? this.getString(R.string.header_new_birthday) : this
                        .getString(R.string.header_edit_birthday));

                // A birthday that is not all-day is turned into one: start and end at 0:00 and a
                // span of one day.
                if (!this.mCalendarItem.isAllDay()) {
                    // birthdays are all day: set the item to an all day birthday
                    Time midnight = new Time(0, 0);
                    mCalendarItem.setStartTime(midnight);
                    mCalendarItem.setEndTime(midnight);
                    mCalendarItem.setDateSpan(1);
                }
                // an unknown birth year is stored as 1904
                if (birthDetails == null || birthDetails.getBirthYear() == -1) {
                    // Applies when the details are missing or the year is -1; the year is replaced
                    // by 1904 and the month and day are kept.
                    Date startDay = this.mCalendarItem.getStartDay();
                    startDay = DateUtils.setYear(startDay, 1904);
                    mCalendarItem.setStartDay(startDay, true);
                }
            } else {
                mPageLayout.setTitle(mInsert ? this.getString(R.string.header_new_appointment) : this
                        .getString(R.string.header_edit_appointment));
            }
            // Large screens also show the same new or edit title in the pane header.
            if (mPageLayout.isLargeScreenDevice()) {
                View header = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);
                TextView name = (TextView)header.findViewById(R.id.edit_header);
                if (name != null) {
                    if (isBDay == true) {
                        name.setText(mInsert ? R.string.header_new_birthday : R.string.header_edit_birthday);
                    }
                    else {
                        name.setText(mInsert ? R.string.header_new_appointment : R.string.header_edit_appointment);
                    }
                }
            }

            // Read once here; saveCalendarItem uses this value, not the item's current state.
            mIsRecurring = this.mCalendarItem.isRecurring();

            // Editors are built only when an item was loaded.
            setupDialogs();
        }

    }

    /**
     * Order matters: mDialogs is reset, setupTextFields adds the text editors first, and each
     * editor gets mDialogs.size() as its index. For an appointment that gives subject 0, notes 1,
     * attendees 2, reminders 3, recurrence 4, from/to 5, starts/ends 6 and happens 7; for a
     * birthday, age 0, name 1, notes 2, attendees 3 and reminders 4.
     */
    private void setupDialogs() {
        mDialogs = new ArrayList<>();
        this.setupTextFields();
        boolean isBDay = false;
        if (mCalendarItem != null) {
            isBDay = mCalendarItem.isBirthday();
        }

        final EditAttendeesDialog attendeesDialog;
        if (isBDay == true) {
            attendeesDialog = new EditAttendeesDialog(this, mDialogs.size(), mScrollView,
                    (RelativeLayout) this.findViewById(R.id.birthday_attendees_row), mCalendarItem);
        } else {
            attendeesDialog = new EditAttendeesDialog(this, mDialogs.size(), mScrollView,
                    (RelativeLayout)this.findViewById(R.id.attendees_row), mCalendarItem);
        }
        mDialogs.add(attendeesDialog);

        mEditReminderDialog =
                new EditReminderDialog(this, mDialogs.size(), mScrollView, (RelativeLayout)this
                        .findViewById(R.id.reminder_wrapper), mCalendarItem);
        mDialogs.add(mEditReminderDialog);
        // A new list for each build, so only the reminder editor built now gets clear-all events.
        mClearAllRemindersListeners = new ArrayList<ClearAllRemindersListener>(1);
        this.addClearAllRemindersListener(mEditReminderDialog);

        // The recurrence and time editors exist only for appointments; setupTextFields hides their
        // rows for birthdays.
        if (isBDay == false) {
            EditRecurrenceDialog recurrenceDialog =
                    new EditRecurrenceDialog(this, mDialogs.size(), mScrollView, (RelativeLayout)this
                            .findViewById(R.id.recurrence_wrapper), mCalendarItem);
            mDialogs.add(recurrenceDialog);

            EditFromToDialog fromToDialog =
                    new EditFromToDialog(this, mDialogs.size(), mScrollView, (RelativeLayout)this
                            .findViewById(R.id.from_to_wrapper), mCalendarItem);
            mDialogs.add(fromToDialog);

            EditStartsEndsDialog startsEndsDialog =
                    new EditStartsEndsDialog(this, mDialogs.size(), mScrollView, (RelativeLayout)this
                            .findViewById(R.id.starts_ends_wrapper), mCalendarItem);
            mDialogs.add(startsEndsDialog);

            EditHappensDialog happensDialog =
                    new EditHappensDialog(this, mDialogs.size(), mScrollView, (RelativeLayout)this
                            .findViewById(R.id.happens_wrapper), mCalendarItem);
            mDialogs.add(happensDialog);

            // Tell recurrence dialog about possible listeners for repeats toggled
            recurrenceDialog.addOnRepeatsCheckedListener(fromToDialog);
            recurrenceDialog.addOnRepeatsCheckedListener(startsEndsDialog);
            recurrenceDialog.addOnRepeatsCheckedListener(happensDialog);
            recurrenceDialog.addOnRecurrenceEditListener(this);
            recurrenceDialog.addOnRecurrenceEditListener(happensDialog);

            // Tell from/to and starts/ends about start/end date updates
            fromToDialog.addStartChangedListener(mEditReminderDialog);
            fromToDialog.addStartChangedListener(recurrenceDialog);
            fromToDialog.addStartChangedListener(startsEndsDialog);
            recurrenceDialog.addStartChangedListener(fromToDialog);
            recurrenceDialog.addStartChangedListener(startsEndsDialog);
            startsEndsDialog.addStartChangedListener(fromToDialog);
            startsEndsDialog.addStartChangedListener(recurrenceDialog);

            // Tell happens dialog which day was selected
            happensDialog.setupSelectedDay(mSelectedDay);

            // Editing mode only applies to existing items, not inserts.
            fromToDialog.setEditing(!mInsert);

            // Same value as the from/to editor: editing only for existing items.
            startsEndsDialog.setEditing(mInsert ? false : true);
        }
        // Attendee changes are passed to the reminder editor.
        attendeesDialog.addAttendeesChangedListener(mEditReminderDialog);

        mEditReminderDialog.addRemindersSetListener(this);

        // If the item already has reminders selected, the upsell is shown at once, still subject
        // to the household and purchase checks.
        if (mEditReminderDialog.isAnyOptionsSelected()) {
            showRemindersUpsell();
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        switch (id) {
            // For dialog id 114 the OK handler is set again on each showing; it marks the reminder
            // alert accepted and opens the reminder editor on its row.
            case 114:
                CoziAlertDialog d = (CoziAlertDialog)dialog;

                d.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {

                    public void onButtonClick() {
                        mEditReminderDialog.setAlertAccepted();
                        mEditReminderDialog.performShow(findViewById(R.id.reminder_wrapper));
                    }
                });
                break;
            case DIALOG_EDIT_BIRTHDAY_DATE:
                // Uses the same year rule as onCreateDialog; needed because the slider is built
                // once, while the item's date and birth year can change between showings.
                Calendar cal = Calendar.getInstance();
                cal.setTime(this.mCalendarItem.getStartDay());
                int pickerYear = this.mCalendarItem.getBirthdayDetails().getBirthYear();
                boolean birthYearUnknown = false;
                if (pickerYear < 0) {
                    pickerYear = DateUtils.getThisYear(); // Default to the current year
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
     * Builds the text editors by reflection: each EditTextDialog gets a target object and a list
     * of setter methods, and setText indexes follow that list, so for the subject row 0 is the
     * description and 1 is the location.
     */
    private void setupTextFields() {
        Class<? extends CalendarItem> itemClass = this.mCalendarItem.getClass();

        boolean isBDay = false;
        if (mCalendarItem != null) {
            isBDay = mCalendarItem.isBirthday();
        }

        try {

            AppointmentDetails apptDetails = this.mCalendarItem.getAppointmentDetails();
            BirthdayDetails birthDetails = null;
            if (isBDay == true) {
                birthDetails = this.mCalendarItem.getBirthdayDetails();
            }

            // For birthdays, the subject, time and recurrence rows and the normal attendees row
            // are hidden, and the name, birth year and birthday attendees rows are shown.
            if (isBDay == true && birthDetails != null) {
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

                List<java.lang.reflect.Method> ageMethods = new ArrayList<java.lang.reflect.Method>();
                // getMethod finds public methods, including inherited ones, on the details
                // object's runtime class.
                ageMethods.add(birthDetails.getClass().getMethod("setCurrentAge", new Class[] {
                        String.class

                }));

                mEditAgeDialog =
                        new EditTextDialog(this, mDialogs.size(), R.layout.edit_calendaritem_age,
                                mScrollView,
                                (RelativeLayout) this.findViewById(R.id.birthyear_wrapper), birthDetails,
                                ageMethods);
                mDialogs.add(mEditAgeDialog);

                // Must come after mEditAgeDialog is set, because updateAgeAndBirthYear writes into
                // it.
                updateAgeAndBirthYear(birthDetails);

                findViewById(R.id.view_birthdate).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        doDialogShow(DIALOG_EDIT_BIRTHDAY_DATE);
                    }
                });

                mEditBratDialog =
                        new EditBirthdayBratDialog(this, mDialogs.size(), mScrollView,
                                (RelativeLayout)this.findViewById(R.id.birthday_brat_wrapper),
                                this.mCalendarItem.getBirthdayDetails());
                mDialogs.add(mEditBratDialog);

                // Must come after mEditBratDialog is set, because updateNameDisplay calls it.
                updateNameDisplay(birthDetails);
                findViewById(R.id.birthday_brat_wrapper).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        doDialogShow(DIALOG_EDIT_BIRTHDAY_NAME);
                    }
                });

            }
            else {
                List<java.lang.reflect.Method> subLocMethods = new ArrayList<java.lang.reflect.Method>();
                // getDeclaredMethod looks only at methods declared on the item's exact runtime
                // class, so a subclass that does not declare these setters raises
                // NoSuchMethodException.
                subLocMethods.add(itemClass.getDeclaredMethod("setDescription", new Class[] {
                        String.class

                }));
                subLocMethods.add(itemClass.getDeclaredMethod("setLocation", new Class[] {
                        String.class

                }));

                EditTextDialog subjectLocation =
                        new EditTextDialog(this, mDialogs.size(), R.layout.edit_calendaritem_subject_location,
                                                    mScrollView,
                                (RelativeLayout) this.findViewById(R.id.subject_location), mCalendarItem,
                                subLocMethods);
                mDialogs.add(subjectLocation);

                subjectLocation.setText(0, this.mCalendarItem.getDescription());
                subjectLocation.setText(1, apptDetails.getLocation());
            }

            // The notes editor is built for both item types, with the appointment details as its
            // target.
            List<java.lang.reflect.Method> notesMethods = new ArrayList<java.lang.reflect.Method>();
            notesMethods.add(apptDetails.getClass().getMethod("setNotes", new Class[] {
                    String.class

            }));

            EditTextDialog notesDialog =
                    new EditTextDialog(this, mDialogs.size(), R.layout.edit_calendaritem_notes, mScrollView,
                            (RelativeLayout) this.findViewById(R.id.notes), apptDetails, notesMethods);
            mDialogs.add(notesDialog);
            notesDialog.setText(0, apptDetails.getNotes());

        } catch (SecurityException e) {
            // A failed lookup is only logged; editors after the failing lookup in this block are
            // not built, for example no notes editor when setNotes is not found.
            LogUtils.log(LOG, "problem retrieving method", e);
        } catch (NoSuchMethodException e) {
            LogUtils.log(LOG, "problem retrieving method", e);
        }
        // Focus goes to the subject row only for appointments.
        if (!isBDay) {
            findViewById(R.id.subject_location).requestFocus();
        }
    }



    /** Updates the birth year and age on the UI. */
    public void updateAgeAndBirthYear(BirthdayDetails birthDetails) {
        // Needs mEditAgeDialog, which setupTextFields creates before the first call; the birthday
        // date row shows the formatted date.
        if (birthDetails != null) {
            String displayDate = birthDetails.getDisplayDate();
            String displayAge = birthDetails.getDisplayAge(getResources());

            mEditAgeDialog.setText(displayAge);

            TextView view = (TextView) this.findViewById(R.id.view_current_age);

            TextView tempTextView = (TextView) this.findViewById(R.id.view_birthdate);
            tempTextView.setText(displayDate);


        }
    }

    /**
     * Gives the name editor the household member id of the birthday person, or null when the
     * details have none.
     */
    public void updateNameDisplay(BirthdayDetails birthDetails) {
        if (birthDetails != null) {
            String memberID = birthDetails.getBirthdayHouseholdMemberID();
            if(memberID != null) {
                mEditBratDialog.setBirthdayBratId(memberID);
            }
            else {
                mEditBratDialog.setBirthdayBratId(null);
            }
        }
    }

    public void onClose() {
        // Called when an editor closes; the form scrolls back to the top.
        mScrollView.smoothScrollTo(0, 0);
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        return new ResourceState.CoziDataType[] {
                ResourceState.CoziDataType.CALENDAR_ITEM
        };
    }

    @Override
    public void dataUpdated() {
    }


    @Override
    public void checkForErrors() {
    }


    @Override
    protected void updateErrorDialogDismissed() {
    }

    /**
     * Sets mRecurrenceEdited so the next save of a recurring appointment goes FORWARD without the
     * extent question.
     */
    public void onRecurrenceEdit() {
        mRecurrenceEdited = true;
    }

    /**
     * After any editor closes, Confirm is refreshed; for birthdays the date, age and name rows are
     * also redrawn from the changed details.
     */
    public void onCloseEdit(EditDialog source) {
        this.updateConfirmState();
        if (this.mCalendarItem.isBirthday()) {
            BirthdayDetails birthDetails = this.mCalendarItem.getBirthdayDetails();
            this.updateAgeAndBirthYear(birthDetails);
            this.updateNameDisplay(birthDetails);
        }
    }

    /**
     * Confirm is enabled only while fieldChanged() is true; a layout without the button is
     * skipped.
     */
    private void updateConfirmState()
    {
        View confirm = findViewById(R.id.confirm);
        if(confirm != null)
        {
            confirm.setEnabled(fieldChanged());
        }
    }

    /**
     * True when the item or its appointment details report a change; false for a null item or when
     * the details are null and the item is unchanged.
     */
    private boolean fieldChanged() {
        return (this.mCalendarItem != null) &&
                (this.mCalendarItem.fieldChanged() ||
                        (this.mCalendarItem.getAppointmentDetails() != null && this.mCalendarItem.getAppointmentDetails().fieldChanged()));
    }

    @Override
    protected int[] getButtonsToCobrand() {
        // These toolbar buttons get the cobrand styling from the base activity.
        int[] buttonsToCobrand = { R.id.confirm, R.id.cancel, R.id.delete };
        return buttonsToCobrand;
    }

    @Override
    public boolean isEditActivity() {
        return true;
    }

    /**
     * Listeners are called in the order they were added.
     */
    private void notifyClearAllRemindersListeners() {
        for (ClearAllRemindersListener clearAllRemindersListener : mClearAllRemindersListeners ) {
            clearAllRemindersListener.onClearAllReminders();
        }
    }

    public void addClearAllRemindersListener(ClearAllRemindersListener listener) {
        mClearAllRemindersListeners.add(listener);
    }

    /**
     * Reminders set or unset mark them edited for analytics and show or hide the upsell.
     */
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

    /**
     * Fills the upsell text with the household's short brand name and sets the cobrand upgrade
     * image; visibility is left to show and hide.
     */
    private void setupRemindersUpsell() {
        CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
        TextView upsellView = (TextView) findViewById(R.id.view_reminder_upsell);
        String message = getString(R.string.reminder_upsell_text, cobrandProvider.getBrandNameShort(mHousehold));
        upsellView.setText(message);

        ImageView upsellImageView = ((ImageView) findViewById(R.id.reminder_upgrade));
        int resourceId = cobrandProvider.getCobrandRemindersUpgradeResource();
        upsellImageView.setImageResource(resourceId);
    }

    private void showRemindersUpsell() {
            // Shown only for an upsell household with no purchase pending.
            if (mHousehold.isUpsell() &&
                    !SubscriptionProvider.getInstance(this).isPurchasePending()) {
            findViewById(R.id.reminder_upsell_wrapper).setVisibility(View.VISIBLE);
        }
    }

    private void hideRemindersUpsell() {
        findViewById(R.id.reminder_upsell_wrapper).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hide the upsell while a purchase is pending.
        if (mHousehold.isUpsell() && SubscriptionProvider.getInstance(this).isPurchasePending()) {
            hideRemindersUpsell();
        }
        updateMaximumNumberReminders();
    }

    private void updateMaximumNumberReminders() {
        int mMaximumNumberReminders = this.mMaximumNumberReminders;
        int newMax;

        // Three reminders are allowed when the household has the feature or a purchase is pending,
        // otherwise one.
        if (mHousehold.isMultipleRemindersFeatureAllowed() ||
                SubscriptionProvider.getInstance(this).isPurchasePending()) {
            newMax = 3;
        } else {
            newMax = 1;
        }

        // Only a real change is stored and passed to the reminder editor; before the editor exists
        // only the field is updated.
        if (newMax != this.mMaximumNumberReminders) {
            this.mMaximumNumberReminders = newMax;
            if (mEditReminderDialog != null) {
                mEditReminderDialog.updateNumberOfRemindersShowing();
            }
        }
    }

    /**
     * Current limit, 1 or 3, kept up to date by updateMaximumNumberReminders.
     */
    public int getMaximumNumberReminders() {
        return mMaximumNumberReminders;
    }
}
