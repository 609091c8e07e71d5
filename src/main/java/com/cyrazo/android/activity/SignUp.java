/*
 * Runs the household sign-up form. Two inline edit dialogs write name, email, household name,
 * postal code and password into one HouseholdSignup model through setters found by reflection, and
 * the terms checkbox sets the model's accept flag. The Done button stays disabled until name,
 * email and password are all non-empty. Pressing it either submits the account asynchronously or
 * first asks the user to accept the terms. The result arrives later in dataUpdated, which reads
 * the sign-up error from AccountFacade and then either shows an error dialog or finishes with
 * RESULT_OK. The model and any pending error text are saved to the instance state so that edits
 * and a shown error dialog survive rotation.
 */
package com.cyrazo.android.activity;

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

import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.AccountFacade;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.data.UpdateError;
import com.cyrazo.android.model.HouseholdSignup;
import com.cyrazo.android.model.Model;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.AnalyticsUtils;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.StringUtils;
import com.cyrazo.android.widget.CoziAlertDialog;
import com.cyrazo.android.widget.EditDialog;
import com.cyrazo.android.widget.EditTextDialog;
import com.tapjoy.TapjoyConnect;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SignUp extends CoziBaseActivity implements EditDialog.OnCloseEditListener {

    /**
     * LOG is used when a reflected setter lookup fails in setupTextFields, and LOG_TAG is used for
     * the Tapjoy logging in saveSignUp.
     */
    private static final String LOG = "activity";
    private static final String LOG_TAG = "SignUp";

    // Dialog ids
    private static final int DIALOG_CONFIRM_CANCEL = 201;
    /**
     * Shown when Done is pressed while the terms box is unchecked; its Accept button sets the flag
     * and submits.
     */
    private static final int DIALOG_AGREE = 202;
    /**
     * Shared by the field validation failures and by failed submissions; its text comes from
     * mErrorTitle and mErrorMsg each time it is shown.
     */
    private static final int DIALOG_ERROR = 203;
    
    /**
     * Bundle keys for the model's JSON form and the pending error text, written in
     * onSaveInstanceState and read back in setupData.
     */
    private static final String KEY_SIGN_UP_DATA = "signUp";
    private static final String KEY_ERROR_TITLE = "errorTitle";
    private static final String KEY_ERROR_MSG = "errorMsg";
    
    /**
     * Kept in step with mSignUp's accept-terms flag by the listener attached in setupData.
     */
    private CheckBox mCheckBox;
    
    /**
     * The single model shared by the activity, by both edit dialogs (which call its setters) and
     * by the submit call; after a restart it is rebuilt from its saved JSON.
     */
    private HouseholdSignup mSignUp;
    
    /**
     * Text for the next error dialog. Each path sets it before showing the dialog, and
     * onPrepareDialog applies it, so one cached dialog can show different errors.
     */
    private String mErrorTitle;
    private String mErrorMsg;    
    
    // Keep a reference to the scroll view to scroll to the top as various
    // dialogs are closed.
    private ScrollView mScrollView;

    /**
     * The order matters here. The views must exist before setupData looks them up and fills them,
     * and updateConfirmState needs the restored model to decide whether Done starts enabled.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
                
        setupViews();
 
        setupData(savedInstanceState);
        
        updateConfirmState();

        AnalyticsUtils.trackEvent(this, "Sign Up Start");
    }
    
    @Override
    protected void verifyAuthentication() {
    	// No-op, we don't have credentials so we can't verify them.
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save data values that may be edited during dialogs.
        if (mSignUp != null) {
            outState.putString(KEY_SIGN_UP_DATA, mSignUp.getJSONString());
        }
        // Title and message are saved as a pair only when a title is set, so a message without a
        // title is not kept across rotation.
        if (mErrorTitle != null) {
            outState.putString(KEY_ERROR_TITLE, mErrorTitle);
            outState.putString(KEY_ERROR_MSG, mErrorMsg);
        }
    }    
    
    /*
     * Initialize the views for the Sign Up activity
     */
    private void setupViews() {
    	
        setContentView(R.layout.sign_up, R.layout.sign_up_content, R.layout.save_cancel_toolbar);
        
        // The toolbar's confirm button is relabelled with the Done string.
        Button spacerButton = (Button) findViewById(R.id.confirm);
        spacerButton.setText(R.string.button_done);
        
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        mCheckBox = (CheckBox) findViewById(R.id.term_check);
        
        // Large-screen devices get an extra header pane showing the cobrand sign-up header; if the
        // inflated header has no edit_header view, the text is skipped.
        if (mPageLayout.isLargeScreenDevice()) {
            TextView header = (TextView)
                mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true).findViewById(R.id.edit_header);
            if (header != null) {
                CobrandProvider cp = CobrandProvider.getInstance(this);
                header.setText(cp.getSignupHeader());
            }
        }
        setupTitleBar();
    }

    /*
     * Sign Up button handler
     */
    public void buttonConfirm(View v) {

        // This reads the same term_check view as mCheckBox, whose listener keeps mSignUp's accept
        // flag in step with it.
        CheckBox check = (CheckBox) findViewById(R.id.term_check);


        // An unchecked box goes through DIALOG_AGREE, whose Accept button sets the flag before
        // calling saveSignUp, so both paths submit with the flag set.
        if (check.isChecked()) {
            saveSignUp();
        }
        else {
            doDialogShow(DIALOG_AGREE);
        }
    }
    
    /*
     * Sign Up Cancel on click method. Prompts user to confirm.
     */
    public void buttonCancel(View v) {
        // Cancel never finishes the activity directly; only the confirm dialog's Yes handler sets
        // RESULT_CANCELED and finishes.
        doDialogShow(DIALOG_CONFIRM_CANCEL);
    }
    
    /**
     * Back goes through the same confirmation as Cancel instead of closing the activity at once.
     */
    public void onBackPressed() {
        buttonCancel(null);
    }
    
    /**
     * Dialog creation support.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected Dialog onCreateDialog(int id) {
    	
    	// The framework calls this once per id and then reuses the dialog, so any text that
    	// changes between showings is set in onPrepareDialog instead.
    	Dialog dialog;
    	
    	switch (id) {
    		case DIALOG_CONFIRM_CANCEL: {
    			
                CoziAlertDialog cancelDialog = new CoziAlertDialog(this, true);
                dialog = cancelDialog;
                
                cancelDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    public void onButtonClick() {

                        // Only the Yes button has a handler here, so it is the only way this
                        // dialog leaves the form.
                        setResult(RESULT_CANCELED);
                        AnalyticsUtils.trackEvent(SignUp.this, "Sign Up Canceled");
                        finish();
                    }
                });
                
                cancelDialog.setTitle(R.string.message_confirm_cancel_signup);
                cancelDialog.setOkButtonText(R.string.button_yes);
                cancelDialog.setCancelButtonText(R.string.button_no);        
                break;
    		}
    		case DIALOG_AGREE: {
                CoziAlertDialog d = new CoziAlertDialog(this, true, true);

                d.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                    	// Accepting in the dialog counts as ticking the box: the flag is set on
                    	// the model before the account is submitted.
                    	mSignUp.setAcceptTerms(true);
                        saveSignUp();
                    }
                });

                d.setTitle(R.string.header_terms);
                d.setMessage(R.string.message_do_you_agree);
                d.setOkButtonText(R.string.button_accept);
                d.setCancelButtonText(R.string.button_decline);
                dialog = d;
                break;
    		}
    		case DIALOG_ERROR: {

    			CoziAlertDialog errorDialog = new CoziAlertDialog(this);
    			errorDialog.setTitle(R.string.message_error_sign_up);

    			// Defer setting the message until showing the dialog, in onPrepareDialog.
    			// this allows for rotation support.
                dialog = errorDialog;
                break;                   
    		}
    		default: 
    			// Any other id is handled by the base activity.
    			dialog = super.onCreateDialog(id);
    	}
    	return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

    	switch (id) {
    	    // DIALOG_ERROR and DIALOG_DUP_EMAIL (the duplicate-email case in dataUpdated) are prepared
    	    // the same way. The message comes from mErrorMsg every time the dialog is shown. The title
    	    // is replaced only when mErrorTitle is non-empty.
    	    case DIALOG_ERROR: 
    	    case DIALOG_DUP_EMAIL: {
    	    	((CoziAlertDialog) dialog).setMessage(mErrorMsg);
    	        if (!StringUtils.isNullOrEmpty(mErrorTitle)) {
    	            ((CoziAlertDialog) dialog).setTitle(mErrorTitle);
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
     * Save sign up values and submit to Cozi.
     */
    private void saveSignUp() {

    	// The account request starts before the overlay is shown. Its result comes back later
    	// through dataUpdated, which uses a fresh AccountFacade, so this instance is not kept.
    	AccountFacade af = new AccountFacade();  
    	af.createAccountAsynch(SignUp.this, mSignUp);  	

        // The hide_list view becomes a full overlay whose touch listener consumes every touch,
        // blocking the form while the request runs; dataUpdated hides it again on failure.
        View view =  findViewById(R.id.hide_list);
        
        if (view != null ) {
            view.setVisibility(View.VISIBLE);
            
            if (view != null) {
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }                   
                });
            }
        }
        // This is paired with setReloading(false) on the failure path in dataUpdated.
        setReloading(true);

	    // The Tapjoy call only happens when the use_tapjoy string parses as true, and it is
	    // wrapped in catch Throwable, so any failure there is logged and never stops the sign-up.
	    try {
	        if (Boolean.parseBoolean(getString(R.string.use_tapjoy))) {
	            LogUtils.d(SignUp.this, LOG_TAG, "Calling Tapjoy with completed action: YOUR_TAPJOY_ACTION_ID");
	            TapjoyConnect.getTapjoyConnectInstance()
	                .actionComplete("YOUR_TAPJOY_ACTION_ID");
	        }
	    } catch (Throwable e) {
	        LogUtils.log(LOG_TAG, "Error calling Tapjoy", e);
	    }
        // This event is tracked when the request is sent, not when it succeeds; success is tracked
        // separately in dataUpdated.
        AnalyticsUtils.trackEvent(SignUp.this, "Sign Up Done");
	}

	/**
     * Used in links below to find context.
     *
     * @return this activity
     */
    Context getActivity() {
        // The ClickableSpan classes in setupData call this because, inside an anonymous class,
        // this refers to the span rather than the activity.
        return this;
    }
	
	/**
	 * Setup sign up data
	 */
	
	private void setupData(Bundle savedInstanceState) {

		// After a restart the model is rebuilt from its saved JSON and the display fields are
		// refilled from it. A fresh start creates an empty model tagged with the sign-up cobrand
		// instead.
		if (savedInstanceState != null) {
			String json = savedInstanceState.getString(KEY_SIGN_UP_DATA);
			mSignUp = new HouseholdSignup(json);
			TextView nameText = ((TextView) findViewById(R.id.view_name));
			nameText.setText(mSignUp.getAdult1Name());

			TextView emailText = ((TextView) findViewById(R.id.view_email));
			emailText.setText(mSignUp.getAdult1Email());

			TextView houseNameText = ((TextView) findViewById(R.id.view_household_name));
			houseNameText.setText(mSignUp.getFamilyName());

			TextView postalCodeText = ((TextView) findViewById(R.id.view_postal_code));
			postalCodeText.setText(mSignUp.getPostalCode());

			TextView passText = ((TextView) findViewById(R.id.view_password));
			passText.setText(mSignUp.getPassword());
			
			// The error text is restored here so that onPrepareDialog can refill an error dialog
			// that the framework shows again after rotation.
			mErrorTitle = savedInstanceState.getString(KEY_ERROR_TITLE);
	        mErrorMsg = savedInstanceState.getString(KEY_ERROR_MSG);
		} else {
			mSignUp = new HouseholdSignup();
	        mSignUp.setCobrand(ActivityUtils.getSignupCobrand(this));
		}
		
        CobrandProvider cp = CobrandProvider.getInstance(this);
        mPageLayout.setTitle(cp.getSignupHeader());
        
        // The list is created only when needed, because setupTextFields appends both edit dialogs
        // to it.
        if (mDialogs == null) {
            mDialogs = new ArrayList<EditDialog>();
        }
		
		// This must run after mSignUp is assigned, because the edit dialogs are built around this
		// model instance.
		setupTextFields();
		
		TextView terms = (TextView) findViewById(R.id.view_terms);
		// LinkMovementMethod is what lets the ClickableSpans below receive taps.
		terms.setMovementMethod(LinkMovementMethod.getInstance());
		
		//
		// Below, set up the see terms of service and see privacy policy
		// links.
		//
		SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
		// The sentence is built from five strings: parts 2 and 4 become the terms and privacy
		// links, while parts 1, 3 and 5 stay plain, with spaces added around part 3.
		spanBuilder.append(getString(R.string.message_agree_terms_1) + " ");
		
		ClickableSpan termClick = new ClickableSpan() {
            public void onClick(View widget) {
                CoziWebView.showWebView(getActivity(),
                        "http://www.vendor.example/Terms-Of-Use.htm",
                        getResources().getString(R.string.header_terms));
            }
		};
		 
		SpannableString span1 = new SpannableString(
				getString(R.string.message_agree_terms_2));
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps the link from spreading to the text appended after it.
		span1.setSpan(termClick, 0, span1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanBuilder.append(span1);
		spanBuilder.append(" " + getString(R.string.message_agree_terms_3) + " ");
		
        ClickableSpan privClick = new ClickableSpan() {
            public void onClick(View widget) {
                CoziWebView.showWebView(getActivity(),
                        "http://www.vendor.example/privacy-Policy.htm",
                       getResources().getString(R.string.header_privacy));
            }
        };
		
		SpannableString span2 = new SpannableString(getString(R.string.message_agree_terms_4));
		span2.setSpan(privClick, 0, span2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanBuilder.append(span2);
		spanBuilder.append(getString(R.string.message_agree_terms_5));
		terms.setText(spanBuilder);
		
		// The box is set from the model before the listener is attached, so restoring its state
		// does not write back to the model.
		mCheckBox.setChecked(mSignUp.acceptedTerms());
		
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSignUp.setAcceptTerms(isChecked);
			}
		});
	}
	
	private void setupTextFields() {
		
		// Setters are looked up by name at runtime. Each list's order matches the mEdits indexes
		// the validators read: name 0 and email 1, then household name 0, postal code 1 and
		// password 2.
		Class apptClass = mSignUp.getClass();

		try {
			
			//
			// Create the first view dialog, name and email. As the user clicks the fields
			// they are expanded for editing.
			//
			List<Method> nameEmailMethods = new ArrayList<Method>();
			nameEmailMethods.add(apptClass.getDeclaredMethod("setAdult1Name", String.class));
			nameEmailMethods.add(apptClass.getDeclaredMethod("setAdult1Email", String.class));
			
			// The dialog id is its index in mDialogs, read before the add: 0 for this dialog and 1
			// for the household dialog.
			EditTextDialog nameEmail =
				new ConfirmNameAndEmailDialog(this, mDialogs.size(), R.layout.sign_up_name_email, mScrollView, 
						(RelativeLayout) findViewById(R.id.name_email), mSignUp, nameEmailMethods);
			mDialogs.add(nameEmail);
			
			// household and passwords
			List<Method> housePassMethods = new ArrayList<Method>();
			housePassMethods.add(apptClass.getDeclaredMethod("setFamilyName", String.class));
			housePassMethods.add(apptClass.getDeclaredMethod("setPostalCode", String.class));
			housePassMethods.add(apptClass.getDeclaredMethod("setPassword", String.class));
			
			EditTextDialog housePass =
				new ConfirmPostalAndPasswordDialog(this, mDialogs.size(), R.layout.sign_up_household_password,
						mScrollView, (RelativeLayout) findViewById(R.id.household_password), 
							mSignUp, housePassMethods);
			mDialogs.add(housePass);
		} catch (SecurityException e) {
			LogUtils.log(LOG, "problem retrieving method", e);
		} catch (NoSuchMethodException e) {
			LogUtils.log(LOG, "problem retrieving method", e);
		}
		
		findViewById(R.id.name_email).requestFocus();
	}
	
    public void onClose() {

        mScrollView.smoothScrollTo(0, 0);
    }
    
    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        return new ResourceState.CoziDataType[] { ResourceState.CoziDataType.SIGN_UP };
    }

    @Override
    public void dataUpdated() {
        
        AccountFacade af = new AccountFacade();
        // A non-null error means sign-up failed. A "BadEmailException" prefix shows the bad-email
        // message. A "DuplicateEmailException" prefix gets its own title and message and uses
        // DIALOG_DUP_EMAIL.
        UpdateError ue = af.getSignupError(this);

        // A null error means the account was created.
        if (ue != null) {
            
            int dialog = DIALOG_ERROR;
            mErrorTitle = getString(R.string.message_error_sign_up);
            mErrorMsg = ue.getErrorMsg();
            
            if (ue.getErrorMsg() != null && ue.getErrorMsg().startsWith("BadEmailException")) {
                mErrorMsg = getString(R.string.message_bad_email);
                mErrorTitle = getString(R.string.message_error_sign_up);
            }
            else if (ue.getErrorMsg() != null && ue.getErrorMsg().startsWith("DuplicateEmailException")) {
                mErrorMsg = getString(R.string.message_signup_duplicate_email);
                mErrorTitle = getString(R.string.message_signup_duplicate_email_title);
                dialog = DIALOG_DUP_EMAIL;
            }
            
            // The field text set above reaches the dialog through onPrepareDialog.
            showDialog(dialog);        
     
            View view =  findViewById(R.id.hide_list);
            if (view != null ) {
                view.setVisibility(View.GONE);
            }
            
            // On failure the form is unlocked so the user can correct the fields and press Done
            // again; clearSignup runs on both branches after the result has been read.
            setReloading(false);
            af.clearSignup(this);
        }
        else {
            
            // The new account id becomes the analytics user id before the activity finishes with
            // RESULT_OK.
            AnalyticsUtils.setUniqueId(af.getAccountId(this));
            af.clearSignup(this);
            
            setResult(RESULT_OK);
            AnalyticsUtils.trackEvent(this, "Sign Up Completed");
            finish();
        } 
    }  
    
    @Override
    public void checkForErrors() {
        // Not needed here, errors are handled in dataUpdated() 
    }

    @Override
    protected void updateErrorDialogDismissed() {
        // no-op
    }

	@Override
	public void onCloseEdit(EditDialog dialog) {
        updateConfirmState();
	}
    
    // Take care of disabling/enabling the Confirm button
    private void updateConfirmState() {

        View confirm = findViewById(R.id.confirm);
        
        // If the layout has no confirm button, this returns without doing anything.
        if (confirm == null)
            return;

        // This is re-evaluated each time an edit dialog closes, through onCloseEdit, so the button
        // tracks the model's current values.
        confirm.setEnabled(fieldChanged());
    }
    
    private boolean fieldChanged() {

    	// True only when name, email and password are all non-empty; household name, postal code
    	// and terms are not needed here. For example, name "A", email "a@b" and password "x"
    	// enable Done.
    	if (mSignUp != null &&
    			(!StringUtils.isNullOrEmpty(mSignUp.getAdult1Email())) && 
    			(!StringUtils.isNullOrEmpty(mSignUp.getPassword())) &&
    					(!StringUtils.isNullOrEmpty(mSignUp.getAdult1Name()))) {
    		return true;
    	} else {
    		return false;
    	}
    }
      
	/**
	 * Edit dialog for name and email that checks both before the base class may close it. An empty
	 * name or a malformed email shows DIALOG_ERROR and keeps the dialog open, and a plausible
	 * email must also be confirmed in an alert.
	 */
	private class ConfirmNameAndEmailDialog extends EditTextDialog {

		public ConfirmNameAndEmailDialog(Activity activity, int id, int xmlLayoutId,
				ScrollView scrollView,
				ViewGroup displayViews,
				Model model, List<Method> methods) {
			super(activity, id, xmlLayoutId, scrollView, displayViews, model, methods);
		}

		@Override
		protected void closeAndDismiss(boolean save) {
			
			// The name is checked first, and a bad name returns before the email is looked at, so
			// only one error is shown.
			if (!validName()) {
				return;
			}
			
			validateAndConfirmEmail(save);
		}
		
		private boolean validName() {

			boolean ret = false;
			// Index 0 is the name field, matching setAdult1Name's position in the setter list.
			EditText edit = mEdits.get(0);
			String name = edit.getText().toString().trim();
			
			if (StringUtils.isNullOrEmpty(name)) {
			    mErrorMsg = getString(R.string.message_enter_name);
			    mErrorTitle = getString(R.string.message_error_sign_up);
			    doDialogShow(DIALOG_ERROR);
			}
			else {
			    ret = true;
			}
			return ret;
		}
		
		private void validateAndConfirmEmail(final Boolean save) {

			EditText edit = mEdits.get(1);
			String email = edit.getText().toString().trim();

			// The email check is loose: it only needs an @ that is not the last character, after
			// trimming. "a@b" passes, while "ab" and "ab@" fail.
			if (StringUtils.isNullOrEmpty(email) || !email.contains("@") || email.endsWith("@")) {

	            mErrorMsg = getString(R.string.message_bad_email);
				mErrorTitle = getString(R.string.message_error_sign_up);
				doDialogShow(DIALOG_ERROR);
			} else {
				// The base close only runs from the Confirm button; the Change button does
				// nothing, which leaves the edit dialog open so the address can be fixed.
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(R.string.validate_email_title);
				builder.setMessage(mActivity.getString(R.string.validate_email_message, email));
				builder.setPositiveButton(R.string.validate_email_confirm_button,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								ConfirmNameAndEmailDialog.super.closeAndDismiss(save);
							}
						});
				builder.setNegativeButton(R.string.validate_email_change_button,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// no-op
								
							}
						}).show();
				
				
			}
		}
	}
	
	/**
	 * Edit dialog for household name, postal code and password. The household name is not checked,
	 * and the postal code is checked before the password, so only the first failure is reported.
	 */
	private class ConfirmPostalAndPasswordDialog extends EditTextDialog {

		public ConfirmPostalAndPasswordDialog(Activity activity, int id, int xmlLayoutId,
											  ScrollView scrollView,
											  ViewGroup displayViews, Model model, List<Method> methods) {
			super(activity, id, xmlLayoutId, scrollView, displayViews, model, methods);
		}

		@Override
		protected void closeAndDismiss(boolean save) {
			
			if (!validPostalCode() || !validPassword()) {
				return;
			}
			else {
			    super.closeAndDismiss(save);
			}		
		}
		
		private boolean validPostalCode() {

			boolean ret = true;
			
			// Index 1 is the postal code, the second setter in housePassMethods.
			EditText edit = mEdits.get(1);
			String postalCode = edit.getText().toString().trim();
			
			if (postalCode==null || !ActivityUtils.validPostalCode(postalCode)) {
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
			
			// Length is measured after trimming, so "  abcde " (five characters) is too short
			// while "abcdef" passes.
			if (password==null || password.length() < 6) {
			    mErrorMsg = getString(R.string.message_password_too_short);
			    mErrorTitle = getString(R.string.message_error_sign_up);
			    doDialogShow(DIALOG_ERROR);
			    ret = false;
			}
			
			return ret;
		}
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
