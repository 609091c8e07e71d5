/*
 * Debug settings screen: setupViews fills its fields and checkboxes from stored preferences when
 * the activity is created, and onPause writes their current contents back, so values survive
 * leaving and returning. PreferencesUtils is the shared store between the two passes. The trace id
 * is created lazily in onPause the first time live logs are enabled. The cobrand, interval, rating
 * and update-message controls are filled and wired only when LogUtils.logEnabled is true;
 * otherwise their container is hidden. Buttons open a confirm dialog that emails and then clears
 * log entries, clear the transaction cache, restart the notification timer, reset flags or log all
 * preferences.
 */
package com.cyrazo.androidfree.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.cache.TransactionCache;
import com.cyrazo.androidfree.data.LogDataProvider;
import com.cyrazo.androidfree.notificationservice.CoziNotificationService;
import com.cyrazo.androidfree.util.AIMatchAdapter;
import com.cyrazo.androidfree.util.AdvertisingThread;
import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.PreferencesUtils;
import com.cyrazo.androidfree.util.PreferencesUtils.CoziPreference;
import com.cyrazo.androidfree.util.PreferencesUtils.CoziPreferenceFile;
import com.cyrazo.androidfree.util.StringUtils;
import com.cyrazo.androidfree.widget.CoziAlertDialog;

import java.util.UUID;

/**
 * Screen that edits debug preferences; it declares no data types and ignores data updates and
 * error checks.
 */
public class DebuggingTools extends CoziBaseActivity {

    /**
     * Tag passed to LogUtils for the package-info error and the preferences dump.
     */
    private static String LOG_TAG = "DebuggingTools";
    /**
     * Dialog id passed to doDialogShow by the log button and matched by the only case in
     * onCreateDialog.
     */
    private static final int DIALOG_EMAIL_LOG_FILE = 1;
    // Default option for the debug update drop down
    private static final String DEBUG_UPDATE_OPTIONS_DEFAULT_OPTION = "normal";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    /**
     * Returns 0 when the field is not a parseable long; for example "abc", "" or " 12" (parseLong
     * rejects spaces) all give 0, while "45" gives 45. Every Throwable is caught, so a bad entry
     * never stops onPause.
     */
    private long getLongFromEdit(int id) {
        EditText e = (EditText)findViewById(id);
        long n = 0;
        try {
            n = Long.parseLong(e.getText().toString());
        } catch (Throwable t) {
            // not a number, keep 0
        }
        return n;
    }

    /**
     * Unlike getLongFromEdit this yields -1, not 0, when the field is empty or not a number; for
     * example "" gives -1 and "500" gives 500. It is used for the two ad intervals.
     */
    private long getValueFromEdit(int editId) {
        EditText editRotation = (EditText)findViewById(editId);
        String editVal = editRotation.getText().toString();

        long val = -1;
        if (!StringUtils.isNullOrEmpty(editVal)) {
            try {
                val = Long.valueOf(editVal);
            } catch (NumberFormatException e) {
                // not a number, keep -1
            }
        }
        return val;
    }

    @Override
    public void onPause() {
        // The base pause work runs first; every value below is then read from the views and
        // persisted.
        super.onPause();

        // save cobrand override path text field
        EditText editText = (EditText) findViewById(R.id.cobrand_override);
        PreferencesUtils.putString(this, CoziPreference.DEBUGGING_TOOLS_COBRAND_OVERRIDE_VALUE, editText.getText().toString());

        // save whether to enable live logs
        CheckBox checkBox = (CheckBox) findViewById(R.id.check_enable_live_logs);
        PreferencesUtils.putBoolean(this, CoziPreference.DEBUGGING_TOOLS_ENABLE_LIVE_LOGS, checkBox.isChecked());

        // if live logging is being enabled, generate a trace id if one does not already exist
        String storedTraceId = PreferencesUtils.getString(this, CoziPreference.DEBUGGING_TOOLS_TRACE_ID, null);
        // An id is made only when the box is checked and none is stored yet, so unchecking keeps
        // the old id and re-enabling reuses it rather than creating a new one.
        if (checkBox.isChecked() && storedTraceId == null) {

            // if the trace id does not already exist, then generate one, display it, and store it
            String newTraceId = UUID.randomUUID().toString();
            TextView idTextView = (TextView) findViewById(R.id.cozi_trace_id);
            // Shown at once so the user sees the new id without reopening the screen; setupViews
            // reads it back from preferences the next time.
            idTextView.setText(newTraceId);
            PreferencesUtils.putString(this, CoziPreference.DEBUGGING_TOOLS_TRACE_ID, newTraceId);
        }

        // save whether to use the cobrand override
        CheckBox useCobrandOverrideCheck = (CheckBox) findViewById(R.id.check_use_cobrand_override);
        PreferencesUtils.putBoolean(this, CoziPreference.DEBUGGING_TOOLS_USE_COBRAND_OVERRIDE, useCobrandOverrideCheck.isChecked());

        // save debug value for the notification service interval
        PreferencesUtils.putLong(this, CoziPreference.DEBUGGING_TOOLS_NOTIFICATION_SERVICE_VALUE, getLongFromEdit(R.id.notification_service_override));

        // save whether to use the debug notification service interval
        CheckBox useNotificationServiceCheck = (CheckBox) findViewById(R.id.check_use_notification_service_override);
        PreferencesUtils.putBoolean(this, CoziPreference.DEBUGGING_TOOLS_USE_NOTIFICATION_SERVICE_VALUE, useNotificationServiceCheck.isChecked());

        // save the value for the runs portion of the prompt
        PreferencesUtils.putLong(this, CoziPreference.DEBUGGING_TOOLS_APP_RATING_OVERRIDE_RUNS_VALUE, getLongFromEdit(R.id.prompt_runs_override));

        // save whether to use debug values for the app rating prompt
        CheckBox usePromptTimeCheck = (CheckBox) findViewById(R.id.check_use_prompt_time_override);
        PreferencesUtils.putBoolean(this, CoziPreference.DEBUGGING_TOOLS_USE_APP_RATING_OVERRIDE, usePromptTimeCheck.isChecked());

        //save debug values for the interstitial interval
        AIMatchAdapter.setInterstitialInterval(this, getValueFromEdit(R.id.interstitalInterval));

        //save debug values for the AD rotation interval
        AdvertisingThread.setAdInterval(this, getValueFromEdit(R.id.adRotationInterval));
    }

    @Override
    protected boolean useSponsorshipBar() {
        return true;
    }

    @Override
    public String getAdvertisingProductArea() {
        return "test";
    }

    private void setupViews() {
        setContentView(R.layout.debugging_tools, R.layout.debugging_tools_content);

        TextView tv = (TextView)findViewById(R.id.version_code);
        int versionCode = 0;
        try {
            // On any failure the error is logged and versionCode stays 0, so the label then ends
            // with " 0".
            PackageInfo pinfo = getPackageManager().getPackageInfo("com.cyrazo.androidfree", 0);
            versionCode = pinfo.versionCode;
        } catch (Exception e) {
            LogUtils.e(this, LOG_TAG, "problem retrieving package info", e);
        }
        String version = getResources().getString(R.string.label_version) + ' ' + versionCode;

        String servicesHost = getResources().getString(R.string.label_services)
                + " " + getResources().getString(R.string.service_description);

        // Joined as the version label, a space and the code, then "; ", then the services label, a
        // space and the description.
        tv.setText(version + "; " + servicesHost);

        findViewById(R.id.log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handled by the DIALOG_EMAIL_LOG_FILE case in onCreateDialog.
                doDialogShow(DIALOG_EMAIL_LOG_FILE);
            }
        });

        findViewById(R.id.clear_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the application context for the shared TransactionCache instance.
                TransactionCache.getInstance(getApplicationContext()).clearCache();
            }
        });

        // reset the checkbox for enabling live logs
        CheckBox enableLiveLogsCheck = (CheckBox) findViewById(R.id.check_enable_live_logs);
        // Live-log checkbox and trace id are restored even when the debug options below stay
        // hidden.
        boolean check = PreferencesUtils.getBoolean(this, CoziPreference.DEBUGGING_TOOLS_ENABLE_LIVE_LOGS, false);
        enableLiveLogsCheck.setChecked(check);

        // reset the text in the trace ID
        TextView traceIdView = (TextView) findViewById(R.id.cozi_trace_id);
        // Empty default so the view is blank until onPause first generates an id.
        String traceId = PreferencesUtils.getString(this, CoziPreference.DEBUGGING_TOOLS_TRACE_ID, "");
        traceIdView.setText(traceId);

        // reset the cobrand override values if debugging is enabled, otherwise hide the debugging options
        if (LogUtils.logEnabled(this)) {

            EditText cobrandOverrideEdit = (EditText) findViewById(R.id.cobrand_override);
            CheckBox cobrandOverrideCheck = (CheckBox) findViewById(R.id.check_use_cobrand_override);
            EditText adInterval = (EditText) findViewById(R.id.interstitalInterval);
            EditText adRotationInterval = (EditText) findViewById(R.id.adRotationInterval);
            Spinner spinner = (Spinner) findViewById(R.id.debugUpdate);
            EditText reminderServiceEdit = (EditText) findViewById(R.id.notification_service_override);
            CheckBox reminderServiceCheck = (CheckBox) findViewById(R.id.check_use_notification_service_override);
            EditText appRatingRunsEdit = (EditText) findViewById(R.id.prompt_runs_override);
            CheckBox appRatingTimeCheck = (CheckBox) findViewById(R.id.check_use_prompt_time_override);

            // 30 is shown when no value was ever saved; onPause writes whatever is in the field
            // back to the same key.
            appRatingRunsEdit.setText(String.valueOf(PreferencesUtils.getLong(this, CoziPreference.DEBUGGING_TOOLS_APP_RATING_OVERRIDE_RUNS_VALUE, 30)));
            appRatingTimeCheck.setChecked(PreferencesUtils.getBoolean(this, CoziPreference.DEBUGGING_TOOLS_USE_APP_RATING_OVERRIDE, false));

            cobrandOverrideEdit
                    .setText(PreferencesUtils.getString(this, CoziPreference.DEBUGGING_TOOLS_COBRAND_OVERRIDE_VALUE, ""));
            cobrandOverrideCheck
                    .setChecked(PreferencesUtils.getBoolean(this, CoziPreference.DEBUGGING_TOOLS_USE_COBRAND_OVERRIDE, false));

            // 3600000 is the default shown when nothing was saved; the checkbox below decides
            // whether the value is used.
            reminderServiceEdit.setText(String.valueOf(PreferencesUtils.getLong(this, CoziPreference.DEBUGGING_TOOLS_NOTIFICATION_SERVICE_VALUE, 3600000)));
            reminderServiceCheck.setChecked(PreferencesUtils.getBoolean(this, CoziPreference.DEBUGGING_TOOLS_USE_NOTIFICATION_SERVICE_VALUE, false));

            adInterval.setText("" + AIMatchAdapter.getInterstitialInterval(this));
            adRotationInterval.setText("" + AdvertisingThread.getAdInterval(this));

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    this, R.array.debug_update_options, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            // The update-message choice lives in its own preference file, opened directly so its
            // key can be checked with contains.
            SharedPreferences prefs = getSharedPreferences(CoziPreferenceFile.DEBUG_UPDATE_MESSAGE.getFileName(), Context.MODE_PRIVATE);
            // Without a stored key the spinner is left at its initial item; otherwise the item
            // whose text equals the stored string is selected.
            if (prefs.contains(CoziPreference.DEBUG_UPDATE_MESSAGE_DEVICE_KEY.getPreferenceKey())) {
                String apiKey = prefs.getString(CoziPreference.DEBUG_UPDATE_MESSAGE_DEVICE_KEY.getPreferenceKey(), DEBUG_UPDATE_OPTIONS_DEFAULT_OPTION);
                spinner.setSelection(adapter.getPosition(apiKey));
            }

            spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> av, View v, int index, long id) {
                    // The item view can be null, so nothing is saved in that case; otherwise its
                    // text, not the index, is what gets stored.
                    if (v != null) {
                        TextView textView = (TextView)v;
                        String s = textView.getText().toString();

                        if (DEBUG_UPDATE_OPTIONS_DEFAULT_OPTION.equals(s)) {
                            // Removing the file drops the key, so the next setup skips
                            // setSelection.
                            PreferencesUtils.clearPreferenceFile(DebuggingTools.this, CoziPreferenceFile.DEBUG_UPDATE_MESSAGE);
                        } else {
                            PreferencesUtils.putString(DebuggingTools.this, CoziPreference.DEBUG_UPDATE_MESSAGE_DEVICE_KEY, s);
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

        } else {
            // Views stay in the layout with GONE, so findViewById in onPause still finds them.
            findViewById(R.id.debug_options).setVisibility(View.GONE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        CoziAlertDialog d;

        switch (id) {
        case DIALOG_EMAIL_LOG_FILE:
            d = new CoziAlertDialog(this, true);
            d.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                @Override
                public void onButtonClick() {
                    // Log entries are emailed first, and the clear call follows it in the same OK
                    // handler.
                    LogUtils.emailLogEntries(DebuggingTools.this);
                    LogDataProvider.getInstance().clearLogEntries(DebuggingTools.this);
                }
            });
            d.setTitle(R.string.menu_email_log);
            d.setMessage(R.string.message_email_log_file);
            break;
        default:
            // Any other id yields no dialog.
            d = null;
        }
        return d;
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        return null;
    }

    @Override
    public void dataUpdated() {
        // ignored
    }

    @Override
    public void checkForErrors() {
        // ignored
    }

    @Override
    protected void updateErrorDialogDismissed() {
       // ignored
    }

    @Override
    protected int[] getButtonsToCobrand() {
        // The two buttons wired with click listeners in setupViews.
        return new int[] { R.id.log, R.id.clear_cache };
    }

    @Override
    public boolean isEditActivity() {
        return false;
    }

    public void buttonKickNotificationService(View v) {
        // Restarts the notification service timer on demand.
        CoziNotificationService.initTimer(this);
    }

    public void buttonClearTourFlags(View v) {
        // Sets four upsell and tip flags back to false.
        PreferencesUtils.putBoolean(this, CoziPreference.MONTH_VIEW_UPSELL_SHOWN, false);
        PreferencesUtils.putBoolean(this, CoziPreference.BIRTHDAYS_UPSELL_SHOWN, false);
        PreferencesUtils.putBoolean(this, CoziPreference.COZI_GOLD_SHOWN_MONTH_VIEW_TIPS, false);
        PreferencesUtils.putBoolean(this, CoziPreference.COZI_GOLD_SHOWN_BIRTHDAYS_TIPS, false);
    }

    public void buttonLogPreferences(View v) {
        // Writes every stored preference as one debug-level log line.
        LogUtils.d(this, LOG_TAG, PreferencesUtils.preferencesToString(this));
    }
}
