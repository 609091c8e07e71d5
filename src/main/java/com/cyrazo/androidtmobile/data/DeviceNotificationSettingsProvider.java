/*
 * Queues a change that registers or deregisters a member's device for notifications. Each request
 * builds a settings object holding one member setting for that member and device. registerMember
 * and deregisterMember pass it to the inherited updateModel, which stores an UPDATE in the
 * transaction cache and starts the REST service to process local changes.
 * createUpdateResourceState builds the same payload as a CREATE state and returns it without
 * storing it. One lazily created instance is shared, and setInstance can replace it.
 */
package com.cyrazo.androidtmobile.data;

import android.content.Context;

import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.model.DeviceNotificationSettings;

/***
 * DeviceNotificationSettingsProvider is a singleton that queues changes
 * to a user's list of registered devices.
 */
public class DeviceNotificationSettingsProvider extends DataProvider {
    private static DeviceNotificationSettingsProvider sInstance = null;

    /**
     * Once the instance exists, the context passed on later calls is ignored.
     */
    public static DeviceNotificationSettingsProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceNotificationSettingsProvider(context);
        }
        return sInstance;
    }

    private DeviceNotificationSettingsProvider(Context context) {
        super(context);
    }

    /**
     * For unit tests - sets the global instance variable of this class.
     */
    public static void setInstance(DeviceNotificationSettingsProvider newInstance) {
        sInstance = newInstance;
    }

    /**
     * Register this Cozi member as having an Android device.
     */
    public void registerMember(String deviceId, String memberId) {
        // The action string is copied as is into the member setting's action field.
        registerOrDeregister(deviceId, memberId, "register");
    }

    /**
     * Deregister this member from having an Android device.
     */
    public void deregisterMember(String deviceId, String memberId) {
        registerOrDeregister(deviceId, memberId, "deregister");
    }

    private static DeviceNotificationSettings createDeviceNotificationSettingsObject(String deviceId,
                                                                                    String memberId,
                                                                                    String action) {
        DeviceNotificationSettings deviceNotificationSettings = new DeviceNotificationSettings();
        DeviceNotificationSettings.MemberSetting memberSetting = deviceNotificationSettings.new MemberSetting();
        memberSetting.setMemberId(memberId);
        // The member id also serves as the model's transaction cache id.
        deviceNotificationSettings.setTransactionCacheId(memberId);
        memberSetting.setDeviceId(deviceId);
        memberSetting.setAction(action);
        deviceNotificationSettings.addMemberSetting(memberSetting);
        return deviceNotificationSettings;
    }

    private void registerOrDeregister(String deviceId, String memberId, String action) {
        updateModel(ResourceState.CoziDataType.DEVICE_NOTIFICATION_SETTINGS,
                    createDeviceNotificationSettingsObject(deviceId, memberId, action));
    }

    /**
     * Unlike registerOrDeregister, this neither writes to the cache nor starts the service; the
     * caller decides what to do with the returned state.
     */
    public static ResourceState createUpdateResourceState(String deviceId, String memberId, String action) {
        ResourceState update = new ResourceState(memberId);
        update.setDataType(ResourceState.CoziDataType.DEVICE_NOTIFICATION_SETTINGS);
        update.setChangeType(ResourceState.ChangeType.CREATE);
        update.setJson(createDeviceNotificationSettingsObject(deviceId, memberId, action).getJSONString());
        return update;
    }
}
