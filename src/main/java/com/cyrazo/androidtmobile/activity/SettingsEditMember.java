/*
 * Shows and edits one household member's name, email, color and phone number, then saves them
 * through the household and phone-settings providers. onCreate builds the views first, then
 * setupData loads the household and phone settings, either as JSON from the saved bundle or from
 * the providers. It picks or creates the member from the intent's member id and wires EditDialog
 * instances that write straight into the member and its AccountPhoneNumber. Each closed dialog
 * calls onCloseEdit, which copies a non-empty number into mPhoneSettings and refreshes the confirm
 * button. buttonConfirm validates, sets mSavePressed and sends updates; dataUpdated finishes only
 * once that flag is set, and checkForErrors clears it on failure.
 */
package com.cyrazo.androidtmobile.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.data.ConfigProvider;
import com.cyrazo.androidtmobile.data.HouseholdProvider;
import com.cyrazo.androidtmobile.data.PhoneSettingsProvider;
import com.cyrazo.androidtmobile.model.AccountPhoneNumber;
import com.cyrazo.androidtmobile.model.CarrierInformation;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.HouseholdMember;
import com.cyrazo.androidtmobile.model.JsonUtils;
import com.cyrazo.androidtmobile.model.PhoneSettings;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.AlertUtils;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.PreferencesUtils;
import com.cyrazo.androidtmobile.util.StringUtils;
import com.cyrazo.androidtmobile.widget.CoziAlertDialog;
import com.cyrazo.androidtmobile.widget.EditColorDialog;
import com.cyrazo.androidtmobile.widget.EditDialog;
import com.cyrazo.androidtmobile.widget.EditPhoneCarrierDialog;
import com.cyrazo.androidtmobile.widget.EditPhoneDialog;
import com.cyrazo.androidtmobile.widget.EditTextDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * SettingsEditMember for editing/viewing a household member
 */
public class SettingsEditMember extends CoziBaseActivity implements EditDialog.OnCloseEditListener, View.OnClickListener {

    /**
     * Dialog ids passed to doDialogShow and built in onCreateDialog; ids with no case there (such
     * as 101 and 108 in checkForErrors) go to the base class, so new ids here must not reuse
     * those.
     */
    public static final int DIALOG_ENTER_NUMBER = 204;
    /**
     * Used both as the intent extra naming the member and as the saved-state key; the extra values
     * "newAdult" and "newOther" create a member instead of loading one.
     */
    static final String KEY_MEMBER_ID = "memberId";
    
    private static final int DIALOG_CONFIRM_CANCEL = 202;
    private static final int DIALOG_CONFIRM_DELETE = 203;
    private static final int DIALOG_SELECT_CARRIER = 205;
    private static final int DIALOG_NAME_ERROR = 206;
    private static final int DIALOG_EMAIL_ERROR = 207;
    private static final int DIALOG_EMAIL_REQUIRED = 208;
    private static final int DIALOG_EMAIL_PREVENT_DELETE = 209;
    private static final String LOG = "activity";
    private static final String KEY_HOUSEHOLD_DATA = "household";
    private static final String KEY_PHONE_SETTINGS = "phoneSettings";
    private static final String KEY_IS_NEW = "isNew";
    private static final String KEY_SAVE_PRESSED = "savePressed";

    /**
     * Taken from mHousehold via getMember, addAdult or addOther; the dialogs edit this object, and
     * buttonConfirm saves mHousehold rather than the member alone.
     */
    private HouseholdMember mHouseholdMember;

    private Household mHousehold;

    /**
     * Holds phone numbers keyed by member id; the current member's entry is mNumber, written back
     * in onCloseEdit.
     */
    private PhoneSettings mPhoneSettings;
    /**
     * False only when the intent names an existing member; when true, delete is hidden and the add
     * title is used.
     */
    private boolean mIsNew;
    /**
     * The member's AccountPhoneNumber, or a fresh empty one when the settings have none for this
     * id; it enters mPhoneSettings only after it gets a number or key.
     */
    private AccountPhoneNumber mNumber;
    private CarrierInformation mCarrierInfo;
    private TextView mLargeScreenHeader;
    private ScrollView mScrollView;
    /**
     * Set by buttonConfirm before the updates go out and cleared by checkForErrors on failure;
     * dataUpdated finishes only while it is true, and buttonCancel skips the discard prompt while
     * it is true.
     */
    private boolean mSavePressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupViews must run before setupData, which fills the views and reads
        // mLargeScreenHeader; updateConfirmState comes last because it needs the member and the
        // phone settings.
        super.onCreate(savedInstanceState);
        setupViews();
        setupWindowShade();
        setupData(savedInstanceState);
        updateConfirmState();        
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Household and phone settings are kept as JSON and the member as an id, so setupData can
        // rebuild unsaved edits, including a newly added member that exists only inside
        // mHousehold.
        super.onSaveInstanceState(outState);
        if (mHousehold != null) {
            outState.putString(KEY_HOUSEHOLD_DATA, mHousehold.getJSONString());
        }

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

        setContentView(R.layout.settings_edit_member, R.layout.settings_edit_member_content, R.layout.save_cancel_toolbar);
        
        Button confirm = (Button) findViewById(R.id.confirm);
        confirm.setText(R.string.button_confirm);
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        // mLargeScreenHeader stays null on other screens; setupData checks for that before setting
        // its text.
        if (mPageLayout.isLargeScreenDevice()) {
            View largeScreenHeader = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header,true);
            mLargeScreenHeader = (TextView) largeScreenHeader.findViewById(R.id.edit_header);    
        }
        setupTitleBar();
    }

    public void buttonConfirm(View view) {
        boolean hasNumber = false;
        // A number key with no number text still counts as having a number, so the phone settings
        // are saved and the carrier check applies.
        if (!StringUtils.isNullOrEmpty(mNumber.getPhoneNumber()) || !StringUtils.isNullOrEmpty(mNumber.getPhoneNumberKey())) {
            hasNumber = true;
            if (mCarrierInfo.isCanadian(mNumber) && StringUtils.isNullOrEmpty(mNumber.getCarrierId())) {
                doDialogShow(DIALOG_SELECT_CARRIER);
                return;
            }
        }
        if (StringUtils.isNullOrEmpty(mHouseholdMember.getName())) {
            doDialogShow(DIALOG_NAME_ERROR);
        } else {
            boolean required = isEmailRequired();
            String email = mHouseholdMember.getEmail();
            if (required && StringUtils.isNullOrEmpty(email)) {
                doDialogShow(DIALOG_EMAIL_REQUIRED);
            } else if (!StringUtils.isNullOrEmpty(email) && (!email.contains("@") || email.endsWith("@"))) {
                doDialogShow(DIALOG_EMAIL_ERROR);
            } else {
                // The flag is set before the provider calls so that a dataUpdated callback caused
                // by them finishes the activity; the shade is hidden again only by checkForErrors.
                mSavePressed = true;
                setWindowShade(true);
                // The household is always sent, but phone settings are sent only when the member
                // has a number or key.
                HouseholdProvider.getInstance(SettingsEditMember.this).updateHousehold(mHousehold);
                if (hasNumber) {                    
                    PhoneSettingsProvider.getInstance(SettingsEditMember.this).updatePhoneSettings(
                            mPhoneSettings);
                }
            }
        }
    }

    /**
     * True only when the edited member is among the adults and is either the sole adult or has a
     * fellow adult with an empty email. Example: adults A (edited) and B with an email give false;
     * adding adult C with no email gives true. A member who is not an adult always gets false.
     */
    private boolean isEmailRequired() {
        boolean required = false;
        List<HouseholdMember> adults = mHousehold.getAdults();
        // check if the current member is an adult
        boolean isCurrentAdult = false;

        for (HouseholdMember adult : adults) {
            if (adult.getId().equals(mHouseholdMember.getId())) {
                isCurrentAdult = true;
            }
        }

        if (isCurrentAdult) {
            // required if this is the only adult or another adult has no email.
            if (adults.size() == 1) {
                required = true;
            } else {
                for (HouseholdMember adult : adults) {
                    if (!adult.getId().equals(mHouseholdMember.getId())) {
                        if (StringUtils.isNullOrEmpty(adult.getEmail())) {
                            required = true;
                        }
                    }
                }
            }
        }
        return required;
    }

    public void buttonCancel(View view) {

        // The prompt appears only when the member or the phone settings changed and no save is in
        // progress; otherwise the activity ends with RESULT_CANCELED straight away.
        if (fieldChanged() && !mSavePressed) {
            doDialogShow(DIALOG_CONFIRM_CANCEL);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    public void buttonDelete(View view) {
        // Uses the same rule as confirm, so a member whose email is required cannot be deleted
        // here; a message replaces the delete prompt.
        if (isEmailRequired()) {
            doDialogShow(DIALOG_EMAIL_PREVENT_DELETE);
        } else {
            doDialogShow(DIALOG_CONFIRM_DELETE);
        }
    }
    
    public void buttonResendText(View view) {
        PhoneSettingsProvider provider = PhoneSettingsProvider.getInstance(SettingsEditMember.this);
        // Resending uses the stored phone number key, not the number text shown in the view.
        provider.resendActivationMessage(mNumber.getPhoneNumberKey());
    }

    @Override
    public void onBackPressed() {
        // Back goes through buttonCancel so unsaved changes still raise the discard prompt.
        buttonCancel(null);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every show, so the prevent-delete title carries the current member's name and
        // replaces the title set in onCreateDialog.
        switch (id) {
        case DIALOG_EMAIL_PREVENT_DELETE:
            dialog.setTitle(getString(R.string.message_user_no_delete, mHouseholdMember.getName()));
            break;
        }
        super.onPrepareDialog(id, dialog);      
    }
    
    /**
     * Builds the dialog for each of this activity's ids; any other id is passed to the base class.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_EMAIL_PREVENT_DELETE:
            CoziAlertDialog preventDelete = new CoziAlertDialog(SettingsEditMember.this);
            preventDelete.setTitle(R.string.message_email_required_msg);
            preventDelete.setMessage(R.string.message_email_required_msg);
            dialog = preventDelete;
            break;
        case DIALOG_ENTER_NUMBER:
            CoziAlertDialog alrt = new CoziAlertDialog(SettingsEditMember.this, false);
            alrt.setTitle(R.string.message_incomplete_phone);
            alrt.setOkButtonText(R.string.button_ok);
            dialog = alrt;
            break;
        case DIALOG_CONFIRM_CANCEL:
            CoziAlertDialog cncl = new CoziAlertDialog(SettingsEditMember.this, true);
            cncl.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {

                @Override
                public void onButtonClick() {
                    // Confirming the discard ends with RESULT_CANCELED without calling either
                    // provider.
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            cncl.setTitle(R.string.message_confirm_cancel_settings_main);
            cncl.setOkButtonText(R.string.button_yes);
            cncl.setCancelButtonText(R.string.button_no);
            dialog = cncl;
            break;
        case DIALOG_CONFIRM_DELETE:
            CoziAlertDialog del = new CoziAlertDialog(SettingsEditMember.this, true);
            del.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {

                @Override
                public void onButtonClick() {
                    // Removes the member and sends the household at once. The activity then
                    // finishes with RESULT_OK without setting mSavePressed or waiting for
                    // dataUpdated.
                    mHousehold.deleteMember(mHouseholdMember);
                    HouseholdProvider.getInstance(SettingsEditMember.this)
                            .updateHousehold(mHousehold);
                    // If device notifications are on and tied to the deleted member's id, they are
                    // switched off so they do not point at a missing member.
                    if (PreferencesUtils.getBoolean(SettingsEditMember.this,
                            PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false)) {
                        String deviceMemberId = PreferencesUtils.getString(SettingsEditMember.this,
                                PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, null);
                        if (!StringUtils.isNullOrEmpty(deviceMemberId)
                                && deviceMemberId.equals(mHouseholdMember.getId())) {
                            SettingsEditDeviceNotifications.saveDeviceNotifications(
                                    SettingsEditMember.this, false, null);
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
        case DIALOG_SELECT_CARRIER:
            alrt = new CoziAlertDialog(SettingsEditMember.this, false);
            alrt.setTitle(R.string.message_select_carrier);
            alrt.setOkButtonText(R.string.button_ok);
            dialog = alrt;
            break;
        case DIALOG_NAME_ERROR:
            alrt = new CoziAlertDialog(SettingsEditMember.this);
            alrt.setTitle(R.string.message_error_member);
            alrt.setMessage(R.string.message_enter_name);
            dialog = alrt;
            break;
        case DIALOG_EMAIL_ERROR:
            alrt = new CoziAlertDialog(SettingsEditMember.this);
            alrt.setTitle(R.string.message_error_member);
            alrt.setMessage(R.string.message_bad_email);
            dialog = alrt;
            break;
        case DIALOG_EMAIL_REQUIRED:
            alrt = new CoziAlertDialog(SettingsEditMember.this);
            alrt.setTitle(R.string.message_email_required_title);
            alrt.setMessage(R.string.message_email_required_msg);
            dialog = alrt;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * A saved bundle takes priority over the intent. After recreation, the household, member and
     * phone settings come from the bundle. Otherwise they come from the providers, and the intent
     * id picks the member: "newAdult" or "newOther" adds one, and any other id loads an existing
     * member and clears mIsNew.
     */
    private void setupData(Bundle savedInstanceState) {
        PhoneSettingsProvider provider = PhoneSettingsProvider.getInstance(SettingsEditMember.this);
        String json;
        if (savedInstanceState != null) {
            json = savedInstanceState.getString(KEY_HOUSEHOLD_DATA);
            mHousehold = JsonUtils.jsonStringToModel(json, Household.class);

            String id = savedInstanceState.getString(KEY_MEMBER_ID);
            // The member is looked up inside the restored household, so edits land in the object
            // that updateHousehold will send.
            mHouseholdMember = mHousehold.getMember(id);

            json = savedInstanceState.getString(KEY_PHONE_SETTINGS);
            mPhoneSettings = JsonUtils.jsonStringToModel(json, PhoneSettings.class);

            mIsNew = savedInstanceState.getBoolean(KEY_IS_NEW);
            mSavePressed = savedInstanceState.getBoolean(KEY_SAVE_PRESSED);
        } else {
            mIsNew = true;
            mPhoneSettings = provider.getPhoneSettings();
            mHousehold = HouseholdProvider.getInstance(this).getHousehold();
            if (getIntent().hasExtra(KEY_MEMBER_ID)) {
                String id = getIntent().getStringExtra(KEY_MEMBER_ID);
                if (id.equals("newAdult")) {
                    mHouseholdMember = mHousehold.addAdult();
                } else if (id.equals("newOther")) {
                    mHouseholdMember = mHousehold.addOther();
                } else {
                    mHouseholdMember = mHousehold.getMember(id);
                    mIsNew = false;
                }
            }
        }
        mCarrierInfo = provider.getCarrierInformation();
        // The number is found by member id; a new member normally has none, so the empty fallback
        // gives the phone dialog an object to write into.
        mNumber = mPhoneSettings.getAccountPhoneNumber(mHouseholdMember.getId());
        if (mNumber == null) {
            mNumber = new AccountPhoneNumber();
        }

        TextView name = (TextView) findViewById(R.id.view_name);
        name.setText(mHouseholdMember.getName());

        TextView email = (TextView) findViewById(R.id.view_email);
        email.setText(mHouseholdMember.getEmail());

        TextView phone = (TextView) findViewById(R.id.view_phone);
        TextView carrier = (TextView) findViewById(R.id.view_carrier);
        // A carrier name is shown only when there is a number and its carrier id matches one of
        // the Canadian carriers.
        if (mNumber.getPhoneNumber() != null) {
            phone.setText(mNumber.getPhoneNumber());
            String carrierId = mNumber.getCarrierId();
            if (carrierId != null) {
                CarrierInformation.Carrier carrierInfo = mCarrierInfo.getCanadianCarrier(carrierId);
                if (carrierInfo != null) {
                    carrier.setText(carrierInfo.getName());
                }
            }
        }

        List<HouseholdMember> adults = mHousehold.getAdults();
        // Delete is hidden for the first adult in the list and for new members, so neither can be
        // deleted from this screen.
        if (mHouseholdMember.getId().equals(adults.get(0).getId()) || mIsNew) {
            findViewById(R.id.delete).setVisibility(View.GONE);
        } else {
            findViewById(R.id.delete).setVisibility(View.VISIBLE);
        }

        if (mIsNew) {
        	mPageLayout.setTitle(getResources().getString(R.string.header_settings_add_member));

        } else {
        	mPageLayout.setTitle(getResources().getString(R.string.header_settings_edit_member));
        }
        
        if (mPageLayout.isLargeScreenDevice() && mLargeScreenHeader != null) {
            // title text
            if (mIsNew) {
                mLargeScreenHeader.setText(R.string.header_settings_add_member);
            } else {
                mLargeScreenHeader.setText(R.string.header_settings_edit_member);
            }            
        }
        

        
        FrameLayout colorView = (FrameLayout) findViewById(R.id.view_color);
        ActivityUtils.setupMemberAttendeeDot(colorView, this, mHouseholdMember.getColorIndex());
        // setupTextFields appends to this list, and each dialog takes the current list size as its
        // index, so they are numbered 0 to 3 in the order added.
        if (mDialogs == null) {
            mDialogs = new ArrayList<EditDialog>();
        }
        setupTextFields();
        updatePhoneSettingsDisplay(mHouseholdMember.getName());
    }

    /**
     * Phone and carrier rows are hidden when phone settings are disabled in config. Otherwise the
     * carrier row appears only for Canadian numbers, and a status line is chosen from mNumber's
     * status.
     */
    private void updatePhoneSettingsDisplay(String name) {
        View carrierSelector = findViewById(R.id.carrier);
        View phoneEntry = findViewById(R.id.phone);
        if (!ConfigProvider.isPhoneSettingsEnabled(SettingsEditMember.this)) {
            carrierSelector.setVisibility(View.GONE);
            phoneEntry.setVisibility(View.GONE);
        } else {
            if (mCarrierInfo.isCanadian(mNumber)) {
                carrierSelector.setVisibility(View.VISIBLE);
            } else {
                carrierSelector.setVisibility(View.GONE);
            }
    
            View resendText = findViewById(R.id.resend_text);
            TextView phoneNotification = (TextView) findViewById(R.id.phone_pending_notification);
            // Pending verification shows the resend link plus text naming the member. Opt-out, the
            // carrier failures, unsupported carrier and undeliverable each show a message without
            // resend. Any other status, null included, hides both.
            String phoneStatus = mNumber.getStatus();
            if ("PENDINGVERIFICATION".equals(phoneStatus)) {
                resendText.setVisibility(View.VISIBLE);
                phoneNotification.setVisibility(View.VISIBLE);
                phoneNotification.setText(getString(R.string.message_text_sent, name));
            } else if ("OPTOUT".equals(phoneStatus)) {
                resendText.setVisibility(View.GONE);
                phoneNotification.setVisibility(View.VISIBLE);
                phoneNotification.setText(R.string.message_phone_opt_out);
            } else if ("CARRIERBLOCKED".equals(phoneStatus) || "CARRIERERROR".equals(phoneStatus)
                    || "CARRIERACCOUNTERROR".equals(phoneStatus)
                    || "UNKNOWNERROR".equals(phoneStatus)) {
                resendText.setVisibility(View.GONE);
                phoneNotification.setVisibility(View.VISIBLE);
                phoneNotification.setText(R.string.message_phone_carrier_error);
            } else if ("UNSUPPORTEDCARRIER".equals(phoneStatus)) {
                resendText.setVisibility(View.GONE);
                phoneNotification.setVisibility(View.VISIBLE);
                phoneNotification.setText(R.string.message_phone_unsupported_carrier);
            } else if ("UNDELIVERABLENUMBER".equals(phoneStatus)) {
                resendText.setVisibility(View.GONE);
                phoneNotification.setVisibility(View.VISIBLE);
                phoneNotification.setText(R.string.message_phone_undeliverable);
            } else {
                resendText.setVisibility(View.GONE);
                phoneNotification.setVisibility(View.GONE);
    
            }
        }
    }

    /**
     * Setters are found by name with one String parameter; getDeclaredMethod sees only methods
     * declared on the class itself, not inherited ones. If a lookup throws, the exception is
     * logged and every dialog after that point is skipped.
     */
    private void setupTextFields() {
        Class clazz = mHouseholdMember.getClass();
        Class phoneClazz = mNumber.getClass();
        try {
            List<Method> methods = new ArrayList<Method>();
            methods.add(clazz.getDeclaredMethod("setName", new Class<?>[] {
                String.class
            }));
            methods.add(clazz.getDeclaredMethod("setEmail", new Class<?>[] {
                String.class
            }));
            EditTextDialog nameEntry = new EditTextDialog(this, mDialogs.size(),
                    R.layout.settings_name_email, mScrollView,
                    (RelativeLayout) findViewById(R.id.name_email), mHouseholdMember, methods);
            // Text indices follow the methods list order: 0 is setName and 1 is setEmail.
            nameEntry.setText(0, mHouseholdMember.getName());
            nameEntry.setText(1, mHouseholdMember.getEmail());
            mDialogs.add(nameEntry);

            List<Method> methodList = new ArrayList<Method>();
            methodList.add(phoneClazz.getDeclaredMethod("setPhoneNumber", new Class<?>[] {
                String.class
            }));
            // Edits mNumber through setPhoneNumber; the value reaches mPhoneSettings only via
            // onCloseEdit.
            EditPhoneDialog phoneEntry = new EditPhoneDialog(this, mDialogs.size(),
                    R.layout.settings_edit_member_phone, mScrollView, (RelativeLayout) findViewById(R.id.phone),
                    mNumber, methodList);
            phoneEntry.setText(0, mNumber.getPhoneNumber());
            mDialogs.add(phoneEntry);

            // Edits mNumber's carrier directly, offering only the Canadian carriers.
            EditPhoneCarrierDialog carrierEntry = new EditPhoneCarrierDialog(this, mDialogs.size(),
                    mScrollView, (RelativeLayout) findViewById(R.id.carrier), mNumber,
                    mCarrierInfo.getCanadianCarriers());
            mDialogs.add(carrierEntry);
            
            EditColorDialog colorEntry = new EditColorDialog(this, mDialogs.size(),
            		mScrollView, (RelativeLayout) findViewById(R.id.name_color), mHouseholdMember);
        	mDialogs.add(colorEntry);

        } catch (SecurityException e) {
            LogUtils.log(LOG, "problem retrieving method", e);
        } catch (NoSuchMethodException e) {
            LogUtils.log(LOG, "problem retrieving method", e);
        }
        // Focus starts on the name and email row, even if the reflection lookup failed.
        findViewById(R.id.name_email).requestFocus();
    }

    @Override
    public void onClick(View v) {
        // Only logs the clicked view's tag; the cast needs the tag to be a String or null.
        String id = (String) v.getTag();
        Log.d("CLICKED: ", id);
    }

    public void onClose() {
        // Returns the scroll view to the top whenever an edit dialog closes.
        mScrollView.smoothScrollTo(0, 0);
    }

    @Override
    protected int[] getButtonsToCobrand() {
        return new int[] {
                R.id.confirm, R.id.cancel, R.id.delete
        };
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        // Lists only household data; phone settings are not among the types returned.
        return new ResourceState.CoziDataType[] {
            ResourceState.CoziDataType.HOUSEHOLD
        };
    }

    @Override
    public void dataUpdated() {
        // Ignoring updates until a save was pressed keeps household refreshes during editing from
        // closing the screen.
        if (mSavePressed) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void checkForErrors() {
        HouseholdProvider provider = HouseholdProvider.getInstance(getApplicationContext());
        mUpdateErrors = provider.getFailedHouseholdUpdates();
        if (mUpdateErrors != null && mUpdateErrors.size() > 0) {
            mSavePressed = false;
            AlertUtils.updateUpdateErrorMessaging(this, mUpdateErrors.get(0), mHousehold);
            if (getString(R.string.message_email_duplicate_title).equals(mUpdateErrors.get(0).getDialogTitle())){
            	doDialogShow(108);
            }else{
            	doDialogShow(101);
            }                
            setWindowShade(false);
        }
    }

    /**
     * Failed updates are cleared first, so checkForErrors will not show them again. The activity
     * then finishes unless the first error's status was 409 (HTTP Conflict), which keeps it open
     * for correction.
     */
    protected void updateErrorDialogDismissed() {
        HouseholdProvider provider = HouseholdProvider.getInstance(getApplicationContext());
        provider.clearFailedHouseholdUpdates();
        if (mUpdateErrors != null && mUpdateErrors.size() > 0) {
            if (mUpdateErrors.get(0).getStatusCode() != 409) {
                // not conflict then finish
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public boolean isEditActivity() {
        return true;
    }
    
    @Override
    public void onCloseEdit(EditDialog dialog) {
        // The number is stored only when it has text or a key, so closing an untouched phone field
        // never adds an empty entry for the member.
        if (!StringUtils.isNullOrEmpty(mNumber.getPhoneNumber())
                || !StringUtils.isNullOrEmpty(mNumber.getPhoneNumberKey())) {
            mPhoneSettings.setAccountPhoneNumber(mHouseholdMember.getId(), mNumber);
            updatePhoneSettingsDisplay(mHouseholdMember.getName());
        }
        updateConfirmState();
    }   

    public void updateConfirmState() {
        // Confirm is enabled only while something differs from the loaded values.
        View confirm = findViewById(R.id.confirm);
        if(confirm != null) {
            confirm.setEnabled(fieldChanged());
        }
    }
    
    private boolean fieldChanged() {
        // The phone side counts only after onCloseEdit has put mNumber into mPhoneSettings.
        boolean memberChanged = mHouseholdMember.fieldChanged();
        boolean phoneChanged = mPhoneSettings.fieldChanged();
        return memberChanged || phoneChanged;
    }
}
