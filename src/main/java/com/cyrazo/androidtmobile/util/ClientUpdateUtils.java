/*
 * Turns a ClientStatus status string into UI decisions: whether update messaging appears on the
 * home page or in the area, which string resource the in-area text uses, whether an update dialog
 * should show now, and how that dialog looks. Only "importantUpdate" and "clientDeprecated"
 * dialogs are throttled. They share one timestamp stored in SharedPreferences under the
 * ClientStatus class name. The allowed gap comes from a debug or release integer resource, picked
 * by LogUtils.logEnabled. getUpdateDialog takes the title and message text from the status first
 * and falls back to per-status string resources. A null status yields false, 0 or null throughout.
 */
package com.cyrazo.androidtmobile.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.model.ClientStatus;
import com.cyrazo.androidtmobile.widget.CoziAlertDialog;

public class ClientUpdateUtils {
    
    /**
     * Preference key for the millisecond time the last throttled dialog was allowed; read and
     * written only by showDialogMessaaging.
     */
    private static String KEY_LAST_DIALOG = "lastDialog";
    
    private ClientUpdateUtils() {}
    
    // how often to display the dialog
    private static long getInterval(Context context) {
        // The value returned here is compared with a difference of System.currentTimeMillis
        // values, so both resources are read as milliseconds.
        if (LogUtils.logEnabled(context)) {
            // debuggable build
            return context.getResources().getInteger(R.integer.update_dialog_interval_debug);
        } else {
            return context.getResources().getInteger(R.integer.update_dialog_interval);
        }
    }
    
    // client update messaging should show in the home page area?
    public static boolean showHomePageMessaging(ClientStatus status) {
        // Plain "update" shows on the home page but not in the area, which is the only difference
        // from showInAreaMesssaging; "unsupported" appears in neither.
        return status != null && ("update".equals(status.getStatus()) || //$NON-NLS-1$
                                  "importantUpdate".equals(status.getStatus()) || //$NON-NLS-1$
                                  "criticalUpdate".equals(status.getStatus()) || //$NON-NLS-1$
                                  "clientDeprecated".equals(status.getStatus())); //$NON-NLS-1$
    }
    
    // client update messaging should show in the area?
    public static boolean showInAreaMesssaging(ClientStatus status) {
        return status != null && ("importantUpdate".equals(status.getStatus()) || //$NON-NLS-1$
                                  "criticalUpdate".equals(status.getStatus()) || //$NON-NLS-1$
                                  "clientDeprecated".equals(status.getStatus())); //$NON-NLS-1$
    }
    
    // client update messaging resource id for in the area
    public static int getInAreaMessaging(ClientStatus status) {
        // Stays 0 for a null status and for statuses with no in-area text, such as "update" or
        // "unsupported", so 0 means no message.
        int result = 0;
        if(status != null)  {
            if("importantUpdate".equals(status.getStatus())) { //$NON-NLS-1$
                result = R.string.message_update_in_area_1;
            } else if("criticalUpdate".equals(status.getStatus())) { //$NON-NLS-1$
                result = R.string.message_update_in_area_2;
            } else if("clientDeprecated".equals(status.getStatus())) { //$NON-NLS-1$
                // Deprecated uses the same message as Critical
                result = R.string.message_update_in_area_2;
            }
        }
        return result;
    }
    
    // importantUpdate and clientDeprecated are shown at most once per update dialog interval,
    // unsupported and criticalUpdate are always shown, anything else never
    public static boolean showDialogMessaaging(Context context, ClientStatus status) {
        // Starts true so that the empty "unsupported"/"criticalUpdate" branch returns true without
        // setting anything.
        boolean result = true;
        if(status != null)  {
            if("clientDeprecated".equals(status.getStatus()) || //$NON-NLS-1$
                    "importantUpdate".equals(status.getStatus())){ //$NON-NLS-1$
                // Both throttled statuses read and write the same key, so a deprecated dialog also
                // suppresses an important-update dialog within the interval, and the reverse.
                SharedPreferences sp = context.getSharedPreferences(ClientStatus.class.getName(), Context.MODE_PRIVATE);
                // The default of 0 lets the first call pass. Example: interval 86400000 and last
                // time T. A call at T+3600000 gives 3600000, which is not greater, so it returns
                // false. A call at T+90000000 passes and stores the new time.
                long lastTime = sp.getLong(KEY_LAST_DIALOG, 0);
                long currentTime = System.currentTimeMillis();
                if(currentTime - lastTime > getInterval(context)) {
                    SharedPreferences.Editor edit = sp.edit();
                    // The time is recorded when this check passes, not when a dialog is displayed,
                    // so a second call inside the interval returns false even if no dialog was
                    // shown.
                    edit.putLong(KEY_LAST_DIALOG, currentTime);
                    // commit writes synchronously, so the next call in the same process already
                    // sees the new time.
                    edit.commit();
                } else {
                    result = false;
                }
            } else if("unsupported".equals(status.getStatus()) || //$NON-NLS-1$
                    "criticalUpdate".equals(status.getStatus())) {  //$NON-NLS-1$
                // no throttling for these
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    public static CoziAlertDialog getUpdateDialog(Context context, ClientStatus status) {
        // These defaults stay in place for null, "update", "importantUpdate" and any unrecognised
        // status: a cancel button, a hidden icon, and "update later" / "update now" labels.
        boolean showCancel = true;
        boolean hideIcon = true;
        int cancelButtonText = R.string.button_update_later;
        int okButtonText = R.string.button_update_now;
        
        if (status != null && !"update".equals(status.getStatus()) &&  //$NON-NLS-1$
                !"importantUpdate".equals(status.getStatus())) {  //$NON-NLS-1$
            if ("criticalUpdate".equals(status.getStatus())) {  //$NON-NLS-1$
                // Critical updates drop the cancel button, leaving only the OK action, and show
                // the icon.
                showCancel = false;
                hideIcon = false;
            } else if ("clientDeprecated".equals(status.getStatus())) {  //$NON-NLS-1$
                cancelButtonText = R.string.button_install_later;
                okButtonText = R.string.button_install_now;
            } else if ("unsupported".equals(status.getStatus())) {  //$NON-NLS-1$
                // Unsupported clients get a single generic OK button instead of an update action.
                showCancel = false;
                hideIcon = false;
                okButtonText = R.string.button_ok;
            }
        }
        CoziAlertDialog d = new CoziAlertDialog(context, showCancel, hideIcon);
        d.setTitle(getDialogTitle(context, status));
        d.setMessage(getDialogMessage(context, status));
        // The cancel label is set only when the dialog was built with a cancel button.
        if (showCancel) {
            d.setCancelButtonText(cancelButtonText);
        }
        d.setOkButtonText(okButtonText);
        return d;
    }
    
    /**
     * A title from the status always wins. Fallback resources exist only for four statuses, so
     * "update", unknown statuses and a null status with no server title give null.
     */
    private static String getDialogTitle(Context context, ClientStatus status) {
        String result = null;
        if(status != null)  {
            result =  status.getUpdateTitle();
            if (result == null && !"update".equals(status.getStatus())) {  //$NON-NLS-1$ 
                if ("importantUpdate".equals(status.getStatus())) {  //$NON-NLS-1$
                    result = context.getString(R.string.message_update_important);
                } else if ("criticalUpdate".equals(status.getStatus())) {  //$NON-NLS-1$
                    result = context.getString(R.string.message_update_critical);
                } else if ("clientDeprecated".equals(status.getStatus())) {  //$NON-NLS-1$
                    result = context.getString(R.string.message_update_deprecated);
                } else if ("unsupported".equals(status.getStatus())) {  //$NON-NLS-1$
                    result = context.getString(R.string.message_unsupported_title);
                }
            }
        } 
        return result;
    }
    
    /**
     * Resolved the same way as getDialogTitle, taking the status's own message first and otherwise
     * a per-status resource or null.
     */
    private static String getDialogMessage(Context context, ClientStatus status) {
        String result = null;
        if(status != null)  {
            result = status.getUpdateMessage();
            if (result == null && !"update".equals(status.getStatus())) {  //$NON-NLS-1$
                if ("importantUpdate".equals(status.getStatus())) {  //$NON-NLS-1$
                    result = context.getString(R.string.message_update_important_msg);
                } else if ("criticalUpdate".equals(status.getStatus())) {  //$NON-NLS-1$
                    result = context.getString(R.string.message_update_critical_msg);
                } else if ("clientDeprecated".equals(status.getStatus())) {  //$NON-NLS-1$
                    result = context.getString(R.string.message_update_deprecated_msg);
                } else if ("unsupported".equals(status.getStatus())) {  //$NON-NLS-1$
                    result = context.getString(R.string.message_unsupported);
                }
            }
        }
        return result;
    }
}
