/*
 * Runs the sign-in screen and, on success, returns RESULT_OK to its caller and optionally opens
 * the main activity. When the device is connected it shows the credential form; if the account
 * facade's startup check already returns credentials, it finishes at once. Otherwise the login
 * button (or, in debuggable builds, a canned-account spinner) trims and validates the fields, puts
 * the form into a busy state and starts an AsyncTask that calls the facade's authenticate. The
 * task's result is routed to success or failure. A static reference to the running task lets the
 * screen recreated after rotation take over that result, while saved instance state restores the
 * error, username and password. Without a connection an offline layout is shown, whose OK button
 * cancels and finishes.
 */
package com.cyrazo.androidtmobile.activity;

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

import com.cyrazo.androidtmobile.CoziAndroid;
import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.data.AccountFacade;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.AnalyticsUtils;
import com.cyrazo.androidtmobile.util.IOUtils;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.StringUtils;

import java.io.IOException;

/**
 * Activity to authenticate user's credentials.
 */
public class Authenticate extends CoziBaseActivity {

    /**
     * Keys for the values written in onSaveInstanceState and read back in onCreate when the screen
     * is recreated.
     */
    public static final String USERNAME_KEY = "username";
    public static final String PASSWORD_KEY = "password";
    /**
     * Stores the string resource id of the error on screen; 0 means no error is shown.
     */
    public static final String CURRENT_ERROR_KEY = "currentError";

    /** Intent extra that specifies if the intent started the activity AND wants to bring up main
     * on successful authentication. */
    public static final String EXTRA_START_MAIN = "start_main";

    /** Private preferences file name. */
    protected static final String SHARED_PREFERENCES_FILE = "auth";

    /**
     * String resource id of the error currently displayed, set by failure and reset to 0 when a
     * request starts. Saved across recreation so the message can be shown again.
     */
    private int mCurrentError = 0;

    /**
     * Set in onCreate from the connectivity check; when true, onSaveInstanceState skips reading
     * the form fields.
     */
    private boolean mOffline = false;

    /**
     * Shared by the startup credentials check in onCreate and by AuthenticateTask's background
     * call.
     */
    protected AccountFacade mAccountFacade = new AccountFacade();

    private static String LOG_TAG = Authenticate.class.getSimpleName();

    /** The sign-in request still running, handed on to the screen recreated after rotation. */
    private static AuthenticateTask sRunningTask = null;

    /**
     * Clear-field buttons that are only made visible while their field has focus, and only on
     * touchscreen devices.
     */
    private View mUsernameCancelButton;
    private View mPasswordCancelButton;

    /** true if attempting to authenticate should start the main activity upon success. */
    private boolean mStartMain = false;
    /**
     * Entries for the debug-only spinner. The first entry has an empty email, so it displays only
     * its description and selecting it starts nothing; a spinner reports its initial selection, so
     * this keeps the screen from signing in by itself.
     */
    private static final CannedAccount[] CANNED_ACCOUNTS =
          new CannedAccount[]{new CannedAccount("Select canned account", ""),
                              new CannedAccount("Cozi, Free", "tester.free1@mail.example"),
                              new CannedAccount("TMO, Free", "tester.free2@mail.example"),
                              new CannedAccount("USM, Free", "tester.temp100@mail.example"),
                              new CannedAccount("iCal test account, Cozi, Free", "tester.ical1@mail.example"),
                              new CannedAccount("Cozi, Grandfathered", "tester.grandfathered1@mail.example"),
                              new CannedAccount("Cozi, Gold", "tester.gold4@mail.example"),
                              new CannedAccount("TMO, Plus", "tester.plus99@mail.example"),
                              new CannedAccount("Cozi, IAP", "tester.iap52@mail.example"),
                              new CannedAccount("AOL, Free", "qa.user+5@mail.example"),
                              new CannedAccount("Meadcal, Free", "qa.user+8@mail.example"),
                              new CannedAccount("Flylady, Free", "qa.user+9@mail.example"),
                              new CannedAccount("Tester A's real account, Gold", "user.alpha@mail.example", "PASSWORD_PLACEHOLDER"),
                              new CannedAccount("Tester B's test account, Free", "user.bravo@mail.example"),
                              new CannedAccount("Tester C's test account, Free", "user.charlie@mail.example"),
                              new CannedAccount("Tester D's test account, Fake Gold", "user.delta@mail.example"),
                              new CannedAccount("Tester D's empty account, Free", "user.delta+2@mail.example"),
                              new CannedAccount("Ad test account, Free", "ads.tester@mail.example", "PASSWORD_PLACEHOLDER"),
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Determine the signup cobrand before anything else.
        ActivityUtils.getSignupCobrand(this);

        Bundle extras = getIntent().getExtras();
        // False when the intent has no extras at all, so by default success only finishes without
        // opening the main activity.
        mStartMain = (extras != null && extras.getBoolean(EXTRA_START_MAIN));

        // Connectivity decides the layout; all form wiring below happens only when connected.
        if (IOUtils.isConnected(this)) {
            setContentView(R.layout.authenticate, R.layout.authenticate_content);

            // Non-null credentials from the facade skip the form: success calls finish, though the
            // remaining setup below still runs on this instance before it closes.
            if (mAccountFacade.checkCredentials(this) != null) {
                success();
            } else {
                Button loginButton = (Button) findViewById(R.id.login);
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        authenticate();
                    }
                });

                Button signUpButton = (Button) findViewById(R.id.sign_up);
                signUpButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Sign-up is started for a result; onActivityResult ignores the request
                        // code and reacts only to RESULT_OK.
                        startActivityForResult(new Intent(Authenticate.this, SignUp.class),
                                  88);
                    }
                });
            }
            
            TextView link = (TextView) findViewById(R.id.forgot_password);
            link.setOnClickListener(new View.OnClickListener() {              
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse("http://www.app.example/Help-Password-Reset.htm");           
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            });

            TextView info = (TextView)findViewById(R.id.learn_more);
            info.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    CoziWebView.showWebView(
                              Authenticate.this, 
                              "http://www.app.example/learn-more-signup.htm", 
                              getResources().getString(R.string.header_learn_more));
                }
            });

            // Non-null only when the activity is being recreated, for example after rotation.
            if (savedInstanceState != null) {
                mCurrentError = savedInstanceState.getInt(CURRENT_ERROR_KEY);
                if (mCurrentError != 0) {
                    // Show the error message on screen rotation
                    failure(mCurrentError, false);
                }

                if (savedInstanceState.getString(USERNAME_KEY) != null) {
                    // Show the username on screen rotation.
                    ((EditText) findViewById(R.id.username)).setText(savedInstanceState
                            .getString(USERNAME_KEY));
                }

                if (savedInstanceState.getString(PASSWORD_KEY) != null) {
                    // Show the password on screen rotation.
                    ((EditText) findViewById(R.id.password)).setText(savedInstanceState
                            .getString(PASSWORD_KEY));
                }

                // The task field is static, so it outlives the destroyed instance; pointing its
                // activity at this one makes onPostExecute update the visible screen. The busy
                // state from authenticate is then reapplied to the new views.
                if (sRunningTask != null) {
                    // A sign-in request is still running; deliver its result to this screen.
                    sRunningTask.mActivity = this;
                    findViewById(R.id.progress_area).setVisibility(View.VISIBLE);
                    findViewById(R.id.forgot_password).setVisibility(View.GONE);
                    ((Button) findViewById(R.id.login)).setEnabled(false);
                    findViewById(R.id.username).setEnabled(false);
                    findViewById(R.id.password).setEnabled(false);
                }
            }

            mUsernameCancelButton = (View) findViewById(R.id.cancel_username);
            mPasswordCancelButton = (View) findViewById(R.id.cancel_password);

            // On devices without a touchscreen no focus listeners are set, so the clear-field
            // buttons keep the visibility from the layout.
            if (getPackageManager().hasSystemFeature("android.hardware.touchscreen")) {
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
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            mPasswordCancelButton.setVisibility(View.VISIBLE);
                        } else {
                            mPasswordCancelButton.setVisibility(View.GONE);
                        }
                    }
                });
            }
            findViewById(R.id.username).requestFocus();
            
            try {
                // Reads this package's own flags; FLAG_DEBUGGABLE is set only in debuggable
                // builds, which gates the canned-account spinner.
                PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    "com.cyrazo.androidtmobile", PackageManager.GET_META_DATA);
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    // This is a debug build so enable the canned accounts drop down.
                    final Spinner spinner = (Spinner) findViewById(R.id.canned_user_accounts);
                    spinner.setVisibility(View.VISIBLE);

                    ArrayAdapter<CannedAccount> adapter = new ArrayAdapter<CannedAccount>(this,
                            android.R.layout.simple_spinner_item, CANNED_ACCOUNTS);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                long id) {
                            CannedAccount account = (CannedAccount) adapterView.getItemAtPosition(position);
                            // Both email and password must be non-empty, so the first entry is
                            // skipped. Otherwise the fields are filled and the same authenticate
                            // path as the login button runs.
                            if (!StringUtils.isNullOrEmpty(account.getEmail()) &&
                                    !StringUtils.isNullOrEmpty(account.getPassword())) {
                                ((EditText) findViewById(R.id.username)).setText(account.getEmail());
                                ((EditText) findViewById(R.id.password)).setText(account.getPassword());
                                authenticate();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                            // Do nothing.
                        }
                    });
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Won't happen. If so, there's nothing to show.
            }
            mOffline = false;
        } else {
            setContentView(R.layout.authenticate, R.layout.authenticate_offline_content);
            mOffline = true;

            // The offline layout only offers dismissal: the caller gets RESULT_CANCELED.
            Button okButton = (Button) findViewById(R.id.alert_ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }

        // Applied after either layout is set, so the cobrand header shows online and offline.
        CobrandProvider cp = CobrandProvider.getInstance(this);

        mPageLayout.setTitle(cp.getAuthenticateHeader());

        // If we have a pre-loaded cobrand, check and see if we have a special header that
        // we should be showing.
        if (cp.isPreload() && mPageLayout.isLargeScreenDevice()) {
            // The logo view may be absent from the content layout, hence the null check before
            // setting the tagline image.
            ImageView tagline = (ImageView) mPageLayout.getContentView().findViewById(R.id.logo);
            if (tagline != null) {
                ActivityUtils.setImageResource(tagline, cp.getCobrandTaglineResource());
            }
        }

        AnalyticsUtils.trackEvent(this, "Sign In View");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only RESULT_OK matters: it finishes like success does, but without notifying widgets or
        // hiding the error view.
        switch(resultCode) {

            case RESULT_OK:
                setResult(RESULT_OK);
                if (mStartMain) {
                    // Start the first activity.
                    Intent mainIntent = new Intent(this, CoziAndroid.class);
                    startActivity(mainIntent);
                }
                finish();
                break;

            default:
                // no-op.
                break;
        }
    }

    /**
     * Empties the username field; takes a View so it fits the click-handler form Android uses for
     * layout onClick attributes.
     */
    public void cancelUsername(View v) {
        ((EditText) findViewById(R.id.username)).setText("");
    }

    public void cancelPassword(View v) {
        ((EditText) findViewById(R.id.password)).setText("");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The form fields are read only in the connected layout. Both values are trimmed, matching
        // what authenticate reads.
        if (!mOffline) {
            outState.putInt(CURRENT_ERROR_KEY, mCurrentError);
            outState.putString(USERNAME_KEY, 
                    ((EditText)findViewById(R.id.username)).getText().toString().trim());
            outState.putString(PASSWORD_KEY, 
                    ((EditText)findViewById(R.id.password)).getText().toString().trim());
        }
    }

    /**
     * Authenticate the user using the email and password values provided. If success, save the
     * credentials for later use.
     */
    private void authenticate() {
        // Trimmed, so " a@b " is sent as "a@b" and a field of only spaces counts as empty below.
        String username = ((EditText)findViewById(R.id.username)).getText().toString().trim();

        String password = ((EditText)findViewById(R.id.password)).getText().toString().trim();

        // Either field empty shows the missing-fields message and sends no request; the password
        // is kept.
        if (StringUtils.isNullOrEmpty(username) || StringUtils.isNullOrEmpty(password)) {
            failure(R.string.message_authenticate_missing, false);
        } else {
            // Clears any earlier error and its saved id, so a rotation during the request does not
            // bring back a stale message.
            findViewById(R.id.authenticate_error).setVisibility(View.GONE);
            mCurrentError = 0;

            // Busy state: progress shown, forgot-password hidden, login and fields disabled.
            // onPostExecute undoes all of it.
            findViewById(R.id.progress_area).setVisibility(View.VISIBLE);
            findViewById(R.id.forgot_password).setVisibility(View.GONE);
            ((Button) findViewById(R.id.login)).setEnabled(false);

            View user = findViewById(R.id.username);
            View pass = findViewById(R.id.password);
            user.setEnabled(false);
            pass.setEnabled(false);

            // Voodoo to force the SignIn screen to immediately redraw and also
            // be the main context for hiding the soft keyboard.
            user.setVisibility(View.INVISIBLE);
            pass.setVisibility(View.INVISIBLE);
            user.setVisibility(View.VISIBLE);
            pass.setVisibility(View.VISIBLE);

            // Hide the keyboard.
            ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    pass.getWindowToken(), 0);

            // Stored in the static field before execute so a recreated screen can attach to it.
            // The arguments arrive as strings[0] for the username and strings[1] for the password.
            sRunningTask = new AuthenticateTask(this);
            sRunningTask.execute(username, password);
        }
    }

    /**
     * User has been authenticated; finish, starting the main activity if requested.
     */
    private void success() {
        // The caller sees RESULT_OK once finish completes; this runs both from the startup
        // credentials check and after a task succeeds.
        setResult(RESULT_OK);
        findViewById(R.id.authenticate_error).setVisibility(View.GONE);

        ActivityUtils.notifyWidgets(this);

        if (mStartMain) {
            Intent mainIntent = new Intent(this, CoziAndroid.class);
            startActivity(mainIntent);
        }
        finish();
    }

    /**
     * User hasn't been authenticated, display the failure error message.
     */
    private void failure(int errorId, boolean clearPassword) {
        // Recorded so onSaveInstanceState can restore the message. With clearPassword true the
        // password is emptied and focused; every call in this class passes false, so focus goes to
        // the username.
        mCurrentError = errorId;
        if (clearPassword) {
            ((EditText)findViewById(R.id.password)).setText(null);
            findViewById(R.id.password).requestFocus();
        } else {
            findViewById(R.id.username).requestFocus();
        }

        TextView error = (TextView) findViewById(R.id.authenticate_error);
        error.setVisibility(View.VISIBLE);
        // setText with an int resolves it as a string resource id, which is why ids, not text, are
        // passed around.
        error.setText(errorId);
    }

    /**
     * Runs the facade's authenticate off the main thread. errorCode is written in doInBackground
     * and read in onPostExecute, which AsyncTask runs afterwards on the main thread.
     */
    private class AuthenticateTask extends AsyncTask<String, Integer, AccountFacade.Credentials> {

        /**
         * Fixed at construction to the activity that started the request, while mActivity may be
         * swapped after recreation.
         */
        private Context context = null;
        private int errorCode = 0;
        /**
         * Starts as the creating instance and is reassigned in onCreate when the screen is
         * recreated mid-request.
         */
        private Authenticate mActivity = Authenticate.this;

        private AuthenticateTask(Context context) {
            this.context = context;
        }

        @Override
        protected AccountFacade.Credentials doInBackground(String... strings) {
            try {
                AccountFacade.Credentials result = mAccountFacade.authenticate(context, strings[0], strings[1]);
                // A null result without an exception gets the authentication-error message; an
                // IOException gets the network-error message instead.
                if (result == null) {
                    errorCode = R.string.message_authenticate_error;
                }
                return result;
            } catch (IOException e) {
                LogUtils.d(getApplicationContext(), LOG_TAG, 
                        "User was unable to authenticate", e);
                errorCode = R.string.message_network_error;
                return null;
            }
        }

        @Override
        protected void onPostExecute(AccountFacade.Credentials result) {
            // Cleared first so a later recreation does not attach to a task that has already
            // delivered its result.
            sRunningTask = null;
            mActivity.findViewById(R.id.username).setEnabled(true);
            mActivity.findViewById(R.id.password).setEnabled(true);

            // Null means failure with the code chosen in doInBackground; the password is kept.
            if (result == null) {
                mActivity.failure(errorCode, false);
            } else {
                mActivity.success();
            }

            // Runs even after success has called finish, resetting the busy state on the closing
            // screen.
            mActivity.findViewById(R.id.progress_area).setVisibility(View.GONE);
            mActivity.findViewById(R.id.forgot_password).setVisibility(View.VISIBLE);
            ((Button) mActivity.findViewById(R.id.login)).setEnabled(true);
        }
    }

    @Override
    protected void verifyAuthentication() {
        // Explicitly not implemented.
    }

    @Override
    protected int[] getButtonsToCobrand() {
        // Ids of the sign-up and login buttons, handed to the base class for cobrand styling.
        return new int[] { R.id.sign_up, R.id.login };
    }

    @Override
    public boolean isEditActivity() {
        return false;
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        // Returns null, not an empty array: the screen depends on no cached data types.
        return null;
    }

    @Override
    public void dataUpdated() {
        // Explicitly not implemented.
    }

    @Override
    public void checkForErrors() {
        // Explicitly not implemented.
    }

    @Override
    protected void updateErrorDialogDismissed() {
        // Explicitly not implemented.
    }

    /**
     * One spinner entry: a description and an email, plus a password that the two-argument
     * constructor fills with a shared default. ArrayAdapter displays each entry through toString.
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

        @Override
        public String toString() {
            // An empty email shows only the description; otherwise the email is added in
            // parentheses, as in "Cozi, Free (the email)".
            return StringUtils.isNullOrEmpty(email) ? description : description + " (" + email + ")";
        }

        public String getEmail() {
            return email;
        }

        public String getPassword() {
            return password;
        }
    }

}
