/*
 * Builds and sends the app's REST requests: it turns resource types and arguments into URL paths,
 * adds host, account, auth and key query parameters, attaches JSON, multipart or header payloads,
 * and runs each request through one shared executor that returns a RestResponse. Path templates
 * carry $NAME$ placeholders; callers fill the resource-specific ones, then buildUri fills
 * $ACCT_ID$ and appends the query string. Host names and the API key are read lazily from string
 * resources and cached in static fields for the life of the process. A few calls (authentication,
 * cobrand, ad details, background URIs) skip buildUri and use the HTTP client directly.
 */
package com.cyrazo.androidfree.data.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.data.AccountFacade;
import com.cyrazo.androidfree.data.CalendarProvider;
import com.cyrazo.androidfree.data.ConfigProvider;
import com.cyrazo.androidfree.model.CalendarItem;
import com.cyrazo.androidfree.model.HouseholdSignup;
import com.cyrazo.androidfree.model.JsonUtils;
import com.cyrazo.androidfree.model.ToDoListItem;
import com.cyrazo.androidfree.util.IOUtils;
import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.PreferencesUtils;
import com.google.ads.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
 * Class that makes REST requests for the data we want from our standard REST architecture.
 */
public final class RestCaller {

    protected static final String LOG_TAG = "RestCaller";

    /**
     * Each host is null until its getter first reads it from resources with a Context; after that
     * the cached value is returned and the resource is never read again.
     */
    private static String SERVICES_HOST = null;
    private static String SECURE_SERVICES_HOST = null;
    private static String PHOTO_UPLOAD_HOST = null;

    /**
     * Cached by getAPIKey and sent as the apikey query parameter of every URI buildUri makes;
     * getClientStatus also sends it in its JSON body unless a debug preference overrides it.
     */
    private static String API_KEY = null;
    private static String AD_DETAILS_HOST = null;

    //Stringified Calendar Params
    private static final String NATURAL_ENTRY_STRING = "entryString";
    /**
     * JSON key names for the natural-language parser request assembled in naturalLanguage.
     */
    private static final String NATURAL_SELECTED_DAY = "selectedDay";
    private static final String NATURAL_CLIENT_NOW = "clientNow";
    private static final String NATURAL_SELECTED_ATTENDEE = "selectedAttendeeId";
    /**
     * Fixed attendee id placed in every natural-language request; no caller can pass a different
     * one.
     */
    private static final String NATURAL_SELECTED_ATTENDEE_DEFAULT = "00000000-0000-0000-0000-000000000000"; 

    /**
     * The trailing Z pattern writes the numeric zone offset, for example +0100, so the server gets
     * both the selected day and the client clock with their offset.
     */
    private final static SimpleDateFormat sNatNowDf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    public static final String REJECTED_APPOINTMENTS_FIELD = "rejectedAppointments";

    //Phone and subscription paths
    private static final String PATH_PHONE_RESEND = "api/int/1101/$ACCT_ID$/phone/$PHONE_NUMBER_KEY$/activate";
    /**
     * Placeholders such as $LIST_ID$ or $ITEM_ID$ are replaced by the caller building the path;
     * $ACCT_ID$ is left for buildUri, which URL-encodes the account id. Paths without $ACCT_ID$,
     * such as the carriers path, pass through that step unchanged.
     */
    private static final String PATH_PHONE_CARRIERS = "api/ext/1101/phone/carriers";
    private static final String PATH_PHONE_SETTINGS = "api/ext/1101/$ACCT_ID$/phone/settings";
    private static final String PATH_SUBSCRIPTION = "api/int/1112/$ACCT_ID$/subscription/";
    private static final String PATH_SUBSCRIPTION_OFFERING = "api/int/1112/$ACCT_ID$/subscription/product/";


    //Lists Paths
    private static final String PATH_TO_DO_LISTS = "api/ext/1004/$ACCT_ID$/lists/todo/";
    private static final String PATH_SHOPPING_LISTS = "api/ext/1004/$ACCT_ID$/lists/shopping/";
    private static final String PATH_TO_DO_LIST = "api/ext/1004/$ACCT_ID$/lists/todo/$LIST_ID$";
    private static final String PATH_TO_DO_LIST_ITEM =
        "api/ext/1004/$ACCT_ID$/lists/todo/$LIST_ID$/item/$ITEM_ID$";
    private static final String PATH_SHOPPING_LIST = "api/ext/1004/$ACCT_ID$/lists/shopping/$LIST_ID$";
    private static final String PATH_SHOPPING_LIST_ITEM =
        "api/ext/1004/$ACCT_ID$/lists/shopping/$LIST_ID$/item/$ITEM_ID$";

    //Household paths
    private static final String PATH_HOUSEHOLD_MEMBERS = "api/ext/1009/$ACCT_ID$/household/";

    //Photo paths
    private static final String PATH_PHOTO_UPLOADER = "api/ext/1003/$ACCT_ID$/photo/uploader.json";
 
    //Calendar paths
    private static final String PATH_CALENDAR_ITEMS = "api/ext/1209/$ACCT_ID$/calendar/$DATE$/$DAYS$days.json";
    private static final String PATH_CALENDAR_BIRTHDAY_ITEMS = 
        "api/ext/1209/$ACCT_ID$/calendar/appointment/birthday/$DATE$/$DAYS$days.json";
    /**
     * Posted to by naturalLanguage with the entry text, dates and attendee id as a JSON body.
     */
    private static final String PATH_NATURAL = "api/ext/1008/$ACCT_ID$/calendar/appointment/parser/";

    //Journal paths
    private static final String PATH_JOURNAL_SETTINGS = "api/ext/1003/$ACCT_ID$/journal/settings/";
    private static final String PATH_JOURNAL_CURSOR = "api/ext/1003/$ACCT_ID$/journal/post/cursor/$OFFSET$/$COUNT$";
    private static final String PATH_JOURNAL_EDIT = "api/ext/1003/$ACCT_ID$/journal/post/$POST_ID$";

    //Family Message paths
    private static final String PATH_FAMILY_MSG = "api/ext/1010/$ACCT_ID$/message/";
    private static final String PATH_FAMILY_MSG_CREATE = "api/ext/1010/$ACCT_ID$/message/$MSG_ID$";

    //Device Notification paths
    private static final String PATH_PENDING_REMINDERS = "api/ext/1205/$ACCT_ID$/notification/reminders/$DEVICE_ID$/$START_DATE$/$NUM_DAYS$";
    private static final String PATH_DEVICE_NOTIFICATIONS_REGISTER = "api/ext/1205/$ACCT_ID$/notification/registry/";

    //Logging paths
    private static final String PATH_LOG_ERRORS = "api/ext/1010/$ACCT_ID$/track/error/";

    //Authentication Paths
    private static final String PATH_CREATE_ACCOUNT = "api/ext/1012/create_account/";
    /**
     * Used only by authenticate, which adds the username and password itself and does not go
     * through buildUri, because no credentials exist yet at that point.
     */
    private static final String PATH_AUTH = "api/ext/1003/account/auth/default.xml";
    /**
     * buildUri compares the path with these two constants by equality, so they must be passed
     * unchanged; for them it adds apikey and devicekey but no account id or auth token.
     */
    private static final String PATH_CLIENT_STATUS = "api/ext/1104/client/status/";
    private static final String PATH_COBRAND = "api/ext/1011/cobrand/static/";

    /**
     * Built directly on the services host with no auth or apikey parameters; for a filename f the
     * result is host + cobrand path + f + "/images/".
     */
    public static String getCobrandImageUrl(Context context, String filename) {
        String imageUrl = getServicesHost(context) + PATH_COBRAND + filename + "/images/";
        return imageUrl;
    }

    /**
     * Lazy getter; the first call needs a usable Context, later calls ignore the argument and
     * return the cached value.
     */
    private static String getServicesHost(Context context) {
        if(SERVICES_HOST == null) {
            SERVICES_HOST = context.getString(R.string.services_host);
        }
        return SERVICES_HOST;
    }

    /**
     * Host used for account creation and for authentication, kept apart from the plain services
     * host.
     */
    private static String getSecureServiceHost(Context context) {
        if(SECURE_SERVICES_HOST == null) {
            SECURE_SERVICES_HOST = context.getString(R.string.secure_services_host);
        }
        return SECURE_SERVICES_HOST;
    }

    /**
     * Host used only by buildPhotoUploadUri.
     */
    private static String getPhotoUploadHost(Context context) {
        if(PHOTO_UPLOAD_HOST == null) {
            PHOTO_UPLOAD_HOST = context.getString(R.string.photo_upload_host);
        }
        return PHOTO_UPLOAD_HOST;
    }
    
    /**
     * Host that getAddToCoziDetails prefixes to the decoded seed.
     */
    private static String getAdDetailsHost(Context context) {
        if(AD_DETAILS_HOST == null) {
            AD_DETAILS_HOST = context.getString(R.string.ad_details_host);
        }
        return AD_DETAILS_HOST;
    }

    /**
     * Same lazy caching as the host getters; the value is later joined with the app version to
     * form the apikey parameter.
     */
    private static String getAPIKey(Context context) {
        if(API_KEY == null) {
            API_KEY = context.getResources().getString(R.string.api_key);
        }
        return API_KEY;
    }

    /**
     * Sent on conditional GETs so the server can report that the copy matching the etag is
     * unchanged.
     */
    private static final String HEADER_IF_NONE_MATCH = "If-None-Match";
    /**
     * Keys under which getObjectForBatchUpdate places the appointment body, chosen from the
     * resource's change type.
     */
    private static final String COMMAND_CREATE = "create";
    private static final String COMMAND_EDIT = "edit";
    private static final String COMMAND_DELETE = "delete";

    /**
     * Private so the class is used only through its static methods.
     */
    private RestCaller() {

    }

    /**
     * Maps a changed resource to the path used for update and delete. Items use the parent list id
     * and their own id; list-order, settings, household, subscription and notification types map
     * to collection paths with no id. Any other type yields null, so only these types can be sent
     * through update or delete.
     */
    private static String getEditPath(ResourceState resource) {
        String path = null;

        if (ResourceState.CoziDataType.TODO_LIST.equals(resource.getDataType())) {
            path = PATH_TO_DO_LIST.replace("$LIST_ID$", resource.getId());
        } else if (ResourceState.CoziDataType.SHOPPING_LIST.equals(resource.getDataType())) {
            path = PATH_SHOPPING_LIST.replace("$LIST_ID$", resource.getId());
        } else if (ResourceState.CoziDataType.TODO_LIST_ITEM.equals(resource.getDataType())) {
            // For an item, getParentId names the list and getId the item, filling $LIST_ID$ and
            // then $ITEM_ID$.
            path = PATH_TO_DO_LIST_ITEM.replace("$LIST_ID$", resource.getParentId());
            path = path.replace("$ITEM_ID$", resource.getId());
        } else if (ResourceState.CoziDataType.SHOPPING_LIST_ITEM.equals(resource.getDataType())) {
            path = PATH_SHOPPING_LIST_ITEM.replace("$LIST_ID$", resource.getParentId());
            path = path.replace("$ITEM_ID$", resource.getId());
        } else if (ResourceState.CoziDataType.JOURNAL_POST.equals(resource.getDataType())) {
            path = PATH_JOURNAL_EDIT.replace("$POST_ID$", resource.getId());
        } else if (ResourceState.CoziDataType.SHOPPING_LISTS_ORDER.equals(resource.getDataType())) {
            // Order changes are written to the whole collection path rather than to one list.
            path = PATH_SHOPPING_LISTS;
        } else if (ResourceState.CoziDataType.TODO_LISTS_ORDER.equals(resource.getDataType())) {
            path = PATH_TO_DO_LISTS;
        } else if(ResourceState.CoziDataType.JOURNAL_SETTINGS.equals(resource.getDataType())) {
            path = PATH_JOURNAL_SETTINGS;
        } else if (ResourceState.CoziDataType.HOUSEHOLD.equals(resource.getDataType())) {
            path = PATH_HOUSEHOLD_MEMBERS;
        } else if (ResourceState.CoziDataType.PHONE_SETTINGS.equals(resource.getDataType())) {
            path = PATH_PHONE_SETTINGS; 
        } else if (ResourceState.CoziDataType.SUBSCRIPTION.equals(resource.getDataType())) {
            path = PATH_SUBSCRIPTION;
        } else if (ResourceState.CoziDataType.FAMILY_MESSAGE.equals(resource.getDataType())) {
            path = PATH_FAMILY_MSG_CREATE.replace("$MSG_ID$", resource.getId());
        } else if (ResourceState.CoziDataType.DEVICE_NOTIFICATION_SETTINGS.equals(resource.getDataType())) {
            path = PATH_DEVICE_NOTIFICATIONS_REGISTER;
        }
        return path;
    }

    /**
     * Maps a type to the collection path fetched by getData; types not listed return null, so only
     * these can be loaded this way.
     */
    private static String getLoadPath(ResourceState.CoziDataType dataType) {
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
     * Example: skip 20 and take 10 give ".../journal/post/cursor/20/10", with $ACCT_ID$ still left
     * for buildUri.
     */
    private static String getJournalCursorPath(int skip, int take) {
        String cursorPath = PATH_JOURNAL_CURSOR.replace("$OFFSET$", String.valueOf(skip));
        cursorPath = cursorPath.replace("$COUNT$", String.valueOf(take));
        return cursorPath;
    }

    /**
     * log an error to the server
     *
     * @param context Application or activity context
     * @param msg Error message
     * @param stack stack trace
     * @throws IOException
     */
    public static void logError(Context context, String msg, String stack) throws IOException {
        // Error logging goes through buildUri, so it needs stored credentials; without them an
        // IOException is thrown and nothing is sent.
        String path = PATH_LOG_ERRORS;
        final String uri = buildUri(context, path);
        // On success buildUri returns a built string or throws, so this branch runs whenever no
        // exception occurred.
        if (uri != null) {
            LogUtils.d(context, LOG_TAG, uri);
            HttpPost postRequest = new HttpPost(uri);

            JSONObject json = new JSONObject();
            // If a put fails, the error is logged locally and whatever fields were set are still
            // sent.
            try {
                json.put("msg", msg);
                json.put("stack", stack);
            } catch (JSONException ex) {
                LogUtils.log(LOG_TAG, "Error creating error json", ex);
            }
            final String jsonString = json.toString();
            RestUtils.setJSONEntity(postRequest, jsonString);
            executeAPI(context, postRequest);
        }
    }

    /**
     * Create or update a resource.
     *
     * @param context Application or activity context.
     * @param resource Resource to be updated
     * @return RestResponse object for this call
     * @throws IOException
     */
    public static RestResponse update(Context context, ResourceState resource) throws IOException {

        // The same path serves create and edit; the HTTP method chosen below depends only on the
        // data type.
        String path = getEditPath(resource);
        String uri = buildUri(context, path);
        LogUtils.d(context, LOG_TAG, uri);

        HttpEntityEnclosingRequestBase postRequest;
        // These three types go out as POST to their collection paths; every other type is sent as
        // PUT to its own path.
        if (ResourceState.CoziDataType.PHONE_SETTINGS.equals(resource.getDataType())
            || ResourceState.CoziDataType.SUBSCRIPTION.equals(resource.getDataType())
            || ResourceState.CoziDataType.DEVICE_NOTIFICATION_SETTINGS.equals(resource.getDataType())) {
            postRequest = new HttpPost(uri);
        } else {
            postRequest = new HttpPut(uri);
        }

        String jsonString;
        if (resource.getDataType().equals(ResourceState.CoziDataType.TODO_LIST_ITEM)) {
            //Workaround here. TODO list items are sent without due date and list id.
            try {
                JSONObject json = new JSONObject(resource.getJson());
                jsonString = getStoreToDoListHack(json).toString();
            } catch (JSONException ex) {
                //Fall back to the unmodified JSON.
                jsonString = resource.getJson();
            }
        } else {
            jsonString = resource.getJson();
        }

        // The body goes out exactly as built above, and the same string is written to the debug
        // log.
        RestUtils.setJSONEntity(postRequest, jsonString);
        LogUtils.d(context, LOG_TAG, jsonString);

        return executeAPI(context, postRequest);
    }

    /**
     * Reformats a todo list item for the REST call by clearing its due date and list id.
     *
     * @param jsonObject a JSONObject to change
     * @return JSONObject formatted properly for the REST call.
     */
    private static JSONObject getStoreToDoListHack(JSONObject jsonObject) {
        ToDoListItem todo = new ToDoListItem(jsonObject);
        todo.clearDueDate();
        todo.setListId(null);
        return todo.getJSONObject();
    }

    /**
     * Delete a resource.
     *
     * @param context Application or activity context.
     * @param resource Resource to be deleted
     * @return RestResponse object for this call
     * @throws IOException
     */
    public static RestResponse delete(Context context, ResourceState resource) throws IOException {

        // Uses the same type-to-path mapping as update, so only the types getEditPath knows can be
        // deleted.
        String path = getEditPath(resource);
        String uri = buildUri(context, path);
        LogUtils.d(context, LOG_TAG, uri);

        HttpDelete deleteRequest = new HttpDelete(uri);
        return executeAPI(context, deleteRequest);
    }

    /**
     * Returns a data type.
     *
     * @param context Application or activity context
     * @param dataType ResourceState.CoziDataType enum that specifies the shared data resource
     * @param etag etag to be sent with the request
     * @return RestResponse object for this call
     * @throws IOException
     */
    public static RestResponse getData(Context context, ResourceState.CoziDataType dataType,
            String etag) throws IOException {
        // The etag, when given, becomes an If-None-Match header in the private getData.
        String path = getLoadPath(dataType);
        return getData(context, path, etag);
    }

    /**
     * Returns journal posts.
     *
     * @param context Application or activity context
     * @param skip  number of posts to skip
     * @param take number of posts to retrieve
     * @param etag etag to be sent with the request
     * @return RestResponse object for this call
     * @throws IOException
     */
    public static RestResponse getJournalPosts(Context context, int skip, int take, String etag)
        throws IOException {

        String path = getJournalCursorPath(skip, take);
        return getData(context, path, etag);
    }

    /**
     * Resend an activation for a given phone number key
     *
     * @param context Application or activity context
     * @param phoneNumberKey Phone number key to use an a custom parameter on the resend
     * @return RestResponse object for this call
     * @throws IOException
     */
    public static RestResponse resendActivation(Context context, String phoneNumberKey)
        throws IOException {

        // Only the phone key is filled here; buildUri adds the account id, and the request is a
        // PUT with no body.
        String path = PATH_PHONE_RESEND.replace("$PHONE_NUMBER_KEY$", phoneNumberKey);
        String uri = buildUri(context, path);
        LogUtils.d(context, LOG_TAG, uri);

        HttpPut getRequest = new HttpPut(uri);
        return executeAPI(context, getRequest);
    }

    private static RestResponse getData(Context context,
            String path, String etag) throws IOException {

        // Shared GET path for getData, journal, calendar and reminder reads; any path given here
        // needs credentials, since buildUri is used.
        String uri = buildUri(context, path);
        LogUtils.d(context, LOG_TAG, uri);

        HttpGet getRequest = new HttpGet(uri);

        // A null etag sends an unconditional GET.
        if (etag != null) {
            LogUtils.d(context, LOG_TAG, "ETag: " + etag);
            getRequest.addHeader(HEADER_IF_NONE_MATCH, etag);
        }
        return executeAPI(context, getRequest);
    }

    private static RestResponse executeAPI(Context context, HttpUriRequest request) throws IOException {

        // When live logs are enabled in debugging preferences, the stored trace id (empty if
        // unset) is sent as a header on every request made through this method.
        boolean liveLogenabled = PreferencesUtils.getBoolean(context,
                PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_ENABLE_LIVE_LOGS, false);
        if(liveLogenabled) {
            String traceId = PreferencesUtils.getString(context,
                    PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_TRACE_ID, "");
            request.addHeader("Cozi-Trace-Id",traceId);
        }

        // The response is wrapped in a RestResponse built with the Context; network failures from
        // execute reach the caller as IOException.
        HttpClient client = RestUtils.getDefaultHttpClient();
        HttpResponse response = client.execute(request);
        RestResponse restResponse = new RestResponse(context, response);
        return restResponse;
    }

    /**
     * Fire-and-forget GET of an arbitrary URI on an AsyncTask; the caller gets no result and no
     * error.
     */
    public static void callBackgroundUri(Context context, String uri) {
        BackgroundUriTask task = new BackgroundUriTask(context);
        task.execute(uri);
    }

    /**
     * Holds the Context only for debug logging; the result is always 0, whether or not the call
     * succeeded.
     */
    private static class BackgroundUriTask extends AsyncTask<String, Integer, Integer> {

        private Context mContext;

        private BackgroundUriTask(Context context) {
            mContext = context;
        }

        @Override
        protected Integer doInBackground(String... strings) {
            try {
                // Only the first argument is used; any further strings passed to execute are
                // ignored.
                LogUtils.d(mContext, LOG_TAG, "Calling " + strings[0] + " and discarding results.");
                HttpClient client = RestUtils.getDefaultHttpClient();
                HttpGet get = new HttpGet(strings[0]);
                HttpResponse response = client.execute(get);
                LogUtils.d(mContext, LOG_TAG, "Result from background URI:  "
                        + response.getStatusLine().getStatusCode());
            } catch(Throwable ex) {
                // No need to log. We don't care about this call.
            }
            // Every Throwable from the request is swallowed above, so this value tells nothing
            // about success.
            return 0;
        }
    }

    private static String buildUri(Context context, String path) throws IOException {
        String uri;

        // Account creation and client status need no stored login, so their URIs carry only the
        // API key with the app version and the device key; account creation uses the secure host.
        // The apikey value is the key followed by the URL-encoded "|version", so "|" appears as
        // %7C.
        if (PATH_CREATE_ACCOUNT.equals(path)) {
            uri = getSecureServiceHost(context) + path
                    + "?apikey=" + getAPIKey(context)
                    + URLEncoder.encode("|" + LogUtils.getAppVersion(context), "utf-8")
                    + "&devicekey=" + URLEncoder.encode(android.os.Build.VERSION.SDK_INT + "|" + android.os.Build.MODEL, "utf-8");
        } else if (PATH_CLIENT_STATUS.equals(path)) {
            uri = getServicesHost(context) + path
                    + "?apikey=" + getAPIKey(context)
                    + URLEncoder.encode("|" + LogUtils.getAppVersion(context), "utf-8")
                    + "&devicekey=" + URLEncoder.encode(android.os.Build.VERSION.SDK_INT + "|" + android.os.Build.MODEL, "utf-8");
        } else {
            // All other paths need stored credentials; without them an IOException stops the
            // request before any network call.
            AccountFacade accountFacade = new AccountFacade();
            AccountFacade.Credentials credentials = accountFacade.checkCredentials(context);
            if (credentials == null) {
                throw new IOException("No credientials, unable to build URI");
            }

            String queryParams = "";
            // The household path gets an extra detail flag appended after the standard parameters.
            if(PATH_HOUSEHOLD_MEMBERS.equals(path)) {
                queryParams = "&detail=true";
            }

            // The account id and auth token are URL-encoded before insertion; devicekey is the
            // encoded SDK level and model joined by "|".
            uri = getServicesHost(context)
                    + path.replace("$ACCT_ID$", URLEncoder.encode(credentials.getAccountId(), "utf-8"))
                    + "?auth=" + URLEncoder.encode(credentials.getAuthToken(), "utf-8")
                    + "&apikey=" + getAPIKey(context)
                    + URLEncoder.encode("|" + LogUtils.getAppVersion(context), "utf-8")
                    + "&devicekey=" + URLEncoder.encode(android.os.Build.VERSION.SDK_INT + "|" + android.os.Build.MODEL, "utf-8")
                    + queryParams;
        }
        return uri;
    }

    /** Day format is yyyyMMdd */
    private static final SimpleDateFormat DAY_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

    /**
     * Formats the start date with DAY_DATE_FORMAT in the device's default time zone. Example:
     * seven days on the default API gives ".../calendar/<yyyyMMdd>/7days.json"; BIRTHDAYS_API
     * selects the birthday template and every other value uses the normal one.
     */
    private static String getCalendarItemsPath(Date startDate, int numDays, CalendarProvider.SelectedCalendarAPI selectedCalendarAPI) {
        String commaDelimArrayOfDates = DAY_DATE_FORMAT.format(startDate);
        String pathTemplate;

        switch (selectedCalendarAPI) {
            case BIRTHDAYS_API:
                pathTemplate = PATH_CALENDAR_BIRTHDAY_ITEMS;
                break;
            default:
                pathTemplate = PATH_CALENDAR_ITEMS;
                break;
        }

        // The variable holds a single formatted day, despite its name.
        return pathTemplate.replace("$DATE$", commaDelimArrayOfDates).replace("$DAYS$", String.valueOf(numDays));
    }

    private static String getPendingRemindersPath(Date startDate, int numDays, String deviceKey) {
        // A new formatter per call, set to UTC, so the reminders start day is the UTC date, which
        // can differ from the local day used by calendar paths.
        SimpleDateFormat UTC_DAY_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
        UTC_DAY_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        String startDateString = UTC_DAY_DATE_FORMAT.format(startDate);
        String path = PATH_PENDING_REMINDERS.replace("$START_DATE$", startDateString);
        path = path.replace("$NUM_DAYS$", String.valueOf(numDays));
        path = path.replace("$DEVICE_ID$", deviceKey);
        return path;
    }

    public static RestResponse getCalendarItems(Context context, Date startDate, int numDays,
            String etag, CalendarProvider.SelectedCalendarAPI selectedCalendarAPI)
        throws IOException {

        String path = getCalendarItemsPath(startDate, numDays, selectedCalendarAPI);
        return getData(context, path, etag);
    }

    public static RestResponse getPendingReminders(Context context, Date startDate, int numDays, String deviceID,
												   String etag)
			throws IOException {
		
    	String path = getPendingRemindersPath(startDate, numDays, deviceID);
        return getData(context, path, etag);
    }

    /**
     * Builds one batch entry: itemType from the parsed CalendarItem, the item body under "create",
     * "edit" or "delete", then any extra params. Example: a DELETE change gives {"itemType": ...,
     * "delete": {...}}. A param with the key itemType or the command key replaces the value set
     * before it.
     */
    private static JSONObject getObjectForBatchUpdate(ResourceState appointment) throws JSONException {
        JSONObject payload = new JSONObject();
        // Edit is the default, used for any change type that is neither DELETE nor CREATE.
        String command = COMMAND_EDIT;
        if (ResourceState.ChangeType.DELETE.equals(appointment.getChangeType())) {
            command = COMMAND_DELETE;
        } else if (ResourceState.ChangeType.CREATE.equals(appointment.getChangeType())) {
            command = COMMAND_CREATE;
        }

        CalendarItem calendarItem =
            JsonUtils.jsonStringToModel(appointment.getJson(), CalendarItem.class);
        payload.put("itemType", calendarItem.getTypeString());
        payload.put(command, calendarItem.getJSONObject());

        // Null or empty params add nothing.
        Map<String, String> params = appointment.getParams();
        if(params != null && params.size() > 0) {
            for(Map.Entry<String, String> thisEntry : params.entrySet()) {
                payload.put(thisEntry.getKey(), thisEntry.getValue());
            }
        }
        return payload;
    }

    /**
     * All changes go in one POST to the same calendar range path used for reading, with the body a
     * JSON array of entries in list order.
     */
    public static RestResponse batchUpdateAppointments(Context context, List<ResourceState> updates, Date startDate, int daysForward, CalendarProvider.SelectedCalendarAPI selectedCalendarAPI)
        throws IOException, JSONException {

        String path = getCalendarItemsPath(startDate, daysForward, selectedCalendarAPI);
        String uri = buildUri(context, path);

        LogUtils.d(context, LOG_TAG, uri);

        HttpPost postRequest = new HttpPost(uri);
        JSONArray appts = new JSONArray();

        // A JSONException from any entry stops the whole batch before anything is sent.
        for(ResourceState appt : updates) {
            JSONObject apptJson = getObjectForBatchUpdate(appt);
            if (apptJson != null) {
                appts.put(apptJson);
            }
        }

        RestUtils.setJSONEntity(postRequest, appts.toString());
        LogUtils.d(context, LOG_TAG, appts.toString());

        return executeAPI(context, postRequest);
    }

    /**
     * Photo uploads use their own host and carry only the account id and auth token, without
     * apikey or devicekey.
     */
    private static String buildPhotoUploadUri(Context context, String path) throws UnsupportedEncodingException {
        AccountFacade accountFacade = new AccountFacade();
        AccountFacade.Credentials credentials = accountFacade.checkCredentials(context);

        String uri = getPhotoUploadHost(context)
                + path.replace("$ACCT_ID$", URLEncoder.encode(credentials.getAccountId(), "utf-8"))
                + "?auth=" + URLEncoder.encode(credentials.getAuthToken(), "utf-8");

        return uri;
    }

    /**
     * Sends the file at the given local path as a multipart POST.
     */
    public static RestResponse uploadPhoto(Context context, String path) throws IOException {
        String uri = buildPhotoUploadUri(context, PATH_PHOTO_UPLOADER);
        HttpPost request = new HttpPost(uri);

        FileBody bin = new FileBody(new File(path));
        MultipartEntity reqEntity = new MultipartEntity();
        // The file is the only part, under the field name "photopicker".
        reqEntity.addPart("photopicker", bin);

        request.setEntity(reqEntity);

        return executeAPI(context, request);
    }

    /**
     * Sends free text to the server parser together with the selected day, the current client time
     * and the fixed attendee id.
     */
    public static RestResponse naturalLanguage(Context context, String selection, Date date)
        throws JSONException, IOException {

        JSONObject json = new JSONObject();
        json.put(NATURAL_ENTRY_STRING, selection);
        // Both dates use the same offset-bearing pattern, so the server can relate the selected
        // day to the client clock.
        json.put(NATURAL_SELECTED_DAY, sNatNowDf.format(date));
        json.put(NATURAL_CLIENT_NOW, sNatNowDf.format(new Date()));
        json.put(NATURAL_SELECTED_ATTENDEE, NATURAL_SELECTED_ATTENDEE_DEFAULT);

        String uri = buildUri(context, PATH_NATURAL);
        LogUtils.d(context, LOG_TAG, uri);
        HttpPost postRequest = new HttpPost(uri);

        RestUtils.setJSONEntity(postRequest, json.toString());
        LogUtils.d(context, LOG_TAG, json.toString());

        RestResponse rr = executeAPI(context, postRequest);
        return rr;
    }

    /**
     * Signs the data with HMAC-SHA1 using the private key from ConfigProvider; both key and data
     * go through getBytes with the platform default charset.
     */
    private static String signWithHMAC(Context context, String data) throws NoSuchAlgorithmException, InvalidKeyException {
        String key = ConfigProvider.getApiKeyPrivate(context);
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(data.getBytes());
        // NO_WRAP keeps the Base64 text on one line so it can be sent as a header value.
        String result = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
        return result;
    }

    public static RestResponse createAccount(Context context, HouseholdSignup userSignup)
        throws JSONException, IOException, InvalidKeyException, NoSuchAlgorithmException {

        // The same JSON string is both hashed and sent as the body, so the requestHash header
        // matches the exact bytes the server receives; changing one without the other breaks that
        // match.
        String uri = buildUri(context, PATH_CREATE_ACCOUNT);
        LogUtils.d(context, LOG_TAG, uri);
        HttpPost request = new HttpPost(uri);

        String json = userSignup.getJSONString();

        // The public key goes in apiUserID and the signature in requestHash, so the server can
        // find the private key and check the hash.
        String requestHash = signWithHMAC(context, json);
        String publicKey = ConfigProvider.getApiKeyPublic(context);
        request.addHeader("apiUserID", publicKey);
        request.addHeader("requestHash", requestHash);

        RestUtils.setJSONEntity(request, json);

        LogUtils.d(context, LOG_TAG, "apiUserID: " + publicKey);
        LogUtils.d(context, LOG_TAG, json);

        RestResponse rr = executeAPI(context, request);
        return rr;
    }

    public static RestResponse getClientStatus(Context context)
            throws JSONException, IOException {

        // The configured API key is sent unless the debug update-message preference file holds a
        // device key, which then replaces it.
        String deviceKey = getAPIKey(context);
        final SharedPreferences debugUpdateMsgPref =
                context.getSharedPreferences(PreferencesUtils.CoziPreferenceFile.DEBUG_UPDATE_MESSAGE.getFileName(), 0);
        // contains is checked first, so a stored key overrides even when it is an empty string.
        if(debugUpdateMsgPref.contains(PreferencesUtils.CoziPreference.DEBUG_UPDATE_MESSAGE_DEVICE_KEY.getPreferenceKey())) {
            deviceKey = debugUpdateMsgPref.getString(PreferencesUtils.CoziPreference.DEBUG_UPDATE_MESSAGE_DEVICE_KEY.getPreferenceKey(),
                    deviceKey);
        }
        int clientVersion = LogUtils.getAppVersion(context);
        boolean clientPreload = false;
        int deviceOS = android.os.Build.VERSION.SDK_INT;
        String deviceModel = android.os.Build.MODEL;

        JSONObject json = new JSONObject();
        json.put("apiKey", deviceKey);
        json.put("clientVersion", clientVersion);
        json.put("clientPreload", clientPreload);
        json.put("deviceOS", deviceOS);
        json.put("deviceModel", deviceModel);

        String uri = buildUri(context, PATH_CLIENT_STATUS);
        LogUtils.d(context, LOG_TAG, uri);
        HttpPost request = new HttpPost(uri);

        RestUtils.setJSONEntity(request, json.toString());
        LogUtils.d(context, LOG_TAG, json.toString());

        return executeAPI(context, request);
    }

    /**
     * Fetched without credentials; the no-cache header asks caches not to serve a stored copy of
     * the cobrand JSON.
     */
    public static RestResponse getCobrand(Context context, String extcode) throws JSONException, IOException {

        String uri = getServicesHost(context) + PATH_COBRAND + extcode + ".json";
        LogUtils.d(context, LOG_TAG, uri);
        HttpGet request = new HttpGet(uri);

        // Goes through executeAPI, so the trace header is still added when live logs are on.
        request.addHeader("Cache-Control","no-cache");

        return executeAPI(context, request);
    }

    /**
     * Returns the parsed credentials, or null when the XML reply cannot be parsed; network errors
     * propagate as IOException.
     */
    public static AccountFacade.Credentials authenticate(Context context, String username, String password)
        throws IOException {
    
        AccountFacade.Credentials creds = null;
        HttpClient client = RestUtils.getDefaultHttpClient();
        // Username and password travel as URL-encoded query parameters on a GET to the secure
        // host.
        HttpGet get = new HttpGet(getSecureServiceHost(context) + PATH_AUTH
                        + "?username=" + URLEncoder.encode(username)
                        + "&password=" + URLEncoder.encode(password));

        // Only XmlPullParserException is caught here; any other exception from parseAuthentication
        // reaches the caller.
        try {
            HttpResponse response = client.execute(get);
            InputStream responseStream = response.getEntity().getContent();
            creds = RestUtils.parseAuthentication(responseStream);
        } catch(XmlPullParserException ex) {
            LogUtils.log(LOG_TAG, "Problem parsing result", ex);
            // The query string carries the password, so only the path is logged.
            LogUtils.log(LOG_TAG, "HttpGet request that resulted in exception: " + PATH_AUTH, null);
        }

        return creds;
    }

    /**
     * The seed is URL-decoded and appended to the ad details host; any failure, including network
     * errors or invalid JSON, is logged and gives null.
     */
    public static JSONObject getAddToCoziDetails(Context context, String seed) {

        JSONObject result = null;
        HttpClient client = RestUtils.getDefaultHttpClient();
        try {
            String enc = URLDecoder.decode(seed, "UTF-8");
            HttpGet get = new HttpGet(getAdDetailsHost(context) + enc);
            HttpResponse response = client.execute(get);
            String resultString = IOUtils.convertStreamToString(response.getEntity().getContent());
            result = new JSONObject(resultString);
        } catch(Exception ex) {
            // Catching Exception means the caller must treat null as every kind of failure.
            LogUtils.log(LOG_TAG, "Problem parsing add to Cozi data", ex);
        }
        return result;
    }
}
