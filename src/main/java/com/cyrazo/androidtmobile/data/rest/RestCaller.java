/*
 * Builds and sends the HTTP requests for the web API, and returns each raw response wrapped in a
 * RestResponse without checking its status. Most public methods start from a path template whose
 * $NAME$ tokens they fill with String.replace. They then pass the relative path to buildUri, which
 * adds the host and the auth, apikey and devicekey query parameters, build an HttpGet, HttpPost,
 * HttpPut or HttpDelete with an optional JSON body, and hand it to executeAPI. Host strings and
 * the API key are read from resources on first use and cached in static fields. The cobrand,
 * authentication, ad-details and background calls build their URLs directly without buildUri, and
 * the last three also skip executeAPI.
 */
package com.cyrazo.androidtmobile.data.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.data.AccountFacade;
import com.cyrazo.androidtmobile.data.CalendarProvider;
import com.cyrazo.androidtmobile.data.ConfigProvider;
import com.cyrazo.androidtmobile.model.CalendarItem;
import com.cyrazo.androidtmobile.model.HouseholdSignup;
import com.cyrazo.androidtmobile.model.JsonUtils;
import com.cyrazo.androidtmobile.model.ToDoListItem;
import com.cyrazo.androidtmobile.util.IOUtils;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.PreferencesUtils;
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
 * Encapsulates the raw REST calls to the web API. There is no checking of HTTP status codes here; the raw
 * responses are wrapped in a {@link RestResponse REST-specific object}.
 */
public final class RestCaller {
    protected static final String LOG_TAG = "RestCaller";
    private static final String HEADER_IF_NONE_MATCH = "If-None-Match";
    /**
     * Path templates are relative to a host read from resources. Their $...$ tokens are replaced
     * by the callers, except $ACCT_ID$, which buildUri fills from the stored credentials.
     */
    private static final String PATH_AUTH = "api/ext/1003/account/auth/default.xml";
    /**
     * Used without buildUri, so cobrand URLs carry no credentials or apikey and are built by plain
     * concatenation.
     */
    private static final String PATH_COBRAND = "api/ext/1011/cobrand/static/";
    /**
     * buildUri compares the path to this constant and to PATH_CLIENT_STATUS with equals to choose
     * the branch without credentials, so callers must pass these exact constants unchanged.
     */
    private static final String PATH_CREATE_ACCOUNT = "api/ext/1012/create_account/";
    private static final String PATH_CLIENT_STATUS = "api/ext/1104/client/status/";
    private static final String PATH_NATURAL = "api/ext/1008/$ACCT_ID$/calendar/appointment/parser/";
    private static final String PATH_JOURNAL_EDIT = "api/ext/1003/$ACCT_ID$/journal/post/$POST_ID$";
    private static final String PATH_JOURNAL_CURSOR = "api/ext/1003/$ACCT_ID$/journal/post/cursor/$OFFSET$/$COUNT$";
    private static final String PATH_JOURNAL_SETTINGS = "api/ext/1003/$ACCT_ID$/journal/settings/";
    private static final String PATH_HOUSEHOLD_MEMBERS = "api/ext/1009/$ACCT_ID$/household/";
    private static final String PATH_TO_DO_LIST = "api/ext/1004/$ACCT_ID$/lists/todo/$LIST_ID$";
    private static final String PATH_TO_DO_LIST_ITEM = "api/ext/1004/$ACCT_ID$/lists/todo/$LIST_ID$/item/$ITEM_ID$";
    private static final String PATH_TO_DO_LISTS = "api/ext/1004/$ACCT_ID$/lists/todo/";
    private static final String PATH_SHOPPING_LIST = "api/ext/1004/$ACCT_ID$/lists/shopping/$LIST_ID$";
    private static final String PATH_SHOPPING_LIST_ITEM =
            "api/ext/1004/$ACCT_ID$/lists/shopping/$LIST_ID$/item/$ITEM_ID$";
    private static final String PATH_SHOPPING_LISTS = "api/ext/1004/$ACCT_ID$/lists/shopping/";
    private static final String PATH_CALENDAR_ITEMS =
            "api/ext/1209/$ACCT_ID$/calendar/$DATE$/$DAYS$days.json";
    private static final String PATH_CALENDAR_BIRTHDAY_ITEMS =
            "api/ext/1209/$ACCT_ID$/calendar/appointment/birthday/$DATE$/$DAYS$days.json";
    /**
     * Used by logError only; the response is discarded.
     */
    private static final String PATH_LOG_ERRORS = "api/ext/1010/$ACCT_ID$/track/error/";
    private static final String PATH_FAMILY_MSG = "api/ext/1010/$ACCT_ID$/message/";
    private static final String PATH_FAMILY_MSG_CREATE = "api/ext/1010/$ACCT_ID$/message/$MSG_ID$";
    private static final String PATH_PHOTO_UPLOADER = "api/ext/1003/$ACCT_ID$/photo/uploader.json";
    private static final String PATH_DEVICE_NOTIFICATIONS_REGISTER = "api/ext/1205/$ACCT_ID$/notification/registry/";
    private static final String PATH_PHONE_SETTINGS = "api/ext/1101/$ACCT_ID$/phone/settings";
    private static final String PATH_PENDING_REMINDERS =
            "api/ext/1205/$ACCT_ID$/notification/reminders/$DEVICE_ID$/$START_DATE$/$NUM_DAYS$";
    private static final String PATH_SUBSCRIPTION = "api/int/1112/$ACCT_ID$/subscription/";
    private static final String PATH_SUBSCRIPTION_OFFERING = "api/int/1112/$ACCT_ID$/subscription/product/";
    private static final String PATH_PHONE_RESEND = "api/int/1101/$ACCT_ID$/phone/$PHONE_NUMBER_KEY$/activate";
    private static final String PATH_PHONE_CARRIERS = "api/ext/1101/phone/carriers";
    /**
     * These command names become the JSON key under which each appointment is placed in a batch
     * update object.
     */
    private static final String COMMAND_CREATE = "create";
    private static final String COMMAND_EDIT = "edit";
    private static final String COMMAND_DELETE = "delete";
    /**
     * Lazily filled caches for resource strings; null means not yet read. Once set, they keep
     * their value for the life of the process.
     */
    private static String SERVICES_HOST;
    private static String SECURE_SERVICES_HOST;
    private static String PHOTO_UPLOAD_HOST;
    private static String API_KEY;
    private static String AD_DETAILS_HOST;

    /**
     * Formats in the device's default time zone, so the calendar paths carry the local day. The
     * pending-reminders path uses a separate UTC formatter.
     */
    private static final SimpleDateFormat DAY_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

    /**
     * The trailing Z gives the local zone as a numeric offset, for example -0800, so the server
     * receives both the time and the client's offset.
     */
    private static final SimpleDateFormat sNatNowDf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final String NATURAL_ENTRY_STRING = "entryString";
    private static final String NATURAL_SELECTED_DAY = "selectedDay";
    private static final String NATURAL_CLIENT_NOW = "clientNow";
    private static final String NATURAL_SELECTED_ATTENDEE = "selectedAttendeeId";
    /**
     * Sent as the selected attendee in every natural language request; naturalLanguage offers no
     * way to pass another attendee.
     */
    private static final String NATURAL_SELECTED_ATTENDEE_DEFAULT = "00000000-0000-0000-0000-000000000000";

    public static final String REJECTED_APPOINTMENTS_FIELD = "rejectedAppointments";

    /**
     * The first call reads the resource and later calls return the cached value, whatever context
     * they pass.
     */
    private static String getServicesHost(Context context) {
        if (SERVICES_HOST == null) {
            SERVICES_HOST = context.getString(R.string.services_host);
        }
        return SERVICES_HOST;
    }

    private static String getSecureServiceHost(Context context) {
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

    /**
     * Gets the URL for the images of the given cobrand.
     */
    public static String getCobrandImageUrl(Context context, String cobrandCode) {
        // Builds the URL by concatenation with no encoding of the code. For example, the code
        // "abc" gives the services host followed by "api/ext/1011/cobrand/static/abc/images/".
        String urlFormat = getServicesHost(context) + PATH_COBRAND + cobrandCode + "/images/";
        return urlFormat;
    }

    /**
     * Same lazy caching as the other hosts; only the ad-details lookup uses it.
     */
    private static String getAdDetailsHost(Context context) {
        if (AD_DETAILS_HOST == null) {
            AD_DETAILS_HOST = context.getString(R.string.ad_details_host);
        }
        return AD_DETAILS_HOST;
    }

    /**
     * Cached like the hosts. getClientStatus may swap in a debug key for its JSON body, but that
     * swap never changes this cache or the apikey query parameter.
     */
    private static String getAPIKey(Context context) {
        if (API_KEY == null) {
            API_KEY = context.getResources().getString(R.string.api_key);
        }
        return API_KEY;
    }

    /**
     * Not instantiable; every member is static.
     */
    private RestCaller() {}

    /**
     * Given appropriate information in the ResourceState, determine the update base path, and replace ids
     * appropriately.
     */
    private static String getEditPath(ResourceState data) {
        String path = null;
        if (ResourceState.CoziDataType.TODO_LIST.equals(data.getDataType())) {
            path = PATH_TO_DO_LIST.replace("$LIST_ID$", data.getId());
        } else if (ResourceState.CoziDataType.SHOPPING_LIST.equals(data.getDataType())) {
            path = PATH_SHOPPING_LIST.replace("$LIST_ID$", data.getId());
        } else if (ResourceState.CoziDataType.TODO_LIST_ITEM.equals(data.getDataType())) {
            path = PATH_TO_DO_LIST_ITEM.replace("$LIST_ID$", data.getParentId());
            path = path.replace("$ITEM_ID$", data.getId());
        } else if (ResourceState.CoziDataType.SHOPPING_LIST_ITEM.equals(data.getDataType())) {
            path = PATH_SHOPPING_LIST_ITEM.replace("$LIST_ID$", data.getParentId());
            path = path.replace("$ITEM_ID$", data.getId());
        } else if (ResourceState.CoziDataType.JOURNAL_POST.equals(data.getDataType())) {
            path = PATH_JOURNAL_EDIT.replace("$POST_ID$", data.getId());
        } else if (ResourceState.CoziDataType.SHOPPING_LISTS_ORDER.equals(data.getDataType())) {
            path = PATH_SHOPPING_LISTS;
        } else if (ResourceState.CoziDataType.TODO_LISTS_ORDER.equals(data.getDataType())) {
            path = PATH_TO_DO_LISTS;
        } else if (ResourceState.CoziDataType.JOURNAL_SETTINGS.equals(data.getDataType())) {
            path = PATH_JOURNAL_SETTINGS;
        } else if (ResourceState.CoziDataType.HOUSEHOLD.equals(data.getDataType())) {
            path = PATH_HOUSEHOLD_MEMBERS;
        } else if (ResourceState.CoziDataType.PHONE_SETTINGS.equals(data.getDataType())) {
            path = PATH_PHONE_SETTINGS;
        } else if (ResourceState.CoziDataType.SUBSCRIPTION.equals(data.getDataType())) {
            path = PATH_SUBSCRIPTION;
        } else if (ResourceState.CoziDataType.FAMILY_MESSAGE.equals(data.getDataType())) {
            path = PATH_FAMILY_MSG_CREATE.replace("$MSG_ID$", data.getId());
        } else if (ResourceState.CoziDataType.DEVICE_NOTIFICATION_SETTINGS.equals(data.getDataType())) {
            path = PATH_DEVICE_NOTIFICATIONS_REGISTER;
        }
        return path;
    }

    /**
     * Determine the load path for the given data type.
     */
    private static String getLoadPath(ResourceState.CoziDataType dataType) {
        // Load paths are collection paths, so only the data type is needed; returns null for types
        // not listed. The carrier path has no $ACCT_ID$ token, but buildUri still requires
        // credentials for it.
        String path = null;
        if (ResourceState.CoziDataType.TODO_LIST.equals(dataType)) {
            path = PATH_TO_DO_LISTS;
        } else if (ResourceState.CoziDataType.SHOPPING_LIST.equals(dataType)) {
            path = PATH_SHOPPING_LISTS;
        } else if (ResourceState.CoziDataType.HOUSEHOLD.equals(dataType)) {
            path = PATH_HOUSEHOLD_MEMBERS;
        } else if (ResourceState.CoziDataType.JOURNAL_SETTINGS.equals(dataType)) {
            path = PATH_JOURNAL_SETTINGS;
        } else if (ResourceState.CoziDataType.CARRIER_INFORMATION.equals(dataType)) {
            path = PATH_PHONE_CARRIERS;
        } else if (ResourceState.CoziDataType.PHONE_SETTINGS.equals(dataType)) {
            path = PATH_PHONE_SETTINGS;
        } else if (ResourceState.CoziDataType.SUBSCRIPTION.equals(dataType)) {
            path = PATH_SUBSCRIPTION;
        } else if (ResourceState.CoziDataType.SUBSCRIPTION_OFFERING.equals(dataType)) {
            path = PATH_SUBSCRIPTION_OFFERING;
        } else if (ResourceState.CoziDataType.DEVICE_NOTIFICATION_SETTINGS.equals(dataType)) {
            path = PATH_DEVICE_NOTIFICATIONS_REGISTER;
        }
        return path;
    }

    /**
     * Get the get path for cursor-paging journal restful API calls.
     */
    private static String getJournalCursorPath(int offset, int count) {
        // For example, offset 20 and count 10 give ".../journal/post/cursor/20/10".
        String path = PATH_JOURNAL_CURSOR.replace("$OFFSET$", String.valueOf(offset));
        path = path.replace("$COUNT$", String.valueOf(count));
        return path;
    }

    /**
     * Log an error on the server.
     * @throws IOException
     */
    public static void logError(Context context, String errorMessage, String errorStack) throws IOException {
        // POSTs a JSON body with msg and stack and discards the response. If building the JSON
        // fails, the error is logged and whatever fields were already set are still sent. Missing
        // credentials surface as an IOException from buildUri.
        final String path = PATH_LOG_ERRORS;
        final String uri = buildUri(context, path);

        if (uri != null) {
            LogUtils.d(context, LOG_TAG, uri);
            final HttpPost request = new HttpPost(uri);
            final JSONObject json = new JSONObject();
            try {
                // org.json's put removes the key for a null value, so a null message or stack is
                // simply left out of the body.
                json.put("msg", errorMessage);
                json.put("stack", errorStack);
            } catch (JSONException e) {
                LogUtils.log(LOG_TAG, "Error creating error json", e);
            }
            final String jsonString = json.toString();
            RestUtils.setJSONEntity(request, jsonString);
            executeAPI(context, request);
        }
    }

    /**
     * Perform an update, send the data along to the server via POST or PUT (as appropriate)
     * @throws IOException
     */
    public static RestResponse update(Context context, ResourceState data) throws IOException {
        // Uses the same path selection as delete, so update and delete support the same set of
        // data types.
        final String path = getEditPath(data);
        final String uri = buildUri(context, path);
        LogUtils.d(context, LOG_TAG, uri);

        HttpEntityEnclosingRequestBase request;
        // Phone settings, subscription and device notification settings are sent with POST; every
        // other type is sent with PUT to the same edit path.
        if (ResourceState.CoziDataType.PHONE_SETTINGS.equals(data.getDataType()) ||
                ResourceState.CoziDataType.SUBSCRIPTION.equals(data.getDataType()) ||
                ResourceState.CoziDataType.DEVICE_NOTIFICATION_SETTINGS.equals(data.getDataType())) {
            request = new HttpPost(uri);
        } else {
            request = new HttpPut(uri);
        }

        String jsonString = data.getJson();
        // Only to-do list items are rewritten. If the stored JSON does not parse, the
        // JSONException is swallowed and the original string is sent as is.
        if (data.getDataType().equals(ResourceState.CoziDataType.TODO_LIST_ITEM)) {
            try {
                JSONObject json = new JSONObject(data.getJson());
                // to-do list items are sent in the update format built by getStoreToDoListHack
                JSONObject jsonAlt = getStoreToDoListHack(json);
                jsonString = jsonAlt.toString();
            } catch (JSONException error) {
                // keep the unmodified JSON
            }
        }

        RestUtils.setJSONEntity(request, jsonString);
        LogUtils.d(context, LOG_TAG, jsonString);
        return executeAPI(context, request);
    }

    /**
     * Maps a to-do list item into the format used for updates/creates: the due date and the list id are cleared.
     */
    private static JSONObject getStoreToDoListHack(JSONObject originalJson) {
        ToDoListItem itemHack = new ToDoListItem(originalJson);
        itemHack.clearDueDate();
        itemHack.setListId(null);
        return itemHack.getJSONObject();
    }

    /**
     * Delete from the server.
     * @throws IOException
     */
    public static RestResponse delete(final Context context, ResourceState data) throws IOException {
        // Sends no body. The target comes from the resource's data type and ids alone, through the
        // same template choice as update.
        final String path = getEditPath(data);
        final String uri = buildUri(context, path);
        LogUtils.d(context, LOG_TAG, uri);

        final HttpDelete request = new HttpDelete(uri);
        return executeAPI(context, request);
    }

    /**
     * Do a data load.
     * @throws IOException
     */
    public static RestResponse getData(final Context context, final ResourceState.CoziDataType dataType, String etag)
    throws IOException {
        // A null etag makes the request unconditional. A non-null etag is sent as If-None-Match by
        // the private overload.
        final String path = getLoadPath(dataType);
        return getData(context, path, etag);
    }

    /**
     * Get journal posts using cursor paging.
     * @throws IOException
     */
    public static RestResponse getJournalPosts(final Context context, final int offset, final int count, String etag)
    throws IOException {
        // Cursor paging is expressed entirely in the path, so each page has its own URL and etag.
        final String path = getJournalCursorPath(offset, count);
        return getData(context, path, etag);
    }

    /**
     * Resend phone activation.
     * @throws IOException
     */
    public static RestResponse resendActivation(final Context context, String phoneNumberKey) throws IOException {
        // The phone number key is inserted as given, without URL encoding. The request is a PUT
        // with no body to an api/int path.
        final String path = PATH_PHONE_RESEND.replace("$PHONE_NUMBER_KEY$", phoneNumberKey);
        final String uri = buildUri(context, path);
        LogUtils.d(context, LOG_TAG, uri);

        final HttpPut request = new HttpPut(uri);
        return executeAPI(context, request);
    }

    /**
     * Do a data load.
     */
    private static RestResponse getData(final Context context, String uri, String etag) throws IOException {
        // The uri parameter is a relative path; buildUri turns it into the full URL with
        // credentials. With an etag, the server can answer that the resource is unchanged, and
        // RestResponse is left to interpret that status.
        final String finalUri = buildUri(context, uri);
        LogUtils.d(context, LOG_TAG, finalUri);

        final HttpGet get = new HttpGet(finalUri);
        if (etag != null) {
            LogUtils.d(context, LOG_TAG, "ETag: " + etag);
            get.addHeader(HEADER_IF_NONE_MATCH, etag);
        }
        return executeAPI(context, get);
    }

    /**
     * Actually make the call to the API, set up debugging options as appropriate.
     * @throws IOException
     */
    private static RestResponse executeAPI(final Context context, final HttpUriRequest request) throws IOException {
        // update debugging components if enabled...
        boolean enableTracing =
                PreferencesUtils.getBoolean(context,
                PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_ENABLE_LIVE_LOGS, false);
        // The trace header is added only when the live-logs debugging preference is on, so that
        // server-side logs can be matched to this device's requests.
        if (enableTracing) {
            // custom header for tracing the request.
            final String traceId =
                PreferencesUtils.getString(context, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_TRACE_ID, "");
            request.addHeader("Cozi-Trace-Id", traceId);
        }

        // Each call gets its client from RestUtils. An IOException from execute propagates to the
        // caller unchanged.
        final HttpClient client = RestUtils.getDefaultHttpClient();
        final HttpResponse response = client.execute(request);
        // The raw response, including error statuses, is wrapped as is; status handling belongs to
        // RestResponse and its callers.
        final RestResponse restResponse = new RestResponse(context, response);
        return restResponse;
    }

    /**
     * Fire off a background URI, ignore any results - use so that similar tasks can share the raw call
     * mechanism.
     */
    public static void callBackgroundUri(Context context, final String uri) {
        // Takes a full URL, not an API path, so no credentials, apikey or trace header are added.
        // The caller gets no result or error back.
        new BackgroundUriTask(context).execute(uri);
    }

    /**
     * Private class to implement the uri calling in the background.
     */
    private static class BackgroundUriTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Kept only for debug logging inside the task.
         */
        private Context mContext;

        private BackgroundUriTask(Context context) {
            mContext = context;
        }

        @Override
        protected Integer doInBackground(String... uri) {
            // Only the first URL argument is used. Every Throwable is swallowed and the task
            // returns 0 whatever happened.
            try {
                LogUtils.d(mContext, LOG_TAG, "Calling " + uri[0] + " and discarding results.");
                final HttpClient httpclient = RestUtils.getDefaultHttpClient();
                final HttpGet httpget = new HttpGet(uri[0]);
                final HttpResponse response = httpclient.execute(httpget);
                LogUtils.d(mContext, LOG_TAG, "Result from background URI:  "
                        + response.getStatusLine().getStatusCode());
            } catch (Throwable error) {
                // ignoring errors...
            }
            return 0;
        }
    }

    /**
     * Given appropriate information, build the correct URL. Create account and client status calls are built
     * without credentials; all other calls need the user's full credentials.
     * @throws IOException if there are no credentials for a call that needs them
     */
    private static String buildUri(Context context, String path) throws IOException {
        // All three branches append the same apikey and devicekey parameters. The create-account
        // branch uses the secure host and the client-status branch uses the services host, and
        // neither needs stored credentials.
        String uri = null;
        if (PATH_CREATE_ACCOUNT.equals(path)) {
            uri = getSecureServiceHost(context) + path;
            // The version is URL-encoded along with its separator and appended to the raw key. For
            // example, version 57 yields the key followed by "%7C57".
            uri += "?apikey=" + getAPIKey(context) + URLEncoder.encode("|" + LogUtils.getAppVersion(context), "utf-8");
            // URLEncoder turns the separator into %7C and spaces into "+". For example, SDK 19 and
            // model "Model X" give "19%7CModel+X".
            uri += "&devicekey=" + URLEncoder.encode(Build.VERSION.SDK_INT + "|" + Build.MODEL, "utf-8");
        } else if (PATH_CLIENT_STATUS.equals(path)) {
            uri = getServicesHost(context) + path;
            uri += "?apikey=" + getAPIKey(context) + URLEncoder.encode("|" + LogUtils.getAppVersion(context), "utf-8");
            uri += "&devicekey=" + URLEncoder.encode(Build.VERSION.SDK_INT + "|" + Build.MODEL, "utf-8");
        } else {
            final AccountFacade accountFacade = new AccountFacade();
            final AccountFacade.Credentials creds = accountFacade.checkCredentials(context);
            // A missing login is reported as an IOException, so callers handle it along with
            // network failures.
            if (creds == null) {
                throw new IOException("No credientials, unable to build URI");
            }
            String detailsParam = "";
            // The detail flag is added whenever this exact constant is the path, which covers both
            // loading and updating household members.
            if ( PATH_HOUSEHOLD_MEMBERS.equals(path)) {
                // household members are requested with details.
                detailsParam = "&detail=true";
            }
            // The account id is URL-encoded before substitution. Paths without the token, such as
            // the carrier path, pass through unchanged.
            uri = getServicesHost(context) + path.replace("$ACCT_ID$", URLEncoder.encode(creds.getAccountId(), "utf-8"));
            uri += "?auth=" + URLEncoder.encode(creds.getAuthToken(), "utf-8");
            uri += "&apikey=" + getAPIKey(context) + URLEncoder.encode("|" + LogUtils.getAppVersion(context), "utf-8");
            uri += "&devicekey=" + URLEncoder.encode(Build.VERSION.SDK_INT + "|" + Build.MODEL, "utf-8");
            // Appended last, so for household calls detail=true follows devicekey.
            uri += detailsParam;
        }
        return uri;
    }

    /**
     * Any API value other than BIRTHDAYS_API selects the general calendar template. With 7 days,
     * the result ends in "/calendar/<yyyyMMdd>/7days.json", and the day string comes from the
     * shared default-zone formatter.
     */
    private static String getCalendarItemsPath(Date startDateMinusOneDay, int days,
            CalendarProvider.SelectedCalendarAPI api) {
        String path;
        String dateString;

        dateString = DAY_DATE_FORMAT.format(startDateMinusOneDay);
        switch (api) {
            case BIRTHDAYS_API:
                path = PATH_CALENDAR_BIRTHDAY_ITEMS;
                break;
            default:
                path = PATH_CALENDAR_ITEMS;
                break;
        }

        path = path.replace("$DATE$", dateString).replace("$DAYS$", String.valueOf(days));
        return path;
    }

    private static String getPendingRemindersPath(Date startDateMinusOneDay, int days, String deviceId) {
        // The start date of the pending reminders is given in UTC.
        final SimpleDateFormat UTC_DAY_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
        UTC_DAY_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));

        String utcDateString = UTC_DAY_DATE_FORMAT.format(startDateMinusOneDay);

        // The three tokens are distinct, so the order of replacement does not affect the result.
        // The device id is inserted without URL encoding.
        String path = PATH_PENDING_REMINDERS.replace("$START_DATE$", utcDateString)
                                            .replace("$NUM_DAYS$", String.valueOf(days))
                                            .replace("$DEVICE_ID$", deviceId);
        return path;
    }

    /**
     * Get calendar items for the given date range.
     * @throws IOException
     */
    public static RestResponse getCalendarItems(final Context context, Date startDate, int days, String etag,
    final CalendarProvider.SelectedCalendarAPI api)
    throws IOException {
        // Loads and batch updates both use getCalendarItemsPath, so a load and a save for the same
        // day, day count and API hit the same URL.
        String path = getCalendarItemsPath(startDate, days, api);
        return getData(context, path, etag);
    }

    /**
     * Get pending reminders for the given date range.
     * @throws IOException
     */
    public static RestResponse getPendingReminders(final Context context, Date startDate, int days, String deviceId,
    String etag) throws IOException {
        // The start date is expressed in UTC by getPendingRemindersPath; the etag handling is the
        // same as for other loads.
        String path = getPendingRemindersPath(startDate, days, deviceId);
        return getData(context, path, etag);
    }

    /**
     * Create a JSON object (command / dataType / JSON dataObject) for a calendar appointment update
     * Will also provide all existing parameters in the final object.
     */
    private static JSONObject getObjectForBatchUpdate(ResourceState appointment) throws JSONException {
        // Any change type other than DELETE or CREATE is sent as an edit. For example, a DELETE
        // gives {"itemType": ..., "delete": {...item JSON...}}.
        JSONObject batchUpdateObject = new JSONObject();
        String command = COMMAND_EDIT;
        if (ResourceState.ChangeType.DELETE.equals(appointment.getChangeType())) {
            command = COMMAND_DELETE;
        } else if (ResourceState.ChangeType.CREATE.equals(appointment.getChangeType())) {
            command = COMMAND_CREATE;
        }
        // The stored JSON is parsed into the calendar model, and both the item type and the body
        // come from that model, not from the raw string.
        final CalendarItem item = JsonUtils.jsonStringToModel(appointment.getJson(), CalendarItem.class);
        batchUpdateObject.put("itemType", item.getTypeString());
        batchUpdateObject.put(command, item.getJSONObject());

        // Extra parameters are merged at the top level of the batch object. A parameter with the
        // same name as itemType or the command key overwrites that entry.
        final Map<String, String> params = appointment.getParams();
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> thisEntry : params.entrySet()) {
                // add parameters
                batchUpdateObject.put(thisEntry.getKey(), thisEntry.getValue());
            }
        }
        return batchUpdateObject;
    }

    /**
     * Save a set of appointments.
     * @throws IOException
     */
    public static RestResponse batchUpdateAppointments(final Context context,
            List<ResourceState> appointments,
            Date selectedDay,
            int numDays, CalendarProvider.SelectedCalendarAPI api) throws IOException, JSONException {
        // POSTs to the same path used to load that date range. A JSONException from any
        // appointment aborts the whole batch before anything is sent; an empty list sends "[]".
        final String path = getCalendarItemsPath(selectedDay, numDays, api);
        final String uri = buildUri(context, path);
        LogUtils.d(context, LOG_TAG, uri);

        final HttpPost request = new HttpPost(uri);
        final JSONArray wrapper = new JSONArray();

        for (final ResourceState appt : appointments) {
            final JSONObject batchObject = getObjectForBatchUpdate(appt);
            if (batchObject != null) {
                wrapper.put(batchObject);
            }
        }
        RestUtils.setJSONEntity(request, wrapper.toString());
        LogUtils.d(context, LOG_TAG, wrapper.toString());
        return executeAPI(context, request);
    }

    /**
     * Uses the photo upload host and adds only the auth parameter, with no apikey or devicekey.
     * Unlike buildUri, it does not check the credentials for null.
     */
    private static String buildPhotoUploadUri(Context context, String path) throws UnsupportedEncodingException {
        final AccountFacade accountFacade = new AccountFacade();
        final AccountFacade.Credentials creds = accountFacade.checkCredentials(context);
        String uri = getPhotoUploadHost(context) + path.replace("$ACCT_ID$", URLEncoder.encode(creds.getAccountId(),
                "utf-8"));
        uri += "?auth=" + URLEncoder.encode(creds.getAuthToken(), "utf-8");
        return uri;
    }

    /**
     * Upload a photo for an image.
     * @param path the full path on the file system
     * @throws IOException
     */
    public static RestResponse uploadPhoto(Context context, String path) throws IOException {
        final String uploadPath = PATH_PHOTO_UPLOADER;
        final String uri = buildPhotoUploadUri(context, uploadPath);

        final HttpPost httppost = new HttpPost(uri);

        // The file at the given path is streamed as the multipart part named "photopicker".
        final FileBody photoFile = new FileBody(new File(path));

        final MultipartEntity entity = new MultipartEntity();
        entity.addPart("photopicker", photoFile);
        httppost.setEntity(entity);

        // Goes through executeAPI, so the debug trace header also applies to uploads.
        return executeAPI(context, httppost);
    }

    /**
     * Send a natural language statement to be processed. There should be nothing magical here - just the raw call.
     * Anything else implemented at a higher level
     * @throws IOException
     * @throws JSONException
     */
    public static RestResponse naturalLanguage(Context context, String entryString, Date selectedDay)
    throws JSONException, IOException {
        // The selected day and the current time are formatted with the same local-offset pattern,
        // so the server can interpret the entry relative to the client's clock and zone.
        final JSONObject json = new JSONObject();
        json.put(NATURAL_ENTRY_STRING, entryString);
        json.put(NATURAL_SELECTED_DAY, sNatNowDf.format(selectedDay));
        json.put(NATURAL_CLIENT_NOW, sNatNowDf.format(new Date()));
        json.put(NATURAL_SELECTED_ATTENDEE, NATURAL_SELECTED_ATTENDEE_DEFAULT);

        final String uri = buildUri(context, PATH_NATURAL);
        LogUtils.d(context, LOG_TAG, uri);
        final HttpPost request = new HttpPost(uri);
        RestUtils.setJSONEntity(request, json.toString());
        LogUtils.d(context, LOG_TAG, json.toString());
        final RestResponse rr = executeAPI(context, request);

        return rr;
    }

    /**
     * Sign the data with our private key and return the encoded result.
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    private static String signWithHMAC(Context context, String data) throws NoSuchAlgorithmException,
    InvalidKeyException {
        // Computes HMAC-SHA1 over the data using the private key from ConfigProvider and returns
        // it Base64-encoded. Both strings are converted to bytes with the platform default
        // charset.
        final String hmacKey = ConfigProvider.getApiKeyPrivate(context);
        final SecretKeySpec signingKey = new SecretKeySpec(hmacKey.getBytes(), "HmacSHA1");
        final Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        final byte[] rawHmac = mac.doFinal(data.getBytes());
        // 2: no line wrapping
        final String result = Base64.encodeToString(rawHmac, 2);
        return result;
    }

    /**
     * Create a new account.  Returns a newly created REST object - NOT necessarily valid credentials...
     * @throws JSONException
     * @throws IOException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    public static RestResponse createAccount(Context context, final HouseholdSignup signup) throws JSONException,
    IOException, InvalidKeyException,
    NoSuchAlgorithmException {
        final String uri = buildUri(context, PATH_CREATE_ACCOUNT);
        LogUtils.d(context, LOG_TAG, uri);
        final HttpPost request = new HttpPost(uri);
        // The hash is computed over the exact string that is later set as the body. Serialising
        // the signup a second time could change the bytes and no longer match the hash.
        final String jsonString = signup.getJSONString();
        final String hmacHash = signWithHMAC(context, jsonString);
        final String apiUserId = ConfigProvider.getApiKeyPublic(context);

        // The public key identifies the caller and the hash lets the server verify the body;
        // neither goes into the query string.
        request.addHeader("apiUserID", apiUserId);
        request.addHeader("requestHash", hmacHash);

        RestUtils.setJSONEntity(request, jsonString);
        LogUtils.d(context, LOG_TAG, "apiUserID: " + apiUserId);
        LogUtils.d(context, LOG_TAG, jsonString);
        final RestResponse rr = executeAPI(context, request);

        return rr;
    }

    /**
     * Get client status...
     * @throws IOException
     * @throws JSONException
     */
    public static RestResponse getClientStatus(Context context) throws JSONException, IOException {

        // check to see if we need to imitate another api key...
        String apiKeyValue = getAPIKey(context);
        // When a debug device key is stored in this preference file, it replaces the API key sent
        // in the JSON body. The apikey query parameter from buildUri still uses the resource key.
        SharedPreferences preferences =
            context.getSharedPreferences(PreferencesUtils.CoziPreferenceFile.DEBUG_UPDATE_MESSAGE.getFileName(),
                    Context.MODE_PRIVATE);
        if (preferences.contains(PreferencesUtils.CoziPreference.DEBUG_UPDATE_MESSAGE_DEVICE_KEY.getPreferenceKey())) {
            apiKeyValue = preferences.getString(
                    PreferencesUtils.CoziPreference.DEBUG_UPDATE_MESSAGE_DEVICE_KEY.getPreferenceKey(),
                    apiKeyValue);
        }

        final String apiKey = apiKeyValue;
        final int clientVersion = LogUtils.getAppVersion(context);
        // Always false here; the body reports that preload status is not known.
        final boolean isClientPreload = false;  /* Whether we know we are preloaded or not... */
        final int deviceOS = Build.VERSION.SDK_INT;
        final String deviceModel = Build.MODEL;

        final JSONObject json = new JSONObject();
        json.put("apiKey", apiKey);
        json.put("clientVersion", clientVersion);
        json.put("clientPreload", isClientPreload);
        json.put("deviceOS", deviceOS);
        json.put("deviceModel", deviceModel);

        // The client-status path is built without credentials, so this call works before any
        // login.
        final String uri = buildUri(context, PATH_CLIENT_STATUS);
        LogUtils.d(context, LOG_TAG, uri);
        final HttpPost request = new HttpPost(uri);
        RestUtils.setJSONEntity(request, json.toString());
        LogUtils.d(context, LOG_TAG, json.toString());
        return executeAPI(context, request);
    }

    /**
     * Get the new cobrand/partner information.
     */
    public static RestResponse getCobrand(Context context, final String partnerId) throws JSONException, IOException {
        // No credentials are needed. The no-cache header asks intermediaries for fresh partner
        // data, and executeAPI may still add the trace header.
        final String uri = getServicesHost(context) + PATH_COBRAND + partnerId + ".json";
        LogUtils.d(context, LOG_TAG, uri);
        final HttpGet get = new HttpGet(uri);
        get.addHeader("Cache-Control", "no-cache");

        return executeAPI(context, get);
    }

    /**
     * Authenticate
     * @throws IOException
     */
    public static AccountFacade.Credentials authenticate(Context context, final String username,
            final String password) throws IOException {
        // Bypasses executeAPI and RestResponse, so no trace header is sent and the result is
        // parsed directly. Returns null when the XML cannot be parsed; network errors propagate as
        // IOException.
        final HttpClient client = RestUtils.getDefaultHttpClient();
        final HttpGet get = new HttpGet(getSecureServiceHost(context)
                + PATH_AUTH + "?username=" + URLEncoder.encode(username) + "&password=" + URLEncoder.encode(password));
        AccountFacade.Credentials credentials = null;
        try {
            final HttpResponse response = client.execute(get);
            credentials = RestUtils.parseAuthentication(response.getEntity().getContent());
        } catch (XmlPullParserException error) {
            // log it and continue.
            LogUtils.log(LOG_TAG, "Problem parsing result", error);
            // Only the URI path is logged, so the query holding the username and password does not
            // reach the log.
            LogUtils.log(LOG_TAG, "HttpGet request that resulted in exception: " + get.getURI().getPath(), null);
        }
        return credentials;
    }

    /**
     * Load the add-to-Cozi details for the given (URL-encoded) path from the ad details host.
     * @return the parsed details, or null on failure
     */
    public static JSONObject getAddToCoziDetails(Context context, String url) {
        // The given URL is decoded and appended to the ad-details host. Any failure, including
        // network, parse or decode errors, is logged and yields null.
        final HttpClient httpclient = RestUtils.getDefaultHttpClient();
        JSONObject addDt = null;
        try {

            final String decodedURL = URLDecoder.decode(url, "UTF-8");

            final HttpGet httpget = new HttpGet(getAdDetailsHost(context) + decodedURL);
            final HttpResponse response = httpclient.execute(httpget);
            // The whole body is read into a string and must be a single JSON object; anything else
            // makes JSONObject throw, which the catch turns into null.
            addDt = new JSONObject(IOUtils.convertStreamToString(response.getEntity().getContent()));
        } catch (Exception e) {
            LogUtils.log(LOG_TAG, "Problem parsing add to Cozi data", e);
        }

        return addDt;
    }
}
