package com.cyrazo.androidsony.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.cache.ResourceState.ChangeType;
import com.cyrazo.androidsony.cache.ResourceState.CoziDataType;
import com.cyrazo.androidsony.cache.ResourceState.ErrorStatus;
import com.cyrazo.androidsony.cache.TransactionCache;
import com.cyrazo.androidsony.data.AccountFacade;
import com.cyrazo.androidsony.data.CalendarProvider.SelectedCalendarAPI;
import com.cyrazo.androidsony.data.rest.ResponseStatus;
import com.cyrazo.androidsony.data.rest.RestCaller;
import com.cyrazo.androidsony.data.rest.RestResponse;
import com.cyrazo.androidsony.data.rest.RestUtils;
import com.cyrazo.androidsony.model.BirthdaysDay;
import com.cyrazo.androidsony.model.Calendar;
import com.cyrazo.androidsony.model.CalendarDay;
import com.cyrazo.androidsony.model.CalendarItem;
import com.cyrazo.androidsony.model.CarrierInformation;
import com.cyrazo.androidsony.model.ClientStatus;
import com.cyrazo.androidsony.model.Cobrand;
import com.cyrazo.androidsony.model.DeviceNotificationSettings;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.HouseholdSignup;
import com.cyrazo.androidsony.model.Journal;
import com.cyrazo.androidsony.model.JournalPost;
import com.cyrazo.androidsony.model.JournalSettings;
import com.cyrazo.androidsony.model.JsonUtils;
import com.cyrazo.androidsony.model.ListInfo;
import com.cyrazo.androidsony.model.ListModel;
import com.cyrazo.androidsony.model.Model;
import com.cyrazo.androidsony.model.PendingReminders;
import com.cyrazo.androidsony.model.PhoneSettings;
import com.cyrazo.androidsony.model.ShoppingList;
import com.cyrazo.androidsony.model.Subscription;
import com.cyrazo.androidsony.model.SubscriptionOffering;
import com.cyrazo.androidsony.model.ToDoList;
import com.cyrazo.androidsony.util.AlertUtils;
import com.cyrazo.androidsony.util.DateUtils;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.PreferencesUtils;
import com.cyrazo.androidsony.util.StringUtils;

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
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service class used to handle all CRUD operations for Cozi models with Services API.
 *
 */
public class CoziRestService extends IntentService {
    private static final String LOG = "data";
    
    /**
     * Number of extra attempts allowed after a 401. Every loop runs while retryCount <=
     * RETRY_TIMES, so with 1 a request is made at most twice: the first try and one more after
     * reauthentication.
     */
    private static final int RETRY_TIMES = 1;
    
    /**
     * Used for month calendar tag keys, so every day of one month maps to the same key. Formats
     * use the default locale and time zone.
     */
    private static final DateFormat MONTH_DATE_FORMAT = new SimpleDateFormat("yyyy-MM");
    /**
     * Used for day resource ids, daily pending-reminder tag keys and parsing the selectedDay
     * parameter.
     */
    private static final DateFormat DAY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Produces year-less ids, so birthday day resources for the same month and day share one id
     * across years.
     */
    private static final DateFormat DAY_MONTH_ONLY_FORMAT = new SimpleDateFormat("MM dd");
    
    /**
     * Extra key for the ids of the lists updated by a list load.
     */
    public static final String KEY_UPDATED_IDS = "updatedIds";
    
    
    /**
     * Millisecond timestamp, as a long, of a day in the month or birthday year to load. A missing
     * value reads as -1 and nothing is loaded.
     */
    public static final String KEY_CALENDAR_DATE = "calDate";
    
    /**
     * Extra key for the offset of the journal posts to load.
     */
    public static final String KEY_JOURNAL_OFFSET = "journalOffset";
    
    /**
     * Extra key for the number of journal posts to load.
     */
    public static final String KEY_JOURNAL_COUNT = "journalCount";
    
    /**
     * Key indicating whether the journal cache should be trimmed.
     */
    public static final String KEY_TRIM_CACHE = "trimCache";
    
    /**
     * Json key used to send the status code from the load/update actions.
     */
    public static final String KEY_STATUS_CODE = "statusCode";
    
    /**
     * Json key used to inform the type of data that is being loaded.
     */
    public static final String KEY_DATA_TYPE = "dataType";
    
    /**
     * Json key used to send a photo file path to the update action.
     */
    public static final String KEY_PHOTO_FILE_PATH = "photoFilePath";
    
    /**
     * Extra key used to send the json of an uploaded photo.
     */
    public static final String KEY_PHOTO_JSON = "photoJson";
    
    /**
     * Extra key used for signup data.
     */
    public static final String KEY_SIGNUP_DATA = "signUpKey";
    
    /**
     * Json key used when loading cobrand data
     */
    public static final String KEY_COBRAND_KEY = "cobrandKey";
    
    /**
     * Json key used when loading cobrand images
     */
    public static final String KEY_IMAGE_URLS = "imageUrls";
    
    /**
     * Json key used when sending phone number key
     */
    public static final String KEY_PHONE_NUMBER_KEY = "phoneNumberKey";
    
    /**
     * Json field name of version number
     */
    private static final String FIELD_VERSION = "version";
    
    /**
     * Json field name of etag
     */
    public static final String FIELD_ETAG = "etag";
    
    /**
     * Action sent when the service starts handling a request.
     */
    public static final String ACTION_STARTED = "com.cyrazo.androidsony.actions.SERVICE_STARTED";
    
    /**
     * Action sent when the service finishes handling a request.
     */
    public static final String ACTION_STOPPED = "com.cyrazo.androidsony.actions.SERVICE_STOPPED";
    
    /**
     * Action used to trigger load household data from server. 
     */
    public static final String ACTION_UPDATE_HOUSEHOLD = "com.cyrazo.androidsony.actions.UPDATE_HOUSEHOLD";

    /**
     * Action sent for notification of update to household data.
     */
    public static final String ACTION_HOUSEHOLD_UPDATED = "com.cyrazo.androidsony.actions.HOUSEHOLD_UPDATED";
    
    /**
     * Action used to trigger load todo list data from server.
     */
    public static final String ACTION_UPDATE_TODO_LISTS = "com.cyrazo.androidsony.actions.UPDATE_TODO_LISTS";
    
    /**
     * Action used to trigger load calendar data from server.
     */
    public static final String ACTION_UPDATE_CALENDAR = "com.cyrazo.androidsony.actions.UPDATE_CALENDAR";
    
    /**
     * Action used to trigger load calendar data from server for birthdays only.
     */
    public static final String ACTION_UPDATE_CALENDAR_BIRTHDAYS = "com.cyrazo.androidsony.actions.UPDATE_CALENDAR_BIRTHDAYS";
    
    /**
     * Action used to trigger load pending reminders data from server.
     */
    public static final String ACTION_UPDATE_PENDING_REMINDERS = "com.cyrazo.androidsony.actions.UPDATE_PENDING_REMINDERS";
    
    /**
     * Action used to trigger load shopping list data from server.
     */
    public static final String ACTION_UPDATE_SHOPPING_LISTS = "com.cyrazo.androidsony.actions.UPDATE_SHOPPING_LISTS";
    
    /**
     * Action used to trigger load journal data from server.
     */
    public static final String ACTION_UPDATE_JOURNAL = "com.cyrazo.androidsony.actions.UPDATE_JOURNAL";

    /**
     * Action used to trigger load journal settings from server.
     */
    public static final String ACTION_UPDATE_JOURNAL_SETTINGS = "com.cyrazo.androidsony.actions.UPDATE_JOURNAL_SETTINGS";

    /**
     * Action used to trigger load of messages.
     */
    public static final String ACTION_UPDATE_MESSAGES = "com.cyrazo.androidsony.actions.ACTION_UPDATE_MESSAGES";
   
    /**
     * Action used to process local changes that need to be sent to the server.
     */
    public static final String ACTION_PROCESS_LOCAL_CHANGES = "com.cyrazo.androidsony.actions.PROCESS_LOCAL_CHANGES";

    /**
     * Action used to process local changes for birthdays calendar that need to be sent to the server.
     */
    public static final String ACTION_PROCESS_LOCAL_BIRTHDAYS_CHANGES = "com.cyrazo.androidsony.actions.PROCESS_LOCAL_BIRTHDAYS_CHANGES";
    
    /**
     * Action sent for notification of update to calendar data.
     */
    public static final String ACTION_APPOINTMENTS_UPDATED = "com.cyrazo.androidsony.actions.APPOINTMENT_UPDATED";
    
    /**
     * Action sent for notification of update to todo list data.
     */
    public static final String ACTION_TODO_LISTS_UPDATED = "com.cyrazo.androidsony.actions.TODO_LISTS_UPDATED";

    /**
     * Action sent for notification of update to a todo list item.
     */
    public static final String ACTION_TODO_LIST_ITEM_UPDATED = "com.cyrazo.androidsony.actions.TODO_LIST_ITEM_UPDATED";
    
    /**
     * Action sent for notification of update to shopping list data.
     */
    public static final String ACTION_SHOPPING_LISTS_UPDATED = "com.cyrazo.androidsony.actions.SHOPPING_LISTS_UPDATED";

    /**
     * Action sent for notification of update to a shopping list item.
     */
    public static final String ACTION_SHOPPING_LIST_ITEM_UPDATED = "com.cyrazo.androidsony.actions.SHOPPING_LIST_ITEM_UPDATED";
    
    /**
     * Action sent for notification of update to journal data.
     */
    public static final String ACTION_JOURNAL_UPDATED = "com.cyrazo.androidsony.actions.JOURNAL_UPDATED";

    /**
     * Action sent for notification of update to journal settings data.
     */
    public static final String ACTION_JOURNAL_SETTINGS_UPDATED = "com.cyrazo.androidsony.actions.JOURNAL_SETTINGS_UPDATED";

    /**
     * Action sent for notification of update to messages.
     */
    public static final String ACTION_MESSAGES_UPDATED = "com.cyrazo.androidsony.actions.MESSAGES_UPDATED";
    
    /**
     * Action sent for notification of errors while sending local changes to the server.
     */
    public static final String ACTION_UPDATE_ERROR = "com.cyrazo.androidsony.actions.UPDATE_ERROR";
    
    /**
     * Action sent for notification of error while trying to load data.
     */
    public static final String ACTION_LOAD_ERROR = "com.cyrazo.androidsony.actions.LOAD_ERROR";

    
    /**
     * Action sent for notification of signup completion.
     */
    public static final String ACTION_SIGNUP_COMPLETED = "com.cyrazo.androidsony.actions.SIGNUP_COMPLETED";
    
    /**
     * Action used to trigger a signup with save data.
     */
    public static final String ACTION_DO_SIGNUP = "com.cyrazo.androidsony.actions.DO_SIGNUP";
    
    /**
     * Action used to start a photo upload.
     */
    public static final String ACTION_UPLOAD_PHOTO = "com.cyrazo.androidsony.actions.UPLOAD_PHOTO";

    /**
     * Action sent for notification of successful photo upload.
     */
    public static final String ACTION_PHOTO_UPLOADED = "com.cyrazo.androidsony.actions.PHOTO_UPLOADED";
  
    /**
     * Action sent for notification of error from photo upload.
     */
    public static final String ACTION_PHOTO_UPLOAD_ERROR = "com.cyrazo.androidsony.actions.PHOTO_UPLOAD_ERROR";
    
    /**
     * Action used to trigger load client status data from server. 
     */
    public static final String ACTION_UPDATE_CLIENT_STATUS = "com.cyrazo.androidsony.actions.UPDATE_CLIENT_STATUS";
    

    /**
     * Action used to trigger load subscription data from server. 
     */
    public static final String ACTION_UPDATE_SUBSCRIPTION = "com.cyrazo.androidsony.actions.UPDATE_SUBSCRIPTION";


    /**
     * Action used to trigger load subscription offering data from server. 
     */
    public static final String ACTION_UPDATE_SUBSCRIPTION_OFFERING = "com.cyrazo.androidsony.actions.UPDATE_SUBSCRIPTION_OFFERING";
    

    /**
     * Action used to trigger load cobrand data from server. 
     */
    public static final String ACTION_UPDATE_COBRAND = "com.cyrazo.androidsony.actions.UPDATE_COBRAND_STATUS";
    
    
    /**
     * Action used to trigger download of cobrand images. 
     */
    public static final String ACTION_UPDATE_COBRAND_IMAGES = "com.cyrazo.androidsony.actions.UPDATE_COBRAND_IMAGES";


    /**
     * Action sent for notification of update to subscription data.
     */
    public static final String ACTION_SUBSCRIPTION_UPDATED = "com.cyrazo.androidsony.actions.SUBSCRIPTION_UPDATED";

    /**
     * Action sent for notification of update to subscription offering data.
     */
    public static final String ACTION_SUBSCRIPTION_OFFERING_UPDATED = "com.cyrazo.androidsony.actions.SUBSCRIPTION_OFFERING_UPDATED";

    /**
     * Action sent for notification of update to client status data.
     */
    public static final String ACTION_CLIENT_STATUS_UPDATED = "com.cyrazo.androidsony.actions.CLIENT_STATUS_UPDATED";
    
    /**
     * Action sent for notification of update to cobrand data.
     */
    public static final String ACTION_COBRAND_UPDATED = "com.cyrazo.androidsony.actions.COBRAND_UPDATED";
    
    /**
     * Action used to trigger load carrier information data from server. 
     */
    public static final String ACTION_UPDATE_CARRIER_INFORMATION = "com.cyrazo.androidsony.actions.UPDATE_CARRIER_INFORMATION";


    /**
     * Action sent for notification of update to carrier information data.
     */
    public static final String ACTION_CARRIER_INFORMATION_UPDATED = "com.cyrazo.androidsony.actions.CARRIER_INFORMATION_UPDATED";
    
    
    /**
     * Action used to trigger load phone settings data from server. 
     */
    public static final String ACTION_UPDATE_PHONE_SETTINGS = "com.cyrazo.androidsony.actions.UPDATE_PHONE_SETTINGS";


    /**
     * Action sent for notification of update to phone settings data.
     */
    public static final String ACTION_PHONE_SETTINGS_UPDATED = "com.cyrazo.androidsony.actions.PHONE_SETTINGS_UPDATED";
    
    /**
     * Action used to trigger load device notification settings data from server. 
     */
    public static final String ACTION_UPDATE_DEVICE_NOTIFICATION_SETTINGS = "com.cyrazo.androidsony.actions.UPDATE_DEVICE_NOTIFICATION_SETTINGS";

    /**
     * Action sent for notification of update to device notification settings.
     */
    public static final String ACTION_DEVICE_NOTIFICATION_SETTINGS_UPDATED = "com.cyrazo.androidsony.actions.DEVICE_NOTIFICATION_SETTINGS_UPDATED";
    
    /**
     * Action used to trigger resend of a phones activation message. 
     */
    public static final String ACTION_RESEND_PHONE_ACTIVATION = "com.cyrazo.androidsony.actions.RESEND_PHONE_ACTIVATION";


    /**
     * Action sent for notification of update to pending reminders data.
     */
    public static final String ACTION_PENDING_REMINDERS_UPDATED = "com.cyrazo.androidsony.actions.PENDING_REMINDERS_UPDATED";
    
    /**
     * Public constructor to create the web service
     * 
     */
    public CoziRestService() {
        // The worker thread is named after this class. IntentService handles queued intents one at
        // a time on that thread.
        super(CoziRestService.class.getName());
    }

    /**
     * Sends a broadcast intent with the given action.
     * 
     * @param action to send.
     */
    protected void sendIntent(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        sendBroadcast(intent);
    }
    
    /**
     * Overridden method that is called to handle any incoming service requests.
     * 
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // STARTED and STOPPED bracket every request. STOPPED is sent from finally, so listeners
        // see it even when handling throws.
        try {
            sendIntent(ACTION_STARTED);
            String action = intent.getAction();
            
            // Signup runs before any credentials exist, so it skips the credential check and local
            // change processing.
            if (ACTION_DO_SIGNUP.equals(action)) {
                doSignUp();
                // If not a signup, make sure the user has been loaded.
            } else if (new AccountFacade().checkCredentials(this) != null) {
                // Get local modified models
                SelectedCalendarAPI api = SelectedCalendarAPI.ALL_ITEMS_API;
                // Birthday actions push pending calendar changes through the birthdays batch API.
                // All other actions use the all-items API.
                if (ACTION_PROCESS_LOCAL_BIRTHDAYS_CHANGES.equals(action) ||
                        ACTION_UPDATE_CALENDAR_BIRTHDAYS.equals(action)) {
                    api = SelectedCalendarAPI.BIRTHDAYS_API;
                }
                // Local changes are pushed before any download, for every authenticated action,
                // including pure loads.
                processLocalUpdates(api);
                
                // The two process actions end here. Any other action is treated as a load.
                if (!ACTION_PROCESS_LOCAL_CHANGES.equals(action) && !ACTION_PROCESS_LOCAL_BIRTHDAYS_CHANGES.equals(action)) {
                
                    // must be a request to download data
                    if (ACTION_UPDATE_TODO_LISTS.equals(action)) {
                        loadLists(CoziDataType.TODO_LIST);
                    } else if (ACTION_UPDATE_SHOPPING_LISTS.equals(action)) {
                        loadLists(CoziDataType.SHOPPING_LIST);
                    } else if (ACTION_UPDATE_CALENDAR.equals(action)) {
                        long dateParam = intent.getExtras().getLong(KEY_CALENDAR_DATE, -1);
                        if (dateParam != -1) {
                            Date dateFromParam = new Date(dateParam);
                            loadCalendarMonth(dateFromParam);
                        }
                    } else if (ACTION_UPDATE_CALENDAR_BIRTHDAYS.equals(action)) {
                        long dateParam = intent.getExtras().getLong(KEY_CALENDAR_DATE, -1);
                        if (dateParam != -1) {
                            Date dateFromParam = new Date(dateParam);
                            loadCalendarBirthdays(dateFromParam);
                        }
                    } else if (ACTION_UPDATE_PENDING_REMINDERS.equals(action)) {
                        loadPendingReminders();
                    } else if (ACTION_UPDATE_JOURNAL.equals(action)) {
                        int offset = intent.getExtras().getInt(KEY_JOURNAL_OFFSET, -1);
                        int count = intent.getExtras().getInt(KEY_JOURNAL_COUNT, -1);
                        boolean trim = intent.getExtras().getBoolean(KEY_TRIM_CACHE);
                        // A page is loaded only with a non-negative offset and a positive count. A
                        // missing trim flag reads as false.
                        if (offset >= 0 && count > 0) {
                            loadJournal(offset, count, trim);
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
                        String cobrandId = intent.getStringExtra(KEY_COBRAND_KEY);
                        String[] urls = intent.getStringArrayExtra(KEY_IMAGE_URLS);
                        if (urls != null && urls.length > 0) {
                            for (int i = 0; i < urls.length; i++) {
                                downloadImage(urls[i], cobrandId);
                            }
                        }
                        // The cobrand update broadcast is sent even when no urls were given or the
                        // downloads failed.
                        Intent imageIntent = new Intent();
                        imageIntent.setAction(ACTION_COBRAND_UPDATED);
                        sendBroadcast(imageIntent);
                    }
                }
            }
            
        } finally {
            sendIntent(ACTION_STOPPED);
        }
    }
    
    /**
     * Sends the saved signup under the fixed cache id householdSignup. Nothing happens if no
     * signup was saved. After the result is recorded, the resource is removed unless it has local
     * changes. The SIGN_UP broadcast goes out whether or not the account was created.
     */
    private void doSignUp() {
        TransactionCache cache = TransactionCache.getInstance(getApplicationContext());
        ResourceState resource = cache.getResource("householdSignup");
        if (resource != null) {
            HouseholdSignup hs = new HouseholdSignup(resource.getJson());
            AccountFacade af = new AccountFacade();
            ResponseStatus rs = af.createAccount(this, hs);
            cache.serverUpdateComplete(
                    resource, rs.getStatusCode(), rs.getErrorStatus(), rs.getErrorMessage());
            cache.deleteIfNoLocalChanges(resource.getId(), false);
            sendIntent(CoziDataType.SIGN_UP.getBroadcastAction());
        }
    }
    
    /**
     * Records the outcome in the cache as a PHOTO resource whose id is the file path.
     */
    private void uploadPhoto(String filePath) {
        boolean tryAgain = true;
        int retryCount = 0;
        ResponseStatus rs = new ResponseStatus();
        while (tryAgain && retryCount <= RETRY_TIMES) {
            tryAgain = false;
            try {
                RestResponse rr = RestCaller.uploadPhoto(this, filePath);
                rs = RestUtils.processResponseStatus(rr);
                if (checkForAuth(rs, this)) {
                    tryAgain = true;
                    retryCount++;
                }
            } catch (IOException e) {
                // rs may still hold the previous attempt here, so the logged status is that of the
                // earlier response.
                LogUtils.d(this, LOG, "Photo upload failed, status: " + rs.getStatusCode(), e);
                rs.setErrorStatus(ErrorStatus.RETRY);
                rs.setErrorMessage(e.getMessage());
                rs.setStatusCode(599);
                break;
            }
        }
                
        // Record the upload result for the photo in the cache.
        TransactionCache cache = TransactionCache.getInstance(this);
        
        ResourceState r = new ResourceState(filePath);
        r.setDataType(CoziDataType.PHOTO);
        r.setChangeType(ChangeType.NONE);
        
        // On success the server's json becomes the resource json, and the broadcast carries the
        // json, the path and the status code.
        if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
            String json = rs.getRestResponse().getOutput();
            r.setJson(json);
            cache.updateResource(r);
            
            Intent intent = new Intent();
            intent.setAction(ACTION_PHOTO_UPLOADED);
            intent.putExtra(KEY_PHOTO_JSON, json);
            intent.putExtra(KEY_PHOTO_FILE_PATH, filePath);
            intent.putExtra(KEY_STATUS_CODE, rs.getStatusCode());
            sendBroadcast(intent);
            
        } else {
            // on error, mark the photo resource with the current time as its last local change
            r.setTimeLastLocalChange(System.currentTimeMillis());
            // The failure is recorded with the result's status and error. The error broadcast
            // carries only the status code, not the path.
            cache.serverUpdateComplete( r,
                rs.getStatusCode(), 
                rs.getErrorStatus(), 
                rs.getErrorMessage());
        
            Intent intent = new Intent();
            intent.setAction(ACTION_PHOTO_UPLOAD_ERROR);
            intent.putExtra(KEY_STATUS_CODE, rs.getStatusCode());
            sendBroadcast(intent);
        }        
    }

    
    /**
     * Retries once after a 401. The outcome is neither cached nor broadcast.
     */
    private void resendPhoneActivation(String phoneNumberKey)
    {
        boolean tryAgain = true;
        int retryCount = 0;
        ResponseStatus rs = new ResponseStatus();
        while (tryAgain && retryCount <= RETRY_TIMES) {
            tryAgain = false;
            try {
                RestResponse rr = RestCaller.resendActivation(this, phoneNumberKey);
                rs = RestUtils.processResponseStatus(rr);
                if (checkForAuth(rs, this)) {
                    tryAgain = true;
                    retryCount++;
                }
            } catch (IOException e) {
                rs.setErrorStatus(ErrorStatus.RETRY);
                rs.setErrorMessage(e.getMessage());
                rs.setStatusCode(599);
                break;
            }
        }
    }
    
	/**
	 * Receivers get the data type as its toString() name and the status code as an int extra. I/O
	 * failures arrive with status 599.
	 */
	private void broadcastLoadError(CoziDataType dataType, ResponseStatus rs) {
		Intent intent = new Intent();
		intent.setAction(ACTION_LOAD_ERROR);
		intent.putExtra(KEY_DATA_TYPE, dataType.toString());
		intent.putExtra(KEY_STATUS_CODE, rs.getStatusCode());
		sendBroadcast(intent);
	}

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
		loadData(CoziDataType.HOUSEHOLD, ACTION_HOUSEHOLD_UPDATED,
				Household.class, null);
	}

    private void loadJournalSettings() {
        loadData(CoziDataType.JOURNAL_SETTINGS, ACTION_JOURNAL_SETTINGS_UPDATED,
                JournalSettings.class, null);
    }

    
    private void loadDeviceNotificationSettings() {
        loadData(CoziDataType.DEVICE_NOTIFICATION_SETTINGS, ACTION_DEVICE_NOTIFICATION_SETTINGS_UPDATED,
                DeviceNotificationSettings.class, null);
    }

    /**
     * Only a 401 triggers reauthentication. A true result tells the caller to repeat the request.
     */
    private boolean checkForAuth(ResponseStatus rs, Context context) {
        boolean reauthenticated = false;
        if (rs.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            AccountFacade af = new AccountFacade();
            af.reAuthenticate(this);
            reauthenticated = true;
        }
        return reauthenticated;
    }
    
    
    private void loadData(CoziDataType dataType, String broadcastAction, Class<? extends Model> modelClass, String resourceId) {
        String eTag = null;
        boolean tryAgain = true;
        int retryCount = 0;
        
        // do not send the last etag if the dataset is empty. This will cause
        // data from the server in case the local db has been purged or someone
        // else's data has been cached locally
        SharedPreferences sp = getSharedPreferences(
                modelClass.getName(), Context.MODE_PRIVATE);
        // Tags are kept in a preferences file named after the model class, so each type has its
        // own tag under the same key.
        eTag = sp.getString(FIELD_ETAG, null);
        
        TransactionCache cache = TransactionCache.getInstance(this);
        List<String> ids = cache.getAllResourceIds(dataType);
        if (ids == null || ids.size() == 0) {
            eTag = null;
        }
        
        ResponseStatus rs = new ResponseStatus();
        while (tryAgain && retryCount <= RETRY_TIMES) {
            tryAgain = false;
            try {
                RestResponse rr = null;
                // Client status and cobrand requests are made without the tag. Only the generic
                // getData call sends it.
                if (CoziDataType.CLIENT_STATUS.equals(dataType)) {
                    rr = RestCaller.getClientStatus(this);
                    
                } else if (CoziDataType.COBRAND.equals(dataType)) {
                    rr = RestCaller.getCobrand(this, resourceId);
                    
                } else {
                    rr = RestCaller.getData(this, dataType, eTag);
                }
                rs = RestUtils.processResponseStatus(rr);
                if (checkForAuth(rs, this)) {
                    tryAgain = true;
                    retryCount++;
                }
            } catch (IOException e) {
                LogUtils.d(this, LOG, "Problem retrieving " + dataType.toString(), e);
                rs.setErrorStatus(ErrorStatus.RETRY);
                rs.setErrorMessage(e.getMessage());
                rs.setStatusCode(599);
                break;
            } catch (JSONException e) {
                LogUtils.d(this, LOG, "Problem retrieving " + dataType.toString(), e);
                // A JSON error keeps whatever status code rs already held and sets FAILED as the
                // error status.
                rs.setErrorStatus(ErrorStatus.FAILED);
                rs.setErrorMessage(e.getMessage());                
                break;
            } 
        }

        // 304 means not modified, which means we already have the most recent version.
        if (rs.getStatusCode() != HttpStatus.SC_NOT_MODIFIED) {
            
            Model model = null;
            if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
                
                // A successful 204 means the server has nothing of this type, so every cached
                // resource of that type is deleted and no model is built.
                if (rs.getStatusCode() == HttpStatus.SC_NO_CONTENT) {
                    cache.deleteAll(dataType);
                }
                else {
                    // The whole response body is stored as the resource json, keyed by the parsed
                    // model's id.
                    model = JsonUtils.jsonStringToModel(this,
                            rs.getRestResponse().getOutput(),
                            modelClass, true);
                    
                    ResourceState r = new ResourceState(model.getId());
                    r.setDataType(dataType);
                    r.setJson(rs.getRestResponse().getOutput());
                    r.setChangeType(ChangeType.NONE);
                    cache.updateResource(r);
                }
                
                // The tag is replaced only on success. A null tag leaves the previous one in
                // place.
                eTag = rs.getRestResponse().getETag();

                if (eTag != null) {
                    // Cache the eTag for this service call.
                    Editor edit = getSharedPreferences(
                            modelClass.getName(), Context.MODE_PRIVATE).edit();
                    edit.putString(FIELD_ETAG, eTag);
                    edit.commit();
                }

                // The type is marked as loaded and the broadcast is sent for both 200 and 204.
                cache.setHasLoadedData(dataType, true);
                
                Intent intent = new Intent();
                intent.setAction(broadcastAction);
                sendBroadcast(intent);             

                // Notify about a pending purchase once the subscription has become active.
                if (dataType == CoziDataType.SUBSCRIPTION && model != null && cache.isPurchasePending()
                        && !((Subscription) model).getStatusPendingConfirmation()
                        && ((Subscription) model).getStatus().equals("active")) {
                    // The notice needs a parsed subscription model (there is none on 204), a
                    // pending purchase in the cache, a status not pending confirmation, and the
                    // exact status string active.
                    AlertUtils.showSubscriptionSuccessNofication(getApplicationContext(), cache,
                            ((Subscription) model).getProduct());
                }
            	                
            } else {
            	// Failures, including I/O and JSON errors, broadcast ACTION_LOAD_ERROR. A 304
            	// sends neither this nor the update broadcast.
            	broadcastLoadError(dataType, rs);
            }
        }
    }
    
    private void loadLists(CoziDataType listType) {
        List<ListModel<?>> lists = null;
        Class<? extends ListModel<?>> listTypeClass = ToDoList.class;
        String action = ACTION_TODO_LISTS_UPDATED;
        if (listType.equals(CoziDataType.SHOPPING_LIST)) {
            listTypeClass = ShoppingList.class;
            action = ACTION_SHOPPING_LISTS_UPDATED;
        }
        boolean tryAgain = true;
        int retryCount = 0;
        
        // do not send the last etag if the dataset is empty. This will cause
        // data from the server in case the local db has been purged or someone
        // else's data has been cached locally.
        SharedPreferences sp = getSharedPreferences(
                listTypeClass.getName(), Context.MODE_PRIVATE);
        // The preferences file is named after the list class, so to-do and shopping lists keep
        // separate tags.
        String eTag = sp.getString(FIELD_ETAG, null);
        
        TransactionCache cache = TransactionCache.getInstance(this);
        List<String> listIds = cache.getAllResourceIds(listType);
        if (listIds == null || listIds.size() == 0) {
            eTag = null;
        }
        ResponseStatus rs = new ResponseStatus();
        
        while (tryAgain && retryCount <= RETRY_TIMES) {
            tryAgain = false;
            try {
                RestResponse rr = RestCaller.getData(this, listType, eTag);
                rs = RestUtils.processResponseStatus(rr);
                if (checkForAuth(rs, this)) {
                    tryAgain = true;
                    retryCount++;
                }
            } catch (IOException e) {
                LogUtils.d(this, LOG, "Problem retrieving lists", e);
                rs.setErrorStatus(ErrorStatus.RETRY);
                rs.setErrorMessage(e.getMessage());
                rs.setStatusCode(599);
                break;
            }
        }
        

        // 304 means not modified, which means we already have the list data.
        if (rs.getStatusCode() != HttpStatus.SC_NOT_MODIFIED) {
        
            if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
                
                try {
                    lists = JsonUtils.jsonToModel(
                            new JSONArray(rs.getRestResponse().getOutput()), listTypeClass);
    
                    eTag = rs.getRestResponse().getETag();
                } catch (JSONException e) {
                    LogUtils.log(this, LOG, "Problem parsing returned lists json", e);
                    // A body that is not a JSON array becomes a FAILED result with status 400. It
                    // is then reported through the load error broadcast, and the stored tag is not
                    // replaced.
                    rs.setErrorStatus(ErrorStatus.FAILED);
                    rs.setErrorMessage(e.getMessage());
                    rs.setStatusCode(HttpStatus.SC_BAD_REQUEST);
                }
            }
            
            if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
                
                // Ids returned by the server are struck from the cached ids. What remains are
                // lists the server no longer has.
                if (lists != null && lists.size() > 0) {
                    for (Model m : lists) {
                        listIds.remove(m.getId());
                    }
                }
                
                if (eTag != null) {
                    // Cache the eTag for this service call.
                    Editor listEdit = getSharedPreferences(
                            listTypeClass.getName(), Context.MODE_PRIVATE).edit();
                    listEdit.putString(FIELD_ETAG, eTag);
                    listEdit.commit();
                }
                
                // Delete any remaining list ids.
                if (listIds.size() > 0) {
                    // Lists that are gone from the server are deleted only if they carry no
                    // pending local changes.
                    for (String id : listIds) {
                        cache.deleteIfNoLocalChanges(id, true);
                    }
                }
                
                // cacheLists runs after stale lists are deleted. It also marks the type as loaded.
                List<String> updatedIds = cacheLists(lists, listType);
                
                Intent intent = new Intent();
                intent.setAction(action);
                // The updated ids extra is left out, rather than sent empty, when no list was
                // written.
                if (updatedIds != null && updatedIds.size() > 0) {
                    intent.putExtra(KEY_UPDATED_IDS, updatedIds.toArray(new String[updatedIds.size()]));
                }
                sendBroadcast(intent);
            } else {
            	broadcastLoadError(listType, rs);
            }
        }
    }
    
    private List<String> cacheLists(List<ListModel<?>> lists, CoziDataType listType) {
        List<String> updatedIds = new ArrayList<String>();
        TransactionCache cache = TransactionCache.getInstance(this);
        if (lists != null && lists.size() > 0) {
            
            cache.startTransaction();
            try {
                
                int listSortIndex  = 0;
                for (ListModel<?> m : lists) {
                    ListInfo info = new ListInfo(m);
                    
                    // The old resource is read before updateIfNoLocalChanges below replaces it, so
                    // the version check compares the cached version with the server's. If it were
                    // read afterwards, the versions would always match and item updates would
                    // always be skipped.
                    ResourceState oldResource = cache.getResource(m.getId());
                    
                    ResourceState resource = new ResourceState(info.getId());
                    resource.setDataType(listType);
                    resource.setJson(info.getJSONString());
                    resource.setChangeType(ChangeType.NONE);
                    // Lists are sorted by their position in the server array, starting at 0. The
                    // index advances even when the write is refused because of local changes.
                    resource.setSort(listSortIndex);
                    
                    // Only lists for which updateIfNoLocalChanges returns true go into the ids
                    // sent with the broadcast.
                    if (cache.updateIfNoLocalChanges(resource)) {
                        updatedIds.add(info.getId());
                    }
                    listSortIndex++;
    
                    // If we have versions and the lists have not changed, no need to update
                    // the main model object or any of it's item objects.  Continue to the next
                    // list.
                    if (oldResource != null) {
                        ListInfo listInfo = JsonUtils.jsonStringToModel(
                                oldResource.getJson(), ListInfo.class);
                        // An unchanged version skips the items entirely, including removal of
                        // stale children. Item changes are therefore picked up only when the list
                        // version changes.
                        if (listInfo.getVersion() == m.getVersion()) {
                            continue;
                        }
                        
                    }

                    // The item sort order restarts at 0 for each list.
                    int itemSortIndex = 0;
                    
                    // Capture any existing children
                    List<String> kids = cache.getAllChildrenIds(m.getId());

                    // Go through items and cache them with a sort order from the service
                    // instead of the items "getSortIndex" since that refers to the position
                    // of the item in the first uncompleted grouping in the JSON returned
                    // from the server.
                    for (Model item : m.getItems()) {
                        ResourceState r = new ResourceState(item.getId());
                        r.setDataType(m.getChildType());
                        r.setJson(item.getJSONString());
                        r.setChangeType(ChangeType.NONE);
                        r.setSort(itemSortIndex);
                        r.setParentId(m.getId());
                        cache.updateIfNoLocalChanges(r);
                        // Each returned item is struck from kids. What is left are children the
                        // server no longer lists, and these are deleted below unless they carry
                        // local changes.
                        kids.remove(item.getId());
                        itemSortIndex++;
                    }
                    
                    // Cleanup any existing children that are no longer in the list.
                    if (kids != null) {
                        for (String id : kids) {
                            cache.deleteIfNoLocalChanges(id, false);
                        }
                    }
                }
                    
            } finally {
                cache.endTransaction();
            }
        }
        
        // The type is marked as loaded even when the server returned no lists.
        cache.setHasLoadedData(listType, true);
        return updatedIds;
    }
    
    private void loadJournal(int offset, int count, boolean trimCache) {
        // request one extra post
        count = count + 1;
        String eTag = null;
        // The key uses the already raised count, so a request for offset 0 and 10 posts stores its
        // tag under etag0_11. Each page window keeps its own tag.
        String eTagKey = FIELD_ETAG + offset + "_" + count;

        boolean tryAgain = true;
        int retryCount = 0;

        // do not send the last etag if the dataset is empty. This will cause
        // json from the server in case the local db has been purged or someone
        // else's data has been cached locally.
        SharedPreferences sp = getSharedPreferences(
                Journal.class.getName(), Context.MODE_PRIVATE);
        eTag = sp.getString(eTagKey, null);
        int version = sp.getInt(FIELD_VERSION, -1);

        TransactionCache cache = TransactionCache.getInstance(this);
        List<String> ids = cache.getAllResourceIds(CoziDataType.JOURNAL_POST);
        // The tag and the stored version are dropped when fewer posts are cached than the offset,
        // as well as when none are. A page past the cached range is then fetched in full, and a
        // trimming first page always clears the cache, whatever version the server reports.
        if (ids == null || ids.size() == 0 || ids.size() < offset) {
            eTag = null;
            version = -1;
        }

        ResponseStatus rs = new ResponseStatus();

        while (tryAgain && retryCount <= RETRY_TIMES) {
            tryAgain = false;
            try {
                RestResponse rr = RestCaller.getJournalPosts(this, offset, count, eTag);
                rs = RestUtils.processResponseStatus(rr);
                if (checkForAuth(rs, this)) {
                    tryAgain = true;
                    retryCount++;
                }
            } catch (IOException e) {
                LogUtils.d(this, LOG, "Problem retrieving lists", e);
                rs.setErrorStatus(ErrorStatus.RETRY);
                rs.setErrorMessage(e.getMessage());
                rs.setStatusCode(599);
                break;
            }
        }


        // 304 means not modified, which means we already have the list data.
        if (rs.getStatusCode() != HttpStatus.SC_NOT_MODIFIED) {

            if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {

                Journal journal  = JsonUtils.jsonStringToModel(rs.getRestResponse().getOutput(),
                        Journal.class);

                // The page tag is stored before the cache transaction, so it is kept even if
                // caching the posts throws.
                if (rs.getRestResponse().getETag() != null) {
                    // Cache the eTag for this service call.
                    Editor listEdit = getSharedPreferences(
                            Journal.class.getName(), Context.MODE_PRIVATE).edit();
                    listEdit.putString(eTagKey, rs.getRestResponse().getETag());
                    listEdit.commit();
                }

                cache.startTransaction();
                try {
                    // Only a trimming load of the first page compares versions. A server version
                    // of -1, or one that differs from the stored one, wipes all cached posts and
                    // resets the total to -1 before this page is written, then the new version is
                    // stored. Later pages never clear the cache.
                    if (trimCache && offset == 0 && journal != null
                            && ((journal.getVersion() == -1
                            || journal.getVersion() != version))) {
                        cache.deleteAll(CoziDataType.JOURNAL_POST);
                        cache.setTotalJournalPostCount(-1);

                        // Cache the journal version.
                        Editor listEdit = getSharedPreferences(Journal.class.getName(),
                                Context.MODE_PRIVATE).edit();
                        listEdit.putInt(FIELD_VERSION, journal.getVersion());
                        listEdit.commit();
                    }

                    if (journal != null && journal.getPosts() != null
                            && journal.getPosts().size() > 0) {
                        // Go through the posts and cache them.
                        int index = 1;
                        // Posts are numbered from 1, and only those with an index below count are
                        // cached, which drops the extra post asked for. If 10 posts were
                        // requested, count is 11 here: posts 1 to 10 are stored and an 11th is
                        // skipped.
                        for (Model m : journal.getPosts()) {
                            // skip the extra post
                            if (index < count) {
                                ResourceState r = new ResourceState(m.getId());
                                r.setDataType(CoziDataType.JOURNAL_POST);
                                r.setJson(m.getJSONString());
                                r.setChangeType(ChangeType.NONE);
                                // Posts are sorted by floating story date in milliseconds, not by
                                // their position in the response.
                                r.setSort(((JournalPost) m).getFloatingStoryDate().getTime());
                                cache.updateIfNoLocalChanges(r);
                            }
                            index++;
                        }

                        int oldJournalCount = cache.getTotalJournalPostCount();
                        int newCount = offset + journal.getPosts().size();

                        // A short page, with fewer posts than the raised count, means the end of
                        // the journal was reached, so the total is set even if it shrinks.
                        // Otherwise the total only grows. At offset 20 with 10 requested, 4
                        // returned posts give 24, which is set; 11 returned posts give 31, which
                        // is stored only if above the old total.
                        if (newCount > oldJournalCount || journal.getPosts().size() < count) {
                            // Need to update the count...
                            cache.setTotalJournalPostCount(newCount);
                        }
                    } else if (cache.getTotalJournalPostCount() == -1) {
                        // Set it to zero for when there are no posts
                        cache.setTotalJournalPostCount(0);
                    }

                } finally {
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
    }
    
    private void loadPendingReminders()
    {
        Date startDate = new Date();

		// Calculate the key for the etag
		String preferencesKey = FIELD_ETAG + DAY_DATE_FORMAT.format(startDate);
		// The tag key holds today's date, so a tag from an earlier day is never found and the
		// first load of each day is a full one.
		String eTag = PreferencesUtils.getString(this,PreferencesUtils.CoziPreferenceFile.PENDING_REMINDERS_ETAGS,preferencesKey, null);
        
		TransactionCache cache = TransactionCache.getInstance(this);
        // Without the cached pendingRemindersId resource the tag is dropped, which forces a full
        // response.
        if (cache.getResource("pendingRemindersId") == null) {
            eTag = null;
        }
        
        ResponseStatus rs = new ResponseStatus();
        try {
            // The retry loop sits inside the try, so an I/O error ends it. The device id is
            // created first if it does not exist yet.
            String deviceId = PreferencesUtils.getOrCreateAndGetDeviceId(this);
            boolean tryAgain = true;
            int retryCount = 0;
            while (tryAgain && retryCount <= RETRY_TIMES) {
                tryAgain = false;      
                
                // Requests 14 days, starting now.
                RestResponse rr = RestCaller.getPendingReminders(this, startDate, 14, deviceId, eTag);
                rs = RestUtils.processResponseStatus(rr);
                if (checkForAuth(rs, this)) {
                    tryAgain = true;
                    retryCount++;
                }
            }
            
        } catch (IOException e) {
            LogUtils.d(this, LOG, "Problem retrieving " + CoziDataType.PENDING_REMINDERS.toString(), e);
            rs.setErrorStatus(ErrorStatus.RETRY);
            rs.setErrorMessage(e.getMessage());
            rs.setStatusCode(599);
        }

        // 304 means not modified, which means we already have the most recent version.
        if (rs.getStatusCode() != HttpStatus.SC_NOT_MODIFIED) {

            if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
            	
				PendingReminders pendingReminders = JsonUtils.jsonStringToModel(
						rs.getRestResponse().getOutput(), PendingReminders.class);

				if (rs.getRestResponse().getETag() != null) {
					PreferencesUtils.clearPreferenceFile(this,PreferencesUtils.CoziPreferenceFile.PENDING_REMINDERS_ETAGS); // only keep the latest etag for pendings
					String preferencesValue = rs.getRestResponse().getETag();
					PreferencesUtils.putString(this,
							PreferencesUtils.CoziPreferenceFile.PENDING_REMINDERS_ETAGS,
							preferencesKey, preferencesValue);
				}

				if (pendingReminders != null) {
					ResourceState resourceState = new ResourceState(pendingReminders.getId());
					resourceState.setDataType(CoziDataType.PENDING_REMINDERS);
					resourceState.setJson(rs.getRestResponse().getOutput());
					resourceState.setChangeType(ChangeType.NONE);
					cache.updateResource(resourceState);
				}

				Intent intent = new Intent();
				intent.setAction(ACTION_PENDING_REMINDERS_UPDATED);
				sendBroadcast(intent);
            }
            else
            {
            	broadcastLoadError(CoziDataType.PENDING_REMINDERS, rs);
            }
        }
    }
    /**
     * Loads a whole month from its first day. The tag key is etag followed by the month, so each
     * month keeps its own tag.
     */
    private void loadCalendarMonth(Date dateInMonth) {
    	
        Date FirstDOM = DateUtils.truncateToMonth(dateInMonth);
        
        int numDays = DateUtils.getDaysInMonth(dateInMonth);   
        String preferencesKey = FIELD_ETAG + MONTH_DATE_FORMAT.format(FirstDOM);
        
        loadCalendarData(FirstDOM, numDays, preferencesKey, SelectedCalendarAPI.ALL_ITEMS_API);
    }
    
private void loadCalendarBirthdays(Date dateInBirthdaysYear) {
        
        Date FirstDOY = DateUtils.truncateToYear(dateInBirthdaysYear);
        
        // Use leap year if possible
        String preferencesKey = FIELD_ETAG + "birthdays";
        // Always 366 days from the start of the year, so a leap day is covered; in other years the
        // range reaches past the year's end. All years share the single key etagbirthdays.
        loadCalendarData(FirstDOY, 366, preferencesKey, SelectedCalendarAPI.BIRTHDAYS_API);
    }
    
    private void loadCalendarData(Date startDay, int numDays, String prefKey, SelectedCalendarAPI api) {
        
        String preferencesKey = prefKey;
        String action = ACTION_APPOINTMENTS_UPDATED;
    	
        // do not send the last etag if the dataset is empty. This will cause
        // data from the server in case the local db has been purged or someone
        // else's data has been cached locally.
		String eTag = PreferencesUtils.getString(this,
				PreferencesUtils.CoziPreferenceFile.CALENDAR_ETAGS,
				preferencesKey, null);
        
        TransactionCache cache = TransactionCache.getInstance(this);
        // The tag is kept only if the first day's resource is cached. Birthday days use the
        // year-less MM dd id.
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
        while (tryAgain && retryCount <= RETRY_TIMES) {
            tryAgain = false;      
            try {
            	RestResponse rr = RestCaller.getCalendarItems(this, startDay, numDays, eTag, api);
            	responseStatus = RestUtils.processResponseStatus(rr);
                if (checkForAuth(responseStatus, this)) {
                    tryAgain = true;
                    retryCount++;
                }
            } catch (IOException e) {
                LogUtils.d(this, LOG, "Problem retrieving calendar", e);
                responseStatus.setErrorStatus(ErrorStatus.RETRY);
                responseStatus.setErrorMessage(e.getMessage());
                responseStatus.setStatusCode(599);
				break;
            }
        }
        

        // 304 means not modified, which means we already have the most recent calendar data.
        if (responseStatus.getStatusCode() != HttpStatus.SC_NOT_MODIFIED) {
            // Process the response.
            if (ErrorStatus.SUCCESS.equals(responseStatus.getErrorStatus())) {
            	Calendar cal = JsonUtils.jsonStringToModel(
            			responseStatus.getRestResponse().getOutput(), Calendar.class);
            	
				if (responseStatus.getRestResponse().getETag() != null) {
					// Cache the eTag for this service call.
					String value = responseStatus.getRestResponse().getETag();
					PreferencesUtils.putString(this,
							PreferencesUtils.CoziPreferenceFile.CALENDAR_ETAGS,
							preferencesKey, value);
				}
    			
    			if (cal != null) {
    				// With empty sent and rejected lists, every returned item goes through
    				// updateIfNoLocalChanges, so pending local edits survive a load.
    				updateCache(cal, new ArrayList<String>(0), new ArrayList<String>(0), api);
    			}
    			
                Intent intent = new Intent();
                // Birthday loads also broadcast ACTION_APPOINTMENTS_UPDATED, and errors from both
                // kinds of load are reported as CALENDAR_ITEM.
                intent.setAction(action);
                sendBroadcast(intent);
            }
            else
            {
            	broadcastLoadError(CoziDataType.CALENDAR_ITEM, responseStatus);
            }
        }
    }
    
    /**
	 * This method actually does the update over rest for the passed in
	 * resource. This method will retry the update once if the server
	 * rejected the auth credentials.
	 * 
	 * @param resource
	 *            to be updated on the server.
	 */
	private ResponseStatus doUpdate(ResourceState resource) {

		boolean tryAgain = true;
		int retryCount = 0;

    	ResponseStatus rs = new ResponseStatus();
        while (tryAgain && retryCount <= RETRY_TIMES) {
            tryAgain = false;      
            try {
				rs.setRestResponse(updateResourceOnServer(resource));
            } catch (IOException e) {
                LogUtils.d(this, LOG, "Error updating resource", e);
                rs.setErrorStatus(ErrorStatus.RETRY);
                rs.setErrorMessage(e.getMessage());
                rs.setStatusCode(599);
            }
			// No response is set after an I/O error on the first attempt, or for a change type
			// with no server call. In that case rs is left unprocessed and the loop ends.
			if (rs.getRestResponse() != null) {
				rs = RestUtils.processResponseStatus(rs.getRestResponse());
				if (checkForAuth(rs, this)) {
					tryAgain = true;
					retryCount++;
				}
			}
        }
        return rs;
    }
    
    /**
     * Sends one queued change. Calendar and birthday items are only collected into appointments
     * for a single batch call. List order changes re-cache the returned lists. Everything else is
     * sent on its own and its result recorded. Returns true when this change failed. The id must
     * belong to a cached resource.
     */
    private boolean doUpdate(String id, List<ResourceState> appointments, Map<CoziDataType, Intent> intents) {
    	
    	boolean updateErrors = false;    		
    	TransactionCache cache = TransactionCache.getInstance(getApplicationContext());
    	
        
    	ResourceState resource = cache.getResource(id);
    	
    	if (!resource.getDataType().equals(CoziDataType.CALENDAR_ITEM) &&
    	    !resource.getDataType().equals(CoziDataType.BIRTHDAY_ITEM)) {
    		
    		if (!resource.getDataType().equals(CoziDataType.SHOPPING_LISTS_ORDER) &&
        	   !resource.getDataType().equals(CoziDataType.TODO_LISTS_ORDER)) {

            	ResponseStatus rs = doUpdate(resource);
                
    	        if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
    	        	String json = rs.getRestResponse().getOutput();
                    
    	        	// For created or updated posts the server returns a journal wrapper, so the
    	        	// json of its first post is what gets cached.
    	        	if (resource.getDataType().equals(CoziDataType.JOURNAL_POST) &&
    	        	    !resource.getChangeType().equals(ChangeType.DELETE)) {
    	        		json = JsonUtils.jsonStringToModel(
    	        				json, Journal.class).getPost(0).getJSONString();
    	        	}           		
    	        	
    	        	resource.setJson(json);
    	        	
    	        	// on delete of a post, adjust stored journal post count
    	        	if (resource.getDataType().equals(CoziDataType.JOURNAL_POST) &&
    	        	    resource.getChangeType().equals(ChangeType.DELETE)) {
    	        	    // A successful delete of a post lowers the stored total by one.
    	        	    int postCount = cache.getTotalJournalPostCount();
    	        	    cache.setTotalJournalPostCount(postCount - 1);
    	        	}
    	        }
    	        
    	        
            	cache.serverUpdateComplete(resource,
            		rs.getStatusCode(), rs.getErrorStatus(), 
            		rs.getErrorMessage());
            	
            	if (!ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
            		updateErrors = true;
            	}
    		} else {
    			
				ResponseStatus rs = doUpdate(resource);

				if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
					String json = rs.getRestResponse().getOutput();
					Class<? extends ListModel<?>> listTypeClass = ToDoList.class;
					CoziDataType listDataType = CoziDataType.TODO_LIST;
					if (resource.getDataType().equals(
							CoziDataType.SHOPPING_LISTS_ORDER)) {
						listTypeClass = ShoppingList.class;
						listDataType = CoziDataType.SHOPPING_LIST;
					}

					try {
						List<ListModel<?>> lists = JsonUtils.jsonToModel(
								new JSONArray(json), listTypeClass);
						// The response to an order change is the full list array of that type,
						// which is cached as a normal list load would cache it.
						cacheLists(lists, listDataType);
					} catch (JSONException e) {
						LogUtils.log(this, LOG, "Problem parsing json", e);
						rs.setStatusCode(HttpStatus.SC_BAD_REQUEST);
						rs.setErrorMessage(e.getMessage());
						rs.setErrorStatus(ErrorStatus.FAILED);
					}
				}

				// The order resource is completed and then removed. A parse error still counts as
				// a failure.
				cache.serverUpdateComplete(resource, rs.getStatusCode(),
						rs.getErrorStatus(), rs.getErrorMessage());

				// cleanup no longer needed list order item
				cache.deleteIfNoLocalChanges(resource.getId(), false);

				if (!ErrorStatus.SUCCESS.equals(rs.getErrorStatus())) {
					updateErrors = true;
				}
				    			
    		}
    		
    	} else {
        	appointments.add(resource);
    	}
    	
        // At most one broadcast per data type is queued, including for appointments whose batch
        // has not run yet.
        if (!intents.containsKey(resource.getDataType())) {
            Intent intent = new Intent();
            intent.setAction(resource.getDataType().getBroadcastAction());
            intents.put(resource.getDataType(), intent);
        }
        
        return updateErrors;
    }
    
    /**
     * Pushes all queued local changes: household changes first, then the rest, then one batch for
     * calendar items, then the broadcasts.
     */
    private void processLocalUpdates(SelectedCalendarAPI api) {
    	
    	boolean updateErrors = false;
    	TransactionCache cache = TransactionCache.getInstance(getApplicationContext());
    	// Check for updates and process each one
    	String[] updates = cache.getLocalChanges(null);

    	if (updates != null && updates.length > 0) {
    		List<ResourceState> appointments = new LinkedList<ResourceState>();
    		Map<CoziDataType, Intent> intents = 
                new EnumMap<CoziDataType, Intent>(CoziDataType.class);
    		
    		// Household updates are sent first.
    		String[] householdUpdates = cache.getLocalChanges(CoziDataType.HOUSEHOLD);
        	if (householdUpdates != null && householdUpdates.length > 0) {
        		for (String id : householdUpdates) {
        			boolean wasError = doUpdate(id, appointments, intents);
            		if (wasError) {
                		updateErrors = true;
                	}
        		}
        		// The queue is re-read after household changes so those just completed are not
        		// sent twice. This only happens when there were household changes.
        		updates = cache.getLocalChanges(null);
        	}
        	
        	// If the household updates had no errors then
        	// we can process the rest of the updates.
    		if (!updateErrors && updates != null && updates.length > 0) {
	        	// Perform any server updates queued when offline.
	        	for (String id : updates) {
	        		boolean wasError = doUpdate(id, appointments, intents);
	        		if (wasError) {
	            		updateErrors = true;
	            	}
	        	}
        	}
        	
        	// After a household failure this list is empty, since only the skipped loop could have
        	// added calendar items.
        	if (appointments.size() > 0) {
        		if (processAppointmentUpdates(appointments, api)) {
        			updateErrors = true;
        		}
        	}

        	// The error broadcast goes out before the per-type broadcasts.
        	if (updateErrors) {
				Intent intent = new Intent();
				intent.setAction(ACTION_UPDATE_ERROR);
				sendBroadcast(intent);
			}
        	
            // Send some broadcast intents
            for (Intent intent : intents.values()) {
            	sendBroadcast(intent);
            }
    	}
    }
    
    /**
     * This method will process a list of appointment changes previously stored in the local
     * cache database.
     * 
     * It will attempt tp send all of the appointments to the REST service.  If the call
     * fails for some other reason, it will set the cached resources to failed with an
     * appropriate http status.
     * 
     * If successful, it will send the result to the cache and update all the individual
     * appointment resources based on this call.
     * 
     * @param appts to process which have previously been cached with changes.
     */
    private boolean processAppointmentUpdates(List<ResourceState> appts, SelectedCalendarAPI api) {

        TransactionCache cache = TransactionCache.getInstance(getApplicationContext());
		// The batch window comes from the first appointment's selectedDay parameter, or from its
		// start day when that is absent. Other appointments do not affect it.
		String selectedDay = (String) appts.get(0).getParams().get("selectedDay");
        Date startDate = null;
        if (selectedDay == null) {
            CalendarItem startItem = JsonUtils.jsonStringToModel(appts.get(0).getJson(), CalendarItem.class);
            startDate = startItem.getStartDay();
        } else {
            try {
                startDate = DAY_DATE_FORMAT.parse(selectedDay);
            } catch (ParseException e) {
            }
        }
        
        int daysToUpdate;
        // Birthday batches ignore that date and always use the fixed year start shown, with that
        // year's day count. Other batches cover the whole month of the start date.
        if (SelectedCalendarAPI.BIRTHDAYS_API.equals(api)) {
            startDate = DateUtils.getDate(2092, 
                                          java.util.Calendar.JANUARY, 1);
            daysToUpdate =  DateUtils.getDaysInYear(startDate);
        } else {
            startDate = DateUtils.truncateToMonth(startDate);
            daysToUpdate = getDaysInMonth(startDate);      
        }
        
        
        ResponseStatus rs = new ResponseStatus();
        
        boolean updateErrors = false;
        boolean tryAgain = true;
        int retryCount = 0;
        while (tryAgain && retryCount <= RETRY_TIMES) {
            tryAgain = false;      
            try {
                rs.setRestResponse(RestCaller.batchUpdateAppointments(
                        this, appts, startDate, daysToUpdate, api));
                rs = RestUtils.processResponseStatus(rs.getRestResponse());
                if (checkForAuth(rs, this)) {
                    tryAgain = true;
                    retryCount++;
                }
            } catch (IOException e) {
                LogUtils.d(this, LOG, "Error updating resource", e);
                rs.setErrorStatus(ErrorStatus.RETRY);
                rs.setErrorMessage(e.getMessage());
                rs.setStatusCode(599);
                break;
            } catch (JSONException e) {
                LogUtils.log(LOG, "Error parsing appointments to update", e);
                rs.setErrorStatus(ErrorStatus.FAILED);
                rs.setErrorMessage(e.getMessage());
                break;
            } 
        }

        JSONObject cal = null;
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
            
            // Check to see if any of the items were rejected
            List<String> rejectedIds = new ArrayList<String>();
            // Rejected ids make the batch count as failed, but the response is still cached. A
            // malformed rejected list is only logged.
            if (cal.has("rejectedAppointments")) {
                try {
                    JSONArray rejected = (JSONArray)cal.get("rejectedAppointments");
                    
                    // Get the ids of all rejected items.
                    for (int i = 0; i < rejected.length(); i++) {
                        String rejectedID = rejected.getString(i);
                        rejectedIds.add(rejectedID);
                        LogUtils.log(LOG, "Rejected appointment update: " + 
                                rejectedID, new JSONException("Update rejected"));
                        updateErrors = true;
                    }
                } catch (JSONException e) {
                    LogUtils.log(LOG, "Error getting rejected appointment updates", e);
                }
            }
            
            // Update the database history to indicate all items that were sent have been sent.
            List<String> updateIds = new ArrayList<String>(appts.size());
            // Only deletes are completed here. Created and updated items are completed in
            // updateCache through updateIds.
            for (ResourceState r : appts) {
                updateIds.add(r.getId());
                // If succcessful, delete any deleted resources.
                if (r.getChangeType().equals(ChangeType.DELETE) && 
                        !rejectedIds.contains(r.getId())) {
                    cache.serverUpdateComplete(r, HttpStatus.SC_OK, ErrorStatus.SUCCESS, null);
                }
            }
            // All cached day resources for the API in use are dropped before the response is
            // cached, so days are rebuilt from the returned calendar.
            if (SelectedCalendarAPI.ALL_ITEMS_API.equals(api)) {
                cache.deleteAll(CoziDataType.CALENDAR_DAY);
            } else {
                cache.deleteAll(CoziDataType.BIRTHDAYS_DAY);
            }
            
            Calendar calendar = JsonUtils.jsonToModel(cal, Calendar.class); 
            if (calendar != null) {
                updateCache(calendar, updateIds, rejectedIds, api);
            }
        } else {
            
            // Else set each resource to reflect the error state.
            for (ResourceState r : appts) {
                // On failure every appointment in the batch gets the same status, error status and
                // message.
                cache.serverUpdateComplete(r, rs.getStatusCode(), 
                        rs.getErrorStatus(), rs.getErrorMessage());
            }
            updateErrors = true;
        }       
        
        return updateErrors;
    }
    
    /**
     * Writes a calendar response in one transaction. Items go first, then one day resource per day
     * from the start date to the end date, then rejected and sent ids are completed. Both id lists
     * are changed in place.
     */
    private void updateCache(Calendar cal, List<String> updateIds, List<String> rejectedIds, SelectedCalendarAPI api) {
        
        TransactionCache cache = TransactionCache.getInstance(getApplicationContext());
        if (cal != null) {
            
            cache.startTransaction();
            try {
                // Add all of the calendar items to the cache (excluding the day objects for know).
                Map<String, Model> appts = cal.getAppointments();
                for (Model m: appts.values()) {
                    CalendarItem calItem = (CalendarItem)m;      
                    ResourceState resource = new ResourceState(m.getId());
                    if (calItem.isBirthday()) {
                        resource.setDataType(CoziDataType.BIRTHDAY_ITEM);
                    } else {
                        resource.setDataType(CoziDataType.CALENDAR_ITEM);    
                    }
                    resource.setJson(m.getJSONString());
                    resource.setChangeType(ChangeType.NONE);
                    // A rejected item is marked FAILED with status 598 and struck from both lists.
                    // An item sent in this batch is overwritten even if it has local changes, then
                    // struck from updateIds. Any other item is written only when it has no pending
                    // local changes.
                    if (rejectedIds == null || !rejectedIds.contains(resource.getId())) { 
                        // Resource not included in reject clause
                        if (updateIds == null || !updateIds.contains(resource.getId())) {
                            // only update if there are no pending local changes
                            cache.updateIfNoLocalChanges(resource);
                        } else {
                            // resource was sent in this update, overwrite the cached copy
                            cache.updateResource(resource);
                            updateIds.remove(resource.getId());
                        }
                    } else {
                        // Set the resource to failed if the
                        // resource is listed in the rejected IDs.
                        cache.serverUpdateComplete(resource, 
                                598, ErrorStatus.FAILED, 
                                "Appointment update rejected");
                        rejectedIds.remove(resource.getId());
                        updateIds.remove(resource.getId());
                    }
                }
    			
                // Now add all of the calendar dates to the cache with IDs for all of the
                // calendar items for that day.
                Class<? extends CalendarDay> model = CalendarDay.class;
                if (SelectedCalendarAPI.BIRTHDAYS_API.equals(api)) {
                    model = BirthdaysDay.class;
                }
                Map<String, Model> days = cal.getCalendarDays(model);
                java.util.Calendar temp = java.util.Calendar.getInstance();
                temp.setTime(cal.getStartDate());
                java.util.Calendar endDate = java.util.Calendar.getInstance();
                endDate.setTime(cal.getEndDate());
                // Days run from the start date up to but not including the end date, one day per
                // step, in the default time zone.
                while (temp.before(endDate)) {
                    CalendarDay calDay = new CalendarDay(temp.getTime());
    
                    // If birthdays API, make a separate day objects
                    String servicesCalDayId = calDay.getId();
                    // The response's days are looked up by the id of a CalendarDay for that date,
                    // taken before the switch to BirthdaysDay, even on the birthdays API.
                    if (SelectedCalendarAPI.BIRTHDAYS_API.equals(api)) {
                        calDay = new BirthdaysDay(temp.getTime());    
                    }
    
                    CalendarDay m = (CalendarDay) days.get(servicesCalDayId);
                    if (m != null) {
                        
                        // Use m if we have one from the service
                        calDay = m;    
                        // For regular days, birthday items are moved out of the day into the
                        // year-less birthdays day resource for that month and day. That resource
                        // is loaded from the cache or created if absent.
                        if (!SelectedCalendarAPI.BIRTHDAYS_API.equals(api)) {
                            JSONArray dayInfo = calDay.getAppointmentDayInfo();
                            if (dayInfo != null) {
                                BirthdaysDay tempBirthdaysDay = null;
                                
                                for (int i = 0; i < dayInfo.length(); i++) {
                                    
                                    try {
                                        JSONObject itemObj = dayInfo.getJSONObject(i);
                                        
                                        String itemId = itemObj.getString("id");
                                        
                                        // Get the item to see if it's a birthday item. Remove it from 
                                        // the day calendar as all day calendar items only contain non birthday items.
                                        CalendarItem calItem = (CalendarItem) appts.get(itemId);
                                        
                                        if (calItem != null && calItem.isBirthday()) {
                                            if (tempBirthdaysDay == null) {
                                                String birthdayDayId = DAY_MONTH_ONLY_FORMAT.format(temp.getTime());
                							    ResourceState bDaysResource = cache.getResource(birthdayDayId);
                                                if (bDaysResource != null) {
                                                    tempBirthdaysDay = bDaysResource.getModel(BirthdaysDay.class);
                                                }
                							    if (tempBirthdaysDay == null ) {
                								    tempBirthdaysDay = new BirthdaysDay(temp.getTime());
                							    }
            							    }   							    				
            							    // Removing before adding keeps a birthday from
            							    // appearing twice when the cached birthdays day
            							    // already holds it.
            							    tempBirthdaysDay.removeItem(calItem);
                                            tempBirthdaysDay.addItem(calItem);
                                            calDay.removeItem(calItem);
                                        }
                                        
                                    } catch (JSONException e) {
                                        LogUtils.log("CalendarProvider", "problem with JSON", e);
                                    }
                                }
        					
            						// The birthdays day is written once per date, after all its
            						// items were moved, and only if it has no local changes.
            						if (tempBirthdaysDay != null){
                                        ResourceState resource = new ResourceState(tempBirthdaysDay.getId());
                                        resource.setDataType(CoziDataType.BIRTHDAYS_DAY);
                                        resource.setJson(tempBirthdaysDay.getJSONString());
                                        resource.setChangeType(ChangeType.NONE);
                                        cache.updateIfNoLocalChanges(resource);
            						}
                            }
                        }
                    }
    				
                    // Update the local cache with the more updated copy of the day's information.
                    ResourceState resource = new ResourceState(calDay.getId());
                    CoziDataType dayDataType = CoziDataType.CALENDAR_DAY;
                    if (SelectedCalendarAPI.BIRTHDAYS_API.equals(api)) {
                        dayDataType = CoziDataType.BIRTHDAYS_DAY;
                    }
                    resource.setDataType(dayDataType);
                    resource.setJson(calDay.getJSONString());
                    resource.setChangeType(ChangeType.NONE);
                    cache.updateIfNoLocalChanges(resource);
                    
                    temp.add(java.util.Calendar.DAY_OF_MONTH, 1);
                }
                
                // Set any remaining rejected resources as failed.
                if (rejectedIds != null && rejectedIds.size() > 0) {
                    for (String rId : rejectedIds) {
                        ResourceState resource = cache.getResource(rId);
                        cache.serverUpdateComplete(resource, 
                                598, ErrorStatus.FAILED, "Appointment update rejected");
                        updateIds.remove(rId);
                    }
                }
                // Set any remaining resources that were updated as successful.
                if (updateIds != null && updateIds.size() > 0) {
                    for (String rId : updateIds) {
                        ResourceState resource = cache.getResource(rId);
                        if (resource != null) {
                            resource.setChangeType(ChangeType.NONE);
                            cache.serverUpdateComplete(resource, 200, ErrorStatus.SUCCESS, null);
                        }
                    }
                }
                
                // CALENDAR_ITEM is marked as loaded after birthday responses as well.
                cache.setHasLoadedData(CoziDataType.CALENDAR_ITEM, true);
            } finally {
                cache.endTransaction();
            }
        }
    }
    
    private int getDaysInMonth(Date month) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(month);
        // The day is set to 1 first so the maximum is taken for the month of the given date. A
        // February in a leap year gives 29.
        c.set(java.util.Calendar.DAY_OF_MONTH, 1);
        return c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
    }

    
    private RestResponse updateResourceOnServer(ResourceState resource) throws IOException {
        RestResponse response = null;           
        
        // Create and update both go through RestCaller.update. Any other change type returns null,
        // which doUpdate treats as no response.
        if (ChangeType.CREATE.equals(resource.getChangeType())) {
            response = RestCaller.update(this, resource);
            
        } else if (ChangeType.UPDATE.equals(resource.getChangeType())) {
            response = RestCaller.update(this, resource);
            
        } else if (ChangeType.DELETE.equals(resource.getChangeType())) {
            response = RestCaller.delete(this, resource);
        }
        return response;
    }
    
    private void downloadImage(String url, String filePrefix) {
        if (!StringUtils.isNullOrEmpty(url)) {
            
            HttpClient client = new DefaultHttpClient();
            HttpGet getRequest;
            try {
                getRequest = new HttpGet(url);
            } catch (IllegalArgumentException e) {
                LogUtils.w(this, LOG, "Incorrect URL: " + url);
                return;
            }
        
            try {
                HttpResponse response = client.execute(getRequest);
                int statusCode = response.getStatusLine().getStatusCode();
                // A non-200 status is only logged. Any body is still saved to the file.
                if (statusCode != HttpStatus.SC_OK) { 
                    LogUtils.w(this, "ImageDownloader",
                            "Error " + statusCode + 
                            " while retrieving bitmap from " + url); 
                }
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream inputStream = null;
                    
                    // The file name is the prefix, an underscore, and the url with every slash
                    // turned into a dash; a null prefix becomes the text null. A repeat download
                    // overwrites the same private file.
                    String fileName = 
                            filePrefix + "_" + url.replaceAll("/", "-");
                    
                    FileOutputStream fileOut = null;
                    try {
                        inputStream = entity.getContent();
                        
                        BufferedInputStream bis =
                            new BufferedInputStream(inputStream);
                        
                        fileOut = openFileOutput(fileName, Context.MODE_PRIVATE);
 
                        // Copies in 1024-byte chunks until read returns -1.
                        byte[] buffer = new byte[1024];
                        int len = bis.read(buffer);
                        while(len != -1) { 
                            fileOut.write(buffer, 0, len);
                            len = bis.read(buffer);
                        }    

                    } catch (FileNotFoundException e) {
                        LogUtils.log(LOG, "Error saving image cache to file", e);
                        
                    } catch (IllegalStateException e) {
                        LogUtils.w(this, LOG, "Error while retrieving bitmap from " + url, e);
                        
                    } catch (IOException e) {
                        LogUtils.w(this, LOG, "I/O error while retrieving bitmap from " + url, e);
                        
                    } finally {
                        // Streams are closed and the entity consumed only when the output file was
                        // opened.
                        if (fileOut != null) {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            entity.consumeContent();
                            try {
                                fileOut.flush();
                                fileOut.close();
                            } catch (IOException e) {
                                LogUtils.log(LOG, "Error clossing file stream", e);
                            }
                        }
                    }
                }
            } catch (ClientProtocolException e) {
                // Aborting the request releases its connection after a protocol or I/O failure.
                getRequest.abort();
                LogUtils.w(this, LOG, "I/O error while retrieving bitmap from " + url, e);
            } catch (IOException e) {
                getRequest.abort();
                LogUtils.w(this, LOG, "I/O error while retrieving bitmap from " + url, e);
            }
        }
    }
}
