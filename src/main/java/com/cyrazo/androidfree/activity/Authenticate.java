/*
 * Signs a user in, or finishes straight away when stored credentials exist, and reports the
 * outcome to the caller with setResult. Without a connection it shows an offline layout whose OK
 * button finishes with RESULT_CANCELED. Online, the login button calls authenticate(), which
 * checks the fields, locks the form and runs an AuthenticateTask off the UI thread. When the task
 * ends it calls success() or failure() on whichever instance it is attached to, because a running
 * task is handed to the recreated activity after a configuration change. The error shown and the
 * field text are saved and restored across restarts, and mStartMain decides whether success also
 * opens the main activity.
 */
package com.cyrazo.androidfree.activity;

import android.app.Activity;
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

import com.cyrazo.androidfree.CoziAndroid;
import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.data.AccountFacade;
import com.cyrazo.androidfree.data.AccountFacade.Credentials;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.AnalyticsUtils;
import com.cyrazo.androidfree.util.IOUtils;
import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.StringUtils;

import java.io.IOException;

/**
 * This activity deals with the user authentication.
 */
public class Authenticate extends CoziBaseActivity {
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; EXTRA_START_MAIN is
     * the boolean intent extra that sets mStartMain.
     */
    public static final String USERNAME_KEY = "username";
    public static final String PASSWORD_KEY = "password";
    public static final String CURRENT_ERROR_KEY = "currentError";
    public static final String EXTRA_START_MAIN = "start_main";

    /**
     * The android shared preferences file for authentication
     */
    protected static final String SHARED_PREFERENCES_FILE = "auth";

    private static String LOG_TAG = "Authenticate";

    /**
     * String resource id of the error now shown, or 0 for none; it is saved so a recreated
     * instance can show the same message again through failure().
     */
    private int mCurrentError = 0;

    /**
     * True when the offline layout is in use; onSaveInstanceState then saves nothing, since that
     * layout has no sign-in fields.
     */
    private boolean mOffline = false;

    protected AccountFacade mAccountFacade = new AccountFacade();

    /**
     * Clear buttons for the two fields, each shown only while its field has focus, and only on
     * touchscreen devices.
     */
    private View mUsernameCancelButton;
    private View mPasswordCancelButton;

    /**
     * Entries for the spinner that only debuggable builds show. The first entry has an empty
     * email, so it is shown by its description alone and selecting it starts nothing; entries
     * built with the two-argument constructor all share one fixed password.
     */
    private static final CannedAccount[] CANNED_ACCOUNTS = {
            new CannedAccount("Select canned account", ""),
            new CannedAccount("Cozi, Free", "tester.free1@mail.example"),
            new CannedAccount("TMO, Free", "tester.free2@mail.example"),
            new CannedAccount("USM, Free", "tester.temp100@mail.example"),
            new CannedAccount("iCal test account, Cozi, Free", "TesteriCAL1@mail.example"),
            new CannedAccount("Cozi, Grandfathered", "tester.grandfathered1@mail.example"),
            new CannedAccount("Cozi, Gold", "tester.gold4@mail.example"),
            new CannedAccount("TMO, Plus", "tester.3pg99@mail.example"),
            new CannedAccount("Cozi, IAP", "tester.iap52@mail.example"),
            new CannedAccount("AOL, Free", "qa.user+5@mail.example"),
            new CannedAccount("Meadcal, Free", "qa.user+8@mail.example"),
            new CannedAccount("Flylady, Free", "qa.user+9@mail.example"),
            new CannedAccount("Member A's real account, Gold", "member.one@mail.example", "PASSWORD_PLACEHOLDER"),
            new CannedAccount("Staff B's test account, Free", "staff.one@company.example"),
            new CannedAccount("Staff C's test account, Free", "staff.two@company.example"),
            new CannedAccount("Tester D's test account, Fake Gold", "qa.tester@mail.example"),
            new CannedAccount("Tester D's empty account, Free", "qa.tester+2@mail.example"),
            new CannedAccount("Ad test account, Free", "adtester@mail.example", "PASSWORD_PLACEHOLDER")
    };

    /**
     * When true, a successful sign-in or sign-up also starts the main activity; it is false unless
     * the launching intent sets EXTRA_START_MAIN.
     */
    private boolean mStartMain = false;
    /**
     * Sign-in request in progress, or null. It is returned by onRetainNonConfigurationInstance and
     * cleared by the task when it finishes.
     */
    private AuthenticateTask mRunningTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityUtils.getSignupCobrand(this);

        // Retrieve the extras so we know if we should launch main on success or not.  Default to false
        Bundle extras = getIntent().getExtras();
        // getExtras() is null when the intent carries no extras, so the check keeps the default of
        // false.
        mStartMain = extras != null && extras.getBoolean(EXTRA_START_MAIN);

        if (IOUtils.isConnected(this)) {
            setContentView(R.layout.authenticate, R.layout.authenticate_content);

            Credentials storedCredentials = mAccountFacade.checkCredentials(this);

            // success() calls finish(), but onCreate does not return early, so the rest of this
            // method still runs on this instance.
            if (storedCredentials != null) {
                // If the user has stored credentials then we assume they're authenticated
                success();
            } else {

                Button loginButton = (Button) findViewById(R.id.login);
                loginButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        authenticate();
                    }
                });

                Button signUpButton = (Button) findViewById(R.id.sign_up);
                signUpButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // onActivityResult looks only at the result code, so a RESULT_OK coming
                        // back from SignUp counts as a completed sign-up.
                        startActivityForResult(new Intent(Authenticate.this, SignUp.class), 88);
                    }
                });

                // A request still running in the instance before a configuration change reports to
                // this one, which shows it as running.
                mRunningTask = (AuthenticateTask) getLastNonConfigurationInstance();
                // The same locked state that authenticate() sets. Rebinding activity makes the
                // task's onPostExecute update this instance's views rather than the destroyed
                // one's.
                if (mRunningTask != null) {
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
                public void onClick(View v) {

                    // Opens the password-reset page in whatever app handles ACTION_VIEW for the
                    // URI.
                    Uri uri = Uri.parse("http://www.app.example/Help-Password-Reset.htm");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            });

            TextView info = (TextView) findViewById(R.id.learn_more);
            info.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CoziWebView.showWebView(Authenticate.this, "http://www.app.example/learn-more-signup.htm", getResources().getString (R.string.header_learn_more));
                }
            });

            // savedInstanceState is non-null only when the activity is recreated. The error is
            // restored before the text, and because clearPassword is false the restored password
            // is kept.
            if (savedInstanceState != null) {
                mCurrentError = savedInstanceState.getInt(CURRENT_ERROR_KEY);
                if (mCurrentError != 0) {
                    failure(mCurrentError, false);
                }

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

            // Focus listeners are registered only on touchscreen devices; otherwise the clear
            // buttons keep the visibility the layout gives them.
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
                        } else {
                            mPasswordCancelButton.setVisibility(View.GONE);
                        }
                    }
                });
            }

            // Focuses the username field last. With the touchscreen listeners above, this also
            // shows its clear button.
            findViewById(R.id.username).requestFocus();

            // Canned test accounts are only offered in debuggable builds
            try {
                // Looks the package up by a fixed name. A NameNotFoundException skips the spinner,
                // and sign-in works as usual.
                PackageInfo packageInfo = getPackageManager().getPackageInfo("com.cyrazo.androidfree", PackageManager.GET_META_DATA);
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    Spinner spinner = (Spinner) findViewById(R.id.canned_user_accounts);
                    spinner.setVisibility(View.VISIBLE);

                    ArrayAdapter<CannedAccount> adapter = new ArrayAdapter<CannedAccount>(this,
                            android.R.layout.simple_spinner_item, CANNED_ACCOUNTS);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);

                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            CannedAccount account = (CannedAccount) adapterView.getItemAtPosition(position);
                            // Only an entry with both an email and a password fills the fields and
                            // signs in at once. The first entry, which a Spinner reports as
                            // selected when it is first laid out, therefore does nothing.
                            if (!StringUtils.isNullOrEmpty(account.getEmail()) && !StringUtils.isNullOrEmpty(account.getPassword())) {
                                ((EditText) findViewById(R.id.username)).setText(account.getEmail());
                                ((EditText) findViewById(R.id.password)).setText(account.getPassword());

                                authenticate();
                            }
                        }

                        public void onNothingSelected(AdapterView<?> adapterView) {
                            // Do nothing
                        }
                    });
                }
            } catch (PackageManager.NameNotFoundException nnfe) {
                // Unlikely
            }

            mOffline = false;
        } else {
            // No internet connection
            setContentView(R.layout.authenticate, R.layout.authenticate_offline_content);

            mOffline = true;

            Button okButton = (Button) findViewById(R.id.alert_ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
        }

        // Cobrand the page
        CobrandProvider cp = CobrandProvider.getInstance(this);
        // Header text comes from the cobrand provider in both the online and offline layouts.
        mPageLayout.setTitle(cp.getAuthenticateHeader());

        // Set the tagline image
        if(cp.isPreload() && mPageLayout.isLargeScreenDevice()) {
            ImageView tagline = (ImageView)mPageLayout.getContentView().findViewById(R.id.logo);
            if (tagline != null) {
                ActivityUtils.setImageResource(tagline, cp.getCobrandTaglineResource());
            }
        }

        AnalyticsUtils.trackEvent(this, "Sign In View");
    }

    /**
     * Only RESULT_OK acts here; any other result leaves the sign-in screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // User signed up
        if (Activity.RESULT_OK == resultCode) {
            setResult(Activity.RESULT_OK);

            // User signed up - launch the main activity if requested
            if (mStartMain) {
                Intent mainIntent = new Intent(this, CoziAndroid.class);
                startActivity(mainIntent);
            }

            finish();
        }
    }

    /**
     * Empties the username field; the View argument is not used.
     */
    public void cancelUsername(View v) {
        ((EditText) findViewById(R.id.username)).setText("");
    }

    public void cancelPassword(View v) {
        ((EditText) findViewById(R.id.password)).setText("");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!mOffline) {
            outState.putInt(CURRENT_ERROR_KEY, mCurrentError);
            // Text is trimmed on save, the same way authenticate() trims it before use.
            outState.putString(USERNAME_KEY, ((EditText) findViewById(R.id.username)).getText()
                    .toString().trim());
            outState.putString(PASSWORD_KEY, ((EditText) findViewById(R.id.password)).getText()
                    .toString().trim());
        }
    }

    /**
     * Reads both fields trimmed. If either is empty, it shows the missing-fields message and makes
     * no network call. Otherwise it clears the error, locks the form, hides the keyboard and
     * starts the task with username then password, the order doInBackground reads them as
     * strings[0] and strings[1].
     */
    private void authenticate() {
        String username = ((EditText) findViewById(R.id.username)).getText().toString().trim();
        String password = ((EditText) findViewById(R.id.password)).getText().toString().trim();

        if (StringUtils.isNullOrEmpty(username) || StringUtils.isNullOrEmpty(password)) {
            failure(R.string.message_authenticate_missing, false);
        } else {
            // Remove old error message
            findViewById(R.id.authenticate_error).setVisibility(View.GONE);
            // Reset so that a restart during the request does not bring back the old message.
            mCurrentError = 0;

            // Disable user input
            findViewById(R.id.progress_area).setVisibility(View.VISIBLE);
            findViewById(R.id.forgot_password).setVisibility(View.GONE);
            Button loginButton = (Button) findViewById(R.id.login);
            loginButton.setEnabled(false);
            View usernameTextView = findViewById(R.id.username);
            View passwordTextView = findViewById(R.id.password);
            usernameTextView.setEnabled(false);
            passwordTextView.setEnabled(false);
            // Toggle visibility so the disabled fields are redrawn
            usernameTextView.setVisibility(View.INVISIBLE);
            passwordTextView.setVisibility(View.INVISIBLE);
            usernameTextView.setVisibility(View.VISIBLE);
            passwordTextView.setVisibility(View.VISIBLE);

            // Remove soft keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.password)).getWindowToken(), 0);

            // Kept in a field so onRetainNonConfigurationInstance can hand it to the next
            // instance.
            mRunningTask = new AuthenticateTask(this);
            mRunningTask.execute(username, password);
        }
    }

    /**
     * Null when no request is running, so the next instance starts with the form enabled.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands a running sign-in request to the next instance, which takes it over in onCreate.
        return mRunningTask;
    }

    /**
     * Reached from onCreate when stored credentials exist and from the task after a successful
     * sign-in. It sets RESULT_OK, notifies widgets, opens the main activity if requested and
     * finishes.
     */
    private void success() {
        setResult(Activity.RESULT_OK);

        findViewById(R.id.authenticate_error).setVisibility(View.GONE);

        ActivityUtils.notifyWidgets(this);

        if (mStartMain) {
            Intent mainIntent = new Intent(this, CoziAndroid.class);
            startActivity(mainIntent);
        }
        finish();
    }

    protected void verifyAuthentication() {
        // ignore - we're not validating auth on this screen
    }

    /**
     * Records errorId so it survives a restart. With clearPassword true it empties the password
     * field and focuses it, otherwise it focuses the username field; each caller in this file
     * passes false.
     */
    private void failure(final int errorId, final boolean clearPassword) {
        mCurrentError = errorId;

        if (clearPassword) {
            ((EditText) findViewById(R.id.password)).setText(null);
            findViewById(R.id.password).requestFocus();
        } else {
            findViewById(R.id.username).requestFocus();
        }

        TextView error = (TextView) findViewById(R.id.authenticate_error);
        error.setVisibility(View.VISIBLE);
        // setText(int) reads errorId as a string resource id, so it must not be 0. Each call here
        // passes a non-zero id.
        error.setText(errorId);
    }

    /**
     * Runs the network sign-in off the UI thread; activity is re-pointed when the activity is
     * recreated mid-request.
     */
    private class AuthenticateTask extends AsyncTask<String, Integer, Credentials> {
        /**
         * Context of the instance that started the request; it is still used for the call after a
         * recreation.
         */
        private Context context = null;
        /**
         * Set in doInBackground and read in onPostExecute. It stays 0 only when credentials come
         * back non-null.
         */
        private int errorCode = 0;
        private Authenticate activity = Authenticate.this;

        private AuthenticateTask(Context context) {
            this.context = context;
        }

        /**
         * A null result means the credentials were rejected, which leads to the authentication
         * error message. An IOException leads to the network error message; in both cases it
         * returns null.
         */
        @Override
        protected Credentials doInBackground(String... strings) {
            try {
                Credentials credentials = mAccountFacade.authenticate(context, strings[0],
                        strings[1]);

                if (credentials == null) {
                    errorCode = R.string.message_authenticate_error;
                }

                return credentials;
            } catch (IOException ioe) {
                LogUtils.d(getApplicationContext(), LOG_TAG, "User was unable to authenticate", ioe);
                errorCode = R.string.message_network_error;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Credentials result) {
            // Clears the field only if the activity still points at this task, so a newer request
            // stays tracked.
            if (activity.mRunningTask == this) {
                activity.mRunningTask = null;
            }
            activity.findViewById(R.id.username).setEnabled(true);
            activity.findViewById(R.id.password).setEnabled(true);

            if (result == null) {
                activity.failure(errorCode, false);
            } else {
                activity.success();
            }

            // Unlocks the form after either outcome; after success the activity is already
            // finishing.
            activity.findViewById(R.id.progress_area).setVisibility(View.GONE);
            activity.findViewById(R.id.forgot_password).setVisibility(View.VISIBLE);
            ((Button) activity.findViewById(R.id.login)).setEnabled(true);
        }
    }

    /**
     * Spinner row for a debug account. ArrayAdapter shows toString(): description "X" with email
     * "a@b" is shown as "X (a@b)", and with an empty email as just "X".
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
            password = "PASSWORD_PLACEHOLDER";
        }

        public String toString() {
            return StringUtils.isNullOrEmpty(email) ? description : description + " (" + email + ")";
        }

        public String getEmail() {
            return email;
        }

        public String getPassword() {
            return password;
        }
    }

    public ResourceState.CoziDataType[] getDataTypes() {
        return null;
    }

    public void dataUpdated() {
        // ignore
    }

    public void checkForErrors() {
        // ignore
    }

    @Override
    protected void updateErrorDialogDismissed() {
        // ignore
    }

    /**
     * Ids of the sign-up and login buttons, returned to the base class to cobrand.
     */
    @Override
    protected int[] getButtonsToCobrand() {
        return new int[]{R.id.sign_up, R.id.login};
    }
    
    @Override
    public boolean isEditActivity() {
        return false;
    }
}
