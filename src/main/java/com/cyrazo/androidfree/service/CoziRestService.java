package com.cyrazo.androidfree.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.cache.TransactionCache;
import com.cyrazo.androidfree.data.AccountFacade;
import com.cyrazo.androidfree.data.CalendarProvider;
import com.cyrazo.androidfree.data.rest.ResponseStatus;
import com.cyrazo.androidfree.data.rest.RestCaller;
import com.cyrazo.androidfree.data.rest.RestResponse;
import com.cyrazo.androidfree.data.rest.RestUtils;
import com.cyrazo.androidfree.model.BirthdaysDay;
import com.cyrazo.androidfree.model.Calendar;
import com.cyrazo.androidfree.model.CalendarDay;
import com.cyrazo.androidfree.model.CalendarItem;
import com.cyrazo.androidfree.model.CarrierInformation;
import com.cyrazo.androidfree.model.ClientStatus;
import com.cyrazo.androidfree.model.Cobrand;
import com.cyrazo.androidfree.model.DeviceNotificationSettings;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.HouseholdSignup;
import com.cyrazo.androidfree.model.Journal;
import com.cyrazo.androidfree.model.JournalPost;
import com.cyrazo.androidfree.model.JournalSettings;
import com.cyrazo.androidfree.model.JsonUtils;
import com.cyrazo.androidfree.model.ListInfo;
import com.cyrazo.androidfree.model.ListModel;
import com.cyrazo.androidfree.model.Model;
import com.cyrazo.androidfree.model.PendingReminders;
import com.cyrazo.androidfree.model.PhoneSettings;
import com.cyrazo.androidfree.model.ShoppingList;
import com.cyrazo.androidfree.model.Subscription;
import com.cyrazo.androidfree.model.SubscriptionOffering;
import com.cyrazo.androidfree.model.ToDoList;
import com.cyrazo.androidfree.util.AlertUtils;
import com.cyrazo.androidfree.util.DateUtils;
import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.PreferencesUtils;
import com.cyrazo.androidfree.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This service handles things like updating the local cache from
 * the server.
 *
 */
public class CoziRestService extends IntentService {

	public static final String FIELD_ETAG = "etag";
	public static final String ACTION_UPDATE_HOUSEHOLD = "com.cyrazo.androidfree.actions.UPDATE_HOUSEHOLD";
	public static final String ACTION_UPDATE_JOURNAL_SETTINGS = "com.cyrazo.androidfree.actions.UPDATE_JOURNAL_SETTINGS";
	private static final String FIELD_VERSION = "version";
	public static final String ACTION_STARTED = "com.cyrazo.androidfree.actions.SERVICE_STARTED";
	public static final String ACTION_STOPPED = "com.cyrazo.androidfree.actions.SERVICE_STOPPED";
	public static final String ACTION_UPDATE_PHONE_SETTINGS = "com.cyrazo.androidfree.actions.UPDATE_PHONE_SETTINGS";
	public static final String ACTION_UPDATE_DEVICE_NOTIFICATION_SETTINGS = "com.cyrazo.androidfree.actions.UPDATE_DEVICE_NOTIFICATION_SETTINGS";
	public static final String ACTION_RESEND_PHONE_ACTIVATION = "com.cyrazo.androidfree.actions.RESEND_PHONE_ACTIVATION";
	public static final String ACTION_TODO_LISTS_UPDATED = "com.cyrazo.androidfree.actions.TODO_LISTS_UPDATED";
	public static final String ACTION_SHOPPING_LISTS_UPDATED = "com.cyrazo.androidfree.actions.SHOPPING_LISTS_UPDATED";
	public static final String ACTION_TODO_LIST_ITEM_UPDATED = "com.cyrazo.androidfree.actions.TODO_LIST_ITEM_UPDATED";
	public static final String ACTION_SHOPPING_LIST_ITEM_UPDATED = "com.cyrazo.androidfree.actions.SHOPPING_LIST_ITEM_UPDATED";
	public static final String ACTION_JOURNAL_UPDATED = "com.cyrazo.androidfree.actions.JOURNAL_UPDATED";
	public static final String ACTION_APPOINTMENTS_UPDATED = "com.cyrazo.androidfree.actions.APPOINTMENT_UPDATED";
	public static final String ACTION_MESSAGES_UPDATED = "com.cyrazo.androidfree.actions.MESSAGES_UPDATED";
	public static final String ACTION_PENDING_REMINDERS_UPDATED = "com.cyrazo.androidfree.actions.PENDING_REMINDERS_UPDATED";
	public static final String ACTION_UPDATE_TODO_LISTS = "com.cyrazo.androidfree.actions.UPDATE_TODO_LISTS";
	public static final String ACTION_UPDATE_SHOPPING_LISTS = "com.cyrazo.androidfree.actions.UPDATE_SHOPPING_LISTS";
	public static final String ACTION_UPDATE_CALENDAR = "com.cyrazo.androidfree.actions.UPDATE_CALENDAR";
	public static final String ACTION_UPDATE_CALENDAR_BIRTHDAYS = "com.cyrazo.androidfree.actions.UPDATE_CALENDAR_BIRTHDAYS";
	public static final String ACTION_UPDATE_PENDING_REMINDERS = "com.cyrazo.androidfree.actions.UPDATE_PENDING_REMINDERS";
	public static final String ACTION_UPDATE_JOURNAL = "com.cyrazo.androidfree.actions.UPDATE_JOURNAL";
	public static final String ACTION_UPDATE_MESSAGES = "com.cyrazo.androidfree.actions.ACTION_UPDATE_MESSAGES";
	public static final String ACTION_UPDATE_ERROR = "com.cyrazo.androidfree.actions.UPDATE_ERROR";
	public static final String ACTION_LOAD_ERROR = "com.cyrazo.androidfree.actions.LOAD_ERROR";
	public static final String ACTION_DO_SIGNUP = "com.cyrazo.androidfree.actions.DO_SIGNUP";
	public static final String ACTION_SIGNUP_COMPLETED = "com.cyrazo.androidfree.actions.SIGNUP_COMPLETED";
	public static final String ACTION_UPDATE_COBRAND = "com.cyrazo.androidfree.actions.UPDATE_COBRAND_STATUS";
	public static final String ACTION_UPDATE_COBRAND_IMAGES = "com.cyrazo.androidfree.actions.UPDATE_COBRAND_IMAGES";
	public static final String ACTION_COBRAND_UPDATED = "com.cyrazo.androidfree.actions.COBRAND_UPDATED";
	public static final String ACTION_SUBSCRIPTION_UPDATED = "com.cyrazo.androidfree.actions.SUBSCRIPTION_UPDATED";
	public static final String ACTION_HOUSEHOLD_UPDATED = "com.cyrazo.androidfree.actions.HOUSEHOLD_UPDATED";
	public static final String ACTION_CARRIER_INFORMATION_UPDATED = "com.cyrazo.androidfree.actions.CARRIER_INFORMATION_UPDATED";
	public static final String ACTION_JOURNAL_SETTINGS_UPDATED = "com.cyrazo.androidfree.actions.JOURNAL_SETTINGS_UPDATED";
	public static final String ACTION_DEVICE_NOTIFICATION_SETTINGS_UPDATED = "com.cyrazo.androidfree.actions.DEVICE_NOTIFICATION_SETTINGS_UPDATED";
	public static final String ACTION_PHONE_SETTINGS_UPDATED = "com.cyrazo.androidfree.actions.PHONE_SETTINGS_UPDATED";
	public static final String ACTION_UPDATE_SUBSCRIPTION_OFFERING = "com.cyrazo.androidfree.actions.UPDATE_SUBSCRIPTION_OFFERING";
	public static final String ACTION_SUBSCRIPTION_OFFERING_UPDATED = "com.cyrazo.androidfree.actions.SUBSCRIPTION_OFFERING_UPDATED";
	public static final String ACTION_UPDATE_CLIENT_STATUS = "com.cyrazo.androidfree.actions.UPDATE_CLIENT_STATUS";
	public static final String ACTION_CLIENT_STATUS_UPDATED = "com.cyrazo.androidfree.actions.CLIENT_STATUS_UPDATED";
	public static final String ACTION_UPDATE_SUBSCRIPTION = "com.cyrazo.androidfree.actions.UPDATE_SUBSCRIPTION";
	public static final String ACTION_PROCESS_LOCAL_CHANGES = "com.cyrazo.androidfree.actions.PROCESS_LOCAL_CHANGES";
	public static final String ACTION_PROCESS_LOCAL_BIRTHDAYS_CHANGES = "com.cyrazo.androidfree.actions.PROCESS_LOCAL_BIRTHDAYS_CHANGES";
	public static final String ACTION_UPDATE_CARRIER_INFORMATION = "com.cyrazo.androidfree.actions.UPDATE_CARRIER_INFORMATION";
	public static final String ACTION_UPLOAD_PHOTO = "com.cyrazo.androidfree.actions.UPLOAD_PHOTO";
	public static final String ACTION_PHOTO_UPLOADED = "com.cyrazo.androidfree.actions.PHOTO_UPLOADED";
	public static final String ACTION_PHOTO_UPLOAD_ERROR = "com.cyrazo.androidfree.actions.PHOTO_UPLOAD_ERROR";
	
	
	public final static String KEY_PHONE_NUMBER_KEY = "phoneNumberKey";
	public final static String KEY_STATUS_CODE = "statusCode";
	public final static String KEY_SIGNUP_DATA = "signUpKey";
	public final static String KEY_TRIM_CACHE = "trimCache";
	public final static String KEY_JOURNAL_OFFSET = "journalOffset";
	public final static String KEY_JOURNAL_COUNT = "journalCount";
	public static final String KEY_PHOTO_FILE_PATH = "photoFilePath";
	public final static String KEY_PHOTO_JSON = "photoJson";
	public final static String KEY_DATA_TYPE = "dataType";
	/**
	 * Carries the date as epoch milliseconds in a long.
	 */
	public static final String KEY_CALENDAR_DATE = "calDate";
	public static final String KEY_COBRAND_KEY = "cobrandKey";
	public static final String KEY_IMAGE_URLS = "imageUrls";
	
	/**
	 * Carries a String array of the list ids written by a list load.
	 */
	public static final String KEY_UPDATED_IDS = "updatedIds";
	
	
	/**
	 * The Log tag to use when logging.
	 */
	private static final String LOG = "data";
	
	/**
	 * The constant for the number of times to retry calls like getting the updates
	 * after an authentication error.
	 */
	private static final int RETRY_TIMES = 1;

	/**
	 * These shared formatters are not thread-safe. Every use here runs on the single IntentService
	 * worker thread, which handles one intent at a time.
	 */
	private static final DateFormat MONTH_DATE_FORMAT = new SimpleDateFormat("yyyy-MM");
	private static final DateFormat DAY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private static final DateFormat DAY_MONTH_ONLY_FORMAT = new SimpleDateFormat("MM dd");
	
	/**
	 * Public constructor that allows you to name the IntentService.  Since we
	 * don't care what we call it, we're using the name of the class.
	 */
	public CoziRestService() {
		super(CoziRestService.class.getName());
	}
	
	/**
	 * Using this method we will send status Intents back to the core com.cyrazo.androidfree
	 * application when something of interest occurs so that the UI can be managed.
	 * 
	 * @param action  the action that should be used in creating the status
	 * event intent
	 */
	protected void sendIntent(final String action) {
		// The broadcast carries only the action, with no extras and no explicit target.
		Intent intent = new Intent();
		intent.setAction(action);
		sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Every intent is bracketed by ACTION_STARTED and ACTION_STOPPED. The finally sends
		// STOPPED even if handling throws.
		try {
			
			sendIntent(ACTION_STARTED);
			
			String action = intent.getAction();
			// Sign-up runs without a credential check and without pushing local changes.
			if(ACTION_DO_SIGNUP.equals(action)) {
				doSignUp();
			} else {
			
				AccountFacade facade = new AccountFacade();
				// Without credentials nothing is done, not even pushing pending local changes.
				if ( facade.checkCredentials(this) != null ) {
	
							
					// first process any local updates we might have
					CalendarProvider.SelectedCalendarAPI apiType = CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API;
					if( (ACTION_PROCESS_LOCAL_BIRTHDAYS_CHANGES.equals(action)) || (ACTION_UPDATE_CALENDAR_BIRTHDAYS.equals(action))) {
						apiType = CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API;
					}
					// Local changes go to the server before any load, for every action. The two
					// birthday actions push appointments through the birthdays API.
					processLocalUpdates(apiType);

					if ( (ACTION_PROCESS_LOCAL_CHANGES.equals(action)) || (ACTION_PROCESS_LOCAL_BIRTHDAYS_CHANGES.equals(action))) {
						// do nothing since we've already processed local updates
					} else if ( ACTION_UPDATE_TODO_LISTS.equals(action)) {
						loadLists(ResourceState.CoziDataType.TODO_LIST);
					} else if ( ACTION_UPDATE_SHOPPING_LISTS.equals(action)) {
						loadLists(ResourceState.CoziDataType.SHOPPING_LIST);
					} else if ( ACTION_UPDATE_CALENDAR.equals(action)) {
							
						// get the date from the inbound intent
						long date = intent.getExtras().getLong(KEY_CALENDAR_DATE, -1);
						
						// -1 is the default when KEY_CALENDAR_DATE is missing. The request is then
						// dropped, and only STOPPED is broadcast.
						if (date != -1) {
							Date theDate = new Date(date);
							loadCalendarMonth(theDate);
						}
					} else if (ACTION_UPDATE_CALENDAR_BIRTHDAYS.equals(action)) {
						long date = intent.getExtras().getLong(KEY_CALENDAR_DATE, -1);						
						if (date != -1) {
							Date theDate = new Date(date);
							loadCalendarBirthdays(theDate);
						}
					} else if ( ACTION_UPDATE_PENDING_REMINDERS.equals(action)) {
						loadPendingReminders();
					} else if ( ACTION_UPDATE_JOURNAL.equals(action) ) {
						int offset = intent.getExtras().getInt(KEY_JOURNAL_OFFSET, -1);
						int count = intent.getExtras().getInt(KEY_JOURNAL_COUNT, -1);
						boolean trimCache = intent.getExtras().getBoolean(KEY_TRIM_CACHE);
			
						// A missing or invalid offset or count drops the request. Offset 0 is
						// valid, and count must be at least 1.
						if ( (offset >= 0) && (count > 0) ){
							loadJournal(offset, count, trimCache);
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
							String cobrandKey = intent.getStringExtra(KEY_COBRAND_KEY);
							loadCobrand(cobrandKey);
						} else if (ACTION_UPDATE_CARRIER_INFORMATION.equals(action)) {
			
						loadCarrierInformation();
					} else if (ACTION_UPDATE_PHONE_SETTINGS.equals(action)) {
			
						loadPhoneSettings();
					} else if (ACTION_UPDATE_DEVICE_NOTIFICATION_SETTINGS.equals(action)) {
			
						loadDeviceNotificationSettings();
					} else if (ACTION_RESEND_PHONE_ACTIVATION.equals(action)) {
						String phoneNumberKey = intent.getExtras().getString(KEY_PHONE_NUMBER_KEY);
						resendPhoneActivation(phoneNumberKey);
					}  else if (ACTION_UPLOAD_PHOTO.equals(action)) {
						String filePath = intent.getExtras().getString(KEY_PHOTO_FILE_PATH);
			 			uploadPhoto(filePath);
			 		} else if (ACTION_UPDATE_COBRAND_IMAGES.equals(action)) {
			 			String cobrandKey = intent.getStringExtra(KEY_COBRAND_KEY);
			 			String[] imageUrls = intent.getStringArrayExtra(KEY_IMAGE_URLS);
			 			if(imageUrls != null && imageUrls.length > 0) {
			 				for(int i = 0; i < imageUrls.length; i++) {
			 					downloadImage(imageUrls[i], cobrandKey);
			 				}
			 			}
			 			// COBRAND_UPDATED is sent even when no URL was given or every download
			 			// failed.
			 			Intent updatedIntent = new Intent();
		 				updatedIntent.setAction(ACTION_COBRAND_UPDATED);
		 				this.sendBroadcast(updatedIntent);
			 		}
				}
			}
		} finally {
			sendIntent(ACTION_STOPPED);
		}
	}

	/**
	 * Performs the sign up operation against the server.
	 */
	private void doSignUp() {
		TransactionCache cache = TransactionCache.getInstance(this.getApplicationContext());
		// Sign-up data waits in the cache under the fixed id "householdSignup". Without it nothing
		// happens and no broadcast is sent.
		ResourceState resource = cache.getResource("householdSignup");
		if(resource != null) {
			HouseholdSignup signup = new HouseholdSignup(resource.getJson());
			AccountFacade facade = new AccountFacade();
			ResponseStatus signupStatus = facade.createAccount(this, signup);
			cache.serverUpdateComplete(resource, signupStatus.getStatusCode(), signupStatus.getErrorStatus(), signupStatus.getErrorMessage());
			// The stored sign-up is removed once the recorded status leaves it with no local
			// changes.
			cache.deleteIfNoLocalChanges(resource.getId(), false);
			sendIntent(ResourceState.CoziDataType.SIGN_UP.getBroadcastAction());
		}
	}

	private void uploadPhoto(String photoFilePath) {
		ResponseStatus rs = new ResponseStatus();
		boolean tryAgain = true;
		int retryCount = 0;
		// Same two-attempt limit as the loads: a 401 re-authenticates and retries once.
		while (tryAgain && retryCount <= RETRY_TIMES) {
			tryAgain = false;
			try {
				RestResponse resp = RestCaller.uploadPhoto(this, photoFilePath);
				rs = RestUtils.processResponseStatus(resp);
				if (checkForAuth(rs, this)) {
					tryAgain = true;
					retryCount++;
				}
			} catch (IOException e) {
				LogUtils.d(this, LOG, "Photo upload failed, status: " + rs.getStatusCode(), e);
				rs.setErrorStatus(ResourceState.ErrorStatus.RETRY);
				rs.setErrorMessage(e.getMessage());
				rs.setStatusCode(599);
				break;
			}
		}
		//Save off the results of the upload
		TransactionCache cache = TransactionCache.getInstance(this);
		// The upload result is cached with the file path as its id.
		ResourceState r = new ResourceState(photoFilePath);
		r.setDataType(ResourceState.CoziDataType.PHOTO);
		r.setChangeType(ResourceState.ChangeType.NONE);
		if(ResourceState.ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
			String json = rs.getRestResponse().getOutput();
			r.setJson(json);
			cache.updateResource(r);
			
			//Broadcast the results of the upload
	 		Intent intent = new Intent();
	 		intent.setAction(ACTION_PHOTO_UPLOADED);
	 		intent.putExtra(KEY_PHOTO_JSON, json);
	 		intent.putExtra(KEY_PHOTO_FILE_PATH, photoFilePath);
	 		intent.putExtra(KEY_STATUS_CODE, rs.getStatusCode());
	 		this.sendBroadcast(intent);
		} else {
			r.setTimeLastLocalChange(System.currentTimeMillis());
			cache.serverUpdateComplete(r, rs.getStatusCode(), rs.getErrorStatus(), rs.getErrorMessage());
			//Broadcast the upload error
	 		Intent intent = new Intent();
	 		intent.setAction(ACTION_PHOTO_UPLOAD_ERROR);
	 		intent.putExtra(KEY_STATUS_CODE, rs.getStatusCode());
	 		this.sendBroadcast(intent);
		}
	}

	/**
	 * Call the server to resend SMS for phone activation.
	 * 
	 * @param phoneNumberKey the key of the phone number to which to resend
	 * SMS activation.
	 */
	private void resendPhoneActivation(String phoneNumberKey) {
		ResponseStatus rs = new ResponseStatus();
		boolean tryAgain = true;
		int retryCount = 0;
		// The result is neither broadcast nor stored; only the re-authentication retry has any
		// effect.
		while (tryAgain && retryCount <= RETRY_TIMES) {
			tryAgain = false;
			try {
				RestResponse resp = RestCaller.resendActivation(this, phoneNumberKey);
				rs = RestUtils.processResponseStatus(resp);
				if (checkForAuth(rs, this)) {
					tryAgain = true;
					retryCount++;
				}
			} catch (IOException e) {
				rs.setErrorStatus(ResourceState.ErrorStatus.RETRY);
				rs.setErrorMessage(e.getMessage());
				rs.setStatusCode(599);
				break;
			}
		}
	}
	
	/**
	 * Use this method to send a broadcast message when we have errors
	 * retrieving the data for a particular category.
	 * 
	 * @param dataType the data type whose load failed.
	 */
	private void broadcastLoadError(ResourceState.CoziDataType dataType,
			ResponseStatus rs) {
		Intent intent = new Intent();
		intent.setAction(ACTION_LOAD_ERROR);
		// The data type travels as its toString() text and the status code as an int, where 599
		// means a network failure.
		intent.putExtra(KEY_DATA_TYPE, dataType.toString());
		intent.putExtra(KEY_STATUS_CODE, rs.getStatusCode());
		this.sendBroadcast(intent);
	}

	/**
	 * Loads the entire subscription
	 */
	private void loadSubscription() {
		loadData(ResourceState.CoziDataType.SUBSCRIPTION, 
					ACTION_SUBSCRIPTION_UPDATED, 
					Subscription.class,
					null);
			
	}
	
	private void loadSubscriptionOffering() {
		loadData(ResourceState.CoziDataType.SUBSCRIPTION_OFFERING, 
					ACTION_SUBSCRIPTION_OFFERING_UPDATED, 
					SubscriptionOffering.class,
					null);
			
	}
	
	/**
	 * Loads the client status.
	 */
	private void loadClientStatus() {
		loadData(ResourceState.CoziDataType.CLIENT_STATUS, 
					ACTION_CLIENT_STATUS_UPDATED, 
					ClientStatus.class, 
					null);
			
	}
	
	/**
	 * Loads the Cobrand object
	 */
	private void loadCobrand(String cobrandKey) {
		loadData(ResourceState.CoziDataType.COBRAND, 
					ACTION_COBRAND_UPDATED, 
					Cobrand.class, 
					cobrandKey);
			
	}

	/**
	 * loads the carrier information
	 */
	private void loadCarrierInformation() {
		loadData(ResourceState.CoziDataType.CARRIER_INFORMATION, 
					ACTION_CARRIER_INFORMATION_UPDATED, 
					CarrierInformation.class,
					null);
	}

	/**
	 * loads the phone settings for a household
	 */
	private void loadPhoneSettings() {
		loadData(ResourceState.CoziDataType.PHONE_SETTINGS, 
					ACTION_PHONE_SETTINGS_UPDATED, 
					PhoneSettings.class,
					null);
	}

	/**
	 * Loads the household with a call to the server if there have been
	 * updates.
	 */
	private void loadHousehold() {
		loadData(ResourceState.CoziDataType.HOUSEHOLD, 
					ACTION_HOUSEHOLD_UPDATED, 
					Household.class,
					null);
	}

	/**
	 * Loads the journal settings from the server.
	 */
	private void loadJournalSettings() {
		loadData(ResourceState.CoziDataType.JOURNAL_SETTINGS, ACTION_JOURNAL_SETTINGS_UPDATED, JournalSettings.class, null);
	}
	

	/**
	 * Loads the deviceNotification settings from the server
	 */
	private void loadDeviceNotificationSettings() {
		loadData(ResourceState.CoziDataType.DEVICE_NOTIFICATION_SETTINGS, ACTION_DEVICE_NOTIFICATION_SETTINGS_UPDATED, DeviceNotificationSettings.class, null);
	}

	private boolean checkForAuth(ResponseStatus rs, Context context) {
		boolean result = false;
		// Only 401 triggers re-authentication. A true result tells the caller to retry, and every
		// caller caps this at one retry.
		if ( rs.getStatusCode() == 401) {
			// this means that we have a 401.  That probably means
			// that we need to re-authenticate
			AccountFacade facade = new AccountFacade();
			facade.reAuthenticate(this);
			result = true;
		}
		
		return result;
	}
	
	private void loadData(ResourceState.CoziDataType dataType, String broadcastAction, Class<? extends Model> modelClass, String metaDataKey) {


		// Each model class keeps its eTag in a preferences file named after the class, so types
		// never share a stored eTag.
		SharedPreferences prefs =getSharedPreferences(modelClass.getName(), 0);
		
		String eTag = prefs.getString(FIELD_ETAG, null);
		
		TransactionCache cache = TransactionCache.getInstance(this);
		
		// if we don't have a model for the data in our cache for this
		// household ref id, we need to ignore the etag that we have stored
		
		List<String> ids = cache.getAllResourceIds(dataType);
		// The eTag is sent only when at least one resource of this type is cached, so an empty
		// cache always gets full data back instead of a 304.
		if ( (ids == null) || (ids.size() == 0) ) {
			eTag = null;
		}
		
		ResponseStatus rs = new ResponseStatus();
		boolean tryAgain = true;
		int retryCount = 0;
		// RETRY_TIMES is 1, so at most two calls are made: the first, and one more after a 401
		// triggered re-authentication. Any other status ends the loop at once.
		while( tryAgain && (retryCount <= RETRY_TIMES) ) {
			tryAgain = false;
			
			// get the results from the server
			try {
				RestResponse resp = null;
				// Client status and cobrand are fetched without the stored eTag. Only the generic
				// getData call sends it, and metaDataKey is used only for cobrand.
				if ( ResourceState.CoziDataType.CLIENT_STATUS.equals(dataType) ) {
					resp = RestCaller.getClientStatus(this);
				} else if (ResourceState.CoziDataType.COBRAND.equals(dataType) ){
					resp = RestCaller.getCobrand(this, metaDataKey);
				} else {
					resp = RestCaller.getData(this, dataType, eTag);
				}
				
				rs = RestUtils.processResponseStatus(resp);
				
				if ( this.checkForAuth(rs, this) ) {
					tryAgain = true;
					retryCount++;
				}
			} catch (IOException e) {
				LogUtils.d(this, LOG, "Problem retrieving " + dataType.toString(), e);
				rs.setErrorStatus(ResourceState.ErrorStatus.RETRY);
				rs.setErrorMessage(e.getMessage());
				// 599 marks a network failure with RETRY status. Later checks see a result that is
				// neither 304 nor success, and a load error is broadcast.
				rs.setStatusCode(599);
				break;
			} catch (JSONException e) {
				LogUtils.d(this, LOG, "Problem retrieving " + dataType.toString(), e);
				rs.setErrorStatus(ResourceState.ErrorStatus.FAILED);
				rs.setErrorMessage(e.getMessage());
				break;
			}
		}
		
		// if the status code is a 304, then we have all of our data
		// and so we're good to leave...
		
		if ( rs.getStatusCode() != 304) {			
			
			// A 304 means the cached copy matches the sent eTag. Nothing is written, stored or
			// broadcast, not even a load error.
			Model model = null;
			
			// if we have success, store the data that we got in the cache.
			
			if ( ResourceState.ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
			
				// A 204 empties every cached resource of this type. model stays null, so the
				// subscription check below is skipped.
				if ( rs.getStatusCode() == 204) {
					// this is a no content result, which means that we
					// don't have any content for this; so go ahead and clear
					// the cache
					cache.deleteAll(dataType);
				} else {
					model = JsonUtils.jsonStringToModel(this, rs.getRestResponse().getOutput(), modelClass, true);
					ResourceState r = new ResourceState(model.getId());
					r.setDataType(dataType);
	
					// we need to store the entire object as JSON locally because
					// we have to retain all of the extended properties
					r.setJson(rs.getRestResponse().getOutput());
	
					r.setChangeType(ResourceState.ChangeType.NONE);
					cache.updateResource(r);
				}
				
				// get the new eTag to save
				eTag = rs.getRestResponse().getETag();
				// The eTag is stored only on success and after the cache write. A response without
				// one keeps the older stored eTag.
				if ( eTag != null ) {
					// save off the eTag
					SharedPreferences prefs2 = getSharedPreferences(modelClass.getName(), 0);
					SharedPreferences.Editor editor = prefs2.edit();
					editor.putString(FIELD_ETAG, eTag);
					editor.commit();
				}

				cache.setHasLoadedData(dataType, true);

				// broadcast that we have an update for this data type
				Intent intent = new Intent();
				intent.setAction(broadcastAction);
				this.sendBroadcast(intent);
				
				// let's check to see if we need to add a notification that the purchase was successful
				// only check for this when we have loaded a new subscription
				if ( dataType == ResourceState.CoziDataType.SUBSCRIPTION && model != null) {
					// The success notice needs all three: a purchase marked pending in the cache,
					// no pending confirmation on the subscription, and a status of exactly
					// "active".
					if ( cache.isPurchasePending() && 
							(((Subscription)model).getStatusPendingConfirmation())==false && 
							(((Subscription)model).getStatus().equals("active")) ) {
					
						AlertUtils.showSubscriptionSuccessNofication(this.getApplicationContext(), cache, ((Subscription)model).getProduct());
					}
				}
				
			} else {
				this.broadcastLoadError(dataType, rs);
			}
		}
		
	}

	/**
	 * Loads the lists for the household.
	 */
	private void loadLists(ResourceState.CoziDataType listType) {
		
		List<ListModel<?>> lists = null;
		// To-do lists are the default. Any type other than SHOPPING_LIST loads as to-do lists and
		// sends the to-do broadcast.
		Class<? extends ListModel<?>> listTypeClass = ToDoList.class;
		String action = ACTION_TODO_LISTS_UPDATED;
		if ( listType.equals(ResourceState.CoziDataType.SHOPPING_LIST) ) {
			listTypeClass = ShoppingList.class;
			action = ACTION_SHOPPING_LISTS_UPDATED;
		} 
		

		SharedPreferences prefs = getSharedPreferences(listTypeClass.getName(), 0);
		
		String eTag = prefs.getString(FIELD_ETAG, null);
		
		TransactionCache cache = TransactionCache.getInstance(this);
		
		// if we don't have a model for the data in our cache for this
		// household ref id, we need to ignore the etag that we have stored
		
		List<String> listIds = cache.getAllResourceIds(listType);
		if ( (listIds == null) || (listIds.size() == 0) ) {
			eTag = null;
		}
			
		ResponseStatus rs = new ResponseStatus();
		boolean tryAgain = true;
		int retryCount = 0;
		while( tryAgain && (retryCount <= RETRY_TIMES) ) {
			tryAgain = false;
			
			// get the results from the server
			try {
				RestResponse resp = RestCaller.getData(this, listType, eTag);
				rs = RestUtils.processResponseStatus(resp);
				
				if ( this.checkForAuth(rs, this) ) {
					tryAgain = true;
					retryCount++;
				}
			} catch (IOException e) {
				LogUtils.d(this, LOG, "Problem retrieving lists", e);
				rs.setErrorStatus(ResourceState.ErrorStatus.RETRY);
				rs.setErrorMessage(e.getMessage());
				rs.setStatusCode(599);
				break;
			}
		}
		
		// if the status code is a 304, then we have all of our data
		// and so we're good to leave...
		
		if ( rs.getStatusCode() != 304) {		
			
			// if we have success, store the data that we got in the cache.
			
			if ( ResourceState.ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
				try {
					// A parse failure turns success into FAILED with 400, and the next check
					// reports it as a load error. The new eTag is taken only after a clean parse,
					// so a bad body never replaces the stored one.
					lists = JsonUtils.jsonToModel(new JSONArray(rs.getRestResponse().getOutput()), listTypeClass);
					// get the new eTag to save
					eTag = rs.getRestResponse().getETag();

				} catch (JSONException e) {
					LogUtils.log(this, LOG, "Problem parsing returned lists json", e);
					rs.setErrorStatus(ResourceState.ErrorStatus.FAILED);
					rs.setErrorMessage(e.getMessage());
					rs.setStatusCode(400);
				}
			}

			// see if we have data returned over the wire and...
			// if we do, then we have to remove the returned ids from the current set
			// and at the end delete anything remaining since it's been deleted on the server
			if ( ResourceState.ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
				// listIds starts as every cached list id. Removing the returned ids leaves exactly
				// the lists the server no longer has.
				if ( lists != null) {
					if ( lists.size() > 0 ) {
						for (Model m : lists) {
							listIds.remove(m.getId());
						}
					}
				}
				
				if ( eTag != null ) {
					// save off the eTag
					SharedPreferences prefs2 = getSharedPreferences(listTypeClass.getName(), 0);
					SharedPreferences.Editor editor = prefs2.edit();
					editor.putString(FIELD_ETAG, eTag);
					editor.commit();
				}
				
				if ( listIds.size() > 0 ) {
					for (String id : listIds) {
						// A stale list is removed only if it has no pending local changes.
						cache.deleteIfNoLocalChanges(id, true);
					}
				}
				
				// This runs after the stale lists are removed, so the returned ids are only lists
				// written by this load.
				List<String> updated = cacheLists(lists, listType);
			
				Intent intent = new Intent();
				intent.setAction(action);
				
				// KEY_UPDATED_IDS is attached only when at least one list was written, so
				// receivers must handle the extra being absent.
				if ( updated != null ) {
					if (updated.size() > 0) {
						intent.putExtra(KEY_UPDATED_IDS, updated.toArray(new String[updated.size()]));
					}
				}
				
				this.sendBroadcast(intent);
			} else {
				this.broadcastLoadError(listType, rs);
			}
		}
		
	}	
	
	/**
	 * Updates the local cache with the lists from the list array.
	 * 
	 * @param inboundLists the list of lists with which to update the cache.
	 */
	private List<String> cacheLists(List<ListModel<?>> inboundLists, ResourceState.CoziDataType listType) {
		List<String> updatedLists = new ArrayList<String>();
		
		TransactionCache cache = TransactionCache.getInstance(this);
		if(inboundLists != null && inboundLists.size() > 0) {
			// All list and item writes share one transaction, which is ended in finally even if a
			// write throws.
			cache.startTransaction();
			try {
				int i = 0;
				for (ListModel<?> l : inboundLists) {
					// The cached copy r is read before updateIfNoLocalChanges can overwrite it, so
					// the version check below compares against the old list.
					ListInfo li = new ListInfo(l);
					
					// see it we have a version of this stored
					ResourceState r = cache.getResource(l.getId());
					// add the record to the cache
					ResourceState r2 = new ResourceState(li.getId());
					r2.setDataType(listType);
					r2.setJson(li.getJSONString());
					r2.setChangeType(ResourceState.ChangeType.NONE);
					// Sort follows the server order: the first returned list gets 0, the next 1,
					// and so on.
					r2.setSort(i++);
					// Only lists for which updateIfNoLocalChanges reports a write are returned as
					// updated.
					boolean wasUpdated = cache.updateIfNoLocalChanges(r2);
					
					if(wasUpdated) {
						//Collect the ids of each list that was updated
						updatedLists.add(li.getId());
					}

					// only update all of the items if we have a different version
					// entity in the server

					if ( r == null) {

						this.syncListItems(cache, l);

					} else {

						// we have a version, so we can use it;
						// see if it was updated
						boolean updated = true;

						ListInfo oldListInfo = JsonUtils.jsonStringToModel(r.getJson(), ListInfo.class);
						// Items are re-synced only when the server version differs from the cached
						// one. Equal versions skip the item pass even though the list record was
						// just rewritten.
						if ( oldListInfo.getVersion() == l.getVersion() ) {
							updated = false;
						}

						if ( updated) {
							this.syncListItems(cache, l);
						}

					}
				}
			} finally {
				cache.endTransaction();
			}

		}

		// This is set even when inboundLists is null or empty, so an empty result still counts as
		// loaded.
		cache.setHasLoadedData(listType, true);
		return updatedLists;
	}

	/**
	 * Updates the items in the list.
	 * 
	 * @param cache the transaction cache to use in updating the list items.
	 * @param todoList the list whose items we're updating.
	 */
	private void syncListItems(TransactionCache cache, ListModel<?> todoList) {
		
		// Items are sorted by their server position, starting at 0.
		int i = 0;
		
		// get the items for the list
		List<String> todoListItemsIds = cache.getAllChildrenIds(todoList.getId());
		// Every returned id is struck from the cached child ids, so what remains are items the
		// server no longer has.
		for (Object listItem : todoList.getItems()) {
			Model item = (Model) listItem;
			
			ResourceState li = new ResourceState(item.getId());
            // The item type comes from the list, so to-do and shopping items are stored under
            // their own child types.
            li.setDataType(todoList.getChildType());
            li.setJson(item.getJSONString());
            li.setChangeType(ResourceState.ChangeType.NONE);
            li.setSort(i++);
            li.setParentId(todoList.getId());
            cache.updateIfNoLocalChanges(li);
			
			todoListItemsIds.remove(item.getId());
		}
		
		// delete any items that have been removed
		if ( todoListItemsIds != null ) {
			// Each leftover item is removed only if it has no local changes.
			for ( String id : todoListItemsIds) {
				// we can delete it since it has been deleted in the
				// server
				cache.deleteIfNoLocalChanges(id, false);
			}
		}

	}

	/**
	 * loads a page of the journal.
	 */
	private void loadJournal(int offset, int count, boolean trimCache) {
		
		// the total number of items in the journal is unknown from the service. so when retrieved on a page from the server
		// add 1 more to the items being asked for this call. this way, we can check if we've received more than the
		// requested count and if so, we know there are more pages available.

		count += 1;
		
		// storing etags in the preferences instead of the cache, because the cache stores individual posts. and we do not know
		// what offset to group journal posts to determine if they match  the last page we loaded to on the service level. so simply store it
		// in the preferences and compare it.
		
		String preferenceKey = FIELD_ETAG + offset + "_" + count;
		// count is already one higher than the caller asked for, so the key names the widened
		// page: offset 20 with 10 requested reads and writes "etag20_11".
		SharedPreferences prefs = getSharedPreferences(Journal.class.getName(),0);
		String eTag = prefs.getString(preferenceKey, null);
		int onDiskVersion = prefs.getInt(FIELD_VERSION, -1);
		
		TransactionCache cache = TransactionCache.getInstance(this);
		
		// if we don't have a model for the data in our cache for this
		// household ref id, we need to ignore the etag that we have stored
		
		List<String> ids = cache.getAllResourceIds(ResourceState.CoziDataType.JOURNAL_POST);
		// Dropping both the eTag and the stored version forces a full fetch of this page. For
		// example, 15 cached posts with offset 20 means posts 15 to 19 are missing, so this page's
		// eTag is not sent.
		if ( (ids == null) || (ids.size() == 0) || (ids.size() < offset)) {
			// the eTag for a particular page is only valid when we have all of the pages
			// up to it...  so if we have fewer resources than our current offset
			// then there are missing pages and we should ignore the etag so that we
			// get them.
			eTag = null;
			onDiskVersion = -1;
		}
		
		ResponseStatus rs = new ResponseStatus();
		boolean tryAgain = true;
		int retryCount = 0;
		while( tryAgain && (retryCount <= RETRY_TIMES) ) {
			tryAgain = false;
			
			// get the results from the server
			try {
				RestResponse resp = RestCaller.getJournalPosts(this, offset, count, eTag);
				rs = RestUtils.processResponseStatus(resp);
				if ( this.checkForAuth(rs, this) ) {
					tryAgain = true;
					retryCount++;
				}
			} catch (IOException e) {
				LogUtils.d(this, LOG, "Problem retrieving lists", e);
				rs.setErrorStatus(ResourceState.ErrorStatus.RETRY);
				rs.setErrorMessage(e.getMessage());
				rs.setStatusCode(599);
				break;
			}
		}
		
		// if the status code is a 304, then we have all of our data
		// and so we're good to leave...
		
		if ( rs.getStatusCode() != 304) {
			
			// if we have success, store the data that we got in the cache.
			
			if ( ResourceState.ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
				
				Journal journal = JsonUtils.jsonStringToModel(rs.getRestResponse().getOutput(), Journal.class);
				
				String eTag2 = rs.getRestResponse().getETag();
				if ( eTag2 != null) {
					// save off the eTag
					SharedPreferences prefs2 = getSharedPreferences(Journal.class.getName(), 0);
					SharedPreferences.Editor editor = prefs2.edit();
					editor.putString(preferenceKey, eTag2);
					editor.commit();
				}
										
				cache.startTransaction();
				try {
					// Only a first page fetched with trimCache can rebuild the cache. A server
					// version of -1, or one that differs from the stored version, deletes every
					// cached post, resets the total to unknown (-1) and records the new version. A
					// cache that held no posts set onDiskVersion to -1 above, so it also takes
					// this path.
					if( trimCache && offset == 0 && journal != null && (journal.getVersion() == -1 || journal.getVersion() != onDiskVersion) ) {
						// we have journal posts that have been deleted and we want to remove them from the cache and display
						cache.deleteAll( ResourceState.CoziDataType.JOURNAL_POST );
	
						// since we could have cached the total number of journal posts in cache, we also need to remove that value since we're stripping the local values.
						cache.setTotalJournalPostCount(-1);
						
						// store off the new version
						SharedPreferences prefs2 = getSharedPreferences(Journal.class.getName(), 0);
						SharedPreferences.Editor editor = prefs2.edit();
						editor.putInt(FIELD_VERSION, journal.getVersion());
						editor.commit();
						
					}
					
					if ( journal != null && journal.getPosts() != null && journal.getPosts().size() > 0) {
						
						// index starts at 1, so with count 11, posts 1 to 10 are cached. The
						// eleventh was fetched only to detect another page and is skipped.
						int index = 1;
						for ( Model j : journal.getPosts()) {
							
							// only looping over the count as asked by the user. for the pages to be built properly, the service call needs to ask for 1 more. but
							// that shouldn't be stored as part of the cache.
							if (index < count) {
								// go ahead and cache items returned since they're not dirty locally (only actually created items can be dirty)
								ResourceState r2 = new ResourceState(j.getId());
								r2.setDataType(ResourceState.CoziDataType.JOURNAL_POST);
								r2.setJson(j.getJSONString());
								r2.setChangeType(ResourceState.ChangeType.NONE);
								
								// the sort value of this model should be the time of the story
								r2.setSort(((JournalPost)j).getFloatingStoryDate().getTime());
								cache.updateIfNoLocalChanges(r2);
							}
							index++;
						}
						
						int total = cache.getTotalJournalPostCount();
						
						// currentTotal includes the extra post. Offset 20 with 11 posts gives 31,
						// one more than the 30 posts cached. With 7 posts, fewer than count, this
						// is the last page, and the total is set to 27 even if a larger total was
						// stored before.
						int currentTotal = offset + journal.getPosts().size();
						
						if ( (currentTotal > total) || (journal.getPosts().size() < count) ){
							cache.setTotalJournalPostCount(currentTotal);
						}
						
					} else {
						// An empty page leaves a known total alone and turns an unknown (-1) total
						// into 0.
						if ( cache.getTotalJournalPostCount() == -1) {
							cache.setTotalJournalPostCount(0);
						}
					}
				} finally {
					cache.endTransaction();
				}

				cache.setHasLoadedData(ResourceState.CoziDataType.JOURNAL_POST, true);

				// broadcast that we have an update for this data type
				Intent intent = new Intent();
				intent.setAction(ACTION_JOURNAL_UPDATED);
				sendBroadcast(intent);
				
			} else {
				broadcastLoadError(ResourceState.CoziDataType.JOURNAL_POST, rs);
			}
		}
	}	

	/**
	 * loads pending reminders from the server
	 */
	private void loadPendingReminders() {
		Date startDate = new Date();
		// The eTag key is "etag" plus today's date in yyyy-MM-dd form, so each new day starts
		// without an eTag.
		String preferenceKey = FIELD_ETAG + DAY_DATE_FORMAT.format(startDate);
		String eTag = PreferencesUtils.getString(this, PreferencesUtils.CoziPreferenceFile.PENDING_REMINDERS_ETAGS, preferenceKey, null);
		ResponseStatus responseStatus = new ResponseStatus();
		TransactionCache cache = TransactionCache.getInstance(this);
		
		ResourceState r = cache.getResource("pendingRemindersId");
		if(r == null) {
			//If there is no cached copy, then don't send an etag
			eTag = null;
		}
		try {
			String deviceId = PreferencesUtils.getOrCreateAndGetDeviceId(this);
			int numRetries = 0;
			boolean tryAgain = true;

			// Up to two calls are made, each asking for the 14 days starting now. The IOException
			// catch sits outside the loop, so a network error ends all attempts.
			while (tryAgain && (numRetries <= RETRY_TIMES)) {
				tryAgain = false;
				
				// Get the results from the server
				RestResponse restResponse = RestCaller.getPendingReminders(this, startDate, 14, deviceId, eTag);
				
				responseStatus = RestUtils.processResponseStatus(restResponse);
				if (this.checkForAuth(responseStatus, this)) {
					tryAgain = true;
					numRetries++;
				}
			}
		} catch (IOException e) {
			LogUtils.d(this, LOG, "Problem retrieving " + ResourceState.CoziDataType.PENDING_REMINDERS.toString(), e);
			responseStatus.setErrorStatus(ResourceState.ErrorStatus.RETRY);
			responseStatus.setErrorMessage(e.getMessage());
			responseStatus.setStatusCode(599);
		}
		// A 304 writes and broadcasts nothing.
		if (responseStatus.getStatusCode() != 304) {
			if (ResourceState.ErrorStatus.SUCCESS.equals(responseStatus.getErrorStatus())) {
				
				// We are just to serialize to a custom model object
				PendingReminders pendingReminders = JsonUtils.jsonStringToModel(responseStatus.getRestResponse().getOutput(), PendingReminders.class);
				
				// Cache the etag with the start date of the pending reminders
				if (responseStatus.getRestResponse().getETag() != null) {
					// Only the etag for the current day is kept, so clear the older ones first.
					PreferencesUtils.clearPreferenceFile(this, PreferencesUtils.CoziPreferenceFile.PENDING_REMINDERS_ETAGS);
					String eTagValue = responseStatus.getRestResponse().getETag();
					PreferencesUtils.putString(this, PreferencesUtils.CoziPreferenceFile.PENDING_REMINDERS_ETAGS, preferenceKey, eTagValue);
				}			
				
				// A null parse result still broadcasts the update, with the cache unchanged.
				if (pendingReminders != null) {
					ResourceState resourceState = new ResourceState(pendingReminders.getId());
					resourceState.setDataType(ResourceState.CoziDataType.PENDING_REMINDERS);
					resourceState.setJson(responseStatus.getRestResponse().getOutput());
					resourceState.setChangeType(ResourceState.ChangeType.NONE);
					cache.updateResource(resourceState);
					
				} 
				Intent intent = new Intent();
				intent.setAction(ACTION_PENDING_REMINDERS_UPDATED);
				sendBroadcast(intent);
			} else {
				this.broadcastLoadError(ResourceState.CoziDataType.PENDING_REMINDERS, responseStatus);
			}
		}
	
	}
	
	/**
	 * loads one month of appointments.
	 * 
	 * @param theDate the date indicating the month whose appts we want to load
	 */
	private void loadCalendarMonth(Date theDate) {
		
		Date FirstDOM = DateUtils.truncateToMonth(theDate);

		int numDays = DateUtils.getDaysInMonth(theDate);

		// Month keys read "etag" plus yyyy-MM of the first day, giving one eTag per month.
		String preferenceKey = FIELD_ETAG + MONTH_DATE_FORMAT.format(FirstDOM);
		loadCalendarData(FirstDOM, numDays, preferenceKey, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
	}
	
	/**
	 * loadCalendarBirthdays
	 * @param theDate the date indicating the year whose birthdays you want to load
	 */
	private void loadCalendarBirthdays(Date theDate) {
		// query for an entire year's worth of data at a time, but no need to get key by month intervals
		// as birthdays_api only works on month/day not year/month/day like ALL_ITEMS_API
		Date dateOfYear = DateUtils.truncateToYear(theDate);
		// One key is shared across all years, matching the month-and-day cache key used for
		// birthdays.
		String preferenceKey = "etagbirthdays";
		// 366 days from the first of the year covers a full leap year.
		loadCalendarData(dateOfYear, 366, preferenceKey, CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
	}
	
	/**
	 * private helper for loadCalendarMonth and loadCalendarBirthdays to basically get the data
	 * @param startDay - day to start at
	 * @param numDays - how many days worth of data (<=366) goes from startDay to startday + numDays
	 * @param preferenceKey - key for this daterange work of data
	 * @param calendarApi - birthdays or all_items api from provider calendar
	 */
	
	private void loadCalendarData(Date startDay, int numDays, String preferenceKey, CalendarProvider.SelectedCalendarAPI calendarApi) {

		String eTag = PreferencesUtils.getString(this, PreferencesUtils.CoziPreferenceFile.CALENDAR_ETAGS ,preferenceKey, null);
		ResponseStatus responseStatus = new ResponseStatus();
		TransactionCache cache = TransactionCache.getInstance(this);
		
		// Sending the eTag depends on the start day being cached: yyyy-MM-dd for the all-items
		// API, "MM dd" for birthdays, so a year start gives "01 01".
		String transcationCacheKey = DAY_DATE_FORMAT.format(startDay); // default transactionCacheKey is DAY_DATE_FORMAT, different for birthdays
		if(CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API.equals(calendarApi)){
			transcationCacheKey = DAY_MONTH_ONLY_FORMAT.format(startDay);
		}
		
		ResourceState r = cache.getResource(transcationCacheKey);
		if(r == null) {
			//If there is no cached copy, then don't send an etag
			eTag = null;
		}
		
		// could be for all items api or for birthdays if it is birthdays
		int numRetries = 0;
		boolean tryAgain = true;

		while (tryAgain && (numRetries <= RETRY_TIMES)) {
			tryAgain = false;
			
			// Get the results from the server
			try {
				RestResponse restResponse = RestCaller.getCalendarItems(this, startDay, numDays, eTag, calendarApi);
				responseStatus = RestUtils.processResponseStatus(restResponse);
				if (this.checkForAuth(responseStatus, this)) {
					tryAgain = true;
					numRetries++;
				}
			} catch (IOException e) {
				LogUtils.d(this, LOG, "Problem retrieving calendar", e);
				responseStatus.setErrorStatus(ResourceState.ErrorStatus.RETRY);
				responseStatus.setErrorMessage(e.getMessage());
				responseStatus.setStatusCode(599);
				break;
			}
		}
		if (responseStatus.getStatusCode() != 304) {
			if (ResourceState.ErrorStatus.SUCCESS.equals(responseStatus.getErrorStatus())) {

				// We are just to serialize to a calendar object
				Calendar cal = JsonUtils.jsonStringToModel(responseStatus.getRestResponse().getOutput(), Calendar.class);

				// Cache the etag with the start date of the calendar, either allitems 'All Other Appointments' api or 'Birthdays' api
				if (responseStatus.getRestResponse().getETag() != null) {
					String eTagValue = responseStatus.getRestResponse().getETag();
					PreferencesUtils.putString(this, PreferencesUtils.CoziPreferenceFile.CALENDAR_ETAGS, preferenceKey, eTagValue);
				}

				// The empty id lists confirm no local update, so every item goes through
				// updateIfNoLocalChanges and dirty items keep their local version.
				List<String> rejectedIds = new ArrayList<String>(0);
				List<String> updateIds = new ArrayList<String>(0);
				if (cal != null) {
					this.updateCache(cal, updateIds, rejectedIds, calendarApi);
				}
				Intent intent = new Intent();
				intent.setAction(ACTION_APPOINTMENTS_UPDATED);
				this.sendBroadcast(intent);
				
			} else {
				// Failures from either API are reported as CALENDAR_ITEM.
				this.broadcastLoadError(ResourceState.CoziDataType.CALENDAR_ITEM, responseStatus);
			}			
		}	
	}
	
	private ResponseStatus doUpdate(ResourceState resource) {
		
		ResponseStatus rs = new ResponseStatus();
		
		// each update will retry the task 1 time in the case of having to do re-auth.
		
		boolean tryAgain = true;
		int retryCount = 0;
		// Up to two attempts are made, the second only after a 401 re-authentication.
		while(tryAgain && (retryCount <= RETRY_TIMES) ) {
			tryAgain = false;			
			try {
				rs.setRestResponse(this.updateResourceOnServer(resource));
			} catch (IOException e) {
				LogUtils.d(this, LOG, "Error updating resource", e);
				rs.setErrorStatus(ResourceState.ErrorStatus.RETRY);
				rs.setErrorMessage(e.getMessage());
				rs.setStatusCode(599);
			}

			// After an IOException no new response is processed, so tryAgain stays false and the
			// loop ends with the RETRY status.
			if (rs.getRestResponse() != null) {
				rs = RestUtils.processResponseStatus(rs.getRestResponse());
				if ( this.checkForAuth(rs, this) ) {
					tryAgain = true;
					retryCount++;
				}
			}
			
		}
		
		return rs;
	}

	/**
	 * Processes a pending update of a local resource.
	 * 
	 * @param id
	 *            the id of the cached resource to update
	 * @param appointments
	 *            - if this is an appointment, it will be added to the list instead of updated
	 * @param intents
	 *            - this is the list of intents which allow us to broadcast when a certain data type is updated
	 * @returns boolean - true if the operation resulted in errors
	 */
	private boolean doUpdate(String id, List<ResourceState> appointments,
			Map<ResourceState.CoziDataType,Intent> intents ) {
		
		TransactionCache cache = TransactionCache.getInstance(this.getApplicationContext());
		// get the resource from the cache.
		// if these still have local changes, then
		// try to update them.
		
		boolean updateErrors = false;
		
		ResourceState r = cache.getResource(id);
		
		if(r.getDataType().equals(ResourceState.CoziDataType.CALENDAR_ITEM) 
				||  r.getDataType().equals(ResourceState.CoziDataType.BIRTHDAY_ITEM) ) {
			// Calendar and birthday items are not sent one by one. They are gathered for the
			// single batch call in processAppointmentUpdates and never report an error here.
			appointments.add(r);
		} else if ( (r.getDataType().equals(ResourceState.CoziDataType.SHOPPING_LISTS_ORDER)) ||
				(r.getDataType().equals(ResourceState.CoziDataType.TODO_LISTS_ORDER)) ) {
			// A list order resource is answered with every list of that type, and the lists are
			// cached as in a full list load.
			ResponseStatus rs = this.doUpdate(r);

			// since this is a list of lists, the response holds all of the lists
			// of the given type, so cache them.

			if ( ResourceState.ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
				String json = rs.getRestResponse().getOutput();

				List<ListModel<?>> inboundLists = null;
				Class<? extends ListModel<?>> listTypeClass = ToDoList.class;
				ResourceState.CoziDataType listDataType = ResourceState.CoziDataType.TODO_LIST;
				
				if ( r.getDataType().equals(ResourceState.CoziDataType.SHOPPING_LISTS_ORDER)) {
					listTypeClass = ShoppingList.class;
					listDataType = ResourceState.CoziDataType.SHOPPING_LIST;
				}
				
				try {
					inboundLists = JsonUtils.jsonToModel(new JSONArray(json), listTypeClass);
					this.cacheLists(inboundLists, listDataType);
				} catch (JSONException e) {
					LogUtils.log(this, LOG, "Problem parsing json", e);
					rs.setStatusCode(400);
					rs.setErrorMessage(e.getMessage());
					rs.setErrorStatus(ResourceState.ErrorStatus.FAILED);										
				}

			}

			// The status is recorded first. The order record is then deleted unless it still has
			// local changes.
			cache.serverUpdateComplete(r, rs.getStatusCode(),
					rs.getErrorStatus(), rs.getErrorMessage());

			// we know that these guys are not specific to a given
			// instance and hence we want to remove them
			
			cache.deleteIfNoLocalChanges(r.getId(), false);
		
			if ( !ResourceState.ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
				updateErrors = true;
			}
			
		} else {
			ResponseStatus rs = doUpdate(r);
			if(ResourceState.ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
				String json = rs.getRestResponse().getOutput();
				// if it was a VERB_CREATE or a VERB_UPDATE we can rely on
				// the returned json to be the json for the item and we can
				// save it for sure.

				if(r.getDataType().equals(ResourceState.CoziDataType.JOURNAL_POST) 
						&& !(r.getChangeType().equals(ResourceState.ChangeType.DELETE)) ) {
					
					/*
					 * for journal post, the JSON we return is wrapped in a 
					 * Journal object when this is a create or an update
					 */
					 
					Journal journal = JsonUtils.jsonStringToModel(json, Journal.class);
					// Only the first post of the wrapping Journal is kept as the stored JSON.
					Model post = journal.getPost(0);
					json = post.getJSONString();
				}
				r.setJson(json);
				
				if(r.getDataType().equals(ResourceState.CoziDataType.JOURNAL_POST) 
						&& r.getChangeType().equals(ResourceState.ChangeType.DELETE)) {
					// A confirmed journal delete lowers the cached total by one.
					int total = cache.getTotalJournalPostCount();
					cache.setTotalJournalPostCount(total - 1);
				}
				
			}
			cache.serverUpdateComplete(r, rs.getStatusCode(),rs.getErrorStatus(), rs.getErrorMessage());
			if (!ResourceState.ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
				updateErrors = true;
			}

		}
		
		// go ahead and create the broadcast intent when we create the
		// aggregated intents, one per data type.
		
		if(!intents.containsKey(r.getDataType())) {
			// One broadcast per data type, however many resources changed. Calendar items get
			// theirs here, before the batch result is known.
			Intent intent = new Intent();
			intent.setAction(r.getDataType().getBroadcastAction());
			intents.put(r.getDataType(), intent);
		}
		return updateErrors;		
		
	}

	/**
	 * Updates the local items in the database that have pending local changes.
	 * 
	 * @param calendarApi - tells which calendar api to process appointment updates with
	 */	
	private void processLocalUpdates(CalendarProvider.SelectedCalendarAPI calendarApi) {
		TransactionCache cache = TransactionCache.getInstance(this.getApplicationContext());
		
		// This query only decides whether there is any work. It is read again after the household
		// pass.
		String[] ids = cache.getLocalChanges(null);
		
		if(ids != null && ids.length > 0) {			
			boolean updateErrors = false;
			List<ResourceState> appointments = new LinkedList<ResourceState>();
			Map<ResourceState.CoziDataType,Intent> intents = new EnumMap<ResourceState.CoziDataType,Intent>(ResourceState.CoziDataType.class);
			/*
			 * Process household updates first to avoid data inconsistencies
			 * due to inconsistent naming conventions being updated concurrently.
			 */
			String[] householdIds = cache.getLocalChanges(ResourceState.CoziDataType.HOUSEHOLD);
			if(householdIds != null && householdIds.length > 0) {
				for(String id : householdIds) {
					boolean wasError = doUpdate(id, appointments, intents);
					if(wasError) {
						updateErrors = true;
					}
				}
				//Now go get any other updates that are not Households
				ids = cache.getLocalChanges(null);
			}  
			
			// An error in any household update skips all other single updates in this run.
			if(!updateErrors && ids != null && ids.length > 0) {
				for(String id : ids) {
					boolean wasError = doUpdate(id, appointments, intents);
					if(wasError) {
						updateErrors = true;
					}
				}
			}
			
			// Gathered appointments go to the server in one batch, using the calendar API chosen
			// by the incoming action.
			if ( appointments.size() > 0) {
				if(this.processAppointmentUpdates(appointments, calendarApi)) {
					updateErrors = true;
				}
			}
			
			// The error broadcast goes out before the per-type update broadcasts.
			if(updateErrors) {
				Intent intent = new Intent();
				intent.setAction(ACTION_UPDATE_ERROR);
				sendBroadcast(intent);
			}
			
			for(Intent i : intents.values()) {
				sendBroadcast(i);				
			}
			
		}
	}
	
	private boolean processAppointmentUpdates(List<ResourceState> appts, CalendarProvider.SelectedCalendarAPI calendarApi) {

		TransactionCache cache = TransactionCache.getInstance(this.getApplicationContext());

		// The date range for the whole batch comes from the first appointment only: its
		// "selectedDay" param in yyyy-MM-dd form, or else its own start day.
		String selectedDay = (String)appts.get(0).getParams().get("selectedDay");
		
		Date startDate = null;
		if (selectedDay == null) {
			CalendarItem item = JsonUtils.jsonStringToModel(appts.get(0).getJson(), CalendarItem.class);	
			startDate = item.getStartDay();
		} else {
			try {
				startDate = DAY_DATE_FORMAT.parse(selectedDay);
			} catch (ParseException e) {
			}
		}
		int daysInMonth;
		if (CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API.equals(calendarApi)) {
			startDate = DateUtils.getDate(2092, 0, 1); // a leap year, so every birthday has a day
			// The fixed leap year gives 366 days, covering every month and day.
			daysInMonth = DateUtils.getDaysInYear(startDate);
		} else {
			startDate = DateUtils.truncateToMonth(startDate);
			daysInMonth = this.getDaysInMonth(startDate);
		}

		ResponseStatus rs = new ResponseStatus();
		boolean updateErrors = false;

		// each update will retry the task 1 time in the
		// case of having to do re-auth.

		boolean tryAgain = true;
		int retryCount = 0;
		while (tryAgain && (retryCount <= RETRY_TIMES)) {
			tryAgain = false;
			try {
				// applies for all modes of calendar api (below)
				rs.setRestResponse(RestCaller.batchUpdateAppointments(this,appts, startDate, daysInMonth, calendarApi));
				
				rs = RestUtils.processResponseStatus(rs.getRestResponse());
				if (this.checkForAuth(rs, this)) {
					tryAgain = true;
					retryCount++;
				}
			} catch (IOException e) {
				LogUtils.d(this, LOG, "Error updating resource", e);
				rs.setErrorStatus(ResourceState.ErrorStatus.RETRY);
				rs.setErrorMessage(e.getMessage());
				rs.setStatusCode(599);
				break;
			} catch (JSONException e) {
				LogUtils.log("data", "Error parsing appointments to update", e);
				rs.setErrorStatus(ResourceState.ErrorStatus.FAILED);
				rs.setErrorMessage(e.getMessage());
				break;
			}
		}

		JSONObject cal = null;
		// The body is parsed only when the batch call succeeded. Bad JSON turns the result into
		// FAILED and takes the error branch below.
		if (ResourceState.ErrorStatus.SUCCESS == rs.getErrorStatus()) {
			try {
				cal = new JSONObject(rs.getRestResponse().getOutput());
			} catch (JSONException e) {
				LogUtils.log("data", "Error parsing response json", e);
				rs.setErrorStatus(ResourceState.ErrorStatus.FAILED);
				rs.setErrorMessage(e.getMessage());
			}
		}

		if (ResourceState.ErrorStatus.SUCCESS == rs.getErrorStatus()) {

			// since we updated some stuff, we need to process the
			// rejected appointments

			List<String> rejectedIds = new ArrayList<String>();

			if (cal.has("rejectedAppointments")) {

				try {

					// we have rejectedAppointments, so collect them so that
					// the cache update can deal with them

					JSONArray jA = (JSONArray) cal
							.get("rejectedAppointments");
					for (int i = 0; i < jA.length(); i++) {

						String s = jA.getString(i);
						
						rejectedIds.add(s);

						LogUtils.log("data","Rejected appointment update: " + s, new JSONException(
								"Update rejected"));
						
						// Any rejection counts as an update error, even though the batch call
						// itself succeeded.
						updateErrors = true;
					}
				} catch (JSONException e) {
					LogUtils.log("data", "Error getting rejected appointment updates", e);
				} 

			}

			// do all of the updates
			List<String> updateIds = new ArrayList<String>(appts.size());
			for (ResourceState r : appts) {
				updateIds.add(r.getId());
				if ((r.getChangeType().equals(ResourceState.ChangeType.DELETE)) && (rejectedIds.contains(r.getId()) == false)) {

					// since we deleted this appointment without getting a
					// rejected appointment back, mark it as updated.
					// Otherwise, when we called updateCache, this appointment's
					// items would not be deleted from the cache because
					// we think that the change was rejected.

					cache.serverUpdateComplete(r, 200,
							ResourceState.ErrorStatus.SUCCESS, null);
				}
			}
			
			//clear out the calendar_day table as it is about to be repopulated
			
			if (CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API.equals(calendarApi)){
				// Day records of the active API are cleared before updateCache rewrites them from
				// the response. The other API's days are left untouched.
				cache.deleteAll(ResourceState.CoziDataType.CALENDAR_DAY);
			} else {
				cache.deleteAll(ResourceState.CoziDataType.BIRTHDAYS_DAY);
			}		

			Calendar calendar = JsonUtils.jsonToModel(cal, Calendar.class);
			// we can do a cacheUpdate because we have a bunch of items for a calendar
			// instead of dealing with them individually as for lists.

			if (calendar != null) {
				this.updateCache(calendar, updateIds, rejectedIds, calendarApi);
			}
		} else {
			// On failure, every appointment in the batch receives the same status code and error.
			for (ResourceState r : appts) {
				cache.serverUpdateComplete(r, rs.getStatusCode(),
						rs.getErrorStatus(), rs.getErrorMessage());
			}
			updateErrors = true;
		}

		return updateErrors;
	}

	/**
	 * Updates the local storage or cache with items in a calendar.
	 * 
	 * @param cal the calendar whose data we're caching.
	 * @param updatedIds ids for updates that were sent to the server.
	 * @param rejectedIds ids for updates that were rejected so they shouldn't be overwritten yet. If there are any non-rejected ids to update, then their local changes were accepted so we can change the status.
	 */
	private void updateCache(Calendar cal, List<String> updatedIds, List<String> rejectedIds, CalendarProvider.SelectedCalendarAPI calendarApi) {

		TransactionCache cache = TransactionCache.getInstance(this.getApplicationContext());

		if (cal != null) {
			cache.startTransaction();
			
			try {
				/* cache items */
				Map<String, Model> appts = cal.getAppointments();
				for (Model m : appts.values()) {
					CalendarItem calItem = (CalendarItem)m;
					ResourceState resource = new ResourceState(m.getId());
					//For All Appointments - CoziDataType is CALENDAR_ITEM  API
					//For BIRTHDAYS TAB - CoziDataType is BIRTHDAY_ITEM  API
					if(calItem.isBirthday()){
						resource.setDataType(ResourceState.CoziDataType.BIRTHDAY_ITEM);
					} else {
						resource.setDataType(ResourceState.CoziDataType.CALENDAR_ITEM);
					}
					resource.setJson(m.getJSONString());
					resource.setChangeType(ResourceState.ChangeType.NONE);

					// A rejected item is recorded as failed with 598 and removed from both id
					// lists, so the passes after the day loop do not handle it again.
					if ( (rejectedIds != null) && (rejectedIds.contains(resource.getId())) ) {
						cache.serverUpdateComplete(resource, 598, ResourceState.ErrorStatus.FAILED, "Appointment update rejected");
						rejectedIds.remove(resource.getId());
						updatedIds.remove(resource.getId());
					} else {

						if ( updatedIds.contains(resource.getId())) {
							// if the update was accepted by the server
							// then we can update the model to  be correct
							// from the calendar service , thereby
							// clearing the change type
							cache.updateResource(resource);
							updatedIds.remove(resource.getId());
						} else {
							// if the resource is still dirty in the local
							// cache then the updateIfNoLocalChanges will
							// handle that for us
							
							cache.updateIfNoLocalChanges(resource);
						}

					}
				}
				
				Class<? extends CalendarDay> cdType = CalendarDay.class;
				
				if (CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API.equals(calendarApi)) {
					cdType = BirthdaysDay.class;
				}
				
				/* cache days with references to appointments and birthday items */
				Map<String, Model> days = cal.getCalendarDays(cdType);
				
				java.util.Calendar temp = java.util.Calendar.getInstance();
				temp.setTime(cal.getStartDate());
				java.util.Calendar endDate = java.util.Calendar.getInstance();
				endDate.setTime(cal.getEndDate());
				
				// Days run from the start date up to, but not including, the end date, one day per
				// step.
				while(temp.before(endDate)) {

					CalendarDay calDay = new CalendarDay(temp.getTime());
					
					// Server days are keyed by CalendarDay id, so that id is taken before a
					// BirthdaysDay replaces the default in birthdays mode.
					String servicesCalDayId = calDay.getId();

					if (CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API.equals(calendarApi)) {
						calDay = new BirthdaysDay(temp.getTime());
					}
					
					CalendarDay m = (CalendarDay) days.get(servicesCalDayId);
					if (m != null) {
						calDay = m;
						// In all-items mode, birthdays listed on a day move to a BirthdaysDay
						// keyed "MM dd", merged into any such day already cached. In birthdays
						// mode the server day is stored as it is.
						if (!CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API.equals(calendarApi)) {
							JSONArray dayInfo = calDay.getAppointmentDayInfo();
							if (dayInfo != null) {
								// birthdays found on this day are moved from the calendar day to a birthdays day
								BirthdaysDay tempBirthdaysDay = null;
								for ( int i = 0; i < dayInfo.length(); i++) {
									try {
										JSONObject obj = dayInfo.getJSONObject(i);
										String id = obj.getString("id");
										CalendarItem item = (CalendarItem)appts.get(id);
										if (item != null){
											if( item.isBirthday() ){
												if(tempBirthdaysDay == null) {
													String birthdayDayId = DAY_MONTH_ONLY_FORMAT.format(temp.getTime());
													ResourceState birthdaysDayResource = cache.getResource(birthdayDayId);
													if (birthdaysDayResource != null) {
														tempBirthdaysDay = birthdaysDayResource.getModel(BirthdaysDay.class);
													}
													if (tempBirthdaysDay == null) {
														tempBirthdaysDay = new BirthdaysDay(temp.getTime());
													}
												}
												tempBirthdaysDay.removeItem(item); //remove and add to ensure item linked correctly after resync
												tempBirthdaysDay.addItem(item); //add item, instead of id(as it is for regular calendar day) to make it easy to display on ui side
												calDay.removeItem(item);  //birthdays are kept off the calendar day items
												
											}
										}
									} catch (JSONException e) {
										LogUtils.log("CalendarProvider", "problem with JSON",e);
									}

								}
								// The birthdays day is written only if this day held at least one
								// birthday.
								if (tempBirthdaysDay != null) {
									ResourceState resource = new ResourceState(tempBirthdaysDay.getId());
									resource.setDataType(ResourceState.CoziDataType.BIRTHDAYS_DAY);
									resource.setJson(tempBirthdaysDay.getJSONString());
									resource.setChangeType(ResourceState.ChangeType.NONE);
									cache.updateIfNoLocalChanges(resource);
								}
							}
						}
					}

					ResourceState resource = new ResourceState(calDay.getId());

					//For All Appointments - CoziDataType is CALENDAR_DAY  API
					//For BIRTHDAYS TAB - CoziDataType is BIRTHDAYS_DAY  API
					ResourceState.CoziDataType dayDataType = ResourceState.CoziDataType.CALENDAR_DAY;
					if(CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API.equals(calendarApi)) {
						dayDataType = ResourceState.CoziDataType.BIRTHDAYS_DAY;
					}
					resource.setDataType(dayDataType);
					resource.setJson(calDay.getJSONString());
					resource.setChangeType(ResourceState.ChangeType.NONE);
					cache.updateIfNoLocalChanges(resource);

					temp.add(java.util.Calendar.DATE, 1);
				}

				/*
				 * some items were submitted to the server to be updated but were rejected and not returned in
				 * the calendar, so mark them as failed here.
				 */
				if ( (rejectedIds != null) && (rejectedIds.size() > 0) ) {

					// Rejected ids still left were not in the returned calendar, so they are
					// marked failed here as well.
					for (String rId : rejectedIds) {
						ResourceState resource = cache.getResource(rId);
						cache.serverUpdateComplete(resource, 598, ResourceState.ErrorStatus.FAILED,"Appointment update rejected");
						updatedIds.remove(rId);
					}
				}

				/*
				 * some items were submitted to the server to be updated and were accepted, therefore, clear the local change.
				 */
				if ( (updatedIds != null) && (updatedIds.size() > 0) ) {					
					// Remaining updated ids were accepted but not returned in the calendar. Their
					// change type is cleared and success is recorded, and ids missing from the
					// cache are skipped.
					for (String uId : updatedIds) {
						ResourceState resource = cache.getResource(uId);
						if(resource != null){
							resource.setChangeType(ResourceState.ChangeType.NONE);
							cache.serverUpdateComplete(resource, 200, ResourceState.ErrorStatus.SUCCESS, null);
						}
					}

				}
				// Both APIs mark CALENDAR_ITEM as loaded.
				cache.setHasLoadedData(ResourceState.CoziDataType.CALENDAR_ITEM, true);
			} finally {
				cache.endTransaction();
			}
		}

	}


	/**
	 * Gets the number of days in a particular month.
	 * 
	 * @param month a date in the month whose length we want.
	 * @return the number of days in the month indicated by the param.
	 */
	private int getDaysInMonth(Date month) {
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime(month);
		calendar.set(java.util.Calendar.DATE, 1);
		
		return calendar.getMaximum(java.util.Calendar.DATE);
	}
	
	
	/**
	 * updates a single resource on the server based upon its change type
	 * 
	 * @param r resource who needs a server update.
	 */
	private RestResponse updateResourceOnServer(ResourceState r) throws IOException {
		
		RestResponse resp = null;
		
		// Create and update share RestCaller.update. Any other change type sends nothing and
		// returns null.
		if (ResourceState.ChangeType.CREATE.equals(r.getChangeType())) {
			resp = RestCaller.update(this, r);
		} else if (ResourceState.ChangeType.UPDATE.equals(r.getChangeType())) {
			resp = RestCaller.update(this, r);
		} else if (ResourceState.ChangeType.DELETE.equals(r.getChangeType())) {
			resp = RestCaller.delete(this, r);
		}
		
		return resp;
	}


	/**
	 * download the image from the url and store it in the file cache
	 * 
	 * @param imgPath the url to use in retrieving the image
	 */
	private void downloadImage(String imgPath, String cobrandKey) {
		if(!StringUtils.isNullOrEmpty(imgPath)) {
			HttpClient client = new DefaultHttpClient();
			HttpGet getRequest = new HttpGet(imgPath);
			try {
				HttpResponse response = client.execute(getRequest);
				final int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != 200) {
					LogUtils.w(this, "ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + imgPath); 
				}
				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream inputStream = null;
					FileOutputStream fOut = null;
					try {
						// The file name joins the cobrand key and the URL with every slash turned
						// into a dash. For example, key "k" and "a/b.png" give "k_a-b.png".
						String fileName = cobrandKey + "_" + imgPath.replaceAll("/", "-");
						inputStream = entity.getContent();
						BufferedInputStream bis = new BufferedInputStream(inputStream);
						// MODE_PRIVATE replaces any earlier file with the same name.
						fOut = this.openFileOutput(fileName, MODE_PRIVATE);
						byte[] buffer = new byte[1024];
						int len = bis.read(buffer);
						while(len != -1) {
						    fOut.write(buffer, 0, len);
						    len = bis.read(buffer);
						}
					} catch (FileNotFoundException e) {
						LogUtils.log(LOG, "Error saving image cache to file", e);
					} catch (IllegalStateException e) {
						LogUtils.w(this, LOG, "Error while retrieving bitmap from " + imgPath, e);
					} catch (IOException e) {
						LogUtils.w(this, LOG, "I/O error while retrieving bitmap from " + imgPath, e);
					} finally {
						if (fOut != null) {
							if(inputStream != null){
								inputStream.close();
							}
							entity.consumeContent();
						    try {
						    	fOut.flush();
								fOut.close();
							} catch (IOException e) {
								LogUtils.log(LOG, "Error clossing file stream", e);
							}
						}
					}
				}
			} catch (IOException e) {
				// Aborting releases the connection after a failed request.
				getRequest.abort();
				LogUtils.w(this, LOG, "I/O error while retrieving bitmap from " + imgPath, e);
			}
		}
	}
	
}
