/*
 * Collects a new account's details through two edit dialogs, one for name and email and one for
 * household name, postal code and password, which write into one shared HouseholdSignup through
 * setter methods looked up by reflection. The Done button is enabled only once name, email and
 * password are non-empty. Done submits at once if the terms box is checked and asks for agreement
 * otherwise. Submitting starts an asynchronous account creation, covers the form with a
 * touch-swallowing overlay and logs analytics events. The outcome is handled in dataUpdated, which
 * either shows an error dialog filled from mErrorTitle and mErrorMsg or records the account id and
 * finishes with RESULT_OK. Form data and pending error text are kept across recreation in the
 * saved-instance bundle.
 */
package com.cyrazo.androidsony.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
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

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.data.AccountFacade;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.data.UpdateError;
import com.cyrazo.androidsony.model.HouseholdSignup;
import com.cyrazo.androidsony.model.Model;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.AnalyticsUtils;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.StringUtils;
import com.cyrazo.androidsony.widget.CoziAlertDialog;
import com.cyrazo.androidsony.widget.EditDialog;
import com.cyrazo.androidsony.widget.EditTextDialog;
import com.tapjoy.TapjoyConnect;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity lets the user sign up for a new acccount.
 */

public class SignUp extends CoziBaseActivity implements EditDialog.OnCloseEditListener
{
    /**
     * Ids passed to doDialogShow/showDialog; onCreateDialog builds the dialog for each id and
     * onPrepareDialog refreshes the error text before it is shown.
     */
    private static final int DIALOG_CONFIRM_CANCEL = 201;
    private static final int DIALOG_AGREE = 202;
    private static final int DIALOG_ERROR = 203;
    private CheckBox mCheckBox;
    /**
     * Shared by the edit dialogs, the checkbox listener, the Done-button gate and submission;
     * rebuilt from JSON when the activity is restored.
     */
    private HouseholdSignup mSignUp;  // Form data for sign up
    /**
     * Set by the validators and by dataUpdated just before an error dialog is shown, then read in
     * onPrepareDialog.
     */
    private String mErrorTitle;
    private static final String KEY_ERROR_TITLE = "errorTitle";
    private String mErrorMsg;
    private static final String KEY_ERROR_MSG = "errorMsg";
    private static final String KEY_SIGN_UP_DATA = "signUp";
    private static final String LOG = "activity";
    private static final String LOG_TAG = "SignUp";

    private ScrollView mScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // setupViews must run first because setupData looks up views it inflates, and
        // updateConfirmState runs last because it reads mSignUp, which setupData creates.
        super.onCreate(savedInstanceState);
        setupViews();
        setupData(savedInstanceState);
        updateConfirmState();
        AnalyticsUtils.trackEvent(this, "Sign Up Start");
    }

    /**
     * Left empty, so this screen runs no authentication check of its own.
     */
    @Override
    protected void verifyAuthentication()
    {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (mSignUp != null)
        {
            // Stored as a JSON string; setupData parses it back with the HouseholdSignup(String)
            // constructor.
            outState.putString(KEY_SIGN_UP_DATA, mSignUp.getJSONString());
        }

        if (mErrorTitle != null)
        {
            // The message is saved under the same condition as the title, so both are written or
            // neither is.
            outState.putString(KEY_ERROR_TITLE, mErrorTitle);
            outState.putString(KEY_ERROR_MSG, mErrorMsg);
        }
    }

    /**
     * Setup the views
     */
    private void setupViews()
    {
        // The confirm button comes from the toolbar layout and is relabelled Done for this screen.
        setContentView(R.layout.sign_up, R.layout.sign_up_content, R.layout.save_cancel_toolbar);
        ((Button)findViewById(R.id.confirm)).setText(R.string.button_done);

        mScrollView = (ScrollView)findViewById(R.id.scroll_view);
        mCheckBox = (CheckBox)findViewById(R.id.term_check);

        // Only large-screen layouts get the extra header pane showing the cobrand sign-up header.
        if (mPageLayout.isLargeScreenDevice())
        {
            View container = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);
            TextView name = (TextView)container.findViewById(R.id.edit_header);
            if (name != null)
            {
                CobrandProvider cp = CobrandProvider.getInstance(this);
                name.setText(cp.getSignupHeader());
            }
        }
        setupTitleBar();
    }

    /**
     * Submits immediately when the terms box is checked; otherwise the agree dialog asks first,
     * and its Accept button submits.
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

    /**
     * Back behaves like Cancel, so leaving always goes through the confirm-cancel dialog.
     */
    @Override
    public void onBackPressed()
    {
        buttonCancel(null);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_CONFIRM_CANCEL:
                CoziAlertDialog cancelDialog = new CoziAlertDialog(this, true);
                dialog = cancelDialog;
                // The OK (Yes) handler ends the activity with RESULT_CANCELED and logs the
                // cancellation.
                cancelDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler()
                {
                    public void onButtonClick()
                    {
                        setResult(Activity.RESULT_CANCELED);
                        AnalyticsUtils.trackEvent(SignUp.this,
                                "Sign Up Canceled");
                        finish();
                    }
                });
                cancelDialog.setTitle(R.string.message_confirm_cancel_signup);
                cancelDialog.setOkButtonText(R.string.button_yes);
                cancelDialog.setCancelButtonText(R.string.button_no);
                break;
            case DIALOG_AGREE:
                CoziAlertDialog agreeDialog = new CoziAlertDialog(this, true, true);
                agreeDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler()
                {
                    public void onButtonClick()
                    {
                        // Accepting in the dialog sets the model's terms flag directly, then
                        // submits as if the box were checked.
                        SignUp.this.mSignUp.setAcceptTerms(true);
                        saveSignUp();
                    }
                });
                agreeDialog.setTitle(R.string.header_terms);
                agreeDialog.setMessage(R.string.message_do_you_agree);
                agreeDialog.setOkButtonText(R.string.button_accept);
                agreeDialog.setCancelButtonText(R.string.button_decline);
                dialog = agreeDialog;
                break;
            case DIALOG_ERROR:
                // Only a default title is set here; onPrepareDialog sets the message and, when
                // present, the title each time the dialog is shown.
                CoziAlertDialog errorDialog = new CoziAlertDialog(this);
                errorDialog.setTitle(R.string.message_error_sign_up);
                dialog = errorDialog;
                break;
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
            // duplicate e-mail error dialog
            case 108:
                ((CoziAlertDialog)dialog).setMessage(((mErrorMsg)));
                // The title is replaced only when non-empty, otherwise the title set at creation
                // stays.
                if (!StringUtils.isNullOrEmpty(mErrorTitle))
                {
                    ((CoziAlertDialog)dialog).setTitle(mErrorTitle);
                }
                break;
            case DIALOG_ERROR:
                ((CoziAlertDialog)dialog).setMessage(((mErrorMsg)));
                if (!StringUtils.isNullOrEmpty(mErrorTitle))
                {
                    ((CoziAlertDialog)dialog).setTitle(mErrorTitle);
                }
                break;
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }

    }

    private void saveSignUp()
    {
        // The request runs asynchronously; its outcome is read later in dataUpdated through
        // AccountFacade.getSignupError.
        AccountFacade af = new AccountFacade();
        af.createAccountAsynch(this, mSignUp);
        View view = findViewById(R.id.hide_list);
        if (view != null)
        {
            // The overlay consumes every touch so the form can't be changed while the request is
            // pending; dataUpdated hides it again on error.
            view.setVisibility(View.VISIBLE);
            if (view != null)
            {
                view.setOnTouchListener(new View.OnTouchListener()
                {
                    // disable all clicking when updating in progress
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        return true;
                    }
                });
            }
        }
        // Turned back off in dataUpdated's error path.
        setReloading(true);
        // track conversion through tapjoy
        try
        {
            // Boolean.parseBoolean is true only for "true" in any case, so any other resource
            // value skips the call.
            if (Boolean.parseBoolean(getString(R.string.use_tapjoy)))
            {
                LogUtils.d(this, LOG_TAG, "Calling Tapjoy with completed action: " + "YOUR_TAPJOY_ACTION_ID");
                TapjoyConnect.getTapjoyConnectInstance().actionComplete("YOUR_TAPJOY_ACTION_ID");
            }
        }
        catch (Throwable e)
        {
            LogUtils.log(LOG_TAG, "Error calling Tapjoy", e);
        }
        AnalyticsUtils.trackEvent(this, "Sign Up Done");
    }

    /**
     * Lets the anonymous span click handlers pass the activity as a Context.
     */
    Context getActivity()
    {
        return this;
    }

    private void setupData(Bundle savedInstanceState)
    {
        // Restore path: the model is rebuilt from the saved JSON and its values are copied into
        // the summary TextViews.
        if (savedInstanceState != null)
        {
            String json = savedInstanceState.getString(KEY_SIGN_UP_DATA);
            mSignUp = new HouseholdSignup(json);
            final TextView nameText = (TextView)findViewById(R.id.view_name);
            nameText.setText(mSignUp.getAdult1Name());

            final TextView emailText = (TextView)findViewById(R.id.view_email);
            emailText.setText(mSignUp.getAdult1Email());

            final TextView houseNameText = (TextView)findViewById(R.id.view_household_name);
            houseNameText.setText(mSignUp.getFamilyName());

            final TextView postalCodeText = (TextView)findViewById(R.id.view_postal_code);
            postalCodeText.setText(mSignUp.getPostalCode());

            final TextView passText = (TextView)findViewById(R.id.view_password);
            passText.setText(mSignUp.getPassword());

            mErrorTitle = savedInstanceState.getString(KEY_ERROR_TITLE);
            mErrorMsg = savedInstanceState.getString(KEY_ERROR_MSG);
        }
        else
        {
            // New sign-up: an empty model tagged with the cobrand that ActivityUtils picks for
            // this activity.
            mSignUp = new HouseholdSignup();
            mSignUp.setCobrand(ActivityUtils.getSignupCobrand(this));
        }

        CobrandProvider cp = CobrandProvider.getInstance(this);
        mPageLayout.setTitle(cp.getSignupHeader());
        // mDialogs has to exist before setupTextFields, which uses its size as each dialog's id.
        if (mDialogs == null)
        {
            mDialogs = new ArrayList<>();
        }
        // Runs after mSignUp is set, because the dialogs are bound to that model.
        setupTextFields();

        // This section fills in the text of the Terms Of Use and Privacy Policy parts of the permission
        // line and makes them into hyper links
        TextView terms = (TextView)findViewById(R.id.view_terms);
        // LinkMovementMethod is what delivers taps to the ClickableSpans. The assembled text is
        // terms_1, a space, the linked terms_2, a space, terms_3, a space, the linked terms_4,
        // then terms_5.
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
        spanBuilder.append(getString(R.string.message_agree_terms_1) + " ");

        ClickableSpan termClick = new ClickableSpan()
        {

            @Override
            public void onClick(View widget)
            {
                CoziWebView.showWebView(getActivity(), "http://www.vendor.example/Terms-Of-Use.htm", getResources()
                        .getString(R.string.header_terms));

            }

        };
        SpannableString span1 = new SpannableString(getString(R.string.message_agree_terms_2));
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended afterwards from joining the link.
        span1.setSpan(termClick, 0, span1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBuilder.append(span1);
        spanBuilder.append(" " + getString(R.string.message_agree_terms_3) + " ");
        ClickableSpan privClick = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                CoziWebView.showWebView(getActivity(), "http://www.vendor.example/privacy-Policy.htm", getResources()
                        .getString(R.string.header_privacy));
            }
        };
        SpannableString span2 = new SpannableString(getString(R.string.message_agree_terms_4));
        span2.setSpan(privClick, 0, span2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBuilder.append(span2);
        spanBuilder.append(getString(R.string.message_agree_terms_5));
        terms.setText(spanBuilder);

        // The box starts from the model's terms flag; the listener is attached afterwards, so this
        // setChecked doesn't trigger it.
        mCheckBox.setChecked(mSignUp.acceptedTerms());
        mCheckBox
                .setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener()
                {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        mSignUp.setAcceptTerms(isChecked);
                    }

                });
    }

    /**
     * Household dialog: it closes only when both the postal code and the password pass; otherwise
     * an error dialog appears and the edit dialog stays open. Edit indices 1 and 2 are read as
     * postal code and password, in the same order as the setters given in setupTextFields.
     */
    private class ConfirmPostalAndPasswordDialog extends EditTextDialog
    {
        public ConfirmPostalAndPasswordDialog(Activity activity, int dialogId, int layoutId,
                ScrollView scrollView, ViewGroup displayViews, Model model, List<Method> setters)
        {
            super(activity, dialogId, layoutId, scrollView, displayViews, model, setters);
        }

        @Override
        protected void closeAndDismiss(boolean save)
        {
            // && short-circuits: a bad postal code stops the password check, so only one error
            // dialog appears.
            if (validPostalCode() && validPassword())
            {
                super.closeAndDismiss(save);
            }
        }

        private boolean validPostalCode()
        {
            boolean valid = true;
            EditText edit = mEdits.get(1);
            String postalCode = edit.getText().toString().trim();
            // Validity is decided by ActivityUtils.validPostalCode; the error text goes into the
            // outer fields first so onPrepareDialog can show it.
            if (postalCode == null || !ActivityUtils.validPostalCode(postalCode))
            {
                mErrorMsg = SignUp.this.getString(R.string.message_incorrect_postal_code);
                mErrorTitle = SignUp.this.getString(R.string.message_error_sign_up);
                SignUp.this.doDialogShow(DIALOG_ERROR);
                valid = false;
            }
            return valid;
        }

        private boolean validPassword()
        {
            EditText edit = mEdits.get(2);
            String password = edit.getText().toString().trim();
            boolean valid;
            // At least 6 characters after trimming; for example "  abc12 " trims to "abc12", 5
            // characters, and is rejected.
            if (password == null || password.length() < 6)
            {
                mErrorMsg = SignUp.this.getString(R.string.message_password_too_short);
                mErrorTitle = SignUp.this.getString(R.string.message_error_sign_up);
                SignUp.this.doDialogShow(DIALOG_ERROR);
                valid = false;
            }
            else
            {
                valid = true;
            }
            return valid;
        }
    }

    /**
     * Name/email dialog: the name is checked first, then the email format, then the user confirms
     * the address in a separate AlertDialog before the base save runs.
     */
    private class ConfirmNameAndEmailDialog extends EditTextDialog
    {
        public ConfirmNameAndEmailDialog(Activity activity, int dialogId, int layoutId,
                ScrollView scrollView, ViewGroup displayViews, Model model, List<Method> setters)
        {
            super(activity, dialogId, layoutId, scrollView, displayViews, model, setters);
        }

        @Override
        protected void closeAndDismiss(boolean save)
        {
            // An empty or whitespace-only name shows the error dialog and leaves the edit dialog
            // open.
            if (validName())
            {
                // prompts the user if their email address is correct
                validateAndConfirmEmail(Boolean.valueOf(save));
            }
        }

        private boolean validName()
        {
            boolean valid = false;
            EditText edit = mEdits.get(0);
            String name = edit.getText().toString().trim();
            if (StringUtils.isNullOrEmpty(name))
            {
                mErrorMsg = SignUp.this.getString(R.string.message_enter_name);
                mErrorTitle = SignUp.this.getString(R.string.message_error_sign_up);
                SignUp.this.doDialogShow(DIALOG_ERROR);
            }
            else
            {
                valid = true;
            }
            return valid;
        }

        private void validateAndConfirmEmail(final Boolean save)
        {
            EditText edit = mEdits.get(1);
            String email = edit.getText().toString().trim();
            // The only format rules: non-empty, contains '@', doesn't end with '@'. For example
            // "a@b" passes, while "ab" and "ab@" fail.
            if (StringUtils.isNullOrEmpty(email) || !email.contains("@") || email.endsWith("@"))
            {
                mErrorMsg = SignUp.this.getString(R.string.message_bad_email);
                mErrorTitle = SignUp.this.getString(R.string.message_error_sign_up);
                SignUp.this.doDialogShow(DIALOG_ERROR);
            }
            else
            {
                // The positive button performs the base close-and-save; the negative button just
                // closes this prompt, leaving the edit dialog open for correction.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(R.string.validate_email_title);
                builder.setMessage(mActivity.getString(R.string.validate_email_message, email));
                builder.setPositiveButton(R.string.validate_email_confirm_button,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Qualified super call reaches EditTextDialog's version, skipping
                                // this class's override, which would validate and prompt again.
                                ConfirmNameAndEmailDialog.super.closeAndDismiss(save);
                            }
                        });
                builder.setNegativeButton(R.string.validate_email_change_button, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // nothing to do - this dialog just closes when
                        // the
                        // change button is clicked
                    }
                }).show();
            }
        }
    }

    // called when done editing
    public void onClose()
    {
        // Scrolls the form back to the top once an edit dialog closes.
        mScrollView.smoothScrollTo(0, 0);
    }

    private void setupTextFields()
    {
        // Setters are found by name with one String parameter on the model's runtime class;
        // getDeclaredMethod finds only methods declared on that class itself, not inherited ones.
        Class apptClass = mSignUp.getClass();
        try
        {
            EditTextDialog nameEmail;
            List<Method> nameEmailMethods = new ArrayList<Method>();
            nameEmailMethods.add(apptClass.getDeclaredMethod("setAdult1Name", String.class));
            nameEmailMethods.add(apptClass.getDeclaredMethod("setAdult1Email", String.class));
            // Each dialog's id is mDialogs.size() at creation, so these two get consecutive ids
            // after any dialogs already listed.
            nameEmail = new ConfirmNameAndEmailDialog(this, mDialogs.size(),
                    R.layout.sign_up_name_email, mScrollView, (RelativeLayout)findViewById(R.id.name_email),
                    mSignUp, nameEmailMethods);
            mDialogs.add(nameEmail);

            EditTextDialog housePass;
            List<Method> housePassMethods = new ArrayList<Method>();
            housePassMethods.add(apptClass.getDeclaredMethod("setFamilyName", String.class));
            housePassMethods.add(apptClass.getDeclaredMethod("setPostalCode", String.class));
            housePassMethods.add(apptClass.getDeclaredMethod("setPassword", String.class));
            housePass = new ConfirmPostalAndPasswordDialog(this, mDialogs.size(),
                    R.layout.sign_up_household_password, mScrollView,
                    (RelativeLayout)findViewById(R.id.household_password), mSignUp, housePassMethods);
            mDialogs.add(housePass);

        }
        catch (SecurityException e)
        {
            LogUtils.log(LOG, "problem retrieving method", e);
        }
        catch (NoSuchMethodException e)
        {
            LogUtils.log(LOG, "problem retrieving method", e);
        }

        // prevent the first edit field from having focus
        findViewById(R.id.name_email).requestFocus();
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes()
    {
        // SIGN_UP is the only data type this screen declares, which is the data dataUpdated reads.
        return new ResourceState.CoziDataType[] { ResourceState.CoziDataType.SIGN_UP };
    }

    @Override
    public void dataUpdated()
    {
        AccountFacade af = new AccountFacade();
        UpdateError ue = af.getSignupError(this);
        if (ue != null)
        {
            // The error text is chosen by the prefix of the reported message: "BadEmailException"
            // gives the bad-email text, "DuplicateEmailException" gives the duplicate texts and
            // dialog 108, and anything else, including a null message, uses the generic sign-up
            // error for both title and message.
            int dialog = DIALOG_ERROR;
            mErrorTitle = getString(R.string.message_error_sign_up);
            mErrorMsg = getString(R.string.message_error_sign_up);
            if ((ue.getErrorMsg() != null) && ue.getErrorMsg().startsWith("BadEmailException"))
            {
                mErrorMsg = getString(R.string.message_bad_email);
                mErrorTitle = getString(R.string.message_error_sign_up);
            }
            else if ((ue.getErrorMsg() != null)
                    && ue.getErrorMsg().startsWith("DuplicateEmailException"))
            {
                mErrorMsg = getString(R.string.message_signup_duplicate_email);
                mErrorTitle = getString(R.string.message_signup_duplicate_email_title);
                dialog = 108;
            }
            // onPrepareDialog fills in the title and message from the fields just set.
            showDialog(dialog);
            View view = findViewById(R.id.hide_list);
            if (view != null)
            {
                view.setVisibility(View.GONE);
            }
            setReloading(false);
            // The stored sign-up result is cleared on both the error and the success path.
            af.clearSignup(this);
        }
        else
        {
            // Success: the new account id is given to analytics before the activity finishes with
            // RESULT_OK.
            AnalyticsUtils.setUniqueId(af.getAccountId(this));
            af.clearSignup(this);
            setResult(RESULT_OK);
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

    public void onCloseEdit(EditDialog dialog)
    {
        updateConfirmState();
    }

    /**
     * Called at creation and after each edit dialog closes (onCloseEdit), so Done tracks the
     * current model.
     */
    private void updateConfirmState()
    {
        View confirm = findViewById(R.id.confirm);
        if (confirm != null)
        {
            confirm.setEnabled(fieldChanged());
        }
    }

    private boolean fieldChanged()
    {
        // Name, email and password must be non-empty; household name and postal code are not
        // required to enable Done.
        return ((mSignUp != null) && (!StringUtils.isNullOrEmpty(mSignUp.getAdult1Email()))
                && (!StringUtils.isNullOrEmpty(mSignUp.getPassword())) && (!StringUtils.isNullOrEmpty(mSignUp.getAdult1Name())));
    }

    @Override
    protected int[] getButtonsToCobrand()
    {

        return new int[] { R.id.confirm, R.id.cancel };
    }

    @Override
    public boolean isEditActivity()
    {
        return true;
    }
}
