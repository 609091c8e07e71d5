/*
 * Registers or deregisters a member for notifications on a device. Each call wraps a
 * DeviceNotificationSettings model that holds one member setting with the device id, the member id
 * and an action string. registerMember and deregisterMember queue that model through
 * DataProvider.updateModel. createUpdateResourceState only builds an equivalent CREATE change for
 * the caller.
 */
package com.cyrazo.androidsony.data;

import android.content.Context;

import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.cache.ResourceState.ChangeType;
import com.cyrazo.androidsony.cache.ResourceState.CoziDataType;
import com.cyrazo.androidsony.model.DeviceNotificationSettings;
import com.cyrazo.androidsony.model.DeviceNotificationSettings.MemberSetting;

public class DeviceNotificationSettingsProvider extends DataProvider {
    /**
     * Created lazily on the first getInstance call and replaceable through setInstance.
     */
    private static DeviceNotificationSettingsProvider sInstance = null;
    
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
     * Swaps the shared instance; later getInstance calls return newInstance, including null, which
     * makes the next getInstance build a new one.
     */
    public static void setInstance(DeviceNotificationSettingsProvider newInstance) {
        sInstance = newInstance;
    }
    
    public void registerMember(String deviceId, String memberId) {
        registerOrDeregister(deviceId, memberId, "register");
    }
    
    public void deregisterMember(String deviceId, String memberId) {
        registerOrDeregister(deviceId, memberId, "deregister"); 
    }
    
    /**
     * Builds a settings model holding exactly one member setting. The transaction cache id is the
     * member id, so both the queued update and createUpdateResourceState key the change by member.
     */
    private static DeviceNotificationSettings createDeviceNotificationSettingsObject(String deviceId, String memberId, String action) {
        DeviceNotificationSettings deviceNotificationSettings = new DeviceNotificationSettings();
        // MemberSetting is an inner class, so it needs the enclosing settings object to be
        // constructed.
        MemberSetting mSetting = deviceNotificationSettings.new MemberSetting();
        mSetting.setMemberId(memberId);
        deviceNotificationSettings.setTransactionCacheId(memberId);
        mSetting.setDeviceId(deviceId);
        mSetting.setAction(action);
        deviceNotificationSettings.addMemberSetting(mSetting);
        
        return deviceNotificationSettings;
    }
    
    private void registerOrDeregister(String deviceId, String memberId, String action) {
        updateModel(CoziDataType.DEVICE_NOTIFICATION_SETTINGS, createDeviceNotificationSettingsObject(deviceId, memberId, action));
    }

    /**
     * Unlike registerOrDeregister, this marks the change as CREATE and returns it without writing
     * it to the cache or starting the service.
     */
    public static ResourceState createUpdateResourceState(String deviceId, String memberId, String action){
        ResourceState update = new ResourceState(memberId);
        update.setDataType(CoziDataType.DEVICE_NOTIFICATION_SETTINGS);
        update.setChangeType(ChangeType.CREATE);
        update.setJson(createDeviceNotificationSettingsObject(deviceId, memberId, action).getJSONString());
        
        return update;
    }
    
}
