/*
 * Builds user-facing text for load, update and subscription failures, fills alert dialogs with it,
 * and posts a notification when a subscription succeeds. Load and update errors take the same
 * route: a data type maps to a localized item word, and a status code picks a message template.
 * The result is written as title and message onto either a new dialog or one the caller passes in
 * to reuse. An update error can carry its own title and message, set earlier by
 * updateUpdateErrorMessaging, and these take precedence over the generated text.
 */
package com.cyrazo.androidfree.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cyrazo.androidfree.CoziAndroid;
import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState.CoziDataType;
import com.cyrazo.androidfree.cache.TransactionCache;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.data.UpdateError;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.HouseholdMember;
import com.cyrazo.androidfree.model.Subscription;
import com.cyrazo.androidfree.widget.CoziAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertUtils {

    /**
     * Only static helpers exist here, and the private constructor blocks instances.
     */
    private AlertUtils() {
    }

    /**
     * Calendar and birthday items share the calendar word. Any type not listed yields an empty
     * string, which the load templates then receive as their argument.
     */
    private static String getLoadItemString(Context context, CoziDataType type) {
        String item = "";
        switch (type) {
            case CALENDAR_ITEM:
            case BIRTHDAY_ITEM:
                item = context.getString(R.string.calendar);
                break;
            case TODO_LIST:
                item = context.getString(R.string.todo_list);
                break;
            case SHOPPING_LIST:
                item = context.getString(R.string.shopping_list);
                break;
            case JOURNAL_POST:
                item = context.getString(R.string.journal);
                break;
            case HOUSEHOLD:
                item = context.getString(R.string.household);
                break;
            default:
                break;
        }
        return item;
    }

    /**
     * The title depends only on the data type. The status code argument does not change it.
     */
    private static String getLoadErrorTitle(Context context, CoziDataType type, int statusCode) {
        String item = getLoadItemString(context, type);
        String message = context.getString(R.string.message_load_error, item);
        return message;
    }

    /**
     * Starts from the generic bug message and replaces it only for status 401, 410 and 599, and
     * only 401 inserts the item word. A status of 500, for example, keeps the generic text.
     */
    private static String getLoadErrorMessage(Context context, CoziDataType type, int statusCode) {
        String item = getLoadItemString(context, type);
        String message = context.getString(R.string.message_bug);

        switch (statusCode) {
            case 401:
                message = context.getString(R.string.message_error_401_load, item);
                break;
            case 599:
                message = context.getString(R.string.message_network_error);
                break;
            case 410:
                message = context.getString(R.string.message_error_410_load);
                break;
            default:
                break;
        }
        return message;
    }

    /**
     * The new dialog is filled by updateLoadErrorDialog, so a fresh dialog and a reused one show
     * the same text.
     */
    public static CoziAlertDialog getLoadErrorDialog(Context context, CoziDataType type, int statusCode) {
        CoziAlertDialog errorDialog = new CoziAlertDialog(context);
        updateLoadErrorDialog(errorDialog, context, type, statusCode);
        return errorDialog;
    }

    /**
     * Overwrites the title and message of an existing dialog, so a dialog already held by the
     * caller can be refreshed for a new failure.
     */
    public static void updateLoadErrorDialog(CoziAlertDialog errorDialog, Context context, CoziDataType type, int statusCode) {
        String title = getLoadErrorTitle(context, type, statusCode);
        String message = getLoadErrorMessage(context, type, statusCode);
        errorDialog.setTitle(title);
        errorDialog.setMessage(message);
    }

    /**
     * Unlike the load variant, an unmatched type falls back to the generic change word rather than
     * an empty string, and list items get their own words. The birthday word is lower-cased with
     * the default locale.
     */
    private static String getUpdateItemString(Context context, CoziDataType type) {
        String item = context.getString(R.string.change);
        switch (type) {
            case CALENDAR_ITEM:
                item = context.getString(R.string.appointment);
                break;
            case BIRTHDAY_ITEM:
                item = context.getString(R.string.birthday).toLowerCase();
                break;
            case TODO_LIST:
                item = context.getString(R.string.todo_list);
                break;
            case SHOPPING_LIST:
                item = context.getString(R.string.shopping_list);
                break;
            case JOURNAL_POST:
                item = context.getString(R.string.story);
                break;
            case SHOPPING_LIST_ITEM:
                item = context.getString(R.string.shopping_list_item);
                break;
            case TODO_LIST_ITEM:
                item = context.getString(R.string.todo_list_item);
                break;
            default:
                break;
        }
        return item;
    }

    /**
     * Statuses 409 and 598 share the version message with the item word inserted, 599 asks the
     * user to connect, and every other code stays on the generic bug text. For example, a 409 on a
     * shopping list item puts the shopping list item word into the version message.
     */
    private static String getUpdateErrorMessage(Context context, CoziDataType type, int statusCode) {
        String item_string = getUpdateItemString(context, type);
        String message = context.getString(R.string.message_bug);
        switch (statusCode) {
            case 401:
                message = context.getString(R.string.message_error_401_load, item_string);
                break;
            case 599:
                message = context.getString(R.string.message_connect_internet);
                break;
            case 598:
                message = context.getString(R.string.message_version_error, item_string);
                break;
            case 410:
                message = context.getString(R.string.message_error_410_load);
                break;
            case 409:
                message = context.getString(R.string.message_version_error, item_string);
                break;
            default:
                break;
        }
        return message;
    }

    /**
     * Only the first entry is read, so a non-null list must hold at least one error. With a null
     * list the default title stays and the message is empty.
     */
    public static void updateUpdateErrorDialog(CoziAlertDialog errorDialog, Context context, List<UpdateError> updateErrors) {
        String title = context.getString(R.string.message_update_error, context.getString(R.string.changes));
        String message = "";
        if (updateErrors != null) {
            UpdateError ue = updateErrors.get(0);
            // Generated text is used unless the error carries both its own title and message. For
            // status 599 the title also switches to the saved-changes text.
            if (ue.getDialogMessage() == null || ue.getDialogTitle() == null) {
                message = getUpdateErrorMessage(context, ue.getDataType(), ue.getStatusCode());
                if (599 == ue.getStatusCode()) {
                    title = context.getString(R.string.message_update_saved);
                }
            } else {
                message = ue.getDialogMessage();
                title = ue.getDialogTitle();
            }

        }
        errorDialog.setTitle(title);
        errorDialog.setMessage(message);
    }

    /**
     * With a null list the dialog is returned without any title or message set.
     */
    public static CoziAlertDialog getUpdateErrorDialog(Context context, List<UpdateError> updateErrors) {
        CoziAlertDialog errorDialog = new CoziAlertDialog(context);
        if (updateErrors != null) {
            updateUpdateErrorDialog(errorDialog, context, updateErrors);
        }
        return errorDialog;
    }

    /**
     * updates an UpdateError with a user-friendly dialog message if possible
     */
    public static void updateUpdateErrorMessaging(Context context, UpdateError ue, Household h) {
        // Only a 409 whose error body is a JSON object with an "email" key gets custom text. Every
        // other error is left unchanged.
        if (409 == ue.getStatusCode()) {
            try {
                JSONObject ob = new JSONObject(ue.getErrorMsg());
                if (ob.has("email")) {

                    String dupeEmail = ob.getString("email");
                    String newname = "";
                    // Every member is scanned, so if several share the email, the last match's
                    // name is used. With no match the name stays empty in the message.
                    ArrayList<HouseholdMember> hhms = h.getMembers(true);
                    for (HouseholdMember mem : hhms) {
                        if (dupeEmail.equals(mem.getEmail())) {
                            newname = mem.getName();
                        }
                    }

                    String message = context.getString(R.string.message_email_duplicate_msg, newname);
                    String title = context.getString(R.string.message_email_duplicate_title);
                    ue.setDialogMessage(message);
                    ue.setDialogTitle(title);
                }
            } catch (JSONException e) {
                // A body that is not valid JSON is only logged. The error then has no dialog text,
                // and updateUpdateErrorDialog falls back to the generated 409 message.
                LogUtils.d(context, "COZI", e.getMessage(), e);
            }
        }
    }

    /**
     * Posts a notification that opens the main activity when tapped, then clears the
     * pending-purchase flag on the transaction cache. The tracker is started before the event is
     * logged.
     */
    public static void showSubscriptionSuccessNofication(Context context, TransactionCache transactionCache, String customerServiceId) {

        AnalyticsUtils.startTracker(context);
        AnalyticsUtils.trackEvent(context, "Premium Subscribe Success Notification");

        CobrandProvider cp = CobrandProvider.getInstance(context);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = context.getApplicationInfo().icon;
        CharSequence tickerText = cp.getNotificationTickerText(customerServiceId);
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);

        // Auto-cancel removes the notification once the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        CharSequence contentTitle = cp.getProductNameShort(customerServiceId);
        CharSequence contentText = context.getString(R.string.notif_subscription_title);

        Intent notificationIntent = new Intent(context, CoziAndroid.class);
        // Uses request code 0 and no flags, and the intent names only the activity class.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        // Because the id is fixed, a later success notification replaces an earlier one still on
        // screen instead of stacking.
        final int SUB_NOTIF_ID = 1;
        mNotificationManager.notify(SUB_NOTIF_ID, notification);

        // The flag is cleared only after the notify call returns, so an exception above leaves the
        // purchase marked pending.
        transactionCache.setIsPurchasePending(false);
    }

    /**
     * Returns a two-element array with the title at index 0 and the message at index 1. A null
     * subscription, or one from another provider, gets the generic pair.
     */
    public static String[] getSubscriptionErrorMessaging(Context context, Subscription sub) {
        String[] vals = new String[2];
        if (sub != null && "tmobile".equals(sub.getProductProvider())) {

            // parsing through the response codes for any handling TMO-specific error codes
            String code = sub.getSubscriptionFailureResponseCode();

            // For the provider matched above, one code picks the no-user pair, five codes share
            // the no-funds pair, and any other code, null included, gets that provider's default
            // pair.
            if ("40010".equals(code)) {
                vals[0] = context.getString(R.string.error_sub_purchase_title_no_user);
                vals[1] = context.getString(R.string.error_sub_purchase_msg_tmo_no_user);
            } else if ("40020".equals(code) || "40030".equals(code) || "40040".equals(code) || "40045".equals(code) || "40050".equals(code)) {
                vals[0] = context.getString(R.string.error_sub_purchase_title);
                vals[1] = context.getString(R.string.error_sub_purchase_msg_tmo_no_funds);
            } else {
                vals[0] = context.getString(R.string.error_sub_purchase_title);
                vals[1] = context.getString(R.string.error_sub_purchase_msg_tmo_default);
            }

        } else {
            // non-specific messaging for generic failures
            vals[0] = context.getString(R.string.error_sub_purchase_title);
            vals[1] = context.getString(R.string.error_sub_purchase_msg_default);
        }
        return vals;
    }

    public static CoziAlertDialog getSubscriptionPendingDialog(Context context, String customerServiceId) {
        CoziAlertDialog alert = new CoziAlertDialog(context, false);
        alert.setTitle(R.string.message_subscription_title);

        CobrandProvider cp = CobrandProvider.getInstance(context);
        String prodNameShort = cp.getProductNameShort(customerServiceId);
        String prodNameLong = cp.getProductNameLong(customerServiceId);

        // The template receives the long product name first and the short one second, both looked
        // up for the given customer service id.
        String message = context.getString(R.string.message_subscription_processing, prodNameLong, prodNameShort);
        alert.setMessage(message);
        alert.setOkButtonText(R.string.button_ok);

        return alert;
    }

}
