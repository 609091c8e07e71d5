/*
 * Carries per-member device notification settings: each MemberSetting child holds a member id, a
 * device id and a register or deregister action, stored under "members". The object has no id of
 * its own. Setting an id does nothing, and getId returns a transaction cache id that starts as a
 * fixed string and can be replaced through setTransactionCacheId.
 */
package com.cyrazo.androidtmobile.model;

import org.json.JSONObject;

public class DeviceNotificationSettings extends Model {
	private static final String MEMBERS = "members";
	/**
	 * Returned by getId; it stays this default string until setTransactionCacheId replaces it.
	 */
	private String mTransactionCacheId = "deviceNotificationSettingsId";

	public DeviceNotificationSettings() {
		super();
	}

	public DeviceNotificationSettings(String string) {
		super(string);
	}

	public DeviceNotificationSettings(JSONObject ob) {
		super(ob);
	}

	@Override
	public void setId(String id) {
		// nothing since this object does not have an id
	}

	@Override
	public void setRandomId() {
		// nothing since this object does not have an id
	}

	@Override
	public String getId() {
		return mTransactionCacheId;
	}
	
	@Override
	protected String getIdFieldName() {
		return null;
	}

	/**
	 * Members are appended under the "members" key; each call adds another child.
	 */
	public void addMemberSetting(MemberSetting memberSetting) {
		// be sure to set up parent relationship
		memberSetting.setParent(this);
		addChild(MEMBERS, memberSetting);
	}

	public void setTransactionCacheId(String transactionCacheId) {
		mTransactionCacheId = transactionCacheId;
	}
	
	/**
	 * An inner (non-static) class, so each setting is created through a DeviceNotificationSettings
	 * instance.
	 */
	public class MemberSetting extends Child {
		private static final String MEMBER_ID = "id";
		private static final String FAKE_TRANSACTION_ID_MEMBER_SETTINGS = "fakeTransactionIdMemberSettings";
		private static final String ACTION = "action";
		private static final String DEVICE_ID = "deviceId";
		
		/**
		 * Values meant for setAction.
		 */
		public static final String ACTION_REGISTER = "register";
		public static final String ACTION_DEREGISTER = "deregister";
		
		
		//transaction cache ID 
		@Override
		protected String getIdFieldName() {
			// Points at a field name that the setters here never fill.
			return FAKE_TRANSACTION_ID_MEMBER_SETTINGS;
		}
		
		public String getMemberId() {
			return getString(MEMBER_ID);
		}
		
		public String getDeviceId() {
			return getString(DEVICE_ID);
		}
		
		public void setMemberId(String memberId){
			set(MEMBER_ID, memberId);
		}
		
		public void setDeviceId(String deviceId) {
			set(DEVICE_ID, deviceId);			
		}
		
		public String getAction() {
			return getString(ACTION);
		}
		
		public void setAction(String action) {
			set(ACTION, action);
		}
	}
}
