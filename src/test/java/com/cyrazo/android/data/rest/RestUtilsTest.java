/*
 * Tests how RestUtils turns an HTTP reply into a ResponseStatus, and that sign-in XML parsing
 * rejects a malformed body. reply() builds an Apache BasicHttpResponse with an optional Server
 * header and UTF-8 body, then wraps it in RestResponse. process() hands that to
 * processResponseStatus. The cases checked are 200, 204 and 304 for success, 503 and a foreign
 * server for retry, and 409 and 401 for failure.
 */
package com.cyrazo.android.data.rest;

import static org.junit.Assert.assertEquals;

import com.cyrazo.android.AppTestRunner;
import com.cyrazo.android.cache.ResourceState.ErrorStatus;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(AppTestRunner.class)
public class RestUtilsTest {

    /**
     * The reason phrase is empty, and a null server or body leaves that header or entity off the
     * response.
     */
    private static RestResponse reply(int status, String server, String body) throws Exception {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "");
        if (server != null) {
            response.addHeader("Server", server);
        }
        if (body != null) {
            response.setEntity(new StringEntity(body, "UTF-8"));
        }
        return new RestResponse(RuntimeEnvironment.getApplication(), response);
    }

    private static ResponseStatus process(int status, String server, String body) throws Exception {
        return RestUtils.processResponseStatus(reply(status, server, body));
    }

    @Test
    public void twoHundredsAndNotModifiedSucceed() throws Exception {
        // 304 counts as success and keeps its own status code.
        for (int status : new int[] {200, 204, 304}) {
            ResponseStatus rs = process(status, "Cozi", null);
            assertEquals(ErrorStatus.SUCCESS, rs.getErrorStatus());
            assertEquals(status, rs.getStatusCode());
        }
    }

    @Test
    public void serverErrorsAndForeignRepliesAreRetried() throws Exception {
        // The reply body becomes the error message even on a retry.
        ResponseStatus rs = process(503, "Cozi", "busy");
        assertEquals(ErrorStatus.RETRY, rs.getErrorStatus());
        assertEquals("busy", rs.getErrorMessage());

        // A reply without the server header value RestResponse checks (a captive portal, say) becomes 599.
        rs = process(200, "nginx", "<html/>");
        assertEquals(599, rs.getStatusCode());
        assertEquals(ErrorStatus.RETRY, rs.getErrorStatus());
    }

    @Test
    public void otherStatusesFailWithTheReplyOrTheStatusAsMessage() throws Exception {
        // A failing reply's body is returned verbatim as the message.
        ResponseStatus rs = process(409, "Cozi", "{\"email\":\"a@b.c\"}");
        assertEquals(ErrorStatus.FAILED, rs.getErrorStatus());
        assertEquals("{\"email\":\"a@b.c\"}", rs.getErrorMessage());

        // With no body, the message falls back to the status number.
        rs = process(401, "Cozi", null);
        assertEquals(ErrorStatus.FAILED, rs.getErrorStatus());
        assertEquals("HTTP status 401", rs.getErrorMessage());
    }

    /**
     * Prepends an XML declaration and encodes as UTF-8 to match it.
     */
    private static ByteArrayInputStream xml(String body) {
        return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body)
                .getBytes(StandardCharsets.UTF_8));
    }

    @Test(expected = XmlPullParserException.class)
    public void malformedSignInReplyThrows() throws Exception {
        // accountId is never closed before </auth>, so the parser throws instead of returning.
        RestUtils.parseAuthentication(xml("<auth><accountId>ACCOUNT</auth>"));
    }
}
