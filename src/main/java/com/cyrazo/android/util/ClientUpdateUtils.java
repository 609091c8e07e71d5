/*
 * Decides how the app tells the user about a client update, based on the status string of a
 * ClientStatus: "update", "importantUpdate", "criticalUpdate", "clientDeprecated" or
 * "unsupported". The show* methods answer whether home-page, in-area or dialog messaging applies.
 * getInAreaMessaging picks the in-area string resource. getUpdateDialog builds the dialog, whose
 * title and message come from the status's own text, with per-status string resources as
 * fallbacks. Dialog throttling for the important and deprecated statuses is stored in a private
 * SharedPreferences file named after ClientStatus, which holds the time the dialog was last
 * allowed.
 */
package com.cyrazo.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrazo.android.R;
import com.cyrazo.android.model.ClientStatus;
import com.cyrazo.android.widget.CoziAlertDialog;

public class ClientUpdateUtils {
    /**
     * Preference key for the wall-clock time, in milliseconds, at which showDialogMessaaging last
     * returned true for a throttled status.
     */
    private static String KEY_LAST_DIALOG = "lastDialog";

    private ClientUpdateUtils() {
    }

    /**
     * Returns the interval, in milliseconds, that the client should wait before showing an instance of the dialog
     */
    private static long getInterval(Context c) {
        // Debuggable builds (logEnabled caches the package's debuggable flag) use the short interval.
        if (LogUtils.logEnabled(c)) {
            return c.getResources().getInteger(R.integer.update_dialog_interval_debug);
        }
        else {
            return c.getResources().getInteger(R.integer.update_dialog_interval);
        }
    }

    /**
     * True for every known update status except "unsupported"; a null status or any unrecognised
     * string gives false.
     */
    public static boolean showHomePageMessaging(ClientStatus clientStatus) {
        return clientStatus != null &&
                ("update".equals(clientStatus.getStatus()) ||
                        "importantUpdate".equals(clientStatus.getStatus()) ||
                        "criticalUpdate".equals(clientStatus.getStatus()) ||
                        "clientDeprecated".equals(clientStatus.getStatus()));
    }

    /**
     * Same as showHomePageMessaging without the plain "update" status, so only statuses that
     * getInAreaMessaging maps to a message pass.
     */
    public static boolean showInAreaMesssaging(ClientStatus clientStatus) {
        return clientStatus != null &&
                ("importantUpdate".equals(clientStatus.getStatus()) ||
                        "criticalUpdate".equals(clientStatus.getStatus()) ||
                        "clientDeprecated".equals(clientStatus.getStatus()));
    }

    /**
     * Returns a string resource id, or 0 when no in-area message applies (null or any other
     * status), so callers must check for 0 before resolving it. The critical and deprecated
     * statuses share the second message.
     */
    public static int getInAreaMessaging(ClientStatus clientStatus) {
        int message = 0;
        if (clientStatus != null) {
            if ("importantUpdate".equals(clientStatus.getStatus())) {
                message = R.string.message_update_in_area_1;
            }
            else if ("criticalUpdate".equals(clientStatus.getStatus())) {
                message = R.string.message_update_in_area_2;
            }
            else if ("clientDeprecated".equals(clientStatus.getStatus())) {
                message = R.string.message_update_in_area_2;
            }
        }
        return message;
    }

    /**
     * Besides answering, this call uses up the throttle: for the important and deprecated
     * statuses, a true result stores now as the last-shown time, so callers should only ask when
     * they will actually show the dialog. Critical and unsupported are never throttled; plain
     * "update", other statuses and null give false.
     */
    public static boolean showDialogMessaaging(Context c, ClientStatus clientStatus) {
        boolean showUpdate = false;
        if (clientStatus == null) {
            showUpdate = false;
        }
        else {
            if ("clientDeprecated".equals(clientStatus.getStatus()) ||
                    "importantUpdate".equals(clientStatus.getStatus())) {
                SharedPreferences prefs = c.getSharedPreferences(ClientStatus.class.getName(), Context.MODE_PRIVATE);
                // With no stored time, the default 0 makes diff equal to the current epoch time,
                // so the first check always passes.
                long lastDialogDate = prefs.getLong(KEY_LAST_DIALOG, 0);
                long now = System.currentTimeMillis();
                long diff = now - lastDialogDate;
                // Example: with an interval of 86,400,000 ms, a dialog shown 3 hours earlier gives
                // a diff of 10,800,000, which is not greater, so false is returned and nothing is
                // written.
                if (diff > getInterval(c)) {
                    showUpdate = true;
                    // show only once per interval and record the new lastDialogDate
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong(KEY_LAST_DIALOG, now);
                    // commit writes synchronously, so the new time is on disk before this method
                    // returns and an immediate repeat call sees it.
                    editor.commit();
                }
                else {
                    showUpdate = false;
                }
            }
            else if ("criticalUpdate".equals(clientStatus.getStatus()) ||
                    "unsupported".equals(clientStatus.getStatus())) {
                //show dialog
                showUpdate = true;
            }
        }
        return showUpdate;
    }

    /**
     * Starts from the defaults for an optional update: a cancel button, an icon and update
     * now/later labels. A null or unrecognised status keeps these. Critical and unsupported
     * dialogs drop both the cancel button and the icon, so they can only be confirmed.
     */
    public static CoziAlertDialog getUpdateDialog(Context c, ClientStatus clientStatus) {
        int okButton = R.string.button_update_now;
        boolean showCancel = true;
        boolean showIcon = true;
        int cancelButton = R.string.button_update_later;

        if (clientStatus == null || "update".equals(clientStatus.getStatus()) || "importantUpdate".equals(clientStatus.getStatus())) {
            //show dialog
            showCancel = true;
            showIcon = true;
            okButton = R.string.button_update_now;
            cancelButton = R.string.button_update_later;
        }
        else if ("criticalUpdate".equals(clientStatus.getStatus())) {
            //show a dialog without a cancel button. must be okay'd
            showCancel = false;
            showIcon = false;
            okButton = R.string.button_update_now;
            // The -1 is never applied, because the cancel text is only set when showCancel is
            // true.
            cancelButton = -1;
        }
        else if ("clientDeprecated".equals(clientStatus.getStatus())) {
            //offer to install the new version
            showCancel = true;
            showIcon = true;
            okButton = R.string.button_install_now;
            cancelButton = R.string.button_install_later;
        }
        else if ("unsupported".equals(clientStatus.getStatus())) {
            showCancel = false;
            showIcon = false;
            okButton = R.string.button_ok;
            cancelButton = -1;
        }

        // The title and message may be null for a null or plain "update" status that has no server
        // text.
        CoziAlertDialog dialog = new CoziAlertDialog(c, showCancel, showIcon);
        dialog.setTitle(getDialogTitle(c, clientStatus));
        dialog.setMessage(getDialogMessage(c, clientStatus));
        if (showCancel) {
            dialog.setCancelButtonText(cancelButton);
        }
        dialog.setOkButtonText(okButton);
        return dialog;
    }

    /**
     * Prefers the title sent with the status; only when that is null does it fall back to a
     * per-status string, with none for "update" or unknown statuses.
     */
    private static String getDialogTitle(Context c, ClientStatus clientStatus) {
        String title = null;
        if (clientStatus != null) {
            title = clientStatus.getUpdateTitle();
            if (title == null) {
                if ("update".equals(clientStatus.getStatus())) {
                    //use default title
                }
                else if ("importantUpdate".equals(clientStatus.getStatus())) {
                    title = c.getString(R.string.message_update_important);
                }
                else if ("criticalUpdate".equals(clientStatus.getStatus())) {
                    title = c.getString(R.string.message_update_critical);
                }
                else if ("clientDeprecated".equals(clientStatus.getStatus())) {
                    title = c.getString(R.string.message_update_deprecated);
                }
                else if ("unsupported".equals(clientStatus.getStatus())) {
                    title = c.getString(R.string.message_unsupported_title);
                }
            }
        }
        return title;
    }

    /**
     * Mirrors getDialogTitle for the body text: the server message first, then a per-status
     * resource, otherwise null.
     */
    private static String getDialogMessage(Context c, ClientStatus clientStatus) {
        String msg = null;
        if (clientStatus != null) {
            msg = clientStatus.getUpdateMessage();
            if (msg == null) {
                if ("update".equals(clientStatus.getStatus())) {
                    //use default msg
                }
                else if ("importantUpdate".equals(clientStatus.getStatus())) {
                    msg = c.getString(R.string.message_update_important_msg);
                }
                else if ("criticalUpdate".equals(clientStatus.getStatus())) {
                    msg = c.getString(R.string.message_update_critical_msg);
                }
                else if ("clientDeprecated".equals(clientStatus.getStatus())) {
                    msg = c.getString(R.string.message_update_deprecated_msg);
                }
                else if ("unsupported".equals(clientStatus.getStatus())) {
                    msg = c.getString(R.string.message_unsupported);
                }
            }
        }
        return msg;
    }
}
