/*
 * Android debugging screen whose controls mirror stored preferences. When the screen is built,
 * setupViews loads saved values into checkboxes, edit fields and a spinner. onPause writes the
 * current control values back, so the preference store is the state the two share. The override
 * and interval section is filled only when LogUtils.logEnabled is true; otherwise it is hidden.
 * Unlike the other controls, the spinner saves its choice as soon as it is selected, into a
 * separate preference file. Buttons email and then clear the log entries after a confirmation
 * dialog, clear the transaction cache, start the notification timer, reset tour flags and log
 * every preference.
 */
package com.cyrazo.android.activity;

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

import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState.CoziDataType;
import com.cyrazo.android.cache.TransactionCache;
import com.cyrazo.android.data.LogDataProvider;
import com.cyrazo.android.notificationservice.CoziNotificationService;
import com.cyrazo.android.util.AIMatchAdapter;
import com.cyrazo.android.util.AdvertisingThread;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.PreferencesUtils;
import com.cyrazo.android.util.PreferencesUtils.CoziPreference;
import com.cyrazo.android.util.PreferencesUtils.CoziPreferenceFile;
import com.cyrazo.android.util.StringUtils;
import com.cyrazo.android.widget.CoziAlertDialog;

import java.util.UUID;

public class DebuggingTools extends CoziBaseActivity {
    private static String LOG_TAG = "DebuggingTools";
        
    /**
     * Dialog id passed to doDialogShow by the log button and matched in onCreateDialog to build
     * the email-log confirmation.
     */
    private static final int DIALOG_EMAIL_LOG_FILE = 1;

	/**
	 * Spinner entry that means no override: choosing it clears the debug update file. It is also
	 * the fallback read value when the key exists.
	 */
	private static final String DEBUG_UPDATE_OPTIONS_DEFAULT_OPTION = "normal";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }
    
    /**
     * Any failure, such as empty text, "abc" or a number past the long range, is swallowed and
     * yields 0. Stored overrides therefore fall back to 0, never to the defaults used in
     * setupViews.
     */
    private long getLongFromEdit(int id) {
		EditText editText = (EditText)findViewById(id);										  
		long value = 0;
		try {
			value = Long.parseLong((editText.getText().toString()));
		} 
		catch (Throwable t) {
			// don't care
		}
        return value;		
	}
    
    /**
     * Unlike getLongFromEdit, empty or unparsable text yields -1 rather than 0. For example ""
     * gives -1, "12x" gives -1 and "250" gives 250.
     */
    private long getValueFromEdit(final int editId) {
    	final EditText editText = (EditText)findViewById(editId);
    	final String editVal = editText.getText().toString();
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
        super.onPause();
        // Every field is saved on each pause, so leaving the screen by any route keeps the edits.
        final EditText editText = (EditText)findViewById(R.id.cobrand_override);
    	PreferencesUtils.putString(this, CoziPreference.DEBUGGING_TOOLS_COBRAND_OVERRIDE_VALUE, editText.getText().toString());
 		
    	final CheckBox checkBox = (CheckBox)findViewById(R.id.check_enable_live_logs);
    	PreferencesUtils.putBoolean(this, CoziPreference.DEBUGGING_TOOLS_ENABLE_LIVE_LOGS, checkBox.isChecked());
    	// A trace id is created only the first time live logs are on and none is stored.
    	// Unchecking the box later keeps the stored id.
    	final String traceId = PreferencesUtils.getString(this, CoziPreference.DEBUGGING_TOOLS_TRACE_ID, null);
    	if (checkBox.isChecked() && traceId == null) {
    		final String traceID = UUID.randomUUID().toString();
        	final TextView idTextView =  (TextView)findViewById(R.id.cozi_trace_id);
        	// The new id is shown at once, because setupViews only reads it when the screen is
        	// built.
        	idTextView.setText(traceID);
    		PreferencesUtils.putString(this, CoziPreference.DEBUGGING_TOOLS_TRACE_ID, traceID);
    	}
    	
 		final CheckBox checkBox1 = (CheckBox)findViewById(R.id.check_use_cobrand_override);
 		PreferencesUtils.putBoolean(this, CoziPreference.DEBUGGING_TOOLS_USE_COBRAND_OVERRIDE,
 				checkBox1.isChecked());
 		
 		PreferencesUtils.putLong(this, CoziPreference.DEBUGGING_TOOLS_NOTIFICATION_SERVICE_VALUE,
 				getLongFromEdit(R.id.notification_service_override));
 		
 		final CheckBox notificationServiceCheckBox = (CheckBox)findViewById(R.id.check_use_notification_service_override);
 		PreferencesUtils.putBoolean(this, CoziPreference.DEBUGGING_TOOLS_USE_NOTIFICATION_SERVICE_VALUE,
 				notificationServiceCheckBox.isChecked());
 		
 		PreferencesUtils.putLong(this, CoziPreference.DEBUGGING_TOOLS_APP_RATING_OVERRIDE_RUNS_VALUE,
 				getLongFromEdit(R.id.prompt_runs_override));
 		
 		final CheckBox appRatingCheckBox = (CheckBox)findViewById(R.id.check_use_prompt_time_override);
 		PreferencesUtils.putBoolean(this, CoziPreference.DEBUGGING_TOOLS_USE_APP_RATING_OVERRIDE,
 				appRatingCheckBox.isChecked());

 		// The ad intervals are not stored here; they are handed to their owning classes, possibly
 		// as -1 when the field is empty.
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
	        // If the lookup throws, versionCode stays 0 and the label reads the version label
	        // followed by 0.
	        PackageInfo info = getPackageManager().getPackageInfo("com.cyrazo.android", 0);
	    	versionCode = info.versionCode;
        }
        catch (Exception e) {
        	LogUtils.e(this, LOG_TAG, "problem retrieving package info", e);
        }
        String version = getResources().getString(R.string.label_version) + ' ' + versionCode;
        String servicesHost = getResources().getString(R.string.label_services) + ' ' + getResources().getString(R.string.service_description);

        tv.setText(version + "; " +  servicesHost);
        
        // Opens the dialog that onCreateDialog builds for DIALOG_EMAIL_LOG_FILE.
        findViewById(R.id.log).setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
			public void onClick(View view) {
                doDialogShow(DIALOG_EMAIL_LOG_FILE);
            }
        });
        
        
        findViewById(R.id.clear_cache).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	TransactionCache.getInstance(getApplicationContext()).clearCache();
            }
        });
        
        // The live-log checkbox and trace id are filled whether or not the debug options below are
        // shown.
        CheckBox checkBox = (CheckBox)findViewById(R.id.check_enable_live_logs);
    	boolean check = PreferencesUtils.getBoolean(this, CoziPreference.DEBUGGING_TOOLS_ENABLE_LIVE_LOGS, false);
    	checkBox.setChecked(check);
    	final TextView idTextView =  (TextView)findViewById(R.id.cozi_trace_id);
    	// Defaults to an empty string so the label stays blank until onPause generates an id.
    	final String traceID = PreferencesUtils.getString(this, CoziPreference.DEBUGGING_TOOLS_TRACE_ID, "");
    	idTextView.setText(traceID);
    	
        if (LogUtils.logEnabled(this)) {
	        final EditText cobrandOverrideEdit = (EditText)findViewById(R.id.cobrand_override);	        
	        final CheckBox cobrandOverrideCheck = (CheckBox)findViewById(R.id.check_use_cobrand_override);
	        final EditText adInterval = (EditText)findViewById(R.id.interstitalInterval);
	        final EditText adRotationInterval = (EditText)findViewById(R.id.adRotationInterval);
	        final Spinner spinner = (Spinner) findViewById(R.id.debugUpdate);
	        
	        final EditText reminderServiceEdit = (EditText)findViewById(R.id.notification_service_override);	        
	        final CheckBox reminderServiceCheck = (CheckBox)findViewById(R.id.check_use_notification_service_override);

	        final EditText appRatingRunsEdit = (EditText)findViewById(R.id.prompt_runs_override);	        
	        final CheckBox appRatingTimeCheck = (CheckBox)findViewById(R.id.check_use_prompt_time_override);
	        
	        appRatingRunsEdit.setText(String.valueOf(PreferencesUtils.getLong(this, CoziPreference.DEBUGGING_TOOLS_APP_RATING_OVERRIDE_RUNS_VALUE, 30)));
	        appRatingTimeCheck.setChecked(PreferencesUtils.getBoolean(this, CoziPreference.DEBUGGING_TOOLS_USE_APP_RATING_OVERRIDE, false));
	        
	        cobrandOverrideEdit.setText(PreferencesUtils.getString(this, CoziPreference.DEBUGGING_TOOLS_COBRAND_OVERRIDE_VALUE, ""));
	        cobrandOverrideCheck.setChecked(PreferencesUtils.getBoolean(this, CoziPreference.DEBUGGING_TOOLS_USE_COBRAND_OVERRIDE, false));
	        reminderServiceEdit.setText(String.valueOf(PreferencesUtils.getLong(this, CoziPreference.DEBUGGING_TOOLS_NOTIFICATION_SERVICE_VALUE, 3600000)));
	        reminderServiceCheck.setChecked(PreferencesUtils.getBoolean(this, CoziPreference.DEBUGGING_TOOLS_USE_NOTIFICATION_SERVICE_VALUE, false));
	        adInterval.setText("" + AIMatchAdapter.getInterstitialInterval(this));
	        adRotationInterval.setText("" + AdvertisingThread.getAdInterval(this));
	        
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.debug_update_options,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            
            
            // The spinner's key lives in its own preference file, read here directly through
            // SharedPreferences.
            SharedPreferences prefs = getSharedPreferences(CoziPreferenceFile.DEBUG_UPDATE_MESSAGE.getFileName(), MODE_PRIVATE);
            	
            // The selection is restored only when the key is present. A cleared file leaves the
            // spinner at its first position.
            if (prefs.contains(CoziPreference.DEBUG_UPDATE_MESSAGE_DEVICE_KEY.getPreferenceKey())) {
            	String apiKey = prefs.getString(CoziPreference.DEBUG_UPDATE_MESSAGE_DEVICE_KEY.getPreferenceKey(),
            			DEBUG_UPDATE_OPTIONS_DEFAULT_OPTION);
            	spinner.setSelection(adapter.getPosition(apiKey));
            }
            
            // The listener is attached after the saved selection is set, and it saves every choice
            // immediately instead of waiting for onPause.
            spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view,
						final int position, final long id) {
					// The chosen entry's text is read from the row view, so a null view means
					// nothing is saved.
					if (view != null) {
						TextView v = (TextView) view;
						String s = v.getText().toString();
						if (DEBUG_UPDATE_OPTIONS_DEFAULT_OPTION.equals(s)) {
							// Clearing the whole file removes the key, so the contains check above
							// fails on the next visit.
							PreferencesUtils.clearPreferenceFile(DebuggingTools.this, CoziPreferenceFile.DEBUG_UPDATE_MESSAGE);
						}
						else {
							PreferencesUtils.putString(DebuggingTools.this,
									CoziPreference.DEBUG_UPDATE_MESSAGE_DEVICE_KEY, s);
						}
					}
					
				}

				@Override
				public void onNothingSelected(final AdapterView<?> parent) {
					// do nothing
				}
			});
        }
        else {
        	// Hides the override and interval controls. onPause still reads and saves their
        	// unfilled values.
        	findViewById(R.id.debug_options).setVisibility(View.GONE);
        }
    }

    /**
     * Only DIALOG_EMAIL_LOG_FILE is handled; any other id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        CoziAlertDialog d;
        switch (id) {
            case DIALOG_EMAIL_LOG_FILE:
                d = new CoziAlertDialog(this, true);
                d.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    
                    public void onButtonClick() {
                        // The entries are emailed before they are cleared, since clearing first
                        // would send an empty log.
                        LogUtils.emailLogEntries(DebuggingTools.this);
                        LogDataProvider.getInstance().clearLogEntries(DebuggingTools.this);
                    }
                });
                d.setTitle(R.string.menu_email_log);
                d.setMessage(R.string.message_email_log_file);
                break;
            default:
                d = null;
                break;
        }
        return d;
    }

    @Override
    public CoziDataType[] getDataTypes() {
        // No cached data types are requested, so the data-update callbacks below stay empty.
        return null;
    }

    @Override
    public void dataUpdated() {
        // not used.        
    }

    @Override
    public void checkForErrors() {
        // not used.
    }

    @Override
    protected void updateErrorDialogDismissed() {
        // not used.
    }

    @Override
    protected int[] getButtonsToCobrand() {
        // Only the log and clear-cache buttons are passed for cobrand styling.
        return new int[]{ R.id.log, R.id.clear_cache };
    }
    
    @Override
    public boolean isEditActivity() {
    	return false;
    }

    public void buttonKickNotificationService(View v) {
    	// Starts the notification service timer on demand; the View argument is unused.
    	CoziNotificationService.initTimer(this);
    }
    
    public void buttonClearTourFlags(View v) {
        // Sets the four upsell and tip shown-flags back to false.
        PreferencesUtils.putBoolean(DebuggingTools.this, CoziPreference.MONTH_VIEW_UPSELL_SHOWN, false );
        PreferencesUtils.putBoolean(DebuggingTools.this,CoziPreference.BIRTHDAYS_UPSELL_SHOWN, false );
        PreferencesUtils.putBoolean(DebuggingTools.this, CoziPreference.COZI_GOLD_SHOWN_MONTH_VIEW_TIPS, false);
        PreferencesUtils.putBoolean(DebuggingTools.this, CoziPreference.COZI_GOLD_SHOWN_BIRTHDAYS_TIPS, false);
    }
    
    public void buttonLogPreferences(View v) {
    	// Writes every preference as a single debug log entry under LOG_TAG.
    	LogUtils.d(DebuggingTools.this, LOG_TAG, PreferencesUtils.preferencesToString(this));
    }
}
