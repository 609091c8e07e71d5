/*
 * Lets the user add or edit one household member's name, email, phone number, carrier and color,
 * then saves the changes. On creation the household and phone settings are restored from saved
 * state or fetched from the providers. Inline edit dialogs are then built that write straight onto
 * the member and phone-number objects. Each dialog close copies the number into the phone settings
 * and refreshes the confirm button and the phone status rows. Confirm validates the fields, sets
 * mSavePressed and pushes the updates. The screen finishes only when dataUpdated reports back, or
 * stays open when checkForErrors finds a failed update.
 */
package com.cyrazo.androidsony.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.data.ConfigProvider;
import com.cyrazo.androidsony.data.HouseholdProvider;
import com.cyrazo.androidsony.data.PhoneSettingsProvider;
import com.cyrazo.androidsony.model.AccountPhoneNumber;
import com.cyrazo.androidsony.model.CarrierInformation;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.HouseholdMember;
import com.cyrazo.androidsony.model.JsonUtils;
import com.cyrazo.androidsony.model.PhoneSettings;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.AlertUtils;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.PreferencesUtils;
import com.cyrazo.androidsony.util.StringUtils;
import com.cyrazo.androidsony.widget.CoziAlertDialog;
import com.cyrazo.androidsony.widget.EditColorDialog;
import com.cyrazo.androidsony.widget.EditDialog;
import com.cyrazo.androidsony.widget.EditPhoneCarrierDialog;
import com.cyrazo.androidsony.widget.EditPhoneDialog;
import com.cyrazo.androidsony.widget.EditTextDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity to allow setting of member properties (e.g. name, email, phone, carrier)
 */
public class SettingsEditMember extends CoziBaseActivity implements EditDialog.OnCloseEditListener, View.OnClickListener {

    /**
     * Intent extra and saved-state key for the member being edited; the values "newAdult" and
     * "newOther" make setupData add a new member instead of looking one up.
     */
    static final String KEY_MEMBER_ID = "memberId";
    /**
     * Managed-dialog ids handled by onCreateDialog; any id not listed there falls through to the
     * base class, and checkForErrors also shows ids 101 and 108.
     */
    public static final int DIALOG_ENTER_NUMBER = 204;

    /**
     * Saved-state keys; household and phone settings are stored as JSON strings, the member only
     * by id.
     */
    private static final String KEY_HOUSEHOLD_DATA = "household";
    private static final String KEY_PHONE_SETTINGS = "phoneSettings";
    private static final String KEY_IS_NEW = "isNew";
    private static final String KEY_SAVE_PRESSED = "savePressed";

    private static final int DIALOG_CONFIRM_CANCEL = 202;
    private static final int DIALOG_CONFIRM_DELETE = 203;
    private static final int DIALOG_SELECT_CARRIER = 205;
    private static final int DIALOG_NAME_ERROR = 206;
    private static final int DIALOG_EMAIL_ERROR = 207;
    private static final int DIALOG_EMAIL_REQUIRED = 208;
    private static final int DIALOG_EMAIL_PREVENT_DELETE = 209;
    private static final String LOG = "activity";
    /**
     * Household being edited; mHouseholdMember is always obtained from it, by lookup or by
     * addAdult/addOther, and the whole household is what gets saved.
     */
    private Household mHousehold;
    /**
     * True when the member was just added, which hides the delete button and picks the "add"
     * title.
     */
    private boolean mIsNew;
    private HouseholdMember mHouseholdMember;
    /**
     * Phone number edited in place by the phone and carrier dialogs; it is an empty new object
     * when the settings have none for this member, and it only enters mPhoneSettings through
     * onCloseEdit.
     */
    private AccountPhoneNumber mNumber;
    private ScrollView mScrollView;

    private PhoneSettings mPhoneSettings;
    private CarrierInformation mCarrierInfo;

    /**
     * Set when confirm starts a save so dataUpdated knows to finish; checkForErrors clears it, and
     * it is kept across recreation.
     */
    private boolean mSavePressed = false;
    private TextView mLargeScreenHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupViews must run first because setupData looks up its views and mLargeScreenHeader;
        // updateConfirmState runs last so the confirm button starts disabled until a field
        // changes.
        setupViews();
        setupWindowShade();
        setupData(savedInstanceState);
        updateConfirmState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mHousehold != null) {
            outState.putString(KEY_HOUSEHOLD_DATA, mHousehold.getJSONString());
        }

        // Only the id is saved; setupData looks the member up again inside the restored household
        // so both refer to the same object.
        if (mHouseholdMember != null) {
            outState.putString(KEY_MEMBER_ID, mHouseholdMember.getId());
        }

        if (mPhoneSettings != null) {
            outState.putString(KEY_PHONE_SETTINGS, mPhoneSettings.getJSONString());
        }

        outState.putBoolean(KEY_IS_NEW, mIsNew);

        outState.putBoolean(KEY_SAVE_PRESSED, mSavePressed);
    }

    private void setupViews() {
        super.setContentView(R.layout.settings_edit_member, R.layout.settings_edit_member_content, R.layout.save_cancel_toolbar);

        Button saveButton = (Button) findViewById(R.id.confirm);
        saveButton.setText(R.string.button_confirm);

        mScrollView = (ScrollView) findViewById(R.id.scroll_view);

        // On large screens a separate header text view shows the add/edit title; it stays null
        // otherwise, which setupData checks for.
        if (mPageLayout.isLargeScreenDevice()) {
            View headerLayout = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);
            mLargeScreenHeader = (TextView) headerLayout.findViewById(R.id.edit_header);
        }

        setupTitleBar();
    }

    /**
     * Checks run in a fixed order and stop at the first failure: a Canadian number with no
     * carrier, an empty name, a missing required email, then a malformed email; only after all
     * pass is the save started.
     */
    public void buttonConfirm(View v) {
        boolean hasNumber = false;

        // A number counts as present if either its text or its key is set, so a stored number with
        // only a key still triggers the carrier check and the phone settings update.
        if (!StringUtils.isNullOrEmpty(mNumber.getPhoneNumber()) || !StringUtils.isNullOrEmpty(mNumber.getPhoneNumberKey())) {
            hasNumber = true;

            if (mCarrierInfo.isCanadian(mNumber) && StringUtils.isNullOrEmpty(mNumber.getCarrierId())) {
                doDialogShow(DIALOG_SELECT_CARRIER);

                return;
            }
        }

        if (StringUtils.isNullOrEmpty(mHouseholdMember.getName())) {
            doDialogShow(DIALOG_NAME_ERROR);

            return;
        }

        final boolean requireEmail = isEmailRequired();

        String email = mHouseholdMember.getEmail();
        if (requireEmail && StringUtils.isNullOrEmpty(email)) {
            doDialogShow(DIALOG_EMAIL_REQUIRED);

            return;
        }

        // Only a minimal format check: "ann" fails for lacking "@", "ann@" fails for ending with
        // it, "ann@x" passes; an empty email skips this check.
        if (!StringUtils.isNullOrEmpty(email) && (!email.contains("@") || email.endsWith("@"))) {
            doDialogShow(DIALOG_EMAIL_ERROR);

            return;
        }

        // The flag is set before the provider calls so that a dataUpdated callback triggered by
        // the update finishes the activity.
        mSavePressed = true;
        setWindowShade(true);

        HouseholdProvider.getInstance(this).updateHousehold(mHousehold);

        // Phone settings are only sent when this member has a number; the household is always
        // sent.
        if (hasNumber) {
            PhoneSettingsProvider.getInstance(this).updatePhoneSettings(mPhoneSettings);
        }
    }

    /**
     * Email is required only when the member is an adult and either is the sole adult or some
     * other adult has no email. Example: adults A (with email) and B (without); editing A requires
     * an email because B lacks one, while editing B does not because A has one.
     */
    private boolean isEmailRequired() {
        boolean requireEmail = false;

        List<HouseholdMember> adults = mHousehold.getAdults();
        boolean isAdult = false;
        // The loop does not stop at the first match, so every adult is compared; the result is the
        // same either way.
        for (HouseholdMember adult : adults) {
            if (adult.getId().equals(mHouseholdMember.getId())) {
                isAdult = true;
            }
        }
        if (isAdult) {
            if (adults.size() == 1) {
                requireEmail = true;
            } else {
                for (HouseholdMember adult : adults) {
                    if (!adult.getId().equals(mHouseholdMember.getId())) {
                        if (StringUtils.isNullOrEmpty(adult.getEmail())) {
                            requireEmail = true;
                        }
                    }
                }
            }
        }
        return requireEmail;
    }

    public void buttonCancel(View v) {
        // Unsaved edits prompt for confirmation; once save was pressed, or nothing changed, cancel
        // leaves at once.
        if (fieldChanged() && !mSavePressed) {
            doDialogShow(DIALOG_CONFIRM_CANCEL);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    public void buttonDelete(View v) {
        // Uses the same rule as confirm: an adult whose email is required cannot be deleted, and a
        // blocking message is shown instead of the delete prompt.
        if (isEmailRequired()) {
            doDialogShow(DIALOG_EMAIL_PREVENT_DELETE);
        } else {
            doDialogShow(DIALOG_CONFIRM_DELETE);
        }
    }

    public void buttonResendText(View v) {
        // Resend uses the number's key rather than its displayed text.
        PhoneSettingsProvider.getInstance(this).resendActivationMessage(mNumber.getPhoneNumberKey());
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same unsaved-changes check as the cancel button.
        buttonCancel(null);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_EMAIL_PREVENT_DELETE: {
                // Managed dialogs are created once and reused, so the title with the member's
                // current name is set here on every show rather than in onCreateDialog.
                dialog.setTitle(getString(R.string.message_user_no_delete, mHouseholdMember.getName()));
                break;
            }
        }

        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id by the managed-dialog mechanism; the returned dialog is cached and
        // reused for later shows of that id.
        Dialog dialog = null;

        final CoziAlertDialog alertDialog;

        switch (id) {
            case DIALOG_CONFIRM_CANCEL: {
                CoziAlertDialog cncl = new CoziAlertDialog(this, true);
                cncl.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                cncl.setTitle(R.string.message_confirm_cancel_settings_main);
                cncl.setOkButtonText(R.string.button_yes);
                cncl.setCancelButtonText(R.string.button_no);
                dialog = cncl;
                break;
            }

            case DIALOG_CONFIRM_DELETE: {
                CoziAlertDialog del = new CoziAlertDialog(this, true);
                del.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        // Delete removes the member, pushes the household and finishes with
                        // RESULT_OK straight away, without waiting for dataUpdated. If device
                        // notifications are on and were tied to this member's id, they are turned
                        // off as well.
                        mHousehold.deleteMember(mHouseholdMember);
                        HouseholdProvider.getInstance(SettingsEditMember.this).updateHousehold(mHousehold);

                        boolean notifsEnabled = PreferencesUtils.getBoolean(SettingsEditMember.this, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false);

                        if (notifsEnabled) {
                            String memId = PreferencesUtils.getString(SettingsEditMember.this, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, null);
                            if (!StringUtils.isNullOrEmpty(memId) && memId.equals(mHouseholdMember.getId())) {
                                SettingsEditDeviceNotifications.saveDeviceNotifications(SettingsEditMember.this, false, null);
                            }
                        }

                        setResult(RESULT_OK);
                        finish();
                    }
                });
                del.setTitle(R.string.message_confirm_delete_member);
                del.setOkButtonText(R.string.button_delete);
                del.setCancelButtonText(R.string.button_cancel);
                dialog = del;
                break;
            }

            case DIALOG_ENTER_NUMBER: {
                final CoziAlertDialog alrt = new CoziAlertDialog(this, false);
                alrt.setTitle(R.string.message_incomplete_phone);
                alrt.setOkButtonText(R.string.button_ok);
                dialog = alrt;
                break;
            }

            case DIALOG_SELECT_CARRIER: {
                final CoziAlertDialog alrt = new CoziAlertDialog(this, false);
                alrt.setTitle(R.string.message_select_carrier);
                alrt.setOkButtonText(R.string.button_ok);
                dialog = alrt;
                break;
            }

            case DIALOG_NAME_ERROR: {
                alertDialog = new CoziAlertDialog(this);
                dialog = alertDialog;
                alertDialog.setTitle(R.string.message_error_member);
                alertDialog.setMessage(R.string.message_enter_name);
                break;
            }

            case DIALOG_EMAIL_ERROR: {
                alertDialog = new CoziAlertDialog(this);
                dialog = alertDialog;
                alertDialog.setTitle(R.string.message_error_member);
                alertDialog.setMessage(R.string.message_bad_email);
                break;
            }

            case DIALOG_EMAIL_REQUIRED: {
                alertDialog = new CoziAlertDialog(this);
                dialog = alertDialog;
                alertDialog.setTitle(R.string.message_email_required_title);
                alertDialog.setMessage(R.string.message_email_required_msg);
                break;
            }

            case DIALOG_EMAIL_PREVENT_DELETE: {
                alertDialog = new CoziAlertDialog(this);
                dialog = alertDialog;
                alertDialog.setTitle(R.string.message_email_required_msg);
                alertDialog.setMessage(R.string.message_email_required_msg);
                break;
            }

            // Ids not handled here, such as the error dialogs shown from checkForErrors, are left
            // to the base class.
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    private void setupData(Bundle savedInstanceState) {
        PhoneSettingsProvider ph = PhoneSettingsProvider.getInstance(this);

        // Recreated after a configuration change or process restore: all state comes from the
        // bundle written in onSaveInstanceState, including the unsaved edits inside the household
        // JSON.
        if (savedInstanceState != null) {
            String housString = savedInstanceState.getString(KEY_HOUSEHOLD_DATA);
            mHousehold = JsonUtils.jsonStringToModel(housString, Household.class);
            String memberId = savedInstanceState.getString(KEY_MEMBER_ID);
            mHouseholdMember = mHousehold.getMember(memberId);
            String phoneString = savedInstanceState.getString(KEY_PHONE_SETTINGS);
            mPhoneSettings = JsonUtils.jsonStringToModel(phoneString, PhoneSettings.class);
            mIsNew = savedInstanceState.getBoolean(KEY_IS_NEW);
            mSavePressed = savedInstanceState.getBoolean(KEY_SAVE_PRESSED);
        } else {
            // Fresh start: mIsNew stays true for "newAdult" and "newOther" and becomes false only
            // when an existing member id is passed.
            mIsNew = true;
            mPhoneSettings = ph.getPhoneSettings();

            mHousehold = HouseholdProvider.getInstance(this).getHousehold();
            if (getIntent().hasExtra(KEY_MEMBER_ID)) {
                String memberId = getIntent().getStringExtra(KEY_MEMBER_ID);
                if (memberId.equals("newAdult")) {
                    mHouseholdMember = mHousehold.addAdult();
                } else if (memberId.equals("newOther")) {
                    mHouseholdMember = mHousehold.addOther();
                } else {
                    mHouseholdMember = mHousehold.getMember(memberId);
                    mIsNew = false;
                }
            }
        }

        // Carrier information is always read fresh from the provider, never from saved state.
        mCarrierInfo = ph.getCarrierInformation();
        mNumber = mPhoneSettings.getAccountPhoneNumber(mHouseholdMember.getId());
        if (mNumber == null) {
            mNumber = new AccountPhoneNumber();
        }

        TextView t = (TextView) findViewById(R.id.view_name);
        t.setText(mHouseholdMember.getName());
        
        t = (TextView) findViewById(R.id.view_email);
        t.setText(mHouseholdMember.getEmail());

        t = (TextView) findViewById(R.id.view_phone);
        TextView carrierText = (TextView) findViewById(R.id.view_carrier);

        // The carrier label is filled in only when the number has a carrier id that matches a
        // Canadian carrier; otherwise the label keeps its layout text.
        if (mNumber.getPhoneNumber() != null) {
            t.setText(mNumber.getPhoneNumber());

            String carrierName = mNumber.getCarrierId();
            if (carrierName != null) {
                CarrierInformation.Carrier c = mCarrierInfo.getCanadianCarrier(carrierName);
                if (c != null) {
                    carrierText.setText(c.getName());
                }
            }
        }

        List<HouseholdMember> adults = mHousehold.getAdults();
        final View deleteButton = findViewById(R.id.delete);
        // Delete is hidden for the first adult in the household list and for members not yet
        // saved.
        if (mHouseholdMember.getId().equals(adults.get(0).getId()) || mIsNew) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }

        if (mIsNew) {
        	mPageLayout.setTitle(getResources().getString(R.string.header_settings_add_member));
        } else {
        	mPageLayout.setTitle(getResources().getString(R.string.header_settings_edit_member));
        }
        if (mPageLayout.isLargeScreenDevice()) {
            if (null != mLargeScreenHeader) {
                if (mIsNew) {
                    mLargeScreenHeader.setText(R.string.header_settings_add_member);
                } else {
                    mLargeScreenHeader.setText(R.string.header_settings_edit_member);
                }
            }
        }

        final int colorId = mHouseholdMember.getColorIndex();
        ActivityUtils.setupMemberAttendeeDot((FrameLayout) findViewById(R.id.view_color), this, colorId);

        // mDialogs is shared with the base class; each edit dialog added later takes
        // mDialogs.size() as its index.
        if (mDialogs == null) {
            mDialogs = new ArrayList<EditDialog>();
        }

        setupTextFields();

        // Runs after setupTextFields so the phone and carrier rows exist with their dialogs before
        // their visibility is set.
        updatePhoneSettingsDisplay(mHouseholdMember.getName());
    }

    /**
     * Hides both phone rows when phone settings are disabled in config. Otherwise the carrier row
     * shows only for Canadian numbers, and the number's status string picks the notice text and
     * whether the resend button shows. Any status not listed, including null, hides both.
     */
    private void updatePhoneSettingsDisplay(String name) {
        View carrierView = findViewById(R.id.carrier);
        View phoneView = findViewById(R.id.phone);

        if (!ConfigProvider.isPhoneSettingsEnabled(this)) {
            carrierView.setVisibility(View.GONE);
            phoneView.setVisibility(View.GONE);
        } else {
            if (mCarrierInfo.isCanadian(mNumber)) {
                carrierView.setVisibility(View.VISIBLE);
            } else {
                carrierView.setVisibility(View.GONE);
            }

            View resend = findViewById(R.id.resend_text);
            TextView phoneNotification = (TextView) findViewById(R.id.phone_pending_notification);

            String status = mNumber.getStatus();

            if ("PENDINGVERIFICATION".equals(status)) {
                resend.setVisibility(View.VISIBLE);
                phoneNotification.setVisibility(View.VISIBLE);
                // Only the pending-verification state offers a resend, and its notice includes the
                // member name passed in.
                phoneNotification.setText(getString(R.string.message_text_sent, name));
            } else if ("OPTOUT".equals(status)) {
                resend.setVisibility(View.GONE);
                phoneNotification.setVisibility(View.VISIBLE);
                phoneNotification.setText(R.string.message_phone_opt_out);
            } else if ("CARRIERBLOCKED".equals(status) ||
                    "CARRIERERROR".equals(status) ||
                    "CARRIERACCOUNTERROR".equals(status) ||
                    "UNKNOWNERROR".equals(status)) {
                resend.setVisibility(View.GONE);
                phoneNotification.setVisibility(View.VISIBLE);
                phoneNotification.setText(R.string.message_phone_carrier_error);
            } else if ("UNSUPPORTEDCARRIER".equals(status)) {
                resend.setVisibility(View.GONE);
                phoneNotification.setVisibility(View.VISIBLE);
                phoneNotification.setText(R.string.message_phone_unsupported_carrier);
            } else if ("UNDELIVERABLENUMBER".equals(status)) {
                resend.setVisibility(View.GONE);
                phoneNotification.setVisibility(View.VISIBLE);
                phoneNotification.setText(R.string.message_phone_undeliverable);
            } else {
                resend.setVisibility(View.GONE);
                phoneNotification.setVisibility(View.GONE);
            }
        }
    }

    private void setupTextFields() {
        // Setters are found by reflection with a single String parameter; getDeclaredMethod sees
        // only methods declared on the runtime class itself, not inherited ones. A lookup failure
        // is logged, and any dialogs after the failing one are not built.
        Class<? extends HouseholdMember> householdMemberClass = mHouseholdMember.getClass();
        Class<? extends AccountPhoneNumber> phoneNumberClass = mNumber.getClass();

        try {
            List<Method> methods = new ArrayList<Method>();
            methods.add(householdMemberClass.getDeclaredMethod("setName", new Class<?>[] { String.class }));
            methods.add(householdMemberClass.getDeclaredMethod("setEmail", new Class<?>[] { String.class }));
            // The order of the methods list matters: setText index 0 fills the field bound to
            // setName and index 1 the one bound to setEmail. The dialog's index is its position in
            // mDialogs, so the add order fixes indexes 0 to 3.
            EditTextDialog e = new EditTextDialog(this, mDialogs.size(), R.layout.settings_name_email, mScrollView, (RelativeLayout) findViewById(R.id.name_email), mHouseholdMember, methods);
            e.setText(0, mHouseholdMember.getName());
            e.setText(1, mHouseholdMember.getEmail());
            mDialogs.add(e);

            List<Method> methods1 = new ArrayList<Method>();
            methods1.add(phoneNumberClass.getDeclaredMethod("setPhoneNumber", new Class<?>[] { String.class }));
            EditPhoneDialog e2 = new EditPhoneDialog(this, mDialogs.size(), R.layout.settings_edit_member_phone, mScrollView, (RelativeLayout) findViewById(R.id.phone), mNumber, methods1);
            e2.setText(0, mNumber.getPhoneNumber());
            mDialogs.add(e2);
            
            // The carrier dialog gets only the Canadian carrier list, matching the rule that only
            // Canadian numbers need a carrier.
            EditPhoneCarrierDialog e3 = new EditPhoneCarrierDialog(this, mDialogs.size(), mScrollView, (RelativeLayout) findViewById(R.id.carrier), mNumber, mCarrierInfo.getCanadianCarriers());
            mDialogs.add(e3);

            EditColorDialog e4 = new EditColorDialog(this, mDialogs.size(), mScrollView, (RelativeLayout) findViewById(R.id.name_color), mHouseholdMember);
            mDialogs.add(e4);
        } catch (SecurityException e) {
            LogUtils.log(LOG, "problem retrieving method", e);
        } catch (NoSuchMethodException e) {
            LogUtils.log(LOG, "problem retrieving method", e);
        }

        // Focus goes to the name/email row even when the reflection lookup failed.
        findViewById(R.id.name_email).requestFocus();
    }

    @Override
    public void onClick(View view) {
        // Expects the clicked view's tag to be a String; it is only logged.
        String memberId = (String) view.getTag();
        Log.d("CLICKED: ", memberId);
    }

    public void onClose() {
        // reset scroll position when an edit closes
        mScrollView.smoothScrollTo(0, 0);
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        // Declares HOUSEHOLD as the only data type this screen reports interest in; phone settings
        // are not listed.
        return new ResourceState.CoziDataType[] {
                ResourceState.CoziDataType.HOUSEHOLD
        };
    }

    @Override
    public void dataUpdated() {
        // Updates that arrive without a pending save are ignored, so the screen stays open.
        if (mSavePressed) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void checkForErrors() {
        HouseholdProvider provider = HouseholdProvider.getInstance(getApplicationContext());
        // Only the first failed update is used for the message. Clearing mSavePressed stops a
        // later dataUpdated from finishing the screen, and the shade is removed so the user can
        // edit again. A title equal to the duplicate-email title picks dialog 108 instead of 101.
        mUpdateErrors = provider.getFailedHouseholdUpdates();
        if (mUpdateErrors != null && mUpdateErrors.size() > 0) {
            mSavePressed = false;

            AlertUtils.updateUpdateErrorMessaging(this, mUpdateErrors.get(0), mHousehold);
            if (getString(R.string.message_email_duplicate_title).equals(mUpdateErrors.get(0).getDialogTitle())) {
                doDialogShow(108);
            } else {
                doDialogShow(101);
            }

            setWindowShade(false);
        }
    }

    @Override
    protected void updateErrorDialogDismissed() {
        // Failures are cleared when their dialog closes; the screen then finishes with RESULT_OK
        // unless the first failure had status 409, in which case it stays open for the user to
        // correct the fields.
        HouseholdProvider.getInstance(getApplicationContext()).clearFailedHouseholdUpdates();
        if (mUpdateErrors != null && mUpdateErrors.size() > 0) {
            if (mUpdateErrors.get(0).getStatusCode() != 409) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onCloseEdit(EditDialog dialog) {
        // Called whenever an edit dialog closes. A number with text or key is stored into the
        // phone settings under the member id, which lets mPhoneSettings.fieldChanged reflect it,
        // and the status rows are refreshed.
        if (!StringUtils.isNullOrEmpty(mNumber.getPhoneNumber()) || !StringUtils.isNullOrEmpty(mNumber.getPhoneNumberKey())) {
            mPhoneSettings.setAccountPhoneNumber(mHouseholdMember.getId(), mNumber);
            updatePhoneSettingsDisplay(mHouseholdMember.getName());
        }
        updateConfirmState();
    }

    /**
     * Enables the confirm button only if a field has changed
     */
    public void updateConfirmState() {
        View confirm = findViewById(R.id.confirm);
        if (confirm != null) {
            confirm.setEnabled(fieldChanged());
        }
    }

    private boolean fieldChanged() {
        // True when either the member or the phone settings report a change; this drives both the
        // confirm button state and the cancel confirmation.
        return mHouseholdMember.fieldChanged() || mPhoneSettings.fieldChanged();
    }

    @Override
    protected int[] getButtonsToCobrand() {
        // Ids of the three toolbar buttons passed to the base class by getButtonsToCobrand.
        return new int[] { R.id.confirm, R.id.cancel, R.id.delete };
    }

    @Override
	public boolean isEditActivity() {
		return true;
	}
}
