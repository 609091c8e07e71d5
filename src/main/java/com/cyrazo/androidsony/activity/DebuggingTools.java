/*
 * Settings screen for debugging: on create it loads the layout, shows the app version code and
 * service label, and copies saved override values from preferences into its fields, checkboxes and
 * spinner. When logging is off, the override controls stay hidden. onPause writes those controls
 * back to preferences, so each visit starts from what the last one left. The debug-update spinner
 * instead writes or clears its preference file as soon as a choice is made. The buttons email the
 * log through a dialog built in onCreateDialog, clear the transaction cache, restart the
 * notification timer, reset tour flags and dump preferences to the log.
 */
package com.cyrazo.androidsony.activity;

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

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.cache.TransactionCache;
import com.cyrazo.androidsony.data.LogDataProvider;
import com.cyrazo.androidsony.notificationservice.CoziNotificationService;
import com.cyrazo.androidsony.util.AIMatchAdapter;
import com.cyrazo.androidsony.util.AdvertisingThread;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.PreferencesUtils;
import com.cyrazo.androidsony.util.StringUtils;
import com.cyrazo.androidsony.widget.CoziAlertDialog;

import java.util.UUID;

/**
 * Debugging tools activity.
 */
public class DebuggingTools extends CoziBaseActivity {
	
	// ** PRIVATE STATIC MEMBERS ***/
	
	private static String LOG_TAG = "DebuggingTools";
	/**
	 * Spinner text meaning "no debug update". Choosing it clears the whole preference file, and it
	 * is the fallback when reading the stored key.
	 */
	private static final String DEBUG_UPDATE_OPTIONS_DEFAULT_OPTION = "normal";
    /**
     * Id passed to doDialogShow by the log button and matched in onCreateDialog to build the email
     * dialog.
     */
    private static final int DIALOG_EMAIL_LOG_FILE = 1;
	
    // ** PUBLIC METHODS ** //
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setupViews();
	}
	
	/**
	 * Empty or non-numeric text yields 0, because any Throwable from parsing is swallowed. For
	 * example "abc" gives 0 and "45" gives 45. Used for the notification service and app rating
	 * run values.
	 */
	private long getLongFromEdit(int id) {
		EditText t = (EditText)findViewById(id);
		
		long ret = 0;
		try {
			ret = Long.parseLong(t.getText().toString());
		} catch(Throwable e) {
			// If it isn't a number don't really care
		}
		
		return ret;
	}
	
    /**
     * Unlike getLongFromEdit, empty text gives -1 here, so the ad setters can tell a blank field
     * from a zero. For example "" gives -1 and "30" gives 30.
     */
    private long getValueFromEdit(int editId) {
	    EditText intervalEdit = (EditText) findViewById(editId);
	    String editVal = intervalEdit.getText().toString();
		long val = -1; // -1 when the field is empty
		if (!StringUtils.isNullOrEmpty(editVal)) {
			val = Long.valueOf(editVal);
		}
		return val;
	}

    @Override
	public void onPause() {		  
	    super.onPause();
	    
		// Every value saved here is read back in setupViews on the next create, so the preference
		// keys on both sides must match.
		EditText cobrandOverrideEdit = (EditText)findViewById(R.id.cobrand_override);
		PreferencesUtils.putString(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_COBRAND_OVERRIDE_VALUE, cobrandOverrideEdit.getText().toString());

		CheckBox enableLiveLogsCheck = (CheckBox) findViewById(R.id.check_enable_live_logs);
		PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_ENABLE_LIVE_LOGS, enableLiveLogsCheck.isChecked());

		// A trace id is made only when live logs are checked and none is stored yet. The null
		// default tells "absent" apart from a stored value. Once saved, the id is kept even if
		// live logs are later unchecked.
		String existingTraceId = PreferencesUtils.getString(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_TRACE_ID, null);
		if(enableLiveLogsCheck.isChecked() && existingTraceId == null) {
			String traceID = UUID.randomUUID().toString();
			TextView idTextView = (TextView)findViewById(R.id.cozi_trace_id);
			idTextView.setText(traceID);
		    PreferencesUtils.putString(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_TRACE_ID, traceID);
		}
		
		CheckBox useCobrandOverrideCheck = (CheckBox)findViewById(R.id.check_use_cobrand_override);
		PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_USE_COBRAND_OVERRIDE, useCobrandOverrideCheck.isChecked());

		// Blank or non-numeric text is stored as 0 through getLongFromEdit.
		PreferencesUtils.putLong(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_NOTIFICATION_SERVICE_VALUE, getLongFromEdit(R.id.notification_service_override));

		CheckBox useNotificationServiceOverrideCheck = (CheckBox)findViewById(R.id.check_use_notification_service_override);
		PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_USE_NOTIFICATION_SERVICE_VALUE, useNotificationServiceOverrideCheck.isChecked());

		PreferencesUtils.putLong(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_APP_RATING_OVERRIDE_RUNS_VALUE, getLongFromEdit(R.id.prompt_runs_override));

		CheckBox useAppRatingOverrideCheck = (CheckBox)findViewById(R.id.check_use_prompt_time_override);
		PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_USE_APP_RATING_OVERRIDE, useAppRatingOverrideCheck.isChecked());

	    // Blank interval fields pass -1 to these setters.
	    AIMatchAdapter.setInterstitialInterval(this, getValueFromEdit(R.id.interstitalInterval));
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
        
        TextView tv = (TextView) findViewById(R.id.version_code);
        int versionCode = 0;
        try {
        	// Looks up this app's own package by a fixed name. On failure the error is logged and
        	// versionCode stays 0, so the label reads as the version label followed by " 0".
        	PackageInfo info = getPackageManager().getPackageInfo("com.cyrazo.androidsony", 0);
        	versionCode = info.versionCode;
        }
        catch (Exception e) {
        	LogUtils.e(this, LOG_TAG, "problem retrieving package info", e);
        }
        // Shown text is the version label, a space, the code, then "; " and the services label
        // with the service description.
        String version = getResources().getString(R.string.label_version) + ' ' + versionCode;
        String servicesHost = getResources().getString(R.string.label_services) + " " + getResources().getString(R.string.service_description);
        tv.setText(version + "; " + servicesHost);

        findViewById(R.id.log).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog for this id is built in onCreateDialog below.
				doDialogShow(DIALOG_EMAIL_LOG_FILE);		            
			}        	
        });
        
        findViewById(R.id.clear_cache).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The application context is passed so the cache singleton is not tied to this
				// activity.
				TransactionCache.getInstance(getApplicationContext()).clearCache();				
			}        	
        });
        
        boolean check = false;
        
        CheckBox enableLiveLogsCheck = (CheckBox) findViewById(R.id.check_enable_live_logs);
        // The live-log checkbox and trace id are filled even when logging is disabled, since they
        // sit outside the hidden debug_options block.
        check = PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_ENABLE_LIVE_LOGS, false);
        enableLiveLogsCheck.setChecked(check);
        
        TextView traceIdView = (TextView)findViewById(R.id.cozi_trace_id);
        // Empty default, so no id shows until onPause first creates one.
        String traceID = PreferencesUtils.getString(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_TRACE_ID, "");
		traceIdView.setText(traceID);
		
        // Override controls are filled and wired only when logging is enabled; otherwise their
        // container is hidden in the else branch.
        if(LogUtils.logEnabled(this)) {
            EditText cobrandOverrideEdit = (EditText)findViewById(R.id.cobrand_override);
            CheckBox useCobrandOverrideCheck = (CheckBox)findViewById(R.id.check_use_cobrand_override);
            EditText adInterval = (EditText) findViewById(R.id.interstitalInterval);
            EditText adRotationInterval = (EditText) findViewById(R.id.adRotationInterval);
            Spinner debugUpdateOption = (Spinner) findViewById(R.id.debugUpdate);
            EditText notificationServiceOverrideEdit = (EditText)findViewById(R.id.notification_service_override);
            CheckBox useNotificationServiceOverrideCheck = (CheckBox)findViewById(R.id.check_use_notification_service_override);
            EditText appRatingRunsOverrideEdit = (EditText)findViewById(R.id.prompt_runs_override);
            CheckBox useAppRatingOverrideCheck = (CheckBox)findViewById(R.id.check_use_prompt_time_override);
            
        	// Defaults of 30 runs and 3600000 for the notification value are shown when nothing is
        	// stored.
        	long recommendedRuns = PreferencesUtils.getLong(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_APP_RATING_OVERRIDE_RUNS_VALUE, 30);
        	appRatingRunsOverrideEdit.setText(String.valueOf(recommendedRuns));

        	check = PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_USE_APP_RATING_OVERRIDE, false);
        	useAppRatingOverrideCheck.setChecked(check);

           	String cobrandOverride = PreferencesUtils.getString(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_COBRAND_OVERRIDE_VALUE, "");
           	cobrandOverrideEdit.setText(cobrandOverride);
        	
        	check = PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_USE_COBRAND_OVERRIDE, false);
        	useCobrandOverrideCheck.setChecked(check);
        	
           	long reminderServiceInterval = PreferencesUtils.getLong(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_NOTIFICATION_SERVICE_VALUE, 3600000L); 	
        	notificationServiceOverrideEdit.setText(String.valueOf(reminderServiceInterval));

           	check = PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_USE_NOTIFICATION_SERVICE_VALUE, false);
        	useNotificationServiceOverrideCheck.setChecked(check);
            
	        // String concatenation turns the stored intervals into field text, including -1 for a
	        // blank interval.
	        adInterval.setText(""+AIMatchAdapter.getInterstitialInterval(this));
	        
	        adRotationInterval.setText("" + AdvertisingThread.getAdInterval(this));
	        
	        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.debug_update_options, android.R.layout.simple_spinner_item);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        debugUpdateOption.setAdapter(adapter);
	        
	        // Reads the debug-update file directly. When the key is absent, the spinner keeps its
	        // first entry.
	        SharedPreferences prefs = getSharedPreferences(PreferencesUtils.CoziPreferenceFile.DEBUG_UPDATE_MESSAGE.getFileName(), MODE_PRIVATE);
	        if (prefs.contains(PreferencesUtils.CoziPreference.DEBUG_UPDATE_MESSAGE_DEVICE_KEY.getPreferenceKey())) {
	        	String apiKey = prefs.getString(PreferencesUtils.CoziPreference.DEBUG_UPDATE_MESSAGE_DEVICE_KEY.getPreferenceKey(), DEBUG_UPDATE_OPTIONS_DEFAULT_OPTION);
	        	debugUpdateOption.setSelection(adapter.getPosition(apiKey));
	        }
	        
	        // Android usually delivers an initial onItemSelected after layout, so the current
	        // selection is written back once when the screen opens.
	        debugUpdateOption.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					// The item view can be null when the callback comes before the view exists;
					// such calls change nothing.
					if (view != null) {
			            TextView v = (TextView)view;
			            String s = v.getText().toString();
			            // Clearing the file removes the key, so the next setupViews skips
			            // setSelection and leaves the default entry.
			            if (DEBUG_UPDATE_OPTIONS_DEFAULT_OPTION.equals(s)) {
			            	// On default setting, we should clear out preference file.
			            	PreferencesUtils.clearPreferenceFile(DebuggingTools.this, PreferencesUtils.CoziPreferenceFile.DEBUG_UPDATE_MESSAGE);
			            } else {
			            	PreferencesUtils.putString(DebuggingTools.this, PreferencesUtils.CoziPreference.DEBUG_UPDATE_MESSAGE_DEVICE_KEY, s);
			            }
			        }
				}
				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
					// not interested
				}
	        });
        }
        else {
        	// hide all debug options when logging is disabled
        	findViewById(R.id.debug_options).setVisibility(View.GONE);            	
        }
	}

	// ** PROTECTED OVERRIDE METHODS ** //
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids other than DIALOG_EMAIL_LOG_FILE return null.
		CoziAlertDialog d = null;
		
		switch(id) {
			case DIALOG_EMAIL_LOG_FILE:
				d = new CoziAlertDialog(this, true);
				d.setOkHandler(new CoziAlertDialog.AlertButtonHandler(){
					@Override
					public void onButtonClick() {
						// Entries are emailed before the provider clears them, so emailLogEntries
						// still sees them when it is called.
						LogUtils.emailLogEntries(DebuggingTools.this);
						LogDataProvider.getInstance().clearLogEntries(DebuggingTools.this);                                
					}
				});
				d.setTitle(R.string.menu_email_log);
				d.setMessage(R.string.message_email_log_file);
				break;
		}

		return d;
	}
	
	@Override
	public ResourceState.CoziDataType[] getDataTypes() {
		// This screen declares no data types, and the data-update and error hooks below do
		// nothing.
		return null;
	}

	@Override
	public void dataUpdated() {
	}
	
	@Override
	public void checkForErrors() {
		//no-op, let it go
	}
	
	@Override
	protected void updateErrorDialogDismissed() {
		//no-op, let it go
	}
	
	@Override
	protected int[] getButtonsToCobrand() {
		// Both buttons wired in setupViews are cobranded.
		return new int[] { R.id.log, R.id.clear_cache };
	}

	@Override
	public boolean isEditActivity() {
		return false;
	}
	
    /**
     * The public void(View) signature is the form Android needs for handlers named in a layout's
     * onClick attribute; this class never calls these methods itself.
     */
    public void buttonKickNotificationService(View view) {
    	CoziNotificationService.initTimer(this);
    }

    /**
     * Sets four shown flags back to false.
     */
    public void buttonClearTourFlags(View view) {
    	PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.MONTH_VIEW_UPSELL_SHOWN, false);
    	PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.BIRTHDAYS_UPSELL_SHOWN, false);
    	PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_MONTH_VIEW_TIPS, false);
    	PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_BIRTHDAYS_TIPS, false);
    }
    
    public void buttonLogPreferences(View view) {
    	// Writes the whole preferences dump at debug level under this screen's tag.
    	LogUtils.d(this, LOG_TAG, PreferencesUtils.preferencesToString(this));
    }
}
