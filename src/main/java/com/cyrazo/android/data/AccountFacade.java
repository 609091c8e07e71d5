/*
 * Manages the account held on the device: signup, sign-in, stored credentials and sign-out. The
 * account id, auth token, username and password share one private preferences file, which
 * storeCredentials writes and destroyCredentials partly clears. Signup runs in one of two ways: it
 * is queued in the transaction cache for the REST service, or it is sent directly by
 * createAccount. checkCredentials and reAuthenticate read the stored pair and may log in again
 * with the saved username and password. Sign-out runs in a background task that clears several
 * preference files, deregisters device notifications, removes the credentials and then returns to
 * the sign-in screen.
 */
package com.cyrazo.android.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.cyrazo.android.CoziAndroid;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.cache.ResourceState.ErrorStatus;
import com.cyrazo.android.cache.TransactionCache;
import com.cyrazo.android.data.rest.ResponseStatus;
import com.cyrazo.android.data.rest.RestCaller;
import com.cyrazo.android.data.rest.RestResponse;
import com.cyrazo.android.data.rest.RestUtils;
import com.cyrazo.android.model.HouseholdSignup;
import com.cyrazo.android.notificationservice.CoziNotificationService;
import com.cyrazo.android.service.CoziRestService;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.IOUtils;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.PreferencesUtils;
import com.cyrazo.android.util.PreferencesUtils.CoziPreference;
import com.cyrazo.android.util.PreferencesUtils.CoziPreferenceFile;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFacade
{
	private static final String LOG_TAG = "AccountFacade";
	/**
	 * All account values live in this one private preferences file under the keys below.
	 */
	private static final String ACCOUNT_PREFS = "account_prefs";
	private static final String ACCOUNT_ID = "accountId";
	private static final String AUTH_TOKEN = "authToken";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String EGUID = "eguid";

	public void createAccountAsynch(Context context, HouseholdSignup householdSignup)
	{
		ResourceState rs = new ResourceState(householdSignup.getId());
		rs.setChangeType(ResourceState.ChangeType.UPDATE);
		rs.setDataType(ResourceState.CoziDataType.SIGN_UP);
		rs.setJson(householdSignup.getJSONString());
	
		// Update the cache / queue up the signup resource to be processed
		// by the REST service.
		TransactionCache cache = TransactionCache.getInstance(context);
		// The signup is stored as a SIGN_UP update before the service starts, so the service finds
		// it when it handles DO_SIGNUP. Any failure later appears through getSignupError and is
		// removed by clearSignup.
		cache.updateResource(rs);

		Intent service = new Intent();
		service.setAction("com.cyrazo.android.actions.DO_SIGNUP");
	    // The class name is set explicitly, so the intent targets the REST service class in this
	    // package rather than being resolved by action alone.
	    service.setClassName("com.cyrazo.android", CoziRestService.class.getName());
	    context.startService(service);	
	}

	public String getAccountId(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
		return prefs.getString(ACCOUNT_ID, null);
	}

	public UpdateError getSignupError(Context context)
	{
		TransactionCache cache = TransactionCache.getInstance(context);
		// Only SIGN_UP errors are requested. The first one is returned, and the result is null
		// when the list is null or empty.
		List<UpdateError> errors = cache.getUpdateErrors(new ResourceState.CoziDataType[]{ResourceState.CoziDataType.SIGN_UP});
		
		UpdateError ue = null;
		if ((errors != null) && (errors.size() > 0))
		{
			ue = errors.get(0);
		}
		
		return ue;
	}

	public void clearSignup(Context context)
	{
		TransactionCache cache = TransactionCache.getInstance(context);
		cache.deleteAll(ResourceState.CoziDataType.SIGN_UP);
	}
	
	/**
	 * Unlike createAccountAsynch, this runs the REST call on the calling thread and returns the
	 * processed status directly.
	 */
	public ResponseStatus createAccount(Context context, HouseholdSignup householdSignup)
	{
		ResponseStatus status = null;
		try
		{
			RestResponse response = RestCaller.createAccount(context, householdSignup);
			status = RestUtils.processResponseStatus(response);
		}
		catch (JSONException e)
		{
			status = new ResponseStatus();
			status.setErrorStatus(ErrorStatus.FAILED);
			status.setErrorMessage(e.getMessage());
			LogUtils.d(context, LOG_TAG, e.getMessage(), e);
		}
		catch (IOException e)
		{
			status = new ResponseStatus();
			status.setErrorStatus(ErrorStatus.FAILED);
			status.setErrorMessage(e.getMessage());
			LogUtils.d(context, LOG_TAG, e.getMessage(), e);
		}
		catch (InvalidKeyException e)
		{
			status = new ResponseStatus();
			status.setErrorStatus(ErrorStatus.FAILED);
			status.setErrorMessage(e.getMessage());
			LogUtils.d(context, LOG_TAG, e.getMessage(), e);
		}
		catch (NoSuchAlgorithmException e)
		{
			status = new ResponseStatus();
			status.setErrorStatus(ErrorStatus.FAILED);
			status.setErrorMessage(e.getMessage());
			LogUtils.d(context, LOG_TAG, e.getMessage(), e);
		}
		
		if (ErrorStatus.SUCCESS.equals(status.getErrorStatus()))
		{
			try
			{
				// eguid and accountId
				JSONObject jobj = new JSONObject(status.getRestResponse().getOutput());
				String authToken = jobj.getString(EGUID);
				JSONObject jHHData = jobj.getJSONObject("householdData");
				String accountId = jHHData.getString("id");
				
				Credentials credentials = new Credentials(accountId, authToken);
				storeCredentials(context, credentials, householdSignup.getAdult1Email(), householdSignup.getPassword());
			}
			catch (JSONException e)
			{
				// A parse failure is only logged: the SUCCESS status is still returned, but no
				// credentials are stored.
				LogUtils.d(context, LOG_TAG, e.getMessage(), e);
			}
		}

		return status;
	}

	// Authenticates the username and password and stores the resulting credentials.
	public Credentials authenticate(Context context, String username, String password) throws IOException
	{
		Credentials credentials = null;

		// A null username or password skips the server call and returns null. This happens when
		// sign-out has removed the stored values.
		if ((username != null) && (password != null))
		{
			credentials = RestCaller.authenticate(context, username, password);
			if (credentials != null)
			{
				storeCredentials(context, credentials, username, password);
			}
		}
		
		return credentials;
	}
	
	private void storeCredentials(Context context, Credentials credentials, String username, String password)
	{
		if (credentials != null)
		{
			SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
			String previousAccountId = prefs.getString(ACCOUNT_ID, null);
			String accountId = credentials.getAccountId();
			// previousAccountId is null on the first sign-in, so the cache is cleared then as
			// well. Signing in again to the same account keeps the cache.
			if (!accountId.equals(previousAccountId))
			{
				//wipe cache
				TransactionCache.getInstance(context.getApplicationContext()).clearCache();
			}

			SharedPreferences.Editor ed = prefs.edit();
			ed.putString(ACCOUNT_ID, credentials.getAccountId());
			ed.putString(AUTH_TOKEN, credentials.getAuthToken());
			ed.putString(USERNAME, username);
			ed.putString(PASSWORD, password);
			// commit writes synchronously, so the values are saved before the widgets are
			// notified.
			ed.commit();

			ActivityUtils.notifyWidgets(context);
		}
	}

	// If the stored account Id is found and the token has not expired (or we
	// are offline), then return the stored credentials without authenticating.
	// We describe this case as the user being 'locally' logged in.
	public Credentials checkCredentials(Context context)
	{
		Credentials credentials = null;

		SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
		String accountId = prefs.getString(ACCOUNT_ID, null);
		String authToken = prefs.getString(AUTH_TOKEN, null);
		
		if ((authToken != null) && (accountId != null))
		{
			// Example: an expired token while connected triggers a fresh authentication. An
			// expired token while offline returns the stored pair unchanged.
			if (tokenExpired(authToken) && IOUtils.isConnected(context)) // if we're not connected - give it a chance maybe it isn't technically expired
			{
				try
				{
					// The result is null if authentication fails or if the stored username or
					// password has been removed.
					credentials = authenticate(context, prefs.getString(USERNAME, null), prefs.getString(PASSWORD, null));
				}
				catch (IOException e)
				{
					// On a connectivity problem no credentials are returned.
				}
			}
			else
			{
				credentials = new Credentials(accountId, authToken);
			}
		}
		
		return credentials;
	}

	// If the stored account Id is found, authenticate again with the stored
	// username and password when connected; when offline, return the stored
	// credentials as a 'local' login.
	public Credentials reAuthenticate(Context context)
	{
		Credentials credentials = null;

		SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
		String accountId = prefs.getString(ACCOUNT_ID, null);
		String authToken = prefs.getString(AUTH_TOKEN, null);
		
		if ((authToken != null) && (accountId != null))
		{
			// Unlike checkCredentials, this ignores token expiry. Whenever there is a connection
			// it forces a fresh login, and a failure yields null rather than the stored pair.
			if (IOUtils.isConnected(context))
			{
				try
				{
					credentials = authenticate(context, prefs.getString(USERNAME, null), prefs.getString(PASSWORD, null));
				}
				catch (IOException e)
				{
					// On a connectivity problem no credentials are returned.
				}
			}
			else
			{
				credentials = new Credentials(accountId, authToken);
			}
		}
		
		return credentials;
	}
	
	private static final DateFormat tokenDf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ssZ");
    private boolean tokenExpired(String token)
	{
		boolean isExpired=true;
		if (token != null)
		{
			// The token is URL-decoded and split on '|'. The third field, at index 2, holds the
			// expiry date in the pattern yyyy-MM-dd-HH:mm:ss.
			String tokenDate = URLDecoder.decode(token).split("\\|")[2];
			Date tDate;
			try
			{
				// append a UTC zone offset so the date can be parsed
				tDate = tokenDf.parse(tokenDate + "-0000");
				Date now = new Date();
				// The token counts as expired only when the parsed instant is strictly before the
				// current time.
				return tDate.before(now);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		// A null token or an unparseable date reports the token as expired.
		return isExpired;
	}

	public void performSignOut(Activity activity)
	{
		DestroyAuthenticationTask authTask = new DestroyAuthenticationTask(activity);
		// The sign-out work runs in an AsyncTask, so the preference clearing and the
		// deregistration request run off the UI thread.
		authTask.execute();
	}
	
    /**
     * Holds the activity that started sign-out, so the task can navigate away from it and finish
     * it once the background work is done.
     */
    private class DestroyAuthenticationTask extends AsyncTask<Void, Void, Void>
    {
    	private Activity mActivity = null;
    	
    	private DestroyAuthenticationTask(Activity context)
    	{
    		mActivity = context;
    	}
    	
    	protected Void doInBackground(Void... notUsed)
    	{
    		// clear preferences used for storing persistent upsell counters and upsell data
    		PreferencesUtils.clearPreferenceFile(mActivity, CoziPreferenceFile.IUE);
    		PreferencesUtils.clearPreferenceFile(mActivity, CoziPreferenceFile.APP_RATINGS);
    		PreferencesUtils.clearPreferenceFile(mActivity, CoziPreferenceFile.MONTH_VIEW_UPSELL);
    		PreferencesUtils.clearPreferenceFile(mActivity, CoziPreferenceFile.BIRTHDAYS_UPSELL);
    		PreferencesUtils.clearPreferenceFile(mActivity, CoziPreferenceFile.COZI_GOLD);
    		// Deregistration runs before destroyCredentials, so its request is made while the auth
    		// token is still stored.
    		destroyDeviceNotificationsRegistry(mActivity);
    		destroyCredentials(mActivity);
    		return null;
    	}
    	
		/**
		 * Runs on the UI thread after doInBackground completes, so starting and finishing
		 * activities is done here.
		 */
		protected void onPostExecute(Void result)
		{
			// go back to the sign in screen
			Intent intent = new Intent(mActivity, CoziAndroid.class);
			// CLEAR_TOP removes any activities above the sign-in activity. The extra tells it that
			// it was opened by a sign-out.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("EXTRA_SIGN_OUT_INTENT", true);
			mActivity.startActivity(intent);
			mActivity.finish();
			
			ActivityUtils.notifyWidgets(mActivity);
		}
    }
    
    /**
     * Only the token, username and password are removed. The account id stays, so getAccountId and
     * hasSignedIn still see it, while checkCredentials returns null because the token is gone.
     */
    public void destroyCredentials(Context context)
    {
		SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.remove(AUTH_TOKEN);
		ed.remove(USERNAME);
		ed.remove(PASSWORD);
		ed.commit();
		
		CobrandProvider.getInstance(context).clearCachedCobrand();
    }
    
	private void destroyDeviceNotificationsRegistry(Context context)
	{
		boolean deviceNotificationsOn = PreferencesUtils.getBoolean(context, CoziPreference.DEVICE_NOTIFICATIONS_ON, false);
		// Deregistration is attempted only when notifications are on and a member id is stored.
		if (deviceNotificationsOn)
		{
			// If device notifications are registered for a member, try to
			// deregister. This is best effort: a failed request is ignored.
			String memberId = PreferencesUtils.getString(context, CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, null);
			if (memberId != null)
			{
				String deviceId = PreferencesUtils.getOrCreateAndGetDeviceId(context);
				try
				{
					RestCaller.update(context, DeviceNotificationSettingsProvider.createUpdateResourceState(deviceId, memberId, "deregister"));
				}
				catch (IOException e)
				{
				}
			}
		}
		
		// Cleared whether or not deregistration was attempted or succeeded.
		PreferencesUtils.clearPreferenceFile(context, CoziPreferenceFile.DEVICE_NOTIFICATIONS);

		// Clear the pending reminder etags and reset the notification timer.
		PreferencesUtils.clearPreferenceFile(context, CoziPreferenceFile.PENDING_REMINDERS_ETAGS);
		CoziNotificationService.initTimer(context);
	}

	/**
	 * Indicates whether or not the user is currently signed in
	 * 
	 * A user is considered signed in if they have a stored account id
	 */
	public boolean hasSignedIn(final Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
		final String accountId = prefs.getString(ACCOUNT_ID, null);
		// Sign-out leaves the account id in place, so this stays true after performSignOut.
		return accountId != null;
	}

	/**
	 * Pairs an account id with its auth token. The fields are set once in the constructor and have
	 * no setters.
	 */
	public static class Credentials
	{
		private String mAccountId;
		private String mAuthToken;

		public Credentials(String accountId, String authToken)
		{
			mAccountId = accountId;
			mAuthToken = authToken;
		}

		public String getAccountId()
		{
			return mAccountId;
		}

		public String getAuthToken()
		{
			return mAuthToken;
		}
	}

}
