/*
 * Holds a "members" array of MemberSetting children, each giving a member id, a device id and a
 * register or deregister action. The object's id is not read from JSON. It is a transaction cache
 * id that starts as "deviceNotificationSettingsId" and changes only through setTransactionCacheId,
 * because setId and setRandomId do nothing. Member settings are attached through addMemberSetting,
 * which links each child to this object and then appends it.
 */
package com.cyrazo.androidsony.model;

import org.json.JSONObject;

/**
 * The data model representation of a simple array of {@link MemberSetting}s for the device notification settings API.
 * 
 */
public class DeviceNotificationSettings extends Model {
    private static final String MEMBERS = "members";
    private String mTransactionCacheId = "deviceNotificationSettingsId";

    public DeviceNotificationSettings() {
        super();
    }

    public DeviceNotificationSettings(String jsonString) {
        super(jsonString);
    }

    public DeviceNotificationSettings(JSONObject jo) {
        super(jo);
    }

    @Override
    public String getId() {
        return mTransactionCacheId;
    }

    @Override
    protected String getIdFieldName() {
        return null; // no native id field to match this up with.
    }

    @Override
    public void setRandomId() {
        // no op; the id is the transaction cache identifier.
    }

    /**
     * Ignored so that generic id assignment cannot replace the transaction cache id; change it
     * with setTransactionCacheId.
     */
    @Override
    public void setId(String newId) {
        // Do nothing
    }

    /**
     * Sets this object as the child's parent before appending it under members.
     */
    public void addMemberSetting(MemberSetting memberSetting) {
        memberSetting.setParent(this);
        addChild(MEMBERS, memberSetting);
    }

    public void setTransactionCacheId(String newId) {
        mTransactionCacheId = newId;
    }

    /**
     * An inner class, so each instance needs an enclosing DeviceNotificationSettings, created with
     * settings.new MemberSetting().
     */
    public class MemberSetting extends Model.Child {
        private static final String ACTION = "action"; // "register" or "deregister"
        public static final String ACTION_REGISTER = "register";
        public static final String ACTION_DEREGISTER = "deregister";
        private static final String MEMBER_ID = "id";
        private static final String DEVICE_ID = "deviceId";
        private static final String FAKE_TRANSACTION_ID_MEMBER_SETTINGS  = "fakeTransactionIdMemberSettings";

        /**
         * Returns a fixed placeholder key rather than MEMBER_ID, so the member id is not used as
         * the child's identity field.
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

        public void setMemberId(String text) {
            set(MEMBER_ID, text);
        }

        public void setDeviceId(String text) {
            set(DEVICE_ID, text);
        }

        public String getAction() {
            return getString(ACTION);
        }

        /**
         * Expected values are ACTION_REGISTER or ACTION_DEREGISTER; other strings are stored
         * without a check.
         */
        public void setAction(String action) {
            set(ACTION, action);
        }

    }
}
