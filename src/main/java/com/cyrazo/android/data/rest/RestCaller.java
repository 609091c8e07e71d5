/*
 * Builds and sends HTTP requests to the app's REST services and returns the raw response wrapped
 * in a RestResponse. Most public methods pick a path template, buildUri fills in the host, account
 * id and query keys, the request is built with any JSON or multipart body, and executeAPI sends
 * it. Host names and the API key are read from string resources on first use and then cached in
 * static fields shared by all callers. Credentialed calls need AccountFacade to report credentials
 * first, or buildUri throws IOException. Authentication, account creation, client status and
 * cobrand calls build their URLs without credentials.
 */
package com.cyrazo.android.data.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.AccountFacade;
import com.cyrazo.android.data.CalendarProvider;
import com.cyrazo.android.data.ConfigProvider;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.model.HouseholdSignup;
import com.cyrazo.android.model.JsonUtils;
import com.cyrazo.android.model.ToDoListItem;
import com.cyrazo.android.util.IOUtils;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.PreferencesUtils;
import com.google.ads.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Has only static members; the private constructor keeps it from being instantiated.
 */
public final class RestCaller {

   protected static final String LOG_TAG = "RestCaller";

   /**
    * Cobrand resources sit under this path with no account placeholder, so getCobrand and
    * getCobrandImageUrl append the id straight to the services host and skip buildUri.
    */
   private static final String PATH_COBRAND = "api/ext/1011/cobrand/static/";

   /**
    * Only builds the base image directory URL and makes no network call; the cobrandId goes in
    * unencoded, so it must already be safe for a URL.
    */
   public static String getCobrandImageUrl(Context ctx, String cobrandId) {
       String uri = getServicesHost(ctx) + PATH_COBRAND + cobrandId + "/images/";
       return uri;
   }
   /**
    * Reads the host from string resources on the first call and returns the cached value
    * afterwards, whatever Context is passed later; the other host getters and getAPIKey follow the
    * same pattern.
    */
   private static String getServicesHost(Context ctx) {
       if(SERVICES_HOST == null) {
           SERVICES_HOST = ctx.getString(R.string.services_host);
       }
       return SERVICES_HOST;
   }

   private static String getSecureServiceHost(Context ctx) {
       if(SECURE_SERVICES_HOST == null) {
           SECURE_SERVICES_HOST = ctx.getString(R.string.secure_services_host);
       }
       return SECURE_SERVICES_HOST;
   }

   private static String getPhotoUploadHost(Context ctx) {
       if(PHOTO_UPLOAD_HOST == null) {
           PHOTO_UPLOAD_HOST = ctx.getString(R.string.photo_upload_host);
       }
       return PHOTO_UPLOAD_HOST;
   }

   private static String getAdDetailsHost(Context ctx) {
      if(AD_DETAILS_HOST == null) {
         AD_DETAILS_HOST = ctx.getString(R.string.ad_details_host);
      }
      return AD_DETAILS_HOST;
   }

   private static String getAPIKey(Context ctx) {
       if(API_KEY == null) {
           API_KEY = ctx.getResources().getString(R.string.api_key);
       }
       return API_KEY;
   }

   /**
    * Lazily filled caches for the getters above; they stay null until the matching getter first
    * runs.
    */
   private static String SERVICES_HOST = null;
   private static String SECURE_SERVICES_HOST = null;
   private static String PHOTO_UPLOAD_HOST = null;
   private static String API_KEY = null;
   private static String AD_DETAILS_HOST = null;
   /**
    * Sent with a stored ETag by getData so the server can answer 304 Not Modified when the
    * resource has not changed.
    */
   private static final String HEADER_IF_NONE_MATCH = "If-None-Match";

   /**
    * $ACCT_ID$ is left in every template and filled only by buildUri or buildPhotoUploadUri; the
    * other placeholders are filled by the path helpers before that.
    */
   private static final String PATH_HOUSEHOLD_MEMBERS =
      "api/ext/1009/$ACCT_ID$/household/";
   private static final String PATH_LOG_ERRORS =
      "api/ext/1010/$ACCT_ID$/track/error/";
   private static final String PATH_AUTH =
      "api/ext/1003/account/auth/default.xml";
   private static final String PATH_PHOTO_UPLOADER =
           "api/ext/1003/$ACCT_ID$/photo/uploader.json";
   private static final String PATH_PHONE_SETTINGS = "api/ext/1101/$ACCT_ID$/phone/settings";
   private static final String PATH_PHONE_CARRIERS = "api/ext/1101/phone/carriers";
   private static final String PATH_JOURNAL_SETTINGS =
      "api/ext/1003/$ACCT_ID$/journal/settings/";
   private static final String PATH_JOURNAL_EDIT =
           "api/ext/1003/$ACCT_ID$/journal/post/$POST_ID$";
   private static final String PATH_JOURNAL_CURSOR =
           "api/ext/1003/$ACCT_ID$/journal/post/cursor/$OFFSET$/$COUNT$";
   private static final String PATH_SUBSCRIPTION = "api/int/1112/$ACCT_ID$/subscription/";
   private static final String PATH_SUBSCRIPTION_OFFERING = "api/int/1112/$ACCT_ID$/subscription/product/";

   /**
    * Key names used by getObjectForBatchUpdate to mark each calendar change as create, edit or
    * delete.
    */
   private static final String COMMAND_CREATE = "create";
   private static final String COMMAND_EDIT = "edit";
   private static final String COMMAND_DELETE = "delete";
   /**
    * Used by resendActivation; the phone number key is substituted first and the account id later
    * by buildUri.
    */
   private static final String PATH_PHONE_RESEND = "api/int/1101/$ACCT_ID$/phone/$PHONE_NUMBER_KEY$/activate";

   /**
    * Formats both the selected day and the client clock for naturalLanguage; the Z pattern letter
    * writes the zone offset as, for example, -0800.
    */
   private static final SimpleDateFormat sNatNowDf = new
      SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

   private static final String PATH_DEVICE_NOTIFICATIONS_REGISTER = "api/ext/1205/$ACCT_ID$/notification/registry/";
   /**
    * Filled by getPendingRemindersPath, with a start date in yyyyMMdd form computed in UTC.
    */
   private static final String PATH_PENDING_REMINDERS = "api/ext/1205/$ACCT_ID$/notification/reminders/$DEVICE_ID$/$START_DATE$/$NUM_DAYS$";

   private RestCaller() {
   }


   private static String getEditPath(ResourceState resource) {
      String path = null;
      if (ResourceState.CoziDataType.TODO_LIST
         .equals(resource.getDataType())) {

         // Ids are substituted as given and not URL-encoded.
         path = PATH_TO_DO_LIST.replace("$LIST_ID$", resource.getId());
      } else if (ResourceState.CoziDataType.SHOPPING_LIST
         .equals(resource.getDataType())) {

         path = PATH_SHOPPING_LIST.replace("$LIST_ID$", resource.getId());
      } else if (ResourceState.CoziDataType.TODO_LIST_ITEM.equals(resource
         .getDataType())) {

         path = PATH_TO_DO_LIST_ITEM.replace("$LIST_ID$",
            resource.getParentId()).replace("$ITEM_ID$", resource.getId());
      } else if (ResourceState.CoziDataType.SHOPPING_LIST_ITEM.equals(resource
         .getDataType())) {

         path = PATH_SHOPPING_LIST_ITEM.replace("$LIST_ID$",
            resource.getParentId()).replace("$ITEM_ID$", resource.getId());
      } else if (ResourceState.CoziDataType.JOURNAL_POST.equals(resource
              .getDataType())) {

         path = PATH_JOURNAL_EDIT.replace("$POST_ID$", resource.getId());
      } else if (ResourceState.CoziDataType.SHOPPING_LISTS_ORDER.equals(resource
         .getDataType())) {

         // Reordering lists is sent to the collection path itself rather than to any single list.
         path = PATH_SHOPPING_LISTS;
      } else if (ResourceState.CoziDataType.TODO_LISTS_ORDER.equals(resource
         .getDataType())) {

         path = PATH_TO_DO_LISTS;
      } else if (ResourceState.CoziDataType.JOURNAL_SETTINGS.equals(resource
              .getDataType())) {

         path = PATH_JOURNAL_SETTINGS;
      } else if (ResourceState.CoziDataType.HOUSEHOLD.equals(resource
              .getDataType())) {

         // Returns the constant itself, so buildUri's equality check on PATH_HOUSEHOLD_MEMBERS
         // matches and adds detail=true.
         path = PATH_HOUSEHOLD_MEMBERS;
      } else if (ResourceState.CoziDataType.PHONE_SETTINGS.equals(resource
              .getDataType())) {

         path = PATH_PHONE_SETTINGS;
      } else if (ResourceState.CoziDataType.SUBSCRIPTION.equals(resource
               .getDataType())) {

          path = PATH_SUBSCRIPTION;
      } else if (ResourceState.CoziDataType.FAMILY_MESSAGE.equals(resource
               .getDataType())) {

          // Family messages share the message-id template for every change type, using the
          // resource's own id.
          path = PATH_FAMILY_MSG_CREATE.replace("$MSG_ID$", resource.getId());
       } else if (ResourceState.CoziDataType.DEVICE_NOTIFICATION_SETTINGS
             .equals(resource.getDataType())) {

         path = PATH_DEVICE_NOTIFICATIONS_REGISTER;
      }
      return path;
   }

   /**
    * Maps a data type to the collection path fetched by getData, and returns null for any type not
    * listed, including the single-item types.
    */
   private static String getLoadPath(ResourceState.CoziDataType data) {
       String path = null;
       if (ResourceState.CoziDataType.TODO_LIST
           .equals(data)) {

           path = PATH_TO_DO_LISTS;
       } else if (ResourceState.CoziDataType.SHOPPING_LIST
           .equals(data)) {

           path = PATH_SHOPPING_LISTS;
       }  else if (ResourceState.CoziDataType.HOUSEHOLD
               .equals(data)) {

           path = PATH_HOUSEHOLD_MEMBERS;
       }  else if (ResourceState.CoziDataType.JOURNAL_SETTINGS
               .equals(data)) {

           path = PATH_JOURNAL_SETTINGS;
       }  else if (ResourceState.CoziDataType.CARRIER_INFORMATION
               .equals(data)) {

           path = PATH_PHONE_CARRIERS;
       }  else if (ResourceState.CoziDataType.PHONE_SETTINGS
               .equals(data)) {

           path = PATH_PHONE_SETTINGS;
       } else if (ResourceState.CoziDataType.SUBSCRIPTION
               .equals(data)) {

           path = PATH_SUBSCRIPTION;
       } else if (ResourceState.CoziDataType.SUBSCRIPTION_OFFERING
              .equals(data)) {

          path = PATH_SUBSCRIPTION_OFFERING;
      } else if (ResourceState.CoziDataType.DEVICE_NOTIFICATION_SETTINGS
             .equals(data)) {

         path = PATH_DEVICE_NOTIFICATIONS_REGISTER;
     }
       return path;
   }

   /**
    * Example: offset 20 and count 10 give api/ext/1003/$ACCT_ID$/journal/post/cursor/20/10, and
    * buildUri fills in the account id later.
    */
   private static String getJournalCursorPath(int offset, int count) {
      String path = PATH_JOURNAL_CURSOR.replace("$OFFSET$",
         String.valueOf(offset));
      path = path.replace("$COUNT$", String.valueOf(count));
      return path;
   }

   /**
    * Posts a JSON body with msg and stack fields to the error tracking path and ignores the
    * response. It needs credentials like any other account call, because buildUri throws
    * IOException when there are none.
    */
   public static void logError(Context ctx, String message, String stack)
      throws
      IOException {
      String path = PATH_LOG_ERRORS;

      String uri = buildUri(ctx, path);
      if (uri != null) {
         LogUtils.d(ctx, LOG_TAG, uri);
         HttpPost post = new HttpPost(uri);

         JSONObject errorJson = new JSONObject();
         // If building the JSON fails, the error is only logged and whatever fields were set are
         // still sent.
         try {
            errorJson.put("msg", message);
            errorJson.put("stack", stack);
         } catch (JSONException e) {
            LogUtils.log(LOG_TAG, "Error creating error json", e);
         }

         String json = errorJson.toString();

         RestUtils.setJSONEntity(post, json);

         executeAPI(ctx, post);
      }

   }

   /**
    * Sends a changed resource to the path from getEditPath. Phone settings, subscription and
    * device notification settings are sent as POST, and every other type as PUT. The body is the
    * resource's stored JSON, except that to-do list items are rewritten first.
    */
   public static RestResponse update(Context ctx, ResourceState resource)
      throws
      IOException {
      String path = getEditPath(resource);
      String uri = buildUri(ctx, path);
      LogUtils.d(ctx, LOG_TAG, uri);

      HttpEntityEnclosingRequestBase requestWithEntity;

      if (ResourceState.CoziDataType.PHONE_SETTINGS.equals(resource.getDataType()) ||
              ResourceState.CoziDataType.SUBSCRIPTION.equals(resource.getDataType()) ||
              ResourceState.CoziDataType.DEVICE_NOTIFICATION_SETTINGS.equals(resource.getDataType())) {
         requestWithEntity = new HttpPost(uri);
      } else {
         requestWithEntity = new HttpPut(uri);
      }

      String jsonString = resource.getJson();
      // Only to-do list items are rewritten; if their JSON can't be parsed, the original string is
      // sent unchanged.
      if (resource.getDataType().equals(ResourceState.CoziDataType.TODO_LIST_ITEM)) {
         try { // Clear the due date and list id before sending a to-do list item.
            JSONObject json = new JSONObject(resource.getJson());
            jsonString = getStoreToDoListHack(json).toString();
         } catch (JSONException ex) {
            // Can't clean up the json so just go with what we have.
         }
      }

      RestUtils.setJSONEntity(requestWithEntity, jsonString);
      LogUtils.d(ctx, LOG_TAG, jsonString);

      return executeAPI(ctx, requestWithEntity);
   }

   private static JSONObject getStoreToDoListHack(JSONObject json) {
      ToDoListItem item = new ToDoListItem(json);
      item.clearDueDate();
      item.setListId(null);
      return item.getJSONObject();
   }

   /**
    * Uses the same path as update and sends a DELETE with no body.
    */
   public static RestResponse delete(Context ctx, ResourceState item)
      throws IOException {
      String path = getEditPath(item);
      String uri = buildUri(ctx, path);
      LogUtils.d(ctx, LOG_TAG, uri);
      HttpDelete delete = new HttpDelete(uri);

      return executeAPI(ctx, delete);
   }


   /**
    * Public entry for collection loads; a non-null etag makes the request conditional.
    */
   public static RestResponse getData(Context ctx, ResourceState.CoziDataType data, String etag) throws IOException {
     String path = getLoadPath(data);
      return getData(ctx, path, etag);
   }

   /**
    * Loads one page of journal posts, with offset and count going straight into the cursor path.
    */
   public static RestResponse getJournalPosts(Context ctx, int offset, int count, String eTag) throws IOException {
      String path = getJournalCursorPath(offset, count);
      return getData(ctx, path, eTag);
   }

   /**
    * Sends a PUT with no body to the activation path for the given phone number key.
    */
   public static RestResponse resendActivation(Context ctx, String phoneNumberKey) throws IOException {
      String path = PATH_PHONE_RESEND.replace("$PHONE_NUMBER_KEY$", phoneNumberKey);
      String uri = buildUri(ctx, path);
      LogUtils.d(ctx, LOG_TAG, uri);
      HttpPut put = new HttpPut(uri);
      return executeAPI(ctx, put);
   }

   /**
    * Shared by every GET that needs credentials. When etag is null the request goes out
    * unconditional.
    */
   private static RestResponse getData(Context ctx, String path, String etag) throws
           IOException {
      String uri = buildUri(ctx, path);
      LogUtils.d(ctx, LOG_TAG, uri);
      HttpGet get = new HttpGet(uri);
      if (etag != null) {
         LogUtils.d(ctx, LOG_TAG, "ETag: " + etag);
         get.addHeader(HEADER_IF_NONE_MATCH, etag);
      }
      return executeAPI(ctx, get);
   }

   /**
    * Every other request goes through here except authenticate, getAddToCoziDetails and the
    * background URI task, which call the HTTP client directly. It does not check the status code;
    * HttpClient returns error statuses as ordinary responses, and RestResponse receives the
    * response as it is.
    */
   private static RestResponse executeAPI(Context ctx, HttpUriRequest httpUriRequest) throws IOException {
      boolean liveLogsEnabled = PreferencesUtils.getBoolean(ctx, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_ENABLE_LIVE_LOGS, false);
      // The trace id header is added only while the live logs debugging preference is on, so
      // server logs can be matched to this device's session.
      if (liveLogsEnabled) {
         String traceID = PreferencesUtils.getString(ctx, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_TRACE_ID, "");
         httpUriRequest.addHeader("Cozi-Trace-Id",traceID);
      }

      HttpClient httpclient = RestUtils.getDefaultHttpClient();
      HttpResponse response = httpclient.execute(httpUriRequest);
      RestResponse rr = new RestResponse(ctx, response);

      return rr;
   }

   /**
    * Fire-and-forget GET on an AsyncTask. The uri is used exactly as given, with no host,
    * credentials or API key added.
    */
   public static void callBackgroundUri(Context ctx, String uri) {
      new BackgroundUriTask(ctx).execute(uri);
   }

   /**
    * Runs one GET off the main thread and keeps only the status code for the debug log.
    */
   private static class BackgroundUriTask extends AsyncTask<String, Integer,
           Integer> {

      private BackgroundUriTask(Context context) {
         mContext = context;
      }

      @Override
      protected Integer doInBackground(String... params) {
         try {
            LogUtils.d(mContext, LOG_TAG,
                    "Calling " + params[0] + " and discarding results.");
            HttpClient httpclient = RestUtils.getDefaultHttpClient();
            HttpGet get = new HttpGet(params[0]);
            HttpResponse response = httpclient.execute(get);
            LogUtils.d(mContext, LOG_TAG,
                    "Result from background URI:  " +
                            response.getStatusLine().getStatusCode());
         } catch (Throwable t) {
            // Failures are ignored; the result is discarded anyway.
         }

         // Returns 0 whether the call succeeds or fails, so the result tells the caller nothing.
         return 0;
      }

      private Context mContext;
   }

   /**
    * Builds the full URI for a path. Account creation and client status calls carry only
    * the api and device keys; all other calls also carry the account id and 'auth' parameter.
    * @param path URI path to build
    * @return URI to call
    */
   private static String buildUri(Context ctx, String path) throws IOException {
      String uri;

      // Paths are recognised by exact string equality, so only the unmodified constants take the
      // two credential-free branches. Account creation also switches to the secure host.
      if (PATH_CREATE_ACCOUNT.equals(path)) {
         uri = getSecureServiceHost(ctx) + path
                 + "?apikey=" + getAPIKey(ctx) + URLEncoder.encode("|" + LogUtils.getAppVersion(ctx), "utf-8")
                 + "&devicekey=" + URLEncoder.encode(Build.VERSION.SDK_INT + "|" + Build.MODEL, "utf-8");
      } else if (PATH_CLIENT_STATUS.equals(path)) {
         uri = getServicesHost(ctx) + path
                 + "?apikey=" + getAPIKey(ctx) + URLEncoder.encode("|" + LogUtils.getAppVersion(ctx), "utf-8")
                 + "&devicekey=" + URLEncoder.encode(Build.VERSION.SDK_INT + "|" + Build.MODEL, "utf-8");
      } else {
         // Any other path needs stored credentials; without them an IOException stops the call
         // before any request is built.
         AccountFacade.Credentials creds = new AccountFacade().checkCredentials(ctx);
         if (creds == null) {
            throw new IOException("No credientials, unable to build URI");
         }
         String param = "";
         // The household list is the only path that gets extra query parameters here.
         if (PATH_HOUSEHOLD_MEMBERS.equals(path)) {
            param = "&detail=true";
         }

         uri = getServicesHost(ctx) + path.replace("$ACCT_ID$", URLEncoder.encode(creds.getAccountId(), "utf-8")) + "?auth=" + URLEncoder.encode(creds.getAuthToken(), "utf-8") + "&apikey=" + getAPIKey(ctx) + URLEncoder.encode("|" + LogUtils.getAppVersion(ctx), "utf-8") + "&devicekey=" + URLEncoder.encode(Build.VERSION.SDK_INT + "|" + Build.MODEL, "utf-8") + param;
      }
      return uri;
   }

   private static String getCalendarItemsPath(Date startDay, int numDays, CalendarProvider.SelectedCalendarAPI calType) {
      // Formats in the device's default time zone, while getPendingRemindersPath uses UTC, so near
      // midnight the two can produce different day strings for the same instant.
      String dateStr = DAY_DATE_FORMAT.format(startDay);
      String path;

      // Only the birthdays calendar has its own path; every other calendar type uses the general
      // items path. Example: numDays 7 ends the path in /<yyyyMMdd>/7days.json.
      switch (calType) {
         case BIRTHDAYS_API:
            path = PATH_CALENDAR_BIRTHDAY_ITEMS;
            break;
         default:
            path = PATH_CALENDAR_ITEMS;
            break;
      }
      return path.replace("$DATE$", dateStr).replace("$DAYS$", String.valueOf(numDays));
   }

   private static String getPendingRemindersPath(Date startTime, int numDays,
         String deviceId) {
      // A new formatter is built on each call and pinned to UTC, so the shared default-zone
      // DAY_DATE_FORMAT is left untouched.
      SimpleDateFormat UTC_DAY_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
      UTC_DAY_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
      String startDate = UTC_DAY_DATE_FORMAT.format(startTime);

      // Each placeholder appears once and they are distinct, so the order of replacements doesn't
      // matter; deviceId goes in without URL encoding.
      return PATH_PENDING_REMINDERS
         .replace("$START_DATE$", startDate)
         .replace("$NUM_DAYS$", String.valueOf(numDays))
         .replace("$DEVICE_ID$", deviceId);
   }

   /**
    * lastSyncTag becomes the If-None-Match header, so an unchanged range can come back as not
    * modified.
    */
   public static RestResponse getCalendarItems(Context ctx, Date day, int numDays, String lastSyncTag, CalendarProvider.SelectedCalendarAPI calType) throws IOException {
      String path = getCalendarItemsPath(day, numDays, calType);
      return getData(ctx, path, lastSyncTag);
   }

   /**
    * Fetches the reminders due for this device over numDays from startTime, conditional on
    * lastSyncTag when one is given.
    */
   public static RestResponse getPendingReminders(Context ctx, Date startTime,
         int numDays, String deviceId, String lastSyncTag) throws IOException {
      String path = getPendingRemindersPath(startTime, numDays, deviceId);
      return getData(ctx, path, lastSyncTag);
   }

   /**
    * Builds one batch entry of the form {"itemType": <type>, "<create|edit|delete>": <item json>}
    * and then copies in the resource's extra params.
    */
   private static JSONObject getObjectForBatchUpdate(ResourceState appointment) throws JSONException {
      JSONObject json = new JSONObject();
      String type = COMMAND_EDIT;
      // Any change type other than DELETE or CREATE is sent as an edit.
      if (ResourceState.ChangeType.DELETE.equals(appointment.getChangeType())) {
         type = COMMAND_DELETE;
      } else if (ResourceState.ChangeType.CREATE.equals(appointment.getChangeType())) {
         type = COMMAND_CREATE;
      }
      CalendarItem model = JsonUtils.jsonStringToModel(appointment.getJson(), CalendarItem.class);
      json.put("itemType", model.getTypeString());
      json.put(type, model.getJSONObject());

      // Params are copied last, so a param whose key matches itemType or the command key replaces
      // that value, following JSONObject.put.
      Map<String, String> params = appointment.getParams();
      if (params != null && params.size() > 0) {
         for (Map.Entry<String, String> thisEntry : params.entrySet()) {
            json.put(thisEntry.getKey(), thisEntry.getValue());
         }
      }
      return json;
   }

   /**
    * Posts all calendar changes in one JSON array to the same date-range path that
    * getCalendarItems reads. If any entry fails to convert, a JSONException propagates and nothing
    * is sent.
    */
   public static RestResponse batchUpdateAppointments(Context ctx, List<ResourceState> updates, Date day, int numDays, CalendarProvider.SelectedCalendarAPI calType) throws IOException, JSONException {
      String path = getCalendarItemsPath(day, numDays, calType);
      String uri = buildUri(ctx, path);
      LogUtils.d(ctx, LOG_TAG, uri);
      HttpPost post = new HttpPost(uri);

      JSONArray list = new JSONArray();
      // Array order follows the order of the updates list.
      for (ResourceState thisAppointment : updates) {
         JSONObject obj = getObjectForBatchUpdate(thisAppointment);
         if (obj != null) {
            list.put(obj);
         }
      }
      RestUtils.setJSONEntity(post, list.toString());
      LogUtils.d(ctx, LOG_TAG, list.toString());
      return executeAPI(ctx, post);
   }

   /**
    * The photo host gets only the auth parameter, without the apikey and devicekey that buildUri
    * adds. The credentials are used without a null check here.
    */
   private static String buildPhotoUploadUri(Context ctx, String path) throws UnsupportedEncodingException {
      AccountFacade.Credentials creds = new AccountFacade().checkCredentials(ctx);
      return getPhotoUploadHost(ctx) + path.replace("$ACCT_ID$", URLEncoder.encode(creds.getAccountId(), "utf-8")) + "?auth=" + URLEncoder.encode(creds.getAuthToken(), "utf-8");
   }

   /**
    * Uploads the file at filePath as a multipart POST; the file is read when the request is sent.
    */
   public static RestResponse uploadPhoto(Context ctx, String filePath) throws IOException {
      String path = PATH_PHOTO_UPLOADER;
      String uri = buildPhotoUploadUri(ctx, path);
      HttpPost post = new HttpPost(uri);
      FileBody bin = new FileBody(new File(filePath));

      MultipartEntity reqEntity = new MultipartEntity();
      // The part is named photopicker; the file body goes under that name.
      reqEntity.addPart("photopicker", bin);
      post.setEntity(reqEntity);

      return executeAPI(ctx, post);
   }

   /**
    * Sends free text with the selected day and the current client time to the appointment parser
    * path. The selected attendee field is always the fixed default constant.
    */
   public static RestResponse naturalLanguage(Context ctx, String textString, Date day) throws JSONException, IOException {
      JSONObject json = new JSONObject();
      json.put(NATURAL_ENTRY_STRING, textString);
      json.put(NATURAL_SELECTED_DAY, sNatNowDf.format(day));
      json.put(NATURAL_CLIENT_NOW, sNatNowDf.format(new Date()));
      json.put(NATURAL_SELECTED_ATTENDEE, NATURAL_SELECTED_ATTENDEE_DEFAULT);

      String uri = buildUri(ctx, PATH_NATURAL);
      LogUtils.d(ctx, LOG_TAG, uri);
      HttpPost post = new HttpPost(uri);
      RestUtils.setJSONEntity(post, json.toString());
      LogUtils.d(ctx, LOG_TAG, json.toString());

      RestResponse rr = executeAPI(ctx, post);
      return rr;
   }

   /**
    * Computes an HMAC-SHA1 over the exact bytes of plaintext, keyed with the private API key from
    * ConfigProvider, and returns it Base64-encoded.
    */
   private static String signWithHMAC(Context ctx, String plaintext) throws NoSuchAlgorithmException, InvalidKeyException {
      String key = ConfigProvider.getApiKeyPrivate(ctx);
      // String.getBytes with no charset uses the platform default for both the key and the
      // plaintext.
      SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");

      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(signingKey);

      // 2: encode without line wrapping
      return Base64.encodeToString(mac.doFinal(plaintext.getBytes()), 2);
   }

   /**
    * Signs the signup JSON and sends the same string as the body. Changing the body after
    * signWithHMAC would make the requestHash no longer match what is sent.
    */
   public static RestResponse createAccount(Context ctx, HouseholdSignup householdSignup) throws JSONException, IOException, InvalidKeyException, NoSuchAlgorithmException {
      String uri = buildUri(ctx, PATH_CREATE_ACCOUNT);
      LogUtils.d(ctx, LOG_TAG, uri);
      HttpPost post = new HttpPost(uri);
      String json = householdSignup.getJSONString();
      String hash = signWithHMAC(ctx, json);

      String publicKey = ConfigProvider.getApiKeyPublic(ctx);

      // The public key identifies the caller, and requestHash carries the signature of the body.
      post.addHeader("apiUserID", publicKey);
      post.addHeader("requestHash", hash);

      RestUtils.setJSONEntity(post, json);
      LogUtils.d(ctx, LOG_TAG, "apiUserID: " + publicKey);
      LogUtils.d(ctx, LOG_TAG, json);

      RestResponse rr = executeAPI(ctx, post);

      return rr;
   }

   /**
    * Posts app and device details to the client status path without credentials.
    */
   public static RestResponse getClientStatus(Context ctx) throws
           JSONException, IOException {

      String apiKey = getAPIKey(ctx);
      SharedPreferences prefs = ctx.getSharedPreferences(
         PreferencesUtils.CoziPreferenceFile.DEBUG_UPDATE_MESSAGE.getFileName(),
         Context.MODE_PRIVATE);
      // A debug preference can replace the API key sent in the body; the apikey query parameter
      // added by buildUri still uses the resource value.
      if (prefs.contains(PreferencesUtils.CoziPreference.
              DEBUG_UPDATE_MESSAGE_DEVICE_KEY.getPreferenceKey())) {
         apiKey = prefs.getString(
            PreferencesUtils.CoziPreference.DEBUG_UPDATE_MESSAGE_DEVICE_KEY.
                    getPreferenceKey(),
            apiKey);
      }

      int clientVersion = LogUtils.getAppVersion(ctx);
      boolean clientPreload = false;
      int deviceOS = Build.VERSION.SDK_INT;
      String deviceModel = Build.MODEL;

      JSONObject json = new JSONObject();
      json.put("apiKey", apiKey);
      json.put("clientVersion", clientVersion);
      json.put("clientPreload", clientPreload);
      json.put("deviceOS", deviceOS);
      json.put("deviceModel", deviceModel);

      String uri = buildUri(ctx, PATH_CLIENT_STATUS);
      LogUtils.d(ctx, LOG_TAG, uri);
      HttpPost post = new HttpPost(uri);

      RestUtils.setJSONEntity(post, json.toString());
      LogUtils.d(ctx, LOG_TAG, json.toString());

      return executeAPI(ctx, post);
   }

   /**
    * Fetches the cobrand JSON without credentials.
    */
   public static RestResponse getCobrand(Context ctx, String cobrandId) throws JSONException,
      IOException {

      String uri = getServicesHost(ctx) + PATH_COBRAND + cobrandId + ".json";
      LogUtils.d(ctx, LOG_TAG, uri);
      HttpGet get = new HttpGet(uri);
      // Asks any caches on the way to return a fresh copy of the cobrand data.
      get.addHeader("Cache-Control", "no-cache");

      return executeAPI(ctx, get);
   }

   /**
    * Logs in with username and password and returns parsed credentials, or null when the XML reply
    * can't be parsed; network errors propagate as IOException.
    */
   public static AccountFacade.Credentials authenticate(Context ctx, String username,
      String password) throws IOException {

      AccountFacade.Credentials credentials = null;

      HttpClient client = RestUtils.getDefaultHttpClient();

      // The single-argument URLEncoder.encode uses the platform default charset. This request
      // skips buildUri and executeAPI, so it carries no API key or trace header.
      HttpGet get = new HttpGet(getSecureServiceHost(ctx) + PATH_AUTH + "?username=" +
         URLEncoder.encode(username) + "&password=" +
         URLEncoder.encode(password));

      try {
         HttpResponse response = client.execute(get);
         // The response body is parsed whatever the status code is.
         credentials = RestUtils.parseAuthentication(response.getEntity().getContent());
      } catch (XmlPullParserException e) {
         LogUtils.log(LOG_TAG, "Problem parsing result", e);
         // The query carries the password, so only the host and path are logged.
         LogUtils.log(LOG_TAG, "HttpGet request that resulted in exception: " + getSecureServiceHost(ctx) + PATH_AUTH, null);
      }
      return credentials;
   }

   /**
    * GETs JSON from the ad details host and returns it parsed. Any failure, whether decoding,
    * network or JSON, is logged and yields null.
    */
   public static JSONObject getAddToCoziDetails(Context ctx, String path) {
      HttpClient httpclient = RestUtils.getDefaultHttpClient();
      JSONObject result = null;
      try {
         // The incoming path is URL-decoded first, so encoded characters reach the request in
         // decoded form.
         path = URLDecoder.decode(path, "UTF-8");
         HttpGet get = new HttpGet(getAdDetailsHost(ctx) + path);
         HttpResponse response = httpclient.execute(get);
         result = new JSONObject(IOUtils.convertStreamToString(response.getEntity().getContent()));
      } catch (Exception e) {
         LogUtils.log(LOG_TAG, "Problem parsing add to Cozi data", e);
      }
      return result;
   }

   /**
    * Field names of the natural language parser request built in naturalLanguage.
    */
   private static final String NATURAL_ENTRY_STRING = "entryString";
   private static final String NATURAL_SELECTED_DAY = "selectedDay";
   private static final String NATURAL_CLIENT_NOW = "clientNow";
   private static final String NATURAL_SELECTED_ATTENDEE = "selectedAttendeeId";
   private static final String NATURAL_SELECTED_ATTENDEE_DEFAULT
      = "00000000-0000-0000-0000-000000000000";

   /**
    * Shared formatter for calendar path dates, using the default time zone.
    */
   private static final SimpleDateFormat DAY_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

   private static final String PATH_TO_DO_LISTS =
      "api/ext/1004/$ACCT_ID$/lists/todo/";
   private static final String PATH_TO_DO_LIST = "api/ext/1004/$ACCT_ID$/lists/todo/$LIST_ID$";
   private static final String PATH_SHOPPING_LISTS =
      "api/ext/1004/$ACCT_ID$/lists/shopping/";
   private static final String PATH_SHOPPING_LIST =
      "api/ext/1004/$ACCT_ID$/lists/shopping/$LIST_ID$";
   private static final String PATH_FAMILY_MSG =
           "api/ext/1010/$ACCT_ID$/message/";
   private static final String PATH_FAMILY_MSG_CREATE =
           "api/ext/1010/$ACCT_ID$/message/$MSG_ID$";
   /**
    * Compared by equality in buildUri to choose the secure host with no credentials.
    */
   private static final String PATH_CREATE_ACCOUNT =
      "api/ext/1012/create_account/";
   private static final String PATH_CLIENT_STATUS =
      "api/ext/1104/client/status/";
   private static final String PATH_CALENDAR_ITEMS =
      "api/ext/1209/$ACCT_ID$/calendar/$DATE$/$DAYS$days.json";
   private static final String PATH_CALENDAR_BIRTHDAY_ITEMS =
           "api/ext/1209/$ACCT_ID$/calendar/appointment/birthday/$DATE$/$DAYS$days.json";
   private static final String PATH_TO_DO_LIST_ITEM =
      "api/ext/1004/$ACCT_ID$/lists/todo/$LIST_ID$/item/$ITEM_ID$";
   private static final String PATH_SHOPPING_LIST_ITEM =
      "api/ext/1004/$ACCT_ID$/lists/shopping/$LIST_ID$/item/$ITEM_ID$";
   public static final String REJECTED_APPOINTMENTS_FIELD = "rejectedAppointments";
   private static final String PATH_NATURAL = "api/ext/1008/$ACCT_ID$/calendar/appointment/parser/";
}
