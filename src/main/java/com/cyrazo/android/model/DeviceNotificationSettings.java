/*
 * Holds per-member device notification registrations as a Model whose children, stored under
 * "members", are MemberSetting entries carrying a member id, a device id and a register or
 * deregister action. The object has no id in its JSON: getId returns a settable cache id that
 * starts as a fixed string, while setId and setRandomId do nothing.
 */
package com.cyrazo.android.model;

import org.json.JSONObject;

public class DeviceNotificationSettings extends Model {
    private static final String MEMBERS = "members";
    /**
     * Returned by getId; change it only through setTransactionCacheId, since setId ignores its
     * argument.
     */
    private String mTransactionCacheId = "deviceNotificationSettingsId";

    @Override
    protected String getIdFieldName() {
        return null;
    }
    
    @Override
    public void setRandomId() {
    }
    
    @Override
    public void setId(String id) {
    }

    public DeviceNotificationSettings() {
    	super();
    }    

    public DeviceNotificationSettings(String entireJsonAsString) {
        super(entireJsonAsString);
    }
    
    public DeviceNotificationSettings(JSONObject obj) {
        super(obj);
    }

    @Override
    public String getId() {
        return mTransactionCacheId;
    }

    /**
     * Links the setting to this object before storing it under members; duplicates are not checked
     * here.
     */
    public void addMemberSetting(MemberSetting memberSetting) {
        memberSetting.setParent(this);
        addChild(MEMBERS, memberSetting);
    }

    public void setTransactionCacheId(String newId) {
        mTransactionCacheId = newId;
    }

    /**
     * Inner rather than static, so each setting is created through an enclosing
     * DeviceNotificationSettings instance.
     */
    public class MemberSetting extends Model.Child {
        private static final String FAKE_TRANSACTION_ID_MEMBER_SETTINGS = "fakeTransactionIdMemberSettings";
        private static final String MEMBER_ID = "id";
        private static final String DEVICE_ID = "deviceId";
        private static final String ACTION = "action";
        /**
         * Intended values for setAction, which itself stores any string given.
         */
        public static final String ACTION_REGISTER = "register";
        public static final String ACTION_DEREGISTER = "deregister";

        /**
         * The id is read from a fixed placeholder field rather than from MEMBER_ID.
         */
        @Override
        protected String getIdFieldName() {
            return FAKE_TRANSACTION_ID_MEMBER_SETTINGS;
        }

        public String getMemberId() {
            return getString(MEMBER_ID);
        }

        public String getDeviceId() {
            return getString(DEVICE_ID);
        }

        public void setMemberId(String id) {
            set(MEMBER_ID, id);
        }

        public void setDeviceId(String id) {
            set(DEVICE_ID, id);
        }

        public String getAction() {
            return getString(ACTION);
        }

        public void setAction(String action) {
            set(ACTION, action);
        }
    }
}
