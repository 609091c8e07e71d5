/*
 * Runs account sign-up. The user fills in name, email, household name, postal code and password
 * through two inline edit dialogs, which write into one HouseholdSignup model through setters
 * looked up by reflection. onCreate builds the views first, then restores or creates the model,
 * then enables confirm only when name, email and password are all set; every edit dialog close
 * repeats that check. Confirm submits at once if the terms box is checked, or asks for agreement
 * first. saveSignUp starts an asynchronous account request and blocks the form, and dataUpdated
 * later shows an error or finishes with RESULT_OK. Error text travels through mErrorTitle and
 * mErrorMsg, which onPrepareDialog reads and onSaveInstanceState keeps across recreation.
 */
package com.cyrazo.androidfree.activity;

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

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.data.AccountFacade;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.data.UpdateError;
import com.cyrazo.androidfree.model.HouseholdSignup;
import com.cyrazo.androidfree.model.Model;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.AnalyticsUtils;
import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.StringUtils;
import com.cyrazo.androidfree.widget.CoziAlertDialog;
import com.cyrazo.androidfree.widget.EditDialog;
import com.cyrazo.androidfree.widget.EditTextDialog;
import com.tapjoy.TapjoyConnect;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the edit-dialog close listener, so closing either inline dialog reaches onCloseEdit
 * and refreshes the confirm button.
 */
public class SignUp extends CoziBaseActivity implements EditDialog.OnCloseEditListener
{
	/**
	 * Used only when logging the reflection failures in setupTextFields; the rest of the class
	 * logs under LOG_TAG.
	 */
	private static final String LOG = "activity";

    private static final String LOG_TAG = SignUp.class.getSimpleName();
    
    /**
     * DIALOG_UPDATE_ERROR has no case in onCreateDialog, so the superclass builds it, and
     * onPrepareDialog still casts it to the alert dialog type to set its text.
     */
    private static final int DIALOG_UPDATE_ERROR = 108;
    private static final int DIALOG_CONFIRM_CANCEL  = 201;
    private static final int DIALOG_AGREE = 202;
    private static final int DIALOG_ERROR = 203;
    
    /**
     * Bundle keys for the error text and the serialized model, written in onSaveInstanceState and
     * read back in setupData.
     */
    private static final String KEY_ERROR_MSG = "errorMsg";
    private static final String KEY_ERROR_TITLE = "errorTitle";
    
    private static final String KEY_SIGN_UP_DATA = "signUp";
    
    private CheckBox mCheckBox;
    
    /**
     * The single model that both edit dialogs and the terms checkbox write into, and that
     * saveSignUp submits.
     */
    private HouseholdSignup mSignUp;
    
    /**
     * The message for the next error dialog. It is set just before the dialog is shown and read in
     * onPrepareDialog, so it must be assigned first.
     */
    private String mErrorMsg;
    
    /**
     * Stays null until the first error. onSaveInstanceState saves the message only when this title
     * is non-null.
     */
    private String mErrorTitle;
    
    private ScrollView mScrollView;
    
    
    
	/**
	 * Called when the activity is first created.
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // setupViews must run before setupData, because setupData looks up the views and needs
        // mScrollView for the edit dialogs. updateConfirmState runs last because it reads the
        // model.
        super.onCreate(savedInstanceState);
 
        setupViews();
        
        setupData(savedInstanceState);
        
        updateConfirmState();
        
        // track event
        AnalyticsUtils.trackEvent(this, "Sign Up Start");   
    }
  
    @Override
    protected void verifyAuthentication()
    {
        // do nothing, not authenticated
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The model is stored as its JSON string, and setupData rebuilds it with the
        // HouseholdSignup(String) constructor.
        if (mSignUp != null)
        {
            outState.putString(KEY_SIGN_UP_DATA, mSignUp.getJSONString());
        }
        
        // The message is saved together with the title and restored separately in setupData.
        if (mErrorTitle != null)
        {
            outState.putString(KEY_ERROR_TITLE, mErrorTitle);
            outState.putString(KEY_ERROR_MSG, mErrorMsg);
        }
    }

    private void setupViews()
    {
        setContentView(R.layout.sign_up, R.layout.sign_up_content, R.layout.save_cancel_toolbar);
        
        //replace text on button
        Button conf =(Button)findViewById(R.id.confirm);
        conf.setText(R.string.button_done);
        mScrollView = (ScrollView)findViewById(R.id.scroll_view);
        
        mCheckBox = (CheckBox)findViewById(R.id.term_check);

        
        // On large screens a header pane shows the cobrand sign-up header text; on every screen
        // size setupData also sets the page title from the same header.
        if (mPageLayout.isLargeScreenDevice())
        {
            //set the text for the header using cobrand strings
            TextView title = (TextView)mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true)
                    .findViewById(R.id.edit_header);
            if (title != null)
            {
                CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
                title.setText(cobrandProvider.getSignupHeader());
            }
            
        }
        
        setupTitleBar();
    }
    
    /**
     * If the terms box is ticked, the sign-up is submitted. Otherwise the agree dialog appears,
     * and its Accept button sets acceptTerms on the model and submits.
     */
    public void buttonConfirm(View v)
    {
        CheckBox check = (CheckBox)findViewById(R.id.term_check);
        
        if (check.isChecked())
        {
            saveSignUp();   
        }
        else
        {
            doDialogShow(DIALOG_AGREE);
        }
    }
    
    public void buttonCancel(View v)
    {
        doDialogShow(DIALOG_CONFIRM_CANCEL);
    }
    
    @Override
    public void onBackPressed() 
    {
        // Back goes through the same cancel confirmation, so the entered data is not discarded
        // without a prompt.
        buttonCancel(null);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Uses the deprecated managed-dialog API: each id is created once here and then cached,
        // and onPrepareDialog refreshes the text before every showing.
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_CONFIRM_CANCEL:
            {
                CoziAlertDialog confirmDialog = new CoziAlertDialog(this, true);
                dialog = confirmDialog;
                // Yes returns RESULT_CANCELED, logs the cancel event and closes the sign-up
                // screen.
                confirmDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler()
                {                    
                    public void onButtonClick()
                    {
                        setResult(RESULT_CANCELED);
                        // track event
                        AnalyticsUtils.trackEvent(SignUp.this, "Sign Up Canceled");
                        
                        finish();
                    }
                });
                confirmDialog.setTitle(R.string.message_confirm_cancel_signup);
                confirmDialog.setOkButtonText(R.string.button_yes);
                confirmDialog.setCancelButtonText(R.string.button_no);
                
                break;
            }
            case DIALOG_AGREE:
            {
                CoziAlertDialog agreeDialog = new CoziAlertDialog(this, true, true);
                // Accept marks the model as agreeing and submits right away; it does not change
                // the checkbox.
                agreeDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler()
                {                    
                    public void onButtonClick()
                    {
                        mSignUp.setAcceptTerms(true);
                        saveSignUp();   
                    }
                });
                agreeDialog.setTitle(R.string.header_terms);
                agreeDialog.setMessage(R.string.message_do_you_agree);
                agreeDialog.setOkButtonText(R.string.button_accept);
                agreeDialog.setCancelButtonText(R.string.button_decline);
                dialog = agreeDialog;
                
                break;
            }
            case DIALOG_ERROR:
            {
                // Only the default title is set here. The message, and the title when mErrorTitle
                // is non-empty, come from onPrepareDialog on each show.
                CoziAlertDialog errorDialog = new CoziAlertDialog(this);
                errorDialog.setTitle(R.string.message_error_sign_up);
                dialog = errorDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {      
        switch (id)
        {
            // Both error ids are prepared the same way. The message is always replaced, while the
            // title is replaced only when it is non-empty, otherwise the title from creation
            // stays.
            case DIALOG_UPDATE_ERROR:
            {
                ((CoziAlertDialog) dialog).setMessage(mErrorMsg);
                if (!StringUtils.isNullOrEmpty(mErrorTitle))
                {
                    ((CoziAlertDialog) dialog).setTitle(mErrorTitle);
                }
                break;
            }
            case DIALOG_ERROR:
            {
                ((CoziAlertDialog) dialog).setMessage(mErrorMsg);
                if (!StringUtils.isNullOrEmpty(mErrorTitle))
                {
                    ((CoziAlertDialog) dialog).setTitle(mErrorTitle);
                }
                break;
            }
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }
    
    /**
     * Starts account creation in the background; the result comes back through dataUpdated rather
     * than as a return value.
     */
    private void saveSignUp()
    {
        AccountFacade accountFacade = new AccountFacade();
        accountFacade.createAccountAsynch(SignUp.this, mSignUp);
        
        View v = findViewById(R.id.hide_list);
        if (v != null)
        {
            // Shows the hide_list overlay with a touch listener that consumes every event, so the
            // form cannot be touched while the request runs. dataUpdated hides it again on error.
            v.setVisibility(View.VISIBLE);
            if (v != null) 
            {
                v.setOnTouchListener(
                    new View.OnTouchListener() 
                    {
                        public boolean onTouch(View v, MotionEvent event) 
                        {
                            return true;
                        }
                    });
            }
        }
        // Turns the reloading indicator on; the error path in dataUpdated turns it off.
        setReloading(true);
        
        try
        {
	        // Reports the Tapjoy action only when the use_tapjoy string resource parses as true;
	        // Boolean.parseBoolean accepts only "true" in any letter case, and any other value
	        // skips the call.
	        if (Boolean.parseBoolean(getString(R.string.use_tapjoy)))
	        {
	            LogUtils.d(this, LOG_TAG, "Calling Tapjoy with completed action: <tapjoy-action-id>");
	            TapjoyConnect.getTapjoyConnectInstance().actionComplete("<tapjoy-action-id>");
	        }
        }
        catch (Throwable e)
        {
        	// Catching Throwable means any Tapjoy failure, errors included, is only logged and
        	// never stops the sign-up.
        	LogUtils.log(LOG_TAG, "Error calling Tapjoy", e);
        }
        
        // track event
        AnalyticsUtils.trackEvent(this, "Sign Up Done");
    }

	/**
	 * Gives the anonymous ClickableSpans below the activity as the context for opening the web
	 * view.
	 */
	Context getActivity()
	{
		return this;
	}
    
    private void setupData(Bundle savedInstanceState)
    {
        // On restore, rebuilds the model from its JSON, refills the display fields including the
        // password field, and restores the error text. A fresh start instead creates an empty
        // model tagged with the sign-up cobrand.
        if (savedInstanceState != null)
        {
            String data = savedInstanceState.getString(KEY_SIGN_UP_DATA);
            
            mSignUp = new HouseholdSignup(data);
            
            TextView view =(TextView)findViewById(R.id.view_name);
            view.setText(mSignUp.getAdult1Name());
            view =(TextView)findViewById(R.id.view_email);
            view.setText(mSignUp.getAdult1Email());
            view =(TextView)findViewById(R.id.view_household_name);
            view.setText(mSignUp.getFamilyName());
            view =(TextView)findViewById(R.id.view_postal_code);
            view.setText(mSignUp.getPostalCode());
            view =(TextView)findViewById(R.id.view_password);
            view.setText(mSignUp.getPassword());
            
            mErrorTitle = savedInstanceState.getString(KEY_ERROR_TITLE);
            mErrorMsg = savedInstanceState.getString(KEY_ERROR_MSG);
        }
        else
        {
            mSignUp = new HouseholdSignup();
            mSignUp.setCobrand(ActivityUtils.getSignupCobrand(this));
        }

        CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
        mPageLayout.setTitle(cobrandProvider.getSignupHeader());
        
        // mDialogs must exist before setupTextFields, because each dialog's id is the list size at
        // the moment it is added.
        if (mDialogs == null)
        {
            mDialogs = new ArrayList<>();
        }

        setupTextFields();
 
        // LinkMovementMethod is needed for the ClickableSpans to receive taps. The text is built
        // as part1, a space, a clickable terms link from part2, a space, part3, a space, a
        // clickable privacy link from part4, and then part5.
        TextView termsTxt = (TextView)findViewById(R.id.view_terms);
        termsTxt.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder builder = new SpannableStringBuilder();
        
        builder.append(getString(R.string.message_agree_terms_1) + " ");
        
        ClickableSpan clickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
            	CoziWebView.showWebView(getActivity(), "http://www.familyplanner.example/Terms-Of-Use.htm", getResources().getString(R.string.header_terms));
            }
        };
        SpannableString spannableString = new SpannableString(getString(R.string.message_agree_terms_2));
        // The span covers the whole link string, from 0 to its length. With EXCLUSIVE_EXCLUSIVE,
        // text appended after it is not pulled into the link.
        spannableString.setSpan(clickableSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(spannableString);

        builder.append(" " + getString(R.string.message_agree_terms_3) + " ");
        
        clickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
            	CoziWebView.showWebView(getActivity(), "http://www.familyplanner.example/privacy-Policy.htm", getResources().getString(R.string.header_privacy));
            }
        };
        spannableString = new SpannableString(getString(R.string.message_agree_terms_4));
        spannableString.setSpan(clickableSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(spannableString);
        
        builder.append(getString(R.string.message_agree_terms_5));
        termsTxt.setText(builder);
        
        // The checkbox is set from the model before the listener is attached, so this initial set
        // does not write back. After that, the listener keeps acceptTerms in step with every tap.
        mCheckBox.setChecked(mSignUp.acceptedTerms());
        
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mSignUp.setAcceptTerms(isChecked);
            }
        });
    }
    
    private void setupTextFields()
    {
	    // Because mSignUp is built as a plain HouseholdSignup, getClass returns that class, and
	    // getDeclaredMethod finds only setters declared on it.
	    Class<? extends HouseholdSignup> apptClass = mSignUp.getClass();
        try
        {
            List<Method> methodList = new ArrayList<Method>();
            methodList.add(apptClass.getDeclaredMethod("setAdult1Name", String.class));
            // The order of setters matters. The validators read name at mEdits index 0 and email
            // at index 1, matching the positions here.
            methodList.add(apptClass.getDeclaredMethod("setAdult1Email", String.class));
            
            // Name and email container
            EditTextDialog dialog = new ConfirmNameAndEmailDialog(SignUp.this, mDialogs.size(),
                    R.layout.sign_up_name_email, mScrollView, 
                    (RelativeLayout) findViewById(R.id.name_email), mSignUp, methodList);
            // Ids come from mDialogs.size() before each add, so the name/email dialog gets 0 and
            // the household/password dialog gets 1.
            mDialogs.add(dialog);
            
            methodList = new ArrayList<Method>();
            methodList.add(apptClass.getDeclaredMethod("setFamilyName", String.class));
            methodList.add(apptClass.getDeclaredMethod("setPostalCode", String.class));
            // The validators read postal code at mEdits index 1 and password at index 2, matching
            // these positions, so reorder both together.
            methodList.add(apptClass.getDeclaredMethod("setPassword", String.class));         
         // Household and password Container
            dialog = new ConfirmPostalAndPasswordDialog(SignUp.this, mDialogs.size(),
                    R.layout.sign_up_household_password, mScrollView, 
                    (RelativeLayout) findViewById(R.id.household_password), mSignUp, methodList);
            mDialogs.add(dialog);
            
        } 
        catch (SecurityException e)
        {
            // A failed setter lookup is only logged, and any dialog not yet added is skipped.
            // Focus still moves to the name/email container below.
            LogUtils.log(LOG, "problem retrieving method", e);
        } 
        catch (NoSuchMethodException e)
        {
            LogUtils.log(LOG, "problem retrieving method", e);
        }
        
        View nameEmail = findViewById(R.id.name_email);
        nameEmail.requestFocus();
    }

    public void onClose()
    {
        // Scrolls the form back to the top.
        mScrollView.smoothScrollTo(0, 0);
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes()
    {       
        // Only SIGN_UP is listed, so dataUpdated here deals only with the sign-up result.
        final ResourceState.CoziDataType[] types = { ResourceState.CoziDataType.SIGN_UP };
        return types;
    }

    @Override
    public void dataUpdated()
    {
        // On error, known exception names become friendlier text. For example,
        // "BadEmailException..." becomes the bad-email message in DIALOG_ERROR, and
        // "DuplicateEmailException..." becomes the duplicate-email title and message in
        // DIALOG_UPDATE_ERROR. Any other message is shown as it arrived, under the sign-up error
        // title. The screen is then unblocked, and the stored sign-up result is cleared.
        AccountFacade accountFacade = new AccountFacade();
        
        UpdateError ue = accountFacade.getSignupError(this);
        
        if (ue != null)
        {
            int dialogError = DIALOG_ERROR;
            
            mErrorTitle = getString(R.string.message_error_sign_up);
            mErrorMsg = ue.getErrorMsg();
            if (ue.getErrorMsg() != null && ue.getErrorMsg().startsWith("BadEmailException"))
            {
                mErrorMsg = getString(R.string.message_bad_email);
                mErrorTitle = getString(R.string.message_error_sign_up);
            }
            else if (ue.getErrorMsg() != null && ue.getErrorMsg().startsWith("DuplicateEmailException"))
            {
                mErrorMsg = getString(R.string.message_signup_duplicate_email);
                mErrorTitle = getString(R.string.message_signup_duplicate_email_title);
                
                dialogError = DIALOG_UPDATE_ERROR;
            }
            
            showDialog(dialogError);
            
            View v = findViewById(R.id.hide_list);
            if (v != null) 
            {
                v.setVisibility(View.GONE);
            }
            setReloading(false);
            accountFacade.clearSignup(this);
        }
        else
        {
            // On success, the new account id becomes the analytics unique id, the result is
            // cleared, and the activity finishes with RESULT_OK.
            AnalyticsUtils.setUniqueId(accountFacade.getAccountId(this));
            
            accountFacade.clearSignup(this);
            setResult(Activity.RESULT_OK);
            
            AnalyticsUtils.trackEvent(this, "Sign Up Completed");
            finish();
        }
    }
    
    @Override
    public void checkForErrors()
    {     
    }

    @Override
    protected void updateErrorDialogDismissed()
    {
    }
    
    /**
     * Runs after either edit dialog closes, so confirm reflects what the user just entered.
     */
    public void onCloseEdit(EditDialog dialog)
    {
        updateConfirmState();
    }
    
    private void updateConfirmState()
    {
        View v = findViewById(R.id.confirm);
        if (v != null)
        {
            // Confirm is disabled until fieldChanged reports the required fields present.
            v.setEnabled(fieldChanged());
        }
    }

    /**
     * True only when the model exists and email, password and name are all non-empty; household
     * name and postal code are not checked. For example, name "A", email "a@b" and an empty
     * password give false.
     */
    private boolean fieldChanged()
    {
        if (mSignUp == null || StringUtils.isNullOrEmpty(mSignUp.getAdult1Email()) ||
                StringUtils.isNullOrEmpty(mSignUp.getPassword()) ||
                StringUtils.isNullOrEmpty(mSignUp.getAdult1Name()))
        {
            return false;
        }
        
        return true;
    }
    
    @Override
    protected int[] getButtonsToCobrand() 
    {
        // Both toolbar buttons get cobrand styling.
        return new int[] { R.id.confirm, R.id.cancel };
    }
    
    @Override
    public boolean isEditActivity() {
        return true;
    }
    
    /**
     * The household/password dialog closes only when both checks pass. Because && short-circuits,
     * a bad postal code shows its error and the password is not checked, so only one error dialog
     * appears at a time.
     */
    private class ConfirmPostalAndPasswordDialog extends EditTextDialog
    {

        /**
         * @param activity
         * @param dialogId
         * @param layoutResId
         * @param scrollView
         * @param displayViews
         * @param model
         * @param setters
         */
        public ConfirmPostalAndPasswordDialog(Activity activity, int dialogId, int layoutResId, ScrollView scrollView,
                ViewGroup displayViews, Model model, List<Method> setters)
        {
            super(activity, dialogId, layoutResId, scrollView, displayViews, model, setters);
        }
        
        /**
         * @see com.cyrazo.androidfree.widget.EditDialog#closeAndDismiss(boolean)
         */
        @Override
        protected void closeAndDismiss(boolean isUpdate)
        {
            if (validPostalCode() && validPassword())
            {
                super.closeAndDismiss(isUpdate);
            }
        }

        private boolean validPostalCode()
        {
            boolean valid = true;
            
            EditText edit = mEdits.get(1);
            // Spaces are trimmed before ActivityUtils.validPostalCode decides whether the code is
            // acceptable; a rejection loads the error text and then shows DIALOG_ERROR.
            String postalCode = edit.getText().toString().trim();
            if (postalCode == null || !ActivityUtils.validPostalCode(postalCode))
            {
                mErrorMsg = getString(R.string.message_incorrect_postal_code);
                mErrorTitle = getString(R.string.message_error_sign_up);
                
                doDialogShow(DIALOG_ERROR);
                valid = false;
            }
            
            return valid;
        }

        private boolean validPassword()
        {
            boolean valid = true;

            EditText edit = mEdits.get(2);
            String value = edit.getText().toString().trim();
            
            // The length is counted after trimming: "  abc12 " becomes "abc12", which is 5
            // characters, so it is rejected.
            if (value == null || value.length() < 6)
            {
                mErrorMsg = getString(R.string.message_password_too_short);
                mErrorTitle = getString(R.string.message_error_sign_up);
                
                doDialogShow(DIALOG_ERROR);
                valid = false;
            }
            
            return valid;
        }
    }
    
    /**
     * The name/email dialog checks the name first, then the email, and closes only after the user
     * confirms the email in a separate alert.
     */
    private class ConfirmNameAndEmailDialog extends EditTextDialog
    {

        /**
         * @param activity
         * @param dialogId
         * @param layoutResId
         * @param scrollView
         * @param displayViews
         * @param model
         * @param setters
         */
        public ConfirmNameAndEmailDialog(Activity activity, int dialogId, int layoutResId, ScrollView scrollView,
                ViewGroup displayViews, Model model, List<Method> setters)
        {
            super(activity, dialogId, layoutResId, scrollView, displayViews, model, setters);
        }
        
        /**
         * @see com.cyrazo.androidfree.widget.EditDialog#closeAndDismiss(boolean)
         */
        @Override
        protected void closeAndDismiss(boolean isUpdate)
        {
            if (validName())
            {
                validateAndConfirmEmail(isUpdate);
            }
        }
        
        private boolean validName()
        {
            boolean valid = false;
            
            EditText edit = mEdits.get(0);
            String name = edit.getText().toString().trim();
            // A name that is blank after trimming is rejected, and the dialog stays open.
            if (StringUtils.isNullOrEmpty(name))
            {
                mErrorMsg = getString(R.string.message_enter_name);
                mErrorTitle = getString(R.string.message_error_sign_up);
                
                doDialogShow(DIALOG_ERROR);
            }
            else
            {
                valid = true;
            }
            
            return valid;
        }

        private void validateAndConfirmEmail(final Boolean isUpdate)
        {
            EditText edit = mEdits.get(1);
            String email = edit.getText().toString().trim();
            // A minimal format check: the email must be non-empty, contain '@' and not end with
            // '@'. So "ab" and "a@" are rejected, while "@b" passes.
            if (StringUtils.isNullOrEmpty(email) || !email.contains("@") || email.endsWith("@"))
            {
                mErrorMsg = getString(R.string.message_bad_email);
                mErrorTitle = getString(R.string.message_error_sign_up);
                
                doDialogShow(DIALOG_ERROR);
            }
            else
            {
                // The alert repeats the email for the user to confirm. Confirm calls
                // EditTextDialog's closeAndDismiss directly through
                // ConfirmNameAndEmailDialog.super, skipping this override so validation and the
                // alert do not run again. Change does nothing, which leaves the edit dialog open.
                // isUpdate is a final Boolean so the listener can capture it.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(R.string.validate_email_title);
                builder.setMessage(mActivity.getString(R.string.validate_email_message, email));
                builder.setPositiveButton(R.string.validate_email_confirm_button, new DialogInterface.OnClickListener() 
                {                    
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ConfirmNameAndEmailDialog.super.closeAndDismiss(isUpdate);
                    }
                });
                builder.setNegativeButton(R.string.validate_email_change_button, new DialogInterface.OnClickListener() 
                {                    
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // do nothing
                    }
                }).show();
            }
        }
    }

}
