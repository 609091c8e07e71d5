/*
 * Builds the user-facing titles and messages for data load failures, failed updates and
 * subscription purchases, and posts the subscription success notification. Load and update errors
 * go through two steps. A data type is mapped to an item word, and an HTTP-style status code then
 * picks a message template that may embed that word. Any code not handled falls back to the
 * generic bug message. For a 409 conflict, updateUpdateErrorMessaging must run before
 * updateUpdateErrorDialog, because it stores a custom title and message on the UpdateError, and
 * the dialog prefers those over the status-code text.
 */
package com.cyrazo.androidsony.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cyrazo.androidsony.CoziAndroid;
import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.cache.TransactionCache;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.data.UpdateError;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.HouseholdMember;
import com.cyrazo.androidsony.model.Subscription;
import com.cyrazo.androidsony.widget.CoziAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertUtils {
    
    /**
     * Static helpers only; the private constructor blocks instantiation.
     */
    private AlertUtils() {
        
    }
   
    
    /**
     * Calendar and birthday items share the calendar word. Types not listed give an empty string,
     * which is then substituted into templates as is.
     */
    private static String getLoadItemString(Context context, ResourceState.CoziDataType dataType) {
        String item = "";
        switch (dataType) {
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
           item = "";
           break;
        }
        return item;
    }
        
    /**
     * The title depends only on the data type; the status code plays no part in it.
     */
    private static String getLoadErrorTitle(Context context, ResourceState.CoziDataType dataType, int statusCode) {
        
        String item = getLoadItemString(context, dataType);
        
        String message = context.getString(R.string.message_load_error, item);
        
        return message;
    }
    
    
    /**
     * Only 401 embeds the item word; 410 and 599 use fixed text, and every other code keeps the
     * generic bug message.
     */
    private static String getLoadErrorMessage(Context context,  ResourceState.CoziDataType dataType, int statusCode) {
        String item = getLoadItemString(context, dataType);
        String message = context.getString(R.string.message_bug);
        
        switch (statusCode) {
        case 401:
            message = context.getString(R.string.message_error_401_load, item );
            break;
        case 410:
            message = context.getString(R.string.message_error_410_load);
            break;
        case 599:
            message = context.getString(R.string.message_network_error);
            break;
        default:
            
            break;
        }
        
        return message;
    }
      
    
    /**
     * Creates the dialog and fills it through updateLoadErrorDialog, so an existing dialog can be
     * refreshed the same way.
     */
    public static CoziAlertDialog getLoadErrorDialog(Context context, ResourceState.CoziDataType dataType, int statusCode) {

        CoziAlertDialog dialog = new CoziAlertDialog(context);
        updateLoadErrorDialog(dialog, context, dataType, statusCode);
        
        return dialog;
        
    }
    
    public static void updateLoadErrorDialog(CoziAlertDialog dialog, Context context, ResourceState.CoziDataType dataType, int statusCode) {
     
        String title = getLoadErrorTitle(context, dataType, statusCode);
        String message = getLoadErrorMessage(context, dataType, statusCode);
        dialog.setTitle(title);
        dialog.setMessage(message);
    }
     
    
    
    /**
     * Unlike the load wording, this names a single item. Types not listed, such as HOUSEHOLD, fall
     * back to the generic change word.
     */
    private static String getUpdateItemString(Context context, ResourceState.CoziDataType dataType) {
        String item = context.getString(R.string.change);
        switch (dataType)  {
        case CALENDAR_ITEM: 
            item = context.getString(R.string.appointment);
            break;
            
        case BIRTHDAY_ITEM: 
            // The birthday label is lowercased with the default locale so it reads naturally
            // inside a sentence.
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
     * 409 and 598 share the version-conflict template. 401 reuses the load template, and 599 asks
     * the user to connect.
     */
    private static String getUpdateErrorMessage(Context context, ResourceState.CoziDataType dataType, int statusCode) {
        String item = getUpdateItemString(context, dataType);
        String message = context.getString(R.string.message_bug); 
        
        switch (statusCode) {
        case 401:
            message = context.getString(R.string.message_error_401_load, item);
            break;
        case 409:
            message = context.getString(R.string.message_version_error, item );                
            break;
        case 410:
            message = context.getString(R.string.message_error_410_load);
            break;
        case 598:
            message = context.getString(R.string.message_version_error, item );                
            break;
        case 599:
           message = context.getString(R.string.message_connect_internet);
           break;
        default:
            break;
        }
        return message;
    }
        
    


    /**
     * Only the first error in the list is shown. A non-null list must hold at least one entry,
     * since get(0) is called. A null list leaves the default title and an empty message.
     */
    public static void updateUpdateErrorDialog(CoziAlertDialog dialog, 
            Context context, List<UpdateError> updateErrors) {
     
        String title = context.getString(R.string.message_update_error, 
                context.getString(R.string.changes));
        
        String message = "";
        
        if (updateErrors != null) {
            UpdateError ue = updateErrors.get(0);
            
            // Custom text is used only when both the title and the message were set, as
            // updateUpdateErrorMessaging does for a duplicate email.
            if (ue.getDialogMessage() != null && ue.getDialogTitle() != null) {
                message = ue.getDialogMessage();
                title = ue.getDialogTitle();
            } else {
                message = getUpdateErrorMessage(context, ue.getDataType(), ue.getStatusCode());
                // For 599 the title is swapped to the saved wording while the message asks the
                // user to connect.
                if (599 == ue.getStatusCode()) {
                    title = context.getString(R.string.message_update_saved);
                }
            }
        }
        
        dialog.setTitle(title);
        dialog.setMessage(message);
    }
  
  
   
    /**
     * With a null list the dialog is returned with no title or message set.
     */
    public static CoziAlertDialog getUpdateErrorDialog(Context context, List<UpdateError> updateErrors) {
        
        
        CoziAlertDialog dialog = new CoziAlertDialog(context);
        if (updateErrors != null) {
            updateUpdateErrorDialog(dialog, context, updateErrors);
        }
        return dialog;
        
    }
    
    
    
    /**
     * Acts only on status 409 and leaves other errors untouched. The error text is parsed as JSON,
     * and only when it has an "email" key does the UpdateError get a duplicate-email title and
     * message.
     */
    public static void updateUpdateErrorMessaging(Context context, UpdateError ue, Household household) {
        
        
        if (409 == ue.getStatusCode()) {
            //unpack the error from the errormsg
            
            try {
                JSONObject ob = new JSONObject(ue.getErrorMsg());
                if (ob.has("email")) {
                    
                    String email = ob.getString("email");
                    String name = "";
                    // The household must be non-null on this path. If several members match, the
                    // last one wins; if none match, an empty name goes into the message.
                    ArrayList<HouseholdMember> members = household.getMembers(true);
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
                // A body that is not valid JSON is only logged, leaving the UpdateError with no
                // custom text so the status-code message is used.
                LogUtils.d(context, "COZI", e.getMessage(), e);
            }
        }
        
        
    }
    
    
    /**
     * Records an analytics event, posts a success notification that opens the main activity when
     * tapped, and then clears the cache's pending-purchase flag.
     */
    public static void showSubscriptionSuccessNofication(Context context, TransactionCache cache, String productName) {
        
        // The tracker is started before the event is sent.
        AnalyticsUtils.startTracker(context);
        AnalyticsUtils.trackEvent(context, "Premium Subscribe Success Notification");
        
        CobrandProvider cp = CobrandProvider.getInstance(context);
        
        // look up the notification manager service
        String ns = Context.NOTIFICATION_SERVICE;
        
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

        int icon = context.getApplicationInfo().icon;
        
        CharSequence tickerText = cp.getNotificationTickerText(productName);
        
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
               
        // Auto-cancel removes the notification once the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        
        CharSequence contentTitle = cp.getProductNameShort(productName);
        CharSequence contentText = context.getString(R.string.notif_subscription_title);
        Intent notificationIntent = new Intent(context, CoziAndroid.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        // A fixed ID means a later success notification replaces the earlier one instead of
        // stacking.
        final int SUB_NOTIF_ID = 1;
        mNotificationManager.notify(SUB_NOTIF_ID, notification);
        
        //make sure to set the cache back to not pending
        cache.setIsPurchasePending(false);
        
    }
    
    
    /**
     * Returns a two-element array: index 0 is the title and index 1 is the message.
     */
    public static String[] getSubscriptionErrorMessaging(Context context, Subscription sub) {
        
        String[] vals = new String[2];
        
        // Response codes are checked only for this one provider. Any other provider, or a null
        // subscription, gets the default pair.
        if (sub != null && "tmobile".equals(sub.getProductProvider())) {
            
            String code = sub.getSubscriptionFailureResponseCode();
            
            // This code gets its own title as well as its own message.
            if ("40010".equals(code)) {
                
                vals[0] = context.getString(R.string.error_sub_purchase_title_no_user);
                vals[1] = context.getString(R.string.error_sub_purchase_msg_tmo_no_user);
                
            }  else if ("40020".equals(code)
                    || "40030".equals(code)
                    || "40040".equals(code)
                    || "40045".equals(code) 
                    || "40050".equals(code)) {
                
                // These five codes share the same message text.
                vals[0] = context.getString(R.string.error_sub_purchase_title);
                vals[1] = context.getString(R.string.error_sub_purchase_msg_tmo_no_funds);
              
            } else {
                vals[0] = context.getString(R.string.error_sub_purchase_title);
                vals[1] = context.getString(R.string.error_sub_purchase_msg_tmo_default);
            }                
        } else {        
            vals[0] = context.getString(R.string.error_sub_purchase_title);
            vals[1] = context.getString(R.string.error_sub_purchase_msg_default);
        }
        
        
        return vals;
                
    }

    /**
     * The message template takes the long product name first and the short name second.
     */
    public static CoziAlertDialog getSubscriptionPendingDialog(Context context, String productName) {
        CoziAlertDialog alert = new CoziAlertDialog(context, false);
        alert.setTitle(R.string.message_subscription_title);        
        CobrandProvider cp = CobrandProvider.getInstance(context);
        String prodNameShort = cp.getProductNameShort(productName);
        String prodNameLong = cp.getProductNameLong(productName);        
        String message = context.getString(R.string.message_subscription_processing, prodNameLong, prodNameShort);
        alert.setMessage(message);
        alert.setOkButtonText(R.string.button_ok);
        return alert;
    }
    
    
    
    
}
