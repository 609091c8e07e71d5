/*
 * Runs as an Android IntentService that keeps a local TransactionCache in step with a REST server,
 * sending a started broadcast before each intent and a stopped broadcast after it. For every
 * intent with valid credentials it first pushes pending local changes and then performs the one
 * load, upload or image download its action names. Loads share one pattern. A saved ETag is read
 * from SharedPreferences or PreferencesUtils and dropped when the cache has nothing to compare
 * against. RestCaller is called with one re-authenticate-and-retry on a 401, and any answer but
 * 304 either refreshes the cache and broadcasts an *_UPDATED action or broadcasts
 * ACTION_LOAD_ERROR. Local changes are pushed one resource at a time, except calendar and birthday
 * items, which are gathered and sent in one batch whose response rebuilds the cached days of that
 * range.
 */
package com.cyrazo.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.cache.ResourceState.ChangeType;
import com.cyrazo.android.cache.ResourceState.CoziDataType;
import com.cyrazo.android.cache.ResourceState.ErrorStatus;
import com.cyrazo.android.cache.TransactionCache;
import com.cyrazo.android.data.AccountFacade;
import com.cyrazo.android.data.CalendarProvider;
import com.cyrazo.android.data.rest.ResponseStatus;
import com.cyrazo.android.data.rest.RestCaller;
import com.cyrazo.android.data.rest.RestResponse;
import com.cyrazo.android.data.rest.RestUtils;
import com.cyrazo.android.model.BirthdaysDay;
import com.cyrazo.android.model.Calendar;
import com.cyrazo.android.model.CalendarDay;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.model.CarrierInformation;
import com.cyrazo.android.model.ClientStatus;
import com.cyrazo.android.model.Cobrand;
import com.cyrazo.android.model.DeviceNotificationSettings;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.HouseholdSignup;
import com.cyrazo.android.model.Journal;
import com.cyrazo.android.model.JournalPost;
import com.cyrazo.android.model.JournalSettings;
import com.cyrazo.android.model.JsonUtils;
import com.cyrazo.android.model.ListInfo;
import com.cyrazo.android.model.ListModel;
import com.cyrazo.android.model.Model;
import com.cyrazo.android.model.PendingReminders;
import com.cyrazo.android.model.PhoneSettings;
import com.cyrazo.android.model.ShoppingList;
import com.cyrazo.android.model.Subscription;
import com.cyrazo.android.model.SubscriptionOffering;
import com.cyrazo.android.model.ToDoList;
import com.cyrazo.android.util.AlertUtils;
import com.cyrazo.android.util.DateUtils;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.PreferencesUtils;
import com.cyrazo.android.util.StatusCodes;
import com.cyrazo.android.util.StringUtils;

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
import java.util.Iterator;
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
 * Service which loads data from the server and pushes local changes to it
 * 
 */
public class CoziRestService extends IntentService 
{
  /**
   * Result broadcasts: each *_UPDATED action is sent only after the matching load has written its
   * data into TransactionCache, and none carries the data itself; only the two list actions may
   * add a KEY_UPDATED_IDS extra.
   */
  public static final String ACTION_TODO_LISTS_UPDATED = "com.cyrazo.android.actions.TODO_LISTS_UPDATED";
  public static final String ACTION_TODO_LIST_ITEM_UPDATED = "com.cyrazo.android.actions.TODO_LIST_ITEM_UPDATED";
  public static final String ACTION_SHOPPING_LISTS_UPDATED = "com.cyrazo.android.actions.SHOPPING_LISTS_UPDATED";
  public static final String ACTION_SHOPPING_LIST_ITEM_UPDATED = "com.cyrazo.android.actions.SHOPPING_LIST_ITEM_UPDATED";
  public static final String ACTION_APPOINTMENTS_UPDATED = "com.cyrazo.android.actions.APPOINTMENT_UPDATED";
  public static final String ACTION_MESSAGES_UPDATED = "com.cyrazo.android.actions.MESSAGES_UPDATED";
  public static final String ACTION_JOURNAL_UPDATED = "com.cyrazo.android.actions.JOURNAL_UPDATED";
  public static final String ACTION_CARRIER_INFORMATION_UPDATED = "com.cyrazo.android.actions.CARRIER_INFORMATION_UPDATED";
  /**
   * Sent at the start and, from a finally block, at the end of every onHandleIntent call, so
   * STOPPED follows even when credentials are missing, nothing was loaded or an exception escapes.
   */
  public static final String ACTION_STARTED = "com.cyrazo.android.actions.SERVICE_STARTED";
  public static final String ACTION_STOPPED = "com.cyrazo.android.actions.SERVICE_STOPPED";
  /**
   * Request action; onHandleIntent answers it through loadHousehold, which broadcasts
   * ACTION_HOUSEHOLD_UPDATED on success or ACTION_LOAD_ERROR on failure.
   */
  public static final String ACTION_UPDATE_HOUSEHOLD = "com.cyrazo.android.actions.UPDATE_HOUSEHOLD";
  public static final String ACTION_HOUSEHOLD_UPDATED = "com.cyrazo.android.actions.HOUSEHOLD_UPDATED";
  public static final String ACTION_JOURNAL_SETTINGS_UPDATED = "com.cyrazo.android.actions.JOURNAL_SETTINGS_UPDATED";
  public static final String ACTION_CLIENT_STATUS_UPDATED = "com.cyrazo.android.actions.CLIENT_STATUS_UPDATED";
  public static final String ACTION_SUBSCRIPTION_UPDATED = "com.cyrazo.android.actions.SUBSCRIPTION_UPDATED";
  public static final String ACTION_SUBSCRIPTION_OFFERING_UPDATED = "com.cyrazo.android.actions.SUBSCRIPTION_OFFERING_UPDATED";
  public static final String ACTION_COBRAND_UPDATED = "com.cyrazo.android.actions.COBRAND_UPDATED";
  /**
   * Besides loading a year of birthdays, this action makes onHandleIntent push pending calendar
   * changes through the birthdays API instead of the all-items API.
   */
  public static final String ACTION_UPDATE_CALENDAR_BIRTHDAYS = "com.cyrazo.android.actions.UPDATE_CALENDAR_BIRTHDAYS";
  public static final String ACTION_PENDING_REMINDERS_UPDATED = "com.cyrazo.android.actions.PENDING_REMINDERS_UPDATED";
  public static final String ACTION_PHONE_SETTINGS_UPDATED = "com.cyrazo.android.actions.PHONE_SETTINGS_UPDATED";
  public static final String ACTION_DEVICE_NOTIFICATION_SETTINGS_UPDATED = "com.cyrazo.android.actions.DEVICE_NOTIFICATION_SETTINGS_UPDATED";
  // an update has been triggered
  public static final String ACTION_UPDATE_CALENDAR = "com.cyrazo.android.actions.UPDATE_CALENDAR";
  /**
   * Request actions are matched by string equality in onHandleIntent; any intent with valid
   * credentials first pushes local changes, so an action matched by none of the branches still
   * does that much.
   */
  public static final String ACTION_UPDATE_TODO_LISTS = "com.cyrazo.android.actions.UPDATE_TODO_LISTS";
  public static final String ACTION_UPDATE_SUBSCRIPTION = "com.cyrazo.android.actions.UPDATE_SUBSCRIPTION";
  public static final String ACTION_UPDATE_SUBSCRIPTION_OFFERING = "com.cyrazo.android.actions.UPDATE_SUBSCRIPTION_OFFERING";
  public static final String ACTION_UPDATE_SHOPPING_LISTS = "com.cyrazo.android.actions.UPDATE_SHOPPING_LISTS";
  public static final String ACTION_UPDATE_CLIENT_STATUS = "com.cyrazo.android.actions.UPDATE_CLIENT_STATUS";
  /**
   * These two actions stop right after processLocalUpdates; the birthdays variant sends pending
   * calendar changes through the birthdays API.
   */
  public static final String ACTION_PROCESS_LOCAL_CHANGES = "com.cyrazo.android.actions.PROCESS_LOCAL_CHANGES";
  public static final String ACTION_PROCESS_LOCAL_BIRTHDAYS_CHANGES = "com.cyrazo.android.actions.PROCESS_LOCAL_BIRTHDAYS_CHANGES";
  public static final String ACTION_UPDATE_MESSAGES = "com.cyrazo.android.actions.ACTION_UPDATE_MESSAGES";
  /**
   * Handled by loadCobrand with the key from KEY_COBRAND_KEY; ACTION_UPDATE_COBRAND_IMAGES reads
   * the same key plus KEY_IMAGE_URLS and uses the key as the prefix of each saved file name.
   */
  public static final String ACTION_UPDATE_COBRAND = "com.cyrazo.android.actions.UPDATE_COBRAND_STATUS";
  public static final String ACTION_UPDATE_COBRAND_IMAGES = "com.cyrazo.android.actions.UPDATE_COBRAND_IMAGES";
  /**
   * Handled by loadPendingReminders, which needs no extras.
   */
  public static final String ACTION_UPDATE_PENDING_REMINDERS = "com.cyrazo.android.actions.UPDATE_PENDING_REMINDERS"; 
  
  /**
   * ACTION_UPDATE_JOURNAL needs KEY_JOURNAL_OFFSET of at least zero and KEY_JOURNAL_COUNT above
   * zero, or the request is dropped after local changes are pushed.
   */
  public static final String ACTION_UPDATE_JOURNAL = "com.cyrazo.android.actions.UPDATE_JOURNAL";
  public static final String ACTION_UPDATE_JOURNAL_SETTINGS = "com.cyrazo.android.actions.UPDATE_JOURNAL_SETTINGS";
  public static final String ACTION_UPDATE_CARRIER_INFORMATION = "com.cyrazo.android.actions.UPDATE_CARRIER_INFORMATION";
  public static final String ACTION_UPDATE_PHONE_SETTINGS = "com.cyrazo.android.actions.UPDATE_PHONE_SETTINGS";
  public static final String ACTION_UPDATE_DEVICE_NOTIFICATION_SETTINGS = "com.cyrazo.android.actions.UPDATE_DEVICE_NOTIFICATION_SETTINGS";

  /**
   * Handled by resendPhoneActivation with the key from KEY_PHONE_NUMBER_KEY; its outcome is
   * neither cached nor broadcast.
   */
  public static final String ACTION_RESEND_PHONE_ACTIVATION = "com.cyrazo.android.actions.RESEND_PHONE_ACTIVATION";
  public static final String KEY_PHONE_NUMBER_KEY = "phoneNumberKey";

  public static final String ACTION_SIGNUP_COMPLETED = "com.cyrazo.android.actions.SIGNUP_COMPLETED";
  /**
   * ACTION_DO_SIGNUP is the only request handled without a credentials check; its result is
   * announced with the SIGN_UP data type's own broadcast action, not ACTION_SIGNUP_COMPLETED by
   * name.
   */
  public static final String ACTION_DO_SIGNUP = "com.cyrazo.android.actions.DO_SIGNUP";
  
  public static final String KEY_SIGNUP_DATA = "signUpKey";
  
  /**
   * ACTION_UPLOAD_PHOTO takes the file path in KEY_PHOTO_FILE_PATH; success broadcasts
   * ACTION_PHOTO_UPLOADED with the server JSON, path and status code, failure broadcasts
   * ACTION_PHOTO_UPLOAD_ERROR with only the status code.
   */
  public static final String ACTION_UPLOAD_PHOTO = "com.cyrazo.android.actions.UPLOAD_PHOTO";
  public static final String ACTION_PHOTO_UPLOADED = "com.cyrazo.android.actions.PHOTO_UPLOADED";
  public static final String ACTION_PHOTO_UPLOAD_ERROR = "com.cyrazo.android.actions.PHOTO_UPLOAD_ERROR";

  public static final String KEY_COBRAND_KEY = "cobrandKey";
  public static final String KEY_IMAGE_URLS = "imageUrls";
  public static final String KEY_PHOTO_FILE_PATH = "photoFilePath";
  public static final String KEY_PHOTO_JSON = "photoJson";

  /**
   * Sent at most once per processLocalUpdates run when any pushed change failed, before the
   * per-type update broadcasts of that run.
   */
  public static final String ACTION_UPDATE_ERROR = "com.cyrazo.android.actions.UPDATE_ERROR";
  public static final String KEY_UPDATED_IDS = "updatedIds";

  /**
   * KEY_DATA_TYPE carries the data type enum's toString; KEY_CALENDAR_DATE carries epoch
   * milliseconds, and a missing value read as -1 means no calendar load is done.
   */
  public static final String KEY_DATA_TYPE = "dataType";
  public static final String KEY_CALENDAR_DATE = "calDate"; 
  
  public static final String KEY_JOURNAL_OFFSET = "journalOffset";
  public static final String KEY_JOURNAL_COUNT = "journalCount"; 

  /**
   * When true on the first journal page, loadJournal may clear all cached posts if the server
   * journal version differs from the stored one.
   */
  public static final String KEY_TRIM_CACHE = "trimCache";
  
  /**
   * Load failures carry the data type name and the status code, which is
   * StatusCodes.CONNECTION_ERROR after an IOException.
   */
  public static final String ACTION_LOAD_ERROR = "com.cyrazo.android.actions.LOAD_ERROR";
  public static final String KEY_STATUS_CODE = "statusCode";
   
  // Etag's are used to compare whether or not the data has changed when doing updates
  public static final String FIELD_ETAG = "etag";
  /**
   * SharedPreferences key, in the file named after the Journal class, holding the journal version
   * seen on the last trimmed first-page load that cleared the posts.
   */
  private static final String FIELD_VERSION = "version";
  
  /**
   * MONTH_DATE_FORMAT builds per-month calendar ETag keys. DAY_DATE_FORMAT builds calendar day
   * resource ids and the daily pending-reminder ETag key, and parses the selectedDay parameter.
   * DAY_MONTH_ONLY_FORMAT has no year, so one birthdays-day resource id covers that month and day
   * in every year.
   */
  private static final DateFormat MONTH_DATE_FORMAT = new SimpleDateFormat("yyyy-MM");
  private static final DateFormat DAY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
  private static final DateFormat DAY_MONTH_ONLY_FORMAT = new SimpleDateFormat("MM dd");
  
  private static final String LOG = "data";
  
  /**
   * Extra attempts allowed after a 401: each retry loop runs while attempt is at most RETRY_TIMES,
   * so with 1 a request is made at most twice, the second after AccountFacade.reAuthenticate.
   */
  private static final int RETRY_TIMES = 1;
  
  /**
   * IntentService uses this name for its worker thread, on which each onHandleIntent call runs,
   * one intent at a time.
   */
  public CoziRestService() 
  {
    super(CoziRestService.class.getName());
  }
  
  /**
   * Broadcasts an intent carrying only the action and no extras.
   */
  protected void sendIntent(String action)
  {
    Intent intent = new Intent();
    intent.setAction(action);
    sendBroadcast(intent);
  }
  
  /**
   * Dispatches one request. Sign-up runs alone. Every other action needs
   * AccountFacade.checkCredentials to return non-null, then pushes local changes before doing its
   * load, so the load that follows already sees the server state after those pushes.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    try
    {
      sendIntent(ACTION_STARTED);
      AccountFacade facade = null;

      String action = intent.getAction();
      if (ACTION_DO_SIGNUP.equals(action))
        doSignUp();
      else
      {
        // Only continue when the user has valid credentials
        facade = new AccountFacade();
        // A null result means no usable account; the intent then does nothing beyond the start and
        // stop broadcasts.
        if (facade.checkCredentials(this) != null)
        {
          // Birthdays actions route pending calendar changes through the birthdays API; every
          // other action uses the all-items API.
          CalendarProvider.SelectedCalendarAPI api = 
            CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API;
          if (ACTION_PROCESS_LOCAL_BIRTHDAYS_CHANGES.equals(action) || 
              ACTION_UPDATE_CALENDAR_BIRTHDAYS.equals(action))
            api = CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API;
          // Check for updates waiting to be pushed
          processLocalUpdates(api);
          // The two process-only actions end here; every other action runs at most one branch
          // below.
          if (!ACTION_PROCESS_LOCAL_CHANGES.equals(action) &&
              !ACTION_PROCESS_LOCAL_BIRTHDAYS_CHANGES.equals(action))
          {
            if (ACTION_UPDATE_TODO_LISTS.equals(action))
              loadLists(ResourceState.CoziDataType.TODO_LIST);
            else if (ACTION_UPDATE_SHOPPING_LISTS.equals(action))
              loadLists(ResourceState.CoziDataType.SHOPPING_LIST);
            else if (ACTION_UPDATE_CALENDAR.equals(action))
            {
              // A missing KEY_CALENDAR_DATE reads as -1 and skips the load without any broadcast.
              long time = intent.getExtras().getLong(KEY_CALENDAR_DATE, -1);
              if (time != -1)
              {
                Date calDate = new Date(time);
                loadCalendarMonth(calDate);
              }
            }
            else if (ACTION_UPDATE_CALENDAR_BIRTHDAYS.equals(action))
            {
              long time = intent.getExtras().getLong(KEY_CALENDAR_DATE, -1);
              if (time != -1)
              {
                Date calDate = new Date(time);
                loadCalendarBirthdays(calDate);
              }
            }
            else if (ACTION_UPDATE_PENDING_REMINDERS.equals(action))
            {
              loadPendingReminders();
            }
            else if (ACTION_UPDATE_JOURNAL.equals(action))
            {
              // Offset and count both default to -1, so a request missing either extra is ignored;
              // a missing trim extra reads as false.
              int start = intent.getExtras().getInt(KEY_JOURNAL_OFFSET,-1);
              int count = intent.getExtras().getInt(KEY_JOURNAL_COUNT, -1);
              boolean trim = intent.getExtras().getBoolean(KEY_TRIM_CACHE);
              if (start >= 0 && count > 0)
                loadJournal(start,count,trim);
            }
            else if (ACTION_UPDATE_JOURNAL_SETTINGS.equals(action))
            {
              loadJournalSettings();
            }
            else if (ACTION_UPDATE_HOUSEHOLD.equals(action))
            {
              loadHousehold();
            }
            else if (ACTION_UPDATE_CLIENT_STATUS.equals(action))
            {
              loadClientStatus();
            }
            else if (ACTION_UPDATE_SUBSCRIPTION.equals(action))
            {
              loadSubscription();
            }
            else if (ACTION_UPDATE_SUBSCRIPTION_OFFERING.equals(action))
            {
              loadSubscriptionOffering();
            }
            else if (ACTION_UPDATE_COBRAND.equals(action))
            {
              // The key is passed through as read, even when the extra is absent and it is null.
              String cbKey = intent.getStringExtra(KEY_COBRAND_KEY);
              loadCobrand(cbKey);
            }
            else if (ACTION_UPDATE_CARRIER_INFORMATION.equals(action))
            {
              loadCarrierInformation();
            }
            else if (ACTION_UPDATE_PHONE_SETTINGS.equals(action))
            {
              loadPhoneSettings();
            }
            else if (ACTION_UPDATE_DEVICE_NOTIFICATION_SETTINGS.equals(action))
            {
              loadDeviceNotificationSettings();
            }
            else if (ACTION_RESEND_PHONE_ACTIVATION.equals(action))
            {
              String phoneKey = intent.getExtras().getString(KEY_PHONE_NUMBER_KEY);
              resendPhoneActivation(phoneKey);
            }
            else if (ACTION_UPLOAD_PHOTO.equals(action))
            {
              String photoFile = intent.getExtras().getString(KEY_PHOTO_FILE_PATH);
              uploadPhoto(photoFile);
            }
            else if (ACTION_UPDATE_COBRAND_IMAGES.equals(action))
            {
              String cbKey = intent.getStringExtra(KEY_COBRAND_KEY);
              String[] imgs = intent.getStringArrayExtra(KEY_IMAGE_URLS);
              // Images are fetched one after another on this worker thread; failures are only
              // logged by downloadImage.
              if (imgs != null && imgs.length > 0)
              {
                for (int index = 0; index < imgs.length; index++)
                  downloadImage(imgs[index],cbKey);
              }
              // ACTION_COBRAND_UPDATED is broadcast even when no image list was given or every
              // download failed.
              Intent cobrandUpdated = new Intent();
              cobrandUpdated.setAction(ACTION_COBRAND_UPDATED);
              sendBroadcast(cobrandUpdated);
            }
          }
        }
      }
    }
    finally
    {
      sendIntent(ACTION_STOPPED);
    }
  }
  
  /**
   * Sends the stored sign-up request to the server. The request is read from the cache resource
   * with the fixed id "householdSignup"; with none present nothing is sent and nothing is
   * broadcast. The server outcome is recorded on that resource, which is then passed to
   * deleteIfNoLocalChanges, and the SIGN_UP broadcast follows in either case.
   */
  private void doSignUp()
  {
    TransactionCache cache = TransactionCache.getInstance(getApplicationContext());
    ResourceState r = cache.getResource("householdSignup");
    if (r != null)
    {
      HouseholdSignup hs = new HouseholdSignup(r.getJson());
      AccountFacade facade = new AccountFacade();
      ResponseStatus rs = facade.createAccount(this, hs);
      cache.serverUpdateComplete(r, rs.getStatusCode(), rs.getErrorStatus(), rs.getErrorMessage());
      cache.deleteIfNoLocalChanges(r.getId(), false);
      // Let activity know that signup is done
      sendIntent(ResourceState.CoziDataType.SIGN_UP.getBroadcastAction());
    }
  }
  
  /**
   * Uploads a local photo file and mirrors the result into the cache. Up to two calls are made,
   * the second only after a 401 triggers re-authentication; an IOException stops the loop with
   * status RETRY and StatusCodes.CONNECTION_ERROR.
   */
  private void uploadPhoto(String photoFile)
  {
    ResponseStatus rs = new ResponseStatus();
    boolean retry =  true;
    int attempt = 0;
    while (retry && attempt <= RETRY_TIMES)
    {
      retry = false;
      try
      {
        RestResponse rr = RestCaller.uploadPhoto(this,photoFile);
        rs = RestUtils.processResponseStatus(rr);
        if (checkForAuth(rs, this))
        {
          retry = true;
          attempt++;
        }
      }
      catch (IOException ioe)
      {
        LogUtils.d(this, LOG, "Photo upload failed, status: " + rs.getStatusCode(),ioe);
        rs.setErrorStatus(ErrorStatus.RETRY);
        rs.setErrorMessage(ioe.getMessage());
        rs.setStatusCode(StatusCodes.CONNECTION_ERROR);
        break;
      }
    }
    // Update in memory + disk cache
    TransactionCache coziCache = TransactionCache.getInstance(this);
    // The resource id is the file path itself, so a later upload of the same path writes to the
    // same cache entry.
    ResourceState r = new ResourceState(photoFile);
    r.setDataType(ResourceState.CoziDataType.PHOTO);
    r.setChangeType(ResourceState.ChangeType.NONE);
    if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus()))
    {
      // Update the in memory and disk cache with the new photo info
      // so that it takes affect on the client without having to process the return
      String json = rs.getRestResponse().getOutput();
      r.setJson(json);
      coziCache.updateResource(r);
      // The broadcast repeats the JSON and path so a receiver can match the result to the file it
      // asked to upload.
      Intent newInfo = new Intent();
      newInfo.setAction(ACTION_PHOTO_UPLOADED);
      newInfo.putExtra(KEY_PHOTO_JSON, json);
      newInfo.putExtra(KEY_PHOTO_FILE_PATH, photoFile);
      newInfo.putExtra(KEY_STATUS_CODE, rs.getStatusCode());
      sendBroadcast(newInfo);
    }
    else
    {
      // A failed upload is stamped with a local-change time and then given its error status
      // through serverUpdateComplete, instead of being stored with JSON.
      r.setTimeLastLocalChange(System.currentTimeMillis());
      coziCache.serverUpdateComplete(r, rs.getStatusCode(), rs.getErrorStatus(), rs.getErrorMessage());
      Intent newInfo = new Intent();
      newInfo.setAction(ACTION_PHOTO_UPLOAD_ERROR);
      newInfo.putExtra(KEY_STATUS_CODE, rs.getStatusCode());
      sendBroadcast(newInfo);
    }
  }
  
  /**
   * Asks the server to resend the activation for the given phone key, with the same single
   * re-authentication retry as the other calls; the final status stays in a local variable and is
   * not cached or broadcast.
   */
  private void resendPhoneActivation(String phoneNumberKey)
  {
    ResponseStatus rs = new ResponseStatus();
    boolean retry =  true;
    int attempt = 0;
    while (retry && attempt <= RETRY_TIMES)
    {
      retry = false;
      try
      {
        RestResponse rr = RestCaller.resendActivation(this, phoneNumberKey);
        rs = RestUtils.processResponseStatus(rr);
        if (checkForAuth(rs, this))
        {
          retry = true;
          attempt++;
        }
      }
      catch (IOException ioe)
      {
        rs.setErrorStatus(ErrorStatus.RETRY);
        rs.setErrorMessage(ioe.getMessage());
        rs.setStatusCode(StatusCodes.CONNECTION_ERROR);
        break;
      }
    }
  }
  
  /**
   * Shared error path for the loaders: only the data type name and the status code travel in the
   * broadcast, while the error message stays in the ResponseStatus.
   */
  private void broadcastLoadError(ResourceState.CoziDataType dataType, ResponseStatus rs)
  {
    Intent newInfo = new Intent();
    newInfo.setAction(ACTION_LOAD_ERROR);
    newInfo.putExtra(KEY_DATA_TYPE, dataType.toString());
    newInfo.putExtra(KEY_STATUS_CODE, rs.getStatusCode());
    sendBroadcast(newInfo);
  }
    
  /**
   * Each of these loaders is a one-line call into loadData with its data type, result broadcast
   * and model class; the key argument is null except for cobrands.
   */
  private void loadSubscription()
  {
    loadData(ResourceState.CoziDataType.SUBSCRIPTION,
        ACTION_SUBSCRIPTION_UPDATED, Subscription.class,null);
  }
  
  private void loadSubscriptionOffering()
  {
    loadData(ResourceState.CoziDataType.SUBSCRIPTION_OFFERING,
        ACTION_SUBSCRIPTION_OFFERING_UPDATED, SubscriptionOffering.class,null);
  }
  
  private void loadClientStatus()
  {
    loadData(ResourceState.CoziDataType.CLIENT_STATUS,
        ACTION_CLIENT_STATUS_UPDATED, ClientStatus.class,null);
  }
  
  /**
   * The key selects which cobrand RestCaller.getCobrand fetches; loadData sends no ETag for this
   * type.
   */
  private void loadCobrand(String key)
  {
    loadData(ResourceState.CoziDataType.COBRAND,
        ACTION_COBRAND_UPDATED, Cobrand.class,key);
  }
  
  private void loadCarrierInformation()
  {
    loadData(ResourceState.CoziDataType.CARRIER_INFORMATION,
        ACTION_CARRIER_INFORMATION_UPDATED, CarrierInformation.class,null);
  }
  
  private void loadPhoneSettings()
  {
    loadData(ResourceState.CoziDataType.PHONE_SETTINGS,
        ACTION_PHONE_SETTINGS_UPDATED, PhoneSettings.class,null);
  }
  
  private void loadHousehold()
  {
    loadData(ResourceState.CoziDataType.HOUSEHOLD,
        ACTION_HOUSEHOLD_UPDATED, Household.class,null);
  }
  
  private void loadJournalSettings()
  {
    loadData(ResourceState.CoziDataType.JOURNAL_SETTINGS,
        ACTION_JOURNAL_SETTINGS_UPDATED, JournalSettings.class,null);
  }
  
  private void loadDeviceNotificationSettings()
  {
    loadData(ResourceState.CoziDataType.DEVICE_NOTIFICATION_SETTINGS,
        ACTION_DEVICE_NOTIFICATION_SETTINGS_UPDATED, DeviceNotificationSettings.class,null);
  }
  
  /**
   * Returns true after a 401 status, having already asked AccountFacade to re-authenticate, so the
   * caller's loop repeats the request with new credentials; any other status, success included,
   * returns false.
   */
  private boolean checkForAuth(ResponseStatus rs, Context context)
  {
    boolean retry = false;
    if (rs.getStatusCode() == 401)
    {
      AccountFacade facade = new AccountFacade();
      facade.reAuthenticate(this);
      retry = true;
    }
    return retry;
  }
  
  /**
   * Loads one single-model resource. The ETag lives in a SharedPreferences file named after the
   * model class and is dropped when the cache holds no resource of this type, so an empty cache
   * never sends an old ETag. On 304 nothing changes and nothing is broadcast. On 204 every cached
   * resource of the type is removed. Any other success is parsed into the model and stored under
   * the model's id.
   */
  private void loadData(ResourceState.CoziDataType dataType, String intentAction, 
      Class<? extends Model> model, String cobrandKey)
  {
    // See if we have an etag from a previous update
    SharedPreferences prefs = getSharedPreferences(model.getName(), 0);    
    String etag = prefs.getString(FIELD_ETAG, null);

    // Without cached data, ignore the etag so that the full data is returned
    TransactionCache coziCache = TransactionCache.getInstance(this);
    List<String> allIds = coziCache.getAllResourceIds(dataType);
    if (allIds == null || allIds.size() == 0)
      etag = null;

    // rs starts as a fresh ResponseStatus so the catch blocks have an object to mark when the
    // first call throws.
    ResponseStatus rs = new ResponseStatus();
    boolean retry =  true;
    int attempt = 0;
    while (retry && attempt <= RETRY_TIMES)
    {
      retry = false;
      try
      {
        RestResponse rr = null;
        // Client status and cobrand requests go through their own RestCaller methods, which take
        // no ETag.
        if (ResourceState.CoziDataType.CLIENT_STATUS.equals(dataType))
          rr = RestCaller.getClientStatus(this);
        else if (ResourceState.CoziDataType.COBRAND.equals(dataType))
          rr = RestCaller.getCobrand(this, cobrandKey);
        else
          rr = RestCaller.getData(this, dataType, etag);
        rs = RestUtils.processResponseStatus(rr);
        if (checkForAuth(rs, this))
        {
          retry = true;
          attempt++;
        }
      }
      catch (IOException ioe)
      {
        LogUtils.d(this,LOG, "Problem retrieving " + dataType.toString(),ioe);
        rs.setErrorStatus(ErrorStatus.RETRY);
        rs.setErrorMessage(ioe.getMessage());
        rs.setStatusCode(StatusCodes.CONNECTION_ERROR);
        break;
      }
      catch (JSONException jse)
      {
        // A JSONException from the call ends the loop as FAILED rather than RETRY and keeps
        // whatever status code rs already held.
        LogUtils.d(this,LOG, "Problem retrieving " + dataType.toString(),jse);
        rs.setErrorStatus(ErrorStatus.FAILED);
        rs.setErrorMessage(jse.getMessage());
        break;
      }
    }

    // not modified - keep the cache
    if (rs.getStatusCode() != HttpStatus.SC_NOT_MODIFIED)
    {
      Model data = null;
      if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus()))
      {
        if (rs.getStatusCode() == HttpStatus.SC_NO_CONTENT)
        {
          // no content - delete all resources
          coziCache.deleteAll(dataType);
        }
        else
        {
          // The model is parsed only for its id and the subscription check below; the cache stores
          // the raw response text, not a re-serialised model.
          data = JsonUtils.jsonStringToModel(this,rs.getRestResponse().getOutput(), model,true);
          // cache data
          ResourceState r = new ResourceState(data.getId());
          r.setDataType(dataType);
          r.setJson(rs.getRestResponse().getOutput());
          r.setChangeType(ChangeType.NONE);
          coziCache.updateResource(r);          
        }

        // cache etag
        etag = rs.getRestResponse().getETag();
        // The ETag is saved after the data is cached, and a response without one leaves the
        // previously saved ETag in place.
        if (etag != null)
        {
          Editor editor = getSharedPreferences(model.getName(), 0).edit();
          editor.putString(FIELD_ETAG, etag);
          editor.commit();
        }

        // let the client know that we have updated
        coziCache.setHasLoadedData(dataType, true);
        Intent updateIntent = new Intent();
        updateIntent.setAction(intentAction);
        sendBroadcast(updateIntent);
        // A subscription load also ends a pending purchase. When the cache flags a purchase as
        // pending and the returned subscription is no longer pending confirmation with status
        // "active", a success notification is shown for its product. A 204 leaves data null, so no
        // notification follows.
        if (dataType == CoziDataType.SUBSCRIPTION && data != null &&
            coziCache.isPurchasePending() && 
            !((Subscription)data).getStatusPendingConfirmation() && 
            ((Subscription)data).getStatus().equals("active"))
          AlertUtils.showSubscriptionSuccessNofication(getApplicationContext(), 
            coziCache, ((Subscription)data).getProduct());
      }
      else
      {
        // error
        broadcastLoadError(dataType,rs);
      }
    }    
  }
  
  /**
   * Loads all to-do or shopping lists as one JSON array. Cached list ids missing from the response
   * are deleted unless they have local changes, the returned lists go through cacheLists, and the
   * broadcast names the lists whose cache entries changed. The ETag lives in a preferences file
   * named after the list class and is ignored when no list of this type is cached.
   */
  @SuppressWarnings("rawtypes")
  private void loadLists(ResourceState.CoziDataType listType)
  {
    List<ListModel<?>> lists = null;
    // Defaults to to-do lists; any type other than SHOPPING_LIST is loaded as to-do lists.
    Class<? extends ListModel<?>> typeClass = ToDoList.class;
    String action = ACTION_TODO_LISTS_UPDATED;
    if (listType.equals(ResourceState.CoziDataType.SHOPPING_LIST))
    {
      typeClass = ShoppingList.class;
      action = ACTION_SHOPPING_LISTS_UPDATED;
    }
    
    // See if we have an etag from a previous update
    SharedPreferences prefs = getSharedPreferences(typeClass.getName(), 0);    
    String etag = prefs.getString(FIELD_ETAG, null);

    // prune any removed lists
    TransactionCache coziCache = TransactionCache.getInstance(this);
    // These cached ids serve twice: an empty result drops the ETag, and below they become the set
    // of lists to prune.
    List<String> allListIds = coziCache.getAllResourceIds(listType);
    if (allListIds == null || allListIds.size() == 0)
      etag = null;
    
    ResponseStatus rs = new ResponseStatus();
    boolean retry =  true;
    int attempt = 0;
    while (retry && attempt <= RETRY_TIMES)
    {
      retry = false;
      try
      {
        RestResponse rr = RestCaller.getData(this, listType, etag);
        rs = RestUtils.processResponseStatus(rr);
        if (checkForAuth(rs, this))
        {
          retry = true;
          attempt++;
        }
      }
      catch (IOException ioe)
      {
        LogUtils.d(this,LOG, "Problem retrieving lists",ioe);
        rs.setErrorStatus(ErrorStatus.RETRY);
        rs.setErrorMessage(ioe.getMessage());
        rs.setStatusCode(StatusCodes.CONNECTION_ERROR);
        break;
      }
    }
    
    // not modified - keep the cache
    if (rs.getStatusCode() != HttpStatus.SC_NOT_MODIFIED)
    {
      if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus()))
      {
        try
        {
          // A parse failure is turned into FAILED with status 400, so the second success check
          // takes the error broadcast instead of the update.
          JSONArray jsonArray = new JSONArray(rs.getRestResponse().getOutput());
          lists = JsonUtils.jsonToModel(jsonArray, typeClass);
          // cache etag
          etag = rs.getRestResponse().getETag();
        }
        catch (JSONException jse)
        {
          LogUtils.log(this,LOG, "Problem parsing returned lists json",jse);
          rs.setErrorStatus(ErrorStatus.FAILED);
          rs.setErrorMessage(jse.getMessage());
          rs.setStatusCode(HttpStatus.SC_BAD_REQUEST);
        }
      }    
      if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus()))
      {
        // now cache the lists (but check for changes before updating)
        if (lists != null && lists.size() > 0)
        {
          // Striking each returned id from allListIds leaves only cached lists the server no
          // longer has; for example cached A, B, C and a response of A, C leaves B to delete.
          Iterator<?> iter = lists.iterator();
          while (iter.hasNext())
          {
            Model list = (ListModel)iter.next();
            allListIds.remove(list.getId());
          }
        }
        // Unlike loadData, the list ETag is saved before the lists themselves are written to the
        // cache.
        if (etag != null)
        {
          Editor editor = getSharedPreferences(typeClass.getName(), 0).edit();
          editor.putString(FIELD_ETAG, etag);
          editor.commit();
        }
        if (allListIds.size() > 0)
        {
          for (String id : allListIds)
            coziCache.deleteIfNoLocalChanges(id, true);
        }
        // cacheLists runs even for an empty array, which still marks the type as loaded.
        List<String> listsUpdated = cacheLists(lists, listType);
        
        // let the client know that we have updated
        Intent updateIntent = new Intent();
        updateIntent.setAction(action);
        // The id array is attached only when at least one list entry changed, so receivers must
        // handle the extra being absent.
        if (listsUpdated != null && listsUpdated.size() > 0)
          updateIntent.putExtra(KEY_UPDATED_IDS, listsUpdated.toArray(new String[listsUpdated.size()]));
        sendBroadcast(updateIntent);
      }
      else
      {
        broadcastLoadError(listType,rs);
      }
    }    
  }
  
  /**
   * Writes lists and their items into the cache inside one transaction and returns the ids of
   * lists whose own entry was updated. Each list is stored as a ListInfo built from it, with a
   * sort equal to its position in the server array. Its items are rewritten only when the list is
   * new to the cache or its version differs from the cached one. Cached items the server no longer
   * returns are then passed to deleteIfNoLocalChanges.
   */
  private List<String> cacheLists(List<ListModel<?>> lists, ResourceState.CoziDataType listType)
  {
    List<String> changedLists = new ArrayList<String>();
    TransactionCache coziCache = TransactionCache.getInstance(this);
    if (lists != null && lists.size() > 0)
    {
      coziCache.startTransaction();
      try
      {
        int listSort = 0;
        Iterator<?> iter = lists.iterator();
        while (iter.hasNext())
        {
          ListModel<?> m = (ListModel<?>)iter.next();
          ListInfo l = new ListInfo(m);
          // The previous entry must be read before the new one is written below, or the version
          // comparison would compare the new version with itself and skip the items.
          ResourceState prevList = coziCache.getResource(m.getId());
          ResourceState r = new ResourceState(l.getId());
          r.setDataType(listType);
          r.setJson(l.getJSONString());
          r.setChangeType(ChangeType.NONE);
          r.setSort(listSort);
          // Only lists for which updateIfNoLocalChanges returns true are reported as changed.
          if (coziCache.updateIfNoLocalChanges(r))
            changedLists.add(l.getId());
          listSort++;
          // update the items only if the list version has changed or the list is new
          if (prevList != null)
          {
            ListInfo prev = JsonUtils.jsonStringToModel(
              prevList.getJson(), ListInfo.class);
            // Equal versions mean the item pass and the purge of old items are both skipped for
            // this list.
            if (prev.getVersion() == m.getVersion())
              continue;
          }
          // Item sort restarts at zero for each list, following the order of the list's own item
          // array, and each item records its parent list id and the list's child data type.
          int itemSort = 0;
          List<String> allItemIds = coziCache.getAllChildrenIds(m.getId());
          Iterator<?> itemIter = m.getItems().iterator();
          while (itemIter.hasNext())
          {
            Model item = (Model)itemIter.next();
            ResourceState itemRS = new ResourceState(item.getId());
            itemRS.setDataType(m.getChildType());
            itemRS.setJson(item.getJSONString());
            itemRS.setChangeType(ChangeType.NONE);
            itemRS.setSort(itemSort);
            itemRS.setParentId(m.getId());
            coziCache.updateIfNoLocalChanges(itemRS);
            // Removing each returned id leaves allItemIds holding only cached children the server
            // dropped, which the loop below deletes.
            allItemIds.remove(item.getId());
            itemSort++;
          }
          // purge any old items
          if (allItemIds != null)
          {
            itemIter = allItemIds.iterator();
            while (itemIter.hasNext())
            {
              String id = (String)itemIter.next();
              coziCache.deleteIfNoLocalChanges(id, false);
            }
          }
        }
      }
      finally
      {
        // The transaction is ended in finally, so an exception while caching still closes it.
        coziCache.endTransaction();
      }
    }      
    coziCache.setHasLoadedData(listType, true);
    return changedLists;
  }
  

  /**
   * Loads one page of journal posts. It asks for count + 1 posts, caches only the first count, and
   * uses the extra one to tell whether more posts exist; with offset 20 and count 10 it requests
   * 11 posts under the ETag key "etag20_11". The ETag and stored version are ignored when fewer
   * posts are cached than the offset. A trimmed first-page load clears every cached post when the
   * server journal version differs from the stored one.
   */
  private void loadJournal(int offset, int count, boolean trim)
  {
    int newCount = count + 1;
    
    String etagKey = FIELD_ETAG + offset + "_" + newCount;
    
    // See if we have an etag from a previous update   
    SharedPreferences prefs = getSharedPreferences(Journal.class.getName(), 0);    
    String etag = prefs.getString(etagKey, null);
    int version = prefs.getInt(FIELD_VERSION, -1);
    
    // Without enough cached posts, ignore the etag and version
    TransactionCache coziCache = TransactionCache.getInstance(this);
    List<String> allPosts = coziCache.getAllResourceIds(CoziDataType.JOURNAL_POST);
    // Resetting version to -1 makes the trim check below see a changed version whatever version
    // the server returns.
    if (allPosts == null || allPosts.size() == 0 || allPosts.size() < offset)
    {
      etag = null;
      version = -1;
    }
    
    ResponseStatus rs = new ResponseStatus();
    boolean retry =  true;
    int attempt = 0;
    while (retry && attempt <= RETRY_TIMES)
    {
      retry = false;
      try
      {
        RestResponse rr = RestCaller.getJournalPosts(this, offset, newCount, etag);
        rs = RestUtils.processResponseStatus(rr);
        if (checkForAuth(rs, this))
        {
          retry = true;
          attempt++;
        }
      }
      catch (IOException ioe)
      {
        LogUtils.d(this,LOG, "Problem retrieving lists",ioe);
        rs.setErrorStatus(ErrorStatus.RETRY);
        rs.setErrorMessage(ioe.getMessage());
        rs.setStatusCode(StatusCodes.CONNECTION_ERROR);
        break;
      }
    }
    
    // not modified - keep the cache
    if (rs.getStatusCode() != HttpStatus.SC_NOT_MODIFIED)
    {
      if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus()))
      {
        // The ETag is saved under the page-specific key before the posts are written, and only
        // when the response carries one.
        Journal journal = JsonUtils.jsonStringToModel(rs.getRestResponse().getOutput(), Journal.class);
        // cache etag
        if (rs.getRestResponse().getETag() != null)
        {
          Editor editor = getSharedPreferences(Journal.class.getName(), 0).edit();
          editor.putString(etagKey, rs.getRestResponse().getETag());
          editor.commit();
        }
        
        // cache the posts
        coziCache.startTransaction();
        try
        {
        	//When trimming on the first page, clear the cached posts if the journal version changed
        	if (trim && offset==0 && journal != null)
        	{
        	  // A server version of -1 also clears the posts; the total count returns to -1 and
        	  // the new version is stored for the next trimmed load to compare against.
        	  if (journal.getVersion() == -1 || journal.getVersion() != version)
        	  {
        	    coziCache.deleteAll(CoziDataType.JOURNAL_POST);
        		coziCache.setTotalJournalPostCount(-1);
        		
        		Editor editor = getSharedPreferences(Journal.class.getName(), 0).edit();
        		editor.putInt(FIELD_VERSION, journal.getVersion());
        		editor.commit();
        	  }
        	}
        	
          	if (journal != null && journal.getPosts() != null && journal.getPosts().size() > 0)
          	{        
          	  // sort counts from 1, so with newCount 11 posts 1 to 10 are cached and the 11th ends
          	  // the loop; the cache sort value is each post's floating story date in milliseconds.
          	  int sort = 1;
          	  Iterator<? extends Model> iter = journal.getPosts().iterator();
          	  while (iter.hasNext())
          	  {
          		  Model m = iter.next();
          		  if (sort < newCount) //Skip the last post since we fetched an extra
          		  {
          			  ResourceState r = new ResourceState(m.getId());
          			  r.setDataType(CoziDataType.JOURNAL_POST);
	              	  r.setJson(m.getJSONString());
	              	  r.setChangeType(ChangeType.NONE);
	              	  r.setSort(((JournalPost)m).getFloatingStoryDate().getTime());
	              	  coziCache.updateIfNoLocalChanges(r);
          		  }
              	  else
              		  break;
          		   
          		  ++sort;       		        		
          	  }
          	
          	  // With offset 20, count 10 and 7 posts returned, the total becomes 27 because 7 is
          	  // below newCount 11. With 11 returned it becomes 31 only when that exceeds the
          	  // stored total, so a known larger total is kept while more posts remain.
          	  int count2 = coziCache.getTotalJournalPostCount();
          	  int sum = offset + journal.getPosts().size();    
          	  if (sum > count2 || journal.getPosts().size() < newCount)
          		  coziCache.setTotalJournalPostCount(offset + journal.getPosts().size());          
          	}
          	else if (coziCache.getTotalJournalPostCount() == -1) // Received zero posts
          	{
            	// Zero posts set the total to 0 only when it was unknown, for example right after
            	// a version change reset it to -1.
            	coziCache.setTotalJournalPostCount(0);
          	}
        }
        finally
        {
          coziCache.endTransaction();
        }
        
        // let the client know that we have updated
        coziCache.setHasLoadedData(CoziDataType.JOURNAL_POST, true); 
        // The loaded flag and the broadcast come only after the transaction has ended.
        Intent updateIntent = new Intent();
        updateIntent.setAction(ACTION_JOURNAL_UPDATED);
        sendBroadcast(updateIntent);
      }
      else
      {
        broadcastLoadError(CoziDataType.JOURNAL_POST,rs);
      }
    }
  }
  
  /**
   * Loads pending reminders with an ETag stored per day under "etag" plus the date in yyyy-MM-dd
   * form, so the first load each day sends no ETag. When a new ETag arrives the whole preference
   * file is cleared first, leaving only today's entry. The ETag is also dropped when the cache has
   * no resource with the fixed id "pendingRemindersId".
   */
  private void loadPendingReminders()
  {
    // See if we have an etag from a previous update
		Date now = new Date();
		String preferencesKey = FIELD_ETAG + DAY_DATE_FORMAT.format(now);
		String eTag = PreferencesUtils.getString(this, PreferencesUtils.CoziPreferenceFile.PENDING_REMINDERS_ETAGS, preferencesKey, null);
		
		// Without cached pending reminders, ignore the etag
    TransactionCache coziCache = TransactionCache.getInstance(this);
    ResourceState pr = coziCache.getResource("pendingRemindersId");
    if (pr == null)
      eTag = null;
		
		ResponseStatus rs = new ResponseStatus();
		
		try
		{
		  // The IOException catch sits outside the retry loop, so a connection failure on any
		  // attempt ends the whole request with RETRY and StatusCodes.CONNECTION_ERROR.
		  String deviceId = PreferencesUtils.getOrCreateAndGetDeviceId(CoziRestService.this);
			boolean retry =  true;
			int attempt = 0;
			while (retry && attempt <= RETRY_TIMES)
			{
				retry = false;
					RestResponse response = RestCaller.getPendingReminders(this, now, 14, deviceId, eTag);
					rs = RestUtils.processResponseStatus(response);
					if (checkForAuth(rs, this))
					{
						retry = true;
						attempt++;
					}
			}
		}
		catch (IOException exception)
		{
			LogUtils.d(this,LOG, "Problem retrieving " + ResourceState.CoziDataType.PENDING_REMINDERS.toString(), exception);
			rs.setErrorStatus(ErrorStatus.RETRY);
			rs.setErrorMessage(exception.getMessage());
			rs.setStatusCode(StatusCodes.CONNECTION_ERROR);
		}
		
    // not modified - keep the cache
		if (rs.getStatusCode() != HttpStatus.SC_NOT_MODIFIED)
		{
			if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus()))
			{
				PendingReminders reminders = JsonUtils.jsonStringToModel(rs.getRestResponse().getOutput(), PendingReminders.class);
				
				// cache etag
				if (rs.getRestResponse().getETag() != null)
				{
          PreferencesUtils.clearPreferenceFile(this, PreferencesUtils.CoziPreferenceFile.PENDING_REMINDERS_ETAGS);
					String value = rs.getRestResponse().getETag();
					PreferencesUtils.putString(this, PreferencesUtils.CoziPreferenceFile.PENDING_REMINDERS_ETAGS, preferencesKey, value);
				}
				
				// The reminders are stored under the parsed model's id with the raw response text;
				// a null parse skips the cache write but still sends the update broadcast.
				if (reminders != null)
				{
					ResourceState r = new ResourceState(reminders.getId());
					r.setDataType(ResourceState.CoziDataType.PENDING_REMINDERS);
					r.setJson(rs.getRestResponse().getOutput());
					r.setChangeType(ChangeType.NONE);
					coziCache.updateResource(r);			
				}
					
				// let the client know that we have updated
				Intent updateIntent = new Intent();
				updateIntent.setAction(CoziRestService.ACTION_PENDING_REMINDERS_UPDATED);
				sendBroadcast(updateIntent);
			}
			else
			{
				broadcastLoadError(ResourceState.CoziDataType.PENDING_REMINDERS,rs);
			}
		}
	}

  
  /**
   * Loads the calendar month containing loadDate, starting from its first day, under an ETag key
   * of "etag" plus the month in yyyy-MM form, so each month keeps its own ETag.
   */
  private void loadCalendarMonth(Date loadDate)
  {
    // Get the 1st of the month of the date provided
    Date monthDate = DateUtils.truncateToMonth(loadDate);
    int daysToLoad = DateUtils.getDaysInMonth(loadDate);
    String prefKey = FIELD_ETAG + MONTH_DATE_FORMAT.format(monthDate);
    loadCalendarData(monthDate, daysToLoad, prefKey, 
        CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
  }
  
  /**
   * Loads birthdays for a whole year from its first day over 366 days; every year shares the
   * single ETag key "etagbirthdays".
   */
  private void loadCalendarBirthdays(Date loadDate)
  {
    Date yearDate = DateUtils.truncateToYear(loadDate);
    String birthdaysKey = FIELD_ETAG + "birthdays";
    loadCalendarData(yearDate, 366, birthdaysKey,
        CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
  }
  
  // The calendar etags are stored in Preferences rather than in the cache
  private void loadCalendarData(Date loadDate, int numDays, String prefKey,
      CalendarProvider.SelectedCalendarAPI api)
  {
    // Fetches numDays of calendar data from loadDate and refreshes the cache through updateCache
    // with empty updated and rejected lists. Both the month and the birthday paths broadcast
    // ACTION_APPOINTMENTS_UPDATED on success and report errors under CALENDAR_ITEM.
    String action = ACTION_APPOINTMENTS_UPDATED;
        
    // See if we have an etag from a previous update
    String etag = PreferencesUtils.getString(this, PreferencesUtils.CoziPreferenceFile.CALENDAR_ETAGS, prefKey, null);
    TransactionCache coziCache = TransactionCache.getInstance(this);
    // The ETag is kept only when the cache already holds the first day's resource, which has a
    // yyyy-MM-dd id for the all-items API and a month-and-day id for birthdays.
    String id = DAY_DATE_FORMAT.format(loadDate);
    if (CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API.equals(api))
      id = DAY_MONTH_ONLY_FORMAT.format(loadDate);
    ResourceState r = coziCache.getResource(id);
    if (r == null) 	//There's no data yet, no need for doing eTag
      etag = null;
    
    ResponseStatus rs = new ResponseStatus();
    boolean retry =  true;
    int attempt = 0;
    while (retry && attempt <= RETRY_TIMES)
    {
      retry = false;
      try
      {
        RestResponse rr = RestCaller.getCalendarItems(this, loadDate, numDays, etag, api);
        rs = RestUtils.processResponseStatus(rr);
        if (checkForAuth(rs, this))
        {
          retry = true;
          attempt++;
        }
      }
      catch (IOException ioe)
      {
        LogUtils.d(this,LOG, "Problem retrieving calendar",ioe);
        rs.setErrorStatus(ErrorStatus.RETRY);
        rs.setErrorMessage(ioe.getMessage());
        rs.setStatusCode(StatusCodes.CONNECTION_ERROR);
        break;
      }
    }
    
    // not modified - keep the cache
    if (rs.getStatusCode() != HttpStatus.SC_NOT_MODIFIED)
    {
      if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus()))
      {
        Calendar cal = JsonUtils.jsonStringToModel(rs.getRestResponse().getOutput(), Calendar.class);
        // cache etag
        if (rs.getRestResponse().getETag() != null)
        {
          String value = rs.getRestResponse().getETag();
          PreferencesUtils.putString(this, PreferencesUtils.CoziPreferenceFile.CALENDAR_ETAGS, prefKey, value);
        }
        
        // cache the calendar items
        if (cal != null)
        {
        	//When a new day added/existing day updated, there's no rejected/updated
      	  //appointments, just clean up the cache and add ones
          List<String> empty = new ArrayList<String>(0);
          updateCache(cal, empty, empty, api);
        }        
        
        // let the client know that we have updated
        Intent updateIntent = new Intent();
        updateIntent.setAction(action);
        sendBroadcast(updateIntent);
      }
      else
      {
        broadcastLoadError(CoziDataType.CALENDAR_ITEM,rs);
      }
    }
  }
      
  /**
   * Pushes one resource's create, update or delete and returns the processed status, retrying once
   * after a 401. An IOException records RETRY with StatusCodes.CONNECTION_ERROR. The response is
   * processed only when a RestResponse is present, and updateResourceOnServer returns null for
   * change types other than CREATE, UPDATE and DELETE.
   */
  private ResponseStatus doUpdate(ResourceState resource)
  {
    ResponseStatus rs = new ResponseStatus();
    boolean retry = true;
    int attempt = 0;
    while (retry && attempt <= RETRY_TIMES)
    {
      retry = false;
      try
      {
        rs.setRestResponse(updateResourceOnServer(resource));
      }
      catch (IOException ioe)
      {
        LogUtils.d(this,LOG, "Error updating resource", ioe);
        rs.setErrorStatus(ErrorStatus.RETRY);
        rs.setErrorMessage(ioe.getMessage());
        // for generic errors that we don't recognize
        // treat them as a 599 status in the cache
        rs.setStatusCode(StatusCodes.CONNECTION_ERROR);
      }
      if (rs.getRestResponse() != null)
      {
        rs = RestUtils.processResponseStatus(rs.getRestResponse());
        if (checkForAuth(rs, this))
        {
          retry = true;
          attempt++;
        }      
      }
    }
    return rs;
  }

  /**
   * Pushes or defers one locally changed resource and returns true when its push failed. Calendar
   * and birthday items are only queued for processAppointmentUpdates. List-order resources get the
   * reordered lists back, which are re-cached. Everything else stores the server's JSON on the
   * resource. Each data type seen gets one pending broadcast in intents, deferred appointments
   * included.
   */
  @SuppressWarnings("unchecked")
  private boolean doUpdate(String id, List<ResourceState> appointments,
    Map<ResourceState.CoziDataType,Intent> intents)
  { 
  	boolean hasErrors = false;
  	TransactionCache coziCache = TransactionCache.getInstance(getApplicationContext());
   
  	ResourceState resource = coziCache.getResource(id);
  	if (resource.getDataType().equals(CoziDataType.CALENDAR_ITEM) || 
        resource.getDataType().equals(CoziDataType.BIRTHDAY_ITEM))
  	{
  		//Calendar item changes are collected and sent later in one batch
  		appointments.add(resource);
  	}
  	else if (resource.getDataType().equals(CoziDataType.SHOPPING_LISTS_ORDER) || 
  			resource.getDataType().equals(CoziDataType.TODO_LISTS_ORDER))
  	{
		  // The server answers a list reorder with the full array of lists of that type, which
		  // cacheLists writes back.
		  ResponseStatus rs = doUpdate(resource);
		  if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus()))
		  {
		    String json = rs.getRestResponse().getOutput();
		    Class<? extends ListModel<?>> typeClass = ToDoList.class;
		    CoziDataType listType = CoziDataType.TODO_LIST;
        if (resource.getDataType().equals(CoziDataType.SHOPPING_LISTS_ORDER))
        {
          	typeClass = ShoppingList.class;
          	listType = CoziDataType.SHOPPING_LIST;
        }
        try
        {
          JSONArray jsonArray = new JSONArray(json);
          List<ListModel<?>> lists = JsonUtils.jsonToModel(jsonArray, typeClass);
          cacheLists(lists,listType);
        }
        catch (JSONException jse)
        {
          LogUtils.log(this,LOG, "Problem parsing json",jse);
          rs.setErrorStatus(ErrorStatus.FAILED);
          rs.setErrorMessage(jse.getMessage());
          rs.setStatusCode(HttpStatus.SC_BAD_REQUEST);
        }
      }
      // The outcome is recorded and deleteIfNoLocalChanges is then called on the order resource on
      // success and failure alike.
      coziCache.serverUpdateComplete(resource, rs.getStatusCode(), rs.getErrorStatus(), rs.getErrorMessage()); 
      coziCache.deleteIfNoLocalChanges(resource.getId(), false);
      if (!ErrorStatus.SUCCESS.equals(rs.getErrorStatus()))
        hasErrors = true;
  	}
  	else
  	{
  	  ResponseStatus rs = doUpdate(resource);
      if (ErrorStatus.SUCCESS.equals(rs.getErrorStatus()))
      {
        String json = rs.getRestResponse().getOutput();
        // A journal post create or update is parsed as a journal and only its first post's JSON is
        // stored; deletes keep the raw response.
        if (resource.getDataType().equals(CoziDataType.JOURNAL_POST) && 
            !resource.getChangeType().equals(ChangeType.DELETE))
        {
          Journal j = JsonUtils.jsonStringToModel(json, com.cyrazo.android.model.Journal.class);
          json = j.getPost(0).getJSONString();
        }
        resource.setJson(json);
        // A successful journal delete lowers the cached total post count by one.
        if (resource.getDataType().equals(CoziDataType.JOURNAL_POST) &&
          resource.getChangeType().equals(ChangeType.DELETE))
        {
          int count = coziCache.getTotalJournalPostCount();  
          coziCache.setTotalJournalPostCount(count-1);
        }
        
      }
      coziCache.serverUpdateComplete(resource, rs.getStatusCode(), rs.getErrorStatus(), rs.getErrorMessage());
      if (!ErrorStatus.SUCCESS.equals(rs.getErrorStatus()))
        hasErrors = true;
  	}
  	// Use this to notify, so that we don't send intents for every resource updated
  	if (!intents.containsKey(resource.getDataType()))
  	{
  	  // The EnumMap keeps one intent per data type, so ten changed items of one type lead to one
  	  // broadcast when processLocalUpdates finishes.
  	  Intent intent = new Intent();
  	  intent.setAction(resource.getDataType().getBroadcastAction());
  	  intents.put(resource.getDataType(),intent);
  	}
  	return hasErrors;
  } 

  /**
   * Pushes every pending local change. Household changes go first. The pending list is then
   * re-read, and the rest are pushed only if the household pass had no errors. Calendar changes
   * gathered along the way go out as one batch. ACTION_UPDATE_ERROR is broadcast if any push
   * failed, followed by one broadcast per changed data type.
   */
  private void processLocalUpdates(CalendarProvider.SelectedCalendarAPI api)
  {
    TransactionCache coziCache = TransactionCache.getInstance(getApplicationContext());
    // A null type asks for changes of every type; this first read only decides whether there is
    // any work at all.
    String[] updates = coziCache.getLocalChanges(null);

    if (updates != null && updates.length > 0)
    {
      boolean hasUpdateErrors = false;
      List<ResourceState> appointments = new LinkedList<ResourceState>();
      // EnumMap iterates in data type declaration order, which fixes the order of the final
      // broadcasts.
      Map<ResourceState.CoziDataType,Intent> intents = new EnumMap<ResourceState.CoziDataType,Intent>(ResourceState.CoziDataType.class);
      // Two passes over the resources: first the Household updates, then every one else
      String[] householdUpdates = coziCache.getLocalChanges(CoziDataType.HOUSEHOLD);
      if (householdUpdates != null && householdUpdates.length > 0)
      {
        for (String id : householdUpdates)
        {
          boolean hasErrors = doUpdate(id, appointments, intents);
          if (hasErrors)
            hasUpdateErrors = true;
        }
        // Now continue will all the others (includes the ones left over from above)
        updates = coziCache.getLocalChanges(null);
      }
      // When the household pass had an error, every other change waits for a later run.
      if (!hasUpdateErrors && updates != null && updates.length > 0)
      {
        for (String id : updates)
        {
          boolean hasErrors = doUpdate(id, appointments, intents);
          if (hasErrors)
            hasUpdateErrors = true;
        }
      }
      // Process any appointment date changes in one update
      if (appointments.size() > 0)
      {
        boolean hasErrors = processAppointmentUpdates(appointments, api);
        if (hasErrors)
          hasUpdateErrors = true;
      }

      // broadcast an error if errors occured
      if (hasUpdateErrors)
      {
        Intent info = new Intent();
        info.setAction(CoziRestService.ACTION_UPDATE_ERROR);
        sendBroadcast(info);
      }
      
      // send all intents
      for (Intent i : intents.values())
        sendBroadcast(i);
    }
  }
  
  /**
   * Sends all queued calendar changes in one batch and rebuilds the cached days from the response.
   * The range comes from the first queued change alone: its selectedDay parameter in yyyy-MM-dd
   * form, or else its item's start day, widened to that whole month. For birthdays the range is a
   * fixed date from DateUtils.getDate, spanning its year. Returns true when the batch fails or the
   * server rejects any change.
   */
  private boolean processAppointmentUpdates(List<ResourceState> appointments,
      CalendarProvider.SelectedCalendarAPI api)
  {
    boolean hasErrors = false;
    TransactionCache coziCache = TransactionCache.getInstance(getApplicationContext());
    
    ResourceState resource = appointments.get(0);
    String date = resource.getParams().get("selectedDay");
    Date startLoad = null;
    if (date == null)
    {
      // No selected day - use the start day of the first appointment
      CalendarItem item = 
          JsonUtils.jsonStringToModel(resource.getJson(), CalendarItem.class);
      startLoad = item.getStartDay();
    }
    else 
    {
      try
      {
        startLoad = DAY_DATE_FORMAT.parse(date);
      }
      catch (ParseException pe){}
    }
    
    Date loadDay;
    int numDays;
    
    // Birthdays are loaded for a fixed reference year
    if (CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API.equals(api))
    {
      loadDay = DateUtils.getDate(2092, 0, 1);
      numDays = DateUtils.getDaysInYear(loadDay); 
    }
    else
    {
      loadDay = DateUtils.truncateToMonth(startLoad);
      numDays = getDaysInMonth(loadDay);
    }
    
    ResponseStatus rs = new ResponseStatus();
    boolean retry =  true;
    int attempt = 0;
    while (retry && attempt <= RETRY_TIMES)
    {
      retry = false;
      try
      {
        // A JSONException from the batch call ends the loop as FAILED without setting a new status
        // code.
        rs.setRestResponse(RestCaller.batchUpdateAppointments(this, 
          appointments, loadDay, numDays, api));
        rs = RestUtils.processResponseStatus(rs.getRestResponse());
        if (checkForAuth(rs, this))
        {
          retry = true;
          attempt++;
        }
      }
      catch (IOException ioe)
      {
        LogUtils.d(this,LOG, "Error updating resource", ioe);
        rs.setErrorStatus(ErrorStatus.RETRY);
        rs.setErrorMessage(ioe.getMessage());
        // for generic errors that we don't recognize
        // treat them as a 599 status in the cache
        rs.setStatusCode(StatusCodes.CONNECTION_ERROR);
        break;
      }
      catch (JSONException jse)
      {
        LogUtils.log("data", "Error parsing appointments to update", jse);
        rs.setErrorStatus(ErrorStatus.FAILED);
        rs.setErrorMessage(jse.getMessage());
        break;
      }
    }
    JSONObject obj = null;
    if (ErrorStatus.SUCCESS == rs.getErrorStatus())
    {
      try
      {
        // The response body is parsed once into obj, which supplies both the rejected ids and the
        // returned calendar; a parse error turns the whole batch into a failure.
        obj = new JSONObject(rs.getRestResponse().getOutput());
      }
      catch (JSONException jso)
      {
        LogUtils.log("data", "Error parsing response json", jso);
        rs.setErrorStatus(ErrorStatus.FAILED);
        rs.setErrorMessage(jso.getMessage());
      }
    }
    if (ErrorStatus.SUCCESS == rs.getErrorStatus())
    {
      // Get the rejected ids
      List<String> rejectedIds = new ArrayList<String>();
      // Each id in rejectedAppointments marks the batch as having errors; if the array cannot be
      // read, the error is logged and the ids read so far are kept.
      if (obj.has("rejectedAppointments"))
      {
        JSONArray array;
        try
        {
          array = (JSONArray)obj.get("rejectedAppointments");
          for (int index = 0; index < array.length(); index++)
          {
            String id = array.getString(index);
            rejectedIds.add(id);
            LogUtils.log("data", "Rejected appointment update: " + id,
                new JSONException("Update rejected"));
            hasErrors = true;
          }
        }
        catch (JSONException jse)
        {
          LogUtils.log("data", "Error getting rejected appointment updates", jse);
        }
      }
      // updatedIds lists every queued change; updateCache strikes ids as it handles them and
      // completes any left over as successes at the end.
      List<String> updatedIds = new ArrayList<String>(appointments.size());
      for (ResourceState r : appointments)
      {
        updatedIds.add(r.getId());
        // Deletes are allowed to pass off as success, only update change type, error status etc.,
        // for updated and rejected appointments
        if (r.getChangeType().equals(ChangeType.DELETE) && !rejectedIds.contains(r.getId()))
          coziCache.serverUpdateComplete(r, HttpStatus.SC_OK, ErrorStatus.SUCCESS, null);
      }
      
      // All cached days of the batch's kind are dropped before updateCache writes the returned
      // range, so days outside that range are not kept in the cache either.
      if (CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API.equals(api))
        coziCache.deleteAll(ResourceState.CoziDataType.CALENDAR_DAY);
      else
        coziCache.deleteAll(ResourceState.CoziDataType.BIRTHDAYS_DAY);
      // successfully updated the resources - get back the result and store in cache
      Calendar cal = JsonUtils.jsonToModel(obj, Calendar.class);
      if (cal != null)
        updateCache(cal,updatedIds,rejectedIds,api);
    }
    else
    {
      // On failure every queued change records the same status code, error status and message.
      for (ResourceState r : appointments)
        coziCache.serverUpdateComplete(r, rs.getStatusCode(), rs.getErrorStatus(), rs.getErrorMessage());
      hasErrors = true;
    }
    return hasErrors;
  }

  /**
   * Writes a server calendar into the cache in one transaction, appointments first and then one
   * day resource for each day from the start date up to, but not including, the end date. Rejected
   * ids are marked failed and updated ids overwrite the cache. Other appointments are written
   * through updateIfNoLocalChanges. Ids left in either list after the pass, because the response
   * did not contain them, are completed at the end.
   */
  private void updateCache(Calendar cal,
      List<String> updatedIds, List<String> rejectedIds,
      CalendarProvider.SelectedCalendarAPI api)
  {
    TransactionCache coziCache = TransactionCache.getInstance(getApplicationContext());
    if (cal != null)
    {
      coziCache.startTransaction();
      try
      {
        // update appointments
        Map<String, Model> items = cal.getAppointments();
        Iterator<Model> iter = items.values().iterator();
        while (iter.hasNext())
        {
          Model m = iter.next();
          CalendarItem calItem = (CalendarItem) m;
          ResourceState r = new ResourceState(m.getId());
          // The item's own isBirthday flag, not the API in use, decides which data type it is
          // stored under.
          if (calItem.isBirthday())
            r.setDataType(ResourceState.CoziDataType.BIRTHDAY_ITEM);
          else
            r.setDataType(ResourceState.CoziDataType.CALENDAR_ITEM);
          r.setJson(m.getJSONString());
          r.setChangeType(ChangeType.NONE);
          // rejected appointments are marked as failed instead of being cached
          if (rejectedIds != null
              && rejectedIds.contains(r.getId()))
          {
            coziCache.serverUpdateComplete(r, StatusCodes.REJECTED_UPDATE,
              ErrorStatus.FAILED, "Appointment update rejected");
            // Removing the id from both lists keeps the final passes from completing it a second
            // time.
            rejectedIds.remove(r.getId());
            updatedIds.remove(r.getId());
            continue;
          }
          if (updatedIds.contains(r.getId()))
          {
            // updated appointments that were not rejected overwrite the cached ones
            coziCache.updateResource(r);
            updatedIds.remove(r.getId());            
          }
          else
            coziCache.updateIfNoLocalChanges(r);
        }

        // now update calendar days
        Class<? extends CalendarDay> loadClass = CalendarDay.class;
        if (CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API.equals(api))
          loadClass = BirthdaysDay.class;
        Map<String, Model> calendarDays = cal.getCalendarDays(loadClass);
        Date start = cal.getStartDate();
        java.util.Calendar temp = java.util.Calendar.getInstance();
        temp.setTime(start);
        java.util.Calendar end = java.util.Calendar.getInstance();
        end.setTime(cal.getEndDate());
        while (temp.before(end))
        {
          // Add the day to the cache, using the returned day when there is one
          CalendarDay newDay = new CalendarDay(temp.getTime());
          // The lookup id always comes from a CalendarDay built for the date, even when a
          // BirthdaysDay is stored, so days are found in the response by their CalendarDay id for
          // both APIs.
          String newDayId = newDay.getId();
          if (CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API.equals(api))
            newDay = new BirthdaysDay(temp.getTime());
          CalendarDay m = (CalendarDay)calendarDays.get(newDayId);
          // Days absent from the response are still stored, as empty days built for the date, so
          // every day in the range gets a resource.
          if (m != null)
          {
            newDay = m;
            if (!CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API.equals(api))
            {
              // Move birthday items from the calendar day into the matching birthdays day
              JSONArray appDayInfo = newDay.getAppointmentDayInfo();
              if (appDayInfo != null)
              {
                // bDay is fetched from the cache, or created, once per calendar day on the first
                // birthday item found, keyed by month and day only; removing before adding
                // replaces an item already in it rather than adding it twice.
                BirthdaysDay bDay = null;
                for (int i = 0; i < appDayInfo.length(); i++)
                {
                  try
                  {
                    JSONObject obj = appDayInfo.getJSONObject(i);
                    String uid = obj.getString("id");
                    CalendarItem item = (CalendarItem)items.get(uid);
                    if (item != null && item.isBirthday())
                    {
                      if (bDay == null)
                      {
                        // Get the appropriate birthdays day resource and merge the changes into it
                        String bDayResourceId = DAY_MONTH_ONLY_FORMAT.format(temp.getTime());
                        ResourceState dayRS = coziCache.getResource(bDayResourceId);
                        if (dayRS != null)
                          bDay = dayRS.getModel(BirthdaysDay.class);
                        if (bDay == null)
                          bDay = new BirthdaysDay(temp.getTime());
                      }
                      bDay.removeItem(item);
                      bDay.addItem(item);
                      newDay.removeItem(item);
                    }
                  }
                  catch (JSONException jse)
                  {
                    LogUtils.log("CalendarProvider", "problem with JSON", jse);
                  }
                }
                // The merged birthdays day is written once per calendar day, after all of that
                // day's birthday items have been moved.
                if (bDay != null)
                {
                  ResourceState dayRS = new ResourceState(bDay.getId());
                  dayRS.setDataType(ResourceState.CoziDataType.BIRTHDAYS_DAY);
                  dayRS.setJson(bDay.getJSONString());
                  dayRS.setChangeType(ChangeType.NONE);
                  coziCache.updateIfNoLocalChanges(dayRS);
                }
              }
            }
          }
          ResourceState dayRS = new ResourceState(newDay.getId());
          ResourceState.CoziDataType dayDataType = ResourceState.CoziDataType.CALENDAR_DAY;
          if (CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API.equals(api))
            dayDataType = ResourceState.CoziDataType.BIRTHDAYS_DAY;
          dayRS.setDataType(dayDataType);
          dayRS.setJson(newDay.getJSONString());
          dayRS.setChangeType(ChangeType.NONE);
          coziCache.updateIfNoLocalChanges(dayRS);
          // Advancing by one calendar date rather than a fixed number of milliseconds keeps the
          // loop on day boundaries across daylight-saving changes.
          temp.add(java.util.Calendar.DATE, 1);
        }
        // Now mark the rejected and updated appointments that were not returned in this call
        if (rejectedIds != null && rejectedIds.size() > 0)
        {
          // Rejected ids still listed were not in the response; they are marked failed through
          // their cached resource and struck from updatedIds.
          for (String rId : rejectedIds)
          {
            ResourceState r = coziCache.getResource(rId);
            coziCache.serverUpdateComplete(r, StatusCodes.REJECTED_UPDATE, ErrorStatus.FAILED,
                "Appointment update rejected");
            updatedIds.remove(rId);
          }
        }
        if (updatedIds != null && updatedIds.size() > 0)
        {
          for (String rId : updatedIds)
          {
            ResourceState r = coziCache.getResource(rId);
            // in the event of someone calling this again
            // while an update is in progress we may not
            // find this resource in the cache at this point
            if (r != null)
            {
              // Clearing the change type before completion records the pushed change as done.
              r.setChangeType(ChangeType.NONE);
              coziCache.serverUpdateComplete(r, StatusCodes.HTTP_STATUS_OK, ErrorStatus.SUCCESS, null);
            }
          }
        }        
        // Only CALENDAR_ITEM is flagged as loaded, for both APIs.
        coziCache.setHasLoadedData(CoziDataType.CALENDAR_ITEM, true);        
      }
      finally
      {
        coziCache.endTransaction();
      }
    }      
  }
  
  /**
   * Sets the day to 1 and returns the month's actual maximum, so a 30-day month gives 30 and
   * February gives 28 or 29 depending on the year.
   */
  private int getDaysInMonth(Date month)
  {
    java.util.Calendar c = java.util.Calendar.getInstance();
    c.setTime(month);
    c.set(java.util.Calendar.DAY_OF_MONTH, 1);
    return c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
  }
  
  /**
   * Create and update both go through RestCaller.update and delete through RestCaller.delete; any
   * other change type yields null.
   */
  private RestResponse updateResourceOnServer(ResourceState resource) throws IOException
  {
    RestResponse rr = null;
    if (ChangeType.CREATE.equals(resource.getChangeType()))
      rr = RestCaller.update(this, resource);
    else if (ChangeType.UPDATE.equals(resource.getChangeType()))
      rr = RestCaller.update(this, resource);
    else if (ChangeType.DELETE.equals(resource.getChangeType()))
      rr = RestCaller.delete(this, resource);
    return rr;
  }
  
  /**
   * Downloads one image into an app-private file named from fileKey and the URL with slashes
   * turned into dashes, so key k and path a/b.png give k_a-b.png. A null or empty URL does nothing
   * and an unparseable one is logged and skipped. A non-200 status is logged, but the body is
   * still saved.
   */
  private void downloadImage(String url, String fileKey)
  {
    if (!StringUtils.isNullOrEmpty(url))
    {
      HttpClient client = new DefaultHttpClient();
      HttpGet getRequest;
      try
      {
        getRequest = new HttpGet(url);
      }
      catch (IllegalArgumentException e)
      {
        LogUtils.w(this, LOG, "Incorrect URL: " + url);
        return;
      }

      try
      {
          HttpResponse response = client.execute(getRequest);
          final int statusCode = response.getStatusLine().getStatusCode();
          if (statusCode != HttpStatus.SC_OK)
          {
              LogUtils.w(this, "ImageDownloader", "Error " + statusCode +
                      " while retrieving bitmap from " + url);
          }
          HttpEntity entity = response.getEntity();
          if (entity != null)
          {
            String filename = fileKey + "_" + url.replaceAll("/", "-");
            
            InputStream inputStream = null;
            FileOutputStream fOut = null;
            try
            {
              inputStream = entity.getContent();
              BufferedInputStream bis = new BufferedInputStream(inputStream);
              
              // Mode 0 creates the file or overwrites an existing one, so a repeated download
              // replaces the earlier copy.
              fOut = openFileOutput(filename, 0);
              // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
              byte[] t = new byte[1024];
              int len = bis.read(t);
              while(len != -1)
              {
                fOut.write(t, 0, len);
                len = bis.read(t);
              }              
            }
            catch (FileNotFoundException e)
            {
              LogUtils.log("data", "Error saving image cache to file", e);
            }
            catch (IllegalStateException e)
            {
              LogUtils.w(this, LOG, "Error while retrieving bitmap from " + url, e);
            }
            catch (IOException e)
            {
              LogUtils.w(this, LOG, "I/O error while retrieving bitmap from "+ url, e);
            }
            finally
            {
              // Streams are closed and the entity consumed only when the output file was opened;
              // an IOException from closing the input stream goes to the outer catch.
              if (fOut != null)
              {
                if (inputStream != null)
                  inputStream.close();
                entity.consumeContent();
                try
                {
                  fOut.flush();
                  fOut.close();
                }
                catch (IOException e)
                {
                  LogUtils.log("data", "Error clossing file stream", e);
                }
              }
            }
          }
      }
      catch (ClientProtocolException e)
      {
          // Aborting the request releases its connection after a protocol or I/O failure.
          getRequest.abort();
          LogUtils.w(this,LOG,"I/O error while retrieving bitmap from " + url, e);
      }
      catch (IOException e)
      {
        getRequest.abort();
        LogUtils.w(this,LOG,"I/O error while retrieving bitmap from "+ url, e);
      }
    }    
  }
}
