/*
 * Edits whether this device shows notifications and which household member they are for, and saves
 * the choice on confirm. onCreate must call setupViews, setupDialogs and setupData in that order.
 * The recipients dialog needs the scroll view and wrappers found by setupViews. setupData may
 * check the box, which fires the listener that copies the state into mCheckBox and switches the
 * on/off sections. The checked state survives recreation through the saved bundle. The public
 * static saveDeviceNotifications updates member registrations, preferences and analytics, then
 * starts the notification service timer.
 */
package com.cyrazo.androidsony.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.data.DeviceNotificationSettingsProvider;
import com.cyrazo.androidsony.model.HouseholdMember;
import com.cyrazo.androidsony.notificationservice.CoziNotificationService;
import com.cyrazo.androidsony.util.AnalyticsUtils;
import com.cyrazo.androidsony.util.PreferencesUtils;
import com.cyrazo.androidsony.widget.CoziAlertDialog;
import com.cyrazo.androidsony.widget.EditDeviceNotificationsRecipientsDialog;
import com.cyrazo.androidsony.widget.EditDialog;

import java.util.ArrayList;

public class SettingsEditDeviceNotifications extends CoziBaseActivity implements EditDialog.OnCloseEditListener,
        View.OnClickListener {

    public static final String EXTRA_TURN_ON_BY_DEFAULT = "EXTRA_TURN_ON_BY_DEFAULT";
    private static final String KEY_DEVICE_NOTIFICATIONS_ON = "KEY_DEVICE_NOTIFICATIONS_ON";

    private static final int DIALOG_CONFIRM_CANCEL = 202;

    /**
     * Mirrors the checkbox and is updated only by its change listener, so it stays false until the
     * box is first checked.
     */
    private boolean mCheckBox;
    private ScrollView mScrollView;
    private EditDeviceNotificationsRecipientsDialog mRecipientsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
        setupDialogs();
        setupData(savedInstanceState);
    }

    private void setupDialogs() {
        // The recipients dialog's index is the list size before adding, which is 0 because the
        // list is new.
        mDialogs = new ArrayList<>();
        EditDeviceNotificationsRecipientsDialog recipientsDialog = new EditDeviceNotificationsRecipientsDialog(
                this, mDialogs.size(), mScrollView,
                (ViewGroup) findViewById(R.id.members_wrapper),
                (TextView) findViewById(R.id.message_device_notifications_on));
        mRecipientsDialog = recipientsDialog;
        mDialogs.add(recipientsDialog);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_DEVICE_NOTIFICATIONS_ON, mCheckBox);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // setChecked fires the change listener when the value differs, which also restores
        // mCheckBox and the visible sections.
        CheckBox checkBox = (CheckBox) findViewById(R.id.device_notifications);
        checkBox.setChecked(savedInstanceState.getBoolean(KEY_DEVICE_NOTIFICATIONS_ON));
    }

    private void setupViews() {
        setContentView(R.layout.settings_edit_device_notifications,
                R.layout.settings_edit_device_notifications_content,
                R.layout.save_cancel_toolbar);

        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        View v = findViewById(R.id.device_notifications_wrapper);
        final CheckBox checkBox = (CheckBox) findViewById(R.id.device_notifications);
        // A tap anywhere on the wrapper row toggles the box and goes through the same listener as
        // a direct tap.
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
     * Checked shows the member area and hides the off message; unchecked does the reverse.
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

    public void buttonConfirm(View target) {
        // Saves with the current box state; when the box is off, the save ignores the selected
        // member.
        saveDeviceNotifications(this, mCheckBox, mRecipientsDialog.getSelectedMember());
        setResult(RESULT_OK);
        finish();
    }

    public void buttonCancel(View target) {
        // When fieldChanged reports a change, asks for confirmation before discarding.
        if (fieldChanged()) {
            doDialogShow(DIALOG_CONFIRM_CANCEL);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like Cancel, including the confirmation prompt.
        buttonCancel(null);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_CONFIRM_CANCEL:
                CoziAlertDialog alert = new CoziAlertDialog(this, true);
                dialog = alert;
                // Only the confirm handler is set here; it ends the activity with RESULT_CANCELED.
                alert.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    public void onButtonClick() {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                alert.setTitle(R.string.message_confirm_cancel_settings_main);
                alert.setOkButtonText(R.string.button_yes);
                alert.setCancelButtonText(R.string.button_no);
                break;
                
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private void setupData(Bundle savedInstanceState) {
        // The box starts checked when the intent extra is true, otherwise when the stored
        // preference is true. With the extra false and the preference true it is checked. With
        // both false, setChecked is never called and the listener does not run.
        boolean defaultValue = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            boolean intentValue = extras.getBoolean(EXTRA_TURN_ON_BY_DEFAULT);
            if (intentValue) {
                defaultValue = true;
            }
        }
        if (!defaultValue) {
            defaultValue = PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON,
                    false);
        }
        if (defaultValue) {
            ((CheckBox) findViewById(R.id.device_notifications)).setChecked(true);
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
    public void onCloseEdit(EditDialog dialog) {}

    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        return new ResourceState.CoziDataType[] {
                ResourceState.CoziDataType.DEVICE_NOTIFICATION_SETTINGS
        };
    }

    @Override
    public void dataUpdated() {}

    @Override
    public void checkForErrors() {}

    @Override
    protected void updateErrorDialogDismissed() {}

    private boolean fieldChanged() {
        return true;
    }

    @Override
    protected int[] getButtonsToCobrand() {
        return new int[] { R.id.confirm, R.id.cancel };
    }

    @Override
    public boolean isEditActivity() {
        return true;
    }

    public void onLearnMoreClick(View v) {
        showDeviceNotificationsLearnMore(CobrandProvider.getInstance(this));
    }

    public static void saveDeviceNotifications(CoziBaseActivity activity, boolean enabled, HouseholdMember selectedMember) {
        // Stays null when notifications are off or no member is chosen, so both cases clear the
        // stored member.
        String newMemberId = null;
        if (enabled && selectedMember != null) {
            newMemberId = selectedMember.getId();
        }
        String deviceId = PreferencesUtils.getOrCreateAndGetDeviceId(activity);
        boolean originalSetting = PreferencesUtils.getBoolean(activity,
                PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false);
        boolean memberChanged = false;

        String oldMemberId = PreferencesUtils.getString(
                            activity,
                            PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID,
                            null);

        // Worked cases: stored a, saving on with b, deregisters a, registers b and reports a
        // change. Stored a, saving off, deregisters a and stores null. Stored a, saving on with a,
        // skips deregistering, reports no change, and still registers a again. With nothing
        // stored, a change is reported only when enabling.
        if (oldMemberId != null) {
            if (!oldMemberId.equals(newMemberId)) {
                DeviceNotificationSettingsProvider.getInstance(activity).deregisterMember(deviceId, oldMemberId);
                memberChanged = true;
            }
        } else {
            memberChanged = enabled;
        }

        if (enabled && newMemberId != null) {
            DeviceNotificationSettingsProvider.getInstance(activity).registerMember(deviceId, newMemberId);
        }

        // The on flag and member id are written in one call, so the next save compares against
        // both new values.
        PreferencesUtils.putBooleanWithString(activity,
                                                PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, enabled,
                                                PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, newMemberId);
        // Analytics reports On or Off only when the flag differs from the stored value read above,
        // otherwise No Change.
        String propertyEnabled = "No Change";
        if (originalSetting != enabled) {
            if (enabled) {
                propertyEnabled = "On";
            } else {
                propertyEnabled = "Off";
            }
        }
        AnalyticsUtils.trackEvent(activity, "ODN Saved", new String[] { "ODN Enabled", "ODN Change Member" },
                                    new String[] {  propertyEnabled, String.valueOf(memberChanged)});
        // Runs only after the new preferences are written.
        CoziNotificationService.initTimer(activity);
    }
}
