/*
 * Debug screen that loads stored debugging overrides into its views when created and writes them
 * back to preferences when paused. setupViews shows the installed version code and the services
 * label, and wires the log-email and cache-clear buttons. It fills the override fields only when
 * LogUtils.logEnabled is true, and hides debug_options otherwise. onPause reads those same views
 * whether or not setupViews filled them. The spinner instead writes its choice at once on each
 * selection, and the email dialog from onCreateDialog sends the log entries and then clears them.
 */
package com.cyrazo.androidtmobile.activity;

import android.app.AlarmManager;
import android.app.Dialog;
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

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.cache.TransactionCache;
import com.cyrazo.androidtmobile.data.LogDataProvider;
import com.cyrazo.androidtmobile.notificationservice.CoziNotificationService;
import com.cyrazo.androidtmobile.util.AIMatchAdapter;
import com.cyrazo.androidtmobile.util.AdvertisingThread;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.PreferencesUtils;
import com.cyrazo.androidtmobile.util.StringUtils;
import com.cyrazo.androidtmobile.widget.CoziAlertDialog;

import java.util.UUID;

/**
 * An activity for debugging tools
 */
public class DebuggingTools extends CoziBaseActivity {

	/** Log tag identifier */
	private static String LOG_TAG = "DebuggingTools";

	/**
	 * Dialog id passed to doDialogShow by the log button and matched in onCreateDialog to build
	 * the email confirmation.
	 */
	private static final int DIALOG_EMAIL_LOG_FILE = 1;

	/**
	 * Spinner entry that means no custom update override; it is compared against the displayed row
	 * text, so the array entry must read exactly this string, and it is also the fallback when
	 * restoring the stored choice.
	 */
	private static final String DEBUG_UPDATE_OPTIONS_DEFAULT_OPTION = "normal";

	/**
	 * Parses the field as a long and returns 0 on any failure, since Throwable is caught: "" gives
	 * 0, "abc" gives 0, "90" gives 90. onPause relies on this, so a cleared override field is
	 * saved as 0.
	 */
	private long getLongFromEdit(int id) {
		EditText editText = (EditText)findViewById(id);
		long value = 0;
		try {
			value = Long.parseLong(editText.getText().toString());
		} catch (Throwable t) {
			// invalid input keeps 0
		}
		return value;
	}

	/**
	 * Blank or non-numeric text yields -1.
	 */
	private long getValueFromEdit(int editId) {
		// Unlike getLongFromEdit, the empty check runs before parsing, and the fallback is -1
		// instead of 0: "45" gives 45, "12x" gives -1. onPause passes these results straight to
		// the ad interval setters.
		EditText editText = (EditText)findViewById(editId);
		String editVal = editText.getText().toString();
		long val = -1;
		if (!StringUtils.isNullOrEmpty(editVal)) {
			try {
				val = Long.valueOf(editVal);
			} catch (NumberFormatException e) {
				// invalid input keeps -1
			}
		}
		return val;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Building the views here matters because onPause later looks up the same ids and would
		// fail if the layout were not set.
		setupViews();
	}

	@Override
	public void onPause() {
		super.onPause();

		EditText editText = (EditText)findViewById(R.id.cobrand_override);
		PreferencesUtils.putString(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_COBRAND_OVERRIDE_VALUE, editText.getText().toString());
		
		CheckBox checkBox = (CheckBox)findViewById(R.id.check_enable_live_logs);
		PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_ENABLE_LIVE_LOGS, checkBox.isChecked());

		// A trace id is generated only once: when live logs are checked and no id is stored yet.
		// Unchecking live logs later keeps the stored id, and the new id is also shown immediately
		// in the view.
		String traceId = PreferencesUtils.getString(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_TRACE_ID, null);
		if (checkBox.isChecked() && traceId == null) {
			String traceID = UUID.randomUUID().toString();
			TextView idTextView = (TextView)findViewById(R.id.cozi_trace_id);
			idTextView.setText(traceID);
			PreferencesUtils.putString(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_TRACE_ID, traceID);
		}
		CheckBox useCobrandOverrideCheck = (CheckBox)findViewById(R.id.check_use_cobrand_override);
		PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_USE_COBRAND_OVERRIDE, useCobrandOverrideCheck.isChecked());	

		// Each numeric override is stored separately from its "use" checkbox, so a value can be
		// kept while the override is switched off.
		PreferencesUtils.putLong(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_NOTIFICATION_SERVICE_VALUE, getLongFromEdit(R.id.notification_service_override));
		CheckBox useNotificationServiceCheck = (CheckBox)findViewById(R.id.check_use_notification_service_override);
		PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_USE_NOTIFICATION_SERVICE_VALUE, useNotificationServiceCheck.isChecked());	
		
		PreferencesUtils.putLong(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_APP_RATING_OVERRIDE_RUNS_VALUE, getLongFromEdit(R.id.prompt_runs_override));		
		CheckBox useAppRatingTimeCheck = (CheckBox)findViewById(R.id.check_use_prompt_time_override);
		PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_USE_APP_RATING_OVERRIDE, useAppRatingTimeCheck.isChecked());

		// Blank or non-numeric interval text reaches these setters as -1.
		AIMatchAdapter.setInterstitialInterval(this, getValueFromEdit(R.id.interstitalInterval));
		AdvertisingThread.setAdInterval(this, getValueFromEdit(R.id.adRotationInterval));
	}

	@Override
	public ResourceState.CoziDataType[] getDataTypes() {
		// Returns no data types, as this screen shows no cached data.
		return null;
	}
	
	@Override
	protected boolean useSponsorshipBar() {
		return true;
	}
	
	@Override
	public String getAdvertisingProductArea() {
		return "test";
	}

	/** setupViews() is a single function that sets up the views within the activity.
	 * Confirms the environment and adds click action listeners */
	private void setupViews() {				
		setContentView(R.layout.debugging_tools, R.layout.debugging_tools_content);

		TextView tv = (TextView)findViewById(R.id.version_code);
		int versionCode = 0;
		try {
			// Looks up the package by a fixed name; if that fails the error is logged and the
			// version shows as 0.
			PackageInfo info = getPackageManager().getPackageInfo("com.cyrazo.androidtmobile", 0);
			versionCode = info.versionCode;
		} catch (Exception ex) {
			LogUtils.e(this, LOG_TAG, "problem retrieving package info", ex);
		}
		
		// With versionCode 57 this gives the version label, a space, then "57", followed by "; "
		// and the services label and description.
		String version = getResources().getString(R.string.label_version) + ' ' + versionCode;
		String servicesHost = getResources().getString(R.string.label_services) + " " + getResources().getString(R.string.service_description);
		tv.setText(version + "; " + servicesHost);

		findViewById(R.id.log).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doDialogShow(DIALOG_EMAIL_LOG_FILE);
			}
		});

		findViewById(R.id.clear_cache).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Uses the application context so the cache singleton does not hold on to this
				// activity.
				TransactionCache.getInstance(getApplicationContext()).clearCache();
			}
		});

		CheckBox enableLiveLogsCheck = (CheckBox)findViewById(R.id.check_enable_live_logs);
		boolean check = PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_ENABLE_LIVE_LOGS, false);
		enableLiveLogsCheck.setChecked(check);

		TextView traceIdView = (TextView)findViewById(R.id.cozi_trace_id);
		// Defaults to empty, so the view stays blank until onPause generates an id for checked
		// live logs.
		String traceID = PreferencesUtils.getString(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_TRACE_ID, "");
		traceIdView.setText(traceID);

		// When logging is off, the whole debug options block is hidden and none of these fields
		// are filled from preferences.
		if (LogUtils.logEnabled(this)) {
			EditText cobrandOverrideEdit = (EditText)findViewById(R.id.cobrand_override);
			CheckBox cobrandOverrideCheck = (CheckBox)findViewById(R.id.check_use_cobrand_override);
			EditText adInterval = (EditText) findViewById(R.id.interstitalInterval);
			EditText adRotationInterval = (EditText) findViewById(R.id.adRotationInterval);
			final Spinner spinner = (Spinner) findViewById(R.id.debugUpdate);
			
			EditText reminderServiceEdit = (EditText)findViewById(R.id.notification_service_override);
			CheckBox reminderServiceCheck = (CheckBox)findViewById(R.id.check_use_notification_service_override);
			
			EditText appRatingRunsEdit = (EditText)findViewById(R.id.prompt_runs_override);
			CheckBox appRatingTimeCheck = (CheckBox)findViewById(R.id.check_use_prompt_time_override);

			// Defaults shown when nothing is stored: 30 runs for the rating prompt and
			// AlarmManager.INTERVAL_HOUR (3,600,000 ms) for the notification service.
			appRatingRunsEdit.setText(String.valueOf(PreferencesUtils.getLong(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_APP_RATING_OVERRIDE_RUNS_VALUE, 30)));
			appRatingTimeCheck.setChecked(PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_USE_APP_RATING_OVERRIDE, false));

			cobrandOverrideEdit.setText(PreferencesUtils.getString(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_COBRAND_OVERRIDE_VALUE, ""));
			cobrandOverrideCheck.setChecked(PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_USE_COBRAND_OVERRIDE, false));
			
			reminderServiceEdit.setText(String.valueOf(PreferencesUtils.getLong(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_NOTIFICATION_SERVICE_VALUE, AlarmManager.INTERVAL_HOUR)));
			reminderServiceCheck.setChecked(PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_USE_NOTIFICATION_SERVICE_VALUE, false));
			
			adInterval.setText("" + AIMatchAdapter.getInterstitialInterval(this));
			adRotationInterval.setText("" + AdvertisingThread.getAdInterval(this));

			// Custom Debug update options
			ArrayAdapter<CharSequence> adapter =
					ArrayAdapter.createFromResource(this,
							R.array.debug_update_options,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);

			// Restore previously selected custom debug update value
			SharedPreferences prefs = getSharedPreferences(
					PreferencesUtils.CoziPreferenceFile.DEBUG_UPDATE_MESSAGE.getFileName(),
					MODE_PRIVATE);
			// The spinner selection is restored only when a custom key was stored earlier, so the
			// adapter's first entry stays selected otherwise.
			if (prefs.contains(PreferencesUtils.CoziPreference.DEBUG_UPDATE_MESSAGE_DEVICE_KEY.getPreferenceKey())) {
				String apiKey = prefs.getString(
						PreferencesUtils.CoziPreference.DEBUG_UPDATE_MESSAGE_DEVICE_KEY.getPreferenceKey(),
						DEBUG_UPDATE_OPTIONS_DEFAULT_OPTION);
				spinner.setSelection(adapter.getPosition(apiKey));
			}
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The selected value is read from the row view's text, not from the adapter,
					// so a null view means nothing is written.
					if (view != null) {
						TextView v = (TextView)view;
						String s = v.getText().toString();
						// Picking "normal" empties the whole debug update preference file instead
						// of storing the word itself.
						if (DEBUG_UPDATE_OPTIONS_DEFAULT_OPTION.equals(s)) {
							// Clear out custom override if "normal" choice was selected.
							PreferencesUtils.clearPreferenceFile(
									DebuggingTools.this,
									PreferencesUtils.CoziPreferenceFile.DEBUG_UPDATE_MESSAGE);
						} else {
							// Any other choice is stored verbatim as the device key, which is what
							// the restore step above reads back.
							PreferencesUtils.putString(
									DebuggingTools.this,
									PreferencesUtils.CoziPreference.DEBUG_UPDATE_MESSAGE_DEVICE_KEY,
									s);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// noop
				}
			});
		} else {
			findViewById(R.id.debug_options).setVisibility(View.GONE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown ids fall through the switch and return null.
		Dialog d = null;
		CoziAlertDialog cad;

		switch (id) {
		case DIALOG_EMAIL_LOG_FILE:
			cad = new CoziAlertDialog(this, true);
			cad.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {

				@Override
				public void onButtonClick() {
					// Emailing runs before clearing, so the entries are sent before the log
					// provider deletes them.
					LogUtils.emailLogEntries(DebuggingTools.this);
					LogDataProvider.getInstance().clearLogEntries(DebuggingTools.this);
				}
			});
			cad.setTitle(R.string.menu_email_log);
			cad.setMessage(R.string.message_email_log_file);
			d = cad;
			break;
		}

		return d;
	}

	@Override
	public void dataUpdated() {
		// nothing to do
	}

	@Override
	public void checkForErrors() {
		// nothing to do
	}

	@Override
	protected void updateErrorDialogDismissed() {
		// nothing to do
	}
	
	@Override
	protected int[] getButtonsToCobrand() {
		// Only these two buttons are handed to the base activity for cobrand styling.
		int[] list = {R.id.log, R.id.clear_cache};
		return list;
	}

	@Override
	public boolean isEditActivity() {
		return false;
	}
	
	/**
	 * The public method taking a View is the signature Android requires for a layout onClick
	 * handler; this restarts the notification service timer on demand.
	 */
	public void buttonKickNotificationService(View v) {
		CoziNotificationService.initTimer(this);
	}
	
	/**
	 * Marks the month view and birthdays upsell flags, and their tip flags, as not shown, so those
	 * prompts can be triggered again.
	 */
	public void buttonClearTourFlags(View v) {
		PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.MONTH_VIEW_UPSELL_SHOWN, false);
		PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.BIRTHDAYS_UPSELL_SHOWN, false);
		
		PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_MONTH_VIEW_TIPS, false);
		PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_BIRTHDAYS_TIPS, false);
	}
	
	public void buttonLogPreferences(View v) {
		 // Writes every stored preference as one string to the debug log, for inspecting the
		 // override values saved above.
		 String s = PreferencesUtils.preferencesToString(this);
		 LogUtils.d(this, LOG_TAG, s);
	}

}
