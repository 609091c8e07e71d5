/*
 * Drives the sign-in screen: onCreate finishes at once when AccountFacade still holds saved
 * credentials, otherwise wires the login form, or shows an offline notice when there is no
 * connection. Login runs authenticate, which checks the trimmed fields, locks the form and starts
 * an AuthenticateTask that calls AccountFacade.authenticate on a worker thread. The task's
 * onPostExecute then calls success, which sets RESULT_OK, may start the main activity and
 * finishes, or failure, which stores the message id in mCurrentError and shows it. Across a
 * configuration change, mRunningTask is handed over through onRetainNonConfigurationInstance,
 * while the error and field text go through the saved instance state bundle.
 */
package com.cyrazo.androidsony.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrazo.androidsony.CoziAndroid;
import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.data.AccountFacade;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.AnalyticsUtils;
import com.cyrazo.androidsony.util.IOUtils;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.StringUtils;

import java.io.IOException;

/**
 * <code>android.app.Activity</code> allowing the user to authenticate.
 */
public class Authenticate extends CoziBaseActivity {

    private static String LOG_TAG = Authenticate.class.getSimpleName();

    /**
     * Boolean intent extra; when true, both a successful sign-in and a successful sign-up also
     * start CoziAndroid before this activity finishes.
     */
    public static final String EXTRA_START_MAIN = "start_main";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    public static final String CURRENT_ERROR_KEY = "currentError";
    public static final String USERNAME_KEY = "username";
    public static final String PASSWORD_KEY = "password";
    protected static final String SHARED_PREFERENCES_FILE = "auth";

    // only show focus (and cancel button) while in focus
    private View mUsernameCancelButton;
    private View mPasswordCancelButton;

    /**
     * String resource id of the message in the error view, or 0 when none is shown; saved so a
     * recreated instance can call failure with it again.
     */
    private int mCurrentError = 0;
    /**
     * Set when onCreate chose the offline layout; onSaveInstanceState then stores nothing from the
     * form.
     */
    private boolean mOffline = false;

    protected AccountFacade mAccountFacade = new AccountFacade();
    private boolean mStartMain = false;
    /**
     * The sign-in task in flight, or null; the task clears it in onPostExecute only if it still
     * points at that same task.
     */
    private AuthenticateTask mRunningTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityUtils.getSignupCobrand(this);

        // check extras to launch main if successful

        Bundle extras = getIntent().getExtras();
        // A missing extras bundle and a missing key both give false.
        mStartMain = extras != null && extras.getBoolean(EXTRA_START_MAIN);

        // With no connection the offline layout is used instead, and its OK button cancels the
        // activity.
        if (IOUtils.isConnected(this)) {
            setContentView(R.layout.authenticate, R.layout.authenticate_content);

            // reuse saved credentials if they're still available
            if (mAccountFacade.checkCredentials(this) != null) {
                // success calls finish, which does not return early, so the rest of onCreate below
                // still runs on this instance.
                success();
            }
            else {
                Button loginButton = (Button) findViewById(R.id.login);
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        authenticate();
                    }
                });

                Button signUpButton = (Button) findViewById(R.id.sign_up);
                signUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The request code is not checked in onActivityResult; any RESULT_OK from
                        // the sign-up screen finishes this one too.
                        startActivityForResult(new Intent(Authenticate.this, SignUp.class), 88);
                    }
                });

                // A request still running in the instance before a configuration change reports to
                // this one, which shows it as running.
                mRunningTask = (AuthenticateTask) getLastNonConfigurationInstance();
                if (mRunningTask != null) {
                    // Point the retained task at this instance so its onPostExecute updates these
                    // new views, then lock the form the same way authenticate does.
                    mRunningTask.activity = this;
                    findViewById(R.id.username).setEnabled(false);
                    findViewById(R.id.password).setEnabled(false);
                    findViewById(R.id.progress_area).setVisibility(View.VISIBLE);
                    findViewById(R.id.forgot_password).setVisibility(View.GONE);
                    loginButton.setEnabled(false);
                }
            }

            TextView link = (TextView) findViewById(R.id.forgot_password);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse("http://www.app.example/Help-Password-Reset.htm");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            });

            TextView info = (TextView) findViewById(R.id.learn_more);
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CoziWebView.showWebView(Authenticate.this, "http://www.app.example/learn-more-signup.htm",
                            getResources().getString(R.string.header_learn_more));
                }
            });

            // The error is restored before the field text; failure with false focuses the username
            // field and leaves the password alone.
            if (savedInstanceState != null) {
                mCurrentError = savedInstanceState.getInt(CURRENT_ERROR_KEY);
                if (mCurrentError != 0)
                    failure(mCurrentError, false);
                if (savedInstanceState.getString(USERNAME_KEY) != null) {
                    ((EditText) findViewById(R.id.username)).setText(savedInstanceState
                            .getString(USERNAME_KEY));
                }
                if (savedInstanceState.getString(PASSWORD_KEY) != null) {
                    ((EditText) findViewById(R.id.password)).setText(savedInstanceState
                            .getString(PASSWORD_KEY));
                }
            }

            mUsernameCancelButton = findViewById(R.id.cancel_username);
            mPasswordCancelButton = findViewById(R.id.cancel_password);

            // The per-field cancel buttons follow focus only on touchscreen devices; elsewhere
            // they keep the visibility set by the layout.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
                findViewById(R.id.username).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            mUsernameCancelButton.setVisibility(View.VISIBLE);
                        } else {
                            mUsernameCancelButton.setVisibility(View.GONE);
                        }
                    }
                });
    
                findViewById(R.id.password).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            mPasswordCancelButton.setVisibility(View.VISIBLE);
                        }
                        else {
                            mPasswordCancelButton.setVisibility(View.GONE);
                        }
                    }
                });
            }// end if

            findViewById(R.id.username).requestFocus();

            // debuggable builds offer a list of test accounts
            try {
                // The package is looked up by a fixed name; if it is not found, the exception is
                // swallowed and the canned account list stays hidden.
                PackageInfo packageInfo = getPackageManager().getPackageInfo("com.cyrazo.androidsony",
                        PackageManager.GET_META_DATA);
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    Spinner cannedAccounts = (Spinner) findViewById(R.id.canned_user_accounts);
                    cannedAccounts.setVisibility(View.VISIBLE);

                    ArrayAdapter<CannedAccount> adapter = new ArrayAdapter<CannedAccount>(this,
                            android.R.layout.simple_spinner_item, CANNED_ACCOUNTS);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    cannedAccounts.setAdapter(adapter);
                    cannedAccounts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        /**
                         * {@inheritDoc}
                         */
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            CannedAccount selected = (CannedAccount) adapterView.getItemAtPosition(position);
                            // The first entry has an empty email, so selecting position 0 fills
                            // nothing; any other entry fills both fields and signs in at once.
                            if (!StringUtils.isNullOrEmpty(selected.getEmail())
                                    && !StringUtils.isNullOrEmpty(selected.getPassword())) {
                                ((EditText) findViewById(R.id.username)).setText(selected.getEmail());
                                ((EditText) findViewById(R.id.password)).setText(selected.getPassword());
                                authenticate();
                            }
                        }

                        /**
                         * {@inheritDoc}
                         */
                        public void onNothingSelected(AdapterView<?> adapterView) { }
                    });
                }
            }
            catch (PackageManager.NameNotFoundException nnfe) {
            }

            mOffline = false;
        } else {
            setContentView(R.layout.authenticate, R.layout.authenticate_offline_content);
            mOffline = true;

            Button okButton = (Button) findViewById(R.id.alert_ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }
        // Runs for both layouts: the header title always comes from the cobrand provider, and the
        // logo is swapped only for preload cobrands on large screens whose layout has a logo view.
        CobrandProvider cp = CobrandProvider.getInstance(this);
        //change title if cobranded
        mPageLayout.setTitle(cp.getAuthenticateHeader());
        //change logo if cobranded
        if (cp.isPreload() && mPageLayout.isLargeScreenDevice()) {
            ImageView tagline = (ImageView) mPageLayout.getContentView().findViewById(R.id.logo);
            if (tagline != null) {
            	ActivityUtils.setImageResource(tagline, cp.getCobrandTaglineResource());
            }
        }

        AnalyticsUtils.trackEvent(this, "Sign In View");
    }
    
    //if called Sign Up activity
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
	    
    	super.onActivityResult(requestCode,resultCode,data);
    	
	    // Only RESULT_OK is acted on; a canceled sign-up leaves this screen open for another
	    // attempt.
	    if ( RESULT_OK == resultCode ) {
	    	setResult(RESULT_OK);
            if(mStartMain) {
                Intent mainIntent = new Intent(this, CoziAndroid.class);
                startActivity(mainIntent);
            }
            finish();
	    }	
	    
    }
    
    /**
     * Empties the username field; the View argument is not used.
     */
    public void cancelUsername( View v ) {
        ((EditText) findViewById(R.id.username)).setText("");
    }
    
    /**
     * Empties the password field; the View argument is not used.
     */
    public void cancelPassword( View v ) {
        ((EditText) findViewById(R.id.password)).setText("");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!mOffline) {
            outState.putInt( CURRENT_ERROR_KEY, mCurrentError );
            // Both fields are trimmed before saving, so restored text loses any leading and
            // trailing spaces.
            outState.putString(USERNAME_KEY, ((EditText) findViewById(R.id.username)).getText().toString().trim());
            outState.putString(PASSWORD_KEY, ((EditText) findViewById(R.id.password)).getText().toString().trim());
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands a running sign-in request to the next instance, which takes it over in onCreate.
        return mRunningTask;
    }

    /**
     * Overridden to do nothing, so the base class's verifyAuthentication has no effect on this
     * screen.
     */
    @Override
    protected void verifyAuthentication() { }

    /**
     * Called when the authenticate button is pressed.
     */
    private void authenticate() {

        // Trimming means a password made only of spaces counts as empty.
        String username = ((EditText) findViewById(R.id.username)).getText().toString().trim();
        String password = ((EditText) findViewById(R.id.password)).getText().toString().trim();

        // Missing input shows an error but starts no task and leaves the form unlocked.
        if (StringUtils.isNullOrEmpty(username) || StringUtils.isNullOrEmpty(password)) {
            failure(R.string.message_authenticate_missing, false);
        }
        else {
            findViewById(R.id.authenticate_error).setVisibility(View.GONE);
            mCurrentError = 0;
            findViewById(R.id.progress_area).setVisibility(View.VISIBLE);
            findViewById(R.id.forgot_password).setVisibility(View.GONE);
            ((Button) findViewById(R.id.login)).setEnabled(false);

            View usernameView = findViewById(R.id.username);
            View passwordView = findViewById(R.id.password);
            usernameView.setEnabled(false);
            passwordView.setEnabled(false);

            // the following lines serve to refresh the visibility after disabling
            usernameView.setVisibility(View.INVISIBLE);
            passwordView.setVisibility(View.INVISIBLE);
            usernameView.setVisibility(View.VISIBLE);
            passwordView.setVisibility(View.VISIBLE);

            // Hides the soft keyboard, using the password field's window token.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordView.getWindowToken(), 0);

            AuthenticateTask task = new AuthenticateTask(Authenticate.this);
            // Stored before execute so that onRetainNonConfigurationInstance can hand the task
            // over if the activity is recreated while it runs.
            mRunningTask = task;
            task.execute(username, password);
        }
    }
    
    /**
     * Called when authentication succeeds. <code>RESULT_OK</code> is set
     * and the activity is finished.
     */
    private void success() {
        // Reached both from onCreate with saved credentials and from the task's onPostExecute
        // after a non-null result.
        setResult(RESULT_OK);
        findViewById(R.id.authenticate_error).setVisibility(View.GONE);
        // update the widgets to show the latest information
        // now we're logged in, update widgets with that information
        ActivityUtils.notifyWidgets(this);
        if(mStartMain) {
            Intent mainIntent = new Intent(this, CoziAndroid.class);
            startActivity(mainIntent);
        }

        finish();
    }
    

    
    /**
     * Called when the authentication task returns an error. Displays an error message.
     *
     * @param errorId the id of the error message to display
     * @param clearPassword when <code>true</code>, the password EditText is erased
     */
    private void failure(int errorId, boolean clearPassword) {
        // The id is kept so onSaveInstanceState can restore the message; for example, a network
        // error arrives as failure(message_network_error, false), which keeps both fields and
        // focuses the username.
        mCurrentError = errorId;
        if (clearPassword) {
            ((EditText) findViewById(R.id.password)).setText(null);
            findViewById(R.id.password).requestFocus();
        } else {
            findViewById(R.id.username).requestFocus();
        }

        TextView errorView = (TextView) findViewById(R.id.authenticate_error);
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(errorId);
    }

    /**
     * Runs login logic in pool worker.
     */
    private class AuthenticateTask extends AsyncTask<String, Integer, AccountFacade.Credentials> {

        /**
         * The activity the task was created with, passed to AccountFacade.authenticate; unlike
         * activity, it is not re-pointed after a recreation.
         */
        private Context context = null;
        /**
         * String resource id set on the worker thread and read in onPostExecute; it stays 0 on
         * success.
         */
        private int errorCode = 0;
        /**
         * The activity that receives the result.
         */
        private Authenticate activity = Authenticate.this;
        
        /**
         * Create an instance of <code>AuthenticateTask</code>.
         *
         * @param context the context
         */
        private AuthenticateTask(Context context){
            this.context = context;
        }
        
        /**
         * {@inheritDoc}
         */
        protected AccountFacade.Credentials doInBackground(String... strings) {
            // A null result means failure, and errorCode says which kind:
            // message_authenticate_error when the facade rejects the credentials,
            // message_network_error on an IOException.
            AccountFacade.Credentials credentials = null;
            try {
                // strings[0] is the username and strings[1] the password, in the order
                // authenticate passes them to execute.
                credentials = mAccountFacade.authenticate(context, strings[0], strings[1]);
                if(credentials == null) {
                    errorCode = R.string.message_authenticate_error;
                    credentials = null;
                }
            } catch (IOException e) {
                LogUtils.d(Authenticate.this.getApplicationContext(), LOG_TAG, "User was unable " +
                    "to authenticate", e);
                
                errorCode = R.string.message_network_error;
                credentials = null;
            }

            return credentials;
        }

        protected void onPostExecute(AccountFacade.Credentials result) {
            // If a newer task has replaced this one, mRunningTask is left untouched.
            if (activity.mRunningTask == this) {
                activity.mRunningTask = null;
            }
            // Fields are re-enabled before branching, so failure's requestFocus targets an enabled
            // view.
            activity.findViewById(R.id.username).setEnabled(true);
            activity.findViewById(R.id.password).setEnabled(true);

            if (result == null) {
                activity.failure(errorCode, false);
            }
            else {
                activity.success();
            }

            // These resets also run after success, on an activity that is already finishing.
            activity.findViewById(R.id.progress_area).setVisibility(View.GONE);
            activity.findViewById(R.id.forgot_password).setVisibility(View.VISIBLE);
            ((Button) activity.findViewById(R.id.login)).setEnabled(true);
        }
    }//end Authentication task

    /**
     * Entries for the debug-only spinner, in display order; two-argument entries take the default
     * password assigned in that constructor.
     */
    private static final CannedAccount[] CANNED_ACCOUNTS = {
        new CannedAccount("Select canned account", ""),
        new CannedAccount("Brand, Free", "tester1@mail.example"),
        new CannedAccount("Partner A, Free", "tester2@mail.example"),
        new CannedAccount("Partner B, Free", "tester3@mail.example"),
        new CannedAccount("iCal test account, Brand, Free", "tester4@mail.example"),
        new CannedAccount("Brand, Grandfathered", "tester5@mail.example"),
        new CannedAccount("Brand, Gold", "tester6@mail.example"),
        new CannedAccount("Partner A, Plus", "tester7@mail.example"),
        new CannedAccount("Brand, IAP", "tester8@mail.example"),
        new CannedAccount("Partner C, Free", "tester9@mail.example"),
        new CannedAccount("Partner D, Free", "tester10@mail.example"),
        new CannedAccount("Partner E, Free", "tester11@mail.example"),
        new CannedAccount("Tester A's real account, Gold", "tester12@mail.example", "PASSWORD_PLACEHOLDER"),
        new CannedAccount("Tester B's test account, Free", "tester13@mail.example"),
        new CannedAccount("Tester C's test account, Free", "tester14@mail.example"),
        new CannedAccount("Tester D's test account, Fake Gold",  "tester15@mail.example"),
        new CannedAccount("Tester D's empty account, Free", "tester16@mail.example"),
        new CannedAccount("Ad test account, Free", "tester17@mail.example", "PASSWORD_PLACEHOLDER")
    };

    /**
     * Its toString gives the spinner label: only the description when the email is empty, as for
     * the first entry, otherwise the description followed by the email in parentheses.
     */
    private static class CannedAccount {
        private String description;
        private String email;
        private String password;

        private CannedAccount(String description, String email, String password) {
            this.description = description;
            this.email = email;
            this.password = password;
        }

        private CannedAccount(String description, String email) {
            this.description = description;
            this.email = email;
            this.password = "PASSWORD_PLACEHOLDER";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return StringUtils.isNullOrEmpty(email)
                ? description
                : description + " (" + email + ")";
        }

        public String getEmail() {
            return email;
        }

        public String getPassword() {
            return password;
        }
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResourceState.CoziDataType[] getDataTypes() {
		// No data types are declared for this screen.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dataUpdated() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void checkForErrors() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateErrorDialogDismissed() {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int[] getButtonsToCobrand() {
		// Ids passed to the base class for cobranding the sign-up and login buttons.
		return new int[] {R.id.sign_up, R.id.login};
	}

	@Override
	public boolean isEditActivity() {
		// The sign-in form does not count as an edit activity.
		return false;
	}
}
