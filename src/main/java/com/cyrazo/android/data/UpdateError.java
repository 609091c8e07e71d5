package com.cyrazo.android.data;

import com.cyrazo.android.cache.ResourceState;

/**
 * An object that is used to hold information about an update error
 */
public class UpdateError {

    /**
     * Identity and error fields are fixed at construction. Only the dialog title and message can
     * change later, and both stay null until set.
     */
    private final String mId;
    private final ResourceState.CoziDataType mDataType;
    private final ResourceState.ChangeType mChangeType;
    private final ResourceState.ErrorStatus mErrorStatus;
    private final String mErrorMsg;
    private final int mStatusCode;
    private String mDialogTitle;
    private String mDialogMessage;

    /**
     * Constructor
     *
     * @param id          ID of the object in error
     * @param dataType    The type of data this error is holding an error message about
     * @param changeType  The type of change to the data
     * @param errorStatus The status of the data
     * @param statusCode  The HTTP status code
     * @param errorMsg    The error message returned by the server
     */
    public UpdateError(String id, ResourceState.CoziDataType dataType, ResourceState.ChangeType changeType,
                       ResourceState.ErrorStatus errorStatus, int statusCode, String errorMsg) {
        // No argument is checked; nulls are stored as given.
        mId = id;
        mDataType = dataType;
        mChangeType = changeType;
        mErrorStatus = errorStatus;
        mErrorMsg = errorMsg;
        mStatusCode = statusCode;
    }

    public String getId() {
        return mId;
    }

    public ResourceState.CoziDataType getDataType() {
        return mDataType;
    }

    public ResourceState.ChangeType getChangeType() {
        return mChangeType;
    }

    public ResourceState.ErrorStatus getErrorStatus() {
        return mErrorStatus;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getDialogTitle() {
        return mDialogTitle;
    }

    public void setDialogTitle(String dialogTitle) {
        mDialogTitle = dialogTitle;
    }

    public void setDialogMessage(String dialogMessage) {
        mDialogMessage = dialogMessage;
    }

    public String getDialogMessage() {
        return mDialogMessage;
    }

}
