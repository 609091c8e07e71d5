/*
 * Runs as an IntentService that turns each incoming action into REST calls, stores the results in
 * the shared TransactionCache and reports the outcome with broadcast intents. Every action except
 * signup first passes a credentials check and then pushes pending local changes through
 * processLocalUpdates, so the load that follows sees server state that already includes local
 * edits. Loads send a stored ETag, drop it when the matching cache entries are missing, and stop
 * without any change or broadcast on a 304 reply. Each network call is repeated once after a 401
 * has triggered re-authentication in checkForAuth. Calendar changes are sent as one batch, and the
 * returned calendar is written back day by day through updateCache.
 */
package com.cyrazo.androidtmobile.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.cache.ResourceState.ChangeType;
import com.cyrazo.androidtmobile.cache.ResourceState.CoziDataType;
import com.cyrazo.androidtmobile.cache.ResourceState.ErrorStatus;
import com.cyrazo.androidtmobile.cache.TransactionCache;
import com.cyrazo.androidtmobile.data.AccountFacade;
import com.cyrazo.androidtmobile.data.CalendarProvider;
import com.cyrazo.androidtmobile.data.CalendarProvider.SelectedCalendarAPI;
import com.cyrazo.androidtmobile.data.rest.ResponseStatus;
import com.cyrazo.androidtmobile.data.rest.RestCaller;
import com.cyrazo.androidtmobile.data.rest.RestResponse;
import com.cyrazo.androidtmobile.data.rest.RestUtils;
import com.cyrazo.androidtmobile.model.BirthdaysDay;
import com.cyrazo.androidtmobile.model.Calendar;
import com.cyrazo.androidtmobile.model.CalendarDay;
import com.cyrazo.androidtmobile.model.CalendarItem;
import com.cyrazo.androidtmobile.model.CarrierInformation;
import com.cyrazo.androidtmobile.model.ClientStatus;
import com.cyrazo.androidtmobile.model.Cobrand;
import com.cyrazo.androidtmobile.model.DeviceNotificationSettings;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.HouseholdSignup;
import com.cyrazo.androidtmobile.model.Journal;
import com.cyrazo.androidtmobile.model.JournalPost;
import com.cyrazo.androidtmobile.model.JournalSettings;
import com.cyrazo.androidtmobile.model.JsonUtils;
import com.cyrazo.androidtmobile.model.ListInfo;
import com.cyrazo.androidtmobile.model.ListModel;
import com.cyrazo.androidtmobile.model.Model;
import com.cyrazo.androidtmobile.model.PendingReminders;
import com.cyrazo.androidtmobile.model.PhoneSettings;
import com.cyrazo.androidtmobile.model.ShoppingList;
import com.cyrazo.androidtmobile.model.Subscription;
import com.cyrazo.androidtmobile.model.SubscriptionOffering;
import com.cyrazo.androidtmobile.model.ToDoList;
import com.cyrazo.androidtmobile.util.AlertUtils;
import com.cyrazo.androidtmobile.util.DateUtils;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.PreferencesUtils;
import com.cyrazo.androidtmobile.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This service is the switch to perform the appropriate REST call based on the
 * supplied action in the intent.
 */
public class CoziRestService extends IntentService {
	
	// List of supported actions
	public static final String ACTION_UPDATE_TODO_LISTS = "com.cyrazo.androidtmobile.actions.UPDATE_TODO_LISTS";
	/**
	 * The action strings choose a branch in onHandleIntent, except ACTION_STARTED and
	 * ACTION_STOPPED, which the service itself broadcasts around each intent it handles.
	 */
	public static final String ACTION_UPDATE_SHOPPING_LISTS = "com.cyrazo.androidtmobile.actions.UPDATE_SHOPPING_LISTS";
	public static final String ACTION_UPDATE_CALENDAR = "com.cyrazo.androidtmobile.actions.UPDATE_CALENDAR";
	public static final String ACTION_UPDATE_CALENDAR_BIRTHDAYS = "com.cyrazo.androidtmobile.actions.UPDATE_CALENDAR_BIRTHDAYS";
	public static final String ACTION_PROCESS_LOCAL_CHANGES = "com.cyrazo.androidtmobile.actions.PROCESS_LOCAL_CHANGES";
	public static final String ACTION_PROCESS_LOCAL_BIRTHDAYS_CHANGES = "com.cyrazo.androidtmobile.actions.PROCESS_LOCAL_BIRTHDAYS_CHANGES";
	public static final String ACTION_STARTED = "com.cyrazo.androidtmobile.actions.SERVICE_STARTED";
	public static final String ACTION_STOPPED = "com.cyrazo.androidtmobile.actions.SERVICE_STOPPED";
	public static final String ACTION_UPDATE_PENDING_REMINDERS = "com.cyrazo.androidtmobile.actions.UPDATE_PENDING_REMINDERS";
	public static final String ACTION_UPDATE_JOURNAL = "com.cyrazo.androidtmobile.actions.UPDATE_JOURNAL";
	public static final String ACTION_UPDATE_JOURNAL_SETTINGS = "com.cyrazo.androidtmobile.actions.UPDATE_JOURNAL_SETTINGS";	
	public static final String ACTION_UPDATE_HOUSEHOLD = "com.cyrazo.androidtmobile.actions.UPDATE_HOUSEHOLD";	
	public static final String ACTION_UPDATE_CLIENT_STATUS = "com.cyrazo.androidtmobile.actions.UPDATE_CLIENT_STATUS";
	public static final String ACTION_UPDATE_SUBSCRIPTION = "com.cyrazo.androidtmobile.actions.UPDATE_SUBSCRIPTION";
	public static final String ACTION_UPDATE_SUBSCRIPTION_OFFERING = "com.cyrazo.androidtmobile.actions.UPDATE_SUBSCRIPTION_OFFERING";
	public static final String ACTION_UPDATE_COBRAND = "com.cyrazo.androidtmobile.actions.UPDATE_COBRAND_STATUS";	
	public static final String ACTION_UPDATE_CARRIER_INFORMATION = "com.cyrazo.androidtmobile.actions.UPDATE_CARRIER_INFORMATION";
	public static final String ACTION_UPDATE_PHONE_SETTINGS = "com.cyrazo.androidtmobile.actions.UPDATE_PHONE_SETTINGS";
	public static final String ACTION_UPDATE_DEVICE_NOTIFICATION_SETTINGS = "com.cyrazo.androidtmobile.actions.UPDATE_DEVICE_NOTIFICATION_SETTINGS";	
	public static final String ACTION_DO_SIGNUP = "com.cyrazo.androidtmobile.actions.DO_SIGNUP";
	public static final String ACTION_RESEND_PHONE_ACTIVATION = "com.cyrazo.androidtmobile.actions.RESEND_PHONE_ACTIVATION";
	public static final String ACTION_UPLOAD_PHOTO = "com.cyrazo.androidtmobile.actions.UPLOAD_PHOTO";
	public static final String ACTION_UPDATE_COBRAND_IMAGES = "com.cyrazo.androidtmobile.actions.UPDATE_COBRAND_IMAGES";
	public static final String ACTION_UPDATE_MESSAGES = "com.cyrazo.androidtmobile.actions.ACTION_UPDATE_MESSAGES";
	
	//intent extra keys
	public static final String KEY_DATA_TYPE = "dataType";
	/**
	 * Extras read by onHandleIntent: KEY_CALENDAR_DATE is a long taken as epoch milliseconds, the
	 * two journal keys are ints where -1 means absent, and KEY_IMAGE_URLS is a string array
	 * downloaded one URL at a time under the cobrand id prefix.
	 */
	public static final String KEY_CALENDAR_DATE = "calDate";
	public static final String KEY_JOURNAL_OFFSET = "journalOffset";
	public static final String KEY_JOURNAL_COUNT = "journalCount";
	public static final String KEY_TRIM_CACHE = "trimCache";
	public static final String KEY_SIGNUP_DATA = "signUpKey";
	public static final String KEY_PHONE_NUMBER_KEY = "phoneNumberKey";
	public static final String KEY_PHOTO_FILE_PATH = "photoFilePath";
	public static final String KEY_COBRAND_KEY = "cobrandKey";
	public static final String KEY_IMAGE_URLS = "imageUrls";
	
	
	//Broadcast messages
	public static final String ACTION_TODO_LISTS_UPDATED = "com.cyrazo.androidtmobile.actions.TODO_LISTS_UPDATED";
	public static final String ACTION_SHOPPING_LISTS_UPDATED = "com.cyrazo.androidtmobile.actions.SHOPPING_LISTS_UPDATED";
	public static final String ACTION_TODO_LIST_ITEM_UPDATED = "com.cyrazo.androidtmobile.actions.TODO_LIST_ITEM_UPDATED";
	public static final String ACTION_SHOPPING_LIST_ITEM_UPDATED = "com.cyrazo.androidtmobile.actions.SHOPPING_LIST_ITEM_UPDATED";
	public static final String ACTION_UPDATE_ERROR = "com.cyrazo.androidtmobile.actions.UPDATE_ERROR";
	public static final String ACTION_APPOINTMENTS_UPDATED = "com.cyrazo.androidtmobile.actions.APPOINTMENT_UPDATED";
	public static final String ACTION_LOAD_ERROR = "com.cyrazo.androidtmobile.actions.LOAD_ERROR";
	public static final String ACTION_MESSAGES_UPDATED = "com.cyrazo.androidtmobile.actions.MESSAGES_UPDATED";
	public static final String ACTION_PENDING_REMINDERS_UPDATED = "com.cyrazo.androidtmobile.actions.PENDING_REMINDERS_UPDATED";
	public static final String ACTION_JOURNAL_UPDATED = "com.cyrazo.androidtmobile.actions.JOURNAL_UPDATED";
	public static final String ACTION_JOURNAL_SETTINGS_UPDATED = "com.cyrazo.androidtmobile.actions.JOURNAL_SETTINGS_UPDATED";	
	public static final String ACTION_HOUSEHOLD_UPDATED = "com.cyrazo.androidtmobile.actions.HOUSEHOLD_UPDATED";	
	public static final String ACTION_CLIENT_STATUS_UPDATED = "com.cyrazo.androidtmobile.actions.CLIENT_STATUS_UPDATED";
	public static final String ACTION_SUBSCRIPTION_UPDATED = "com.cyrazo.androidtmobile.actions.SUBSCRIPTION_UPDATED";
	public static final String ACTION_SUBSCRIPTION_OFFERING_UPDATED = "com.cyrazo.androidtmobile.actions.SUBSCRIPTION_OFFERING_UPDATED";
	public static final String ACTION_COBRAND_UPDATED = "com.cyrazo.androidtmobile.actions.COBRAND_UPDATED";	
	public static final String ACTION_CARRIER_INFORMATION_UPDATED = "com.cyrazo.androidtmobile.actions.CARRIER_INFORMATION_UPDATED";
	public static final String ACTION_PHONE_SETTINGS_UPDATED = "com.cyrazo.androidtmobile.actions.PHONE_SETTINGS_UPDATED";
	public static final String ACTION_DEVICE_NOTIFICATION_SETTINGS_UPDATED = "com.cyrazo.androidtmobile.actions.DEVICE_NOTIFICATION_SETTINGS_UPDATED";
	public static final String ACTION_SIGNUP_COMPLETED = "com.cyrazo.androidtmobile.actions.SIGNUP_COMPLETED";
	public static final String ACTION_PHOTO_UPLOADED = "com.cyrazo.androidtmobile.actions.PHOTO_UPLOADED";
	public static final String ACTION_PHOTO_UPLOAD_ERROR = "com.cyrazo.androidtmobile.actions.PHOTO_UPLOAD_ERROR";

	
	/**
	 * Extras written onto outgoing broadcasts: the ids whose cached state changed after a list
	 * load, and the server JSON, file path and HTTP status after a photo upload or a load error.
	 */
	public static final String KEY_UPDATED_IDS = "updatedIds";
	public static final String KEY_PHOTO_JSON = "photoJson";
	public static final String KEY_STATUS_CODE = "statusCode";
	
	
	/**
	 * Constant for storing and retrieving the etag values from the
	 * SharedPreferences.
	 */
	public static final String FIELD_ETAG = "etag";
	/**
	 * Preference key for the journal version seen on the last trimmed first-page load; loadJournal
	 * compares the returned version with it to decide whether cached posts must be cleared.
	 */
	private static final String FIELD_VERSION = "version";
	
	/**
	 * Log tag shared by the load and update paths; downloadImage also uses its own local tag for
	 * the non-200 warning.
	 */
	private static final String LOG = "data";

	/**
	 * Each retry loop runs while retryCount <= RETRY_TIMES and counts up only after a 401, so with
	 * 1 a call is made at most twice: retryCount 0 on the first try, 1 on the second, and a second
	 * 401 ends the loop at 2.
	 */
	private static final int RETRY_TIMES = 1;

	/**
	 * These patterns build the month ETag key, the per-day pending-reminder key and calendar-day
	 * cache ids; DAY_MONTH_ONLY_FORMAT leaves out the year, so birthday days are keyed by month
	 * and day alone.
	 */
	private static final DateFormat MONTH_DATE_FORMAT = new SimpleDateFormat("yyyy-MM");
	private static final DateFormat DAY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private static final DateFormat DAY_MONTH_ONLY_FORMAT = new SimpleDateFormat("MM dd");
	
	/**
	 * Default constructor
	 */
	public CoziRestService() {
		// The name given to IntentService labels its worker thread, on which onHandleIntent
		// receives queued intents one at a time.
		super(CoziRestService.class.getName());
		
	}
	
	/**
	 * Helper method to generate and broadcast the appropriate intents
	 * @param action
	 */
	protected void sendIntent(String action) {
		// The broadcast carries only the action and no extras, so receivers treat it as a plain
		// signal, like the start and stop markers from onHandleIntent.
		Intent bIntent = new Intent();
		bIntent.setAction(action);
		sendBroadcast(bIntent);
	}
	
	
	/**
	 * Handles one intent. It broadcasts ACTION_STARTED, then runs signup directly or, when
	 * checkCredentials returns non-null, pushes local changes and runs the load the action names.
	 * The finally block sends ACTION_STOPPED even when a branch throws, so listeners can pair the
	 * two broadcasts. If the credentials check returns null, neither the local push nor any load
	 * runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			sendIntent(CoziRestService.ACTION_STARTED);

			String action = intent.getAction();
			
			// do signup is a special case where credentials are not checked first
			if (ACTION_DO_SIGNUP.equals(action)) {

				doSignUp();
				
			} else {
				AccountFacade af = new AccountFacade();
				if (af.checkCredentials(this) != null) {
					// The two birthday actions push local changes with BIRTHDAYS_API, so
					// processAppointmentUpdates rebuilds the birthdays range rather than a month;
					// every other action uses ALL_ITEMS_API.
					CalendarProvider.SelectedCalendarAPI api = CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API;
					if (ACTION_PROCESS_LOCAL_BIRTHDAYS_CHANGES.equals(action) || ACTION_UPDATE_CALENDAR_BIRTHDAYS.equals(action)) {
						api = CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API;
					}
					// Runs ahead of every load branch, and it is the only work done for the two
					// process-local-changes actions, whose branch below is empty.
					processLocalUpdates(api);
					
					if (ACTION_PROCESS_LOCAL_CHANGES.equals(action) || ACTION_PROCESS_LOCAL_BIRTHDAYS_CHANGES.equals(action)) {
						// do nothing.
						
					} else if (ACTION_UPDATE_TODO_LISTS.equals(action)) {
						
						loadLists(CoziDataType.TODO_LIST);
						
					} else if (ACTION_UPDATE_SHOPPING_LISTS.equals(action)) {
						
						loadLists(CoziDataType.SHOPPING_LIST);
						
					} else if (ACTION_UPDATE_CALENDAR.equals(action)) {

						// -1 is the default for a missing date extra and skips the calendar load;
						// any other value becomes the Date of the month or year to fetch.
						long time = intent.getExtras().getLong(KEY_CALENDAR_DATE, -1);
						if (time != -1) {
							Date d = new Date(time);
							loadCalendarMonth(d);
						}
					} else if (ACTION_UPDATE_CALENDAR_BIRTHDAYS.equals(action)) {

						long time = intent.getExtras().getLong(KEY_CALENDAR_DATE, -1);
						if (time != -1) {
							Date d = new Date(time);
							loadCalendarBirthdays(d);
						}
					} else if (ACTION_UPDATE_PENDING_REMINDERS.equals(action)) {

						loadPendingReminders();
						
					} else if (ACTION_UPDATE_JOURNAL.equals(action)) {
						
						// Both journal extras default to -1, so a missing offset or count fails
						// the check below and no request is sent; trimCache defaults to false when
						// absent.
						int msgOffset = intent.getExtras().getInt(KEY_JOURNAL_OFFSET,-1);
						int msgCount = intent.getExtras().getInt(KEY_JOURNAL_COUNT, -1);
						boolean trimCache = intent.getExtras().getBoolean(KEY_TRIM_CACHE);
						
						if (msgOffset >= 0 && msgCount > 0) {
							loadJournal(msgOffset, msgCount, trimCache);
						}

					} else if (ACTION_UPDATE_JOURNAL_SETTINGS.equals(action)) {
						
						loadJournalSettings();

					} else if (ACTION_UPDATE_HOUSEHOLD.equals(action)) {
						
						loadHousehold();
						
					} else if (ACTION_UPDATE_CLIENT_STATUS.equals(action)) {
						
						loadClientStatus();
						
					} else if (ACTION_UPDATE_SUBSCRIPTION.equals(action)) {
						
						loadSubscription();
					} else if (ACTION_UPDATE_SUBSCRIPTION_OFFERING.equals(action)) {
						
						loadSubscriptionOffering();
						
					} else if (ACTION_UPDATE_COBRAND.equals(action)) {
						
						String cobrandId = intent.getStringExtra(KEY_COBRAND_KEY);
						loadCobrand(cobrandId);
						
					} else if (ACTION_UPDATE_CARRIER_INFORMATION.equals(action)) {
						
						loadCarrierInformation();
						
					} else if (ACTION_UPDATE_PHONE_SETTINGS.equals(action)) {
						
						loadPhoneSettings();
						
					} else if (ACTION_UPDATE_DEVICE_NOTIFICATION_SETTINGS.equals(action)) {
						
						loadDeviceNotificationSettings();
												
					} else if (ACTION_RESEND_PHONE_ACTIVATION.equals(action)) {
						
						String phoneNumberKey = intent.getExtras().getString(KEY_PHONE_NUMBER_KEY);
						resendPhoneActivation(phoneNumberKey);
						
					} else if (ACTION_UPLOAD_PHOTO.equals(action)) {
						
						String filePath = intent.getExtras().getString(KEY_PHOTO_FILE_PATH);
						uploadPhoto(filePath);
					} else if (ACTION_UPDATE_COBRAND_IMAGES.equals(action)) {
						// A null or empty URL array skips the downloads, and
						// ACTION_COBRAND_UPDATED is sent afterwards in every case, because
						// downloadImage only logs its failures and never throws them.
						String cobrandId = intent.getStringExtra(KEY_COBRAND_KEY);
						String[] urls = intent.getStringArrayExtra(KEY_IMAGE_URLS);
						if (urls != null && urls.length > 0) {
							for (int i=0; i < urls.length; i++) {
								downloadImage(urls[i], cobrandId);
							}
						}
						Intent bIntent = new Intent();
						bIntent.setAction(ACTION_COBRAND_UPDATED);
						sendBroadcast(bIntent);
						
					} 
				} 
			}
		} finally {
			sendIntent(CoziRestService.ACTION_STOPPED);

		}
	}
	
	/**
	 * Signup skips the credentials check: it reads the pending "householdSignup" resource from the
	 * cache, sends it through AccountFacade.createAccount, records the outcome with
	 * serverUpdateComplete and then calls deleteIfNoLocalChanges on it. When no such resource is
	 * cached, no request is made and no broadcast follows.
	 */
	private void doSignUp() {
		
		TransactionCache cache = TransactionCache.getInstance(getApplicationContext());
		ResourceState resource = cache.getResource("householdSignup");
		
		if (resource != null) {
			HouseholdSignup hs = new HouseholdSignup(resource.getJson());
			AccountFacade af = new AccountFacade();
			ResponseStatus rs = af.createAccount(this, hs);
			cache.serverUpdateComplete(resource, rs.getStatusCode(), rs.getErrorStatus(), rs.getErrorMessage());
			cache.deleteIfNoLocalChanges(resource.getId(), false);
			
			sendIntent(CoziDataType.SIGN_UP.getBroadcastAction());
		}
	}

	
	/**
	 * Uploads the photo at fileName with the one-retry-after-401 loop; an IOException becomes
	 * status 599 with ErrorStatus.RETRY. The outcome is cached as a PHOTO resource keyed by the
	 * file path, holding either the server JSON or the recorded error.
	 */
	private void uploadPhoto(String fileName) {
		ResponseStatus rs = new ResponseStatus();
		boolean tryAgain = true;
		int retryCount = 0;
		while(tryAgain && retryCount <= RETRY_TIMES) {
			tryAgain = false;
			try {
				RestResponse rr = RestCaller.uploadPhoto(this, fileName);
				rs = RestUtils.processResponseStatus(rr);				
				if (checkForAuth(rs, this)) {
					tryAgain = true; // reauthenticated, need to try again with a new token
					retryCount++;
				}
			} catch (IOException e) {
				LogUtils.d(this, LOG, "Photo upload failed, status: " + rs.getStatusCode(), e);
				rs.setErrorStatus(ErrorStatus.RETRY);
				rs.setErrorMessage(e.getMessage());
				rs.setStatusCode(599);
			}
			
		}
		TransactionCache cache = TransactionCache.getInstance(this);
		ResourceState r = new ResourceState(fileName);
		r.setDataType(CoziDataType.PHOTO);
		r.setChangeType(ChangeType.NONE);
		// On success the server JSON is cached and broadcast together with the path and status
		// code. Otherwise the resource is stamped with the current time as its last local change
		// before serverUpdateComplete records the error, and ACTION_PHOTO_UPLOAD_ERROR carries
		// only the status code.
		if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
			String json = rs.getRestResponse().getOutput();
			r.setJson(json);
			cache.updateResource(r);
			Intent intent = new Intent();
			intent.setAction(ACTION_PHOTO_UPLOADED);
			intent.putExtra(KEY_PHOTO_JSON, json);
			intent.putExtra(KEY_PHOTO_FILE_PATH, fileName);
			intent.putExtra(KEY_STATUS_CODE, rs.getStatusCode());
			sendBroadcast(intent);
		} else {
			r.setTimeLastLocalChange(System.currentTimeMillis());
			cache.serverUpdateComplete(r, rs.getStatusCode(), rs.getErrorStatus(), rs.getErrorMessage());
			Intent intent = new Intent();
			intent.setAction(ACTION_PHOTO_UPLOAD_ERROR);
			intent.putExtra(KEY_STATUS_CODE, rs.getStatusCode());
			sendBroadcast(intent);
		}
	}

	/**
	 * Asks the server to resend the activation for the given phone number key with the same retry
	 * loop as the other calls; an IOException is turned into status 599 with ErrorStatus.RETRY.
	 */
	private void resendPhoneActivation(String phoneNumberKey) {

		ResponseStatus rs = new ResponseStatus();
		boolean tryAgain = true;
		int retryCount = 0;
		while(tryAgain && retryCount <= RETRY_TIMES) {
			tryAgain = false;
			try {
				RestResponse rr = RestCaller.resendActivation(this, phoneNumberKey);
				rs = RestUtils.processResponseStatus(rr);				
				if (checkForAuth(rs, this)) {
					tryAgain = true; // reauthenticated, need to try again with a new token
					retryCount++;
				}
			} catch (IOException e) {
				rs.setErrorStatus(ErrorStatus.RETRY);
				rs.setErrorMessage(e.getMessage());
				rs.setStatusCode(599);
			}
			
		}
	}

	/**
	 * Helper method to send broadcast in the case of a load error
	 * @param dataType
	 * @param rs
	 */
	private void broadcastLoadError(ResourceState.CoziDataType dataType, ResponseStatus rs) {
		Intent intent = new Intent();
		intent.setAction(ACTION_LOAD_ERROR);
		// The data type is sent as its enum name and the status as an int, so a receiver can match
		// the failure to its own load; in this class 599 marks an IOException on the request.
		intent.putExtra(KEY_DATA_TYPE, dataType.toString());
		intent.putExtra(KEY_STATUS_CODE, rs.getStatusCode());
		
		sendBroadcast(intent);

	}
	
	/**
	 * Each wrapper below pairs a data type with its broadcast action and model class for loadData;
	 * only loadCobrand passes a resource id, which loadData hands to RestCaller.getCobrand.
	 */
	private void loadSubscription() {

		loadData(CoziDataType.SUBSCRIPTION, ACTION_SUBSCRIPTION_UPDATED, Subscription.class, null);
	}
	
	private void loadSubscriptionOffering() {

		loadData(CoziDataType.SUBSCRIPTION_OFFERING, ACTION_SUBSCRIPTION_OFFERING_UPDATED, SubscriptionOffering.class, null);
	}
	
	private void loadClientStatus() {

		loadData(CoziDataType.CLIENT_STATUS, ACTION_CLIENT_STATUS_UPDATED, ClientStatus.class, null);
	}
	
	private void loadCobrand(String cobrandId) {
		
		loadData(CoziDataType.COBRAND, ACTION_COBRAND_UPDATED, Cobrand.class, cobrandId);
	}

	private void loadCarrierInformation() {
		
		loadData(CoziDataType.CARRIER_INFORMATION, ACTION_CARRIER_INFORMATION_UPDATED, CarrierInformation.class, null);
	}	
	
	private void loadPhoneSettings() {

		loadData(CoziDataType.PHONE_SETTINGS, ACTION_PHONE_SETTINGS_UPDATED, PhoneSettings.class, null); 	
	}	
	
	private void loadHousehold() {
		
		loadData(CoziDataType.HOUSEHOLD, ACTION_HOUSEHOLD_UPDATED, Household.class, null);
	}
	
	private void loadJournalSettings() {

		loadData(CoziDataType.JOURNAL_SETTINGS, ACTION_JOURNAL_SETTINGS_UPDATED, JournalSettings.class, null);
	}
	
	private void loadDeviceNotificationSettings() {
		
		loadData(CoziDataType.DEVICE_NOTIFICATION_SETTINGS, ACTION_DEVICE_NOTIFICATION_SETTINGS_UPDATED, DeviceNotificationSettings.class, null);
	}
	
	/**
	 * Checks for 401 status code. If it is found, then perform a re-authentication.
	 * @param rs
	 * @param context
	 * @return true if re-authentication was performed, false otherwise
	 */
	private boolean checkForAuth(ResponseStatus rs, Context context) {

		boolean reauthenticated = false; 
		if (rs.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			AccountFacade af = new AccountFacade();
			af.reAuthenticate(this);
			reauthenticated = true;
		}
		return reauthenticated;
	}
	
	/**
	 * Generic method to perform a load. All services that use a single model as the root object
	 * should use this method
	 * @param dataType
	 * @param broadcastAction
	 * @param modelClass
	 * @param resourceId
	 */
	private void loadData(CoziDataType dataType, String broadcastAction, Class<? extends Model> modelClass, String resourceId) {
		
		SharedPreferences sp = getSharedPreferences(modelClass.getName(), Context.MODE_PRIVATE);
		String eTag = sp.getString(FIELD_ETAG, null);
		TransactionCache cache = TransactionCache.getInstance(this);
		List<String> ids = cache.getAllResourceIds(dataType);
		if (ids == null || ids.size() == 0) {
			eTag = null;
		}
		ResponseStatus rs = new ResponseStatus();
		boolean tryAgain = true;
		int retryCount = 0;
		while(tryAgain && retryCount <= RETRY_TIMES) {
			tryAgain = false;
			try {
				RestResponse rr;
				// Client status and cobrand are requested without the ETag; every other type
				// passes it to RestCaller.getData.
				if (CoziDataType.CLIENT_STATUS.equals(dataType)) {
					rr = RestCaller.getClientStatus(this);
				} else if (CoziDataType.COBRAND.equals(dataType)) {
					rr = RestCaller.getCobrand(this, resourceId);
				} else {
					rr = RestCaller.getData(this, dataType, eTag);
				}
				
				rs = RestUtils.processResponseStatus(rr);				
				if (checkForAuth(rs, this)) {
					tryAgain = true; // reauthenticated, need to try again with a new token
					retryCount++;
				}
			} catch (IOException e) {
				LogUtils.d(this, LOG, "Problem retrieving " + dataType.toString(), e);
				rs.setErrorStatus(ErrorStatus.RETRY);
				rs.setErrorMessage(e.getMessage());
				rs.setStatusCode(599);
			} catch (JSONException e) {
				LogUtils.d(this, LOG, "Problem retrieving " + dataType.toString(), e);
				rs.setErrorStatus(ErrorStatus.FAILED);
				rs.setErrorMessage(e.getMessage());
				
			}	
			
		}
		
		// On 304 the cache, the stored ETag and the loaded flag are left unchanged and no
		// broadcast is sent, so listeners hear nothing about an unchanged resource.
		if (rs.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
			//not modified, nothing to do.
			return;
		}
		
		Model model = null;
		if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
			// A 204 reply deletes every cached entry of this type; any other success is parsed
			// into modelClass and cached under the model's own id with ChangeType.NONE, replacing
			// what was there.
			if (rs.getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT) {
				cache.deleteAll(dataType);
			} else {
				model = JsonUtils.jsonStringToModel(this, rs.getRestResponse().getOutput(), modelClass, true);
				ResourceState r = new ResourceState(model.getId());
				r.setDataType(dataType);
				r.setJson(rs.getRestResponse().getOutput());
				r.setChangeType(ChangeType.NONE);
				cache.updateResource(r);
			}
			// The ETag is saved only when the reply carries one, so a reply without it keeps the
			// previously stored value.
			eTag = rs.getRestResponse().getETag();
			if (eTag != null) {
				SharedPreferences.Editor edit = getSharedPreferences(modelClass.getName(), Context.MODE_PRIVATE).edit();
				edit.putString(FIELD_ETAG, eTag);
				edit.commit();
			}
			
			cache.setHasLoadedData(dataType, true);
			
			Intent intent = new Intent();
			intent.setAction(broadcastAction);
			sendBroadcast(intent);
			
			// The subscription notice is shown only when the cache has a purchase pending, the
			// returned subscription is not pending confirmation and its status equals "active";
			// after a 204 the model is null and the check is skipped.
			if (dataType == CoziDataType.SUBSCRIPTION && model != null && cache.isPurchasePending() && !((Subscription) model).getStatusPendingConfirmation() &&
					((Subscription) model).getStatus().equals("active")) {
				AlertUtils.showSubscriptionSuccessNofication(getApplicationContext(), cache, ((Subscription) model).getProduct());
			}
		} else {
			broadcastLoadError(dataType, rs);
		}
	}
	
	/**
	 * Performs a load of the shopping lists or the todo lists
	 * @param listType
	 */
	private void loadLists(CoziDataType listType) {
		
		List<ListModel<?>> lists = null;

		Class<? extends ListModel<?>> listTypeClass = ToDoList.class;
		String action = ACTION_TODO_LISTS_UPDATED;
		if (listType.equals(CoziDataType.SHOPPING_LIST)) {
			listTypeClass = ShoppingList.class;
			action = ACTION_SHOPPING_LISTS_UPDATED;
		}
		
		SharedPreferences sp = getSharedPreferences(listTypeClass.getName(), Context.MODE_PRIVATE);
		String eTag = sp.getString(FIELD_ETAG, null);
		TransactionCache cache = TransactionCache.getInstance(this);
		List<String> listIds = cache.getAllResourceIds(listType);
		if (listIds == null || listIds.size() == 0) {
			eTag = null;
		}

		ResponseStatus rs = new ResponseStatus();
		boolean tryAgain = true;
		int retryCount = 0;
		while(tryAgain && retryCount <= RETRY_TIMES) {
			tryAgain = false;
			try {
				RestResponse rr = RestCaller.getData(this, listType, eTag);
				rs = RestUtils.processResponseStatus(rr);				
				if (checkForAuth(rs, this)) {
					tryAgain = true; // reauthenticated, need to try again with a new token
					retryCount++;
				}
				
			} catch (IOException e) {
				LogUtils.d(this, LOG, "Problem retrieving lists", e);
				rs.setErrorStatus(ErrorStatus.RETRY);
				rs.setErrorMessage(e.getMessage());
				rs.setStatusCode(599);
			}
			
		}
		
		if (rs.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
			//not modified, nothing to do.
			return;
		}
		
		if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
			
			try {
				// A parse failure is turned into status 400 with FAILED, so the check below takes
				// the error path and broadcasts a load error rather than touching the cache.
				JSONArray jsonArray = new JSONArray(rs.getRestResponse().getOutput());
				lists = JsonUtils.jsonToModel(jsonArray, listTypeClass);
				eTag = rs.getRestResponse().getETag();
				
			} catch (JSONException e) {
				LogUtils.log(this, LOG, "Problem parsing returned lists json", e);
				rs.setErrorStatus(ErrorStatus.FAILED);
				rs.setErrorMessage(e.getMessage());
				rs.setStatusCode(400);
			}
		}
		
		if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
			//see if any items need to be deleted.
			if (lists != null && lists.size() > 0) {
				for(Model m : lists) {
					listIds.remove(m.getId());
				}
			}
			
			if (eTag != null) {
				SharedPreferences.Editor edit = getSharedPreferences(listTypeClass.getName(), Context.MODE_PRIVATE).edit();
				edit.putString(FIELD_ETAG, eTag);
				edit.commit();
			}
			
			if (listIds.size() > 0) {
				for (String id : listIds) {
					cache.deleteIfNoLocalChanges(id, true);
				}
			}

			// cacheLists runs after the deletions and returns only the list ids for which
			// updateIfNoLocalChanges reported a write; items changed inside a list do not add to
			// it.
			List<String> updatedIds = cacheLists(lists, listType);
			
			Intent intent = new Intent();
			intent.setAction(action);
			if (updatedIds != null && updatedIds.size() > 0) {
				intent.putExtra(KEY_UPDATED_IDS, updatedIds.toArray(new String[updatedIds.size()]));
			}
			sendBroadcast(intent);
			
		} else {
			broadcastLoadError(listType, rs);
		}
	}


	/**
	 * Writes each returned list inside one cache transaction, keeping the server order in the sort
	 * field (first list 0, then 1, and so on). Children are rewritten only when the list version
	 * differs from the cached copy, and the loaded flag is set even for a null or empty input.
	 */
	private List<String> cacheLists(List<ListModel<?>> lists, CoziDataType listType) {
		List<String> updatedIds = new ArrayList<String>();
		TransactionCache cache = TransactionCache.getInstance(this);
		
		if (lists != null && lists.size() > 0) {
			int sortIndex = 0;
			cache.startTransaction();
			try {
				for(ListModel<?> m : lists) {
					// get version number from the existing list if it exists in 
					// the cache.
					ListInfo l = new ListInfo(m);
					// The old resource is read before the new list state is written, so the
					// version check below compares against the previously cached copy and not the
					// one just stored.
					ResourceState oldResource = cache.getResource(m.getId());
					
					ResourceState r = new ResourceState(l.getId());
					r.setDataType(listType);
					r.setJson(l.getJSONString());
					r.setChangeType(ChangeType.NONE);
					r.setSort(sortIndex++);
					if (cache.updateIfNoLocalChanges(r)) {
						updatedIds.add(l.getId());
					}
					
					if (oldResource != null) {
						ListInfo tempList = JsonUtils.jsonStringToModel(oldResource.getJson(), ListInfo.class);
						// Equal versions mean the cached items are current, so the child pass is
						// skipped; a list with no cached copy goes on to have all its items
						// written.
						if (tempList.getVersion() == m.getVersion()) {
							// Nothing to do, no items have changed, and because we 
							// are not making any changes, we can skip checking the children. 
							continue;
						}
					}
					int itemSortIndex = 0;

					// kids starts as every cached child id of this list; each returned item is
					// written with its position and parent id and taken out of kids, and the ids
					// that remain exist only locally and go through deleteIfNoLocalChanges.
					List<String> kids = cache.getAllChildrenIds(m.getId());
					for (Model item : m.getItems()) {
						
						r = new ResourceState(item.getId());
						r.setDataType(m.getChildType());
						r.setJson(item.getJSONString());
						r.setChangeType(ChangeType.NONE);
						r.setSort(itemSortIndex++);
						r.setParentId(m.getId());
						cache.updateIfNoLocalChanges(r);
						kids.remove(item.getId());
					}
					if (kids != null) {
						for (String id : kids) {
							cache.deleteIfNoLocalChanges(id, false);
						}
					}
				}
			} finally {
				// Ending the transaction in finally closes it even when parsing or a cache call
				// throws partway through the lists.
				cache.endTransaction();
			}
		}
		
		cache.setHasLoadedData(listType, true);

		return updatedIds;
	}

	/**
	 * Loads one page of journal posts. It asks for count + 1 posts and caches only the first
	 * count, using the extra post to tell whether more exist. The ETag is kept per page in the
	 * preferences file named after Journal; for example offset 0 and count 20 give the key
	 * "etag0_21".
	 */
	private void loadJournal(int offset, int count, boolean trimCache) {
		
		String eTagKey = FIELD_ETAG+offset+"_"+(count+1);
		SharedPreferences sp = getSharedPreferences(Journal.class.getName(), Context.MODE_PRIVATE);
		String eTag = sp.getString(eTagKey, null);
		int version = sp.getInt(FIELD_VERSION, -1);
		
		TransactionCache cache = TransactionCache.getInstance(this);
		List<String> ids = cache.getAllResourceIds(CoziDataType.JOURNAL_POST);
		// The ETag and version are dropped when the cache is empty or holds fewer posts than the
		// offset, for example offset 40 with 25 cached, so a 304 cannot hide the missing earlier
		// posts.
		if (ids == null || ids.size() == 0 || ids.size() < offset) {
			eTag = null;
			version = -1;
		}

		ResponseStatus rs = new ResponseStatus();
		boolean tryAgain = true;
		int retryCount = 0;
		while(tryAgain && retryCount <= RETRY_TIMES) {
			tryAgain = false;
			try {
				RestResponse rr = RestCaller.getJournalPosts(this, offset, count + 1, eTag);
				rs = RestUtils.processResponseStatus(rr);				
				if (checkForAuth(rs, this)) {
					tryAgain = true; // reauthenticated, need to try again with a new token
					retryCount++;
				}
				
			} catch (IOException e) {
				LogUtils.d(this, LOG, "Problem retrieving lists", e);
				rs.setErrorStatus(ErrorStatus.RETRY);
				rs.setErrorMessage(e.getMessage());
				rs.setStatusCode(599);
			}
			
		}
		
		if (rs.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
			//not modified, nothing to do.
			return;
		}
		
		if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
			
			Journal journal = JsonUtils.jsonStringToModel(rs.getRestResponse().getOutput(), Journal.class);
			if (rs.getRestResponse().getETag() != null) {
				SharedPreferences.Editor edit = getSharedPreferences(Journal.class.getName(), Context.MODE_PRIVATE).edit();
				edit.putString(eTagKey, rs.getRestResponse().getETag());
				edit.commit();
			}
			
			cache.startTransaction();
			try {
				// Only a trimmed first-page load can clear the journal: when the returned version
				// is -1 or differs from the stored one, all cached posts are deleted, the total is
				// reset to -1 and the new version is saved, and the reply's posts are then written
				// in the same transaction.
				if (trimCache && offset == 0 && journal != null && (journal.getVersion() == -1 || journal.getVersion() != version)) {
					cache.deleteAll(CoziDataType.JOURNAL_POST);
					cache.setTotalJournalPostCount(-1);
					// store it in the preferences
					SharedPreferences.Editor edit = getSharedPreferences(Journal.class.getName(), Context.MODE_PRIVATE).edit();
					edit.putInt(FIELD_VERSION, journal.getVersion());
					edit.commit();
				}
				
				if (journal != null && journal.getPosts() != null && journal.getPosts().size() > 0) {
					int postNumber = 1;
					for(Model m : journal.getPosts()) {
						// postNumber starts at 1, so posts 1 to count are cached and post count +
						// 1 is skipped; the sort value is the post's floating story date in
						// milliseconds, so order follows that date and not the reply position.
						if (postNumber < count + 1) {
							ResourceState r = new ResourceState(m.getId());
							r.setDataType(CoziDataType.JOURNAL_POST);
							r.setJson(m.getJSONString());
							r.setChangeType(ChangeType.NONE);
							r.setSort(((JournalPost) m).getFloatingStoryDate().getTime());
							cache.updateIfNoLocalChanges(r);
						}
						postNumber++;
					}
					int oldJournalCount = cache.getTotalJournalPostCount();
					// The total becomes offset plus the number of returned posts when that grows
					// past the stored value or the reply came back short. For example, offset 20
					// and count 10 with 7 posts returned gives 7 < 11, so the total is set to 27;
					// with 11 returned, 31 is saved only if above the old total.
					int newCount = offset + journal.getPosts().size();
					if (newCount > oldJournalCount || journal.getPosts().size() < count + 1) {
						cache.setTotalJournalPostCount(newCount);
					}
				} else {
					 // the user does not have any journal posts so we should cache this value
					if (cache.getTotalJournalPostCount() == -1) {
						cache.setTotalJournalPostCount(0);
					}
				}
			}
			finally {
				cache.endTransaction();
			}
			
			cache.setHasLoadedData(CoziDataType.JOURNAL_POST, true);
			
			Intent intent = new Intent();
			intent.setAction(ACTION_JOURNAL_UPDATED);
			sendBroadcast(intent);
		} else {
			broadcastLoadError(CoziDataType.JOURNAL_POST, rs);
		}
  	}
	
	/**
	 * Fetches reminders for the 14 days starting now for this device id. The ETag key is "etag"
	 * plus the current day in yyyy-MM-dd form, and it is dropped when the cache has no
	 * "pendingRemindersId" resource.
	 */
	private void loadPendingReminders() {

        Date startDate = new Date();
        String preferencesKey = FIELD_ETAG + DAY_DATE_FORMAT.format(startDate);
        String eTag = PreferencesUtils.getString(this, PreferencesUtils.CoziPreferenceFile.PENDING_REMINDERS_ETAGS, preferencesKey, null);
        
        TransactionCache cache = TransactionCache.getInstance(this);
        
        if (cache.getResource("pendingRemindersId") == null) {
            eTag = null;
        }

        ResponseStatus responseStatus = new ResponseStatus();
        // The try covers the device id lookup and the whole retry loop, so an IOException from
        // either ends the loop and is reported as 599 with RETRY.
        try {
        	
            String deviceId = PreferencesUtils.getOrCreateAndGetDeviceId(this);
            
            boolean tryAgain = true;
            int retryCount = 0;
            while (tryAgain && retryCount <= RETRY_TIMES) {
                tryAgain = false;
                RestResponse restResponse = RestCaller.getPendingReminders(this, startDate, 14, deviceId, eTag);
                responseStatus = RestUtils.processResponseStatus(restResponse);
                if (checkForAuth(responseStatus, this)) {
                    tryAgain = true; // reauthenticated, need to try again with a new token
                    retryCount++;
                }
            }           	
        	
        } catch (IOException e) {
            LogUtils.d(this, LOG, "Problem retrieving " + CoziDataType.PENDING_REMINDERS.toString(), e);
            responseStatus.setErrorStatus(ErrorStatus.RETRY);
            responseStatus.setErrorMessage(e.getMessage());
            responseStatus.setStatusCode(599);
        }

        if (responseStatus.getStatusCode() != HttpURLConnection.HTTP_NOT_MODIFIED) {
            if (ErrorStatus.SUCCESS.equals(responseStatus.getErrorStatus())) {
            	
                PendingReminders pendingReminders = JsonUtils.jsonStringToModel(responseStatus.getRestResponse().getOutput(), PendingReminders.class);
                if (responseStatus.getRestResponse().getETag() != null) {
                    // Clearing the file before writing today's key keeps a single ETag, so keys
                    // from earlier days never pile up in the pending-reminder preferences.
                    PreferencesUtils.clearPreferenceFile(this, PreferencesUtils.CoziPreferenceFile.PENDING_REMINDERS_ETAGS);
                    String preferencesValue = responseStatus.getRestResponse().getETag();
                    PreferencesUtils.putString(this, PreferencesUtils.CoziPreferenceFile.PENDING_REMINDERS_ETAGS, preferencesKey, preferencesValue);
                }

                if (pendingReminders != null) {

                    ResourceState resourceState = new ResourceState(pendingReminders.getId());
                    resourceState.setDataType(CoziDataType.PENDING_REMINDERS);
                    resourceState.setJson(responseStatus.getRestResponse().getOutput());
                    resourceState.setChangeType(ChangeType.NONE);
                    cache.updateResource(resourceState);
                }

                Intent intent = new Intent();
                intent.setAction(ACTION_PENDING_REMINDERS_UPDATED);
                sendBroadcast(intent);                                	

            } else {
            	broadcastLoadError(CoziDataType.PENDING_REMINDERS, responseStatus);
            }
        }
    }
	
	/**
	 * Fetches one whole month starting at its first day, with the day count from DateUtils, and
	 * keys its ETag as "etag" followed by the year-month string of that first day.
	 */
	private void loadCalendarMonth(Date dateInMonth) {

		Date FirstDOM = DateUtils.truncateToMonth(dateInMonth);		
		int numDays = DateUtils.getDaysInMonth(dateInMonth);
		String preferencesKey = FIELD_ETAG + MONTH_DATE_FORMAT.format(FirstDOM);
		
		loadCalendarData(FirstDOM, numDays, preferencesKey, SelectedCalendarAPI.ALL_ITEMS_API);
	}
	
	/**
	 * Birthdays are fetched as a 366-day span from the year's first day, and every year shares the
	 * single key "etagbirthdays".
	 */
	private void loadCalendarBirthdays(Date dateInBirthdaysYear) {

		Date FirstDOY = DateUtils.truncateToYear(dateInBirthdaysYear);		
		int numDays = 366;
		String preferencesKey = FIELD_ETAG + "birthdays";
    
		loadCalendarData(FirstDOY, numDays, preferencesKey, SelectedCalendarAPI.BIRTHDAYS_API);
	}

	
	/**
	 * Shared by the month and birthday loads. The ETag is used only when the first day of the
	 * range is cached, under a yyyy-MM-dd id for calendar days or an "MM dd" id for birthday days.
	 * A successful reply goes through updateCache with empty update and rejected lists, so every
	 * appointment is written through updateIfNoLocalChanges.
	 */
	private void loadCalendarData(Date startDay, int numDays, String prefKey, SelectedCalendarAPI api) {
		String action = ACTION_APPOINTMENTS_UPDATED;
		String eTag = PreferencesUtils.getString(this, PreferencesUtils.CoziPreferenceFile.CALENDAR_ETAGS, prefKey, null);
		TransactionCache cache = TransactionCache.getInstance(this);
		// check the first day of the month in the cache. If not exists, then eTag must be set to null.
		
		String id = DAY_DATE_FORMAT.format(startDay);
		if (SelectedCalendarAPI.BIRTHDAYS_API.equals(api)) {
			id = DAY_MONTH_ONLY_FORMAT.format(startDay);
		}
		
		ResourceState r = cache.getResource(id);
		if (r == null) {
			eTag = null;
		}
		ResponseStatus responseStatus = new ResponseStatus();
		boolean tryAgain = true;
		int retryCount = 0;
		while(tryAgain && retryCount <= RETRY_TIMES) {
			tryAgain = false;
			try {
				RestResponse rr = RestCaller.getCalendarItems(this, startDay, numDays, eTag, api);
				responseStatus = RestUtils.processResponseStatus(rr);				
				if (checkForAuth(responseStatus, this)) {
					tryAgain = true; // reauthenticated, need to try again with a new token
					retryCount++;
				}
				
			} catch (IOException e) {
				LogUtils.d(this, LOG, "Problem retrieving calendar", e);
				responseStatus.setErrorStatus(ErrorStatus.RETRY);
				responseStatus.setErrorMessage(e.getMessage());
				responseStatus.setStatusCode(599);
			}
			
		}
		
		if (responseStatus.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
			//not modified, nothing to do.
			return;
		}

		if (ErrorStatus.SUCCESS.equals(responseStatus.getErrorStatus())) {
			
			Calendar cal = JsonUtils.jsonStringToModel(responseStatus.getRestResponse().getOutput(), Calendar.class);
			if (responseStatus.getRestResponse().getETag() != null) {
				String value = responseStatus.getRestResponse().getETag();
				PreferencesUtils.putString(this, PreferencesUtils.CoziPreferenceFile.CALENDAR_ETAGS, prefKey, value);
			}
			if (cal != null) {
				updateCache(cal, new ArrayList<String>(0), new ArrayList<String>(0), api);
			}
			
			Intent intent = new Intent();
			intent.setAction(action);
			sendBroadcast(intent);
			
		} else {
			// Failures of both APIs are reported under CALENDAR_ITEM, so a birthdays listener must
			// match that type to see its load errors.
			broadcastLoadError(CoziDataType.CALENDAR_ITEM, responseStatus);
		}
	}
	
	/**
	 * Wrapper method for doing the actual update against the service including
	 * retry if a 401 is encountered.
	 * @param resource
	 * @return
	 */
	private ResponseStatus doUpdate(ResourceState resource) {
		ResponseStatus rs = new ResponseStatus();
		boolean tryAgain = true;
		int retryCount = 0;
		while(tryAgain && retryCount <= RETRY_TIMES) {
			tryAgain = false;
			try {
				rs.setRestResponse(updateResourceOnServer(resource));
			} catch (IOException e) {
				LogUtils.d(this, LOG, "Error updating resource", e);
				rs.setErrorStatus(ErrorStatus.RETRY);
				rs.setErrorMessage(e.getMessage());
				rs.setStatusCode(599);
			}
			if (rs.getRestResponse() != null) {
				rs = RestUtils.processResponseStatus(rs.getRestResponse());
				if (checkForAuth(rs, this)) {
					tryAgain = true; // reauthenticated, need to try again with a new token
					retryCount++;
				}
			}
		}
		
		return rs;
	}
	
	/**
	 * Common method for updating a resource. Processes appointments slightly differently
	 * than everything else. 
	 * @param id
	 * @param appointments
	 * @return
	 */
	private boolean doUpdate(String id, List<ResourceState> appointments, 
			Map<CoziDataType, Intent> intents) {

		TransactionCache cache = TransactionCache.getInstance(getApplicationContext());

		boolean updateErrors = false;
		ResourceState resource = cache.getResource(id);
		
		if (resource.getDataType().equals(CoziDataType.CALENDAR_ITEM) || resource.getDataType().equals(CoziDataType.BIRTHDAY_ITEM)) {
			//process appointments later
			appointments.add(resource);

		} else if (resource.getDataType().equals(CoziDataType.SHOPPING_LISTS_ORDER) || resource.getDataType().equals(CoziDataType.TODO_LISTS_ORDER)) {
			//after performing update, reload whole list.
			ResponseStatus rs = doUpdate(resource);

			if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {

				//parse response
				String json = rs.getRestResponse().getOutput();		
				
				// The order resource's type picks the list class and list type passed to
				// cacheLists: to-do unless it is the shopping-list order.
				Class<? extends ListModel<?>> listTypeClass = ToDoList.class;
				CoziDataType listDataType = CoziDataType.TODO_LIST;
				if (resource.getDataType().equals(CoziDataType.SHOPPING_LISTS_ORDER)) {
					listTypeClass = ShoppingList.class;
					listDataType = CoziDataType.SHOPPING_LIST;
				}
				

				// we know that we do not have any etag information for a list order
				// resource so we will just reload all the lists from scratch. 
				try {
					List<ListModel<?>> lists = JsonUtils.jsonToModel(new JSONArray(json), listTypeClass);
					cacheLists(lists, listDataType);

				} catch (JSONException e) {
					LogUtils.log(this, LOG, "Problem parsing json", e);
					rs.setStatusCode(400);
					rs.setErrorMessage(e.getMessage());
					rs.setErrorStatus(ErrorStatus.FAILED);
				}
			}
			
			//clean up
			cache.serverUpdateComplete(resource, rs.getStatusCode(), rs.getErrorStatus(), rs.getErrorMessage());
			// The order resource goes through deleteIfNoLocalChanges after its outcome is
			// recorded, on success and on failure alike.
			cache.deleteIfNoLocalChanges(resource.getId(), false);
			
			if (!ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
				updateErrors = true;
			}
			
		} else {

			ResponseStatus rs = doUpdate(resource);
			
			if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
				
				//parse response
				String json = rs.getRestResponse().getOutput();
				// if we added a journal post we need to retrieve the post from the
				// resulting json and store it in the resource state.
				if (resource.getDataType().equals(CoziDataType.JOURNAL_POST)) {
					// For a created or updated journal post the reply is a whole Journal whose
					// first post is the saved one, and that post's JSON replaces the reply; a
					// delete keeps the raw reply.
					if (!resource.getChangeType().equals(ChangeType.DELETE)) {
						Journal journal = JsonUtils.jsonStringToModel(json, Journal.class);
						json = journal.getPost(0).getJSONString();
								
					}
				}
				resource.setJson(json);				
				
				//clean up
				if (resource.getDataType().equals(CoziDataType.JOURNAL_POST) && resource.getChangeType().equals(ChangeType.DELETE)) {
					
					// A confirmed journal delete lowers the cached total post count by one.
					int postCount = cache.getTotalJournalPostCount();
					cache.setTotalJournalPostCount(postCount - 1);
						
				}
			}
			
			//clean up
			cache.serverUpdateComplete(resource, rs.getStatusCode(), rs.getErrorStatus(), rs.getErrorMessage());
			
			if (!ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
				updateErrors = true;
			}
		}
		
		// Prepare to send intents. Only want to send one intent per data type
		if (!intents.containsKey(resource.getDataType())) {
			Intent intent = new Intent();
			intent.setAction(resource.getDataType().getBroadcastAction());
			intents.put(resource.getDataType(), intent);
		}
		
		return updateErrors;
	}
	
	/**
	 * Checks for local changes to send to the server and processes them.
	 */
	private void processLocalUpdates(SelectedCalendarAPI api) {
		
		TransactionCache cache = TransactionCache.getInstance(getApplicationContext());
		String[] updates = cache.getLocalChanges(null);
		if (updates != null && updates.length > 0) {
			boolean updateErrors = false;
			
			List<ResourceState> appointments = new LinkedList<ResourceState>();
			
			// Prepare to send intents. Only want to send one intent per data type
			Map<CoziDataType, Intent> intents = new EnumMap<CoziDataType, Intent>(CoziDataType.class);
			
			// First, check if we have any household updates. If we do then we
			// process those first.
			String [] householdUpdates = cache.getLocalChanges(CoziDataType.HOUSEHOLD);
			
			
			if (householdUpdates != null && householdUpdates.length > 0) {
				for(String id : householdUpdates) {
					boolean wasError = doUpdate(id, appointments, intents);
					if (wasError) {
						updateErrors = true;
					}
				}
				
				//refresh updates, as there may be some new updates.
				updates = cache.getLocalChanges(null);
			}
			
			if (!updateErrors) {

				if (updates != null && updates.length > 0) {
					//loop through updates
					for(String id : updates) {
						boolean wasError = doUpdate(id, appointments, intents);
						if (wasError) {
							updateErrors = true;
						}
					}
				}
			}

			// process appointments
			if (appointments.size() > 0) {
				boolean wasError = processAppointmentUpdates(appointments, api);
				if (wasError) {
					updateErrors = true;
				}
			}
			
			// A single ACTION_UPDATE_ERROR covers the whole pass with no data type attached, so
			// receivers cannot tell which change failed.
			if (updateErrors) {
				//send broadcast of error for all data types.
				Intent intent = new Intent();
				intent.setAction(ACTION_UPDATE_ERROR);
				sendBroadcast(intent);
			}
			
			// Send intents
			for(Intent intent : intents.values()) {
				sendBroadcast(intent);
			}

		}
	}
	
	/**
	 * Processes appointment updates on the server and reloads the affected month
	 * (or the birthdays year) into the local cache.
	 * 
	 * @param appts
	 * @return
	 */
	private boolean processAppointmentUpdates(List<ResourceState> appts, SelectedCalendarAPI api) {

		Date startDate;
		int daysToUpdate;
		
		TransactionCache cache = TransactionCache.getInstance(getApplicationContext());
		ResponseStatus rs = new ResponseStatus();
		boolean updateErrors = false;
		JSONObject cal = null;

		// get the id of a representative appointment so we can determine what month needs to be
		// refreshed in the cache.
		String selectedDay = (String)appts.get(0).getParams().get("selectedDay");
		if (selectedDay == null) {
			CalendarItem calendarItem = JsonUtils.jsonStringToModel(appts.get(0).getJson(), CalendarItem.class);
			startDate = calendarItem.getStartDay();	
		} else {
			try {
				startDate = DAY_DATE_FORMAT.parse(selectedDay);
			} catch (ParseException e) {
				startDate = null;
			}
		}
		
		
		// The birthdays branch replaces whatever start date was derived above, so only
		// ALL_ITEMS_API loads depend on the first appointment's day.
		if (SelectedCalendarAPI.BIRTHDAYS_API.equals(api)) {
			startDate = DateUtils.getDate(2092, 0, 1);
			daysToUpdate = DateUtils.getDaysInYear(startDate);				
		} else {
			startDate = DateUtils.truncateToMonth(startDate);
			daysToUpdate = getDaysInMonth(startDate);
		}
		
		boolean tryAgain = true;
		int retryCount = 0;
		while(tryAgain && retryCount <= RETRY_TIMES) {
			tryAgain = false;
			try {
				rs.setRestResponse(RestCaller.batchUpdateAppointments(this, appts, startDate, daysToUpdate, api));
				rs = RestUtils.processResponseStatus(rs.getRestResponse());
				if (checkForAuth(rs, this)) {
					tryAgain = true; // reauthenticated, need to try again with a new token
					retryCount++;
				}

			} catch (IOException e) {
				LogUtils.d(this, LOG, "Error updating resource", e);
				rs.setErrorStatus(ErrorStatus.RETRY);
				rs.setErrorMessage(e.getMessage());
				rs.setStatusCode(599);
			} catch (JSONException e) {
				LogUtils.log(LOG, "Error parsing appointments to update", e);
				rs.setErrorStatus(ErrorStatus.FAILED);
				rs.setErrorMessage(e.getMessage());
			}
			
		}
		
		// The body is parsed before any cache work, so a malformed reply turns into FAILED and
		// takes the failure branch below without deleting any days.
		if (ErrorStatus.SUCCESS == rs.getErrorStatus()) {
			try {
				cal = new JSONObject(rs.getRestResponse().getOutput());
			} catch (JSONException e) {
				LogUtils.log(LOG, "Error parsing response json", e);
				rs.setErrorStatus(ErrorStatus.FAILED);
				rs.setErrorMessage(e.getMessage());
			}
		}
		
		if (ErrorStatus.SUCCESS == rs.getErrorStatus()) {


			// Get the ids of any rejected changes.
			List<String> rejectedIds = new ArrayList<String>();
			// Every rejected id is collected and marks the pass as failed; if the array cannot be
			// read, the error is only logged and the ids read so far are kept.
			if (cal.has("rejectedAppointments")) {
				try {
					
					JSONArray rejected = (JSONArray) cal.get("rejectedAppointments");
					for (int i = 0; i < rejected.length(); i++) {
						String rejectedID = rejected.getString(i);
						rejectedIds.add(rejectedID);
						LogUtils.log(LOG, "Rejected appointment update: " + rejectedID, new JSONException("Update rejected"));
						updateErrors = true;
					}
					
				} catch (JSONException e) {
					LogUtils.log(LOG, "Error getting rejected appointment updates", e);
				}
			}
			
			// Get list of all the ids to update and update them
			// This will also allow us to determine the ids that WERE 
			// updated on the server.
			List<String> updateIds = new ArrayList<String>(appts.size());
			for(ResourceState r: appts) {
				updateIds.add(r.getId());
				
				// Deletes that the server did not reject are confirmed here with HTTP 200; all
				// ids, deletes included, also go into updateIds for updateCache to finish.
				if (r.getChangeType().equals(ChangeType.DELETE)) {
					// make sure this is not a rejected delete
					if (!rejectedIds.contains(r.getId())) { 
						cache.serverUpdateComplete(r, HttpURLConnection.HTTP_OK, ErrorStatus.SUCCESS, null);						
					}
				}
			}
			//update the local cache
			// first delete all days that are in the time period
			if (SelectedCalendarAPI.ALL_ITEMS_API.equals(api)) {			
				// Every cached day of the matching kind is deleted, not only those in the range,
				// before updateCache writes the days from the reply.
				cache.deleteAll(CoziDataType.CALENDAR_DAY);
			} else { 
				cache.deleteAll(CoziDataType.BIRTHDAYS_DAY);
			}
			
			Calendar calendar = JsonUtils.jsonToModel(cal, Calendar.class);
			if (calendar != null) {
				updateCache(calendar, updateIds, rejectedIds, api);
			}

		} else {
			// After a failed batch each appointment records the same status and message through
			// serverUpdateComplete, and the cache is left without any reload.
			for (ResourceState r : appts) {
					cache.serverUpdateComplete(r, rs.getStatusCode(), rs.getErrorStatus(), rs.getErrorMessage());
			}
			updateErrors = true;
		}
		return updateErrors;
	}
	

	 
	/**
	 * Updates the local cache for the calendar based on the calendar provided.
	 * @param cal
	 */
	private void updateCache(Calendar cal, List<String> updateIds, List<String> rejectedIds, SelectedCalendarAPI api) {
		
		TransactionCache cache = TransactionCache.getInstance(getApplicationContext());
		if (cal != null) {
			cache.startTransaction();
			try {
				Map<String, Model> appts = cal.getAppointments();
				for(Model m : appts.values()) {
					CalendarItem calItem = (CalendarItem) m;
					ResourceState r = new ResourceState(m.getId());
					
					// set data type based on if a birthday or not.
					if (calItem.isBirthday()) {
						r.setDataType(CoziDataType.BIRTHDAY_ITEM);
					} else {
						r.setDataType(CoziDataType.CALENDAR_ITEM);
					}
					r.setJson(m.getJSONString());
					r.setChangeType(ChangeType.NONE);
					// Three cases: a rejected id is cached with status 598 and FAILED; an id this
					// pass sent is overwritten with the server copy through updateResource; any
					// other appointment goes through updateIfNoLocalChanges so unsent local edits
					// survive.
					if (rejectedIds != null && rejectedIds.contains(r.getId())) {
						cache.serverUpdateComplete(r, 598, ErrorStatus.FAILED, "Appointment update rejected");
						rejectedIds.remove(r.getId());
						updateIds.remove(r.getId());
					} else if(updateIds.contains(r.getId())) {
						cache.updateResource(r);
						updateIds.remove(r.getId());
					} else {
						cache.updateIfNoLocalChanges(r);						
					}
				}
				
				// Update the cache with the days. Make sure to leave the item pending because
				// cache loading assumes that any dirty state in the cache is intentional and
				// not stale.
				Class<? extends CalendarDay> model = CalendarDay.class;
				if (SelectedCalendarAPI.BIRTHDAYS_API.equals(api)) {
					model = BirthdaysDay.class;
				}
				Map<String, Model>days = cal.getCalendarDays(model);
				
				java.util.Calendar temp = java.util.Calendar.getInstance();
				temp.setTime(cal.getStartDate());
				java.util.Calendar endDate = java.util.Calendar.getInstance();
				endDate.setTime(cal.getEndDate());
				// The loop is half-open, so the end date itself is not written; a date with no
				// entry in the reply is still written as an empty day, replacing any stale cached
				// day.
				while (temp.before(endDate)) {
					
					CalendarDay calDay = new CalendarDay(temp.getTime());
					
					// The reply is searched with the CalendarDay id even for the birthdays API,
					// where the stored default is a BirthdaysDay for the same date, used when the
					// reply has no entry.
					String servicesCalDayId = calDay.getId();
					if (SelectedCalendarAPI.BIRTHDAYS_API.equals(api)) {
						calDay = new BirthdaysDay(temp.getTime());
					}
					CalendarDay m = (CalendarDay)days.get(servicesCalDayId);
					BirthdaysDay tempBirthdaysDay = null;
					ResourceState r;
					
					if (m != null) {
						
						calDay = m;  // will keep the appointment daily info portion
						
						// For all-items loads, birthday items listed in a day's appointment info
						// are moved into that date's BirthdaysDay, so calendar days carry no
						// birthdays; a day holding one meeting and one birthday keeps the meeting
						// and hands the birthday over.
						if (!SelectedCalendarAPI.BIRTHDAYS_API.equals(api)) {
							
							// birthday items found in the appointment day info belong in the birthdays day
							// for this date: move each of them from the calendar day into a birthdays day
							
							JSONArray dayInfo = calDay.getAppointmentDayInfo();
							if (dayInfo != null) {
								for (int i = 0; i < dayInfo.length(); i++) {

									try {

										JSONObject itemObj = dayInfo.getJSONObject(i);
										String itemId = itemObj.getString("id");

										CalendarItem calItem = (CalendarItem)appts.get(itemId);
										if (calItem != null && calItem.isBirthday()) {
											
											if (tempBirthdaysDay == null) {
												// check the birthdays resource cache for enough info to build a birthday day for this date
												String birthdayDayId = DAY_MONTH_ONLY_FORMAT.format(temp.getTime());
												ResourceState bDaysResource = cache.getResource(birthdayDayId);
												if (bDaysResource != null) {
													tempBirthdaysDay = bDaysResource.getModel(BirthdaysDay.class);
												}
												if (tempBirthdaysDay == null) {
													tempBirthdaysDay = new BirthdaysDay(temp.getTime());
												}
											}
											
											// Removing before adding stops an item that is already
											// present from being listed twice.
											tempBirthdaysDay.removeItem(calItem); // always remove to avoid duplicates
											tempBirthdaysDay.addItem(calItem);
											calDay.removeItem(calItem);
										}

									} catch (JSONException e) {
										LogUtils.log("CalendarProvider", "problem with JSON", e);
									}
								}
							}
							
							if (tempBirthdaysDay != null) {
								// there were some birthdays to be found, save it to the cache
								r = new ResourceState(tempBirthdaysDay.getId());
								r.setDataType(CoziDataType.BIRTHDAYS_DAY);
								r.setJson(tempBirthdaysDay.getJSONString());
								r.setChangeType(ChangeType.NONE);
								cache.updateIfNoLocalChanges(r);
							}
							
						}
					} 

					// The day is stored under its own id and type, so for the birthdays API the
					// stored resource is the BirthdaysDay built or taken from the reply.
					r = new ResourceState(calDay.getId());
					
					CoziDataType dayDataType = CoziDataType.CALENDAR_DAY;
					if (SelectedCalendarAPI.BIRTHDAYS_API.equals(api)) {
						dayDataType = CoziDataType.BIRTHDAYS_DAY;
					}

					r.setDataType(dayDataType);
					r.setJson(calDay.getJSONString());
					r.setChangeType(ChangeType.NONE);
					cache.updateIfNoLocalChanges(r);
					temp.add(java.util.Calendar.DAY_OF_MONTH, 1);
				}

				// Set the rejected items if we still have some in the rejected list
				if (rejectedIds != null && rejectedIds.size() > 0) {
					for (String rId : rejectedIds) {
						ResourceState r = cache.getResource(rId);
						cache.serverUpdateComplete(r, 598, ErrorStatus.FAILED, "Appointment update rejected");
						updateIds.remove(rId);
					}
				}
				// Update all other ids that were not rejected.
				if (updateIds != null && updateIds.size() > 0) {
					for (String rId : updateIds) {
						ResourceState r = cache.getResource(rId);
						if (r != null) {
							r.setChangeType(ChangeType.NONE);
							cache.serverUpdateComplete(r, HttpURLConnection.HTTP_OK, ErrorStatus.SUCCESS, null);
						}
					}
					
				}

				// The loaded flag is set for CALENDAR_ITEM whichever API produced the calendar.
				cache.setHasLoadedData(CoziDataType.CALENDAR_ITEM, true);

			} finally {
				cache.endTransaction();
			}
		}
		
	}
	
	
	/**
	 * Moving to day 1 and reading getActualMaximum(DATE) gives the length of that month, leap
	 * years included: 31 for January, 29 for February in a leap year.
	 */
	private int getDaysInMonth(Date month) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTime(month);
		c.set(java.util.Calendar.DAY_OF_MONTH, 1);
		
		return c.getActualMaximum(java.util.Calendar.DATE);
	}
	
	/**
	 * Uses the type of change to determine other actions.
	 * @param resource
	 */
	private RestResponse updateResourceOnServer(ResourceState resource) throws IOException {
		
		RestResponse response = null;
		if (ChangeType.CREATE.equals(resource.getChangeType())) {
			response = RestCaller.update(this, resource);
			
		} else if (ChangeType.UPDATE.equals(resource.getChangeType())) {
			response = RestCaller.update(this, resource);
			
		} else if (ChangeType.DELETE.equals(resource.getChangeType())) {
			response = RestCaller.delete(this, resource);
		}  
		return response;
	}

    /**
     * A reusable method to download the image at the given URL and save it to a private file
     */
    private void downloadImage(String imageAbsoluteHttpURL, String filePrefix) {
        if (StringUtils.isNullOrEmpty(imageAbsoluteHttpURL)) return;

        String LOG_TAG = "ImageDownloader";
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(imageAbsoluteHttpURL);

        try {
            HttpResponse responseForImageDownloadCall = httpClient.execute(httpGet);
            int statusCode = responseForImageDownloadCall.getStatusLine().getStatusCode();

            if (statusCode != HttpStatus.SC_OK) {
                LogUtils.w(this, LOG_TAG, "Error " + statusCode + " while retrieving bitmap from " + imageAbsoluteHttpURL);
            }

            HttpEntity entityForImageDownloadCall = responseForImageDownloadCall.getEntity();

            if (entityForImageDownloadCall != null) {
                String fileName = filePrefix + "_" + imageAbsoluteHttpURL.replaceAll("/", "-");
                FileOutputStream outputFileStream = null;
                InputStream inputStream = null;
                try {
                    inputStream = entityForImageDownloadCall.getContent();
                    BufferedInputStream buffIS = new BufferedInputStream(inputStream);

                    outputFileStream = openFileOutput(fileName, Context.MODE_PRIVATE);

                    byte[] buffer = new byte[1024];
                    // Each read fills up to 1024 bytes and exactly the number read is written,
                    // until read returns -1 at the end of the body.
                    for (int nextBytes = buffIS.read(buffer); nextBytes != -1; nextBytes = buffIS.read(buffer)) {
                        outputFileStream.write(buffer, 0, nextBytes);
                    }
                } catch(FileNotFoundException fe) {
                	LogUtils.log(LOG, "Error saving image cache to file", fe);
                } catch(IllegalStateException ise) {
                    LogUtils.w(this, LOG, "Error while retrieving bitmap from " + imageAbsoluteHttpURL, ise);
                } catch (IOException ioe) {
                    LogUtils.w(this, LOG, "I/O error while retrieving bitmap from " + imageAbsoluteHttpURL, ioe);
                } finally {
                    // Cleanup runs only when the output file was opened: the input stream is
                    // closed, the entity consumed, and the file flushed and closed, with a failed
                    // close only logged.
                    if (outputFileStream != null) {
                        if (inputStream != null) {
                            inputStream.close();
                        }

                        entityForImageDownloadCall.consumeContent();
                        try {
							outputFileStream.flush();
							outputFileStream.close();

                        } catch (IOException e) {
							LogUtils.log(LOG, "Error clossing file stream", e);
						}
                    }
                }
            }
        } catch (ClientProtocolException cpe) {
            // Aborting the request releases its connection after a protocol or I/O failure, and
            // the error is logged rather than thrown.
            httpGet.abort();
            LogUtils.w(this, LOG, "I/O error while retrieving bitmap from " + imageAbsoluteHttpURL, cpe);
        } catch (IOException ioe) {
            httpGet.abort();
            LogUtils.w(this, LOG, "I/O error while retrieving bitmap from " + imageAbsoluteHttpURL, ioe);
        }
    }
}
