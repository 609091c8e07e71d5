/*
 * Lets the user add or edit one household member (name, email, color, and an optional phone number
 * with carrier) and saves the result through the household and phone settings providers. onCreate
 * builds the views, then setupData loads the household and phone settings from the saved bundle or
 * from the providers plus the intent's member id, and wires inline edit dialogs that write
 * straight into the member and phone number objects through reflected setters. Each closed edit
 * refreshes the phone section and the confirm button. Confirm validates, sets mSavePressed and
 * starts the updates; dataUpdated then finishes the screen, or checkForErrors reports a failure
 * and allows a retry.
 */
package com.cyrazo.android.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.ConfigProvider;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.data.PhoneSettingsProvider;
import com.cyrazo.android.model.AccountPhoneNumber;
import com.cyrazo.android.model.CarrierInformation;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.HouseholdMember;
import com.cyrazo.android.model.JsonUtils;
import com.cyrazo.android.model.PhoneSettings;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.AlertUtils;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.PreferencesUtils;
import com.cyrazo.android.util.StringUtils;
import com.cyrazo.android.widget.CoziAlertDialog;
import com.cyrazo.android.widget.EditColorDialog;
import com.cyrazo.android.widget.EditDialog;
import com.cyrazo.android.widget.EditPhoneCarrierDialog;
import com.cyrazo.android.widget.EditPhoneDialog;
import com.cyrazo.android.widget.EditTextDialog;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class SettingsEditMember extends CoziBaseActivity implements EditDialog.OnCloseEditListener, View.OnClickListener {
  /**
   * Intent extra and bundle key for the member id; the intent values "newAdult" and "newOther"
   * create a new member instead of looking up an existing one.
   */
  static final String KEY_MEMBER_ID = "memberId";
  public static final int DIALOG_ENTER_NUMBER = 204;
  private static final String KEY_HOUSEHOLD_DATA = "household";
  private static final String KEY_PHONE_SETTINGS = "phoneSettings";
  private static final String KEY_SAVE_PRESSED = "savePressed";
  private static final String KEY_IS_NEW = "isNew";
  private static final String LOG = "activity";
  /**
   * These ids must stay distinct from the base class ids such as DIALOG_DUP_EMAIL and
   * DIALOG_UPDATE_ERROR_ID, because onCreateDialog passes only ids it does not match to super.
   */
  private static final int DIALOG_CONFIRM_CANCEL = 202;
  private static final int DIALOG_CONFIRM_DELETE = 203;
  private static final int DIALOG_SELECT_CARRIER = 205;
  private static final int DIALOG_NAME_ERROR = 206;
  private static final int DIALOG_EMAIL_ERROR = 207;
  private static final int DIALOG_EMAIL_REQUIRED = 208;
  private static final int DIALOG_EMAIL_PREVENT_DELETE = 209;
  private HouseholdMember mHouseholdMember;
  private Household mHousehold;
  /**
   * True for a member created by this screen; it hides the delete button, picks the add title, and
   * survives recreation through the bundle.
   */
  private boolean mIsNew;
  private TextView mLargeScreenHeader;
  private ScrollView mScrollView;
  /**
   * Set once confirm starts the updates; dataUpdated finishes only when it is true, buttonCancel
   * skips the discard prompt, and checkForErrors clears it so the user can retry.
   */
  private boolean mSavePressed = false;
  /**
   * Phone settings being edited; onCloseEdit stores this member's number into it, and confirm
   * saves it only when a number is present.
   */
  private PhoneSettings mPhoneSettings;
  /**
   * This member's number from the phone settings, or a blank instance when none exists; the phone
   * and carrier edit dialogs write into it directly.
   */
  private AccountPhoneNumber mNumber;
  private CarrierInformation mCarrierInfo;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // setupViews must run before setupData, which finds views and reads mScrollView and
    // mLargeScreenHeader; updateConfirmState runs last so the button reflects the loaded data.
    setupViews();
    setupWindowShade();
    setupData(savedInstanceState);
    updateConfirmState();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The member is not saved on its own: its edits travel inside the household JSON, and
    // setupData looks it up again by id in the restored household.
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

    Button buttonConfirm = (Button)findViewById(R.id.confirm);
    buttonConfirm.setText(R.string.button_confirm);

    mScrollView = (ScrollView)findViewById(R.id.scroll_view);

    // Only large screens get this header, so mLargeScreenHeader stays null elsewhere and setupData
    // checks for that.
    if (mPageLayout.isLargeScreenDevice()) {
      View header = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);
      mLargeScreenHeader = (TextView)header.findViewById(R.id.edit_header);
    }

    setupTitleBar();
  }

  public void buttonConfirm(View v) {
    boolean hasNumber = false;
    // A number counts as present when either the number text or its key is non-empty.
    if (!StringUtils.isNullOrEmpty(mNumber.getPhoneNumber()) || !StringUtils.isNullOrEmpty(mNumber.getPhoneNumberKey())) {
      hasNumber = true;

      // A carrier is demanded only for numbers the carrier information treats as Canadian.
      if (mCarrierInfo.isCanadian(mNumber) && StringUtils.isNullOrEmpty(mNumber.getCarrierId())) {
        doDialogShow(DIALOG_SELECT_CARRIER);
        return;
      }
    }

    // The checks run in a fixed order and stop at the first failure: missing carrier, empty name,
    // required email missing, then malformed email.
    String name = mHouseholdMember.getName();
    if (StringUtils.isNullOrEmpty(name)) {
      doDialogShow(DIALOG_NAME_ERROR);
      return;
    }
    
    boolean noEmail = isEmailRequired();
    String newEmail = mHouseholdMember.getEmail();
    
    // Email field is required but missing.
    if (noEmail && StringUtils.isNullOrEmpty(newEmail)) {
      doDialogShow(DIALOG_EMAIL_REQUIRED);
      return;
    }
    
    // The format check only asks for an @ that is not last, so "a@b" passes while "ab" and "a@"
    // both show DIALOG_EMAIL_ERROR.
    if (!StringUtils.isNullOrEmpty(newEmail)) {
       // If the email is not blank, check for correctness
      if (!newEmail.contains("@") || newEmail.endsWith("@")) {
        doDialogShow(DIALOG_EMAIL_ERROR);
        return;
      }
    }
    
    // The flag is set before the update call so that dataUpdated, reacting to the household
    // change, finishes the screen; the window shade is raised meanwhile.
    mSavePressed = true;
    setWindowShade(true);
    HouseholdProvider.getInstance(this).updateHousehold(mHousehold);
    
    // The household is always saved, but the phone settings only when this member has a number.
    if (hasNumber) {
      PhoneSettingsProvider.getInstance(this).updatePhoneSettings(mPhoneSettings);
    }
  }
  
  /**
   * @return true if this member is an adult and is either the only adult or
   * no other adult has an email. false otherwise.
   */
  private boolean isEmailRequired() {
    // Example: with adults A (this member) and B, the result is false if B has an email and true
    // if B has none; for a member who is not an adult it is always false.
    boolean noEmail = false;
    List<HouseholdMember> adults = mHousehold.getAdults();
    boolean isAdult = false;
    for (HouseholdMember adult : adults ) {
      if (adult.getId().equals(mHouseholdMember.getId())) {
        isAdult = true;
      }
    }
    
    if (isAdult) {
      // A sole adult always needs an email, whether or not one is filled in yet.
      if (adults.size() == 1) {
        noEmail = true;
      } else {
        noEmail = true;
        for (HouseholdMember adult : adults) {
          // Another adult with an email means this member's email is not the only one.
          if (!adult.getId().equals(mHouseholdMember.getId()) && !StringUtils.isNullOrEmpty(adult.getEmail())) {
            noEmail = false;
          }
        }
      }
    }
    
    return noEmail;
  }

  public void buttonCancel(View v) {
    // The discard prompt appears only for unsaved changes; once confirm has been pressed, cancel
    // leaves at once.
    if (fieldChanged() && !mSavePressed) {
      doDialogShow(DIALOG_CONFIRM_CANCEL);
    } else {
      setResult(RESULT_CANCELED);
      finish();
    }
  }

  public void buttonDelete(View v) {
    // The same rule that makes an email required also blocks deletion, so the only adult who could
    // hold the household's email cannot be deleted here.
    if (isEmailRequired()) {
      doDialogShow(DIALOG_EMAIL_PREVENT_DELETE);
    } else {
      doDialogShow(DIALOG_CONFIRM_DELETE);
    }
  }

  public void buttonResendText(View v) {
    // Uses the stored number key, not the typed number text.
    PhoneSettingsProvider.getInstance(this).resendActivationMessage(mNumber.getPhoneNumberKey());
  }

  @Override
  public void onBackPressed() {
    // Back goes through buttonCancel so the unsaved-change prompt still applies.
    buttonCancel(null);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // This runs before every show, so the title always carries the member's current name and
    // replaces the title set when the dialog was created.
    switch (id) {
      case DIALOG_EMAIL_PREVENT_DELETE: 
        dialog.setTitle(getString(R.string.message_user_no_delete, mHouseholdMember.getName()));    
        break;
    }

    super.onPrepareDialog(id, dialog);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_CONFIRM_CANCEL: {
        CoziAlertDialog cancelDialog = new CoziAlertDialog(this, true);
        cancelDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
          @Override
          public void onButtonClick() {
            // Confirming discards the edits: the screen finishes as cancelled and nothing is sent.
            setResult(RESULT_CANCELED);
            finish();
          }
        });
        cancelDialog.setTitle(R.string.message_confirm_cancel_settings_main);
        cancelDialog.setOkButtonText(R.string.button_yes);
        cancelDialog.setCancelButtonText(R.string.button_no);
        dialog = cancelDialog;
      }
      break;
      case DIALOG_CONFIRM_DELETE: {
        CoziAlertDialog deleteDialog = new CoziAlertDialog(this, true);
        deleteDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
          @Override
          public void onButtonClick() {
            // The member is removed and the household pushed, and the screen finishes with
            // RESULT_OK right away instead of waiting for dataUpdated.
            mHousehold.deleteMember(mHouseholdMember);
            HouseholdProvider.getInstance(SettingsEditMember.this).updateHousehold(mHousehold);

            // check to see if this member is used for device notifications. if so, set the notifications off
            if (PreferencesUtils.getBoolean(SettingsEditMember.this, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false)) {
              String memberId = PreferencesUtils.getString(SettingsEditMember.this, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, null);
              if (!StringUtils.isNullOrEmpty(memberId) && memberId.equals(mHouseholdMember.getId())) {
                SettingsEditDeviceNotifications.saveDeviceNotifications(SettingsEditMember.this, false, null);
              }
            }
            
            setResult(RESULT_OK);
            finish();
          }
        });

        deleteDialog.setTitle(R.string.message_confirm_delete_member);
        deleteDialog.setOkButtonText(R.string.button_delete);
        deleteDialog.setCancelButtonText(R.string.button_cancel);
        dialog = deleteDialog;
      }
      break;
      case DIALOG_ENTER_NUMBER: {
        CoziAlertDialog numberDialog = new CoziAlertDialog(this, false);
        numberDialog.setTitle(R.string.message_incomplete_phone);
        numberDialog.setOkButtonText(R.string.button_ok);
        dialog = numberDialog;
      }
      break;
      case DIALOG_SELECT_CARRIER: {
        CoziAlertDialog selectCarrierDialog = new CoziAlertDialog(this, false);
        selectCarrierDialog.setTitle(R.string.message_select_carrier);
        selectCarrierDialog.setOkButtonText(R.string.button_ok);
        dialog = selectCarrierDialog;
      }
      break;
      case DIALOG_NAME_ERROR: {
        CoziAlertDialog alert = new CoziAlertDialog(this);
        dialog = alert;
        alert.setTitle(R.string.message_error_member);
        alert.setMessage(R.string.message_enter_name);
      }
      break;
      case DIALOG_EMAIL_ERROR: {
        CoziAlertDialog alert = new CoziAlertDialog(this);
        dialog = alert;
        alert.setTitle(R.string.message_error_member);
        alert.setMessage(R.string.message_bad_email);
      }
      break;
      case DIALOG_EMAIL_REQUIRED: {
        CoziAlertDialog alert = new CoziAlertDialog(this);
        dialog = alert;
        alert.setTitle(R.string.message_email_required_title);
        alert.setMessage(R.string.message_email_required_msg);
      
      }
      break;
      case DIALOG_EMAIL_PREVENT_DELETE: {
        CoziAlertDialog alert = new CoziAlertDialog(this);
        dialog = alert;
        alert.setTitle(R.string.message_email_required_msg);
        alert.setMessage(R.string.message_email_required_msg);
      }
      break;
      default:
        // Ids not handled here, such as the base class error dialogs, are created by the parent
        // activity.
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  private void setupData(Bundle savedInstanceState) {
    PhoneSettingsProvider phoneSettingsProvider = PhoneSettingsProvider.getInstance(this);

    // Restore path: the household and phone settings are rebuilt from JSON, and the member is
    // found by id inside the restored household.
    if (savedInstanceState != null) {
      String householdString = savedInstanceState.getString(KEY_HOUSEHOLD_DATA);
      mHousehold = JsonUtils.jsonStringToModel(householdString, Household.class);

      String memberId = savedInstanceState.getString(KEY_MEMBER_ID);
      mHouseholdMember = mHousehold.getMember(memberId);

      String phoneSettingsString = savedInstanceState.getString(KEY_PHONE_SETTINGS);
      mPhoneSettings = JsonUtils.jsonStringToModel(phoneSettingsString, PhoneSettings.class);

      mIsNew = savedInstanceState.getBoolean(KEY_IS_NEW);
      mSavePressed = savedInstanceState.getBoolean(KEY_SAVE_PRESSED);
    } else {
      // Fresh start: mIsNew stays true for the "newAdult" and "newOther" values, which add a
      // member to the loaded household at once, and turns false only for an existing member id.
      mIsNew = true;
      mPhoneSettings = phoneSettingsProvider.getPhoneSettings();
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

    mCarrierInfo = phoneSettingsProvider.getCarrierInformation();
    // A blank number keeps later getter calls free of null checks; it reaches the phone settings
    // only through onCloseEdit once it holds a number or key.
    mNumber = mPhoneSettings.getAccountPhoneNumber(mHouseholdMember.getId());
    if (mNumber == null) {
      mNumber = new AccountPhoneNumber();
    }

    TextView nameOrEmailText = (TextView)findViewById(R.id.view_name);
    nameOrEmailText.setText(mHouseholdMember.getName());

    nameOrEmailText = (TextView)findViewById(R.id.view_email);
    nameOrEmailText.setText(mHouseholdMember.getEmail());

    TextView phoneInfo = (TextView)findViewById(R.id.view_phone);
    TextView carrierInfo = (TextView)findViewById(R.id.view_carrier);
    // The carrier name is shown only when a number exists and its carrier id matches a known
    // Canadian carrier.
    if (mNumber.getPhoneNumber() != null) {
      phoneInfo.setText(mNumber.getPhoneNumber());

      String carrierId = mNumber.getCarrierId();
      if (carrierId != null) {
        CarrierInformation.Carrier carrier = mCarrierInfo.getCanadianCarrier(carrierId);
        if (carrier != null) {
          carrierInfo.setText(carrier.getName());
        }
      }
    }

    List<HouseholdMember> adults = mHousehold.getAdults();
    // Delete is hidden for new members and for whichever member is first in the adults list; every
    // other member gets the button.
    if (mHouseholdMember.getId().equals(adults.get(0).getId()) || mIsNew) {
      View deleteButton = findViewById(R.id.delete);
      deleteButton.setVisibility(View.GONE);
    } else {
      View deleteButton = findViewById(R.id.delete);
      deleteButton.setVisibility(View.VISIBLE);
    }

    if (mIsNew) {
      mPageLayout.setTitle(getResources().getString(R.string.header_settings_add_member));
    } else {
      mPageLayout.setTitle(getResources().getString(R.string.header_settings_edit_member));
    }

    if (mPageLayout.isLargeScreenDevice() && mLargeScreenHeader != null) {
      if (mIsNew) {
        mLargeScreenHeader.setText(R.string.header_settings_add_member);
      } else {
        mLargeScreenHeader.setText(R.string.header_settings_edit_member);
      }
    }

    FrameLayout colorFrame = (FrameLayout)findViewById(R.id.view_color);
    ActivityUtils.setupMemberAttendeeDot(colorFrame, this, mHouseholdMember.getColorIndex());

    // The edit dialog list comes from the base class and is created here if absent, because
    // setupTextFields uses its size as each dialog's index.
    if (mDialogs == null) {
      mDialogs = new ArrayList<EditDialog>();
    }

    setupTextFields();
    updatePhoneSettingsDisplay(mHouseholdMember.getName());
  }

  private void updatePhoneSettingsDisplay(String name) {
    View carrierRow = findViewById(R.id.carrier);
    View phoneRow = findViewById(R.id.phone);

    // When phone settings are disabled by config, both the phone and carrier rows are hidden and
    // no status is shown.
    if (!ConfigProvider.isPhoneSettingsEnabled(this)) {
      carrierRow.setVisibility(View.GONE);
      phoneRow.setVisibility(View.GONE);
    } else {
      if (mCarrierInfo.isCanadian(mNumber)) {
        carrierRow.setVisibility(View.VISIBLE);
      } else {
        carrierRow.setVisibility(View.GONE);
      }

      View resend = findViewById(R.id.resend_text);
      TextView msg = (TextView)findViewById(R.id.phone_pending_notification);
      String status = mNumber.getStatus();
      // Only a number pending verification offers a resend, with a message naming the member; the
      // other known error statuses show a message without resend, and an unknown or null status
      // hides both.
      if ("PENDINGVERIFICATION".equals(status)) {
        resend.setVisibility(View.VISIBLE);
        msg.setVisibility(View.VISIBLE);
        msg.setText(getString(R.string.message_text_sent, name));
      } else if ("OPTOUT".equals(status)) {
        resend.setVisibility(View.GONE);
        msg.setVisibility(View.VISIBLE);
        msg.setText(R.string.message_phone_opt_out);
      } else if ("CARRIERBLOCKED".equals(status) || "CARRIERERROR".equals(status) || "CARRIERACCOUNTERROR".equals(status)
        || "UNKNOWNERROR".equals(status)) {
        resend.setVisibility(View.GONE);
        msg.setVisibility(View.VISIBLE);
        msg.setText(R.string.message_phone_carrier_error);
      } else if ("UNSUPPORTEDCARRIER".equals(status)) {
        resend.setVisibility(View.GONE);
        msg.setVisibility(View.VISIBLE);
        msg.setText(R.string.message_phone_unsupported_carrier);
      } else if ("UNDELIVERABLENUMBER".equals(status)) {
        resend.setVisibility(View.GONE);
        msg.setVisibility(View.VISIBLE);
        msg.setText(R.string.message_phone_undeliverable);
      } else {
        resend.setVisibility(View.GONE);
        msg.setVisibility(View.GONE);
      }     
    }
  }

  private void setupTextFields() {
    // The setters are looked up on the runtime classes with getDeclaredMethod, which finds only
    // methods declared directly on that class, not inherited ones.
    Class<? extends HouseholdMember> householdMember = mHouseholdMember.getClass();
    Class<? extends AccountPhoneNumber> accountMember = mNumber.getClass();
    try {
      List<Method> methods = new ArrayList<Method>();
      // The order of this list matches the setText indices below: 0 is the name and 1 is the
      // email.
      methods.add(householdMember.getDeclaredMethod("setName", new Class[] { String.class }));
      methods.add(householdMember.getDeclaredMethod("setEmail", new Class[] { String.class }));

      RelativeLayout nameEmailLayout = (RelativeLayout)findViewById(R.id.name_email);
      // mDialogs.size() at construction gives each dialog its position in the list, 0 through 3 in
      // the order added.
      EditTextDialog nameemailDialog = new EditTextDialog(this, mDialogs.size(), R.layout.settings_name_email, mScrollView, nameEmailLayout,
        mHouseholdMember, methods);
      nameemailDialog.setText(0, mHouseholdMember.getName());
      nameemailDialog.setText(1, mHouseholdMember.getEmail());
      mDialogs.add(nameemailDialog);

      methods = new ArrayList<Method>();
      methods.add(accountMember.getDeclaredMethod("setPhoneNumber", new Class[] { String.class }));

      RelativeLayout phoneLayout = (RelativeLayout)findViewById(R.id.phone);
      EditPhoneDialog phoneDialog = new EditPhoneDialog(this, mDialogs.size(), R.layout.settings_edit_member_phone, mScrollView, phoneLayout,
        mNumber, methods);
      phoneDialog.setText(0, mNumber.getPhoneNumber());

      mDialogs.add(phoneDialog);

      RelativeLayout carrierLayout = (RelativeLayout)findViewById(R.id.carrier);
      EditPhoneCarrierDialog carrierDialog = new EditPhoneCarrierDialog(this, mDialogs.size(), mScrollView, carrierLayout, mNumber, mCarrierInfo
        .getCanadianCarriers());
      mDialogs.add(carrierDialog);

      RelativeLayout colorLayout = (RelativeLayout)findViewById(R.id.name_color);
      EditColorDialog colorDialog = new EditColorDialog(this, mDialogs.size(), mScrollView, colorLayout, mHouseholdMember);
      mDialogs.add(colorDialog);
    } catch (SecurityException e) {
      LogUtils.log(LOG, "problem retrieving method", e);
    } catch (NoSuchMethodException e) {
      LogUtils.log(LOG, "problem retrieving method", e);
    }

    // Focus starts on the name and email row.
    findViewById(R.id.name_email).requestFocus();
  }

  public void onClick(View v) {
    String tag = (String)v.getTag();
    // Only logs the clicked view's tag; nothing else reacts here.
    Log.d("CLICKED: ", tag);
  }

  public void onClose() {
    // Each time an edit dialog closes, the form scrolls back to the top.
    mScrollView.smoothScrollTo(0, 0);
  }

  @Override
  public ResourceState.CoziDataType[] getDataTypes() {
    // Only household data changes lead to dataUpdated; phone settings updates do not.
    return new ResourceState.CoziDataType[] { ResourceState.CoziDataType.HOUSEHOLD };
  }

  @Override
  public void dataUpdated() {
    // Household updates caused by anything other than this screen's save leave the screen open.
    if (mSavePressed) {
      setResult(RESULT_OK);
      finish();
    }
  }

  @Override
  public void checkForErrors() {
    HouseholdProvider provider = HouseholdProvider.getInstance(getApplicationContext());
    // Only the first failed update drives the messaging; the duplicate email case is told apart by
    // comparing its dialog title with the duplicate email title string.
    mUpdateErrors = provider.getFailedHouseholdUpdates();
    if (mUpdateErrors != null && mUpdateErrors.size() > 0) {
      // Clearing the flag and lowering the shade lets the user correct the fields and press
      // confirm again.
      mSavePressed = false;
      AlertUtils.updateUpdateErrorMessaging(this, mUpdateErrors.get(0), mHousehold);
      
      if (getString(R.string.message_email_duplicate_title).equals(mUpdateErrors.get(0).getDialogTitle())) {
        doDialogShow(DIALOG_DUP_EMAIL);
      } else {
        doDialogShow(DIALOG_UPDATE_ERROR_ID);
      }
      setWindowShade(false);
    }
  }

  @Override
  protected void updateErrorDialogDismissed() {
    HouseholdProvider provider = HouseholdProvider.getInstance(getApplicationContext());
    // Failures are cleared first so they are not reported again, then the screen finishes unless
    // the first failure was HTTP 409 conflict, which keeps the user here to change the conflicting
    // value.
    provider.clearFailedHouseholdUpdates();

    if (mUpdateErrors != null && mUpdateErrors.size() > 0) {
      if (mUpdateErrors.get(0).getStatusCode() != HttpURLConnection.HTTP_CONFLICT) {
        setResult(RESULT_OK);
        finish();
      }
    }
  }

  @Override
  public void onCloseEdit(EditDialog dialog) {
    // The number is stored into the phone settings only when it has text or a key, and the status
    // rows are refreshed with the member's current name.
    if (!StringUtils.isNullOrEmpty(mNumber.getPhoneNumber()) || !StringUtils.isNullOrEmpty(mNumber.getPhoneNumberKey())) {
      mPhoneSettings.setAccountPhoneNumber(mHouseholdMember.getId(), mNumber);
      updatePhoneSettingsDisplay(mHouseholdMember.getName());
    }

    updateConfirmState();
  }

  // Update the enabled state of the confirm button when a field is updated
  public void updateConfirmState() {
    View confirm = findViewById(R.id.confirm);
    if (confirm != null) {
      confirm.setEnabled(fieldChanged());
    }
  }

  private boolean fieldChanged() {
    // Confirm is enabled and the discard prompt appears when either the member or the phone
    // settings report a change.
    return mHouseholdMember.fieldChanged() || mPhoneSettings.fieldChanged();
  }

  @Override
  protected int[] getButtonsToCobrand() {
    return new int[] { R.id.confirm, R.id.cancel, R.id.delete };
  }

  @Override
  public boolean isEditActivity() {
    return true;
  }
}
