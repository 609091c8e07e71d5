package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Calls the local server the way the app's RestCaller does (auth query, account id in the path). */
final class Client {

    static final class Reply {
        int code;
        String body;
        String etag;
        String server;

        Map<String, Object> obj() {
            return Json.parseObject(body);
        }
    }

    final LocalServer server;
    String accountId;
    String token;

    Client(LocalServer server) {
        this.server = server;
    }

    /** A new household, signed in through E1. */
    static Client signedIn(LocalServer server, String email) throws Exception {
        Client c = new Client(server);
        server.createAccount(email, "secret", "Test");
        Reply r = c.raw("GET", "api/ext/1003/account/auth/default.xml?username=" + enc(email) + "&password=secret", null, null);
        Matcher m = Pattern.compile("<accountId>(.*)</accountId><authToken>(.*)</authToken>").matcher(r.body);
        if (!m.find()) {
            throw new AssertionError(r.body);
        }
        c.accountId = m.group(1);
        c.token = m.group(2);
        return c;
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** path may hold {A} for the account id; the auth and api key query is added. */
    Reply call(String method, String path, Object body) throws Exception {
        String p = path.replace("{A}", accountId);
        String url = p + (p.contains("?") ? "&" : "?") + "auth=" + enc(token) + "&apikey=localkey%7C1";
        return raw(method, url, body == null ? null : body instanceof String ? (String) body : Json.write(body), null);
    }

    Reply raw(String method, String path, String body, Map<String, String> headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.port() + "/" + path).openConnection();
        c.setRequestMethod(method);
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                c.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        if (body != null) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        Reply r = new Reply();
        r.code = c.getResponseCode();
        r.etag = c.getHeaderField("ETag");
        r.server = c.getHeaderField("Server");
        InputStream in = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        r.body = b.toString("UTF-8");
        return r;
    }

    /** The item ids listed on a day of a Calendar reply. */
    static String ids(Map<String, Object> calendar, String day) {
        StringBuilder b = new StringBuilder();
        for (Object e : Json.arr(Json.map(calendar, "days").get(day))) {
            b.append(b.length() > 0 ? "," : "").append(Json.str(Json.map(e), "id"));
        }
        return b.toString();
    }
}
