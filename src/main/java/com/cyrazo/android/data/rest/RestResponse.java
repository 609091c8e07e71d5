package com.cyrazo.android.data.rest;

import android.content.Context;

import com.cyrazo.android.util.IOUtils;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.StatusCodes;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class RestResponse {

    private static final String LOG_TAG = "RestResponse";
    private static final String HEADER_E_TAG = "ETag";

    private int mStatusCode;
    private String mETag;
    private String mOutput;

    /**
     * Contructor for RestResponse. Parse out the appropriate elements from the HttpResponse
     * provided by Apache HttpClient.
     * @param context The Context of the Activity, Application or Service making the request.
     * @param response The HttpResponse envelope of response from the Cozi server.
     * @throws IOException In the event of a network issue.
     */
    protected RestResponse(Context context, HttpResponse response) throws IOException {
        // This is the server's code and may be replaced by 599 below.
        this.mStatusCode = response.getStatusLine().getStatusCode();
        LogUtils.d(context, LOG_TAG, "STATUS CODE: " + mStatusCode);

        Header[] etags = response.getHeaders(HEADER_E_TAG);
        // Only the first ETag header is kept; without one, mETag stays null.
        if (etags.length > 0) {
            Header e = etags[0];
            this.mETag = e.getValue();
            LogUtils.d(context, LOG_TAG, HEADER_E_TAG + ": " + mETag);
        }

        // With no entity, mOutput stays null rather than empty.
        if (response.getEntity() != null) {
            this.mOutput = IOUtils.convertStreamToString(response.getEntity().getContent());
            LogUtils.d(context, LOG_TAG, "".equals(mOutput) ? "(No response)" : mOutput);
        }

        // A response not served by Cozi is reported with status 599
        Header[] server = response.getHeaders("Server");
        // Checked after the body is read, so the ETag and output of a response not served by Cozi
        // are still kept. Only the first Server header is compared, and the comparison is
        // case-sensitive.
        if (server == null || server.length == 0 || !"Cozi".equals(server[0].getValue())) {
            mStatusCode = StatusCodes.CONNECTION_ERROR;
        }
     }
    
    /**
     * The HTTP status code pulled from response.
     * @return The HTTP status code.
     */
    public int getStatusCode() {
    	return this.mStatusCode;
    }

    /**
     * The String value of the ETag header.
     * @return The ETag String.
     */
    public String getETag() {
    	return this.mETag;
    }
    
    /**
     * The String representation of the response body, which will
     * usually be a String representation of a JSON Object or Array.
     * @return The String output from the request.
     */
    public String getOutput() {
    	return this.mOutput;
    }

}
