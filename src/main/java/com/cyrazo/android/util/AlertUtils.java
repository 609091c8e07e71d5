package com.cyrazo.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cyrazo.android.CoziAndroid;
import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState.CoziDataType;
import com.cyrazo.android.cache.TransactionCache;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.data.UpdateError;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.HouseholdMember;
import com.cyrazo.android.model.Subscription;
import com.cyrazo.android.widget.CoziAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A utility class to hold the alert utilities to store things like error alerts in a
 * consistent manner.
 *
 */

public class AlertUtils {

    /**
     * This class holds only static methods and is never instantiated.
     */
    private AlertUtils() {
    }

    /**
     * Types not listed here give an empty string, which is placed into the load message as it is.
     */
    private static String getLoadItemString(Context c, CoziDataType dataType) {
        String item = "";
        switch (dataType) {
            case CALENDAR_ITEM:
            case BIRTHDAY_ITEM:
                item = c.getString(R.string.calendar);
                break;
            case TODO_LIST:
                item = c.getString(R.string.todo_list);
                break;
            case SHOPPING_LIST:
                item = c.getString(R.string.shopping_list);
                break;
            case JOURNAL_POST:
                item = c.getString(R.string.journal);
                break;
            case HOUSEHOLD:
                item = c.getString(R.string.household);
                break;
        }
        return item;
    }

    /**
     * The title depends only on the data type, so every status code shares the same title.
     */
    private static String getLoadErrorTitle(Context c, CoziDataType dataType, int statusCode) {
        String item = "";
        String message = "";
        item = getLoadItemString(c, dataType);
        message = c.getString(R.string.message_load_error, item);

        return message;
    }

    /**
     * Returns an Error message suitable for showing in a load error dialog.
     *
     * @param c Context
     * @param dataType The type of data that was being loaded
     * @param statusCode The status code returned by the network code.
     *
     * @return The error message
     *
     */
    private static String getLoadErrorMessage(Context c, CoziDataType dataType, int statusCode) {
        String item = "";
        item = getLoadItemString(c, dataType);

        String message = c.getString(R.string.message_bug);

        switch (statusCode) {
            case HttpStatus.SC_GONE:
                //Error: 410
                message = c.getString(R.string.message_error_410_load);
                break;
            case HttpStatus.SC_UNAUTHORIZED:
                //Error: 401
                message = c.getString(R.string.message_error_401_load, item);
                break;
            case StatusCodes.CONNECTION_ERROR:
                //NoConnection
                message = c.getString(R.string.message_network_error);
                break;
        }
        return message;
    }

    /**
     * Returns a fully populated dialog box to handle errors loading data.  This method
     * doesn't actually show the dialog, the caller is responsible for that.
     *
     * @param c The context
     * @param dataType The type of data being loaded
     * @param statusCode The status code returned by the network code.
     */
    public static CoziAlertDialog getLoadErrorDialog(final Context c, CoziDataType dataType, int statusCode) {

        CoziAlertDialog dialog = new CoziAlertDialog(c);

        updateLoadErrorDialog(dialog, c, dataType, statusCode);

        return dialog;
    }

    /**
     * Fills out a dialog
     *
     * @param dialog
     * @param c The context
     * @param dataType The type of data being loaded
     * @param statusCode The status code returned by the network code.
     *
     */
    public static void updateLoadErrorDialog(CoziAlertDialog dialog, final Context c,
            CoziDataType dataType, int statusCode) {
        String title = "";
        String message = "";
        title = getLoadErrorTitle(c, dataType, statusCode);
        message = getLoadErrorMessage(c, dataType, statusCode);

        dialog.setTitle(title);
        dialog.setMessage(message);
    }

    /**
     * Returns the name of the item used in update error messages.
     *
     * @param dataType The data type that update is happening on
     * @return the item name, "change" by default
     */
    private static String getUpdateItemString(Context c, CoziDataType dataType) {
        // Types not listed, such as HOUSEHOLD, fall back to the word "change".
        String item = c.getString(R.string.change);
        switch (dataType) {
            case CALENDAR_ITEM:
                item = c.getString(R.string.appointment);
                break;
            case BIRTHDAY_ITEM:
                // Only this name is lowercased. toLowerCase() with no argument uses the device's
                // default locale.
                item = c.getString(R.string.birthday).toLowerCase();
                break;
            case TODO_LIST:
                item = c.getString(R.string.todo_list);
                break;
            case SHOPPING_LIST:
                item = c.getString(R.string.shopping_list);
                break;
            case JOURNAL_POST:
                item = c.getString(R.string.story);
                break;
            case SHOPPING_LIST_ITEM:
                item = c.getString(R.string.shopping_list_item);
                break;
            case TODO_LIST_ITEM:
                item = c.getString(R.string.todo_list_item);
                break;
        }
        return item;
    }

    /**
     *
     * @param c  Context
     * @param dataType The type of data being updated.
     * @param statusCode The httpstatus error returned
     *
     * @return The error message
     */
    private static String getUpdateErrorMessage(Context c, CoziDataType dataType, int statusCode) {
        String item = "";
        item = getUpdateItemString(c, dataType);

        String message = c.getString(R.string.message_bug);

        // 409 and 598 yield the same version-conflict text. The two are separate cases because
        // they are distinct status values.
        switch (statusCode) {
            case HttpStatus.SC_GONE:
                //Error: 410
                message = c.getString(R.string.message_error_410_load);
                break;
            case StatusCodes.CONNECTION_ERROR:
                //NoConnection
                message = c.getString(R.string.message_connect_internet);
                break;
            case HttpStatus.SC_CONFLICT:
				//Conflicting data 409/598
				message = c.getString(R.string.message_version_error, item);
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				// Error: 401
				message = c.getString(R.string.message_error_401_load, item);
				break;
			case StatusCodes.REJECTED_UPDATE:
				// Error: 598 Version Conflict Error -
                //referring to item that was changed...so update/delete/create
                message = c.getString(R.string.message_version_error, item);
                break;
        }
        return message;
    }

    /**
     * Builds a dialog detailing errors that occurred during update
     *
     * @param dialog The dialog to fill in
     * @param c The context
     * @param updateErrors A list of errors encountered during update
     *
     */
    public static void updateUpdateErrorDialog(CoziAlertDialog dialog,
            Context c, List<UpdateError> updateErrors) {

        //One generic error for all prior change types in list
        String title = c.getString(R.string.message_update_error, c.getString(R.string.changes));
        String message = "";

        // A non-null list must hold at least one entry, because get(0) throws
        // IndexOutOfBoundsException on an empty list. Only the first error decides the text, and
        // any later errors are ignored.
        if (updateErrors != null) {
            //only get messages for the first error in the list
            UpdateError ue = updateErrors.get(0);
            // The custom text is used only when both the title and the message are set.
            // updateUpdateErrorMessaging sets them together. Otherwise the generic title is kept
            // and the message comes from the status code.
            if(ue.getDialogMessage()!= null && ue.getDialogTitle()!=null){
                message=ue.getDialogMessage();
                title = ue.getDialogTitle();
            } else{
                message = getUpdateErrorMessage(c, ue.getDataType(), ue.getStatusCode());
                // With no connection, the title becomes the saved notice, while the message from
                // getUpdateErrorMessage asks the user to connect.
                if (StatusCodes.CONNECTION_ERROR == ue.getStatusCode()) {
                    title = c.getString(R.string.message_update_saved);
                }
            }
        }
        dialog.setTitle(title);
        dialog.setMessage(message);
    }

    /**
     *
     * @param c The context
     * @param updateErrors A list of errors encountered during update
     */
    public static CoziAlertDialog getUpdateErrorDialog(Context c, List<UpdateError> updateErrors) {
        CoziAlertDialog dialog = new CoziAlertDialog(c);
		// A null list leaves the dialog's title and message untouched.
		if (updateErrors != null) {
			updateUpdateErrorDialog(dialog, c, updateErrors);
		}
		return dialog;
	}

    /**
     * Sets a dialog title and message on the error when a 409 reports an email
     * already used by a household member.
     * @param context
     * @param ue
     * @param household
     */
    public static void updateUpdateErrorMessaging(Context context, UpdateError ue, Household household){
        //Parse  messaging for 409 errors on email address
        if (HttpStatus.SC_CONFLICT == ue.getStatusCode()) {
            try{
                JSONObject ob = new JSONObject(ue.getErrorMsg());

                if(ob.has("email")){
                    String email = ob.getString("email");
                    String name="";
                    final ArrayList<HouseholdMember> members = household.getMembers(true);
                    // The loop does not stop at a match, so when several members share the email
                    // the last one's name is used. If none match, the name stays empty.
                    for(HouseholdMember mem:members){
                        if(email.equals(mem.getEmail())){
                            name = mem.getName();
                        }
                    }

                    String message = context.getString(R.string.message_email_duplicate_msg, name);
                    String title = context.getString(R.string.message_email_duplicate_title);
                    ue.setDialogMessage(message);
                    ue.setDialogTitle(title);
                }


            }catch(JSONException e){
                LogUtils.d(context, "COZI", e.getMessage(), e);
            }


        }
    }


    /**
     * Tracking starts before the event is recorded. The notification always uses ID 1, so a newer
     * one replaces an older one. FLAG_AUTO_CANCEL removes it when tapped. The pending-purchase
     * flag is cleared only after notify returns.
     */
    public static void showSubscriptionSuccessNofication(Context context, TransactionCache cache, String productName){
        AnalyticsUtils.startTracker(context);
        AnalyticsUtils.trackEvent(context, "Premium Subscribe Success Notification");
        CobrandProvider cp = CobrandProvider.getInstance(context);
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        int icon = context.getApplicationInfo().icon;
        CharSequence tickerText = cp.getNotificationTickerText(productName);
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        notification.flags = Notification.FLAG_AUTO_CANCEL;


        CharSequence contentTitle = cp.getProductNameShort(productName);
        CharSequence contentText = context.getString(R.string.notif_subscription_title);
        Intent notificationIntent = new Intent(context, CoziAndroid.class);
        // Request code 0 with flags 0 returns any existing matching PendingIntent for CoziAndroid
        // rather than creating a new one.
        PendingIntent contentIntent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notification
                .setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        final int SUB_NOTIF_ID=1;
        mNotificationManager.notify(SUB_NOTIF_ID, notification);
        cache.setIsPurchasePending(false);
    }

    /**
     * Returns {title, message}, and both entries are always filled. A null subscription, or one
     * from another provider, gets the default pair.
     */
    public static String[] getSubscriptionErrorMessaging(final Context context, final Subscription sub){
        String[] vals;
        vals = new String[2];
        //check for t-mobile
        if(sub!=null && "tmobile".equals(sub.getProductProvider())){
            //failure code reported for the t-mobile purchase
            String code = sub.getSubscriptionFailureResponseCode();
            // Failure codes are compared as strings. Any code not listed here, including null,
            // gets the provider's default message.
            if("40010".equals(code)){
                vals[0] = context.getString(R.string.error_sub_purchase_title_no_user);
                vals[1] = context.getString(R.string.error_sub_purchase_msg_tmo_no_user);

            } else if ("40020".equals(code) || "40030".equals(code) || "40040".equals(code)
                    || "40045".equals(code) || "40050".equals(code)){
                vals[0] = context.getString(R.string.error_sub_purchase_title);
                vals[1] = context.getString(R.string.error_sub_purchase_msg_tmo_no_funds);
            } else{
                vals[0] = context.getString(R.string.error_sub_purchase_title);
                vals[1] = context.getString(R.string.error_sub_purchase_msg_tmo_default);
            }

        } else{
            //Default
            vals[0] = context.getString(R.string.error_sub_purchase_title);
            vals[1] = context.getString(R.string.error_sub_purchase_msg_default);
        }
        return vals;

    }

    public static CoziAlertDialog getSubscriptionPendingDialog(final Context context, final String productName){
        // Dialog telling the user that the subscription purchase is being processed

        CoziAlertDialog alert = new CoziAlertDialog(context, false);
        alert.setTitle(R.string.message_subscription_title);

        final CobrandProvider cp = CobrandProvider.getInstance(context);

        String prodNameShort = cp.getProductNameShort(productName);
        String prodNameLong = cp.getProductNameLong(productName);
        // The long name fills the first placeholder and the short name fills the second, so the
        // resource string must keep that order.
        String message = context.getString(R.string.message_subscription_processing, prodNameLong, prodNameShort);
        alert.setMessage(message);
        alert.setOkButtonText(R.string.button_ok);
        return alert;

    }

}
