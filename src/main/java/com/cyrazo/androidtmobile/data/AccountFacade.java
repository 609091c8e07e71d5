/*
 * Handles the account lifecycle: signup, either queued through the transaction cache and a
 * background service or sent directly over REST, plus sign-in, token refresh and sign-out. All
 * sign-in state lives in the private "account_prefs" SharedPreferences file: account id, auth
 * token, username and password. storeCredentials writes that file, and destroyCredentials removes
 * everything in it except the account id. The readers (getAccountId, hasSignedIn,
 * checkCredentials, reAuthenticate) therefore see a signed-out user as still having an account id
 * but no token. Sign-out runs its preference and network cleanup on a background thread and then
 * returns to the main activity.
 */
package com.cyrazo.androidtmobile.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;

import com.cyrazo.androidtmobile.CoziAndroid;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.cache.ResourceState.ChangeType;
import com.cyrazo.androidtmobile.cache.ResourceState.CoziDataType;
import com.cyrazo.androidtmobile.cache.ResourceState.ErrorStatus;
import com.cyrazo.androidtmobile.cache.TransactionCache;
import com.cyrazo.androidtmobile.data.rest.ResponseStatus;
import com.cyrazo.androidtmobile.data.rest.RestCaller;
import com.cyrazo.androidtmobile.data.rest.RestResponse;
import com.cyrazo.androidtmobile.data.rest.RestUtils;
import com.cyrazo.androidtmobile.model.HouseholdSignup;
import com.cyrazo.androidtmobile.notificationservice.CoziNotificationService;
import com.cyrazo.androidtmobile.service.CoziRestService;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.IOUtils;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.PreferencesUtils;
import com.cyrazo.androidtmobile.util.PreferencesUtils.CoziPreference;
import com.cyrazo.androidtmobile.util.PreferencesUtils.CoziPreferenceFile;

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
    * Holds an account id and an auth token. After createAccount, the token is the "eguid" value
    * from the signup response.
    */
   public static class Credentials {
      private String mAccountId;
      private String mAuthToken;
      
      public Credentials(String accountId, String authToken){
         mAccountId = accountId;
         mAuthToken = authToken;
      }
      
      public String getAccountId(){
         return this.mAccountId;
      }

      public String getAuthToken(){
         return this.mAuthToken;
      }
   }
   
   private static final String LOG_TAG = "AccountFacade";
   private static final String ACCOUNT_PREFS = "account_prefs";
   private static final String ACCOUNT_ID = "accountId";
   private static final String EGUID = "eguid";
   private static final String AUTH_TOKEN = "authToken";
   private static final String USERNAME = "username";
   private static final String PASSWORD = "password";
   /**
    * Parses the expiry field that tokenExpired extracts from the auth token. The trailing Z reads
    * the numeric offset that tokenExpired appends.
    */
   private static final DateFormat tokenDf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ssZ");

   public AccountFacade(){
   }
   
   /**
    * Records the signup as a SIGN_UP UPDATE resource state keyed by the signup's id, then starts
    * CoziRestService with the DO_SIGNUP action. The cache write comes first, so the pending signup
    * is already stored when the service is asked to run. Failures recorded under SIGN_UP can later
    * be read with getSignupError.
    */
   public void createAccountAsynch(Context context, HouseholdSignup hsu ) {
      // save hsu to transaction cache
      ResourceState update = new ResourceState(hsu.getId());
      update.setChangeType(ChangeType.UPDATE);
      update.setDataType(CoziDataType.SIGN_UP);
      update.setJson(hsu.getJSONString());
      TransactionCache cache = TransactionCache.getInstance(context);
      cache.updateResource(update);
      
      // call async service to perform rest call
      Intent intent = new Intent();
      intent.setAction("com.cyrazo.androidtmobile.actions.DO_SIGNUP");
      intent.setClassName("com.cyrazo.androidtmobile", CoziRestService.class.getName());
      context.startService(intent);
   }
   
   /**
    * Returns null until a sign-in or signup has stored an account id. The value stays after
    * sign-out, because destroyCredentials does not remove ACCOUNT_ID.
    */
   public String getAccountId(Context context){
      String accountId = null;
      SharedPreferences sp = context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
      accountId = sp.getString(ACCOUNT_ID, null);
      return accountId;
   }
   
   /**
    * Returns only the first recorded SIGN_UP error, or null when the cache returns null or an
    * empty list.
    */
   public UpdateError getSignupError(Context context){
      // is there an error in transaction cache?
      TransactionCache cache = TransactionCache.getInstance(context);
      List<UpdateError> updateErrors = cache.getUpdateErrors(new CoziDataType[]{CoziDataType.SIGN_UP});
      UpdateError error = null;
      if (updateErrors != null && updateErrors.size() > 0){
         error = updateErrors.get(0);
      }
      return error;
   }
   
   public void clearSignup(Context context){
      TransactionCache cache = TransactionCache.getInstance(context);
      // delete all DataType=SIGN_UP resource states and update errors
      cache.deleteAll(CoziDataType.SIGN_UP);
   }

   /**
    * Sends the signup synchronously. Each of the four checked exceptions becomes a FAILED status
    * carrying the exception message, so none of them reach the caller.
    */
   public ResponseStatus createAccount(Context context, HouseholdSignup hsu ) {
      ResponseStatus responseStatus;
      try {
         RestResponse response = RestCaller.createAccount(context, hsu);
         responseStatus = RestUtils.processResponseStatus(response);
      } catch (JSONException e) {
         responseStatus = new ResponseStatus();
         responseStatus.setErrorStatus(ErrorStatus.FAILED);
         responseStatus.setErrorMessage(e.getMessage());
         LogUtils.d(context, LOG_TAG, e.getMessage(), e);
      } catch (IOException e) {
         responseStatus = new ResponseStatus();
         responseStatus.setErrorStatus(ErrorStatus.FAILED);
         responseStatus.setErrorMessage(e.getMessage());
         LogUtils.d(context, LOG_TAG, e.getMessage(), e);
      } catch (InvalidKeyException e) {
         responseStatus = new ResponseStatus();
         responseStatus.setErrorStatus(ErrorStatus.FAILED);
         responseStatus.setErrorMessage(e.getMessage());
         LogUtils.d(context, LOG_TAG, e.getMessage(), e);
      } catch (NoSuchAlgorithmException e) {
         responseStatus = new ResponseStatus();
         responseStatus.setErrorStatus(ErrorStatus.FAILED);
         responseStatus.setErrorMessage(e.getMessage());
         LogUtils.d(context, LOG_TAG, e.getMessage(), e);
      }
      // On success, householdData.id becomes the account id and eguid becomes the auth token, with
      // adult1's email as the username. A JSON error here is only logged: the caller still
      // receives SUCCESS even though nothing was stored.
      if (ErrorStatus.SUCCESS.equals(responseStatus.getErrorStatus())){
         try {
            JSONObject jo = new JSONObject(responseStatus.getRestResponse().getOutput());
            String eguid = jo.getString("eguid");
            JSONObject householdData = jo.getJSONObject("householdData");
            String accountId = householdData.getString("id");
            // store credentials in shared prefs
            Credentials creds = new Credentials(accountId, eguid);
            storeCredentials(context, creds, hsu.getAdult1Email(), hsu.getPassword());
         } catch (JSONException e){
            LogUtils.d(context, LOG_TAG, e.getMessage(), e);
         }
      }
      return responseStatus;
   }

   /**
    * A null username or password returns null without any network call. This is what happens when
    * checkCredentials refreshes after destroyCredentials has removed the stored username and
    * password. IOException from the REST call propagates to the caller.
    */
   public Credentials authenticate(Context context, String username, String password) throws IOException {
      if (username == null || password == null) {
         return null;
      }
      Credentials creds = RestCaller.authenticate(context, username, password);
      if (creds != null){
         storeCredentials(context, creds, username, password);
         return creds;
      } else {
         return null;
      }
   }

   /**
    * Null credentials are ignored. The transaction cache is cleared whenever the new account id
    * differs from the stored one, and that includes a first sign-in. For example, with a stored
    * null and a new "42", equals returns false, so the cache is cleared.
    */
   private void storeCredentials(Context context, Credentials creds, String username, String password) {
      if (creds != null) {
         SharedPreferences sp = context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
         String oldAccountId = sp.getString(ACCOUNT_ID, null);
         String newAccountId = creds.getAccountId();
         // if account has changed, delete transaction cache:
         if (!newAccountId.equals(oldAccountId)) {
            TransactionCache.getInstance(context.getApplicationContext()).clearCache();
         }
         Editor edit = sp.edit();
         edit.putString(ACCOUNT_ID, creds.getAccountId());
         edit.putString(AUTH_TOKEN, creds.getAuthToken());
         edit.putString(USERNAME, username);
         edit.putString(PASSWORD, password);
         // commit writes synchronously, so the new values are in the file before the widgets are
         // notified.
         edit.commit();
         ActivityUtils.notifyWidgets(context);
      }
   }

   /**
    * Returns the stored pair unless the token has expired and the device is online. In that case
    * it signs in again with the stored username and password, and returns null if that throws or
    * yields nothing. When offline, even an expired token is returned. Returns null when either the
    * id or the token is missing, for example after sign-out.
    */
   public Credentials checkCredentials(Context context) {
      Credentials creds = null;
      SharedPreferences sp = context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
      String accountId = sp.getString(ACCOUNT_ID, null);
      String authToken = sp.getString(AUTH_TOKEN, null);
      if (authToken != null && accountId != null) {
         if (tokenExpired(authToken) && IOUtils.isConnected(context)) {
            try {
               creds = authenticate(context, sp.getString(USERNAME, null), sp.getString(PASSWORD, null));
            } catch (IOException e) {
               // refresh failed; no credentials are returned
            }
         } else {
            // stored creds arent expired - or we're not online
            creds = new Credentials(accountId, authToken);
         }
      }
      return creds;
   }
   
   /**
    * Works like checkCredentials but ignores expiry: when online it always signs in again with the
    * stored username and password, and when offline it returns the stored pair.
    */
   public Credentials reAuthenticate(Context context){
      Credentials creds = null;
      SharedPreferences sp = context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
      String accountId = sp.getString(ACCOUNT_ID, null);
      String authToken = sp.getString(AUTH_TOKEN, null);
      if (authToken != null && accountId != null) {
         if (IOUtils.isConnected(context)) {
            try {
               creds = authenticate(context, sp.getString(USERNAME, null), sp.getString(PASSWORD, null));
            } catch (IOException e) {
               // refresh failed; no credentials are returned
            }
         } else {
            // not online
            creds = new Credentials(accountId, authToken);
         }
      }
      return creds;
   }

   /**
    * URL-decodes the token, splits it on '|', and treats the third field as the expiry time.
    * Appending "-0000" makes that time parse as UTC. The token counts as expired when that moment
    * is before now. A null token or an unparseable date is also reported as expired.
    */
   private boolean tokenExpired(String token) {
      if (token != null) {
         token = URLDecoder.decode(token);
         String[] splits = token.split("\\|");
         String dateString = splits[2];
         try {
            Date expDate = tokenDf.parse(dateString + "-0000");
            Date today = new Date();
            if (expDate.before(today)) {
               return true;
            }
            return false;
         } catch (ParseException e) {
            e.printStackTrace();
         }
      }
      // if nothing was parsed out, its kinda expired, technically
      return true;
   }
   
   /**
    * Starts the sign-out work on an AsyncTask. execute is meant to be called from the main thread.
    */
   public void performSignOut(Activity activity){
      new DestroyAuthenticationTask(activity).execute();
   }

   /**
    * Removes the token, username and password but keeps ACCOUNT_ID. As a result, hasSignedIn stays
    * true, and a later sign-in to the same account does not clear the transaction cache. Also
    * drops the cached cobrand.
    */
   public void destroyCredentials(Context context) {
      SharedPreferences sp = context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
      Editor edit = sp.edit();
      edit.remove(AUTH_TOKEN);
      edit.remove(USERNAME);
      edit.remove(PASSWORD);
      edit.commit();
      CobrandProvider.getInstance(context).clearCachedCobrand();
   }

   /**
    * Sends a "deregister" update only when device notifications are on and a member id is stored.
    * IOException from that call is ignored. Both notification preference files are cleared and the
    * notification timer is reset whether or not deregistration ran. This method makes a network
    * call, and here it is called from doInBackground.
    */
   private void destroyDeviceNotificationsRegistry(Context context) {
      // get registered member id
      boolean deviceNotificationsOn = PreferencesUtils.getBoolean(context,
            CoziPreference.DEVICE_NOTIFICATIONS_ON, false);
      if (deviceNotificationsOn) {
         String memberId = PreferencesUtils.getString(context, CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, null);
         if (memberId != null) {
            String deviceId = PreferencesUtils.getOrCreateAndGetDeviceId(context);
            try {
               ResourceState resourceState = DeviceNotificationSettingsProvider.createUpdateResourceState(deviceId,
                     memberId, "deregister");
               // fire off a dereg request
               RestCaller.update(context, resourceState);
            } catch (IOException e) {
               // no biggie
            }
         }
      }
      // in any case, clear prefs
      PreferencesUtils.clearPreferenceFile(context, CoziPreferenceFile.DEVICE_NOTIFICATIONS);
      PreferencesUtils.clearPreferenceFile(context, CoziPreferenceFile.PENDING_REMINDERS_ETAGS);
      // reset the notification timer
      CoziNotificationService.initTimer(context);
   }

   /**
    * True once any account id has been stored, including after sign-out, since destroyCredentials
    * keeps the id.
    */
   public boolean hasSignedIn(Context context) {
      SharedPreferences sp = context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
      String oldAccountId = sp.getString(ACCOUNT_ID, null);
      return oldAccountId != null ? true : false;
   }

   /**
    * doInBackground does the preference and network cleanup off the main thread. onPostExecute
    * then navigates on the main thread using the activity captured at construction.
    */
   private class DestroyAuthenticationTask extends AsyncTask<Void, Void, Void> {
      private Activity mActivity = null;
      
      private DestroyAuthenticationTask(Activity activity){
         mActivity = activity;
      }

      @Override
      protected Void doInBackground(Void... arg0) {
         // clear per-account preference files
         PreferencesUtils.clearPreferenceFile(mActivity, CoziPreferenceFile.IUE);
         PreferencesUtils.clearPreferenceFile(mActivity, CoziPreferenceFile.APP_RATINGS);
         PreferencesUtils.clearPreferenceFile(mActivity, CoziPreferenceFile.MONTH_VIEW_UPSELL);
         PreferencesUtils.clearPreferenceFile(mActivity, CoziPreferenceFile.BIRTHDAYS_UPSELL);
         PreferencesUtils.clearPreferenceFile(mActivity, CoziPreferenceFile.COZI_GOLD);
         destroyDeviceNotificationsRegistry(mActivity);
         // remove auth creds from storage
         destroyCredentials(mActivity);
         return null;
      }

      @Override
      protected void onPostExecute(Void result) {
         // CLEAR_TOP brings back an existing CoziAndroid instance, and the EXTRA_SIGN_OUT_INTENT
         // extra tells it the arrival follows a sign-out.
         Intent intent = new Intent(mActivity, CoziAndroid.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.putExtra("EXTRA_SIGN_OUT_INTENT", true);
         // return to the main activity
         mActivity.startActivity(intent);
         mActivity.finish();
         // Widgets are notified only after the credentials have been removed, so they read the
         // signed-out state.
         ActivityUtils.notifyWidgets(mActivity);
      }
   }
}
