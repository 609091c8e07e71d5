/*
 * Edits whether this device shows notifications, and for which household member. The checkbox
 * listener keeps mCheckBox and the visible panels in step, and the recipients dialog supplies the
 * chosen member. Confirming passes both to saveDeviceNotifications. That method unregisters any
 * old member, registers the new one, stores both preferences, logs an analytics event and restarts
 * the notification timer. Cancelling always asks for confirmation before closing without saving.
 */
package com.cyrazo.android.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.data.DeviceNotificationSettingsProvider;
import com.cyrazo.android.model.HouseholdMember;
import com.cyrazo.android.notificationservice.CoziNotificationService;
import com.cyrazo.android.util.AnalyticsUtils;
import com.cyrazo.android.util.PreferencesUtils;
import com.cyrazo.android.widget.CoziAlertDialog;
import com.cyrazo.android.widget.EditDeviceNotificationsRecipientsDialog;
import com.cyrazo.android.widget.EditDialog;

import java.util.ArrayList;

public class SettingsEditDeviceNotifications extends CoziBaseActivity implements EditDialog.OnCloseEditListener, View.OnClickListener {
    /**
     * Input Extras. These extras are used to tell Cozi what to do on launch.
     */
    public static final String EXTRA_TURN_ON_BY_DEFAULT = "EXTRA_TURN_ON_BY_DEFAULT";


    /**
     * Dialog IDs
     */
    private static final int DIALOG_CONFIRM_CANCEL = 202;

    private EditDeviceNotificationsRecipientsDialog mRecipientsDialog;
    private ScrollView mScrollView;

    /**
     * Save keys
     */
    private static final String KEY_DEVICE_NOTIFICATIONS_ON = "KEY_DEVICE_NOTIFICATIONS_ON";
    /**
     * Mirrors the checkbox through its change listener; this value, not the view, is what gets
     * saved and persisted across recreation.
     */
    private boolean mCheckBox;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must exist before setupDialogs, which hands mScrollView and other views to the
        // recipients dialog.
        setupViews();
        setupDialogs();

        setupData(savedInstanceState);
    }

    private void setupDialogs() {
        // The dialog's id is the list size before it is added, so here it is 0 and matches its
        // index in mDialogs.
        mDialogs = new ArrayList<>();

        mRecipientsDialog = new EditDeviceNotificationsRecipientsDialog(this, mDialogs.size(), mScrollView, (ViewGroup) findViewById(R.id.members_wrapper), (TextView) findViewById(R.id.message_device_notifications_on));
        mDialogs.add(mRecipientsDialog);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_DEVICE_NOTIFICATIONS_ON, mCheckBox);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        CheckBox checkBox = (CheckBox) findViewById( R.id.device_notifications );
        // Setting the checkbox fires its change listener, which updates mCheckBox and the shown
        // panels too.
        checkBox .setChecked(savedInstanceState.getBoolean(KEY_DEVICE_NOTIFICATIONS_ON));
    }


    private void setupViews() {
        setContentView(R.layout.settings_edit_device_notifications, R.layout.settings_edit_device_notifications_content, R.layout.save_cancel_toolbar);
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);

        View v = findViewById(R.id.device_notifications_wrapper);
        final CheckBox checkBox = (CheckBox) findViewById(R.id.device_notifications);
        // Tapping anywhere on the wrapper row toggles the checkbox, which goes through the same
        // listener as a direct tap.
        v.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                checkBox.toggle();
            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mCheckBox = isChecked;
                updateText(isChecked);
            }
        });
    }


    /**
     * Checked shows the member picker and hides the notifications-off message; unchecked does the
     * reverse.
     */
    private void updateText(boolean isChecked) {
        View deviceUsersWrapperView = findViewById(R.id.device_users_wrapper);
        if ( isChecked ) {
            deviceUsersWrapperView.setVisibility(View.VISIBLE);
            View messageWhileOffView = findViewById(R.id.device_notifications_off);
            messageWhileOffView.setVisibility( View.GONE);
        } else {
            deviceUsersWrapperView.setVisibility( View.GONE);
            View messageWhileOffView = findViewById(R.id.device_notifications_off);
            messageWhileOffView.setVisibility( View.VISIBLE);
        }
    }


    @Override
    protected int[] getButtonsToCobrand() {
        return new int[] { R.id.confirm, R.id.cancel };
    }

    @Override
    public boolean isEditActivity() {
        return true;
    }

    public void onLearnMoreClick(View view) {
        showDeviceNotificationsLearnMore(CobrandProvider.getInstance(this));
    }

    /**
     * Static, so other activities can save the same setting. When disabled, or when no member is
     * chosen, the stored member id becomes null.
     */
    public static void saveDeviceNotifications(CoziBaseActivity activity, boolean enabled, HouseholdMember selectedMember) {
        String newMemberId = null;
        if ( enabled && selectedMember != null ) {
            newMemberId = selectedMember.getId();
        }

        String deviceId = PreferencesUtils.getOrCreateAndGetDeviceId(activity);

        boolean originalSetting = PreferencesUtils.getBoolean(activity, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false);

        boolean memberChanged = false;
        String oldMemberId = PreferencesUtils.getString(activity, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, null);
        // An old member that differs from the new one, including a null new id, is unregistered
        // first. For example, old "a" with new "b" unregisters "a" and registers "b". Turning off
        // with old "a" only unregisters "a".
        if ( oldMemberId != null ) {
            if ( !oldMemberId.equals(newMemberId) ) {
                // member changed, deregister the old one
                DeviceNotificationSettingsProvider.getInstance(activity).deregisterMember(deviceId, oldMemberId);
                memberChanged = true;
            }
        } else {
            // with no old member, anything but the Off setting is a change
            memberChanged = enabled;
        }

        // This runs even when the member is unchanged, so the same member is registered again.
        if ( enabled &&  newMemberId != null ) {
            DeviceNotificationSettingsProvider.getInstance(activity).registerMember(deviceId, newMemberId);
        }

        // Both preferences are written in one call, so the on flag and member id are stored
        // together.
        PreferencesUtils.putBooleanWithString(activity, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, enabled, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, newMemberId);

        // Reports "On" or "Off" only when the flag flipped from the stored value; otherwise "No
        // Change".
        String propertyEnabled ="No Change";
        if ( originalSetting != enabled ) {
            propertyEnabled = enabled ? "On" : "Off";
        }
        AnalyticsUtils.trackEvent(activity, "ODN Saved", new String[] {"ODN Enabled", "ODN Change Member" }, new String[]{propertyEnabled, String.valueOf(memberChanged)});

        // Restarted after the preferences are written, so it uses the new setting.
        CoziNotificationService.initTimer(activity);
    }

    public void buttonConfirm(View view) {
        saveDeviceNotifications(this, mCheckBox, mRecipientsDialog.getSelectedMember());

        setResult(RESULT_OK);

        finish();
    }

    public void buttonCancel(View view) {
        // fieldChanged returns true in every case, so cancelling always shows the confirmation
        // dialog.
        if (fieldChanged()) {
            doDialogShow(DIALOG_CONFIRM_CANCEL);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        // The back key goes through the same confirmation as the cancel button.
        buttonCancel(null);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_CONFIRM_CANCEL: {
                CoziAlertDialog confirmDialog = new CoziAlertDialog(this, true);
                dialog = confirmDialog;

                // Choosing yes discards the edits; choosing no only closes the dialog and keeps
                // the activity open.
                confirmDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    public void onButtonClick() {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                confirmDialog.setTitle(R.string.message_confirm_cancel_settings_main);
                confirmDialog.setOkButtonText(R.string.button_yes);
                confirmDialog.setCancelButtonText(R.string.button_no);

                break;
            }
            default:
                // Any other id goes to the base activity's dialogs.
                dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    @Override
    protected void updateErrorDialogDismissed() {
        // Nothing to do.
    }

    private void setupData(Bundle savedInstanceState) {
        // The launch extra turns the box on; otherwise the stored preference decides. Neither can
        // turn it off, so an unchecked box keeps the layout's default panels.
        boolean turnOnCheckBox = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            boolean extraChecked = extras.getBoolean(EXTRA_TURN_ON_BY_DEFAULT);
            if ( extraChecked) {

                turnOnCheckBox = true;
            }
        }

        if (!turnOnCheckBox) {
            turnOnCheckBox = PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false);
        }


        if ( turnOnCheckBox ) {
            CheckBox checkBox = (CheckBox) findViewById( R.id.device_notifications );
            checkBox.setChecked(true);
        }
    }

    public void onClick(View v) {
        // The view's tag is expected to hold a member id string; it is only logged.
        String memberId = (String) v.getTag();
        Log.d("CLICKED: ", memberId);
    }

    public void onClose() {
        // Scrolls back to the top when a dialog closes.
        mScrollView.smoothScrollTo(0, 0);
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        return new ResourceState.CoziDataType[] { ResourceState.CoziDataType.DEVICE_NOTIFICATION_SETTINGS};
    }

    @Override
    public void dataUpdated() {}

    @Override
    public void checkForErrors() {}

    @Override
    public void onCloseEdit(EditDialog dialog) {}

    private boolean fieldChanged() {
       return true;
    }


}
