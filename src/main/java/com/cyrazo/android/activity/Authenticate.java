package com.cyrazo.android.activity;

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

import com.cyrazo.android.CoziAndroid;
import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.AccountFacade;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.AnalyticsUtils;
import com.cyrazo.android.util.IOUtils;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.StringUtils;

import java.io.IOException;

/**
 * This class prompts for and handles authentication to the server and associated notifications.
 * 
 */
public class Authenticate extends CoziBaseActivity
{
	/**
	 * Hook for embedding.
	 */
	public static final String EXTRA_START_MAIN			= "start_main";

	protected static final String SHARED_PREFERENCES_FILE	= "auth";

	public static final String USERNAME_KEY = "username";
	public static final String PASSWORD_KEY = "password";
	public static final String CURRENT_ERROR_KEY = "currentError";

	private int			mCurrentError			= 0;
	private View		mUsernameCancelButton;
	private View		mPasswordCancelButton;
	private boolean		mOffline				= false;
	protected AccountFacade mAccountFacade		= new AccountFacade();
	private boolean		mStartMain				= false;
	private AuthenticateTask mRunningTask		= null;

	private static String LOG_TAG = "Authenticate";

	/**
	 * Listed only on debuggable builds, in the spinner. Entry 0 has an empty email, so it shows
	 * first and can never trigger a login. This matters because the spinner reports its initial
	 * selection as soon as the adapter is set.
	 */
	private static final CannedAccount[] CANNED_ACCOUNTS =
	{
		new CannedAccount("Select canned account", ""),
		new CannedAccount("Cozi, Free", "qa.free1@mail.example"),
		new CannedAccount("TMO, Free", "qa.free2@mail.example"),
		new CannedAccount("USM, Free", "qa.temp100@mail.example"),
		new CannedAccount("iCal test account, Cozi, Free", "QA.iCal1@mail.example"),
		new CannedAccount("Cozi, Grandfathered", "qa.grandfathered1@mail.example"),
		new CannedAccount("Cozi, Gold", "qa.gold4@mail.example"),
		new CannedAccount("TMO, Plus", "qa.3pg99@mail.example"),
		new CannedAccount("Cozi, IAP", "qa.iap52@mail.example"),

		new CannedAccount("AOL, Free", "tester.b+5@mail.example"),
		new CannedAccount("Meadcal, Free", "tester.b+8@mail.example"),
		new CannedAccount("Flylady, Free", "tester.b+9@mail.example"),

		new CannedAccount("Alex's real account, Gold", "alex.tester@mail.example", "PASSWORD_PLACEHOLDER"),

		new CannedAccount("Sam's test account, Free", "sam@company.example"),
		new CannedAccount("Pat's test account, Free", "pat@company.example"),
		new CannedAccount("Jamie's test account, Fake Gold", "jamie.test@mail.example"),
		new CannedAccount("Jamie's empty account, Free", "jamie.test+2@mail.example"),
		new CannedAccount("Ad test account, Free", "ads.test@mail.example", "PASSWORD_PLACEHOLDER")
	};

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActivityUtils.getSignupCobrand(this);

		// Look for additional flags passed to us from the embedding activity.
		Bundle extras = getIntent().getExtras();

		// Stays false when there are no extras or the flag is absent.
		mStartMain = (extras != null) && extras.getBoolean(EXTRA_START_MAIN);

		// if we're not connected, then let's just display the offline content
		if (IOUtils.isConnected(this))
		{
			setContentView(R.layout.authenticate, R.layout.authenticate_content);

			// check that credentials are already present, if so just pass back
			if (this.mAccountFacade.checkCredentials(this) != null)
			{
				// Stored credentials skip the form. The login and sign-up buttons then get no
				// listeners. The rest of onCreate still runs, because finish() only takes effect
				// after onCreate returns.
				this.success();
			}
			else
			{
				// if login button is clicked, try authenticating
				Button loginButton = (Button) this.findViewById(R.id.login);
				loginButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
	                public void onClick(View v)
                    {
	                    authenticate();
                    }
				});

				// if sign up button is clicked, start sign up activity
				Button signUpButton = (Button) this.findViewById(R.id.sign_up);
				signUpButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
	                public void onClick(View v)
                    {
						// 88 is the sign up request code
						startActivityForResult(new Intent(Authenticate.this,
														  SignUp.class),
							88);
                    }
				});

				// A request still running in the instance before a configuration change reports to
				// this one, which shows it as running.
				this.mRunningTask = (AuthenticateTask) getLastNonConfigurationInstance();
				if (this.mRunningTask != null)
				{
					this.mRunningTask.activity = this;
					this.findViewById(R.id.username).setEnabled(false);
					this.findViewById(R.id.password).setEnabled(false);
					this.findViewById(R.id.progress_area).setVisibility(View.VISIBLE);
					this.findViewById(R.id.forgot_password).setVisibility(View.GONE);
					loginButton.setEnabled(false);
				}
			}

			// wire up the forgot password button
			TextView link = (TextView) findViewById(R.id.forgot_password);
			link.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Uri uri = Uri.parse("http://www.calendar-app.example/Help-Password-Reset.htm");
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
			});

			TextView info = (TextView) findViewById(R.id.learn_more);
			info.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String url = "http://www.calendar-app.example/learn-more-signup.htm";
					CoziWebView.showWebView(Authenticate.this, url, getResources().getString(R.string.header_learn_more));
				}
			});
			// Restores the shown error and both field values after a configuration change. Keys
			// missing from the bundle give 0 or null, so nothing is restored for them.
			if (savedInstanceState != null)
			{
				this.mCurrentError = savedInstanceState.getInt(Authenticate.CURRENT_ERROR_KEY);
				if (this.mCurrentError != 0)
				{
					// The password is kept here because it is restored just below.
					this.failure(this.mCurrentError, false);
				}

				if (savedInstanceState.getString(Authenticate.USERNAME_KEY) != null)
				{
					((EditText) this.findViewById(R.id.username))
					.setText(savedInstanceState.getString(Authenticate.USERNAME_KEY));
				}

				if (savedInstanceState.getString(Authenticate.PASSWORD_KEY) != null)
				{
					((EditText) this.findViewById(R.id.password))
					.setText(savedInstanceState.getString(Authenticate.PASSWORD_KEY));
				}
			}

			this.mUsernameCancelButton = findViewById(R.id.cancel_username);
			this.mPasswordCancelButton = findViewById(R.id.cancel_password);

            // Cancel buttons are shown only on touchscreen devices, and only while their field has
            // focus. On other devices they keep their layout visibility.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
            {
    	        this.findViewById(R.id.username)
    	        	.setOnFocusChangeListener(new View.OnFocusChangeListener()
    	        	{
						@Override
						public void onFocusChange(View v, boolean hasFocus)
						{
							if (hasFocus)
							{
								Authenticate.this.mUsernameCancelButton.setVisibility(View.VISIBLE);
							}
							else
							{
								Authenticate.this.mUsernameCancelButton.setVisibility(View.GONE);
							}
						}
    	        	});

				this.findViewById(R.id.password)
					.setOnFocusChangeListener(new View.OnFocusChangeListener()
					{
						@Override
						public void onFocusChange(View v, boolean hasFocus)
						{
							if (hasFocus)
							{
								Authenticate.this.mPasswordCancelButton.setVisibility(View.VISIBLE);
							}
							else
							{
								Authenticate.this.mPasswordCancelButton.setVisibility(View.GONE);
							}
						}
    	        	});
            }

	        this.findViewById(R.id.username).requestFocus();
	        
	        try
	        {
				PackageInfo packageInfo = getPackageManager().getPackageInfo("com.cyrazo.android", PackageManager.GET_META_DATA);
				// FLAG_DEBUGGABLE is a bit in the flags mask, so any nonzero AND means a
				// debuggable build.
				boolean isDebuggable = (0 != (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
				// Don't show this on customer builds
				if (isDebuggable)
				{
					Spinner spinner = (Spinner)findViewById(R.id.canned_user_accounts);
					spinner.setVisibility(View.VISIBLE);
					ArrayAdapter<CannedAccount> adapter = new ArrayAdapter<CannedAccount>(this, android.R.layout.simple_spinner_item, CANNED_ACCOUNTS);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
						{
							CannedAccount account = (CannedAccount)adapterView.getItemAtPosition(position);
							// Needs both email and password. It fills both fields and starts
							// authenticate() at once, with the same checks as a manual login.
							if (!StringUtils.isNullOrEmpty(account.getEmail()) && !StringUtils.isNullOrEmpty(account.getPassword()))
							{
								((EditText)findViewById(R.id.username)).setText(account.getEmail());
								((EditText)findViewById(R.id.password)).setText(account.getPassword());
								// This goes through the same trimming and empty checks as the
								// login button.
								authenticate();
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> adapterView)
						{
							// Does nothing
						}
					});
				}
			}
	        catch (PackageManager.NameNotFoundException exception)
	        {
				// Ignored, the canned accounts are simply not shown
			}

	        // mOffline decides whether onSaveInstanceState writes anything. Only the online layout
	        // has the username and password fields.
	        this.mOffline = false;
		}
		else
		{
        	setContentView(R.layout.authenticate, R.layout.authenticate_offline_content);
        	this.mOffline = true;

        	Button okButton = (Button) findViewById(R.id.alert_ok);
        	okButton.setOnClickListener(new View.OnClickListener()
        	{
				@Override
				public void onClick(View view)
				{
					// Leaving from the offline screen always reports RESULT_CANCELED to the
					// caller.
					Authenticate.this.setResult(RESULT_CANCELED);
					Authenticate.this.finish();
				}
        	});
		}

		CobrandProvider cp = CobrandProvider.getInstance(this);

		this.mPageLayout.setTitle(cp.getAuthenticateHeader());

		// The tagline changes only for preload cobrands on large screens. The null check covers
		// layouts without a logo view.
		if (cp.isPreload() && mPageLayout.isLargeScreenDevice())
		{
			ImageView tagline = (ImageView) mPageLayout.getContentView().findViewById(R.id.logo);
			
			if (tagline != null)
			{
				ActivityUtils.setImageResource(tagline, cp.getCobrandTaglineResource());
			}
		}

		AnalyticsUtils.trackEvent(this, "Sign In View");
    }

    /**
     * When the user has finished signing up, handle what to do next.
     */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
	    // Any request code with RESULT_OK ends this activity with RESULT_OK, and with CoziAndroid
	    // started too if requested. Other results leave the sign-in form open.
	    super.onActivityResult(requestCode, resultCode, intent);

	    if (RESULT_OK == resultCode)
	    {
	    	this.setResult(RESULT_OK);

	    	// Did the embedder request us start main as standalone?
	    	if (this.mStartMain)
	    	{
	    		Intent mainIntent = new Intent(this, CoziAndroid.class);
	    		this.startActivity(mainIntent);
	    	}

	    	this.finish();
	    }
    }

	/**
	 * This is called when you click the cancel button in the username field.
	 * @param view	The clicked view.
	 */
	public void cancelUsername(View view)
	{
		((EditText) this.findViewById(R.id.username)).setText("");
	}

	/**
	 * This is called when you click the cancel button in the password field.
	 * @param view	The clicked view.
	 */
	public void cancelPassword(View view)
	{
		((EditText) this.findViewById(R.id.password)).setText("");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Nothing is saved while offline, because the offline layout has no fields to read. The
		// matching restore in onCreate only runs on the online path.
		if (!this.mOffline)
		{
			outState.putInt(Authenticate.CURRENT_ERROR_KEY, this.mCurrentError);
			// Values are trimmed as in authenticate(), so restored text can differ from what was
			// typed by surrounding whitespace.
			outState.putString(Authenticate.USERNAME_KEY, ((EditText) this.findViewById(R.id.username))
				.getText().toString()
				.trim());
			outState.putString(Authenticate.PASSWORD_KEY, ((EditText) this.findViewById(R.id.password))
				.getText().toString()
				.trim());
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Hands a running sign-in request to the next instance, which takes it over in onCreate.
		return this.mRunningTask;
	}

	/*
	 * Performs user authentication.
	 */
	private void authenticate()
	{
		String username = ((EditText) this.findViewById(R.id.username)).getText().toString().trim();
		String password = ((EditText) this.findViewById(R.id.password)).getText().toString().trim();

		// Trimmed values are checked, so whitespace-only input counts as missing. The password is
		// left in place in that case.
		if (StringUtils.isNullOrEmpty(username) || StringUtils.isNullOrEmpty(password))
		{
			this.failure(R.string.message_authenticate_missing, false);
		}
		else
		{
			// Clearing mCurrentError here keeps a stale message from coming back after rotation
			// while the request is running.
			this.findViewById(R.id.authenticate_error).setVisibility(View.GONE);
			this.mCurrentError = 0;
			this.findViewById(R.id.progress_area).setVisibility(View.VISIBLE);
			this.findViewById(R.id.forgot_password).setVisibility(View.GONE);
			((Button) this.findViewById(R.id.login)).setEnabled(false);

			View usernameView = this.findViewById(R.id.username);
			View passwordView = this.findViewById(R.id.password);

			usernameView.setEnabled(false);
			passwordView.setEnabled(false);

			// Toggle visibility of the disabled fields to refresh them
			usernameView.setVisibility(View.INVISIBLE);
			passwordView.setVisibility(View.INVISIBLE);

			usernameView.setVisibility(View.VISIBLE);
			passwordView.setVisibility(View.VISIBLE);

			// Hide the soft keyboard (Software Input Method)
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(passwordView.getWindowToken(), 0);

			// The task uses this activity's mAccountFacade. The argument order must match
			// strings[0] and strings[1] in doInBackground.
			AuthenticateTask task = this.new AuthenticateTask(this);
			this.mRunningTask = task;
			task.execute(new String[] {username, password});
		}
	}

	/*
	 * Things to do on success of an authentication attempt.
	 */
	private void success()
	{
		// The result is set before finish() so the caller sees RESULT_OK.
		this.setResult(RESULT_OK);
		this.findViewById(R.id.authenticate_error).setVisibility(View.GONE);

		// Give 'widgets' a chance to update now that we are authenticated.
		ActivityUtils.notifyWidgets(this);

		// Did the embedder request us start main as standalone?
		if (this.mStartMain)
		{
			Intent mainIntent = new Intent(this, CoziAndroid.class);
			this.startActivity(mainIntent);
		}

		this.finish();
	}

	/*
	 * Things to do on failure of an authentication attempt.
	 */
	private void failure(int errorCode, boolean clearPassword)
	{
		// errorCode is a string resource id, and 0 means no error. It is stored so
		// onSaveInstanceState can bring the message back.
		this.mCurrentError = errorCode;
		if (clearPassword)
		{
			((EditText) this.findViewById(R.id.password)).setText(null);
			this.findViewById(R.id.password).requestFocus();
		}
		else
		{
			this.findViewById(R.id.username).requestFocus();
		}

		TextView error = (TextView) this.findViewById(R.id.authenticate_error);
		error.setVisibility(View.VISIBLE);
		// setText(int) takes errorCode as a resource id, so it must never be 0 here.
		error.setText(errorCode);
	}

	/**
	 * @return	null, this activity uses no data types.
	 * @see CoziBaseActivity#getDataTypes()
	 */
	@Override
    public ResourceState.CoziDataType[] getDataTypes()
    {
	    // With null, this activity declares no cached data types to load.
	    return null;
    }

	/**
	 * @see CoziBaseActivity#verifyAuthentication()
	 */
	@Override
    protected void verifyAuthentication()
    {
		// Do nothing on purpose, this really doesn't apply here.
    }

	/**
	 * @return	The cobranded buttons for this dialog
	 */
	@Override
    protected int[] getButtonsToCobrand()
    {
	    return new int[] { R.id.sign_up, R.id.login };
    }

	/**
	 * @see CoziBaseActivity#isEditActivity()
	 */
	@Override
    public boolean isEditActivity()
    {
	    return false;
    }

	/**
	 * @see CoziBaseActivity#dataUpdated()
	 */
	@Override
    public void dataUpdated()
    {
		// Do nothing on purpose, this really doesn't apply here.
    }

	/**
	 * @see CoziBaseActivity#checkForErrors()
	 */
	@Override
    public void checkForErrors()
    {
		// Do nothing on purpose, this really doesn't apply here.
    }

	/**
	 * @see CoziBaseActivity#updateErrorDialogDismissed()
	 */
	@Override
    protected void updateErrorDialogDismissed()
    {
		// Do nothing on purpose, this really doesn't apply here.
    }

	/**
	 * Represents a canned user account used by the developer and test teams for various purposes
	 * 
	 *
	 */
	private static class CannedAccount
	{
		private String description;
		private String email;
		private String password;

		private CannedAccount(String description, String email, String password)
		{
			this.description = description;
			this.email = email;
			this.password = password;
		}

		private CannedAccount(String description, String email)
		{
			this.description = description;
			this.email = email;
			this.password = "PASSWORD_PLACEHOLDER";
		}

		@Override
		public String toString()
		{
			return StringUtils.isNullOrEmpty(email) ? description : description + " (" + email + ")";
		}

		public String getEmail()
		{
			return email;
		}

		public String getPassword()
		{
			return password;
		}
	}

	/**
	 * This is a background authentication task.
	 */
	private class AuthenticateTask extends AsyncTask<String, Integer, AccountFacade.Credentials>
	{
		private Context context = null;
		/**
		 * errorCode is written in doInBackground and read in onPostExecute, which runs after it.
		 * It stays 0 when credentials are returned.
		 */
		private int errorCode = 0;
		/**
		 * The activity that receives the result.
		 */
		private Authenticate activity = Authenticate.this;

		/**
		 * Creates a new task for the given context.
		 */
		private AuthenticateTask(Context context)
		{
			this.context = context;
		}

		/**
		 * Do slow things without instantiating a UI for them.
		 */
		@Override
		protected AccountFacade.Credentials doInBackground(String... strings)
		{
			AccountFacade.Credentials credentials = null;
			try
			{
				// Returning null means the server refused the credentials. An IOException means a
				// network failure. Any other exception is not caught here.
				credentials = Authenticate.this.mAccountFacade.authenticate(this.context, strings[0], strings[1]);
				if (credentials == null)
				{
					this.errorCode = R.string.message_authenticate_error;
				}
			}
			catch (IOException exception)
			{
				LogUtils.d(getApplicationContext(), LOG_TAG, "User was unable to authenticate", exception);
				this.errorCode = R.string.message_network_error;
			}
			return credentials;
		}

		/**
		 * When we finish up, update our UI accordingly. 
		 */
		@Override
		protected void onPostExecute(AccountFacade.Credentials credentials)
		{
			if (this.activity.mRunningTask == this)
			{
				this.activity.mRunningTask = null;
			}
			this.activity.findViewById(R.id.username).setEnabled(true);
			this.activity.findViewById(R.id.password).setEnabled(true);

			if (credentials == null)
			{
				// The password is kept even after refused credentials, and focus goes back to the
				// username field.
				this.activity.failure(this.errorCode, false);
			}
			else
			{
				this.activity.success();
			}

			// This also runs after success(), which has already called finish(). It only resets
			// views of a finishing activity.
			this.activity.findViewById(R.id.progress_area).setVisibility(View.GONE);
			this.activity.findViewById(R.id.forgot_password).setVisibility(View.VISIBLE);
			((Button) this.activity.findViewById(R.id.login)).setEnabled(true);
		}
	}

}
