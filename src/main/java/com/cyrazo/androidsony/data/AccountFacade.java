/*
 * Manages the signed-in account, whose account ID, auth token, username and password live in the
 * private "account_prefs" SharedPreferences file. Signup can be queued by writing a SIGN_UP
 * resource to TransactionCache and starting CoziRestService. It can also run synchronously through
 * RestCaller, whose successful reply supplies the token and household id to store. Logins and
 * signups both save through storeCredentials, which clears the transaction cache when the account
 * ID changes and then notifies widgets. checkCredentials hands back the stored credentials,
 * logging in again with the saved username and password once the expiry date inside the token has
 * passed. Sign-out runs on an AsyncTask that clears preference files, deregisters device
 * notifications and removes credentials before restarting the main activity.
 */
package com.cyrazo.androidsony.data;

import static com.cyrazo.androidsony.util.PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID;
import static com.cyrazo.androidsony.util.PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;

import com.cyrazo.androidsony.CoziAndroid;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.cache.ResourceState.ChangeType;
import com.cyrazo.androidsony.cache.ResourceState.CoziDataType;
import com.cyrazo.androidsony.cache.ResourceState.ErrorStatus;
import com.cyrazo.androidsony.cache.TransactionCache;
import com.cyrazo.androidsony.data.rest.ResponseStatus;
import com.cyrazo.androidsony.data.rest.RestCaller;
import com.cyrazo.androidsony.data.rest.RestResponse;
import com.cyrazo.androidsony.data.rest.RestUtils;
import com.cyrazo.androidsony.model.HouseholdSignup;
import com.cyrazo.androidsony.notificationservice.CoziNotificationService;
import com.cyrazo.androidsony.service.CoziRestService;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.IOUtils;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.PreferencesUtils;
import com.cyrazo.androidsony.util.PreferencesUtils.CoziPreferenceFile;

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

public class AccountFacade {
	
	/**
	 * Pairs an account ID with an auth token; after createAccount the token is the "eguid" value
	 * from the signup reply.
	 */
	public static class Credentials {
		private String mAccountId;
		private String mAuthToken;
		public Credentials(String accountId, String authToken) {
			mAccountId = accountId;
			mAuthToken = authToken;
		}
		public String getAccountId() {
			return mAccountId;
		}
		public String getAuthToken() {
			return mAuthToken;
		}
	}
	private static final String LOG_TAG = "AccountFacade";
	
	/**
	 * Name of the private preferences file; the key constants below are entries inside it.
	 */
	private static final String ACCOUNT_PREFS = "account_prefs";
	private static final String AUTH_TOKEN = "authToken";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String EGUID = "eguid";
	private static final String ACCOUNT_ID = "accountId";
	
	/**
	 * The SIGN_UP resource is written to the cache before the service is started, so it is already
	 * queued when the DO_SIGNUP action arrives. Failures can then be read with getSignupError and
	 * the queue emptied with clearSignup.
	 */
	public void createAccountAsynch(Context context, HouseholdSignup signup) {
		ResourceState result = new ResourceState(signup.getId());
		result.setChangeType(ChangeType.UPDATE);
		result.setDataType(CoziDataType.SIGN_UP);
		result.setJson(signup.getJSONString());
		TransactionCache cache = TransactionCache.getInstance(context);
		cache.updateResource(result);
		
		Intent service = new Intent();
		service.setAction("com.cyrazo.androidsony.actions.DO_SIGNUP");
		service.setClassName("com.cyrazo.androidsony", CoziRestService.class.getName());
		context.startService(service);
	}
	
	
	public String getAccountId(Context context) {
		SharedPreferences prefernces = context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
		return prefernces.getString(ACCOUNT_ID, null);
	}
	
	/**
	 * Only the first SIGN_UP error is returned; an empty or null list gives null.
	 */
	public UpdateError getSignupError(Context context) {
		TransactionCache cache = TransactionCache.getInstance(context);
		List<UpdateError> errors = cache.getUpdateErrors(new CoziDataType[] {CoziDataType.SIGN_UP});
		UpdateError error = null;
		if(errors != null && errors.size() > 0) {
			error = errors.get(0);
		}
		return error;
	}

	public void clearSignup(Context context) {
		TransactionCache cache = TransactionCache.getInstance(context);
		cache.deleteAll(CoziDataType.SIGN_UP);
	}
	
	/**
	 * Each of the four checked exceptions becomes a FAILED status carrying the exception message,
	 * so callers always receive a status rather than an exception.
	 */
	public ResponseStatus createAccount(Context context, HouseholdSignup signup) {
		ResponseStatus status;
		try {
			RestResponse response = RestCaller.createAccount(context, signup);
			status = RestUtils.processResponseStatus(response);
		} catch (JSONException e) {
			status = new ResponseStatus();
			status.setErrorStatus(ErrorStatus.FAILED);
			status.setErrorMessage(e.getMessage());
			LogUtils.d(context, LOG_TAG, e.getMessage(), e);
		} catch (IOException e) {
			status = new ResponseStatus();
			status.setErrorStatus(ErrorStatus.FAILED);
			status.setErrorMessage(e.getMessage());
			LogUtils.d(context, LOG_TAG, e.getMessage(), e);
		} catch (InvalidKeyException e) {
			status = new ResponseStatus();
			status.setErrorStatus(ErrorStatus.FAILED);
			status.setErrorMessage(e.getMessage());
			LogUtils.d(context, LOG_TAG, e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			status = new ResponseStatus();
			status.setErrorStatus(ErrorStatus.FAILED);
			status.setErrorMessage(e.getMessage());
			LogUtils.d(context, LOG_TAG, e.getMessage(), e);
		}
		// On success the reply must hold a top-level "eguid" and a "householdData" object with an
		// "id". The adult's email is stored as the username.
		if (ErrorStatus.SUCCESS.equals(status.getErrorStatus())) {
			try {
				JSONObject jsonEglue = new JSONObject(status.getRestResponse().getOutput());
				String eguid = jsonEglue.getString(EGUID);
				JSONObject jsonHousehHoldData = jsonEglue.getJSONObject("householdData");
				String accountId = jsonHousehHoldData.getString("id");
				Credentials credentials = new Credentials(accountId, eguid);
				storeCredentials(context, credentials, signup.getAdult1Email(), signup.getPassword());
			} catch (JSONException e) {
				LogUtils.d(context, LOG_TAG, e.getMessage(), e);
			}
		}
		return status;
	}
	
	/**
	 * Returns null without any network call if either argument is null. An IOException from the
	 * call reaches the caller, and credentials are stored only when the call returns non-null.
	 */
	public Credentials authenticate(Context context, String username, String password) throws IOException {
		Credentials credentials = null;
		if( username != null && password != null ) {
			credentials = RestCaller.authenticate(context, username, password);
			if (credentials != null)  {
				storeCredentials(context, credentials, username, password);
			}
		}
		return credentials;
	}
	
	/**
	 * The new account ID must be non-null, since equals is called on it. A stored ID of null, as
	 * on first sign-in, also counts as different and clears the cache.
	 */
	private void storeCredentials(Context context, Credentials credentials, String username, String password) {
		if(credentials != null) {
			SharedPreferences prefernces = context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
			String oldAccountId = prefernces.getString(ACCOUNT_ID, null);
			String newAccountId = credentials.getAccountId();
			if(!newAccountId.equals(oldAccountId)) {
				// wipe out the cache if the account ID's are different
				TransactionCache.getInstance(context.getApplicationContext()).clearCache();
				
			}
			Editor editor = prefernces.edit();
			editor.putString(ACCOUNT_ID, credentials.getAccountId());
			editor.putString(AUTH_TOKEN, credentials.getAuthToken());
			editor.putString(USERNAME, username);
			editor.putString(PASSWORD, password);
			// commit writes synchronously, so the widgets notified next read the new values.
			editor.commit();
			ActivityUtils.notifyWidgets(context);
		}
	}
	
	/**
	 * Both the stored ID and token must exist, otherwise null is returned. An expired token with
	 * no connection still yields the stored credentials. An expired token while connected triggers
	 * a fresh login, and a failed one gives null.
	 */
	public Credentials checkCredentials(Context context){
		Credentials credentials = null;
		SharedPreferences prefernces = context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
		String accountId = prefernces.getString(ACCOUNT_ID, null);
		String authToken = prefernces.getString(AUTH_TOKEN, null);
		if(authToken != null && accountId != null) {
			if(tokenExpired(authToken) && IOUtils.isConnected(context)) {
				try {
					credentials = authenticate(context, prefernces.getString(USERNAME, null), prefernces.getString(PASSWORD, null));
				} catch (IOException e) {
					// Do nothing
				}
			} else {
				credentials = new Credentials(accountId, authToken);
			}
		}
		return credentials;
	}
	
	/**
	 * Unlike checkCredentials, this logs in again whenever the device is connected, whatever the
	 * token's expiry. Offline it falls back to the stored pair.
	 */
	public Credentials reAuthenticate(Context context) {
		Credentials credentials = null;
		SharedPreferences prefernces = context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
		String accountId = prefernces.getString(ACCOUNT_ID, null);
		String authToken = prefernces.getString(AUTH_TOKEN, null);
		if(authToken != null && accountId != null) {
			if(IOUtils.isConnected(context)) {
				try {
					credentials = authenticate(context, prefernces.getString(USERNAME, null), prefernces.getString(PASSWORD, null));
				} catch (IOException e) {
					// Do nothing
				}
			} else {
				credentials = new Credentials(accountId, authToken);
			}
		}
		return credentials;
	}
	
	/**
	 * The pattern's trailing Z needs a numeric offset, which is why "-0000" is appended to the
	 * token's date part, making it parse as UTC.
	 */
	private static final DateFormat tokenDf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ssZ");
	/**
	 * Defaults to expired, so a null token or an unparsable date also counts as expired and leads
	 * to a fresh login. The decoded token must have at least three parts, or parts[2] throws.
	 */
	private boolean tokenExpired(String authToken) {
		boolean expired = true;
		if(authToken != null) {
			// Decoding first turns any percent-encoded "|" separators back into the character the
			// split expects.
			String urlDecoded = URLDecoder.decode(authToken);
			// the third "|"-separated part of the token is its UTC expiry date
			String[] parts = urlDecoded.split("\\|"); //TODO verify the format of this token
			String date = parts[2] + "-0000";
			try {
				Date credDate = tokenDf.parse(date);
				Date today = new Date();
				expired = credDate.before(today);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return expired;
	}
	
	/**
	 * The work runs off the UI thread because sign-out includes a network deregistration call.
	 */
	public void performSignOut(Activity activity){
		new DestroyAuthenticationTask(activity).execute();
	}


	private class DestroyAuthenticationTask extends AsyncTask<Void, Void, Void> {
		private Activity mActivity = null;
		
		private DestroyAuthenticationTask(Activity context) {
			mActivity = context;
		}

		@Override
		protected Void doInBackground(Void... notUsed) {
			PreferencesUtils.clearPreferenceFile(mActivity, CoziPreferenceFile.IUE);
			PreferencesUtils.clearPreferenceFile(mActivity, CoziPreferenceFile.APP_RATINGS);
			PreferencesUtils.clearPreferenceFile(mActivity, CoziPreferenceFile.MONTH_VIEW_UPSELL);
			PreferencesUtils.clearPreferenceFile(mActivity, CoziPreferenceFile.BIRTHDAYS_UPSELL);
			PreferencesUtils.clearPreferenceFile(mActivity, CoziPreferenceFile.COZI_GOLD);
			destroyDeviceNotificationsRegistry(mActivity);
			destroyCredentials(mActivity);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Intent intent = new Intent(mActivity, CoziAndroid.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("EXTRA_SIGN_OUT_INTENT", true);
			mActivity.startActivity(intent);
			mActivity.finish();
			ActivityUtils.notifyWidgets(mActivity);
		
		}

		
	}
	
	/**
	 * ACCOUNT_ID is kept, so hasSignedIn stays true and the next storeCredentials still compares
	 * against the old ID. The cached cobrand is also cleared.
	 */
	public void destroyCredentials(Context context) {
		SharedPreferences prefernces = context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
		Editor editor = prefernces.edit();
		editor.remove(AUTH_TOKEN);
		editor.remove(USERNAME);
		editor.remove(PASSWORD);
		editor.commit();
		CobrandProvider.getInstance(context).clearCachedCobrand();
	}
	
	/**
	 * Deregistration is sent only when notifications are on and a member ID is stored, and an
	 * IOException is ignored so sign-out continues. The notification and reminder files are
	 * cleared in every case before the notification timer is reinitialised.
	 */
	private void destroyDeviceNotificationsRegistry(Context context){
		if (PreferencesUtils.getBoolean(context,
				DEVICE_NOTIFICATIONS_ON, false) == true) {
			String memberId = PreferencesUtils.getString(context, DEVICE_NOTIFICATIONS_MEMBER_ID,null);
			if(memberId != null) {
				String deviceId = PreferencesUtils.getOrCreateAndGetDeviceId(context);
				try {
					RestCaller.update(context, DeviceNotificationSettingsProvider.createUpdateResourceState(deviceId, memberId, "deregister"));
				} catch (IOException e) {
				}
			}
		}
		PreferencesUtils.clearPreferenceFile(context, CoziPreferenceFile.DEVICE_NOTIFICATIONS);
		PreferencesUtils.clearPreferenceFile(context, CoziPreferenceFile.PENDING_REMINDERS_ETAGS);
		CoziNotificationService.initTimer(context);
	}
	
	/**
	 * Depends only on ACCOUNT_ID, which destroyCredentials leaves in place.
	 */
	public boolean hasSignedIn(Context context) {
		SharedPreferences prefernces = context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
		String accountId = prefernces.getString(ACCOUNT_ID, null);
		return accountId != null;
		
	}
}
