/*
 * Named int status codes: standard HTTP response codes, plus three codes for a rejected update, a
 * connection error and a JSON exception, given values in the same numeric range.
 */
package com.cyrazo.androidfree.util;

public class StatusCodes {

    public static final int HTTP_STATUS_OK = 200;
    public static final int HTTP_STATUS_NO_CONTENT = 204;
    public static final int HTTP_STATUS_NOT_MODIFIED = 304;
    public static final int HTTP_STATUS_UNAUTHORIZED = 401;
    public static final int HTTP_STATUS_CONFLICT = 409;
    public static final int HTTP_STATUS_GONE = 410;
    public static final int HTTP_STATUS_BAD_GATEWAY = 502;
    public static final int HTTP_STATUS_GATEWAY_TIMEOUT = 504;
    public static final int HTTP_STATUS_SERVICE_UNAVAILABLE = 503;

    /**
     * 598 and 599 lie in the 5xx range but differ from every HTTP constant above.
     */
    public static final int REJECTED_UPDATE = 598;
    public static final int CONNECTION_ERROR = 599;
    public static final int JSON_EXCEPTION = 400;
}
