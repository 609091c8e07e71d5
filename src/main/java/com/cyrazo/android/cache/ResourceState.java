/*
 * Holds the cached state of one resource: its id, parent id, data type, change kind, JSON body,
 * sort key, request parameters and error details. Only the id comes from the constructor, and the
 * other fields stay null or zero until a setter or code in the same package fills them.
 * CoziDataType maps each kind of data to a broadcast action string and an update action string.
 * getModel parses the stored JSON on first use and keeps the result, so the JSON has to be set
 * before the model is first read.
 */
package com.cyrazo.android.cache;

import com.cyrazo.android.model.JsonUtils;
import com.cyrazo.android.model.Model;

import java.util.HashMap;
import java.util.Map;

public class ResourceState {

    /**
     * This is the type of mChangeType. A new instance holds null, not NONE, until setChangeType is
     * called.
     */
    public enum ChangeType {
        NONE,
        CREATE,
        UPDATE,
        DELETE
    }

    /**
     * This is the type of mErrorStatus. The class has no setter for that field, so it stays null
     * unless code in the cache package assigns it.
     */
    public enum ErrorStatus {
        SUCCESS,
        USER_NOTIFIED,
        RETRY,
        FAILED
    }

    /**
     * Each constant overrides both abstract methods with its own body, so a new constant must
     * supply both strings. Several constants share one pair: all four calendar and birthday types
     * map to APPOINTMENT_UPDATED and UPDATE_CALENDAR.
     */
    public enum CoziDataType {
        HOUSEHOLD {
            public String getBroadcastAction() { return "com.cyrazo.android.actions.HOUSEHOLD_UPDATED"; }
            public String getUpdateAction() { return "com.cyrazo.android.actions.UPDATE_HOUSEHOLD"; }
        },

        /** Calendar item */
        CALENDAR_ITEM {
            public String getBroadcastAction() { return "com.cyrazo.android.actions.APPOINTMENT_UPDATED"; }
            public String getUpdateAction() { return "com.cyrazo.android.actions.UPDATE_CALENDAR"; }
        },

        /** Calendar day */
        CALENDAR_DAY {
            public String getBroadcastAction() { return "com.cyrazo.android.actions.APPOINTMENT_UPDATED"; }
            public String getUpdateAction() { return "com.cyrazo.android.actions.UPDATE_CALENDAR"; }
        },

        /** Birthday item */
        BIRTHDAY_ITEM {
            public String getBroadcastAction() { return "com.cyrazo.android.actions.APPOINTMENT_UPDATED"; }
            public String getUpdateAction() { return "com.cyrazo.android.actions.UPDATE_CALENDAR"; }
        },


        /** Birthdays of a day */
        BIRTHDAYS_DAY {
            public String getBroadcastAction() { return "com.cyrazo.android.actions.APPOINTMENT_UPDATED"; }
            public String getUpdateAction() { return "com.cyrazo.android.actions.UPDATE_CALENDAR"; }
        },

        /** Shopping list */
        SHOPPING_LIST {
            // SHOPPING_LIST and SHOPPING_LISTS_ORDER broadcast the same action, and all three
            // shopping types share one update action, so the action string alone does not tell
            // them apart.
            public String getBroadcastAction() { return "com.cyrazo.android.actions.SHOPPING_LISTS_UPDATED"; }
            public String getUpdateAction() { return "com.cyrazo.android.actions.UPDATE_SHOPPING_LISTS"; }
        },

        /** Shopping list item */
        SHOPPING_LIST_ITEM {
            // The shopping widget providers register both this action and SHOPPING_LISTS_UPDATED.
            public String getBroadcastAction() { return "com.cyrazo.android.actions.SHOPPING_LIST_ITEM_UPDATED"; }
            public String getUpdateAction() { return "com.cyrazo.android.actions.UPDATE_SHOPPING_LISTS"; }
        },

        /** Shopping lists order */
        SHOPPING_LISTS_ORDER {
            public String getBroadcastAction() { return "com.cyrazo.android.actions.SHOPPING_LISTS_UPDATED"; }
            public String getUpdateAction() { return "com.cyrazo.android.actions.UPDATE_SHOPPING_LISTS"; }
        },

        /** Todo list */
        TODO_LIST {
            public String getBroadcastAction() { return "com.cyrazo.android.actions.TODO_LISTS_UPDATED"; }
            public String getUpdateAction() { return "com.cyrazo.android.actions.UPDATE_TODO_LISTS"; }
        },

        /** Todo list item */
        TODO_LIST_ITEM {
            public String getBroadcastAction() { return "com.cyrazo.android.actions.TODO_LIST_ITEM_UPDATED"; }
            public String getUpdateAction() { return "com.cyrazo.android.actions.UPDATE_TODO_LISTS"; }
        },

        /** Todo lists order */
        TODO_LISTS_ORDER {
            public String getBroadcastAction() { return "com.cyrazo.android.actions.TODO_LISTS_UPDATED"; }
            public String getUpdateAction() { return "com.cyrazo.android.actions.UPDATE_TODO_LISTS"; }
        },

        /** Journal post */
        JOURNAL_POST {
            public String getBroadcastAction() { return "com.cyrazo.android.actions.JOURNAL_UPDATED"; }
            public String getUpdateAction() { return "com.cyrazo.android.actions.UPDATE_JOURNAL"; }
        },

        /** Journal settings */
        JOURNAL_SETTINGS {
            public String getBroadcastAction() { return "com.cyrazo.android.actions.JOURNAL_SETTINGS_UPDATED"; }
            public String getUpdateAction() { return "com.cyrazo.android.actions.UPDATE_JOURNAL_SETTINGS"; }
        },
        
        /** Photo upload */
        PHOTO {
            public String getBroadcastAction() { return "com.cyrazo.android.actions.PHOTO_UPLOADED"; }
            // PHOTO is the only constant whose update action is null, so callers of
            // getUpdateAction must handle null.
            public String getUpdateAction() { return null; }
        },
        
        /** Phone Settings */
        PHONE_SETTINGS {
        	public String getBroadcastAction() { return "com.cyrazo.android.actions.PHONE_SETTINGS_UPDATED"; }
            public String getUpdateAction() { return "com.cyrazo.android.actions.UPDATE_PHONE_SETTINGS"; }
        },
        
        /** Carrier Information */
        CARRIER_INFORMATION {
        	public String getBroadcastAction() { return "com.cyrazo.android.actions.CARRIER_INFORMATION_UPDATED"; }
            public String getUpdateAction() { return "com.cyrazo.android.actions.UPDATE_CARRIER_INFORMATION"; }            
        },

        /** Client Status */
        CLIENT_STATUS {
            public String getBroadcastAction() { return "com.cyrazo.android.actions.CLIENT_STATUS_UPDATED"; }
            public String getUpdateAction() { return "com.cyrazo.android.actions.UPDATE_CLIENT_STATUS"; }
        },

        /** Cobrand */
        COBRAND {
            public String getBroadcastAction() { return "com.cyrazo.android.actions.COBRAND_UPDATED"; }
            public String getUpdateAction() { return "com.cyrazo.android.actions.UPDATE_COBRAND_STATUS"; }
        },

        /** Subscription */
        SUBSCRIPTION {
            public String getBroadcastAction() { return "com.cyrazo.android.actions.SUBSCRIPTION_UPDATED"; }
            public String getUpdateAction() { return "com.cyrazo.android.actions.UPDATE_SUBSCRIPTION"; }
        },

        /** Subscription Offering */
        SUBSCRIPTION_OFFERING {
            public String getBroadcastAction() { return "com.cyrazo.android.actions.SUBSCRIPTION_OFFERING_UPDATED"; }
            public String getUpdateAction() { return "com.cyrazo.android.actions.UPDATE_SUBSCRIPTION_OFFERING"; }
        },
        SIGN_UP {
            public String getBroadcastAction() { return "com.cyrazo.android.actions.SIGNUP_COMPLETED"; }
            public String getUpdateAction() { return "com.cyrazo.android.actions.DO_SIGNUP"; }
        },
        FAMILY_MESSAGE {
        	public String getBroadcastAction() { return "com.cyrazo.android.actions.MESSAGES_UPDATED"; }
        	public String getUpdateAction() { return "com.cyrazo.android.actions.ACTION_UPDATE_MESSAGES"; }
        },
        DEVICE_NOTIFICATION_SETTINGS {
            public String getBroadcastAction() { return "com.cyrazo.android.actions.DEVICE_NOTIFICATION_SETTINGS_UPDATED"; }
            public String getUpdateAction() { return "com.cyrazo.android.actions.UPDATE_DEVICE_NOTIFICATION_SETTINGS"; }
        },
        PENDING_REMINDERS {
            public String getBroadcastAction() { return "com.cyrazo.android.actions.PENDING_REMINDERS_UPDATED"; }
            public String getUpdateAction() { return "com.cyrazo.android.actions.UPDATE_PENDING_REMINDERS"; }
        },
        /**
         * The lone semicolon ends the constant list; it is required because the abstract method
         * declarations follow it.
         */
        ;

        /**
         * Returns the broadcast action for data of this type.
         *
         * @return a string representing the broadcast action for this type.
         */
        public abstract String getBroadcastAction();

        /**
         * Returns the action that requests an update of data of this type.
         *
         * @return a string representing the update action for this type, or null if there is none.
         */
        public abstract String getUpdateAction();
    }

    /**
     * These fields have package access, so other classes in the cache package can read and write
     * them directly, bypassing the accessors.
     */
    String mId;
    String mParentId;
    CoziDataType mDataType;
    /**
     * This value is stored and returned as given; besides toString, nothing in this class reads
     * it.
     */
    long mLastLocalChange;
    ChangeType mChangeType;
    String mJson;
    long mSort;
    Map<String, String> mParams;
    /**
     * These three have getters but no setters here. On a new instance they read null, null and 0.
     */
    ErrorStatus mErrorStatus;
    String mErrorMsg;
    int mStatusCode;

    /**
     * Cache for getModel; it stays null until the first call parses mJson.
     */
    Model mModel = null;

    /**
     * Only the id is set here. mChangeType, mDataType and mJson start null, and mSort and
     * mLastLocalChange start at 0.
     */
    public ResourceState(String id) {
        mId = id;
    }

    public long getTimeLastLocalChange() {
        return mLastLocalChange;
    }

    public void setTimeLastLocalChange(long timeLastLocalChange) {
        mLastLocalChange = timeLastLocalChange;
    }

    public ChangeType getChangeType() {
        return mChangeType;
    }

    public void setChangeType(ChangeType changeType) {
        mChangeType = changeType;
    }

    public CoziDataType getDataType() {
        return mDataType;
    }

    public void setDataType(CoziDataType type) {
        mDataType = type;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getParentId() {
        return mParentId;
    }

    public void setParentId(String parentId) {
        mParentId = parentId;
    }

    public String getJson() {
        return mJson;
    }

    public void setJson(String json) {
        mJson = json;
    }

    public long getSort() {
        return mSort;
    }

    public void setSort(long sort) {
        mSort = sort;
    }

    public Map<String, String> getParams() {
        // The map is created on first access, so this getter never returns null. Callers add
        // parameters by changing the returned map, which is the same instance on every later call.
        if (mParams == null) {
            mParams = new HashMap<String, String>();
        }
        return mParams;
    }

    public ErrorStatus getErrorStatus() {
        return mErrorStatus;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String toString() {
        // Builds a multi-line dump between begin and end markers, one field per line, and null
        // fields print as "null". For a new ResourceState("a"), Sort prints 0 and Params prints
        // {}. Calling getParams here creates the empty map as a side effect.
        String retval = "";
        retval += "----- Begin ResourceState -----\n";
        retval += "ID: " + getId() + "\n";
        retval += "ChangeType: " + getChangeType() + "\n";
        retval += "DataType: " + getDataType() + "\n";
        retval += "Json: " + getJson() + "\n";
        retval += "Params: " + getParams() + "\n";
        retval += "ParentId: " + getParentId() + "\n";
        retval += "Sort: " + getSort() + "\n";
        retval += "StatusCode: " + getStatusCode() + "\n";
        retval += "TimeLastLocalChange: " + getTimeLastLocalChange() + "\n";
        retval += "ErrorStatus: " + getErrorStatus() + "\n";
        retval += "ErrorMsg: " + getErrorMsg() + "\n";
        retval += "----- End ResourceState -----\n";
        return retval;
    }

    /**
     * The first call parses mJson into theModel through JsonUtils and stores the result in mModel.
     * The cast to Model requires the parsed object to be a Model subtype. Later calls skip parsing
     * and return the stored object cast to T, whatever class they pass. A later setJson does not
     * replace the stored object.
     */
    public <T> T getModel(Class<T> theModel) {
        if (mModel == null) {
            mModel = (Model)JsonUtils.jsonStringToModel(getJson(), theModel);
        }
        return (T)mModel;
    }
}
