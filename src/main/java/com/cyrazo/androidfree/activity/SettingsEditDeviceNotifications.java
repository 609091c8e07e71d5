/*
 * Settings screen for turning device notifications on or off and choosing which household member
 * they are for. A checkbox drives mCheckBox and switches between the member picker and an off
 * message. Its starting state comes from an intent extra or the stored preference, and it survives
 * recreation through the saved bundle. Saving calls saveDeviceNotifications, which updates member
 * registrations, stores the preferences, logs an analytics event and restarts the notification
 * timer; cancel and back ask for confirmation first.
 */
package com.cyrazo.androidfree.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.data.DeviceNotificationSettingsProvider;
import com.cyrazo.androidfree.model.HouseholdMember;
import com.cyrazo.androidfree.notificationservice.CoziNotificationService;
import com.cyrazo.androidfree.util.AnalyticsUtils;
import com.cyrazo.androidfree.util.PreferencesUtils;
import com.cyrazo.androidfree.widget.CoziAlertDialog;
import com.cyrazo.androidfree.widget.EditDeviceNotificationsRecipientsDialog;
import com.cyrazo.androidfree.widget.EditDialog;

import java.util.ArrayList;

public class SettingsEditDeviceNotifications extends CoziBaseActivity implements EditDialog.OnCloseEditListener, View.OnClickListener {

    private ScrollView mScrollView;
    
    /**
     * Mirrors the checkbox state; updated by its change listener and read on save and when saving
     * instance state.
     */
    private boolean mCheckBox;
    
    private static final String KEY_DEVICE_NOTIFICATIONS_ON = "KEY_DEVICE_NOTIFICATIONS_ON";

    
    private EditDeviceNotificationsRecipientsDialog mRecipientsDialog;
    
    /**
     * Boolean intent extra; when true the checkbox starts checked whatever the stored preference
     * says.
     */
    public static final String EXTRA_TURN_ON_BY_DEFAULT = "EXTRA_TURN_ON_BY_DEFAULT";

	/**
	 * Id passed to doDialogShow and matched in onCreateDialog for the discard prompt.
	 */
	private static final int DIALOG_CONFIRM_CANCEL = 202;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Order matters: setupDialogs needs mScrollView and views from setupViews, and setupData
        // checks the box only after its listener is attached so mCheckBox and the text follow.
        this.setupViews();
        this.setupDialogs();
        this.setupData(savedInstanceState);
    }
    
    private void setupDialogs() {
    	
        mDialogs = new ArrayList<EditDialog>();
        // The dialog's index is the list size before adding, so here it is 0.
        mRecipientsDialog = new EditDeviceNotificationsRecipientsDialog(this, mDialogs.size(), mScrollView, (ViewGroup) findViewById(R.id.members_wrapper), (TextView) findViewById(R.id.message_device_notifications_on));
        mDialogs.add(mRecipientsDialog);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putBoolean(KEY_DEVICE_NOTIFICATIONS_ON, mCheckBox);
    }
    
    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	CheckBox checkBox = (CheckBox) findViewById(R.id.device_notifications);
    	// Setting the checkbox fires its change listener, which also restores mCheckBox and the
    	// visible sections.
    	checkBox.setChecked(savedInstanceState.getBoolean(KEY_DEVICE_NOTIFICATIONS_ON));
    }
    
    private void setupViews() {
    	 this.setContentView(R.layout.settings_edit_device_notifications, R.layout.settings_edit_device_notifications_content, R.layout.save_cancel_toolbar);
    	 mScrollView = (ScrollView) findViewById(R.id.scroll_view);

         final View v = findViewById(R.id.device_notifications_wrapper);
         final CheckBox checkBox = (CheckBox) findViewById(R.id.device_notifications);

         // A tap anywhere on the row toggles the checkbox, which in turn runs the change listener.
         v.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick( View v ) {
                 checkBox.toggle();
             }
         });

         checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
             @Override
             public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                 mCheckBox = isChecked;
                 updateText(isChecked);
             }
         });
    }
    
    /**
     * Shows the member section when on and the off message when off; the two are always opposite.
     */
    private void updateText(boolean isChecked){
        View deviceUsersWrapperView = findViewById(R.id.device_users_wrapper);

        if (isChecked){
            deviceUsersWrapperView.setVisibility(View.VISIBLE);

            final View messageWhileOffView = findViewById(R.id.device_notifications_off);
            messageWhileOffView.setVisibility(View.GONE);

        }
        else{
            deviceUsersWrapperView.setVisibility(View.GONE);

            final View messageWhileOffView = findViewById(R.id.device_notifications_off);
            messageWhileOffView.setVisibility(View.VISIBLE);
        }
    }
    
    public void buttonConfirm(View view) {
    	// Passes whatever member the recipients dialog holds; saveDeviceNotifications ignores it
    	// when the box is unchecked.
    	saveDeviceNotifications(this, mCheckBox, mRecipientsDialog.getSelectedMember());
        this.setResult(Activity.RESULT_OK);
        this.finish();
    }
    
    public void buttonCancel(View view) {
        if(fieldChanged()) {
            this.doDialogShow(DIALOG_CONFIRM_CANCEL);
        } else {
            this.setResult(Activity.RESULT_CANCELED);
            this.finish();
        }
    }

    @Override
    protected int [] getButtonsToCobrand() {
        return new int [] {
        		R.id.confirm,
        		R.id.cancel
        };
    }
    
    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation path as the cancel button.
        buttonCancel(null);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	
    	switch(id) {
	    	case DIALOG_CONFIRM_CANCEL:
	    	{
	    		CoziAlertDialog confirmDialog = new CoziAlertDialog(this, true);
	    		dialog = confirmDialog;
	    		
	    		confirmDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
	    			
	    			public void onButtonClick() {
	                	// On OK the screen closes with a cancelled result and nothing is saved.
	                	SettingsEditDeviceNotifications.this.setResult(Activity.RESULT_CANCELED);
	                    SettingsEditDeviceNotifications.this.finish();
	    			}
	    		});
	    		
	    		confirmDialog.setTitle(R.string.message_confirm_cancel_settings_main);
	    		confirmDialog.setOkButtonText(R.string.button_yes);
	    		confirmDialog.setCancelButtonText(R.string.button_no);
	    		
	    		break;
	    	}
            default :
            {
                dialog = super.onCreateDialog(id);
                break;
            }
    	}
    	
    	return dialog;
    }
    
    private void setupData(Bundle savedInstanceState) {

    	boolean turnOn = false;

        final Bundle extras = getIntent().getExtras();
        if (extras!=null){
            boolean turnOnExtra = extras.getBoolean(EXTRA_TURN_ON_BY_DEFAULT);
            if (turnOnExtra)
                turnOn = true;
        }

    	// The extra can only force notifications on; otherwise the stored preference, default
    	// false, decides.
    	if (!turnOn)
    		turnOn = PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false);

        // When turnOn is false the checkbox keeps its inflated state and no listener runs here.
        if(turnOn) {
           ((CheckBox) findViewById(R.id.device_notifications)).setChecked(true);
        }
    }
    
	@Override
	public void onClick(View view) {
		String memberId = (String) view.getTag();
		Log.d("CLICKED: ", memberId);
	}

	public void onClose() {
		// Returns the scroll view to the top when an edit dialog closes.
		mScrollView.smoothScrollTo(0, 0);
	}

    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        // Only device notification settings data is tracked here; the update and error hooks below
        // do nothing.
        return new ResourceState.CoziDataType[] {ResourceState.CoziDataType.DEVICE_NOTIFICATION_SETTINGS};
    }

    @Override
    public void dataUpdated() {
    }

    @Override
    public void checkForErrors() {
    }

    @Override
	protected void updateErrorDialogDismissed() {
	}

	@Override
	public void onCloseEdit(EditDialog dialogClosed) {
	}
	
	/**
	 * Always returns true, so cancel and back always show the confirmation dialog.
	 */
	private boolean fieldChanged() {
		return true;
	}
	
	@Override
	public boolean isEditActivity() {
		return true;
	}

    public void onLearnMoreClick( View view ) {
        showDeviceNotificationsLearnMore(CobrandProvider.getInstance(this));
    }

	/**
	 * Works out the new member id, which is null when disabled or when no member is selected. If
	 * it differs, the previously stored member is deregistered, the new one is registered, and
	 * both preferences are stored together. Example: old "a", enabled, selected "b": "a" is
	 * deregistered, "b" registered, and memberChanged is true. Disabling with old "a" deregisters
	 * "a" and registers nothing. With no old member, memberChanged simply equals enabled.
	 */
	public static void saveDeviceNotifications(CoziBaseActivity activity, boolean enabled, HouseholdMember selectedMember) {
		String newMemberId = null;

		if (enabled && selectedMember != null)
			newMemberId = selectedMember.getId();

		String deviceId = PreferencesUtils.getOrCreateAndGetDeviceId(activity);
		// Read before the new value is written, so the analytics event can tell whether the
		// setting flipped.
		boolean originalSetting = PreferencesUtils.getBoolean(activity, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false);

		boolean memberChanged = false;
		String oldMemberId = PreferencesUtils.getString(activity,
				PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, null);

		if (oldMemberId != null) {
			if (!oldMemberId.equals(newMemberId)){
				DeviceNotificationSettingsProvider.getInstance(activity).deregisterMember(deviceId, oldMemberId);
				memberChanged = true;
			}
		} else {
			memberChanged = enabled;
		}

		if (enabled && newMemberId != null)
			DeviceNotificationSettingsProvider.getInstance(activity).registerMember(deviceId, newMemberId);

		PreferencesUtils.putBooleanWithString(activity, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, enabled,
				PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID,
				newMemberId);

		// Stays "No Change" unless the on/off state differs from the stored one, then becomes "On"
		// or "Off".
		String propertyEnabled = "No Change";

		if (originalSetting != enabled)
			propertyEnabled = enabled ? "On" : "Off";

		AnalyticsUtils.trackEvent(activity, "ODN Saved",
				new String[]{"ODN Enabled", "ODN Change Member"},
				new String []{propertyEnabled, String.valueOf(memberChanged)});

		// Runs last, after the new preferences are stored.
		CoziNotificationService.initTimer(activity);
	}
}
