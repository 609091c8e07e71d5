/*
 * Screen for turning device notifications on or off and choosing the household member they go to.
 * The checkbox listener mirrors its state into mCheckBox and swaps between the member section and
 * the "off" message. setupData sets the starting state from an intent extra or the stored
 * preference. saveDeviceNotifications, also callable statically, deregisters a replaced member and
 * registers the new one when enabled. It then stores both preferences, logs an analytics event and
 * calls CoziNotificationService.initTimer. Because fieldChanged returns true, cancel and back
 * always show a yes/no confirmation dialog.
 */
package com.cyrazo.androidtmobile.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.data.DeviceNotificationSettingsProvider;
import com.cyrazo.androidtmobile.model.HouseholdMember;
import com.cyrazo.androidtmobile.notificationservice.CoziNotificationService;
import com.cyrazo.androidtmobile.util.AnalyticsUtils;
import com.cyrazo.androidtmobile.util.PreferencesUtils;
import com.cyrazo.androidtmobile.widget.CoziAlertDialog;
import com.cyrazo.androidtmobile.widget.EditDeviceNotificationsRecipientsDialog;
import com.cyrazo.androidtmobile.widget.EditDialog;

import java.util.ArrayList;

public class SettingsEditDeviceNotifications extends CoziBaseActivity implements EditDialog.OnCloseEditListener, View.OnClickListener {

    // Dialog ids
    private static final int DIALOG_CONFIRM_CANCEL = 202;

    // Extras
    public static final String EXTRA_TURN_ON_BY_DEFAULT = "EXTRA_TURN_ON_BY_DEFAULT";

    // State keys
    private static final String KEY_DEVICE_NOTIFICATIONS_ON = "KEY_DEVICE_NOTIFICATIONS_ON";
    /**
     * Mirror of the checkbox, kept in step by its change listener; confirm saves it and the
     * instance state stores it.
     */
    private boolean mCheckBox;

    /**
     * Built in setupDialogs; confirm reads the chosen member from it.
     */
    private EditDeviceNotificationsRecipientsDialog mRecipientsDialog;
    private ScrollView mScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order is required. setupDialogs needs mScrollView from setupViews, and setupData
        // relies on the listener from setupViews so that setChecked also updates mCheckBox and the
        // shown sections.
        setupViews();
        setupDialogs();
        setupData(savedInstanceState);
    }

    private void setupDialogs() {
        mDialogs = new ArrayList<>();

        // mDialogs.size() is read before the add, so the dialog's id equals its index in mDialogs,
        // here 0.
        mRecipientsDialog = new EditDeviceNotificationsRecipientsDialog(this, mDialogs.size(), mScrollView,
                (ViewGroup) findViewById(R.id.members_wrapper), (TextView) findViewById(R.id.message_device_notifications_on));
        mDialogs.add(mRecipientsDialog);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Whether or not the device notifications is turned on/off
        outState.putBoolean(KEY_DEVICE_NOTIFICATIONS_ON, mCheckBox);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        CheckBox checkBox = (CheckBox) findViewById(R.id.device_notifications);

        // If this changes the checked state, the listener also restores mCheckBox and the shown
        // sections.
        checkBox.setChecked(savedInstanceState.getBoolean(KEY_DEVICE_NOTIFICATIONS_ON));
    }

    private void setupViews() {
        setContentView(R.layout.settings_edit_device_notifications, R.layout.settings_edit_device_notifications_content,
                R.layout.save_cancel_toolbar);

        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        View v = findViewById(R.id.device_notifications_wrapper);
        final CheckBox checkBox = (CheckBox) findViewById(R.id.device_notifications);

        // A tap anywhere on the wrapper row toggles the box, which then goes through the same
        // change listener.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.toggle();
            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mCheckBox = isChecked;

                updateText(isChecked);
            }
        });
    }

    /**
     * Checked shows the member section and hides the "off" message; unchecked does the reverse.
     */
    private void updateText(boolean isChecked) {
        View deviceUsersWrapperView = findViewById(R.id.device_users_wrapper);

        if (isChecked) {
            deviceUsersWrapperView.setVisibility(View.VISIBLE);

            View messageWhileOffView = findViewById(R.id.device_notifications_off);
            messageWhileOffView.setVisibility(View.GONE);
        } else {
            deviceUsersWrapperView.setVisibility(View.GONE);

            View messageWhileOffView = findViewById(R.id.device_notifications_off);
            messageWhileOffView.setVisibility(View.VISIBLE);
        }
    }

    public void buttonConfirm(View v) {
        // Saves the mirrored state and the member reported by the recipients dialog, then returns
        // RESULT_OK.
        saveDeviceNotifications(this, mCheckBox, mRecipientsDialog.getSelectedMember());

        setResult(RESULT_OK);
        finish();
    }

    public void buttonCancel(View v) {
        if (fieldChanged()) {
            doDialogShow(DIALOG_CONFIRM_CANCEL);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        buttonCancel(null);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_CONFIRM_CANCEL:
            CoziAlertDialog alertDialog = new CoziAlertDialog(this, true);

            dialog = alertDialog;
            // Yes discards the edits and returns RESULT_CANCELED.
            alertDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                public void onButtonClick() {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            alertDialog.setTitle(R.string.message_confirm_cancel_settings_main);
            alertDialog.setOkButtonText(R.string.button_yes);
            alertDialog.setCancelButtonText(R.string.button_no);
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    private void setupData(Bundle savedInstanceState) {
        // A true extra wins; otherwise the stored preference decides, defaulting to off.
        boolean turnOnCheckBox = false;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            boolean extraChecked = extras.getBoolean(EXTRA_TURN_ON_BY_DEFAULT);
            if (extraChecked) {
                turnOnCheckBox = true;
            }
        }

        // if we haven't been turned on by default
        if (!turnOnCheckBox) {
            // get the preference
            turnOnCheckBox =
                    PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false);
        }

        // Only true is applied and false leaves the checkbox untouched. setChecked(true) fires the
        // listener, which sets mCheckBox and shows the member section.
        if (turnOnCheckBox) {
            // update the check box
            CheckBox checkBox = (CheckBox) findViewById(R.id.device_notifications);
            checkBox.setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {
        String memberId = (String) v.getTag();
        Log.d("CLICKED: ", memberId);
    }

    public void onClose() {
        mScrollView.smoothScrollTo(0, 0);
    }

    @Override
    public void onCloseEdit(EditDialog dialog) {
    }

    private boolean fieldChanged() {
        return true;
    }

    // start crap Android overrides
    @Override
    protected int[] getButtonsToCobrand() {
        return new int[] { R.id.confirm, R.id.cancel };
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        return new ResourceState.CoziDataType[] {
            ResourceState.CoziDataType.DEVICE_NOTIFICATION_SETTINGS };
    }

    @Override
    public void checkForErrors() {

    }

    @Override
    public void dataUpdated() {

    }

    @Override
    protected void updateErrorDialogDismissed() {
    }

    @Override
    public boolean isEditActivity() {
        return true;
    }

    // end crap Android overrides

    public void onLearnMoreClick(View v) {
        showDeviceNotificationsLearnMore(CobrandProvider.getInstance(this));
    }

    /**
     * The activity argument serves as the context for preferences, the settings provider,
     * analytics and the notification timer.
     */
    public static void saveDeviceNotifications(CoziBaseActivity activity, boolean enabled, HouseholdMember selectedMember) {

        String newMemberId = null;

        // A member id is kept only when enabled with a member chosen; turning off stores null as
        // the member id.
        if (enabled && selectedMember != null) {
            newMemberId = selectedMember.getId();
        }

        String deviceId = PreferencesUtils.getOrCreateAndGetDeviceId(activity);

        // find out if the old setting was on or off
        boolean originalSetting =
                PreferencesUtils.getBoolean(activity, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false);

        boolean memberChanged = false;

        String oldMemberId = PreferencesUtils.getString(activity,
                PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, null);

        // keep track if the member changed for analytics
        if (oldMemberId != null) {
            // if we changed the member for these recipients
            if (!oldMemberId.equals(newMemberId)) {
                // Any stored member that differs from the new id is deregistered, including when
                // turning off, where the new id is null. For example, old m1 and new m2
                // deregisters m1 and counts as a member change.
                DeviceNotificationSettingsProvider.getInstance(activity).deregisterMember(deviceId,
                        oldMemberId);

                memberChanged = true;
            }
        } else {

            // With no stored member, turning on counts as a member change even when no member is
            // chosen.
            if (enabled) {
                memberChanged = true;
            }
        }

        if (enabled) {
            // Registration happens only when enabled and a member is chosen; disabling registers
            // no one.
            if (newMemberId != null) {
                DeviceNotificationSettingsProvider.getInstance(activity).registerMember(deviceId,
                        newMemberId);
            }
        }

        // put the preferences
        PreferencesUtils.putBooleanWithString(activity, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON,
                enabled, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, newMemberId);

        // The value becomes "On" or "Off" only when enabled differs from the setting stored before
        // this save. For example, stored false and enabled true gives "On".
        String propertyEnabled = "No Change";

        // if we changed the setting
        if (originalSetting != enabled) {

            if (enabled) {
                propertyEnabled = "On";
            } else {
                propertyEnabled = "Off";
            }
        }

        // Property names and values pair by position: the enabled change, then memberChanged as
        // "true" or "false".
        AnalyticsUtils.trackEvent(activity, "ODN Saved", new String[] {
                "ODN Enabled", "ODN Change Member" },
                new String[] { propertyEnabled, String.valueOf(memberChanged) });

        // Runs last, after the new preferences have been written.
        CoziNotificationService.initTimer(activity);
    }
}
