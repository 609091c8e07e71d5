/*
 * Activity screen that edits one household member's name, email, colour, phone number and carrier,
 * or adds a new adult or other member. onCreate builds the views, then setupData loads the
 * household and phone settings from the providers or from saved state and wires inline edit
 * dialogs that write straight into mHouseholdMember and mNumber through reflected setters. Confirm
 * validates the carrier, name and email, sets mSavePressed, shows the window shade and sends the
 * household (plus phone settings when a number exists) to the providers. dataUpdated then finishes
 * the screen, while checkForErrors and updateErrorDialogDismissed handle failed updates.
 */
package com.cyrazo.androidfree.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.data.ConfigProvider;
import com.cyrazo.androidfree.data.HouseholdProvider;
import com.cyrazo.androidfree.data.PhoneSettingsProvider;
import com.cyrazo.androidfree.model.AccountPhoneNumber;
import com.cyrazo.androidfree.model.CarrierInformation;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.HouseholdMember;
import com.cyrazo.androidfree.model.JsonUtils;
import com.cyrazo.androidfree.model.PhoneSettings;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.AlertUtils;
import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.PreferencesUtils;
import com.cyrazo.androidfree.util.StringUtils;
import com.cyrazo.androidfree.widget.CoziAlertDialog;
import com.cyrazo.androidfree.widget.EditColorDialog;
import com.cyrazo.androidfree.widget.EditDialog;
import com.cyrazo.androidfree.widget.EditPhoneCarrierDialog;
import com.cyrazo.androidfree.widget.EditPhoneDialog;
import com.cyrazo.androidfree.widget.EditTextDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SettingsEditMember extends CoziBaseActivity implements EditDialog.OnCloseEditListener,
		View.OnClickListener {

	/**
	 * Used both as the intent extra and as the saved-state key; the values "newAdult" and
	 * "newOther" create a member, and any other value is looked up as an existing member id.
	 */
	static final String KEY_MEMBER_ID = "memberId";
	
	private static final String LOG = "activity";
	
	private static final String KEY_HOUSEHOLD_DATA = "household";
	private static final String KEY_PHONE_SETTINGS = "phoneSettings";
	private static final String KEY_IS_NEW = "isNew";
	private static final String KEY_SAVE_PRESSED = "savePressed";

	/**
	 * Ids for the dialogs built in onCreateDialog; unknown ids fall through to the base class.
	 */
	private static final int DIALOG_CONFIRM_CANCEL = 202;
	private static final int DIALOG_CONFIRM_DELETE = 203;
	public static final int DIALOG_ENTER_NUMBER = 204;
	private static final int DIALOG_SELECT_CARRIER = 205;
	private static final int DIALOG_NAME_ERROR = 206;
	private static final int DIALOG_EMAIL_ERROR = 207;
	private static final int DIALOG_EMAIL_REQUIRED = 208;
	private static final int DIALOG_EMAIL_PREVENT_DELETE = 209;
	
	private ScrollView mScrollView;
	private TextView mLargeScreenHeader;
	private Household mHousehold;
	private HouseholdMember mHouseholdMember;
	/**
	 * Phone number being edited for this member; it becomes a blank AccountPhoneNumber when none
	 * exists and is only stored into mPhoneSettings by onCloseEdit once it has a number or key.
	 */
	private AccountPhoneNumber mNumber;
	private CarrierInformation mCarrierInfo;
	private PhoneSettings mPhoneSettings;
	private boolean mIsNew;
	/**
	 * True once a save has been submitted: dataUpdated then finishes the screen and cancel skips
	 * its confirmation, and checkForErrors clears it on failure. It is kept in saved state so a
	 * save in flight across recreation still finishes.
	 */
	private boolean mSavePressed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setupViews must run before setupData, which looks up views and needs mScrollView and
		// mLargeScreenHeader; updateConfirmState comes last because it reads the loaded models.
		setupViews();
		setupWindowShade();
		setupData(savedInstanceState);
		updateConfirmState();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mHousehold != null) {
			// The whole household is saved as JSON because edits live only in these in-memory
			// models; the member is saved by id and resolved again from the restored household.
			String json = mHousehold.getJSONString();
			outState.putString(KEY_HOUSEHOLD_DATA, json);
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
		setContentView(R.layout.settings_edit_member, R.layout.settings_edit_member_content,
				R.layout.save_cancel_toolbar);

		final Button confirm = (Button) findViewById(R.id.confirm);
		confirm.setText(R.string.button_confirm);

		mScrollView = (ScrollView) findViewById(R.id.scroll_view);
		
		// Only large-screen layouts get the extra header, so mLargeScreenHeader stays null
		// otherwise.
		if (mPageLayout.isLargeScreenDevice()) {
			View whiteView = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);
			mLargeScreenHeader = (TextView) whiteView.findViewById(R.id.edit_header);
		}
		
		setupTitleBar();
	}

	public void buttonConfirm(View v) {
		// determine if they've entered a number
		boolean havePhone = false;
		// A number counts as present if either the typed number or the phone number key is set;
		// havePhone then decides whether phone settings are sent on save.
		final boolean noPhone = StringUtils.isNullOrEmpty(mNumber.getPhoneNumber());
		final boolean noKey = StringUtils.isNullOrEmpty(mNumber.getPhoneNumberKey());
		if (noPhone && noKey) {
			// no phone number. it's ok if we have no phone number
		} else if (mCarrierInfo.isCanadian(mNumber)) {
			// Canada numbers also need a carrier, and must not be blank.
			if (StringUtils.isNullOrEmpty(mNumber.getCarrierId())) {
				// Returns before the name and email checks, so a missing Canadian carrier is
				// reported first.
				doDialogShow(DIALOG_SELECT_CARRIER);
				return;
			}
			havePhone = true;
		} else	{
			// non-Canadian number
			havePhone = true;
		}

		String name = mHouseholdMember.getName();
		if (StringUtils.isNullOrEmpty(name)){
			doDialogShow(DIALOG_NAME_ERROR);
		} else {
			boolean requireEMail = isEmailRequired();
			String email = mHouseholdMember.getEmail();
			if (requireEMail && StringUtils.isNullOrEmpty(email)){
				doDialogShow(DIALOG_EMAIL_REQUIRED);
			} else if (!StringUtils.isNullOrEmpty(email)
					&& (!email.contains("@") || email.endsWith("@"))) {
				doDialogShow(DIALOG_EMAIL_ERROR);
			} else {
				// Set before the provider calls so that dataUpdated, which checks this flag,
				// finishes the screen once the update arrives.
				mSavePressed = true;
				setWindowShade(true);
				HouseholdProvider.getInstance(this).updateHousehold(mHousehold);
				if (havePhone) {
					PhoneSettingsProvider.getInstance(this).updatePhoneSettings(mPhoneSettings);
				}
			}
		}


	}
	
	/**
	 * Returns true only when this member is an adult and no other adult has a non-empty email, for
	 * example a sole adult, or two adults where the other's email is empty; non-adults always get
	 * false.
	 */
	private boolean isEmailRequired() {
		boolean requireEMail = false;
		List<HouseholdMember> adults = mHousehold.getAdults();
		// Is this member an adult?
		boolean isAdult = false;
		for (HouseholdMember adult : adults) {
			if (adult.getId().equals(mHouseholdMember.getId())) {
				isAdult = true;
			}
		}
		if (isAdult) {
			// Is there more than one adult account
			if (adults.size() == 1) {
				requireEMail = true;
			} else {
				// Does this member have the only email address in 
				// this household?
				requireEMail = true;
				for (HouseholdMember adult : adults) {
					if (!adult.getId().equals(mHouseholdMember.getId())) {
						if (!StringUtils.isNullOrEmpty(adult.getEmail())){
							requireEMail = false;
						}
					}
				}
			}
		}
		return requireEMail;
	}

	
	public void buttonCancel(View v) {
		// Asks for confirmation only when something was edited and no save is in progress;
		// otherwise it leaves with RESULT_CANCELED.
		if (fieldChanged() && !mSavePressed) {
			doDialogShow(DIALOG_CONFIRM_CANCEL);
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	
	public void buttonDelete(View v) {
		// Deletion is refused while this member holds the only adult email in the household.
		if (isEmailRequired()) {
			doDialogShow(DIALOG_EMAIL_PREVENT_DELETE);
		} else {
			doDialogShow(DIALOG_CONFIRM_DELETE);
		}
	}

	public void buttonResendText(View v) {
		// Resending goes by the number's key rather than the typed number.
		PhoneSettingsProvider.getInstance(this).resendActivationMessage(mNumber.getPhoneNumberKey());
	}

	@Override
	public void onBackPressed() {
		// Back uses the same path as the cancel button, including its unsaved-changes
		// confirmation.
		buttonCancel(null);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {
			// The title is set here rather than in onCreateDialog so it carries the member's
			// current name each time the dialog is shown; it replaces the title given at creation.
			case DIALOG_EMAIL_PREVENT_DELETE:
				dialog.setTitle(getString(R.string.message_user_no_delete,
						mHouseholdMember.getName()));
				break;
			default:
				break;
		}

		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;

		switch (id) {
			case DIALOG_CONFIRM_CANCEL:
				CoziAlertDialog cancelDialog = new CoziAlertDialog(this, true);
				cancelDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
					@Override
					public void onButtonClick() {
						setResult(RESULT_CANCELED);
						finish();
					}
				});
				cancelDialog.setTitle(R.string.message_confirm_cancel_settings_main);
				cancelDialog.setOkButtonText(R.string.button_yes);
				cancelDialog.setCancelButtonText(R.string.button_no);
				dialog = cancelDialog;
				break;
			case DIALOG_CONFIRM_DELETE:
				CoziAlertDialog deleteDialog = new CoziAlertDialog(this, true);
				deleteDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
					@Override
					public void onButtonClick() {
						// Removes the member and pushes the household, then turns off device
						// notifications if they are on and tied to this member. It finishes with
						// RESULT_OK at once instead of waiting for dataUpdated.
						mHousehold.deleteMember(mHouseholdMember);
						HouseholdProvider.getInstance(SettingsEditMember.this).updateHousehold(mHousehold);
						if (PreferencesUtils.getBoolean(SettingsEditMember.this,
								PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false)) {
							String id = PreferencesUtils.getString(SettingsEditMember.this,
									PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, null);
							if (!StringUtils.isNullOrEmpty(id)) {
								if (id.equals(mHouseholdMember.getId())) {
									SettingsEditDeviceNotifications.saveDeviceNotifications(
											SettingsEditMember.this, false, null);
								}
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
				break;
			case DIALOG_ENTER_NUMBER:
				CoziAlertDialog messageDialog = new CoziAlertDialog(this, false);
				messageDialog.setTitle(R.string.message_incomplete_phone);
				messageDialog.setOkButtonText(R.string.button_ok);
				dialog = messageDialog;
				break;
			case DIALOG_SELECT_CARRIER:
				CoziAlertDialog carrierDialog = new CoziAlertDialog(this, false);
				carrierDialog.setTitle(R.string.message_select_carrier);
				carrierDialog.setOkButtonText(R.string.button_ok);
				dialog = carrierDialog;
				break;
			case DIALOG_NAME_ERROR:
				CoziAlertDialog nameError = new CoziAlertDialog(this);
				nameError.setTitle(R.string.message_error_member);
				nameError.setMessage(R.string.message_enter_name);
				dialog = nameError;
				break;
			case DIALOG_EMAIL_ERROR:
				CoziAlertDialog emailError = new CoziAlertDialog(this);
				emailError.setTitle(R.string.message_error_member);
				emailError.setMessage(R.string.message_bad_email);
				dialog = emailError;
				break;
			case DIALOG_EMAIL_REQUIRED:
				CoziAlertDialog requiredError = new CoziAlertDialog(this);
				requiredError.setTitle(R.string.message_email_required_title);
				requiredError.setMessage(R.string.message_email_required_msg);
				dialog = requiredError;
				break;
			case DIALOG_EMAIL_PREVENT_DELETE:
				CoziAlertDialog requiredDeleteError = new CoziAlertDialog(this);
				requiredDeleteError.setTitle(R.string.message_email_required_msg);
				requiredDeleteError.setMessage(R.string.message_email_required_msg);
				dialog = requiredDeleteError;
				break;
			default:
				// Covers ids not listed above, such as 101 and 108 shown by checkForErrors.
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	//get data
	private void setupData(Bundle savedInstanceState) {
		PhoneSettingsProvider provider = PhoneSettingsProvider.getInstance(this);
		// On recreation every model comes from the bundle, so edits that have not been saved
		// survive rotation.
		if (savedInstanceState != null) {
			String json = savedInstanceState.getString(KEY_HOUSEHOLD_DATA);
			mHousehold = JsonUtils.jsonStringToModel(json, Household.class);
			String memberId = savedInstanceState.getString(KEY_MEMBER_ID);
			mHouseholdMember = mHousehold.getMember(memberId);
			json = savedInstanceState.getString(KEY_PHONE_SETTINGS);
			mPhoneSettings = JsonUtils.jsonStringToModel(json, PhoneSettings.class);
			mIsNew = savedInstanceState.getBoolean(KEY_IS_NEW);
			mSavePressed = savedInstanceState.getBoolean(KEY_SAVE_PRESSED);
		} else {
			// mIsNew starts true and is cleared only when the intent names an existing member id.
			mIsNew = true;
			mPhoneSettings = provider.getPhoneSettings();
			mHousehold = HouseholdProvider.getInstance(this).getHousehold();
			if (getIntent().hasExtra(KEY_MEMBER_ID)) {
				String memberId = getIntent().getStringExtra(KEY_MEMBER_ID);
				if (memberId.equals("newAdult")) {
					// The new member is added to the in-memory household at once, which gives it
					// an id for the phone-number lookup below.
					mHouseholdMember = mHousehold.addAdult();
				} else if (memberId.equals("newOther")) {
					mHouseholdMember = mHousehold.addOther();
				} else {
					mHouseholdMember = mHousehold.getMember(memberId);
					mIsNew = false;
				}
			}
		}

		mCarrierInfo = provider.getCarrierInformation();
		// Phone numbers are keyed by member id; a blank number is substituted so later getters
		// never run on null.
		mNumber = mPhoneSettings.getAccountPhoneNumber(mHouseholdMember.getId());
		if (mNumber == null) {
			mNumber = new AccountPhoneNumber();
		}
		//set the "static" NON-editable views
		TextView viewName = (TextView) findViewById(R.id.view_name);
		viewName.setText(mHouseholdMember.getName());
		
		TextView viewEmail = (TextView) findViewById(R.id.view_email);
		viewEmail.setText(mHouseholdMember.getEmail());
		
		TextView viewPhone = (TextView) findViewById(R.id.view_phone);
		TextView viewCarrier = (TextView) findViewById(R.id.view_carrier);
		// The carrier name is shown only when a number exists and its id resolves to a Canadian
		// carrier.
		if (mNumber.getPhoneNumber() != null) {
			viewPhone.setText(mNumber.getPhoneNumber());
			String carrierId = mNumber.getCarrierId();
			if (carrierId != null) {
				CarrierInformation.Carrier carrier = mCarrierInfo.getCanadianCarrier(carrierId);
				if (carrier != null) {
					viewCarrier.setText(carrier.getName());
				}
			}
		}

		List<HouseholdMember> adults = mHousehold.getAdults();
		// Delete is hidden for the first adult in the list and for members being added.
		if (mHouseholdMember.getId().equals(adults.get(0).getId()) || mIsNew) {
			findViewById(R.id.delete).setVisibility(View.GONE);
		} else {
			findViewById(R.id.delete).setVisibility(View.VISIBLE);
		}

		if (mIsNew) {
			mPageLayout.setTitle(getResources().getString(
					R.string.header_settings_add_member));
		} else {
			mPageLayout.setTitle(getResources().getString(
					R.string.header_settings_edit_member));			
		}
		
		if (mPageLayout.isLargeScreenDevice() && mLargeScreenHeader != null) {
			if (mIsNew) {
				mLargeScreenHeader.setText(R.string.header_settings_add_member);
			} else {
				mLargeScreenHeader.setText(R.string.header_settings_edit_member);
			}
		}
		
		FrameLayout viewColor = (FrameLayout) findViewById(R.id.view_color);
		ActivityUtils.setupMemberAttendeeDot(viewColor, this, mHouseholdMember.getColorIndex());
		
		// Each edit dialog receives mDialogs.size() as its index before being added, so they are
		// numbered 0 to 3 in creation order.
		if (mDialogs == null) {
			mDialogs = new ArrayList<EditDialog>();
		}
		
		setupTextFields();
		updatePhoneSettingsDisplay(mHouseholdMember.getName());
	}

	/**
	 * Updates the state of the views corresponding to the phone number and carrier fields
	 * @param name The name inserted into the message shown while the number is pending verification
	 */
	private void updatePhoneSettingsDisplay(String name) {
		// Both phone rows are hidden when phone settings are disabled in config. Otherwise the
		// carrier row shows only for Canadian numbers, and the status string picks the notice; the
		// resend button shows only for PENDINGVERIFICATION, and unknown or null statuses hide
		// both.
		View viewCarrier = findViewById(R.id.carrier);
		View viewPhone = findViewById(R.id.phone);
		if (!ConfigProvider.isPhoneSettingsEnabled(this)) {
			viewCarrier.setVisibility(View.GONE);
			viewPhone.setVisibility(View.GONE);
		} else {
			boolean isCanadian = mCarrierInfo.isCanadian(mNumber);
			if (isCanadian) {
				viewCarrier.setVisibility(View.VISIBLE);
			} else {
				viewCarrier.setVisibility(View.GONE);
			}
			View resendButton = findViewById(R.id.resend_text);
			TextView notificationView = (TextView) findViewById(R.id.phone_pending_notification);
			String status = mNumber.getStatus();
			if ("PENDINGVERIFICATION".equals(status)) {
				resendButton.setVisibility(View.VISIBLE);
				notificationView.setVisibility(View.VISIBLE);
				notificationView.setText(getString(R.string.message_text_sent, name));
			} else if ("OPTOUT".equals(status)) {
				resendButton.setVisibility(View.GONE);
				notificationView.setVisibility(View.VISIBLE);
				notificationView.setText(R.string.message_phone_opt_out);
			} else if ("CARRIERBLOCKED".equals(status) ||
					"CARRIERERROR".equals(status) ||
					"CARRIERACCOUNTERROR".equals(status) ||
					"UNKNOWNERROR".equals(status)) {
				resendButton.setVisibility(View.GONE);
				notificationView.setVisibility(View.VISIBLE);
				notificationView.setText(R.string.message_phone_carrier_error);
			} else if ("UNSUPPORTEDCARRIER".equals(status)) {
				resendButton.setVisibility(View.GONE);
				notificationView.setVisibility(View.VISIBLE);
				notificationView.setText(R.string.message_phone_unsupported_carrier);
			} else if ("UNDELIVERABLENUMBER".equals(status)) {
				resendButton.setVisibility(View.GONE);
				notificationView.setVisibility(View.VISIBLE);
				notificationView.setText(R.string.message_phone_undeliverable);
			} else {
				resendButton.setVisibility(View.GONE);
				notificationView.setVisibility(View.GONE);
			}
		}
	}
	
	private void setupTextFields() {
		
		// The setters are fetched by reflection so the generic dialogs can write the edited values
		// straight into the member and number objects. getDeclaredMethod finds only methods
		// declared on that exact runtime class, not inherited ones.
		Class householdMemberClass = mHouseholdMember.getClass();
		Class phoneNumberClass = mNumber.getClass();
		try{
			List<Method> nameEmailMethods = new ArrayList<Method>();
			nameEmailMethods.add(householdMemberClass.getDeclaredMethod("setName", new Class[]{String.class}));
			nameEmailMethods.add(householdMemberClass.getDeclaredMethod("setEmail", new Class[]{String.class}));
			
			// The dialog is built on the name_email row and writes to mHouseholdMember through the
			// two setters in list order, name first and email second.
			EditTextDialog nameEmail = new EditTextDialog(this, 
					mDialogs.size(),
					R.layout.settings_name_email,
					mScrollView,
					(RelativeLayout) findViewById(R.id.name_email), 
					mHouseholdMember,
					nameEmailMethods);
	 		// Text indexes 0 and 1 match the order of nameEmailMethods.
	 		nameEmail.setText(0, mHouseholdMember.getName());
	 		nameEmail.setText(1, mHouseholdMember.getEmail());
	 		mDialogs.add(nameEmail);
	 		
			List<Method> phoneMethods = new ArrayList<Method>();
			phoneMethods.add(phoneNumberClass.getDeclaredMethod("setPhoneNumber", new Class[]{String.class}));
			
			EditPhoneDialog phone = new EditPhoneDialog(this, 
					mDialogs.size(), 
					R.layout.settings_edit_member_phone, 
					mScrollView,
					(RelativeLayout) findViewById(R.id.phone), 
					mNumber,
					phoneMethods);
			phone.setText(0, mNumber.getPhoneNumber());
			mDialogs.add(phone);
	 			
			// The carrier dialog offers only the Canadian carrier list and writes into mNumber.
			EditPhoneCarrierDialog carrier = new EditPhoneCarrierDialog(this, 
					mDialogs.size(),
					mScrollView,
					(RelativeLayout) findViewById(R.id.carrier), 
					mNumber, 
					mCarrierInfo.getCanadianCarriers());
			mDialogs.add(carrier);
	 			
			EditColorDialog color = new EditColorDialog(this, 
					mDialogs.size(),
					mScrollView,
					(RelativeLayout) findViewById(R.id.name_color), 
					mHouseholdMember);
			mDialogs.add(color);
	 			
		} catch (SecurityException ex) {
	 			LogUtils.log(LOG, "problem retrieving method", ex);
	 	} catch (NoSuchMethodException ex) {
	 			LogUtils.log(LOG, "problem retrieving method", ex);
	 	} 

		// give focus to the Name/Email field
		findViewById(R.id.name_email).requestFocus();		
	}
	
	@Override
	public void onClick(View view) {
		String key = (String) view.getTag();
		// Clicks are only logged by their tag.
		Log.d("CLICKED: ", key);
	}
	
	public void onClose() {	
		// Returns the form to the top after an edit dialog closes.
		mScrollView.smoothScrollTo(0, 0);
	}
	
	public void onCloseEdit(EditDialog dialog){
		// The number is stored under the member id only when it has a number or a key, and the
		// phone notices are then refreshed to match. The confirm state is refreshed after every
		// edit.
		if (!StringUtils.isNullOrEmpty(mNumber.getPhoneNumber())
				|| !StringUtils.isNullOrEmpty(mNumber.getPhoneNumberKey())) {
			mPhoneSettings.setAccountPhoneNumber(mHouseholdMember.getId(), mNumber);
			updatePhoneSettingsDisplay(mHouseholdMember.getName());
		}
		
		updateConfirmState();
	}

	public void updateConfirmState() {
		// The confirm button may be missing from some layouts, hence the null check; it is enabled
		// only when a field has changed.
		final View confirm = findViewById(R.id.confirm);
		if (confirm != null) {
			final boolean fieldChanged = fieldChanged();
			confirm.setEnabled(fieldChanged);
		}
	}

	private boolean fieldChanged() {
		// Both models track their own changes, so an edit to either one enables confirm.
		boolean changed = mHouseholdMember.fieldChanged() || mPhoneSettings.fieldChanged();
		return changed;
	}

	@Override
	protected int[] getButtonsToCobrand() {
		return new int[]{R.id.confirm, R.id.cancel, R.id.delete};
	}
	
	public boolean isEditActivity() {
		return true;
	}

	@Override
	public ResourceState.CoziDataType[] getDataTypes() {
		// Only household updates are subscribed, so completing a phone-settings update alone does
		// not trigger dataUpdated.
		return new ResourceState.CoziDataType[] {
				ResourceState.CoziDataType.HOUSEHOLD
		};
	}

	@Override
	public void dataUpdated() {
		// Updates that arrive before save is pressed are ignored, which keeps the screen open
		// while the user is editing.
		if (mSavePressed) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void checkForErrors() {
		HouseholdProvider provider = HouseholdProvider.getInstance(this.getApplicationContext());
		// Only the first failed update decides what is shown: a duplicate-email title chooses
		// dialog 108, and anything else chooses 101. mSavePressed is cleared so a later update
		// does not close the screen, and the shade is removed so the user can act.
		this.mUpdateErrors = provider.getFailedHouseholdUpdates();
		if (this.mUpdateErrors != null && this.mUpdateErrors.size() > 0) {
			mSavePressed = false;
			AlertUtils.updateUpdateErrorMessaging(this, mUpdateErrors.get(0), mHousehold);
			if (this.getString(R.string.message_email_duplicate_title).equals(mUpdateErrors.get(0).getDialogTitle())) {
				doDialogShow(108);
			} else {
				doDialogShow(101);
			}
			setWindowShade(false);
		}
	}

	@Override
	protected void updateErrorDialogDismissed() {
		HouseholdProvider provider = HouseholdProvider.getInstance(this.getApplicationContext());
		// The provider's failed-update list is cleared first; the local copy in mUpdateErrors
		// still decides whether to close.
		provider.clearFailedHouseholdUpdates();
		if (this.mUpdateErrors != null && this.mUpdateErrors.size() > 0) {
			//  Close the screen unless we got a conflict.
			if (this.mUpdateErrors.get(0).getStatusCode() != 409) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
