/*
 * Builds device notification settings holding a single member setting for a register or deregister
 * action. It can send them in either of two ways. registerMember and deregisterMember pass them to
 * updateModel, which writes them to the transaction cache as an UPDATE and starts the REST service
 * to process local changes. createUpdateResourceState instead returns a CREATE resource state for
 * the caller to use and leaves the cache alone. The provider is a lazily created singleton that
 * setInstance can replace.
 */
package com.cyrazo.android.data;

import android.content.Context;

import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.cache.ResourceState.ChangeType;
import com.cyrazo.android.cache.ResourceState.CoziDataType;
import com.cyrazo.android.model.DeviceNotificationSettings;

public class DeviceNotificationSettingsProvider extends DataProvider {
    private static DeviceNotificationSettingsProvider sInstance = null;

    public static DeviceNotificationSettingsProvider getInstance(Context context){
    	if (sInstance == null) {
    		sInstance = new DeviceNotificationSettingsProvider(context);
    	}
		return sInstance;
	}

    /**
     * Private, so instances come from getInstance or setInstance; DataProvider keeps the
     * application context.
     */
    private DeviceNotificationSettingsProvider(Context context) {
        super(context);
    }
    
	public static void setInstance(DeviceNotificationSettingsProvider newInstance){
		sInstance = newInstance;
	}
    
    public void registerMember(String deviceId, String memberId) {
    	registerOrDeregister(deviceId, memberId, "register");
    }

    public void deregisterMember(String deviceId, String memberId) {
    	registerOrDeregister(deviceId, memberId, "deregister");
    }
    
    /**
     * The member id doubles as the transaction cache id of the settings object.
     */
    private static DeviceNotificationSettings createDeviceNotificationSettingsObject(String deviceId, String memberId, String action) {
    	DeviceNotificationSettings deviceNotificationSettings = new DeviceNotificationSettings();
    	DeviceNotificationSettings.MemberSetting memberSetting = deviceNotificationSettings.new MemberSetting();

    	memberSetting.setMemberId(memberId);
    	deviceNotificationSettings.setTransactionCacheId(memberId);
    	memberSetting.setDeviceId(deviceId);
    	// The action is "register" or "deregister" from the public methods, or whatever string the
    	// caller passes to createUpdateResourceState.
    	memberSetting.setAction(action);
    	deviceNotificationSettings.addMemberSetting(memberSetting);
    	
    	return deviceNotificationSettings;
    }
    
    private void registerOrDeregister(String deviceId, String memberId, String action) {
		updateModel(CoziDataType.DEVICE_NOTIFICATION_SETTINGS, createDeviceNotificationSettingsObject(deviceId, memberId, action));
    }
    
    /** Creates a resource state for a device notification settings change without touching the cache. */
    public static ResourceState createUpdateResourceState(String deviceId, String memberId, String action){
    	// Keyed by memberId and marked CREATE, unlike the updateModel path, which marks the same
    	// payload as UPDATE.
    	ResourceState deviceNotificationsUpdate = new ResourceState(memberId);
    	deviceNotificationsUpdate.setDataType(CoziDataType.DEVICE_NOTIFICATION_SETTINGS);
    	deviceNotificationsUpdate.setChangeType(ChangeType.CREATE);
    	deviceNotificationsUpdate.setJson(createDeviceNotificationSettingsObject(deviceId, memberId, action).getJSONString());
    	return deviceNotificationsUpdate;
    }
}
