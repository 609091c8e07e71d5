/*
 * Holds the cached state of one resource: its id, CoziDataType, pending ChangeType, raw JSON, sort
 * key, parent id, time of last local change, request params and the outcome of its last request.
 * Most fields have a getter and a setter; status code, error status and error message have only
 * getters, so they can change only through the package-private fields. getModel parses the JSON
 * into a model on first use and keeps it. CoziDataType gives each kind of data a broadcast action
 * and an update action; the list widget code compares against one constant's name and refreshes on
 * several of these broadcast actions.
 */
package com.cyrazo.androidtmobile.cache;

import com.cyrazo.androidtmobile.model.JsonUtils;
import com.cyrazo.androidtmobile.model.Model;

import java.util.HashMap;
import java.util.Map;

public class ResourceState
{
	/**
	 * The fields are package-private, so code in the cache package can set them without setters.
	 */
	String				mId;
	CoziDataType	mDataType;
	int				mStatusCode;
	ChangeType		mChangeType;
	String				mJson;
	long				mSort;
	String				mParentId;
	long				mLastLocalChange;
	Map<String, String>		mParams;
	ErrorStatus		mErrorStatus;
	String				mErrorMsg;
	/**
	 * Parsed form of mJson; null until getModel first runs.
	 */
	Model				mModel		= null;

	/**
	 * Only the id is set here; numeric fields start at 0 and the rest at null until their setters
	 * run.
	 */
	public ResourceState(String id)
	{
		super();
		mId = id;
	}

	public long getTimeLastLocalChange()
	{
		return mLastLocalChange;
	}

	public void setTimeLastLocalChange(long lastLocalChange)
	{
		mLastLocalChange = lastLocalChange;
	}

	public ChangeType getChangeType()
	{
		return mChangeType;
	}

	public void setChangeType(ChangeType changeType)
	{
		mChangeType = changeType;
	}

	public CoziDataType getDataType()
	{
		return mDataType;
	}

	public void setDataType(CoziDataType dataType)
	{
		mDataType = dataType;
	}

	public String getId()
	{
		return mId;
	}

	public void setId(String id)
	{
		mId = id;
	}

	public String getParentId()
	{
		return mParentId;
	}

	public void setParentId(String parentId)
	{
		mParentId = parentId;
	}

	public String getJson()
	{
		return mJson;
	}

	public void setJson(String json)
	{
		mJson = json;
	}

	public long getSort()
	{
		return mSort;
	}

	public void setSort(long sort)
	{
		mSort = sort;
	}

	/**
	 * Creates the map on the first call, so this never returns null and callers can add entries to
	 * the returned map directly. toString calls this too, so printing a state also creates the
	 * map.
	 */
	public Map<String, String> getParams()
	{
		if (mParams == null)
		{
			mParams = new HashMap<String, String>();
		}

		return mParams;
	}

	public ErrorStatus getErrorStatus()
	{
		return mErrorStatus;
	}

	public String getErrorMsg()
	{
		return mErrorMsg;
	}

	public int getStatusCode()
	{
		return mStatusCode;
	}

	/**
	 * Kind of local change recorded for this resource; NONE is a value of its own and differs from
	 * a null mChangeType.
	 */
	public enum ChangeType
	{
		NONE,
		CREATE,
		UPDATE,
		DELETE;
	}

	public enum ErrorStatus
	{
		SUCCESS,
		USER_NOTIFIED,
		RETRY,
		FAILED;
	}

	/**
	 * Every constant must supply both actions because the two methods at the end are abstract.
	 * Several types share strings: the four calendar and birthday types all map to
	 * APPOINTMENT_UPDATED and UPDATE_CALENDAR. The list, item and order types of shopping share
	 * one update action, and the same holds for to-do.
	 */
	public enum CoziDataType
	{
		HOUSEHOLD
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.HOUSEHOLD_UPDATED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.UPDATE_HOUSEHOLD";
			}
		},

		CALENDAR_ITEM
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.APPOINTMENT_UPDATED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.UPDATE_CALENDAR";
			}
		},

		CALENDAR_DAY
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.APPOINTMENT_UPDATED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.UPDATE_CALENDAR";
			}
		},

		BIRTHDAY_ITEM
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.APPOINTMENT_UPDATED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.UPDATE_CALENDAR";
			}
		},

		BIRTHDAYS_DAY
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.APPOINTMENT_UPDATED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.UPDATE_CALENDAR";
			}
		},

		/**
		 * Its name, SHOPPING_LIST, is what ListWidgetConfigure compares the listType extra
		 * against, and its broadcast action is one of those ShoppingAppWidgetProvider refreshes
		 * on.
		 */
		SHOPPING_LIST
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.SHOPPING_LISTS_UPDATED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.UPDATE_SHOPPING_LISTS";
			}
		},

		SHOPPING_LIST_ITEM
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.SHOPPING_LIST_ITEM_UPDATED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.UPDATE_SHOPPING_LISTS";
			}
		},

		SHOPPING_LISTS_ORDER
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.SHOPPING_LISTS_UPDATED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.UPDATE_SHOPPING_LISTS";
			}
		},

		TODO_LIST
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.TODO_LISTS_UPDATED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.UPDATE_TODO_LISTS";
			}
		},

		TODO_LIST_ITEM
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.TODO_LIST_ITEM_UPDATED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.UPDATE_TODO_LISTS";
			}
		},

		TODO_LISTS_ORDER
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.TODO_LISTS_UPDATED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.UPDATE_TODO_LISTS";
			}
		},

		JOURNAL_POST
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.JOURNAL_UPDATED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.UPDATE_JOURNAL";
			}
		},

		JOURNAL_SETTINGS
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.JOURNAL_SETTINGS_UPDATED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.UPDATE_JOURNAL_SETTINGS";
			}
		},

		PHOTO
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.PHOTO_UPLOADED";
			}

			// PHOTO is the only type whose update action is null, so callers of getUpdateAction
			// must handle null.
			@Override
			public String getUpdateAction()
			{
				return null;
			}
		},

		PHONE_SETTINGS
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.PHONE_SETTINGS_UPDATED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.UPDATE_PHONE_SETTINGS";
			}
		},

		CARRIER_INFORMATION
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.CARRIER_INFORMATION_UPDATED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.UPDATE_CARRIER_INFORMATION";
			}
		},

		CLIENT_STATUS
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.CLIENT_STATUS_UPDATED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.UPDATE_CLIENT_STATUS";
			}
		},

		COBRAND
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.COBRAND_UPDATED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.UPDATE_COBRAND_STATUS";
			}
		},

		SUBSCRIPTION
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.SUBSCRIPTION_UPDATED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.UPDATE_SUBSCRIPTION";
			}
		},

		SUBSCRIPTION_OFFERING
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.SUBSCRIPTION_OFFERING_UPDATED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.UPDATE_SUBSCRIPTION_OFFERING";
			}
		},

		SIGN_UP
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.SIGNUP_COMPLETED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.DO_SIGNUP";
			}
		},

		FAMILY_MESSAGE
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.MESSAGES_UPDATED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.ACTION_UPDATE_MESSAGES";
			}
		},

		DEVICE_NOTIFICATION_SETTINGS
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.DEVICE_NOTIFICATION_SETTINGS_UPDATED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.UPDATE_DEVICE_NOTIFICATION_SETTINGS";
			}
		},

		PENDING_REMINDERS
		{
			@Override
			public String getBroadcastAction()
			{
				return "com.cyrazo.androidtmobile.actions.PENDING_REMINDERS_UPDATED";
			}

			@Override
			public String getUpdateAction()
			{
				return "com.cyrazo.androidtmobile.actions.UPDATE_PENDING_REMINDERS";
			}
		};

		/**
		 * Returns a non-null action string for every constant.
		 */
		public abstract String getBroadcastAction();

		public abstract String getUpdateAction();
	}

	/**
	 * Builds a multi-line dump with one "Name: value" line per field between begin and end marker
	 * lines, for example "ID: 42" then "ChangeType: UPDATE". Null fields print as "null", and the
	 * parsed model is left out.
	 */
	@Override
	public String toString()
	{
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
		String errorMsg = "ErrorMsg: " + getErrorMsg() + "\n";
		return "----- Begin ResourceState -----\n" + id + changeType + dataType + json + params + parentId + sort + statusCode + timeLastLocalChange + errorStatus + errorMsg + "----- End ResourceState -----\n";
	}

	/**
	 * Parses the JSON into the given class on the first call and keeps the result. Later calls
	 * return that same object whatever class is passed, and setJson does not clear it. The parsed
	 * object must be a Model subtype for the first cast to succeed. The cast to T is unchecked, so
	 * a class mismatch surfaces only where the caller uses the result.
	 */
	public <T> T getModel(Class<T> model)
	{
		if (mModel == null)
		{
			mModel = (Model) JsonUtils.jsonStringToModel(getJson(), model);
		}
		return (T) mModel;
	}
}
