/*
 * Edits a single calendar item, either an appointment or a birthday, and creates a new one when no
 * existing item is named in the launch intent. onCreate hands control to setupData, which
 * restores, loads or builds mCalendarItem, sets the titles and then calls setupDialogs.
 * setupDialogs builds inline edit panels that all write into that same item and wires their change
 * listeners to one another. Panels report back through onCloseEdit, onRecurrenceEdit and the
 * reminder callbacks, which refresh the confirm button, the birthday labels and the upsell. Saving
 * validates the subject, chooses an update extent for recurring items, writes through
 * CalendarProvider and returns an Intent aimed at ViewCalendarItem; recreation is survived by
 * storing the item as JSON.
 */
package com.cyrazo.androidtmobile.activity;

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

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.data.CalendarProvider;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.data.HouseholdProvider;
import com.cyrazo.androidtmobile.data.SubscriptionProvider;
import com.cyrazo.androidtmobile.model.AppointmentDetails;
import com.cyrazo.androidtmobile.model.BirthdayDetails;
import com.cyrazo.androidtmobile.model.CalendarItem;
import com.cyrazo.androidtmobile.model.Day;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.AnalyticsUtils;
import com.cyrazo.androidtmobile.util.DateUtils;
import com.cyrazo.androidtmobile.util.IOUtils;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.PreferencesUtils;
import com.cyrazo.androidtmobile.util.StringUtils;
import com.cyrazo.androidtmobile.util.Time;
import com.cyrazo.androidtmobile.widget.CoziAlertDialog;
import com.cyrazo.androidtmobile.widget.EditAttendeesDialog;
import com.cyrazo.androidtmobile.widget.EditBirthdayBratDialog;
import com.cyrazo.androidtmobile.widget.EditDialog;
import com.cyrazo.androidtmobile.widget.EditFromToDialog;
import com.cyrazo.androidtmobile.widget.EditHappensDialog;
import com.cyrazo.androidtmobile.widget.EditRecurrenceDialog;
import com.cyrazo.androidtmobile.widget.EditReminderDialog;
import com.cyrazo.androidtmobile.widget.EditStartsEndsDialog;
import com.cyrazo.androidtmobile.widget.EditTextDialog;
import com.cyrazo.androidtmobile.widget.RemindersSetListener;
import com.googlecode.melvono.widgets.DateSlider.CoziDateSlider;
import com.googlecode.melvono.widgets.DateSlider.DateSlider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as the listener for its own panels' recurrence edits, panel closes and reminder set or
 * unset events, and for the delete confirmation dialog.
 */
public class EditCalendarItem extends CoziBaseActivity implements EditRecurrenceDialog.OnRecurrenceEditListener, EditDialog.OnCloseEditListener, ActivityUtils.DeleteConfirmationListener, RemindersSetListener {

    /**
     * Read only when save analytics are sent, where it is passed through
     * AnalyticsUtils.makeCreationContext.
     */
    public static final String EXTRA_CREATION_CONTEXT = "ExtraCreationContext";

    /**
     * Implemented by panels that must reset their reminders when the user confirms
     * DIALOG_CLEAR_ALL_REMINDERS; setupDialogs registers the reminder panel.
     */
    public interface ClearAllRemindersListener {
        void onClearAllReminders();
    }

    /**
     * Request code for the settings screen started from onCreate; onActivityResult rebuilds the
     * panels when that screen returns.
     */
    private static final int ACTIVITY_SETTINGS = 4;

    private static final String LOG = "activity";
    /**
     * Bundle keys for saved state. The field-changed flag is kept separately so setupData can call
     * markChanged on the item rebuilt from JSON.
     */
    private static final String KEY_APPOINTMENT_JSON = "appointmentJson";
    private static final String KEY_APPOINTMENT_FIELD_CHANGED = "appointmentFieldChanged";
    private static final String KEY_IS_INSERT = "isInsert";
    private static final String KEY_SELECTED_DAY = "keySelectedDay";
    private static final String KEY_RECURRENCE_EDITED = "recurrenceEdited";
    private static final String KEY_REMINDERS_EDITED = "remindersEdited";

    /**
     * Dialog ids passed to doDialogShow and built in onCreateDialog.
     */
    private static final int DIALOG_SAVE_RECURRING = 200;
    private static final int DIALOG_CONFIRM_CANCEL = 201;
    private static final int DIALOG_NO_DESCRIPTION = 202;

    /**
     * Shown to confirm clearing reminders; its OK button notifies every registered
     * ClearAllRemindersListener.
     */
    public static final int DIALOG_CLEAR_ALL_REMINDERS = 203;
    private static final int DIALOG_DEVICE_NOTIFICATIONS_PROMPT_SIGNUP_SECONDARY = 204;

    private static final int DIALOG_EDIT_BIRTHDAY_DATE = 205;
    private static final int DIALOG_EDIT_BIRTHDAY_NAME = 206;
    private static final int DIALOG_NO_BIRTHDAY_NAME = 207;

    /**
     * When this extra is non-empty and there is no saved state, onCreate treats its JSON like
     * saved state for a new item that already counts as changed.
     */
    public static final String EXTRA_INITIAL_JSON = "extraInitialJson";

    /**
     * The single working item that every panel edits in place. It stays null only when the item to
     * edit cannot be loaded, and then the activity finishes.
     */
    private CalendarItem mCalendarItem;
    /**
     * The list view the editor was opened from. It selects the birthdays API or the all-items API
     * for load, save and delete, and it must be set by setupData before onSaveInstanceState or
     * saveCalendarItem call ordinal() on it.
     */
    private ViewCalendarItemList.SelectedCalViewEnum mFromView = null;
    /**
     * Member filter of the calling list, handed back in the result intent.
     */
    private String mFilterMemberId = null;

    /**
     * True when creating. It decides create versus update, whether Delete is shown, and which
     * titles appear.
     */
    private boolean mInsert;
    /**
     * Captured once in setupData from the loaded item, so turning recurrence on or off during
     * editing does not change which save path saveCalendarItem takes.
     */
    private boolean mIsRecurring = false;
    /**
     * Set by onRecurrenceEdit. When true, a recurring appointment saves with FORWARD without
     * asking which occurrences to change.
     */
    private boolean mRecurrenceEdited = false;

    /**
     * Set by either reminder callback; reported in the save analytics.
     */
    private boolean mRemindersEdited = false;

    /**
     * Panels kept in fields so callbacks and dialog handlers can refresh them after setup.
     */
    private EditReminderDialog mEditReminderDialog = null;
    private EditTextDialog mEditAgeDialog = null;
    private EditBirthdayBratDialog mEditBratDialog = null;

    /**
     * Created once in onCreateDialog for DIALOG_EDIT_BIRTHDAY_DATE and reset in onPrepareDialog
     * before every showing.
     */
    private CoziDateSlider mBirthdaySlider = null;

    private ScrollView mScrollView;
    /**
     * The occurrence day the item was opened on. It is passed to the provider when loading and
     * updating, and it stays null for new items.
     */
    private Date mSelectedDay;
    private Household mHousehold;
    /**
     * Recreated on every setupDialogs call, so a rebuild drops listeners from panels that no
     * longer exist.
     */
    private List<ClearAllRemindersListener> mClearAllRemindersListeners;

    /**
     * Either 3 or 1, computed by updateMaximumNumberReminders; the reminder panel reads it through
     * getMaximumNumberReminders.
     */
    private int mMaximumNumberReminders;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts at 3, so the first updateMaximumNumberReminders call stores 1 when the lower
        // limit applies. mEditReminderDialog is still null then, so no panel refresh is attempted.
        mMaximumNumberReminders = 3;
        mHousehold = HouseholdProvider.getInstance(this).getHousehold();
        // In a one-member household the settings screen opens on at most two launches, counted in
        // IUE_COUNT: a count of 0 opens it and stores 1, 1 opens it and stores 2, and 2 skips it.
        if (mHousehold != null && mHousehold.getMembers(false).size() == 1) {
            final int displayCount = PreferencesUtils.getInt(this, PreferencesUtils.CoziPreference.IUE_COUNT, 0);
            if (displayCount < 2) {
                PreferencesUtils.putInt(this, PreferencesUtils.CoziPreference.IUE_COUNT, displayCount + 1);
                final Intent i = new Intent(this, SettingsMain.class);
                i.putExtra("fullSettings", false);
                startActivityForResult(i, ACTIVITY_SETTINGS);
            }
        }

        // Views are set up before any item exists, so the updateConfirmState call inside
        // setupViews sees a null item, fieldChanged returns false, and confirm starts disabled.
        setupViews();
        updateMaximumNumberReminders();

        // Builds a bundle shaped like saved state from the initial JSON, marked as changed and as
        // an insert, so setupData takes its restore path and the item counts as edited.
        Bundle icicle = savedInstanceState;
        if (icicle == null) {
            if (!StringUtils.isNullOrEmpty(getIntent().getStringExtra(EXTRA_INITIAL_JSON))) {
                icicle = new Bundle();
                icicle.putString(KEY_APPOINTMENT_JSON, getIntent().getStringExtra(EXTRA_INITIAL_JSON));
                icicle.putBoolean(KEY_APPOINTMENT_FIELD_CHANGED, true);
                icicle.putBoolean(KEY_IS_INSERT, true);
            }
        }

        // setupData fills the item and builds the panels, and it may finish the activity when
        // nothing could be loaded.
        setupData(icicle);

        // Clears the change flags that setup itself caused, such as the birthday midnight times or
        // the placeholder year, so Cancel does not ask to discard them. A restored bundle that
        // says fields changed keeps them.
        if (mCalendarItem != null && (icicle == null || !icicle.getBoolean(KEY_APPOINTMENT_FIELD_CHANGED))) {
            mCalendarItem.clearChanged();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The settings screen may have changed household data, so the panels are rebuilt from the
        // current item.
        if (requestCode == ACTIVITY_SETTINGS) {
            setupDialogs();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The dirty flag is computed before serialising, because setupData re-marks the rebuilt
        // item only when this flag is true.
        outState.putBoolean(KEY_APPOINTMENT_FIELD_CHANGED, fieldChanged());
        outState.putString(KEY_APPOINTMENT_JSON, mCalendarItem.getJSONString());
        outState.putBoolean(KEY_IS_INSERT, mInsert);
        outState.putInt("mSelectedCalView", mFromView.ordinal());
        outState.putString("filterMemberId", mFilterMemberId);
        outState.putBoolean(KEY_RECURRENCE_EDITED, mRecurrenceEdited);
        outState.putBoolean(KEY_REMINDERS_EDITED, mRemindersEdited);

        // The day is stored only when known; setupData treats a missing key, which reads back as
        // 0, as no day.
        if (mSelectedDay != null) {
            outState.putLong(KEY_SELECTED_DAY, mSelectedDay.getTime());
        }
    }

    /**
     * Lets anonymous handlers pass the activity to helpers such as IOUtils.isConnected.
     */
    public CoziBaseActivity getActivity() {
        return this;
    }

    private void setupViews() {
        setContentView(R.layout.edit_calendaritem, R.layout.edit_calendaritem_content, R.layout.save_cancel_toolbar);
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        // Fills the upsell text and image now; whether the upsell is visible is decided later by
        // showRemindersUpsell and hideRemindersUpsell.
        setupRemindersUpsell();

        updateConfirmState();
        setupTitleBar();

    }

    /**
     * Birthdays require a non-blank name and appointments a non-blank description. Whitespace
     * counts as blank: a subject of "  " trims to length 0 and shows the matching warning instead
     * of saving.
     */
    public void buttonConfirm(final View v) {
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
     * Asks for confirmation only when there are unsaved changes; otherwise it returns
     * RESULT_CANCELED at once. The back button is routed here too.
     */
    public void buttonCancel(final View v) {
        if (fieldChanged()) {
            doDialogShow(DIALOG_CONFIRM_CANCEL);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    public void buttonDelete(final View v) {
        deleteCalendarItem();
    }

    /**
     * The dialog from ActivityUtils is given this activity as its listener and calls
     * deleteConfirmed when the user confirms; the API is chosen the same way as for saves.
     */
    private void deleteCalendarItem() {
        final Dialog deleteDialog;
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

    /**
     * Returns RESULT_OK with no data intent, unlike a save, which attaches the day and view
     * extras.
     */
    @Override
    public void deleteConfirmed() {
        AnalyticsUtils.trackEventWithCreationContext(this, "Cal Delete Appt", "Edit Appointment");

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        buttonCancel(null);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            // Asks which occurrences of a recurring item to change. OK changes only the selected
            // day, and Cancel changes this and later occurrences.
            case DIALOG_SAVE_RECURRING:
                final CoziAlertDialog alertDialog = new CoziAlertDialog(this, true);
                dialog = alertDialog;
                alertDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        // Saving a single day needs a network connection. Offline, the OK button
                        // only shows the error dialog and saves nothing.
                        if (!IOUtils.isConnected(getActivity())) {
                            // not-connected error dialog
                            EditCalendarItem.this.showDialog(102);
                        } else {
                            saveCalendarItem(CalendarProvider.UpdateExtent.DAY);
                        }

                    }
                });
                alertDialog.setCancelHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        // A birthday always updates the whole series, matching the rule in
                        // saveCalendarItem.
                        if (EditCalendarItem.this.mCalendarItem.isBirthday()) {
                            saveCalendarItem(CalendarProvider.UpdateExtent.ALL);
                        } else {
                            saveCalendarItem(CalendarProvider.UpdateExtent.FORWARD);
                        }
                    }
                });
                alertDialog.setTitle(R.string.message_pick_an_option);
                alertDialog.setOkButtonText(R.string.button_confirm_day);
                alertDialog.setCancelButtonText(R.string.button_confirm_forward);
                break;

            case DIALOG_CONFIRM_CANCEL:
                final CoziAlertDialog cancelDialog = new CoziAlertDialog(this, true);
                cancelDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                // The title matches the item type; the No button only closes the dialog, leaving
                // the editor open.
                if (mCalendarItem.isBirthday()) {
                    cancelDialog.setTitle(R.string.message_discard_birthday_changes);
                } else {
                    cancelDialog.setTitle(R.string.message_discard_appointment_changes);
                }
                cancelDialog.setOkButtonText(R.string.button_yes);
                cancelDialog.setCancelButtonText(R.string.button_no);
                dialog = cancelDialog;
                break;

            case DIALOG_NO_DESCRIPTION:
                final CoziAlertDialog noDescriptionDialog = new CoziAlertDialog(this);
                noDescriptionDialog.setTitle(R.string.header_no_description);
                noDescriptionDialog.setMessage(R.string.message_enter_description);
                dialog = noDescriptionDialog;
                break;

            case DIALOG_CLEAR_ALL_REMINDERS:
                final CoziAlertDialog clearAllRemindersDialog = new CoziAlertDialog(this, true);
                // Only OK notifies the listeners; the No button leaves the reminders as they are.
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

            // Offers device notifications after a save. Every way out finishes the editor: Not
            // now, the back key, and OK, which also opens the device notification settings with
            // turning them on as the default.
            case DIALOG_DEVICE_NOTIFICATIONS_PROMPT_SIGNUP_SECONDARY: {
                final CoziAlertDialog signupDialog = new CoziAlertDialog(this, true, true);
                signupDialog.setCancelButtonText(R.string.button_not_now);
                signupDialog.setCancelHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        finish();
                    }
                });
                signupDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(final DialogInterface dialogInterface, final int keyCode, final KeyEvent keyEvent) {
                        boolean handled = false;
                        // Without this the back key would close only the prompt and leave the
                        // editor, whose result is already set, on screen.
                        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            finish();
                            handled = true;
                        }
                        return handled;
                    }
                });

                signupDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        // finish() does not stop this method, so the settings screen still starts
                        // and the result set by saveCalendarItem is kept.
                        finish();

                        final Intent intent = new Intent(EditCalendarItem.this, SettingsEditDeviceNotifications.class);
                        intent.putExtra("EXTRA_TURN_ON_BY_DEFAULT", true);
                        AnalyticsUtils.trackEventWithCreationContext(EditCalendarItem.this, "ODN View", "Reminder ODN Prompt");
                        startActivity(intent);
                    }
                });

                signupDialog.setTitle(R.string.dialog_signup_for_device_notifications_title);
                signupDialog.setMessage(getString(R.string.dialog_signup_for_device_notifications_body, CobrandProvider.getInstance(this).getAppNameShort()));
                // The flag is written when the dialog is built rather than when it is answered, so
                // saveCalendarItem never offers this prompt again.
                PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_SHOWED_SECONDARY_PROMPT, true);
                AnalyticsUtils.trackEvent(this, "ODN Prompt", new String[] { "Alert Type" }, new String[] { "Reminder ODN Prompt" });

                dialog = signupDialog;
            }
            break;

            case DIALOG_EDIT_BIRTHDAY_DATE: {
                // Stores the picked date on the item and the picked year as the birth year, then
                // refreshes the confirm button and the date and age labels.
                final DateSlider.OnDateSetListener mDateSetListener = new DateSlider.OnDateSetListener() {
                    @Override
                    public void onDateSet(final DateSlider view, final Calendar selectedDate) {
                        Date newCalItemDate = selectedDate.getTime();
                        BirthdayDetails birthDetails = EditCalendarItem.this.mCalendarItem.getBirthdayDetails();

                        int newBirthYear = selectedDate.get(Calendar.YEAR);
                        // Years after next year are read as an unknown birth year: with this year
                        // as Y, a picked Y+1 is kept, while anything later stores -1.
                        if (newBirthYear > DateUtils.getThisYear() + 1) {
                            // Birth year unknown: store -1 and move the date to the placeholder year 1904
                            newBirthYear = -1;
                            selectedDate.set(Calendar.YEAR, 1904);
                            newCalItemDate = selectedDate.getTime();
                        }

                        // Set the Member's Birth Year
                        birthDetails.setBirthYear(newBirthYear);

                        // Set the CalendarItem date to the new date
                        EditCalendarItem.this.mCalendarItem.setStartDay(newCalItemDate);

                        // Now update the display
                        updateConfirmState();
                        updateAgeAndBirthYear(birthDetails);
                    }
                };

                final Calendar cal = Calendar.getInstance();
                cal.setTime(mCalendarItem.getStartDay());

                // A negative birth year, such as the -1 used for unknown, opens the picker on this
                // year with its year-unknown flag set.
                int pickerYear = mCalendarItem.getBirthdayDetails().getBirthYear();
                final Calendar maxTime = Calendar.getInstance();
                final Calendar minTime = Calendar.getInstance();
                // Calendar months are zero-based, so the range runs from 1 January 1900 to 31
                // December of next year.
                minTime.set(1900, 0, 1);
                maxTime.set(maxTime.get(Calendar.YEAR) + 1, 11, 31);
                boolean birthYearUnknown = false;
                if (pickerYear < 0) {
                    pickerYear = DateUtils.getThisYear();
                    birthYearUnknown = true;
                }

                cal.set(Calendar.YEAR, pickerYear);

                mBirthdaySlider = new CoziDateSlider(this, mDateSetListener, cal, minTime, maxTime, true, birthYearUnknown);
                dialog = mBirthdaySlider;
            }
            break;

            case DIALOG_EDIT_BIRTHDAY_NAME:
                // The name panel built in setupTextFields serves as this dialog.
                dialog = mEditBratDialog;
                break;

            case DIALOG_NO_BIRTHDAY_NAME:
                final CoziAlertDialog noNameDialog = new CoziAlertDialog(this);
                noNameDialog.setTitle(R.string.header_no_birthday_name);
                noNameDialog.setMessage(R.string.message_enter_birthday_name);
                dialog = noNameDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Chooses the update extent. A non-recurring item passes null, a recurring birthday passes
     * ALL, a recurring appointment whose recurrence was edited passes FORWARD, and any other
     * recurring appointment asks with DIALOG_SAVE_RECURRING.
     */
    private void saveCalendarItem() {
        if (mIsRecurring) {
            if (mCalendarItem.isBirthday()) {
                saveCalendarItem(CalendarProvider.UpdateExtent.ALL);
            } else if (mRecurrenceEdited) {
                saveCalendarItem(CalendarProvider.UpdateExtent.FORWARD);
            } else {
                doDialogShow(DIALOG_SAVE_RECURRING);
            }
        } else {
            saveCalendarItem(null);
        }
    }

    /**
     * Writes the item, then sets RESULT_OK with an Intent for ViewCalendarItem that carries the
     * start day, the source view and the filter member.
     */
    private void saveCalendarItem(final CalendarProvider.UpdateExtent extent) {
        updateCalendarItem(extent);

        final Intent i = new Intent(this, ViewCalendarItem.class);
        i.putExtra(Day.class.getName(), mCalendarItem.getStartDay());
        i.putExtra("mSelectedCalView", mFromView.ordinal());
        i.putExtra("filterMemberId", mFilterMemberId);

        // clearFilterMember becomes true when the saved item no longer has the filtered member
        // among its attendees and is not marked for everyone, according to hasAttendeeOrIsAll.
        if (mCalendarItem.hasAttendeeOrIsAll(mFilterMemberId)) {
            i.putExtra("clearFilterMember", false);
        } else {
            i.putExtra("clearFilterMember", true);
        }

        // Special handling for birthdays
        if (mCalendarItem.isBirthday()) {
            i.putExtra("ignoreYear", true);
        } else {
            i.putExtra("ignoreYear", false);
        }

        setResult(RESULT_OK, i);

        // The notification prompt appears only for non-recurring saves, and only when device
        // notifications are off, the prompt was never shown, and at least one reminder is still
        // unsent. In every other case the editor finishes at once.
        if (extent == null) {
            if (!PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false) && !PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_SHOWED_SECONDARY_PROMPT, false)
                    && mCalendarItem.getRemindersMinutesBeforeNotSent().length != 0) {
                doDialogShow(DIALOG_DEVICE_NOTIFICATIONS_PROMPT_SIGNUP_SECONDARY);
            } else {
                finish();
            }
        } else {
            finish();
        }

    }

    /**
     * Sends save analytics, then creates or updates through CalendarProvider. Creation ignores
     * extent; updates also pass mSelectedDay to pick the occurrence.
     */
    private void updateCalendarItem(final CalendarProvider.UpdateExtent extent) {
        boolean hasLocation = false;
        boolean hasNotes = false;

        // Items without appointment details report no location and no notes.
        if (mCalendarItem.getAppointmentDetails() != null) {
            hasLocation = !StringUtils.isNullOrEmpty(mCalendarItem.getAppointmentDetails().getLocation());
            hasNotes = !StringUtils.isNullOrEmpty(mCalendarItem.getAppointmentDetails().getNotes());
        }

        if (mCalendarItem.isBirthday()) {
            // Only a positive year counts, so the unknown value -1 reports Has Year as false.
            final boolean hasBirthYear = mCalendarItem.getBirthdayDetails().getBirthYear() > 0;
            AnalyticsUtils.trackEvent(this, "Cal Save Birthday", new String[] { "Context", "New Birthday", "Has Year",
                                                                                "Reminders", "Reminders Changed" },
                    new String[] { AnalyticsUtils.makeCreationContext(getIntent().getStringExtra(EXTRA_CREATION_CONTEXT)), String.valueOf(mInsert), String.valueOf(hasBirthYear),
                                   String.valueOf(mCalendarItem.getRemindersMinutesBeforeNotSent().length), String.valueOf(mRemindersEdited) });
        } else {
            AnalyticsUtils.trackEvent(this, "Cal Save Appt", new String[] { "Context", "New Appointment",
                                                                            "Has Recurring", "Reminders",
                                                                            "Has Location", "Has Notes",
                                                                            "Reminders Changed" },
                    new String[] { AnalyticsUtils.makeCreationContext(getIntent().getStringExtra(EXTRA_CREATION_CONTEXT)), String.valueOf(mInsert), String.valueOf(mCalendarItem.isRecurring()),
                                   String.valueOf(mCalendarItem.getRemindersMinutesBeforeNotSent().length), String.valueOf(hasLocation), String.valueOf(hasNotes), String.valueOf(mRemindersEdited) });

        }

        if (mInsert) {
            switch (mFromView) {
                case BIRTHDAYS_CAL_VIEW:
                    CalendarProvider.getInstance(this).createCalendarItem(mCalendarItem, CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
                    break;

                default:
                    CalendarProvider.getInstance(this).createCalendarItem(mCalendarItem, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
                    break;
            }
        } else {
            switch (mFromView) {
                case BIRTHDAYS_CAL_VIEW:
                    CalendarProvider.getInstance(this).updateCalendarItem(mCalendarItem, mSelectedDay, extent, CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
                    break;

                default:
                    CalendarProvider.getInstance(this).updateCalendarItem(mCalendarItem, mSelectedDay, extent, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
                    break;
            }
        }
    }

    /**
     * Picks the item from one of three sources in order: the saved bundle, an existing item id in
     * the extras, or a new item. A new item defaults to today and the appointment type unless the
     * extras give a day or an item type.
     */
    private void setupData(final Bundle savedInstanceState) {
        final Bundle extras = getIntent().getExtras();
        if (savedInstanceState != null) {
            mCalendarItem = new CalendarItem(savedInstanceState.getString(KEY_APPOINTMENT_JSON));
            if (savedInstanceState.getBoolean(KEY_APPOINTMENT_FIELD_CHANGED)) {
                mCalendarItem.markChanged();
                updateConfirmState();
            }
            mInsert = savedInstanceState.getBoolean(KEY_IS_INSERT);
            mFromView = ViewCalendarItemList.SelectedCalViewEnum.getFromOrdinal(savedInstanceState.getInt("mSelectedCalView"));
            mFilterMemberId = savedInstanceState.getString("filterMemberId");
            mRecurrenceEdited = savedInstanceState.getBoolean(KEY_RECURRENCE_EDITED);
            mRemindersEdited = savedInstanceState.getBoolean(KEY_REMINDERS_EDITED);
            // getLong returns 0 for a missing key, so a bundle saved without a day leaves
            // mSelectedDay null.
            final long millis = savedInstanceState.getLong(KEY_SELECTED_DAY);
            if (millis > 0) {
                mSelectedDay = new Date(millis);
            }
        } else if ((extras != null) && (extras.getString(CalendarItem.class.getName()) != null)) {
            // The loaded item becomes a new CalendarItem built from its JSON, so panels edit that
            // new object rather than the one the provider returned.
            final String apptId = extras.getString(CalendarItem.class.getName());
            mSelectedDay = (Date) extras.get(Day.class.getName());
            mFromView = ViewCalendarItemList.SelectedCalViewEnum.getFromOrdinal(extras.getInt("mSelectedCalView"));
            mFilterMemberId = extras.getString("filterMemberId");

            CalendarItem temp;

            if (ViewCalendarItemList.SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mFromView)) {
                temp = CalendarProvider.getInstance(this).getCalendarItem(apptId, mSelectedDay, CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
            } else {
                temp = CalendarProvider.getInstance(this).getCalendarItem(apptId, mSelectedDay, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
            }

            if (temp != null) {
                mCalendarItem = new CalendarItem(temp.getJSONString());
                // Tells the item which occurrence is being edited.
                mCalendarItem.setSelectedDate(mSelectedDay);
            }

            mInsert = false;
        } else {
            Date newDate = DateUtils.getToday();
            CalendarItem.CalendarItemType newType = CalendarItem.CalendarItemType.CALENDAR_TYPE_APPOINTMENT;

            if (extras != null) {
                mFromView = ViewCalendarItemList.SelectedCalViewEnum.getFromOrdinal(extras.getInt("mSelectedCalView"));
                mFilterMemberId = extras.getString("filterMemberId");
                final Object newDateObject = extras.get(Day.class.getName());
                if (newDateObject != null) {
                    newDate = (Date) newDateObject;
                }
                final Object newTypeObject = extras.get("itemType");
                if (newTypeObject != null) {
                    newType = CalendarItem.CalendarItemType.getFromString((String) newTypeObject);
                }
            }
            mCalendarItem = new CalendarItem(newDate, newType);
            mInsert = true;
        }

        // Only a failed load leaves the item null; the activity then cancels and builds no panels.
        if (mCalendarItem == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            if (!mInsert) {
                findViewById(R.id.delete).setVisibility(View.VISIBLE);
            }

            final boolean isBDay = mCalendarItem.isBirthday();

            if (isBDay) {
                final BirthdayDetails birthDetails = mCalendarItem.getBirthdayDetails();
                mPageLayout.setTitle(mInsert ? getString(R.string.header_new_birthday) : getString(R.string.header_edit_birthday));
                // Birthdays are forced into an all-day shape, with midnight start and end times
                // and a span of one day, when they are not already all-day.
                if (!mCalendarItem.isAllDay()) {
                    final Time midnight = new Time(0, 0);
                    mCalendarItem.setStartTime(midnight);
                    mCalendarItem.setEndTime(midnight);
                    mCalendarItem.setDateSpan(1);
                }

                // Without a known birth year, move the date to the placeholder year 1904
                if (birthDetails == null || birthDetails.getBirthYear() == -1) {
                    Date startDay = mCalendarItem.getStartDay();
                    startDay = DateUtils.setYear(startDay, 1904);
                    mCalendarItem.setStartDay(startDay, true);
                }

            } else {
                mPageLayout.setTitle(mInsert ? getString(R.string.header_new_appointment) : getString(R.string.header_edit_appointment));
            }

            // Large screens also show the title in a pane header; a layout without the header text
            // view is skipped.
            if (mPageLayout.isLargeScreenDevice()) {
                final View header = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);
                final TextView name = (TextView) header.findViewById(R.id.edit_header);
                if (name != null) {
                    if (isBDay) {
                        name.setText(mInsert ? R.string.header_new_birthday : R.string.header_edit_birthday);
                    } else {
                        name.setText(mInsert ? R.string.header_new_appointment : R.string.header_edit_appointment);
                    }
                }
            }

            // Fixed for the whole session; see the note on mIsRecurring.
            mIsRecurring = mCalendarItem.isRecurring();

            setupDialogs();
        }
    }

    /**
     * Rebuilds every panel and its wiring from scratch. Each panel receives mDialogs.size() at
     * construction, so add order sets the indices: text panels from setupTextFields come first,
     * then attendees and reminders, then recurrence, from/to, starts/ends and happens for
     * appointments.
     */
    private void setupDialogs() {
        boolean editable = true;
        mDialogs = new ArrayList<>();

        setupTextFields();

        boolean isBDay = false;
        if (mCalendarItem != null) {
            isBDay = mCalendarItem.isBirthday();
        }

        final EditAttendeesDialog attendeesDialog;
        // Birthdays and appointments use different attendee rows; setupTextFields has already
        // hidden the row that does not apply.
        if (isBDay) {
            attendeesDialog = new EditAttendeesDialog(this, mDialogs.size(), mScrollView, (RelativeLayout) findViewById(R.id.birthday_attendees_row), mCalendarItem);
        } else {
            attendeesDialog = new EditAttendeesDialog(this, mDialogs.size(), mScrollView, (RelativeLayout) findViewById(R.id.attendees_row), mCalendarItem);
        }
        mDialogs.add(attendeesDialog);

        final EditReminderDialog reminderDialog = new EditReminderDialog(this, mDialogs.size(), mScrollView, (RelativeLayout) findViewById(R.id.reminder_wrapper), mCalendarItem);
        mEditReminderDialog = reminderDialog;
        mDialogs.add(reminderDialog);

        // Reset here so a rebuild after the settings screen does not notify panels that no longer
        // exist.
        mClearAllRemindersListeners = new ArrayList<EditCalendarItem.ClearAllRemindersListener>(1);
        addClearAllRemindersListener(reminderDialog);

        if (!isBDay) {
            final EditRecurrenceDialog recurrenceDialog = new EditRecurrenceDialog(this, mDialogs.size(), mScrollView, (RelativeLayout) findViewById(R.id.recurrence_wrapper), mCalendarItem);
            mDialogs.add(recurrenceDialog);

            final EditFromToDialog fromToDialog = new EditFromToDialog(this, mDialogs.size(), mScrollView, (RelativeLayout) findViewById(R.id.from_to_wrapper), mCalendarItem);
            mDialogs.add(fromToDialog);

            final EditStartsEndsDialog startsEndsDialog = new EditStartsEndsDialog(this, mDialogs.size(), mScrollView, (RelativeLayout) findViewById(R.id.starts_ends_wrapper), mCalendarItem);
            mDialogs.add(startsEndsDialog);

            final EditHappensDialog happensDialog = new EditHappensDialog(this, mDialogs.size(), mScrollView, (RelativeLayout) findViewById(R.id.happens_wrapper), mCalendarItem);
            mDialogs.add(happensDialog);

            // Toggling repeats updates the time panels; a start change in any of from/to,
            // recurrence or starts/ends reaches the other two, and from/to also reaches the
            // reminder panel.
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

            // Tells the happens panel which occurrence day the item was opened on.
            happensDialog.setupSelectedDay(mSelectedDay);

            // Both time panels enter editing mode only for existing items.
            fromToDialog.setEditing(!mInsert);
            startsEndsDialog.setEditing(mInsert ? false : editable);

        } // else, they're all under this invisible

        // Attendee changes reach the reminder panel, and reminder changes come back through
        // onRemindersSet and onRemindersUnset.
        attendeesDialog.addAttendeesChangedListener(reminderDialog);
        reminderDialog.addRemindersSetListener(this);

        // An item that already has reminders shows the upsell straight away.
        if (reminderDialog.isAnyOptionsSelected())
            showRemindersUpsell();
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        switch (id) {
            case 114:
                final CoziAlertDialog alertDialog = (CoziAlertDialog) dialog;
                // The OK button marks the reminder alert as accepted and then opens the reminder
                // panel on its row.
                alertDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        mEditReminderDialog.setAlertAccepted();
                        mEditReminderDialog.performShow(findViewById(R.id.reminder_wrapper));
                    }
                });
                break;

            case DIALOG_EDIT_BIRTHDAY_DATE: {
                // Resets the slider to the item's current date and birth year, using the same
                // unknown-year rule as onCreateDialog, so it matches edits made since the slider
                // was first built.
                final Calendar cal = Calendar.getInstance();
                cal.setTime(mCalendarItem.getStartDay());

                int pickerYear = mCalendarItem.getBirthdayDetails().getBirthYear();
                boolean birthYearUnknown = false;
                if (pickerYear < 0) {
                    pickerYear = DateUtils.getThisYear();
                    birthYearUnknown = true;
                }

                cal.set(Calendar.YEAR, pickerYear);

                mBirthdaySlider.setTime(cal, birthYearUnknown);
            }
            break;
        }

        super.onPrepareDialog(id, dialog);
    }

    /**
     * Builds the text panels. Each EditTextDialog receives a list of setter methods looked up by
     * name, and the index given to setText lines up with that list. A lookup failure is logged and
     * skips the panels after it.
     */
    private void setupTextFields() {
        final Class<?> itemClass = mCalendarItem.getClass();
        boolean isBDay = false;

        if (mCalendarItem != null) {
            isBDay = mCalendarItem.isBirthday();
        }

        try {
            final AppointmentDetails apptDetails = mCalendarItem.getAppointmentDetails();
            BirthdayDetails birthDetails = null;

            if (isBDay) {
                birthDetails = mCalendarItem.getBirthdayDetails();
            }

            // A birthday hides the appointment rows and shows the birth year, name and birthday
            // attendee rows; a birthday without details takes the appointment branch instead.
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

                final List<Method> ageMethods = new ArrayList<Method>();
                ageMethods.add(birthDetails.getClass().getMethod("setCurrentAge", String.class));

                mEditAgeDialog = new EditTextDialog(this, mDialogs.size(), R.layout.edit_calendaritem_age, mScrollView, (RelativeLayout) findViewById(R.id.birthyear_wrapper), birthDetails, ageMethods);
                mDialogs.add(mEditAgeDialog);
                updateAgeAndBirthYear(birthDetails);

                // A tap on the birth date opens the date slider, whose result is applied in
                // onCreateDialog's listener.
                findViewById(R.id.view_birthdate).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        doDialogShow(DIALOG_EDIT_BIRTHDAY_DATE);
                    }
                });

                mEditBratDialog = new EditBirthdayBratDialog(this, mDialogs.size(), mScrollView, (RelativeLayout) findViewById(R.id.birthday_brat_wrapper), mCalendarItem.getBirthdayDetails());
                mDialogs.add(mEditBratDialog);
                updateNameDisplay(birthDetails);

                findViewById(R.id.birthday_brat_wrapper).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        doDialogShow(DIALOG_EDIT_BIRTHDAY_NAME);
                    }
                });

            } else {

                final List<Method> subLocMethods = new ArrayList<Method>();
                // getDeclaredMethod finds only methods declared on the item's own runtime class,
                // while getMethod finds public methods, inherited ones included.
                subLocMethods.add(itemClass.getDeclaredMethod("setDescription", String.class));
                subLocMethods.add(itemClass.getDeclaredMethod("setLocation", String.class));

                final EditTextDialog subjectLocation = new EditTextDialog(this, mDialogs.size(), R.layout.edit_calendaritem_subject_location, mScrollView, (RelativeLayout) findViewById(R.id.subject_location),
                        mCalendarItem, subLocMethods);
                mDialogs.add(subjectLocation);
                // Index 0 is the description and index 1 the location, matching the order of
                // subLocMethods.
                subjectLocation.setText(0, mCalendarItem.getDescription());
                subjectLocation.setText(1, apptDetails.getLocation());
            }

            // Both item types get a notes panel, backed by the appointment details object.
            final List<Method> notesMethods = new ArrayList<Method>();
            notesMethods.add(apptDetails.getClass().getMethod("setNotes", String.class));
            final EditTextDialog notesDialog = new EditTextDialog(this, mDialogs.size(), R.layout.edit_calendaritem_notes, mScrollView, (RelativeLayout) findViewById(R.id.notes), apptDetails, notesMethods);
            mDialogs.add(notesDialog);
            notesDialog.setText(0, apptDetails.getNotes());

        } catch (final SecurityException e) {
            LogUtils.log(LOG, "problem retrieving method", e);
        } catch (final NoSuchMethodException e) {
            LogUtils.log(LOG, "problem retrieving method", e);
        }

        // Appointments start with focus on the subject row; birthdays leave focus where it is.
        if (!isBDay) {
            findViewById(R.id.subject_location).requestFocus();
        }

    }

    /**
     * Refreshes the age text in the age panel and the birth date label. It depends on
     * mEditAgeDialog, which is built only for birthdays, so only birthday paths call it.
     */
    public void updateAgeAndBirthYear(final BirthdayDetails birthDetails) {
        if (birthDetails != null) {
            final String displayDate = birthDetails.getDisplayDate();
            final String displayAge = birthDetails.getDisplayAge(getResources());

            mEditAgeDialog.setText(displayAge);

            final TextView ageView = (TextView) findViewById(R.id.view_current_age);
            final TextView birthdateView = (TextView) findViewById(R.id.view_birthdate);

            birthdateView.setText(displayDate);

        }
    }

    /**
     * Passes the birthday member id, or null when none is set, to the name panel.
     */
    public void updateNameDisplay(final BirthdayDetails birthDetails) {
        if (birthDetails != null) {
            final String memberID = birthDetails.getBirthdayHouseholdMemberID();

            if (memberID != null) {
                mEditBratDialog.setBirthdayBratId(memberID);
            } else {
                mEditBratDialog.setBirthdayBratId(null);
            }
        }

    }

    /**
     * Called when a panel closes; returns the form to the top.
     */
    public void onClose() {
        mScrollView.smoothScrollTo(0, 0);
    }

    /**
     * The calendar item data type this screen registers for.
     */
    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        return new ResourceState.CoziDataType[] { ResourceState.CoziDataType.CALENDAR_ITEM };
    }

    @Override
    public void dataUpdated() {
        ;// nothing, technically
    }

    @Override
    public void checkForErrors() {
        ;// no errors to check for; we want to discard errors in the CoziBase
    }

    @Override
    protected void updateErrorDialogDismissed() {
        // Do nothing
    }

    /**
     * Makes a later recurring save use FORWARD without asking.
     */
    @Override
    public void onRecurrenceEdit() {
        mRecurrenceEdited = true;
    }

    /**
     * Runs after any panel closes, so confirm follows every edit; birthdays also refresh their
     * date, age and name displays.
     */
    @Override
    public void onCloseEdit(final EditDialog dialog) {
        updateConfirmState();

        // Special handling for birthdays
        if (mCalendarItem.isBirthday()) {
            final BirthdayDetails birthDetails = mCalendarItem.getBirthdayDetails();

            // Update age and birth year.
            updateAgeAndBirthYear(birthDetails);

            // Update the name in the birthday brat field.
            updateNameDisplay(birthDetails);
        }
    }

    /**
     * Confirm is enabled only while there are unsaved changes, and a layout without the button is
     * skipped.
     */
    private void updateConfirmState() {
        final View confirm = findViewById(R.id.confirm);
        if (confirm != null) {
            confirm.setEnabled(fieldChanged());
        }
    }

    /**
     * True when the item or its appointment details report a change; false while the item is null.
     */
    private boolean fieldChanged() {
        return mCalendarItem != null && (mCalendarItem.fieldChanged() || (mCalendarItem.getAppointmentDetails() != null && mCalendarItem.getAppointmentDetails().fieldChanged()));
    }

    @Override
    protected int[] getButtonsToCobrand() {
        return new int[] { R.id.confirm, R.id.cancel, R.id.delete };
    }

    @Override
    public boolean isEditActivity() {
        return true;
    }

    /**
     * Called from the OK button of DIALOG_CLEAR_ALL_REMINDERS.
     */
    private void notifyClearAllRemindersListeners() {
        for (final ClearAllRemindersListener clearAllRemindersListener : mClearAllRemindersListeners) {
            clearAllRemindersListener.onClearAllReminders();
        }
    }

    public void addClearAllRemindersListener(final ClearAllRemindersListener listener) {
        mClearAllRemindersListeners.add(listener);
    }

    /**
     * Both reminder callbacks mark reminders as edited; setting shows the upsell, and unsetting
     * hides it.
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
     * Fills the upsell text with the brand name chosen for the household and sets the upgrade
     * image for the current brand.
     */
    private void setupRemindersUpsell() {
        final CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
        final TextView upsellView = (TextView) findViewById(R.id.view_reminder_upsell);
        final String message = getString(R.string.reminder_upsell_text, cobrandProvider.getBrandNameShort(mHousehold));
        upsellView.setText(message);

        final ImageView upsellImageView = (ImageView) findViewById(R.id.reminder_upgrade);
        final int resourceId = cobrandProvider.getCobrandRemindersUpgradeResource();
        upsellImageView.setImageResource(resourceId);
    }

    /**
     * The upsell appears only for a household in upsell state with no subscription purchase
     * pending.
     */
    private void showRemindersUpsell() {
        if (!mHousehold.isUpsell()) {
            return;
        }

        if (SubscriptionProvider.getInstance(this).isPurchasePending()) {
            return;
        }

        findViewById(R.id.reminder_upsell_wrapper).setVisibility(View.VISIBLE);
    }

    private void hideRemindersUpsell() {
        findViewById(R.id.reminder_upsell_wrapper).setVisibility(View.GONE);
    }

    /**
     * A purchase may have started while the editor was in the background, so the upsell is hidden
     * again and the reminder limit recomputed.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mHousehold.isUpsell() && SubscriptionProvider.getInstance(this).isPurchasePending()) {
            hideRemindersUpsell();
        }

        updateMaximumNumberReminders();
    }

    /**
     * The limit is 3 when the household allows multiple reminders or a purchase is pending, and 1
     * otherwise. The reminder panel is refreshed only when the value changes: a pending purchase
     * that starts later raises 1 to 3 on the next onResume.
     */
    private void updateMaximumNumberReminders() {
        final int mMaximumNumberReminders = this.mMaximumNumberReminders;

        final int newMax;
        if (mHousehold.isMultipleRemindersFeatureAllowed() || SubscriptionProvider.getInstance(this).isPurchasePending()) {
            newMax = 3;
        } else {
            newMax = 1;
        }

        if (newMax != this.mMaximumNumberReminders) {
            this.mMaximumNumberReminders = newMax;

            if (mEditReminderDialog != null) {
                mEditReminderDialog.updateNumberOfRemindersShowing();
            }
        }
    }

    /**
     * Read by the reminder panel to cap how many reminders it offers.
     */
    public int getMaximumNumberReminders() {
        return mMaximumNumberReminders;
    }

}
