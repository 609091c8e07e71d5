package com.cyrazo.androidfree.cache;

import com.cyrazo.androidfree.model.JsonUtils;
import com.cyrazo.androidfree.model.Model;

import java.util.HashMap;
import java.util.Map;

public class ResourceState {

    // ================================ NESTED TYPES ================================

    public static enum CoziDataType {
        HOUSEHOLD {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.HOUSEHOLD_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.UPDATE_HOUSEHOLD";
            }
        },
        /**
         * CALENDAR_ITEM, CALENDAR_DAY, BIRTHDAY_ITEM and BIRTHDAYS_DAY all return the same
         * broadcast and update actions, so a receiver cannot tell from the action alone which of
         * the four changed.
         */
        CALENDAR_ITEM {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.APPOINTMENT_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.UPDATE_CALENDAR";
            }
        },
        CALENDAR_DAY {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.APPOINTMENT_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.UPDATE_CALENDAR";
            }
        },
        BIRTHDAY_ITEM {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.APPOINTMENT_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.UPDATE_CALENDAR";
            }
        },
        BIRTHDAYS_DAY {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.APPOINTMENT_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.UPDATE_CALENDAR";
            }
        },
        SHOPPING_LIST {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.SHOPPING_LISTS_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.UPDATE_SHOPPING_LISTS";
            }
        },
        /**
         * Item changes broadcast their own action but request the same update action as
         * SHOPPING_LIST and SHOPPING_LISTS_ORDER.
         */
        SHOPPING_LIST_ITEM {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.SHOPPING_LIST_ITEM_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.UPDATE_SHOPPING_LISTS";
            }
        },
        SHOPPING_LISTS_ORDER {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.SHOPPING_LISTS_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.UPDATE_SHOPPING_LISTS";
            }
        },
        TODO_LIST {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.TODO_LISTS_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.UPDATE_TODO_LISTS";
            }
        },
        TODO_LIST_ITEM {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.TODO_LIST_ITEM_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.UPDATE_TODO_LISTS";
            }
        },
        TODO_LISTS_ORDER {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.TODO_LISTS_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.UPDATE_TODO_LISTS";
            }
        },
        JOURNAL_POST {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.JOURNAL_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.UPDATE_JOURNAL";
            }
        },
        JOURNAL_SETTINGS {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.JOURNAL_SETTINGS_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.UPDATE_JOURNAL_SETTINGS";
            }
        },
        PHOTO {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.PHOTO_UPLOADED";
            }

            @Override
            public String getUpdateAction() {
                // PHOTO is the only type with no update action, so callers of getUpdateAction must
                // handle null.
                return null;
            }
        },
        PHONE_SETTINGS {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.PHONE_SETTINGS_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.UPDATE_PHONE_SETTINGS";
            }
        },
        CARRIER_INFORMATION {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.CARRIER_INFORMATION_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.UPDATE_CARRIER_INFORMATION";
            }
        },
        CLIENT_STATUS {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.CLIENT_STATUS_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.UPDATE_CLIENT_STATUS";
            }
        },
        COBRAND {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.COBRAND_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.UPDATE_COBRAND_STATUS";
            }
        },
        SUBSCRIPTION {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.SUBSCRIPTION_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.UPDATE_SUBSCRIPTION";
            }
        },
        SUBSCRIPTION_OFFERING {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.SUBSCRIPTION_OFFERING_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.UPDATE_SUBSCRIPTION_OFFERING";
            }
        },
        SIGN_UP {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.SIGNUP_COMPLETED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.DO_SIGNUP";
            }
        },
        FAMILY_MESSAGE {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.MESSAGES_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.ACTION_UPDATE_MESSAGES";
            }
        },
        DEVICE_NOTIFICATION_SETTINGS {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.DEVICE_NOTIFICATION_SETTINGS_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.UPDATE_DEVICE_NOTIFICATION_SETTINGS";
            }
        },
        PENDING_REMINDERS {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidfree.actions.PENDING_REMINDERS_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidfree.actions.UPDATE_PENDING_REMINDERS";
            }
        };

        /**
         * Every constant overrides both methods, and a new constant that does not will not
         * compile.
         */
        public abstract String getBroadcastAction();

        public abstract String getUpdateAction();
    }

    public static enum ChangeType {
        NONE,
        CREATE,
        UPDATE,
        DELETE
    }

    public static enum ErrorStatus {
        SUCCESS,
        USER_NOTIFIED,
        RETRY,
        FAILED
    }

    // ================================ MEMBERS ================================

    String mId;
    /**
     * These fields are package-private, so classes in this package can assign them directly. The
     * error status, status code and error message have no setters in this class.
     */
    CoziDataType mDataType;
    String mParentId;
    String mJson;
    long mSort;
    Map<String, String> mParams;
    /**
     * Until they are assigned, mChangeType, mDataType and mErrorStatus are null rather than NONE
     * or SUCCESS. The numeric fields start at 0.
     */
    ChangeType mChangeType;
    long mLastLocalChange;
    ErrorStatus mErrorStatus;
    int mStatusCode;
    String mErrorMsg;

    /**
     * This holds the result cached by getModel and stays null until the first successful parse.
     */
    Model mModel = null;

    // ================================ CONSTRUCTORS ================================

    public ResourceState(String id) {
        // Only the Id is set here, and every other field keeps its default until assigned.
        mId = id;
    }

    // ================================ PUBLIC METHODS ================================

    /**
     * Retrieve current last local change timestamp
     *
     * @return current last local change timestamp
     */
    public long getTimeLastLocalChange() {
        return mLastLocalChange;
    }

    /**
     * Set new last local change timestamp
     *
     * @param lastLocalChange new last local change timestamp
     */
    public void setTimeLastLocalChange(long lastLocalChange) {
        mLastLocalChange = lastLocalChange;
    }

    /**
     * Retrieve current change type
     *
     * @return current change type
     */
    public ChangeType getChangeType() {
        return mChangeType;
    }

    /**
     * Set new change type
     *
     * @param changeType new change type
     */
    public void setChangeType(ChangeType changeType) {
        mChangeType = changeType;
    }

    /**
     * Retrieve current data type
     *
     * @return current data type
     */
    public CoziDataType getDataType() {
        return mDataType;
    }

    /**
     * Set new data type
     *
     * @param coziDataType new data type
     */
    public void setDataType(CoziDataType coziDataType) {
        mDataType = coziDataType;
    }

    /**
     * Retrieve current Id
     *
     * @return current Id
     */
    public String getId() {
        return mId;
    }

    /**
     * Set new Id
     *
     * @param id new Id
     */
    public void setId(String id) {
        mId = id;
    }

    /**
     * Retrieve current parent Id
     *
     * @return current parent Id
     */
    public String getParentId() {
        return mParentId;
    }

    /**
     * Set new parent Id
     *
     * @param parentId new parent Id
     */
    public void setParentId(String parentId) {
        mParentId = parentId;
    }

    /**
     * Retrieve current model object as Json string
     *
     * @return current model object as Json string
     */
    public String getJson() {
        return mJson;
    }

    /**
     * Set model object Json string
     *
     * @param json model object as Json string
     */
    public void setJson(String json) {
        mJson = json;
        mModel = null;
    }

    /**
     * Retrieve current sort order
     *
     * @return current sort order
     */
    public long getSort() {
        return mSort;
    }

    /**
     * Set new sort order
     *
     * @param sort new sort order
     */
    public void setSort(long sort) {
        mSort = sort;
    }

    /**
     * Retrieve current parameters, creating an empty map if none exist yet
     *
     * @return current parameters
     */
    public Map<String, String> getParams() {
        // The map is created on first use, so callers can put entries without a null check. The
        // returned map is the field itself, so changes to it change this state.
        if (mParams == null) {
            mParams = new HashMap<>();
        }
        return mParams;
    }

    /**
     * Retrieve current error status
     *
     * @return current error status
     */
    public ErrorStatus getErrorStatus() {
        return mErrorStatus;
    }

    /**
     * Retrieve current error message
     *
     * @return current error message
     */
    public String getErrorMsg() {
        return mErrorMsg;
    }

    /**
     * Retrieve current status code
     *
     * @return current status code
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Retrieve this ResourceState as a string
     *
     * @return this ResourceState as a string
     */
    @Override
    public String toString() {
        String retval = "";
        retval += "----- Begin ResourceState -----\n";
        retval += "ID: " + getId() + "\n";
        retval += "ChangeType: " + getChangeType() + "\n";
        retval += "DataType: " + getDataType() + "\n";
        retval += "Json: " + getJson() + "\n";
        // getParams creates an empty map when none exists, so printing a state also allocates its
        // params map.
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
     * Retrieve this ResourceState's json data as a Model, parsing it once and caching the result
     *
     * @param modelClass class to parse the json data into
     * @return this ResourceState's json data as a Model
     */
    public <T> T getModel(Class<T> modelClass) {
        // The Json is parsed only on the first call and the result is kept in mModel. Later calls
        // return that same object, even if a different class is passed, until setJson clears it.
        // If parsing yields null, nothing is cached and the next call parses
        // again.
        if (mModel == null) {
            // The parsed result must be a Model, or this cast throws ClassCastException before
            // anything is cached.
            mModel = (Model) JsonUtils.jsonStringToModel(getJson(), modelClass);
        }
        // This cast is unchecked. If a later call asks for a class other than the one first
        // cached, it still returns the cached object, and the mismatch only shows up as a
        // ClassCastException where the caller uses the result.
        return (T) mModel;
    }
}
