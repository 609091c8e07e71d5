package com.cyrazo.android.data.rest;

import com.cyrazo.android.cache.ResourceState;

/**
 * The outcome of one server call: the HTTP status (599 when the call never got a reply), how the
 * cache should treat it, the error text and the reply itself.
 */
public class ResponseStatus {

    private int mStatusCode;
    private ResourceState.ErrorStatus mErrorStatus;
    private String mErrorMessage;
    private RestResponse mRestResponse;

    public int getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }

    public ResourceState.ErrorStatus getErrorStatus() {
        return mErrorStatus;
    }

    public void setErrorStatus(ResourceState.ErrorStatus errorStatus) {
        mErrorStatus = errorStatus;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public RestResponse getRestResponse() {
        return mRestResponse;
    }

    public void setRestResponse(RestResponse restResponse) {
        mRestResponse = restResponse;
    }
}
