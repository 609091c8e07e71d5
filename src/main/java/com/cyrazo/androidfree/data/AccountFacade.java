/*
 * Manages the signed-in account on the device, keeping account id, auth token, username and
 * password in one private SharedPreferences file. Accounts are created either by queuing a signup
 * resource for a background service or by a direct REST call. A successful creation and a
 * successful authentication both pass through storeCredentials, which clears the TransactionCache
 * when the account id changes. checkCredentials and reAuthenticate read the stored values back and
 * may log in again with the saved username and password. Sign-out runs on a background task that
 * clears per-user preference files, deregisters device notifications and removes stored
 * credentials, then restarts the main activity.
 */
package com.cyrazo.androidfree.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;

import com.cyrazo.androidfree.CoziAndroid;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.cache.ResourceState.ChangeType;
import com.cyrazo.androidfree.cache.ResourceState.CoziDataType;
import com.cyrazo.androidfree.cache.ResourceState.ErrorStatus;
import com.cyrazo.androidfree.cache.TransactionCache;
import com.cyrazo.androidfree.data.rest.ResponseStatus;
import com.cyrazo.androidfree.data.rest.RestCaller;
import com.cyrazo.androidfree.data.rest.RestResponse;
import com.cyrazo.androidfree.data.rest.RestUtils;
import com.cyrazo.androidfree.model.HouseholdSignup;
import com.cyrazo.androidfree.notificationservice.CoziNotificationService;
import com.cyrazo.androidfree.service.CoziRestService;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.IOUtils;
import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.PreferencesUtils;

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
     * Name of the preference file that every account read and write in this class uses; the key
     * constants below are entries in it.
     */
    private static final String ACCOUNT_PREFS = "account_prefs";
    private static final String ACCOUNT_ID = "accountId";
    private static final String EGUID = "eguid";
    private static final String AUTH_TOKEN = "authToken";
    
    private static final String PASSWORD = "password";
    private static final String USERNAME = "username";
    
    /**
     * Parses the expiry field of an auth token; tokenExpired appends "-0000" so the trailing Z
     * pattern can read the offset.
     */
    private static final DateFormat tokenDf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ssZ");

    private static final String LOG_TAG = "AccountFacade";

	/**
	 * Queues the signup instead of calling the server: the signup JSON goes into the
	 * TransactionCache as an UPDATE of type SIGN_UP keyed by the signup id, and only then is
	 * CoziRestService started with the DO_SIGNUP action. Errors recorded for it are read with
	 * getSignupError and removed with clearSignup.
	 */
	public void createAccountAsynch(Context ctxt, HouseholdSignup signup) {
		ResourceState rs = new ResourceState(signup.getId());
		rs.setChangeType(ChangeType.UPDATE);
		rs.setDataType(CoziDataType.SIGN_UP);
		rs.setJson(signup.getJSONString());
		TransactionCache.getInstance(ctxt).updateResource(rs);
		Intent intent = new Intent();
		intent.setAction("com.cyrazo.androidfree.actions.DO_SIGNUP");
		intent.setClassName("com.cyrazo.androidfree", CoziRestService.class.getName());
		ctxt.startService(intent);
	}
	
	/**
	 * Returns null when no account has been stored.
	 */
	public String getAccountId(Context ctxt) {
		SharedPreferences sp = ctxt.getSharedPreferences(ACCOUNT_PREFS, 0);
		String oldAccountId = sp.getString(ACCOUNT_ID, null);
		return oldAccountId;
	}
	
	/**
	 * Returns only the first recorded SIGN_UP error, or null when the cache gives a null or empty
	 * list.
	 */
	public UpdateError getSignupError(Context ctxt) {
		TransactionCache tc = TransactionCache.getInstance(ctxt);
		List<UpdateError> errors = tc.getUpdateErrors(new CoziDataType[]{CoziDataType.SIGN_UP});
		UpdateError ue = null;
		if(errors != null && errors.size() > 0) {
			ue = errors.get(0);
		}
		return ue;
	}
	
	public void clearSignup(Context ctxt) {
		TransactionCache tc = TransactionCache.getInstance(ctxt);
		tc.deleteAll(CoziDataType.SIGN_UP);
	}
	
	/**
	 * Synchronous signup. On a SUCCESS status it reads the token from the "eguid" field and the
	 * account id from householdData.id, and stores them with the first adult's email as the
	 * username. Each of the four checked exceptions is turned into a FAILED status carrying the
	 * exception message instead of being thrown.
	 */
	public ResponseStatus createAccount(Context ctxt, HouseholdSignup signup) {
		ResponseStatus rs = null;
		try {
			RestResponse rr = RestCaller.createAccount(ctxt, signup);
			rs = RestUtils.processResponseStatus(rr);
			if(ResourceState.ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
				try {
					JSONObject joAccount = new JSONObject(rs.getRestResponse().getOutput());
					String authToken = joAccount.getString(EGUID);
					JSONObject joHousehold = joAccount.getJSONObject("householdData");
					String accountId = joHousehold.getString("id");
					Credentials c = new Credentials(accountId, authToken);
					storeCredentials(ctxt, c, signup.getAdult1Email(), signup.getPassword());
				} catch(JSONException je) {
					// A malformed success body is only logged, so the returned status stays
					// SUCCESS while no credentials are stored.
					LogUtils.d(ctxt, LOG_TAG, je.getMessage(), je);
				}
			}
		} catch (JSONException e) {
			rs = new ResponseStatus();
			rs.setErrorStatus(ErrorStatus.FAILED);
			rs.setErrorMessage(e.getMessage());
			LogUtils.d(ctxt, LOG_TAG, e.getMessage(), e);
		} catch (IOException e) {
			rs = new ResponseStatus();
			rs.setErrorStatus(ErrorStatus.FAILED);
			rs.setErrorMessage(e.getMessage());
			LogUtils.d(ctxt, LOG_TAG, e.getMessage(), e);
		} catch (InvalidKeyException e) {
			rs = new ResponseStatus();
			rs.setErrorStatus(ErrorStatus.FAILED);
			rs.setErrorMessage(e.getMessage());
			LogUtils.d(ctxt, LOG_TAG, e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			rs = new ResponseStatus();
			rs.setErrorStatus(ErrorStatus.FAILED);
			rs.setErrorMessage(e.getMessage());			
			LogUtils.d(ctxt, LOG_TAG, e.getMessage(), e);
		}
		return rs;
	}
	
	/**
	 * Returns null without a network call when either argument is null. Credentials are stored
	 * only when the server returned some, and an IOException propagates to the caller.
	 */
	public Credentials authenticate(Context ctxt, String username, String password) throws IOException {
		Credentials cred = null;
		if(username == null || password == null) return cred;
		cred = RestCaller.authenticate(ctxt, username, password);
		if(cred != null) {
			storeCredentials(ctxt, cred, username, password);
		}
		return cred;
	}

    /**
     * Stores credentials that are likely coming from an authentication response
     * 
     * @param ctx
     * @param creds
     * @param username
     * @param password
     */
    private void storeCredentials(Context ctx, Credentials creds, String username, String password) {
        if (creds != null) {
            SharedPreferences preferences = ctx.getSharedPreferences(ACCOUNT_PREFS, 0);
            String oldAccountId = preferences.getString(ACCOUNT_ID, null);
            String newAccountId = creds.getAccountId();
            // A differing account id, including the first sign-in when the stored id is null,
            // clears the whole TransactionCache before the new values are written.
            if(!newAccountId.equals(oldAccountId)){
            	// clear the cache
            	TransactionCache.getInstance(ctx.getApplicationContext()).clearCache();
            } 
            Editor edit = preferences.edit();
            edit.putString(ACCOUNT_ID, creds.getAccountId());
            edit.putString(AUTH_TOKEN, creds.getAuthToken());
            edit.putString(USERNAME, username);
            edit.putString(PASSWORD, password);
            // commit writes synchronously, so the widgets notified next read the new values.
            edit.commit();
            ActivityUtils.notifyWidgets(ctx);
        }
    }

    /**
     * Checks to see if we have cached authorization credentials (and if it might be 
     * expired, tries to reauthenticate.)
     * 
     * @param ctx
     */
    public Credentials checkCredentials(Context ctx) {
        // Returns null when the token or the account id is missing. An expired token on a
        // connected device triggers a new login with the stored username and password, and a
        // failed login gives null. An expired token while offline still returns the cached
        // credentials.
        Credentials creds = null;
        SharedPreferences sp = ctx.getSharedPreferences(ACCOUNT_PREFS, 0);
        String accountId = sp.getString(ACCOUNT_ID, null);
        String cachedAuthToken = sp.getString(AUTH_TOKEN, null);
        if (cachedAuthToken != null && accountId != null) {
            if (tokenExpired(cachedAuthToken) && IOUtils.isConnected(ctx)) {
                // Try reauthenticating
                String username = sp.getString(USERNAME, null);
                String password = sp.getString(PASSWORD, null);
                try {
                    creds = authenticate(ctx, username, password);
                } catch (IOException e) {
                }
            } else {
                creds = new Credentials(accountId, cachedAuthToken);
            }
        }
        return creds;
    }

	/**
	 * Like checkCredentials but ignores expiry: whenever the device is connected it logs in again
	 * with the stored username and password. Offline, it returns the cached pair.
	 */
	public Credentials reAuthenticate(Context ctx){
		Credentials creds = null;
        SharedPreferences sp = ctx.getSharedPreferences(ACCOUNT_PREFS, 0);
        String accountId = sp.getString(ACCOUNT_ID, null);
        String cachedAuthToken = sp.getString(AUTH_TOKEN, null);
        if (cachedAuthToken != null && accountId != null) {
            if (IOUtils.isConnected(ctx)) {
                // Try reauthenticating
                String username = sp.getString(USERNAME, null);
                String password = sp.getString(PASSWORD, null);
                try {
                    creds = authenticate(ctx, username, password);
                } catch (IOException e) {
                }
            } else {
                creds = new Credentials(accountId, cachedAuthToken);
            }
        }
        return creds;
	}

    /**
     * Check an auth token to see if its expiration time has passed.
     * If it has (or it can't be parsed), we should reauth
     * 
     * @param authToken
     */
    private boolean tokenExpired(String authToken) {

        // The token is URL-decoded and split on '|', and the third field is the expiry. A null
        // token or an unparsable expiry counts as expired, so the method returns true.
        if (authToken != null) {
            String enc = URLDecoder.decode(authToken);
            String[] tokens = enc.split("\\|");
            String expiration = tokens[2];
            try {
                // The expiry text carries no zone, so "-0000" is appended to read it as UTC.
                Date expires = tokenDf.parse(expiration + "-0000");
                Date now = new Date();
                return expires.before(now);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return true;
    }

    public void performSignOut(Activity activity) {
        // Returns at once; the clearing runs on an AsyncTask, and the activity is finished when it
        // completes.
        new DestroyAuthenticationTask(activity).execute();
    }
    
    /**
	 * Destroys the credentials on the given context (from shared preferences). This does not 
	 * clear the TransactionCache.
	 */
    public void destroyCredentials(Context ctx) {
    	// The account id is left in place, so hasSignedIn and getAccountId still report the old
    	// account, and the next storeCredentials compares the new id against it.
    	Editor edit = ctx.getSharedPreferences(ACCOUNT_PREFS, 0).edit();
        edit.remove(AUTH_TOKEN);
        edit.remove(USERNAME);
        edit.remove(PASSWORD);
        edit.commit();
        CobrandProvider.getInstance(ctx).clearCachedCobrand();
    }
    
    /**
     * Sends a "deregister" update for this device's id only when notifications are on and a member
     * id is stored, and ignores network failure. The notification and pending-reminder ETag files
     * are cleared in every case, and the notification timer is reinitialized afterward.
     */
    private void destroyDeviceNotificationsRegistry(Context ctx) {
        boolean deviceNotificationsOn = PreferencesUtils.getBoolean(ctx,
                PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false);
        if (deviceNotificationsOn) {
            String memberId = PreferencesUtils.getString(ctx,
                    PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, null);
            if (memberId != null) {
                String deviceId = PreferencesUtils.getOrCreateAndGetDeviceId(ctx);
                try {
                    RestCaller.update(ctx,
                            DeviceNotificationSettingsProvider
                                    .createUpdateResourceState(deviceId, memberId,
                                            "deregister"));
                } catch (IOException e) {
                    // Do nothing
                }

            }
        }
        PreferencesUtils.clearPreferenceFile(ctx,
                PreferencesUtils.CoziPreferenceFile.DEVICE_NOTIFICATIONS);
        PreferencesUtils.clearPreferenceFile(
                ctx, PreferencesUtils.CoziPreferenceFile.PENDING_REMINDERS_ETAGS);
        CoziNotificationService.initTimer(ctx);
    }
	
	/**
	 * doInBackground runs off the UI thread because it may make a network call; onPostExecute runs
	 * on the UI thread.
	 */
	private class DestroyAuthenticationTask extends AsyncTask<Void, Void, Void> {

		
		private Activity mActivity = null;
		
		private DestroyAuthenticationTask(Activity context) {
			mActivity = context;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// clear the per-user preference files
			PreferencesUtils.clearPreferenceFile(mActivity, PreferencesUtils.CoziPreferenceFile.IUE);
			PreferencesUtils.clearPreferenceFile(mActivity, PreferencesUtils.CoziPreferenceFile.APP_RATINGS);
			PreferencesUtils.clearPreferenceFile(mActivity, PreferencesUtils.CoziPreferenceFile.MONTH_VIEW_UPSELL);
			PreferencesUtils.clearPreferenceFile(mActivity, PreferencesUtils.CoziPreferenceFile.BIRTHDAYS_UPSELL);
			PreferencesUtils.clearPreferenceFile(mActivity, PreferencesUtils.CoziPreferenceFile.COZI_GOLD);
			
			// The deregistration request is sent before the stored credentials are removed.
			destroyDeviceNotificationsRegistry(mActivity);
			destroyCredentials(mActivity);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Relaunches CoziAndroid with CLEAR_TOP, which removes activities above it in the
			// task, and marks the launch with EXTRA_SIGN_OUT_INTENT. Widgets are notified after
			// the caller finishes.
			Intent i = new Intent(mActivity, CoziAndroid.class);
			 i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 i.putExtra("EXTRA_SIGN_OUT_INTENT", true);
			 mActivity.startActivity(i);
			 mActivity.finish();
			ActivityUtils.notifyWidgets(mActivity);
		}
	}
	
	/**
	 * Immutable pair of account id and auth token, built either from a server response or from the
	 * stored preferences.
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

	/**
	 * True once any account id has been stored; because destroyCredentials keeps the id, this
	 * stays true after sign-out.
	 */
	public boolean hasSignedIn(Context context) {
    	SharedPreferences sp = context.getSharedPreferences(ACCOUNT_PREFS, 0);
		String oldAccountId = sp.getString(ACCOUNT_ID, null);
        return oldAccountId != null;
	}
	
}
