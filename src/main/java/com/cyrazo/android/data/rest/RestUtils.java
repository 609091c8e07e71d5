/*
 * Static helpers for the REST layer, with no shared state. They build an HTTP client with connect
 * and read timeouts, attach a UTF-8 JSON body to a request, and turn a reply's status into a
 * ResponseStatus that tells the cache to keep, retry or fail the call. They also read the sign-in
 * XML reply into credentials. The private constructor keeps the class from being instantiated.
 */
package com.cyrazo.android.data.rest;

import android.util.Xml;

import com.cyrazo.android.cache.ResourceState.ErrorStatus;
import com.cyrazo.android.data.AccountFacade;
import com.cyrazo.android.util.StatusCodes;
import com.cyrazo.android.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class RestUtils {

    /**
     * The client gets 30 seconds to connect and then up to 60 seconds of silence on the socket
     * before a read gives up.
     */
    private static final int CONNECTION_TIMEOUT_MILLIS = 30 * 1000;
    private static final int SOCKET_TIMEOUT_MILLIS = 60 * 1000;

    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String ENCODING = "UTF-8";

    /** Element names of the sign-in reply: <auth><accountId/><authToken/></auth>. */
    private static final String TAG_ACCOUNT_ID = "accountId";
    private static final String TAG_AUTH_TOKEN = "authToken";

    private RestUtils() {
    }

    public static HttpClient getDefaultHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MILLIS);
        // Each call builds a new client with these timeouts, so no client is shared between
        // callers.
        return new DefaultHttpClient(params);
    }

    public static void setJSONEntity(HttpEntityEnclosingRequestBase request, String json) {
        // The JSON text is encoded as UTF-8, and the request's body is replaced by this entity.
        StringEntity entity = new StringEntity(json, ENCODING);
        entity.setContentType(CONTENT_TYPE_JSON);
        request.setEntity(entity);
    }

    /**
     * 2xx and 304 succeed; 5xx (599 included: no reply, or one without the Server header that
     * RestResponse checks) are tried again later; anything else fails. The error text is the
     * reply's body, else its status.
     */
    public static ResponseStatus processResponseStatus(RestResponse rr) {
        ResponseStatus rs = new ResponseStatus();
        int status = rr.getStatusCode();
        rs.setStatusCode(status);
        rs.setRestResponse(rr);

        // For example, 200, 204 and 304 give SUCCESS and leave the error message null.
        if ((status >= 200 && status < 300) || status == StatusCodes.HTTP_STATUS_NOT_MODIFIED) {
            rs.setErrorStatus(ErrorStatus.SUCCESS);
        } else {
            // For example, 503 gives RETRY, while 404 or 401 give FAILED.
            rs.setErrorStatus((status >= 500 && status < 600) ? ErrorStatus.RETRY : ErrorStatus.FAILED);
            String output = rr.getOutput();
            // An empty 404 body gives the text "HTTP status 404".
            rs.setErrorMessage(!StringUtils.isNullOrEmpty(output) ? output : "HTTP status " + status);
        }
        return rs;
    }

    /**
     * Reads the account id and auth token from the sign-in reply; null when either is missing
     * (a refused sign-in answers <auth><error>...</error></auth>).
     */
    public static AccountFacade.Credentials parseAuthentication(InputStream in)
            throws XmlPullParserException, IOException {
        String accountId = null;
        String authToken = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, ENCODING);
            // Every event is visited up to the end of the document, so the two elements are found
            // at any depth and in any order. If a name repeats, its last value wins.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if (TAG_ACCOUNT_ID.equals(parser.getName())) {
                        // nextText reads the element's text and moves to its end tag. If the
                        // element holds child elements, it throws XmlPullParserException, which
                        // reaches the caller.
                        accountId = parser.nextText();
                    } else if (TAG_AUTH_TOKEN.equals(parser.getName())) {
                        authToken = parser.nextText();
                    }
                }
            }
        } finally {
            // The stream is closed even when parsing throws.
            in.close();
        }

        // Empty text counts as missing, the same as an error reply that has neither element.
        if (StringUtils.isNullOrEmpty(accountId) || StringUtils.isNullOrEmpty(authToken)) {
            return null;
        }
        return new AccountFacade.Credentials(accountId, authToken);
    }
}
