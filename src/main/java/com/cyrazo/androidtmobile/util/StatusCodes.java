/*
 * Names integer status codes: standard HTTP responses plus three app-defined codes for failures.
 */
package com.cyrazo.androidtmobile.util;

public class StatusCodes {

    /**
     * JSON_EXCEPTION shares 400 with HTTP Bad Request; 598 and 599 fall outside the HTTP codes
     * named below.
     */
    public static final int JSON_EXCEPTION = 400;
    public static final int REJECTED_UPDATE = 598;
    public static final int CONNECTION_ERROR = 599;

    public static final int HTTP_STATUS_OK = 200;
    public static final int HTTP_STATUS_NO_CONTENT = 204;
    public static final int HTTP_STATUS_NOT_MODIFIED = 304;
    public static final int HTTP_STATUS_UNAUTHORIZED = 401;
    public static final int HTTP_STATUS_CONFLICT = 409;
    public static final int HTTP_STATUS_GONE = 410;
    public static final int HTTP_STATUS_BAD_GATEWAY = 502;
    public static final int HTTP_STATUS_SERVICE_UNAVAILABLE = 503;
    public static final int HTTP_STATUS_GATEWAY_TIMEOUT = 504;
}
