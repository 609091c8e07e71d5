/*
 * Runs the account sign-up screen. Two edit dialogs fill a HouseholdSignup model: the first takes
 * name and email, and the second takes household name, postal code and password. A checkbox
 * records whether the terms are accepted. Confirm starts an asynchronous account creation through
 * AccountFacade and covers the form with a touch-swallowing overlay; dataUpdated later reads the
 * outcome and either finishes with RESULT_OK or maps the error to a message and dialog. mSignUp,
 * mErrorTitle and mErrorMsg are shared by the dialogs, the validators and onPrepareDialog, and the
 * model and any pending error survive recreation through the saved-instance bundle.
 */
package com.cyrazo.androidtmobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.data.AccountFacade;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.data.UpdateError;
import com.cyrazo.androidtmobile.model.HouseholdSignup;
import com.cyrazo.androidtmobile.model.Model;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.AnalyticsUtils;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.StringUtils;
import com.cyrazo.androidtmobile.widget.CoziAlertDialog;
import com.cyrazo.androidtmobile.widget.EditDialog;
import com.cyrazo.androidtmobile.widget.EditTextDialog;
import com.tapjoy.TapjoyConnect;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnCloseEditListener so the confirm button's enabled state is rechecked each time an
 * edit dialog closes.
 */
public class SignUp extends CoziBaseActivity implements EditDialog.OnCloseEditListener {
	private static final String LOG = "activity";
	private static final String LOG_TAG = "SignUp";

	/**
	 * The model is saved as its JSON string, and the error pair is saved so a pending error dialog
	 * can be refilled after recreation.
	 */
	private static final String KEY_SIGN_UP_DATA = "signUp";
	private static final String KEY_ERROR_TITLE = "errorTitle";
	private static final String KEY_ERROR_MSG = "errorMsg";

	/**
	 * Ids built in onCreateDialog; any other id, including the 108 used for duplicate emails, is
	 * created by the base activity.
	 */
	private static final int DIALOG_CONFIRM_CANCEL = 201;
	private static final int DIALOG_AGREE = 202;
	private static final int DIALOG_ERROR = 203;

	/**
	 * Edited by both text dialogs through reflected setters and by the terms checkbox; rebuilt
	 * from JSON after recreation.
	 */
	private HouseholdSignup mSignUp;
	/**
	 * Title and message for the next error dialog; written by the validators and dataUpdated, read
	 * in onPrepareDialog.
	 */
	private String mErrorTitle;
	private String mErrorMsg;
	private ScrollView mScrollView;
	private CheckBox mCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views must exist first, because setupData uses mScrollView, mCheckBox and the text
		// views. updateConfirmState runs last so the button reflects restored fields.
		setupViews();
		setupData(savedInstanceState);
		updateConfirmState();
		AnalyticsUtils.trackEvent(this, "Sign Up Start");
	}
	
	@Override
	protected void verifyAuthentication() {
		// don't call base method
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mSignUp != null) {
			// Serialized as JSON and rebuilt by setupData from the same key.
			outState.putString(KEY_SIGN_UP_DATA, mSignUp.getJSONString());
		}
		// The message is saved only together with a non-null title, so both are restored as a
		// pair.
		if ( mErrorTitle != null) {
			outState.putString(KEY_ERROR_TITLE, mErrorTitle);
			outState.putString(KEY_ERROR_MSG, mErrorMsg);
		}
	}


	private void setupViews() {
		setContentView(R.layout.sign_up, R.layout.sign_up_content, R.layout.save_cancel_toolbar);
		Button confirm = (Button)findViewById(R.id.confirm);
		confirm.setText(R.string.button_done);
		mScrollView = (ScrollView)findViewById(R.id.scroll_view);
		mCheckBox = (CheckBox)findViewById(R.id.term_check);
		// Large screens also get a header pane carrying the cobrand's sign-up header.
		if(mPageLayout.isLargeScreenDevice()) {
			View headerView = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);
			TextView header = (TextView)headerView.findViewById(R.id.edit_header);
			if (header != null) {
				CobrandProvider cp = CobrandProvider.getInstance(this);
				header.setText(cp.getSignupHeader());
			}
		}
		setupTitleBar();
	}


	/**
	 * Saves at once when the terms box is ticked; otherwise it asks for agreement, and accepting
	 * there marks the terms accepted before saving.
	 */
	public void buttonConfirm(View v) {
		CheckBox check = (CheckBox)findViewById(R.id.term_check);
		if (check.isChecked()) {
			saveSignUp();
		} else {
			doDialogShow(DIALOG_AGREE);
		}
	}

	public void buttonCancel(View v) {
		doDialogShow(DIALOG_CONFIRM_CANCEL);
	}


	@Override
	public void onBackPressed() {
		// Back goes through the same cancel confirmation instead of finishing at once.
		buttonCancel(null);	
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret;
		switch(id) {
			case DIALOG_CONFIRM_CANCEL: {
				// Yes finishes with RESULT_CANCELED; No only dismisses the dialog.
				ret = new CoziAlertDialog(this, true);
				((CoziAlertDialog)ret).setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
							@Override
							public void onButtonClick()  {
								setResult(Activity.RESULT_CANCELED);
								AnalyticsUtils.trackEvent(SignUp.this, "Sign Up Canceled");

								finish();
							}
						});
				((CoziAlertDialog)ret).setTitle(R.string.message_confirm_cancel_signup);
				((CoziAlertDialog)ret).setOkButtonText(R.string.button_yes);
				((CoziAlertDialog)ret).setCancelButtonText(R.string.button_no);
				break;
			}
			case DIALOG_AGREE: {
				ret = new CoziAlertDialog(this, true, true);
				((CoziAlertDialog)ret).setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
							@Override
							public void onButtonClick()  {
								// Sets the model flag directly; the checkbox is not changed here.
								mSignUp.setAcceptTerms(true);
								saveSignUp();
							}
						});
				((CoziAlertDialog)ret).setTitle(R.string.header_terms);
				((CoziAlertDialog)ret).setMessage(R.string.message_do_you_agree);
				((CoziAlertDialog)ret).setOkButtonText(R.string.button_accept);
				((CoziAlertDialog)ret).setCancelButtonText(R.string.button_decline);
				break;
			}
			case DIALOG_ERROR: {
				// Created once with the default title; onPrepareDialog applies the current message
				// each time it is shown.
				ret = new CoziAlertDialog(this);
				((CoziAlertDialog)ret).setTitle(R.string.message_error_sign_up);
				break;
			}
			default: {
				ret = super.onCreateDialog(id); 		
			}
		}
		return ret;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Managed dialogs are created once and reused, so the current error text has to be applied
		// here on every show.
		switch(id) {
			// general alert dialog of the base activity
			case 108: {
				((CoziAlertDialog)dialog).setMessage(mErrorMsg);
				// An empty title keeps the title the dialog was created with.
				if (!StringUtils.isNullOrEmpty(mErrorTitle)) {
					((CoziAlertDialog)dialog).setTitle(mErrorTitle);
				}
				break;
			}
			case DIALOG_ERROR: {
				((CoziAlertDialog)dialog).setMessage(mErrorMsg);
				if (!StringUtils.isNullOrEmpty(mErrorTitle)) {
					((CoziAlertDialog)dialog).setTitle(mErrorTitle);
				}
				break;
			}
			default: {
				super.onPrepareDialog(id, dialog);
				break;
			}
		}
	}
	
	/**
	 * Only starts account creation in the background; the result arrives later in dataUpdated, so
	 * nothing here waits for it.
	 */
	private void saveSignUp() {
    	AccountFacade af = new AccountFacade();
    	af.createAccountAsynch(this, mSignUp);
    	
		// The hide_list overlay is made visible and consumes every touch so the form cannot be
		// edited while the request runs; dataUpdated hides it again on error.
		View view = (View)findViewById(R.id.hide_list);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
			if (view != null) {
				view.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent event) {
						return true;
					}
				});
			}
		}
		setReloading(true);
		try {
			// Boolean.parseBoolean is true only for the text true, ignoring case, so any other
			// resource value skips the call. Catching Throwable keeps any failure there from
			// stopping the sign-up.
			if (Boolean.parseBoolean(getString(R.string.use_tapjoy))) {
				LogUtils.d(this, LOG_TAG, "Calling Tapjoy with completed action: <tapjoy-action-id>");
				TapjoyConnect.getTapjoyConnectInstance().actionComplete("<tapjoy-action-id>");
			}
		} catch (Throwable e) {
			LogUtils.log(LOG_TAG, "Error calling Tapjoy", e);
		}
		AnalyticsUtils.trackEvent(this, "Sign Up Done");
	}
	/**
	 * Lets the anonymous ClickableSpans below reach the activity, since this inside them refers to
	 * the span.
	 */
	Context getActivity(){
		return this;
	}
	
	private void setupData(Bundle savedInstanceState) {
		// Restoring: the model is rebuilt from its saved JSON, its fields are copied into the
		// summary text views, and any pending error is restored.
		if (savedInstanceState != null) {
			String json = savedInstanceState.getString(KEY_SIGN_UP_DATA);
			mSignUp = new HouseholdSignup(json);
			TextView nameText = (TextView)findViewById(R.id.view_name);
			nameText.setText(mSignUp.getAdult1Name());
			TextView emailText = (TextView)findViewById(R.id.view_email);
			emailText.setText(mSignUp.getAdult1Email());
			TextView houseNameText = (TextView)findViewById(R.id.view_household_name);
			houseNameText.setText(mSignUp.getFamilyName());
			TextView postalCodeText = (TextView)findViewById(R.id.view_postal_code);
			postalCodeText.setText(mSignUp.getPostalCode());
			TextView passText = (TextView)findViewById(R.id.view_password);
			passText.setText(mSignUp.getPassword());

			mErrorTitle = savedInstanceState.getString(KEY_ERROR_TITLE);
			mErrorMsg = savedInstanceState.getString(KEY_ERROR_MSG);
		} else {
			// Fresh start: an empty model tagged with the sign-up cobrand.
			mSignUp = new HouseholdSignup();
			mSignUp.setCobrand(ActivityUtils.getSignupCobrand(this));
		}
		CobrandProvider cp = CobrandProvider.getInstance(this);
		mPageLayout.setTitle(cp.getSignupHeader());
		
		
		// mDialogs is inherited; the edit dialogs take their ids from its size, so it must exist
		// before setupTextFields runs.
		if (mDialogs ==  null) {
			mDialogs = new ArrayList<>();
		}
		setupTextFields();
		TextView terms = (TextView)findViewById(R.id.view_terms);
		// LinkMovementMethod is what makes the ClickableSpans respond to taps.
		terms.setMovementMethod(LinkMovementMethod.getInstance());

		// Assembled as part 1, space, clickable part 2, space, part 3, space, clickable part 4,
		// then part 5. Each clickable span covers its whole piece and opens the terms or privacy
		// page in a web view.
		SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
		spanBuilder.append(this.getString(R.string.message_agree_terms_1) + " ");
		ClickableSpan termClick = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				CoziWebView.showWebView(getActivity(), "http://www.familyapp.example/Terms-Of-Use.htm", getResources().getString(R.string.header_terms));
			}
		};
		SpannableString span1 =  new SpannableString(this.getString(R.string.message_agree_terms_2) );
		span1.setSpan(termClick, 0, span1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanBuilder.append(span1);
		
		spanBuilder.append(" " + this.getString(R.string.message_agree_terms_3) + " ");
		ClickableSpan privClick = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				CoziWebView.showWebView(getActivity(), "http://www.familyapp.example/privacy-Policy.htm", getResources().getString(R.string.header_privacy));				
			}
		};
		SpannableString span2 =  new SpannableString(this.getString(R.string.message_agree_terms_4));
		span2.setSpan(privClick, 0, span2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		spanBuilder.append(span2);
		spanBuilder.append(this.getString(R.string.message_agree_terms_5));

		terms.setText(spanBuilder);
		// The checked state is set before the listener is attached, so restoring it does not fire
		// the listener; every later toggle is written to the model.
		mCheckBox.setChecked(mSignUp.acceptedTerms());
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton b, boolean isChecked) {
				mSignUp.setAcceptTerms(isChecked);
			}
		});
	}

	/**
	 * HouseholdSignup setters are looked up by reflection and handed to each dialog in a fixed
	 * order: name then email; family name, postal code then password.
	 */
	private void setupTextFields() {
		Class<?> apptClass = mSignUp.getClass();
		try {
			List<Method> nameEmailMethods = new ArrayList<Method>();
			nameEmailMethods.add(apptClass.getDeclaredMethod("setAdult1Name", String.class));
			nameEmailMethods.add(apptClass.getDeclaredMethod("setAdult1Email", String.class));
			
			// Each dialog's id is the list size before it is added, so the ids are 0 and 1,
			// matching their list positions.
			EditTextDialog nameEmail = new ConfirmNameAndEmailDialog(this, mDialogs.size(), R.layout.sign_up_name_email, mScrollView, 
							(RelativeLayout)findViewById(R.id.name_email), mSignUp, nameEmailMethods);
			mDialogs.add(nameEmail);

			List<Method> housePassMethods = new ArrayList<Method>();
			housePassMethods.add(apptClass.getDeclaredMethod("setFamilyName", String.class));
			housePassMethods.add(apptClass.getDeclaredMethod("setPostalCode", String.class));
			housePassMethods.add(apptClass.getDeclaredMethod("setPassword", String.class));

			EditTextDialog housePass = new ConfirmPostalAndPasswordDialog(this, mDialogs.size(), R.layout.sign_up_household_password, mScrollView,
					(RelativeLayout)findViewById(R.id.household_password), mSignUp, housePassMethods);
			mDialogs.add(housePass);

		} catch (SecurityException e) {
			LogUtils.log(LOG, "problem retrieving method", e);
		} catch (NoSuchMethodException e) {
			LogUtils.log(LOG, "problem retrieving method", e);
		}
		findViewById(R.id.name_email).requestFocus();
	}
	
	public void onClose() {
		// Returns the form to the top after an edit dialog closes.
		mScrollView.smoothScrollTo(0, 0);
	}

	
	@Override
	public ResourceState.CoziDataType[] getDataTypes() {
		return new ResourceState.CoziDataType[] {ResourceState.CoziDataType.SIGN_UP};
	}

	@Override
	public void dataUpdated() {
    	AccountFacade af = new AccountFacade();
    	int dialog = DIALOG_ERROR;
		UpdateError ue = af.getSignupError(this);
		// Error path: the default title with the raw message goes to DIALOG_ERROR. Messages
		// starting with BadEmailException get the bad-email text. Ones starting with
		// DuplicateEmailException get their own title and message and show dialog 108, which
		// onPrepareDialog fills the same way.
		if (ue != null) {
			mErrorTitle =  getString(R.string.message_error_sign_up);
			mErrorMsg = ue.getErrorMsg();
			if (ue.getErrorMsg() != null && ue.getErrorMsg().startsWith("BadEmailException")) {
				mErrorMsg = getString(R.string.message_bad_email);
				mErrorTitle =  getString(R.string.message_error_sign_up);
			} else if (ue.getErrorMsg() != null && ue.getErrorMsg().startsWith("DuplicateEmailException")) {
				mErrorMsg = getString(R.string.message_signup_duplicate_email);
				mErrorTitle =  getString(R.string.message_signup_duplicate_email_title);
				dialog = 108;
			}
			showDialog(dialog);
			// The overlay is removed and reloading ended so the form can be edited again.
			View view = (View)findViewById(R.id.hide_list);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
			setReloading(false);
			// The stored result is cleared on both paths once it has been read.
			af.clearSignup(this);
		} else {
			// Success: the new account id becomes the analytics unique id before finishing with
			// RESULT_OK.
			AnalyticsUtils.setUniqueId(af.getAccountId(this));
			af.clearSignup(this);
			setResult(Activity.RESULT_OK);
			AnalyticsUtils.trackEvent(this, "Sign Up Completed");
			finish();
		}
	}


	@Override
	public void checkForErrors() {
	}

	
	@Override
	protected void updateErrorDialogDismissed() { }

	
	
	/**
	 * Name-and-email dialog that saves only when the name is non-empty, the email passes a basic
	 * check, and the user confirms the address in a second alert.
	 */
	private class ConfirmNameAndEmailDialog extends EditTextDialog  {
		
		public ConfirmNameAndEmailDialog(Activity activity, int dialogId, int getContentViewResId, ScrollView scrollView, ViewGroup linearLayout, Model model, List<Method> settersLis) {
			super(activity, dialogId, getContentViewResId, scrollView, linearLayout, model, settersLis);
		}
		
		@Override
		protected void closeAndDismiss(boolean save) {
			// validName shows its own error dialog on failure, and the edit dialog stays open.
			if (validName()) {
				validateAndConfirmEmail(save);
			}
		}		

		private boolean validName() {
			boolean ret = false;
			EditText edit = mEdits.get(0);
			String name = edit.getText().toString().trim();
			if (StringUtils.isNullOrEmpty(name)) {
				mErrorMsg = getString(R.string.message_enter_name);
				mErrorTitle = getString(R.string.message_error_sign_up);
				doDialogShow(DIALOG_ERROR);
			} else {
				ret = true;
			}
			return ret;
		}
		
		private void validateAndConfirmEmail(Boolean save) {
			EditText edit = mEdits.get(1);
			String email = edit.getText().toString().trim();
			// After trimming, the address must be non-empty, contain @ and not end with it: ab and
			// ab@ fail, a@b passes.
			if (StringUtils.isNullOrEmpty(email) || !email.contains("@") || email.endsWith("@")) {
				mErrorMsg = getString(R.string.message_bad_email);
				mErrorTitle = getString(R.string.message_error_sign_up);
				doDialogShow(DIALOG_ERROR);
			} else {
				// Copied to a final local so the listener below can capture it.
				final boolean saveData = save;
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(R.string.validate_email_title);
				builder.setMessage(mActivity.getString(R.string.validate_email_message, email));
				builder.setPositiveButton(R.string.validate_email_confirm_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
        				// The qualified super reaches EditTextDialog's closeAndDismiss; calling
        				// the override here would run validation again and show this alert again.
        				ConfirmNameAndEmailDialog.super.closeAndDismiss(saveData);
                    }
                });
				// The change button only dismisses the alert, leaving the edit dialog open so the
				// address can be corrected.
				builder.setNegativeButton(R.string.validate_email_change_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
	                }
                }).show();
			}
		}
		
	}
	
	
	
	/**
	 * Household-and-password dialog that saves only when both the postal code and the password
	 * pass.
	 */
	private class ConfirmPostalAndPasswordDialog extends EditTextDialog  {
		
		public ConfirmPostalAndPasswordDialog(Activity activity, int dialogId, int getContentViewResId, ScrollView scrollView, ViewGroup linearLayout, Model model, List<Method> settersLis) {
			super(activity, dialogId, getContentViewResId, scrollView, linearLayout, model, settersLis);
		}
		
		@Override
		protected void closeAndDismiss(boolean save) {
			// && stops at the first failure, so at most one error dialog is shown per attempt.
			if (validPostalCode() && validPassword()) {
				super.closeAndDismiss(save);
			}
		}		

		private boolean validPostalCode() {
			boolean ret = true;
			EditText edit = mEdits.get(1);
			String postalCode = edit.getText().toString().trim();
			// Field index 1 holds the postal code; its format check is done by
			// ActivityUtils.validPostalCode.
			if (postalCode == null || !ActivityUtils.validPostalCode(postalCode)) {
				mErrorMsg = getString(R.string.message_incorrect_postal_code);
				mErrorTitle = getString(R.string.message_error_sign_up);
				doDialogShow(DIALOG_ERROR);
				ret = false;
			} 
			return ret;
		}
		
		private boolean validPassword() {
			boolean ret = true;
			EditText edit = mEdits.get(2);
			String password = edit.getText().toString().trim();
			// The trimmed length must be at least 6, so surrounding spaces do not count: abcde
			// fails, abcdef passes.
			if (password == null || password.length() < 6) {
				mErrorMsg = getString(R.string.message_password_too_short);
				mErrorTitle = getString(R.string.message_error_sign_up);
				doDialogShow(DIALOG_ERROR);
				ret = false;
			} 
			return ret;
		}
	}

	@Override
	public void onCloseEdit(EditDialog dialog) {
		updateConfirmState();
	}


	private void updateConfirmState() {
		View confirm = findViewById(R.id.confirm); 
		// Does nothing if the layout has no confirm button.
		if (confirm != null) {
			confirm.setEnabled(fieldChanged());
		}
	}
	
	/**
	 * Confirm is enabled only when email, password and name are all non-empty; family name and
	 * postal code are not checked here.
	 */
	private boolean fieldChanged() {
		return mSignUp != null &&
				(!StringUtils.isNullOrEmpty(mSignUp.getAdult1Email()) &&
				(!StringUtils.isNullOrEmpty(mSignUp.getPassword()) &&
				(!StringUtils.isNullOrEmpty(mSignUp.getAdult1Name()))));
}
	
	@Override
	protected int[] getButtonsToCobrand() {
		return new int[] {R.id.confirm, R.id.cancel};
	}	
	 
	@Override
	public boolean isEditActivity() {
		return true;
	}
}
