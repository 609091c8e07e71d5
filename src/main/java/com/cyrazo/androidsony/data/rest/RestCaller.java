package com.cyrazo.androidsony.data.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.data.AccountFacade;
import com.cyrazo.androidsony.data.CalendarProvider;
import com.cyrazo.androidsony.data.ConfigProvider;
import com.cyrazo.androidsony.model.CalendarItem;
import com.cyrazo.androidsony.model.HouseholdSignup;
import com.cyrazo.androidsony.model.JsonUtils;
import com.cyrazo.androidsony.model.ToDoListItem;
import com.cyrazo.androidsony.util.IOUtils;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.PreferencesUtils;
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
 * This is a utility class that helps form REST calls to the service. Use this class as it includes
 * specific URIs/paths, authentication, and doing the literal REST calls.
 */
public final class RestCaller {

    protected static final String LOG_TAG = "RestCaller";
    private static final String HEADER_IF_NONE_MATCH = "If-None-Match";
    private static final String COMMAND_EDIT = "edit";
    private static final String COMMAND_DELETE = "delete";
    private static final String COMMAND_CREATE = "create";

    // keys of the natural language request
    private static final String NATURAL_ENTRY_STRING = "entryString";
    private static final String NATURAL_SELECTED_DAY="selectedDay";
    private static final String NATURAL_CLIENT_NOW="clientNow";
    private static final String NATURAL_SELECTED_ATTENDEE = "selectedAttendeeId";

    private static final String NATURAL_SELECTED_ATTENDEE_DEFAULT = "00000000-0000-0000-0000-000000000000";

    /* notes on URLs:
        $ACCT_ID$   account ID, this will be added automatically
        $POST_ID$   journal post ID
        $OFFSET$    number of items to skip
        $COUNT$     number of items to pull at once
        $DATE$      date in the format YYYYMMDD
        $DAYS$      number of days
        $MSG_ID$    message ID
        $LIST_ID$   shopping list / to do list ID
    */
    private static final String PATH_AUTH = "api/ext/1003/account/auth/default.xml";
    private static final String PATH_COBRAND = "api/ext/1011/cobrand/static/"; // followed by the cobrand ID
    private static final String PATH_JOURNAL_EDIT = "api/ext/1003/$ACCT_ID$/journal/post/$POST_ID$";
    private static final String PATH_JOURNAL_CURSOR = "api/ext/1003/$ACCT_ID$/journal/post/cursor/$OFFSET$/$COUNT$";
    private static final String PATH_CALENDAR_ITEMS = "api/ext/1209/$ACCT_ID$/calendar/$DATE$/$DAYS$days.json";
    private static final String PATH_CALENDAR_BIRTHDAY_ITEMS = "api/ext/1209/$ACCT_ID$/calendar/appointment/birthday/$DATE$/$DAYS$days.json";
    private static final String PATH_FAMILY_MSG_CREATE = "api/ext/1010/$ACCT_ID$/message/$MSG_ID$";
    private static final String PATH_FAMILY_MSG = "api/ext/1010/$ACCT_ID$/message/";
    private static final String PATH_SHOPPING_LISTS = "api/ext/1004/$ACCT_ID$/lists/shopping/";
    private static final String PATH_SHOPPING_LIST = "api/ext/1004/$ACCT_ID$/lists/shopping/$LIST_ID$";
    private static final String PATH_SHOPPING_LIST_ITEM =  "api/ext/1004/$ACCT_ID$/lists/shopping/$LIST_ID$/item/$ITEM_ID$";
    private static final String PATH_TO_DO_LISTS = "api/ext/1004/$ACCT_ID$/lists/todo/";
    private static final String PATH_TO_DO_LIST = "api/ext/1004/$ACCT_ID$/lists/todo/$LIST_ID$";
    private static final String PATH_TO_DO_LIST_ITEM =  "api/ext/1004/$ACCT_ID$/lists/todo/$LIST_ID$/item/$ITEM_ID$";
    private static final String PATH_HOUSEHOLD_MEMBERS = "api/ext/1009/$ACCT_ID$/household/";
    private static final String PATH_JOURNAL_SETTINGS = "api/ext/1003/$ACCT_ID$/journal/settings/";
    private static final String PATH_PHONE_CARRIERS = "api/ext/1101/phone/carriers";
    private static final String PATH_PHONE_RESEND = "api/int/1101/$ACCT_ID$/phone/$PHONE_NUMBER_KEY$/activate";
    private static final String PATH_PHONE_SETTINGS = "api/ext/1101/$ACCT_ID$/phone/settings";
    private static final String PATH_DEVICE_NOTIFICATIONS_REGISTER = "api/ext/1205/$ACCT_ID$/notification/registry/";
    private static final String PATH_PENDING_REMINDERS = "api/ext/1205/$ACCT_ID$/notification/reminders/$DEVICE_ID$/$START_DATE$/$NUM_DAYS$";
    private static final String PATH_LOG_ERRORS = "api/ext/1010/$ACCT_ID$/track/error/";
    private static final String PATH_SUBSCRIPTION_OFFERING = "api/int/1112/$ACCT_ID$/subscription/product/";
    private static final String PATH_SUBSCRIPTION = "api/int/1112/$ACCT_ID$/subscription/";
    private static final String PATH_CLIENT_STATUS = "api/ext/1104/client/status/";
    private static final String PATH_CREATE_ACCOUNT = "api/ext/1012/create_account/";
    private static final String PATH_NATURAL = "api/ext/1008/$ACCT_ID$/calendar/appointment/parser/";
    private static final String PATH_PHOTO_UPLOADER = "api/ext/1003/$ACCT_ID$/photo/uploader.json";


    public static final String REJECTED_APPOINTMENTS_FIELD = "rejectedAppointments";

    private static String SERVICES_HOST = null;
    private static String SECURE_SERVICES_HOST = null;
    private static String PHOTO_UPLOAD_HOST = null;
    private static String API_KEY = null;
    private static String AD_DETAILS_HOST = null;
    private static final SimpleDateFormat DAY_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd"); // used for determining calendar dates (wants the 0's)
    // format of the dates sent with natural language requests
    private static final SimpleDateFormat sNatNowDf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * This method is static so it can be accessed by other classes to not have to construct the
     * complete URL in those classes.
     *
     * @param acctId Cobrand ID
     * @return URL of the cobrand images
     */
    public static String getCobrandImageUrl(Context context, String acctId) {
        final String url = getServicesHost(context) + PATH_COBRAND + acctId + "/images/";
        return url;
    }

    // avoid several lookups on this (unlikely to change so read once as needed)
    private static String getServicesHost(Context context) {
        if (SERVICES_HOST == null) {
            SERVICES_HOST = context.getString(R.string.services_host);
        }
        return SERVICES_HOST;
    }

    private static String getSecureServiceHost(Context context){
        if (SECURE_SERVICES_HOST == null) {
            SECURE_SERVICES_HOST = context.getString(R.string.secure_services_host);
        }
        return SECURE_SERVICES_HOST;
    }

    private static String getPhotoUploadHost(Context context) {
        if (PHOTO_UPLOAD_HOST == null) {
            PHOTO_UPLOAD_HOST = context.getString(R.string.photo_upload_host);
        }
        return PHOTO_UPLOAD_HOST;
    }

    private static String getAdDetailsHost(Context context) {
        if (AD_DETAILS_HOST == null) {
            AD_DETAILS_HOST = context.getString(R.string.ad_details_host);
        }
        return AD_DETAILS_HOST;
    }

    private static String getAPIKey(Context context) {
        if (API_KEY == null) {
            API_KEY = context.getResources().getString(R.string.api_key);
        }
        return API_KEY;
    }

    /**
     * Private since this shouldn't be instantiated.
     */
    private RestCaller() {
    }

    private static String getEditPath(ResourceState resource) {
        String result = null;

        if (ResourceState.CoziDataType.TODO_LIST.equals(resource.getDataType())) {
            result = PATH_TO_DO_LIST.replace("$LIST_ID$", resource.getId());
        } else if (ResourceState.CoziDataType.SHOPPING_LIST.equals(resource.getDataType())) {
            result = PATH_SHOPPING_LIST.replace("$LIST_ID$", resource.getId());
        } else if (ResourceState.CoziDataType.TODO_LIST_ITEM.equals(resource.getDataType())) {
            result = PATH_TO_DO_LIST_ITEM.replace("$LIST_ID$", resource.getParentId());
            result = result.replace("$ITEM_ID$", resource.getId());
        } else if (ResourceState.CoziDataType.SHOPPING_LIST_ITEM.equals(resource.getDataType())) {
            result = PATH_SHOPPING_LIST_ITEM.replace("$LIST_ID$", resource.getParentId());
            result = result.replace("$ITEM_ID$", resource.getId());
        } else if (ResourceState.CoziDataType.JOURNAL_POST.equals(resource.getDataType())) {
            result = PATH_JOURNAL_EDIT.replace("$POST_ID$", resource.getId());
        } else if (ResourceState.CoziDataType.SHOPPING_LISTS_ORDER.equals(resource.getDataType())) {
            result = PATH_SHOPPING_LISTS;
        } else if (ResourceState.CoziDataType.TODO_LISTS_ORDER.equals(resource.getDataType())) {
            result = PATH_TO_DO_LISTS;
        } else if (ResourceState.CoziDataType.JOURNAL_SETTINGS.equals(resource.getDataType())){
            result = PATH_JOURNAL_SETTINGS;
        } else if (ResourceState.CoziDataType.HOUSEHOLD.equals(resource.getDataType())) {
            result = PATH_HOUSEHOLD_MEMBERS;
        } else if (ResourceState.CoziDataType.PHONE_SETTINGS.equals(resource.getDataType())) {
            result = PATH_PHONE_SETTINGS;
        } else if (ResourceState.CoziDataType.SUBSCRIPTION.equals(resource.getDataType())) {
            result = PATH_SUBSCRIPTION;
        } else if (ResourceState.CoziDataType.FAMILY_MESSAGE.equals(resource.getDataType())) {
            result = PATH_FAMILY_MSG_CREATE.replace("$MSG_ID$", resource.getId());
        } else if (ResourceState.CoziDataType.DEVICE_NOTIFICATION_SETTINGS.equals(resource.getDataType())) {
            result  = PATH_DEVICE_NOTIFICATIONS_REGISTER;
        }

        return result;
    }

    private static String getLoadPath(ResourceState.CoziDataType dataType) {
        String result = null;

        if (ResourceState.CoziDataType.TODO_LIST.equals(dataType)) {
            result = PATH_TO_DO_LISTS;
        } else if (ResourceState.CoziDataType.SHOPPING_LIST.equals(dataType)) {
            result = PATH_SHOPPING_LISTS;
        }  else if (ResourceState.CoziDataType.HOUSEHOLD.equals(dataType)) {
            result = PATH_HOUSEHOLD_MEMBERS;
        } else if (ResourceState.CoziDataType.JOURNAL_SETTINGS.equals(dataType)) {
            result = PATH_JOURNAL_SETTINGS;
        } else if (ResourceState.CoziDataType.CARRIER_INFORMATION.equals(dataType)) {
            result = PATH_PHONE_CARRIERS;
        } else if (ResourceState.CoziDataType.PHONE_SETTINGS.equals(dataType)) {
            result = PATH_PHONE_SETTINGS;
        } else if (ResourceState.CoziDataType.SUBSCRIPTION.equals(dataType)) {
            result = PATH_SUBSCRIPTION;
        } else if (ResourceState.CoziDataType.SUBSCRIPTION_OFFERING.equals(dataType)) {
            result = PATH_SUBSCRIPTION_OFFERING;
        } else if (ResourceState.CoziDataType.DEVICE_NOTIFICATION_SETTINGS.equals(dataType)) {
            result = PATH_DEVICE_NOTIFICATIONS_REGISTER;
        }


        return result;
    }

    /**
     * Returns the path of the journal cursor based on the offset and count parameters.
     *
     * @param offset Offset into journal entries where we want to fetch the next set. This should be the
     *               number of items already existing in the local cache.
     * @param count  Maximum number of items to return. This should correspond to the number of items on
     *               a page of the screen.
     * @return The journal cursor path
     */
    private static String getJournalCursorPath(int offset, int count) {
        // replace the internal string constants like $OFFSET$ with the passed in values
        String result = PATH_JOURNAL_CURSOR.replace("$OFFSET$", String.valueOf(offset));
        result = result.replace("$COUNT$", String.valueOf(count));

        return result;
    }

    public static void logError(Context context, String msg, String stackTrace) throws IOException {
        String path = PATH_LOG_ERRORS;

        String uri = buildUri(context, path);

        if (uri != null) {
            LogUtils.d(context, LOG_TAG, uri);
            HttpPost httpPost = new HttpPost(uri);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("msg", msg);
                jsonObject.put("stack", stackTrace);
            } catch (JSONException e) {
                LogUtils.log(LOG_TAG, "Error creating error json", e);
            }

            String json = jsonObject.toString();
            RestUtils.setJSONEntity(httpPost, json);

            executeAPI(context, httpPost);
        }
    }

    /**
     * Sends an update to the server for the resource passed in. Note that consumers of this call
     * must determine if the update was successful. This call only determines if it was successful
     * on the client side.
     *
     * @param resource Resource to update
     * @return The response from the server
     * @throws IOException
     */
    public static RestResponse update(Context context, ResourceState resource) throws IOException {
        String path = getEditPath(resource);
        String uri = buildUri(context, path);
        LogUtils.d(context, LOG_TAG, uri);

        HttpEntityEnclosingRequestBase request;

        // TODO probably change to use a variable in the enum
        if (ResourceState.CoziDataType.PHONE_SETTINGS.equals(resource.getDataType()) ||
                ResourceState.CoziDataType.SUBSCRIPTION.equals(resource.getDataType()) ||
                ResourceState.CoziDataType.DEVICE_NOTIFICATION_SETTINGS.equals(resource.getDataType())) {
            request = new HttpPost(uri);
        } else {
            request = new HttpPut(uri);
        }

        String jsonString = resource.getJson();

        // to do items are sent without their due date and list ID
        if (resource.getDataType().equals(ResourceState.CoziDataType.TODO_LIST_ITEM)) {
            try {
                JSONObject toDoJson = new JSONObject(resource.getJson());
                jsonString = getStoreToDoListHack(toDoJson).toString();
            } catch (JSONException e) {
                // send the json unchanged
            }
        }

        RestUtils.setJSONEntity(request, jsonString);
        LogUtils.d(context, LOG_TAG, jsonString);
        RestResponse rr = executeAPI(context, request);
        return rr;
    }

    // Returns the to do item json without due date and list ID.
    private static JSONObject getStoreToDoListHack(JSONObject json) {
        ToDoListItem toDo = new ToDoListItem(json);
        toDo.clearDueDate();
        toDo.setListId(null);

        return toDo.getJSONObject();
    }

    /**
     * Deletes the specified item on the server.
     *
     * @param context  The application context
     * @param resource The resource to delete
     * @return The HTTP response from the server.
     * @throws IOException Generally problems connecting to the server.
     */
    public static RestResponse delete(Context context, ResourceState resource) throws IOException {
        String path = getEditPath(resource);
        String uri = buildUri(context, path);
        LogUtils.d(context, LOG_TAG, uri);
        HttpDelete httpDelete = new HttpDelete(uri);

        RestResponse rr = executeAPI(context, httpDelete);
        return rr;
    }

    /**
     * Returns a whole resource, like the lists or the household.
     *
     * @param context  The application context
     * @param dataType Data type of the resource
     * @param eTag     ETag of the cached version, if there is one; it is sent in the If-None-Match header.
     * @return Rest response
     */
    public static RestResponse getData(Context context, ResourceState.CoziDataType dataType,
                                       String eTag) throws IOException {
        String path = getLoadPath(dataType);
        return getData(context, path, eTag);
    }

    /**
     * Returns the specified journal cursor based on the offset and count parameters. Note that this
     * should be called as needed and not called upon a make server request for all journal entries.
     * Only get these as needed for performance and data consumption reasons.
     *
     * @param context The application context
     * @param offset  Offset into journal entries where we want to fetch the next set. This should be the
     *                number of items already existing in the local cache.
     * @param count   Maximum number of items to return. This should correspond to the number of items on
     *                a page of the screen.
     * @param eTag    see getData
     * @return Rest response
     */
    public static RestResponse getJournalPosts(Context context, int offset, int count, String eTag) throws IOException {
        String path = getJournalCursorPath(offset, count);

        return getData(context, path, eTag);
    }

    /**
     * Actions the resend activation service call to the server.
     *
     * @param context
     * @param activationKey
     * @return RestResponse which will indicate if this was successful or not.
     */
    public static RestResponse resendActivation(Context context, String activationKey) throws IOException {
        String path = PATH_PHONE_RESEND.replace("$PHONE_NUMBER_KEY$", activationKey);
        String uri = buildUri(context, path);
        LogUtils.d(context, LOG_TAG, uri);

        HttpPut httpPut = new HttpPut(uri);

        RestResponse rr = executeAPI(context, httpPut);
        return rr;
    }

    private static RestResponse getData(Context context, String path, String eTag) throws IOException {
        String uri = buildUri(context, path);

        LogUtils.d(context, LOG_TAG, uri);

        HttpGet httpGet = new HttpGet(uri);

        if (eTag != null) {
            LogUtils.d(context, LOG_TAG, "ETag: " + eTag);
            httpGet.addHeader(HEADER_IF_NONE_MATCH, eTag);
        }


        RestResponse rr = executeAPI(context, httpGet);
        return rr;
    }

    private static RestResponse executeAPI(Context context, HttpUriRequest method) throws IOException {

        boolean isEnabled = PreferencesUtils.getBoolean(context,
                PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_ENABLE_LIVE_LOGS, false);

        // add headers or other items as needed
        if (isEnabled) {
            String traceId = PreferencesUtils.getString(context,
                    PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_TRACE_ID, "");
            method.addHeader("Cozi-Trace-Id", traceId);
        }

        HttpClient httpClient = RestUtils.getDefaultHttpClient();

        HttpResponse response = httpClient.execute(method);

        RestResponse rr = new RestResponse(context, response);

        return rr;
    }

    /**
     * Invokes a REST call against a URI on a background thread and ignores the results.
     * This will consume network resources but avoids any time blocked on the UI thread.
     * These calls will not be synchronized in any way.
     *
     * @param uri URI to call
     */
    public static void callBackgroundUri(Context context, String uri) {
        BackgroundUriTask task = new BackgroundUriTask(context);
        task.execute(uri);
    }

    /**
     * Internal async task that calls a URL and ignores the results.
     */
    private static class BackgroundUriTask extends AsyncTask<String, Integer, Integer> {

        private Context mContext;

        private BackgroundUriTask(Context context) {
            mContext = context;
        }

        @Override
        protected Integer doInBackground(String... uris) {
            try {
                LogUtils.d(mContext, LOG_TAG, "Calling " + uris[0] + " and discarding results.");

                HttpClient httpclient = RestUtils.getDefaultHttpClient();
                HttpGet httpget = new HttpGet(uris[0]);

                // Execute the request
                HttpResponse response = httpclient.execute(httpget);
                LogUtils.d(mContext, LOG_TAG, "Result from background URI:  " + response.getStatusLine().getStatusCode());

            } catch (Throwable throwable) {
                // ignore all exceptions at this point
            }

            return 0;
        }
    }

    /**
     * Builds the full URI for a REST call by prepending the host and adding parameters (like account ID and auth token).
     *
     * @param context Host config context
     * @param path    Path to add (without the server portion)
     * @return The full URI
     */
    private static String buildUri(Context context, String path) throws IOException {
        String result;

        // account creation and client status don't need credentials
        if (PATH_CREATE_ACCOUNT.equals(path)) {
            result = getSecureServiceHost(context) + path
                + "?apikey=" + getAPIKey(context) + URLEncoder.encode("|" + LogUtils.getAppVersion(context), "utf-8")
                + "&devicekey=" + URLEncoder.encode(Build.VERSION.SDK_INT + "|" + Build.MODEL, "utf-8");
        } else if (PATH_CLIENT_STATUS.equals(path)) {
            result = getServicesHost(context) + path
                + "?apikey=" + getAPIKey(context) + URLEncoder.encode("|" + LogUtils.getAppVersion(context), "utf-8")
                + "&devicekey=" + URLEncoder.encode(Build.VERSION.SDK_INT + "|" + Build.MODEL, "utf-8");
        } else {
            // get the credentials from the account facade to add the account
            AccountFacade.Credentials creds = new AccountFacade().checkCredentials(context);
            if (creds != null) {
                String description = "";
                // household members are requested with details
                if(PATH_HOUSEHOLD_MEMBERS.equals(path)) {
                    description = "&detail=true";
                }
                path = path.replace("$ACCT_ID$", URLEncoder.encode(creds.getAccountId(), "utf-8"));
                result = getServicesHost(context) + path + "?auth=" + URLEncoder.encode(creds.getAuthToken(), "utf-8")
                    + "&apikey=" + getAPIKey(context) + URLEncoder.encode("|" + LogUtils.getAppVersion(context), "utf-8")
                    + "&devicekey=" + URLEncoder.encode(Build.VERSION.SDK_INT + "|" + Build.MODEL, "utf-8")
                    + description;
            } else {
                throw new IOException("No credientials, unable to build URI");
            }
        }

        return result;
    }

    /**
     * Returns the calendar items path (or the birthday items path) for the given dates.
     *
     * @param startDate Start date
     * @param days      Number of days
     * @return The calendar path
     */
    private static String getCalendarItemsPath(Date startDate, int days, CalendarProvider.SelectedCalendarAPI selectedCalendarAPI) {
        String dateStr = DAY_DATE_FORMAT.format(startDate);

        String path;
        switch (selectedCalendarAPI) {
            case BIRTHDAYS_API:
                path = PATH_CALENDAR_BIRTHDAY_ITEMS;
                break;
            default:
                // default is all calendar items
                path = PATH_CALENDAR_ITEMS;
                break;
        }


        path = path.replace("$DATE$", dateStr);
        path = path.replace("$DAYS$", String.valueOf(days));

        return path;
    }

    private static String getPendingRemindersPath(Date startDate, int numberOfDays, String deviceId) {
        // Note: we have to convert the start date to UTC
        SimpleDateFormat UTC_DAY_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
        UTC_DAY_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcDateStr = UTC_DAY_DATE_FORMAT.format(startDate);

        String path = PATH_PENDING_REMINDERS;

        path = path.replace("$START_DATE$", utcDateStr);
        path = path.replace("$NUM_DAYS$", String.valueOf(numberOfDays));
        path = path.replace("$DEVICE_ID$", deviceId);

        return path;
    }

    /**
     * Fetches the calendar items for the days specified and returns a list of calendar items from the response.
     *
     * @param context   Host config context
     * @param startDate Start date of the range on which to pull calendar items.
     * @param days      Number of days to pull.
     * @param eTag      Last ETag (version) on the server
     * @return RestResponse If ETag is the same this may be a no content response.
     * @throws IOException
     */
    public static RestResponse getCalendarItems(Context context, Date startDate, int days, String eTag, CalendarProvider.SelectedCalendarAPI selectedCalendarAPI) throws IOException {
        String path = getCalendarItemsPath(startDate, days, selectedCalendarAPI);

        RestResponse rr = getData(context, path, eTag);

        return rr;
    }

    public static RestResponse getPendingReminders(Context context, Date startDate, int numberOfDays, String deviceId, String eTag) throws IOException {
        String path = getPendingRemindersPath(startDate, numberOfDays, deviceId);

        RestResponse rr = getData(context, path, eTag);

        return rr;
    }

    /**
     * Create the object for batch update. Wraps the appt in {@code create}, {@code edit} or {@code delete}
     * and returns the wrapper object
     *
     * @param appointment Appointment object to get the object for
     * @return The object ready for the batch request
     * @throws org.json.JSONException
     */
    private static JSONObject getObjectForBatchUpdate(ResourceState appointment) throws JSONException {
        JSONObject result = new JSONObject();

        String command = COMMAND_EDIT;  // default scenario

        // check for delete/create type
        if (ResourceState.ChangeType.DELETE.equals(appointment.getChangeType())) {
            command = COMMAND_DELETE;
        } else if (ResourceState.ChangeType.CREATE.equals(appointment.getChangeType())) {
            command = COMMAND_CREATE;
        }

        // cast to the appropriate type
        CalendarItem calItem = JsonUtils.jsonStringToModel(appointment.getJson(), CalendarItem.class);

        // Add the type of object being sent
        result.put("itemType", calItem.getTypeString());

        // update the specified command with the object
        result.put(command, calItem.getJSONObject());

        Map<String,String> paramMap = appointment.getParams();

        // If params exist for this object add them to the payload
        if (paramMap != null && paramMap.size() > 0) {
            for (Map.Entry<String,String> thisEntry : paramMap.entrySet()) {
                result.put(thisEntry.getKey(),thisEntry.getValue());
            }
        }

        return result;
    }

    /**
     * Batch updates the list of edits, creations and deletions for appointments.
     * The resources passed in hold JSON objects in the same form as retrieved from the server.
     *
     * @param context   Host config context
     * @param resources List of resources (appointments)
     * @param startDate Original start date -- this and the number of days determine the calendar path
     * @param days      Number of days to pull --same as above
     * @return rest response
     * @throws IOException
     * @throws JSONException
     */
    public static RestResponse batchUpdateAppointments(Context context, List<ResourceState> resources, Date startDate, int days, CalendarProvider.SelectedCalendarAPI selectedCalendarAPI) throws IOException, JSONException {
        String path = getCalendarItemsPath(startDate, days, selectedCalendarAPI);
        String uri = buildUri(context, path);

        LogUtils.d(context, LOG_TAG, uri);

        HttpPost request = new HttpPost(uri);
        // create the outer array which contains each individual object operation, i.e. create, edit, delete
        JSONArray batchCommands = new JSONArray();


        // go through each item and add the appropriate object per command
        for (ResourceState thisResource : resources) {
            JSONObject command = getObjectForBatchUpdate(thisResource);
            if (command != null) {
                batchCommands.put(command);
            }

        }

        RestUtils.setJSONEntity(request,batchCommands.toString());
        LogUtils.d(context, LOG_TAG, batchCommands.toString());
        RestResponse rr = executeAPI(context,request);

        // return the result
        return rr;
    }

    private static String buildPhotoUploadUri(Context context, String path) throws UnsupportedEncodingException {
        // get the credentials from the account facade to add the account
        AccountFacade facade = new AccountFacade();
        AccountFacade.Credentials creds = facade.checkCredentials(context);

        path = path.replace("$ACCT_ID$", URLEncoder.encode(creds.getAccountId(), "utf-8"));
        String result = getPhotoUploadHost(context) + path + "?auth=" + URLEncoder.encode(creds.getAuthToken(), "utf-8");
        return result;
    }

    public static RestResponse uploadPhoto(Context context, String filePath) throws IOException {
        String path = PATH_PHOTO_UPLOADER;
        String uri = buildPhotoUploadUri(context,path);

        HttpPost request = new HttpPost(uri);

        File file = new File(filePath);
        FileBody fb = new FileBody(file);
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("photopicker", fb);

        request.setEntity(entity);

        RestResponse rr = executeAPI(context, request);
        return rr;
    }

    /**
     * Send to the server the natural language entry for the server to parse.
     *
     * @param entry String to send in the text for appointment to add
     * @return RestResponse - will contain a JSONObject in the response with the parsed data.
     *         Response HTTP status code of 200 indicates response was sucessfully parsed.
     * @throws JSONException not sure what would cause this
     * @throws IOException   Network error
     */
    public static RestResponse naturalLanguage(Context context, String entry, Date selectedDay) throws JSONException, IOException {

        //Build up JSON object for POST
        JSONObject json = new JSONObject();
        json.put(NATURAL_ENTRY_STRING,entry);
        json.put(NATURAL_SELECTED_DAY,sNatNowDf.format(selectedDay));
        json.put(NATURAL_CLIENT_NOW,sNatNowDf.format(new Date()));
        json.put(NATURAL_SELECTED_ATTENDEE,NATURAL_SELECTED_ATTENDEE_DEFAULT);


        String uri = buildUri(context,PATH_NATURAL);
        LogUtils.d(context, LOG_TAG, uri);

        HttpPost request = new HttpPost(uri);
        RestUtils.setJSONEntity(request,json.toString());
        LogUtils.d(context, LOG_TAG, json.toString());

        RestResponse rr = executeAPI(context,request);

        // return the result
        return rr;
    }

    /**
     * Sign data using HMAC 1
     *
     * @param data Data to sign
     * @return HMAC 1 signed and base 64 encoded data
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    private static String signWithHMAC(Context context, String data) throws NoSuchAlgorithmException,
            InvalidKeyException {
        String privateKey = ConfigProvider.getApiKeyPrivate(context);
        SecretKeySpec signingKey = new SecretKeySpec(privateKey.getBytes(),
                "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(data.getBytes());
        // 2: no line wrapping
        return Base64.encodeToString(rawHmac, 2);
    }

    /**
     * Request service to create a new Cozi account
     *
     * @param household Object with parameters to send to service including primary adult parent
     * @return RestResponse of the account creation
     * @throws org.json.JSONException
     * @throws java.io.IOException            Network error
     * @throws java.security.InvalidKeyException
     * @throws java.security.NoSuchAlgorithmException
     */
    public static RestResponse createAccount(Context context, HouseholdSignup household) throws JSONException, IOException,
            InvalidKeyException, NoSuchAlgorithmException {

        String uri = buildUri(context, PATH_CREATE_ACCOUNT);
        LogUtils.d(context, LOG_TAG, uri);

        HttpPost request = new HttpPost(uri);

        String jsonString = household.getJSONString();
        String requestHash = signWithHMAC(context, jsonString);
        String apiUserID = ConfigProvider.getApiKeyPublic(context);

        request.addHeader("apiUserID", apiUserID);
        request.addHeader("requestHash", requestHash);

        RestUtils.setJSONEntity(request, jsonString);
        LogUtils.d(context, LOG_TAG, "apiUserID: " + apiUserID);
        LogUtils.d(context, LOG_TAG, jsonString);

        RestResponse rr = executeAPI(context, request);

        return rr;
    }

    /**
     * Return the ClientStatus information
     *
     * @return RestResponse
     * @throws JSONException
     * @throws IOException   Network error
     */
    public static RestResponse getClientStatus(Context context) throws JSONException, IOException {

        String apiKey = RestCaller.getAPIKey(context);
        // For app update message testing.
        // Allows to override the apiKey reported to the server with a new key
        SharedPreferences prefs =
                context.getSharedPreferences(PreferencesUtils.CoziPreferenceFile.DEBUG_UPDATE_MESSAGE.getFileName(), Context.MODE_PRIVATE);
        if (prefs.contains(PreferencesUtils.CoziPreference.DEBUG_UPDATE_MESSAGE_DEVICE_KEY.getPreferenceKey())){
            apiKey = prefs.getString(PreferencesUtils.CoziPreference.DEBUG_UPDATE_MESSAGE_DEVICE_KEY.getPreferenceKey(), apiKey);
        }

        int clientVersion = LogUtils.getAppVersion(context);
        boolean clientPreload = false;
        int deviceOS = Build.VERSION.SDK_INT;
        String deviceModel = Build.MODEL;

        //Build up JSON object for POST
        JSONObject json = new JSONObject();
        json.put("apiKey", apiKey);
        json.put("clientVersion", clientVersion);
        json.put("clientPreload", clientPreload);
        json.put("deviceOS", deviceOS);
        json.put("deviceModel", deviceModel);

        String uri = buildUri(context, PATH_CLIENT_STATUS);
        LogUtils.d(context, LOG_TAG, uri);

        HttpPost request = new HttpPost(uri);
        RestUtils.setJSONEntity(request, json.toString());
        LogUtils.d(context, LOG_TAG, json.toString());

        RestResponse rr = executeAPI(context, request);

        return rr;
    }

    /**
     * Retrieves the entire cobrand information for a specific cobrand account.
     * Callers should take care not to call this multiple times and preferably cache the result.
     *
     * @param acctId Cobrand account ID to fetch.
     * @return RestResponse which will have the entity with the values for the Cobrand object
     * @throws IOException On any kind of IO problem.
     */
    public static RestResponse getCobrand(Context context, String acctId) throws JSONException, IOException {
        String uri = getServicesHost(context) + PATH_COBRAND + acctId + ".json";

        LogUtils.d(context, LOG_TAG, uri);

        HttpGet httpGet = new HttpGet(uri);

        httpGet.addHeader("Cache-Control", "no-cache");

        RestResponse rr = executeAPI(context, httpGet);

        return rr;
    }

    /**
     * Authenticate the given parameters to the server and get the credentials.
     *
     * @param email    User email
     * @param password User password
     * @return Credentials object containing auth and account ID (or null if these couldn't be found
     * @throws IOException On any kind of IO problem.
     */
    public static AccountFacade.Credentials authenticate(Context context, String email, String password) throws IOException {
        AccountFacade.Credentials result = null;

        HttpClient httpClient = RestUtils.getDefaultHttpClient();
        HttpGet httpGet = new HttpGet(getSecureServiceHost(context) + PATH_AUTH + "?username=" + URLEncoder.encode(email)
            + "&password=" + URLEncoder.encode(password));

        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            result = RestUtils.parseAuthentication(httpResponse.getEntity().getContent());
        } catch (XmlPullParserException e) {
            LogUtils.log(LOG_TAG, "Problem parsing result", e);
            // the request URI holds the credentials, so only the path is logged
            LogUtils.log(LOG_TAG, "HttpGet request that resulted in exception: " + PATH_AUTH, null);
        }

        return result;
    }

    /**
     * Get the JSON data for the addToCozi action using the given url
     * @param context - App context
     * @param url - url containing the encoded parameters to send to api
     */
    public static JSONObject getAddToCoziDetails(Context context, String url){
        JSONObject result = null;

        HttpClient httpClient = RestUtils.getDefaultHttpClient();
        try {
            url = URLDecoder.decode(url, "UTF-8");
            HttpGet httpGet = new HttpGet(getAdDetailsHost(context) + url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            result = new JSONObject(IOUtils.convertStreamToString(httpResponse.getEntity().getContent()));
        } catch (Exception e) {
            LogUtils.log(LOG_TAG, "Problem parsing add to Cozi data", e);
        }
        return result;
    }

}
