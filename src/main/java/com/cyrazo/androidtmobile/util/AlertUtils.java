/*
 * Builds the user-facing text for load failures, update failures and subscription events by
 * mapping a data type and a numeric status code to string resources. The load and update paths
 * first choose a noun for the data type, then choose a message by status code, falling back to the
 * generic bug message. The dialog getters create a CoziAlertDialog and pass it to the matching
 * update method, so a dialog that is already showing can be refreshed with the same text logic.
 * updateUpdateErrorMessaging can store a custom title and message on an UpdateError, and
 * updateUpdateErrorDialog uses them in place of the generic text. The subscription helpers post a
 * success notification and clear the pending-purchase flag, pick failure text by provider and
 * response code, and build the processing dialog.
 */
package com.cyrazo.androidtmobile.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cyrazo.androidtmobile.CoziAndroid;
import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.cache.TransactionCache;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.data.UpdateError;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.HouseholdMember;
import com.cyrazo.androidtmobile.model.Subscription;
import com.cyrazo.androidtmobile.widget.CoziAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Design for making sure text is consistent across messaging.
 */
public class AlertUtils {

    /**
     * Every member is static, and the private constructor stops instances from being created.
     */
    private AlertUtils() {
    }

    /*
     * Load Messaging -----------------------------------------------------------------------
     */
    private static String getLoadItemString(Context c, ResourceState.CoziDataType dataType) {
        // Data types not listed keep the empty string, so the formatted load title gets an empty
        // item.
        String item = "";
        switch (dataType) {
        case SHOPPING_LIST:
            item = c.getString(R.string.shopping_list);
            break;
        case TODO_LIST:
            item = c.getString(R.string.todo_list);
            break;
        // Calendar and birthday loads share the calendar wording.
        case CALENDAR_ITEM:
        case BIRTHDAY_ITEM:
            item = c.getString(R.string.calendar);
            break;
        case JOURNAL_POST:
            item = c.getString(R.string.journal);
            break;
        case HOUSEHOLD:
            item = c.getString(R.string.household);
            break;
        default:
            break;
        }
        return item;
    }

    /**
     * The title depends only on the data type; for example, a SHOPPING_LIST failure formats
     * message_load_error with the shopping list string.
     */
    private static String getLoadErrorTitle(Context c, ResourceState.CoziDataType dataType, int statusCode) {
        String message = "";
        String item = getLoadItemString(c, dataType);
        message = c.getString(R.string.message_load_error, item);
        return message;
    }

    private static String getLoadErrorMessage(Context c, ResourceState.CoziDataType dataType, int statusCode) {
        String message = "";
        String item = getLoadItemString(c, dataType);
        // The bug message is the default for any status not matched below, e.g. 500. The item noun
        // is used only by the 401 text.
        message = c.getString(R.string.message_bug);
        switch (statusCode) {
        case 599:
            message = c.getString(R.string.message_network_error);
            break;
        case 401:
            message = c.getString(R.string.message_error_401_load, item);
            break;
        case 410:
            message = c.getString(R.string.message_error_410_load);
            break;
        default:
            break;
        }
        return message;
    }

    /**
     * Creates a dialog for load errors.
     * @param c
     * @param dataType
     * @param statusCode
     * @return
     */
    public static CoziAlertDialog getLoadErrorDialog(Context c, ResourceState.CoziDataType dataType, int statusCode) {

        CoziAlertDialog dialog = new CoziAlertDialog(c);
        // Delegating means new and refreshed dialogs get identical text.
        updateLoadErrorDialog(dialog, c, dataType, statusCode);

        return dialog;
    }

    /**
     *  Updates given dialog, sets text.
     * @param dialog
     * @param c
     * @param dataType
     * @param statusCode
     */
    public static void updateLoadErrorDialog(CoziAlertDialog dialog, Context c, ResourceState.CoziDataType dataType,
            int statusCode) {

        String title = getLoadErrorTitle(c, dataType, statusCode);
        String message = getLoadErrorMessage(c, dataType, statusCode);

        dialog.setTitle(title);
        dialog.setMessage(message);
    }

    /*
     * End Load messaging -----------------------------------------------------------------------
     */

    /*
     * Update messaging --------------------------------------------------------------------------
     */

    private static String getUpdateItemString(Context c, ResourceState.CoziDataType dataType) {
        // Types not listed, such as HOUSEHOLD, fall back to the "change" string.
        String item = c.getString(R.string.change);
        switch (dataType) {
        case SHOPPING_LIST:
            item = c.getString(R.string.shopping_list);
            break;
        case TODO_LIST:
            item = c.getString(R.string.todo_list);
            break;
        case SHOPPING_LIST_ITEM:
            item = c.getString(R.string.shopping_list_item);
            break;
        case TODO_LIST_ITEM:
            item = c.getString(R.string.todo_list_item);
            break;
        case CALENDAR_ITEM:
            item = c.getString(R.string.appointment);
            break;
        case BIRTHDAY_ITEM:
            // The birthday string is lower-cased (default locale) before it is formatted into a
            // message.
            item = c.getString(R.string.birthday).toLowerCase();
            break;
        case JOURNAL_POST:
            item = c.getString(R.string.story);
            break;
        default:
            break;
        }
        return item;
    }

    private static String getUpdateErrorMessage(Context c, ResourceState.CoziDataType dataType, int statusCode) {
        String message = "";
        String item = getUpdateItemString(c, dataType);
        message = c.getString(R.string.message_bug);
        switch (statusCode) {
        // 598 and 409 share the version-error text, which names the item.
        case 598:
        case 409:
            message = c.getString(R.string.message_version_error, item);
            break;
        // On update, 599 uses the connect-internet text, not the network-error text used on load.
        case 599:
            message = c.getString(R.string.message_connect_internet);
            break;
        case 401:
            message = c.getString(R.string.message_error_401_load, item);
            break;
        case 410:
            message = c.getString(R.string.message_error_410_load);
            break;
        default:
            break;
        }
        return message;
    }

    /**
     * For updating an existing update-error dialog
     * @param dialog
     * @param c
     * @param updateErrors
     */
    public static void updateUpdateErrorDialog(CoziAlertDialog dialog, Context c, List<UpdateError> updateErrors) {
        // This default title is kept when the list is null or when an error has no custom texts
        // and a status other than 599.
        String title = c.getString(R.string.message_update_error, c.getString(R.string.changes));
        String message = "";
        if (updateErrors != null) {
            // Only the first error is shown; a non-null empty list makes get(0) throw
            // IndexOutOfBoundsException.
            UpdateError ue = updateErrors.get(0);
            // Custom texts are used only when both are set, for example by
            // updateUpdateErrorMessaging after a 409.
            if (ue.getDialogMessage() != null && ue.getDialogTitle() != null) {
                message = ue.getDialogMessage();
                title = ue.getDialogTitle();
            } else {
                message = getUpdateErrorMessage(c, ue.getDataType(), ue.getStatusCode());
                // For 599 the title changes to update-saved, paired with the connect-internet
                // message from the lookup above.
                if (599 == ue.getStatusCode()) {
                    title = c.getString(R.string.message_update_saved);
                }
            }
        }
        dialog.setTitle(title);
        dialog.setMessage(message);
    }

    public static CoziAlertDialog getUpdateErrorDialog(Context c, List<UpdateError> updateErrors) {
        CoziAlertDialog dialog = new CoziAlertDialog(c);
        // A null list leaves the new dialog with no title or message set.
        if (updateErrors != null) {
            updateUpdateErrorDialog(dialog, c, updateErrors);
        }
        return dialog;
    }

    /**
     * Acts only on status 409: it parses the error text as JSON and, if an "email" key is present,
     * names the household member with that email in a duplicate-email title and message stored on
     * ue. A later updateUpdateErrorDialog call then shows these texts in place of the generic
     * version-error text. If the text is not valid JSON, the exception is logged and ue is left
     * unchanged.
     */
    public static void updateUpdateErrorMessaging(Context context, UpdateError ue, Household household) {
        if (409 == ue.getStatusCode()) {
            try {
                JSONObject ob = new JSONObject(ue.getErrorMsg());
                if (ob.has("email")) {
                    String email = ob.getString("email");
                    String name = "";
                    ArrayList<HouseholdMember> members = household.getMembers(true);
                    // The loop does not stop at a match, so the last matching member's name wins;
                    // with no match, the name stays empty in the message.
                    for (HouseholdMember mem : members) {
                        if (email.equals(mem.getEmail())) {
                            name = mem.getName();
                        }
                    }

                    String message = context.getString(R.string.message_email_duplicate_msg, name);
                    String title = context.getString(R.string.message_email_duplicate_title);

                    ue.setDialogMessage(message);
                    ue.setDialogTitle(title);

                }
            } catch (JSONException e) {
                LogUtils.d(context, "COZI", e.getMessage(), e);
            }
        }
    }

    /*
     * End update messaging --------------------------------------------------------------------------
     */

    /**
     * Posts a notification that the subscription for the given product succeeded
     * and clears the pending purchase flag.
     * @param context
     */
    public static void showSubscriptionSuccessNofication(Context context, TransactionCache cache, String productName) {

        // The success event is tracked before the notification is built.
        AnalyticsUtils.startTracker(context);
        AnalyticsUtils.trackEvent(context, "Premium Subscribe Success Notification");

        CobrandProvider cp = CobrandProvider.getInstance(context);

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

        int icon = context.getApplicationInfo().icon;
        CharSequence tickerText = cp.getNotificationTickerText(productName);
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        // With auto-cancel, the notification is removed once the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        CharSequence contentTitle = cp.getProductNameShort(productName);
        CharSequence contentText = context.getString(R.string.notif_subscription_title);

        Intent notificationIntent = new Intent(context, CoziAndroid.class);
        // Tapping the notification opens the CoziAndroid activity; request code 0 and flags 0 are
        // passed.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        // A fixed id means a later success notification posted with id 1 replaces an earlier one
        // still showing.
        int SUB_NOTIF_ID = 1;
        mNotificationManager.notify(SUB_NOTIF_ID, notification);

        // The pending purchase has now been reported
        cache.setIsPurchasePending(false);

    }

    /**
     * returns a string array size two,
     * first item is title;
     * second is body.
     * @param context
     * @param sub
     * @return
     */
    public static String[] getSubscriptionErrorMessaging(Context context, Subscription sub) {
        String[] vals = new String[2];

        // Not a T-Mobile subscription: use the default failure message.
        if (sub == null || !"tmobile".equals(sub.getProductProvider())) {
            // A null subscription or any non-"tmobile" provider gets the generic title and the
            // default body.
            vals[0] = context.getString(R.string.error_sub_purchase_title);
            vals[1] = context.getString(R.string.error_sub_purchase_msg_default);
            return vals;
        }

        // T-Mobile failures are told apart by their failure response code.
        String code = sub.getSubscriptionFailureResponseCode();
        if ("40010".equals(code)) {
            vals[0] = context.getString(R.string.error_sub_purchase_title_no_user);
            vals[1] = context.getString(R.string.error_sub_purchase_msg_tmo_no_user);
        } else if ("40020".equals(code)
                || "40030".equals(code)
                || "40040".equals(code)
                || "40045".equals(code)
                || "40050".equals(code)) {
            vals[0] = context.getString(R.string.error_sub_purchase_title);
            vals[1] = context.getString(R.string.error_sub_purchase_msg_tmo_no_funds);
        } else {
            vals[0] = context.getString(R.string.error_sub_purchase_title);
            vals[1] = context.getString(R.string.error_sub_purchase_msg_tmo_default);
        }

        return vals;

    }

    /**
     * Creates the dialog shown while a subscription purchase is being processed.
     * @param context
     * @param productName
     * @return
     */
    public static CoziAlertDialog getSubscriptionPendingDialog(Context context, String productName) {
        CoziAlertDialog alert = new CoziAlertDialog(context, false);
        alert.setTitle(R.string.message_subscription_title);

        CobrandProvider cp = CobrandProvider.getInstance(context);
        String prodNameShort = cp.getProductNameShort(productName);
        String prodNameLong = cp.getProductNameLong(productName);
        // The format arguments are passed long name first, then short name.
        String message = context.getString(R.string.message_subscription_processing, prodNameLong, prodNameShort);

        alert.setMessage(message);
        alert.setOkButtonText(R.string.button_ok);
        return alert;
    }

}
