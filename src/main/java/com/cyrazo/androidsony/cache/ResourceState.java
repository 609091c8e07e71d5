/*
 * Holds the local record of one changed resource: its id and parent id, the kind of change and its
 * data type, a JSON body with extra string parameters, a sort key, the time of the last local
 * change, and an error status, message and status code. A new instance gets only its id, and
 * setters fill in the rest afterwards. Because the fields are package-private, code in the same
 * package can also assign them directly. getModel turns the JSON into a model object lazily and
 * caches it. CoziDataType maps each data type to two fixed action strings.
 */
package com.cyrazo.androidsony.cache;

import com.cyrazo.androidsony.model.JsonUtils;
import com.cyrazo.androidsony.model.Model;

import java.util.HashMap;
import java.util.Map;

public class ResourceState {

    /**
     * Stored as a raw long in whatever unit the caller passes to setTimeLastLocalChange; it stays
     * 0 until that setter runs.
     */
    long mLastLocalChange;
    /**
     * Null after construction, not NONE, until setChangeType is called; toString then prints
     * "null".
     */
    ChangeType mChangeType;
    CoziDataType mDataType;
    String mId;
    String mParentId;
    /**
     * Cache for getModel, filled from mJson on first use and kept afterwards.
     */
    Model mModel = null;
    String mJson;
    /**
     * Created on demand by getParams, so it is null only until the first getParams call, and
     * toString counts as one.
     */
    Map<String, String> mParams;
    /**
     * Defaults to 0 until setSort is called.
     */
    long mSort;
    /**
     * This class gives only getters for the three error fields. Since they are package-private,
     * same-package code assigns them directly, and until then they read null, null and 0.
     */
    ErrorStatus mErrorStatus;
    String mErrorMsg;
    int mStatusCode;

    public enum ChangeType {
        NONE,
        CREATE,
        UPDATE,
        DELETE
    }

    /**
     * Read through getErrorStatus; a new instance holds null here, not SUCCESS.
     */
    public enum ErrorStatus {
        SUCCESS,
        USER_NOTIFIED,
        RETRY,
        FAILED
    }

    /**
     * Each constant overrides both abstract methods with fixed strings. Several constants share
     * strings, so an action string alone does not tell which type produced it.
     */
    public enum CoziDataType {
        HOUSEHOLD() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.HOUSEHOLD_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.UPDATE_HOUSEHOLD";
            }
        },
        /**
         * CALENDAR_ITEM, CALENDAR_DAY, BIRTHDAY_ITEM and BIRTHDAYS_DAY all return the same
         * APPOINTMENT_UPDATED and UPDATE_CALENDAR pair.
         */
        CALENDAR_ITEM() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.APPOINTMENT_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.UPDATE_CALENDAR";
            }
        },
        CALENDAR_DAY() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.APPOINTMENT_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.UPDATE_CALENDAR";
            }
        },
        BIRTHDAY_ITEM() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.APPOINTMENT_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.UPDATE_CALENDAR";
            }
        },
        BIRTHDAYS_DAY() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.APPOINTMENT_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.UPDATE_CALENDAR";
            }
        },
        /**
         * SHOPPING_LIST and SHOPPING_LISTS_ORDER share SHOPPING_LISTS_UPDATED, and all three
         * shopping types share UPDATE_SHOPPING_LISTS. The shopping broadcast strings are among
         * those ShoppingAppWidgetProvider adds to its update actions.
         */
        SHOPPING_LIST() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.SHOPPING_LISTS_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.UPDATE_SHOPPING_LISTS";
            }
        },
        SHOPPING_LIST_ITEM() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.SHOPPING_LIST_ITEM_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.UPDATE_SHOPPING_LISTS";
            }
        },
        SHOPPING_LISTS_ORDER() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.SHOPPING_LISTS_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.UPDATE_SHOPPING_LISTS";
            }
        },
        TODO_LIST() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.TODO_LISTS_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.UPDATE_TODO_LISTS";
            }
        },
        TODO_LIST_ITEM() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.TODO_LIST_ITEM_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.UPDATE_TODO_LISTS";
            }
        },
        TODO_LISTS_ORDER() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.TODO_LISTS_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.UPDATE_TODO_LISTS";
            }
        },
        JOURNAL_POST() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.JOURNAL_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.UPDATE_JOURNAL";
            }
        },
        /**
         * Journal settings have their own action pair, separate from the one JOURNAL_POST uses.
         */
        JOURNAL_SETTINGS() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.JOURNAL_SETTINGS_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.UPDATE_JOURNAL_SETTINGS";
            }
        },
        PHOTO() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.PHOTO_UPLOADED";
            }

            // PHOTO is the only constant whose update action is null, so callers of
            // getUpdateAction must handle null.
            @Override
            public String getUpdateAction() {
                return null;
            }
        },
        PHONE_SETTINGS() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.PHONE_SETTINGS_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.UPDATE_PHONE_SETTINGS";
            }
        },
        CARRIER_INFORMATION() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.CARRIER_INFORMATION_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.UPDATE_CARRIER_INFORMATION";
            }
        },
        CLIENT_STATUS() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.CLIENT_STATUS_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.UPDATE_CLIENT_STATUS";
            }
        },
        COBRAND() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.COBRAND_UPDATED";
            }

            // The update string does not repeat the type name as most others do, so callers should
            // take it from this method rather than build it.
            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.UPDATE_COBRAND_STATUS";
            }
        },
        SUBSCRIPTION() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.SUBSCRIPTION_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.UPDATE_SUBSCRIPTION";
            }
        },
        SUBSCRIPTION_OFFERING() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.SUBSCRIPTION_OFFERING_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.UPDATE_SUBSCRIPTION_OFFERING";
            }
        },
        SIGN_UP() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.SIGNUP_COMPLETED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.DO_SIGNUP";
            }
        },
        FAMILY_MESSAGE() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.MESSAGES_UPDATED";
            }

            // This update string carries an ACTION_ prefix inside the action name, unlike the
            // others, so it too must come from this method.
            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.ACTION_UPDATE_MESSAGES";
            }
        },
        DEVICE_NOTIFICATION_SETTINGS() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.DEVICE_NOTIFICATION_SETTINGS_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.UPDATE_DEVICE_NOTIFICATION_SETTINGS";
            }
        },
        PENDING_REMINDERS() {
            @Override
            public String getBroadcastAction() {
                return "com.cyrazo.androidsony.actions.PENDING_REMINDERS_UPDATED";
            }

            @Override
            public String getUpdateAction() {
                return "com.cyrazo.androidsony.actions.UPDATE_PENDING_REMINDERS";
            }
        };

        /**
         * Both methods are abstract, so every constant must supply its own strings, and a new
         * constant without both overrides does not compile.
         */
        abstract public String getBroadcastAction();

        abstract public String getUpdateAction();
    }

    /**
     * Only the id is set; every other field keeps its Java default of null or 0 until its setter
     * runs or package code assigns it.
     */
    public ResourceState(String id) {
        mId = id;
    }

    public long getTimeLastLocalChange() {
        return mLastLocalChange;
    }

    public void setTimeLastLocalChange(long lastLocalChange) {
        mLastLocalChange = lastLocalChange;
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

    public void setDataType(CoziDataType dataType) {
        mDataType = dataType;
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
        this.mSort = sort;
    }

    /**
     * Never returns null. The first call creates an empty HashMap, and later calls return that
     * same mutable map, so callers add parameters by writing into the returned map.
     */
    public Map<String, String> getParams() {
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

    /**
     * Prints each field on its own line between begin and end markers. It reads params through
     * getParams, so on a new instance it creates the empty map and prints "{}" for it.
     */
    @Override
    public String toString() {
        String id = "ID: " + getId() + "\n";
        String changeType = "ChangeType: " + getChangeType() + "\n";
        String dataType = "DataType: " + getDataType() + "\n";
        String json = "Json: " + getJson() + "\n";
        String params = "Params: " + getParams() + "\n";
        String parentId = "ParentId: " + getParentId() + "\n";
        String sort = "Sort: " + getSort() + "\n";
        String statusCode = "StatusCode: " + getStatusCode() + "\n";
        String timeLastLocalChange = "TimeLastLocalChange: " + getTimeLastLocalChange() + "\n";
        String errorStatus = "ErrorStatus: " + getErrorStatus() + "\n";
        String errorMessage = "ErrorMsg: " + getErrorMsg() + "\n";
        String breakString = "----- ";
        String beginning = breakString + "Begin ResourceState -----\n";
        String end = breakString + "End ResourceState -----\n";
        return beginning + id + changeType + dataType + json + params + parentId + sort + statusCode +
                timeLastLocalChange + errorStatus + errorMessage + end;
    }

    /**
     * On the first call it parses mJson into the requested class and caches the result as a Model;
     * the cast throws ClassCastException if the parsed object is not a Model. Later calls return
     * the cached object without reparsing, whatever class is passed and even after setJson. The
     * unchecked cast to T fails only where the caller uses the result. If parsing yields null,
     * nothing is cached and the next call parses again.
     */
    public <T> T getModel(Class<T> model) {
        if (mModel == null) {
            mModel = (Model) JsonUtils.jsonStringToModel(getJson(), model);
        }
        return (T) mModel;
    }
}
