/*
 * Turns a ClientStatus status string into update-messaging decisions: whether home-page or in-area
 * messaging shows, which in-area string resource to use, whether a dialog appears, and how that
 * dialog is built. The recognized statuses are "update", "importantUpdate", "criticalUpdate",
 * "clientDeprecated" and "unsupported". A null or unrecognized status yields false, zero or
 * default values. showDialogMessaaging also writes state: for deprecated and important statuses it
 * stores the current time in SharedPreferences and allows that dialog only once per interval.
 * getUpdateDialog chooses buttons and icon by status, then fills title and message from the status
 * or from string-resource fallbacks.
 */
package com.cyrazo.androidsony.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.model.ClientStatus;
import com.cyrazo.androidsony.widget.CoziAlertDialog;

public class ClientUpdateUtils {

    /**
     * Preference key holding the time the throttled dialog was last allowed, stored in preferences
     * named after the ClientStatus class.
     */
    private static String KEY_LAST_DIALOG = "lastDialog";

    private ClientUpdateUtils(){

    }

    /**
     * The result is compared with a millisecond difference, so these resource values act as
     * milliseconds; the debug value is used when LogUtils reports a debuggable package.
     */
    private static long getInterval(Context c) {
        return  LogUtils.logEnabled(c) ?
                (long)c.getResources().getInteger(R.integer.update_dialog_interval_debug) :
                (long)c.getResources().getInteger(R.integer.update_dialog_interval);
    }

    public static boolean showHomePageMessaging(ClientStatus status) {
        return (status != null &&
                ("update".equals(status.getStatus())
                        || "importantUpdate".equals(status.getStatus())
                        || "criticalUpdate".equals(status.getStatus())
                        || "clientDeprecated".equals(status.getStatus())));
    }

    public static boolean showInAreaMesssaging(ClientStatus status) {
        return (status != null && ("importantUpdate".equals(status.getStatus())
                || "criticalUpdate".equals(status.getStatus())
                || "clientDeprecated".equals(status.getStatus())));
    }

    /**
     * Returns 0 when no in-area message applies: null status, "update", "unsupported" or anything
     * unrecognized. Callers should check showInAreaMesssaging first.
     */
    public static int getInAreaMessaging(ClientStatus status) {
        int msg = 0;
        if(status != null) {
            if("importantUpdate".equals(status.getStatus())) {
                msg = R.string.message_update_in_area_1;
            } else if("criticalUpdate".equals(status.getStatus())) {
                msg = R.string.message_update_in_area_2;
            }  else if ("clientDeprecated".equals(status.getStatus())) {
                msg = R.string.message_update_in_area_2;
            }
        }
        return msg;
    }

    /**
     * "unsupported" and "criticalUpdate" return true on every call with no throttling. "update"
     * never returns true here.
     */
    public static boolean showDialogMessaaging(Context c, ClientStatus status) {
        if(status != null) {
            if ( "clientDeprecated".equals(status.getStatus()) || "importantUpdate".equals(status.getStatus()) ) {
                // allow only once per configured interval
                SharedPreferences sp = c.getSharedPreferences(ClientStatus.class.getName(), Context.MODE_PRIVATE);
                // The 0 default means the first check passes once the clock exceeds the interval.
                // Example: with an interval of 86400000 and lastTime of 1000, a check at 50000
                // gives 49000, which is not greater, so it returns false and writes nothing.
                long lastTime = sp.getLong(KEY_LAST_DIALOG, 0);
                long currentTime = System.currentTimeMillis();

                if ((currentTime - lastTime) > getInterval(c)) {
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putLong(KEY_LAST_DIALOG, currentTime);
                    // The timestamp is written only when the dialog is allowed, so suppressed
                    // calls do not push the window forward; commit saves it synchronously before
                    // returning true.
                    edit.commit();
                    return true;
                }

            } else if("unsupported".equals(status.getStatus()) ||
                    "criticalUpdate".equals(status.getStatus())) {
                return true;
            }
        }
        return false;
    }

    /**
     * With a null or unrecognized status, the dialog keeps the defaults: a cancel button, an icon,
     * and "update now" and "update later" texts.
     */
    public static CoziAlertDialog getUpdateDialog(Context context, ClientStatus status) {

        boolean hasCancelButton = true;
        boolean hasIcon = true;
        int okButtonText = R.string.button_update_now;
        int cancelButtonText = R.string.button_update_later;

        if (status != null) {
            if("update".equals(status.getStatus()) ||
                    "importantUpdate".equals(status.getStatus())) {
                // update, default values
                // show cancel button
                // show icon
                // OK button -> update now!
                // cancel button -> update later
            } else if("criticalUpdate".equals(status.getStatus())) {
                // For a critical update the dialog has only the OK button, so it offers no way to
                // postpone.
                hasCancelButton = false;
                hasIcon = false;
            } else if ("clientDeprecated".equals(status.getStatus())) {
                cancelButtonText = R.string.button_install_later;
                okButtonText = R.string.button_install_now;
            } else if("unsupported".equals(status.getStatus())) {
                hasCancelButton = false;
                hasIcon = false;
                okButtonText = R.string.button_ok;
            }
        }


        CoziAlertDialog d = new CoziAlertDialog(context, hasCancelButton, hasIcon);
        d.setTitle(getDialogTitle(context, status));
        d.setMessage(getDialogMessage(context, status));
        // Cancel text is set only when the dialog was built with a cancel button.
        if(hasCancelButton) {
            d.setCancelButtonText(cancelButtonText);
        }
        d.setOkButtonText(okButtonText);

        return d;
    }

    /**
     * A title supplied by the status takes precedence over resources. For "update" with no
     * supplied title, and for a null status, the result is null.
     */
    private static String getDialogTitle(Context context, ClientStatus status) {
        String title = null;
        if (status != null) {
            title = status.getUpdateTitle();
            if (title == null && !"update".equals(status.getStatus())) {
                if ("importantUpdate".equals(status.getStatus())) {
                    title = context.getString(R.string.message_update_important);
                } else if ("criticalUpdate".equals(status.getStatus())) {
                    title = context.getString(R.string.message_update_critical);
                } else if ("clientDeprecated".equals(status.getStatus())) {
                    title = context.getString(R.string.message_update_deprecated);
                } else if("unsupported".equals(status.getStatus())) {
                    title = context.getString(R.string.message_unsupported_title);
                }
            }
        }
        return title;
    }
    /**
     * Mirrors getDialogTitle: the status's own message first, then a per-status resource, and null
     * for "update" or a null status.
     */
    private static String getDialogMessage(Context context, ClientStatus status) {
        String msg = null;
        if (status != null) {
            msg = status.getUpdateMessage();
            if (msg == null && !"update".equals(status.getStatus())) {
                if ("importantUpdate".equals(status.getStatus())) {
                    msg = context.getString(R.string.message_update_important_msg);
                } else if ("criticalUpdate".equals(status.getStatus())) {
                    msg = context.getString(R.string.message_update_critical_msg);
                } else if ("clientDeprecated".equals(status.getStatus())) {
                    msg = context.getString(R.string.message_update_deprecated_msg);
                } else if("unsupported".equals(status.getStatus())) {
                    msg = context.getString(R.string.message_unsupported);
                }
            }
        }
        return msg;
    }
}
