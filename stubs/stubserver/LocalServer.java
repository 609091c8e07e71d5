/*
 * The local replacement for the app's backend, for runs and tests.
 * Plain JDK HTTP server; all data in memory. The app reaches it through R.string.services_host,
 * secure_services_host, photo_upload_host and ad_details_host (http://localhost:18765/).
 * Every reply carries the Server header value that RestResponse checks; GET replies carry an ETag and
 * answer 304 to a matching If-None-Match. Households are unpaid; only a test's own call to
 * setPaid makes one paid, and a purchase through the app never goes through.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class LocalServer {

    public static final int DEFAULT_PORT = 18765;
    /** The API user the app signs create-account requests as (R.string.api_key_public / _private). */
    private static final String API_PUBLIC = "localpublic";
    private static final String API_PRIVATE = "localprivate";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final DateTimeFormatter TOKEN_TIME =
        DateTimeFormatter.ofPattern("yyyy-MM-dd-HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter DAY8 = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern ACCOUNT_PATH = Pattern.compile("api/(?:ext|int)/(\\d+)/([^/]+)/(.+)");
    private static final String ALL_MEMBERS = "00000000-0000-0000-0000-000000000000";
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final long TOKEN_SECONDS = 24 * 3600;

    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    /** token -> {account id, expiry Instant} */
    private final Map<String, Object[]> tokens = new HashMap<String, Object[]>();
    /** photo id -> {account id, content type, bytes} */
    private final Map<String, Object[]> photos = new HashMap<String, Object[]>();
    private final List<String> ads = new ArrayList<String>();
    /** appStatus by client version code; a version not named here is "supported" */
    private final Map<Integer, String> appStatusByVersion = new HashMap<Integer, String>();
    private static final String UPDATE_URL = "market://details?id=com.cyrazo.android";
    /** {title, text} of the update dialog, or null: the app then uses its own */
    private Map<String, Object> updateMessaging;
    private final Map<String, Object> cobrand;
    private final Map<String, Object> carriers;
    private final byte[] placeholder = png(8, 8, 0x5b8fc9);

    private LocalServer(int port) throws IOException {
        cobrand = Json.parseObject(data("cobrand-default.json"));
        carriers = Json.parseObject(data("carriers.json"));
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }
        });
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.setExecutor(executor);
        http.createContext("/", exchange -> handle(exchange));
        http.start();
    }

    /** Starts a server on the port (0 picks a free one). */
    public static LocalServer start(int port) throws IOException {
        return new LocalServer(port);
    }

    private static LocalServer shared;

    /**
     * The one server of this JVM on the port, started on first use: tests running in several
     * Robolectric sandboxes share it (the test runner loads this package outside the sandboxes).
     */
    public static synchronized LocalServer shared(int port) throws IOException {
        if (shared == null) {
            shared = start(port);
        }
        return shared;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    // ---- the Java surface for tests ----

    /** Creates a household with one adult, as the app's sign-up does; returns the account id. */
    public synchronized String createAccount(String email, String password, String householdName) {
        return newAccount(householdName, "", "default", password,
            Json.list(Json.obj("name", email.replaceAll("@.*", ""), "email", email))).id;
    }

    /** Only a test may make a household paid; nothing reachable over HTTP calls this. */
    public synchronized void setPaid(String accountId, boolean paid) {
        account(accountId).paid = paid;
    }

    /** Stores ad details ({"items":[...]} or a CalendarItem-shaped object); returns its path on the ad host. */
    public synchronized String addAd(String json) {
        Json.parseObject(json);
        ads.add(json);
        return "ads/details/" + ads.size() + ".json";
    }

    /** The appStatus a client version code gets, e.g. "update", "criticalUpdate" or "unsupported". */
    public synchronized void setAppStatus(int clientVersion, String appStatus) {
        appStatusByVersion.put(clientVersion, appStatus);
    }

    /** The update dialog's title and text, sent with every status but "supported". */
    public synchronized void setUpdateMessaging(String title, String text) {
        updateMessaging = Json.obj("title", title, "text", text);
    }

    /** As the server starts: every version supported, no update messaging. */
    public synchronized void supportAllVersions() {
        appStatusByVersion.clear();
        updateMessaging = null;
    }

    public synchronized void expireTokens(String accountId) {
        for (Object[] t : tokens.values()) {
            if (t[0].equals(accountId)) {
                t[1] = Instant.now().minusSeconds(1);
            }
        }
    }

    public synchronized String household(String accountId) {
        return Json.write(account(accountId).household());
    }

    public synchronized String calendar(String accountId, String firstDay, int days) {
        return Json.write(account(accountId).calendar.range(LocalDate.parse(firstDay), days, false));
    }

    public synchronized String lists(String accountId, String type) {
        return Json.write(account(accountId).lists(type));
    }

    public synchronized String journal(String accountId) {
        return Json.write(account(accountId).journalPage(0, Integer.MAX_VALUE / 2));
    }

    public synchronized String messages(String accountId) {
        return Json.write(account(accountId).messages);
    }

    public synchronized String errorLog(String accountId) {
        return Json.write(account(accountId).errorLog);
    }

    private Account account(String accountId) {
        Account a = accounts.get(accountId);
        if (a == null) {
            throw new IllegalArgumentException("No account " + accountId);
        }
        return a;
    }

    // ---- HTTP plumbing ----

    private static final class Req {
        String method;
        String path;
        final Map<String, String> query = new HashMap<String, String>();
        byte[] body;
        HttpExchange ex;

        String text() {
            return new String(body, UTF8);
        }

        Map<String, Object> obj() {
            return Json.parseObject(text());
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String base() {
            String host = header("Host");
            return "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort()) + "/";
        }
    }

    private static final class Res {
        final int code;
        final String type;
        final byte[] body;

        Res(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static Res json(int code, Object value) {
        return new Res(code, "application/json; charset=utf-8", Json.write(value).getBytes(UTF8));
    }

    private static Res text(int code, String type, String s) {
        return new Res(code, type + "; charset=utf-8", s.getBytes(UTF8));
    }

    private static final Res OK = json(200, Json.obj());
    private static final Res DENIED = json(401, Json.obj("error", "Unauthorized"));
    private static final Res NOT_FOUND = json(404, Json.obj("error", "Not found"));
    private static final Res NO_METHOD = json(405, Json.obj("error", "Method not allowed"));

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String q = ex.getRequestURI().getRawQuery();
            for (String pair : q == null ? new String[0] : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    r.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            r.body = readAll(ex.getRequestBody());
            synchronized (this) {
                res = route(r);
            }
        } catch (IllegalArgumentException e) {
            res = json(400, Json.obj("error", String.valueOf(e.getMessage())));
        } catch (RuntimeException e) {
            res = json(500, Json.obj("error", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Server", "Cozi");
        byte[] body = res.body;
        int code = res.code;
        if (code == 200 && "GET".equals(ex.getRequestMethod())) {
            String tag = etag(body);
            ex.getResponseHeaders().set("ETag", tag);
            if (tag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                code = 304;
            }
        }
        if (code == 304 || code == 204) {
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", res.type);
            ex.sendResponseHeaders(code, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
        ex.close();
    }

    private Res route(Req r) throws IOException {
        String p = r.path;
        String m = r.method;
        if (p.equals("api/ext/1003/account/auth/default.xml")) {
            return signIn(r);
        }
        if (p.equals("api/ext/1012/create_account")) {
            return m.equals("POST") ? signUp(r) : NO_METHOD;
        }
        if (p.equals("api/ext/1104/client/status")) {
            return m.equals("POST") ? clientStatus(r) : NO_METHOD;
        }
        if (p.startsWith("api/ext/1011/cobrand/static/")) {
            return cobrand(p.substring("api/ext/1011/cobrand/static/".length()));
        }
        if (p.startsWith("photos/")) {
            Object[] photo = photos.get(p.substring("photos/".length()));
            return photo == null ? NOT_FOUND : new Res(200, (String) photo[1], (byte[]) photo[2]);
        }
        if (p.startsWith("pages/")) {
            String name = p.substring("pages/".length()).replace(".html", "");
            return text(200, "text/html", "<html><head><title>" + Account.html(name) + "</title></head><body><h1>"
                + Account.html(name) + "</h1><p>Page served by the local server.</p></body></html>");
        }
        Matcher ad = Pattern.compile("ads/details/(\\d+)\\.json").matcher(p);
        if (ad.matches()) {
            int n = Integer.parseInt(ad.group(1));
            return n >= 1 && n <= ads.size() ? new Res(200, "application/json", ads.get(n - 1).getBytes(UTF8)) : NOT_FOUND;
        }
        Account signedIn = signedIn(r);
        if (p.equals("api/ext/1101/phone/carriers")) {
            return signedIn == null ? DENIED : m.equals("GET") ? json(200, carriers) : NO_METHOD;
        }
        Matcher a = ACCOUNT_PATH.matcher(p);
        if (!a.matches()) {
            return NOT_FOUND;
        }
        if (signedIn == null || !signedIn.id.equals(a.group(2))) {
            return DENIED;
        }
        return accountCall(r, signedIn, a.group(1) + "/" + a.group(3));
    }

    private static Matcher match(String regex, String s) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.matches() ? m : null;
    }

    private Res accountCall(Req r, Account a, String s) throws IOException {
        String m = r.method;
        Matcher g;
        if (s.equals("1009/household")) {
            return m.equals("GET") ? json(200, a.household()) : m.equals("PUT") ? updateHousehold(r, a) : NO_METHOD;
        }
        if (s.equals("1101/phone/settings")) {
            if (m.equals("POST")) {
                a.updatePhones(r.obj());
            }
            return m.equals("GET") || m.equals("POST") ? json(200, a.phoneSettings) : NO_METHOD;
        }
        if ((g = match("1101/phone/([^/]+)/activate", s)) != null) {
            return !m.equals("PUT") ? NO_METHOD : a.phone(g.group(1)) == null ? NOT_FOUND : OK;
        }
        if ((g = match("1004/lists/(todo|shopping)", s)) != null) {
            return m.equals("GET") ? json(200, a.lists(g.group(1)))
                : m.equals("PUT") ? json(200, a.orderLists(g.group(1), Json.arr(Json.parse(r.text())))) : NO_METHOD;
        }
        if ((g = match("1004/lists/(todo|shopping)/([^/]+)", s)) != null) {
            if (m.equals("DELETE")) {
                a.deleteList(g.group(1), g.group(2));
                return OK;
            }
            return m.equals("PUT") ? json(200, a.putList(g.group(1), g.group(2), r.obj())) : NO_METHOD;
        }
        if ((g = match("1004/lists/(todo|shopping)/([^/]+)/item/([^/]+)", s)) != null) {
            if (m.equals("DELETE")) {
                a.deleteItem(g.group(1), g.group(2), g.group(3));
                return OK;
            }
            if (!m.equals("PUT")) {
                return NO_METHOD;
            }
            Map<String, Object> item = a.putItem(g.group(1), g.group(2), g.group(3), r.obj());
            return item == null ? NOT_FOUND : json(200, item);
        }
        if ((g = match("1209/calendar/(appointment/birthday/)?(\\d{8})/(\\d{1,3})days\\.json", s)) != null) {
            LocalDate start = LocalDate.parse(g.group(2), DAY8);
            Map<String, Object> cal;
            if (m.equals("POST")) {
                List<Object> rejected = a.calendar.apply(Json.arr(Json.parse(r.text())));
                cal = a.calendar.range(start, Integer.parseInt(g.group(3)), g.group(1) != null);
                cal.put("rejectedAppointments", rejected);
            } else if (m.equals("GET")) {
                cal = a.calendar.range(start, Integer.parseInt(g.group(3)), g.group(1) != null);
            } else {
                return NO_METHOD;
            }
            return json(200, cal);
        }
        if (s.equals("1008/calendar/appointment/parser")) {
            return m.equals("POST") ? parse(r, a) : NO_METHOD;
        }
        if ((g = match("1003/journal/post/cursor/(\\d+)/(\\d+)", s)) != null) {
            return m.equals("GET") ? json(200, a.journalPage(Integer.parseInt(g.group(1)), Integer.parseInt(g.group(2))))
                : NO_METHOD;
        }
        if ((g = match("1003/journal/post/([^/]+)", s)) != null) {
            if (m.equals("DELETE")) {
                a.deletePost(g.group(1));
                return OK;
            }
            if (!m.equals("PUT")) {
                return NO_METHOD;
            }
            Map<String, Object> body = r.obj();
            return json(200, a.putPost(g.group(1), body, photo(a, Json.str(Json.map(body, "photo"), "id"), r)));
        }
        if (s.equals("1003/journal/settings")) {
            if (m.equals("PUT")) {
                a.journalSettings.putAll(r.obj());
            }
            return m.equals("GET") || m.equals("PUT") ? json(200, a.journalSettings) : NO_METHOD;
        }
        if (s.equals("1003/photo/uploader.json")) {
            return m.equals("POST") ? upload(r, a) : NO_METHOD;
        }
        if ((g = match("1010/message/([^/]+)", s)) != null) {
            Map<String, Object> msg = m.equals("PUT") ? r.obj() : null;
            if (msg == null) {
                return NO_METHOD;
            }
            if (Json.str(msg, "text") == null || Json.items(msg, "recipientIds").isEmpty()) {
                return json(400, Json.obj("error", "A message needs text and recipients"));
            }
            msg.put("id", g.group(1));
            a.messages.add(msg);
            return json(200, msg);
        }
        if (s.equals("1010/track/error")) {
            if (!m.equals("POST")) {
                return NO_METHOD;
            }
            Map<String, Object> entry = r.obj();
            entry.put("received", Instant.now().toString());
            a.errorLog.add(entry);
            return OK;
        }
        if (s.equals("1205/notification/registry")) {
            return m.equals("GET") ? json(200, registry(a)) : m.equals("POST") ? register(r, a) : NO_METHOD;
        }
        if ((g = match("1205/notification/reminders/([^/]+)/(\\d{8})/(\\d{1,3})", s)) != null) {
            if (!m.equals("GET")) {
                return NO_METHOD;
            }
            LocalDate first = LocalDate.parse(g.group(2), DAY8);
            LocalDate end = first.plusDays(Integer.parseInt(g.group(3)));
            String member = a.devices.get(g.group(1));
            List<Object> due = member == null ? new ArrayList<Object>() : a.calendar.reminders(member,
                first.atStartOfDay(ZoneOffset.UTC).toInstant(), end.atStartOfDay(ZoneOffset.UTC).toInstant(), a.zone());
            return json(200, Json.obj("startDate", first.toString(), "endDate", end.toString(), "reminders", due));
        }
        if (s.equals("1112/subscription")) {
            return m.equals("GET") ? json(200, a.subscription(r.base())) : m.equals("POST") ? purchase(r, a) : NO_METHOD;
        }
        if (s.equals("1112/subscription/product")) {
            return m.equals("GET") ? json(200, Json.obj("offeringUrl", r.base() + "pages/offering.html",
                "termsOfUseUrl", r.base() + "pages/terms.html", "products", Json.list(Json.obj("productName",
                    Account.PRODUCT, "description", "Premium: no ads, month view, birthdays, more reminders",
                    "providerName", "local")))) : NO_METHOD;
        }
        return NOT_FOUND;
    }

    // ---- accounts and auth ----

    private Account signedIn(Req r) {
        Object[] t = tokens.get(r.query.get("auth"));
        if (t == null || !Instant.now().isBefore((Instant) t[1])) {
            return null;
        }
        return accounts.get(t[0]);
    }

    private String issue(String accountId) {
        Instant expiry = Instant.now().plusSeconds(TOKEN_SECONDS);
        String token = UUID.randomUUID().toString().replace("-", "") + "|" + accountId + "|" + TOKEN_TIME.format(expiry);
        tokens.put(token, new Object[] {accountId, expiry});
        return token;
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (email != null && a.emails().contains(email.trim().toLowerCase())) {
                return a;
            }
        }
        return null;
    }

    private Res signIn(Req r) {
        Account a = byEmail(r.query.get("username"));
        if (a == null || !a.password.equals(r.query.get("password"))) {
            return text(401, "text/xml", XML + "<auth><error>Invalid username or password</error></auth>");
        }
        return text(200, "text/xml", XML + "<auth><accountId>" + a.id + "</accountId><authToken>"
            + issue(a.id) + "</authToken></auth>");
    }

    private Res signUp(Req r) {
        if (!API_PUBLIC.equals(r.header("apiUserID")) || !hmac(r.body).equals(String.valueOf(r.header("requestHash")).trim())) {
            return text(403, "text/plain", "InvalidSignatureException: the request signature does not match");
        }
        Map<String, Object> s = r.obj();
        Account a;
        try {
            a = newAccount(Json.str(s, "familyName"), Json.str(s, "postalCode"), Json.str(s, "cobrand"),
                Json.str(s, "password"), Json.items(s, "adultUsers"));
        } catch (IllegalStateException e) {
            return text(400, "text/plain", e.getMessage());
        }
        return json(200, Json.obj("eguid", issue(a.id), "householdData", a.household()));
    }

    private Account newAccount(String familyName, String postalCode, String cobrandKey, String password, List<Object> adults) {
        if (adults.isEmpty()) {
            throw new IllegalStateException("BadEmailException: an adult with an email is needed");
        }
        for (Object o : adults) {
            String email = String.valueOf(Json.str(Json.map(o), "email")).trim();
            if (!EMAIL.matcher(email).matches()) {
                throw new IllegalStateException("BadEmailException: " + email + " is not an email address");
            }
            if (byEmail(email) != null) {
                throw new IllegalStateException("DuplicateEmailException: " + email + " is already in use");
            }
        }
        if (password == null || password.isEmpty() || familyName == null || familyName.trim().isEmpty()) {
            throw new IllegalStateException("InvalidSignupException: a household name and a password are needed");
        }
        Account a = new Account(familyName.trim(), postalCode == null ? "" : postalCode,
            cobrandKey == null ? "default" : cobrandKey, password, adults);
        accounts.put(a.id, a);
        return a;
    }

    private static String hmac(byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(API_PRIVATE.getBytes(UTF8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(body));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Res updateHousehold(Req r, Account a) {
        Map<String, Object> body = r.obj();
        if (Json.str(body, "householdName") == null || Json.str(body, "householdName").trim().isEmpty()) {
            return json(400, Json.obj("error", "A household name is needed"));
        }
        List<String> seen = new ArrayList<String>();
        for (Object o : Json.items(body, "adults")) {
            String email = Json.str(Json.map(o), "email");
            if (email == null || email.trim().isEmpty()) {
                continue;
            }
            email = email.trim().toLowerCase();
            Account owner = byEmail(email);
            if (!EMAIL.matcher(email).matches()) {
                return json(400, Json.obj("email", email, "error", "BadEmailException"));
            }
            if (seen.contains(email) || (owner != null && owner != a)) {
                return json(409, Json.obj("email", email));
            }
            seen.add(email);
        }
        a.updateHousehold(body, photo(a, Json.str(Json.map(body, "householdPhoto"), "id"), r));
        return json(200, a.household());
    }

    private Res clientStatus(Req r) {
        Map<String, Object> body = r.obj();
        if (Json.str(body, "apiKey") == null || body.get("clientVersion") == null) {
            return json(400, Json.obj("error", "apiKey and clientVersion are needed"));
        }
        int clientVersion = Json.num(body, "clientVersion", -1);
        String appStatus = appStatusByVersion.getOrDefault(clientVersion, "supported");
        Map<String, Object> reply = Json.obj("appStatus", appStatus);
        if (!appStatus.equals("supported")) {
            reply.put("updateUrl", UPDATE_URL);
            if (updateMessaging != null) {
                reply.put("updateMessaging", updateMessaging);
            }
        }
        return json(200, reply);
    }

    // ---- cobrand ----

    private Res cobrand(String rest) {
        String key = Json.str(Json.map(Json.map(cobrand, "client.android"), "data"), "name");
        if (rest.equals(key + ".json")) {
            return json(200, cobrand);
        }
        if (rest.startsWith(key + "/images/")
            && imagePaths(Json.map(Json.map(cobrand, "client.android"), "images")).contains(rest.substring(key.length() + 8))) {
            return new Res(200, "image/png", placeholder);
        }
        return NOT_FOUND;
    }

    private static List<String> imagePaths(Object node) {
        List<String> out = new ArrayList<String>();
        if (node instanceof Map) {
            for (Object v : Json.map(node).values()) {
                out.addAll(imagePaths(v));
            }
        } else if (node instanceof String) {
            out.add((String) node);
        }
        return out;
    }

    // ---- photos, device registry, purchase, sentence parser ----

    private Map<String, Object> photo(Account a, String id, Req r) {
        Object[] p = id == null ? null : photos.get(id);
        return p != null && a.id.equals(p[0]) ? Json.obj("id", id, "url", r.base() + "photos/" + id) : null;
    }

    private Res upload(Req r, Account a) {
        String type = String.valueOf(r.header("Content-Type"));
        String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] b = r.body;
        byte[] delim = ("\r\n--" + boundary).getBytes(LATIN1);
        int pos = indexOf(b, ("--" + boundary).getBytes(LATIN1), 0);
        while (pos >= 0) {
            int head = indexOf(b, "\r\n".getBytes(LATIN1), pos) + 2;
            int start = indexOf(b, "\r\n\r\n".getBytes(LATIN1), head) + 4;
            int end = indexOf(b, delim, start);
            if (head < 2 || start < 4 || end < 0) {
                break;
            }
            String headers = new String(b, head, start - 4 - head, LATIN1);
            if (headers.contains("name=\"photopicker\"")) {
                Matcher ct = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
                String id = UUID.randomUUID().toString();
                photos.put(id, new Object[] {a.id, ct.find() ? ct.group(1).trim() : "image/jpeg",
                    Arrays.copyOfRange(b, start, end)});
                return json(200, photo(a, id, r));
            }
            pos = end + 2;
        }
        return json(400, Json.obj("error", "No photopicker part"));
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
            for (int k = 0; k < what.length; k++) {
                if (b[i + k] != what[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private Map<String, Object> registry(Account a) {
        List<Object> members = new ArrayList<Object>();
        for (Map.Entry<String, String> e : a.devices.entrySet()) {
            members.add(Json.obj("id", e.getValue(), "deviceId", e.getKey(), "action", "register"));
        }
        return Json.obj("members", members);
    }

    private Res register(Req r, Account a) {
        Map<String, Object> body = r.obj();
        for (Object o : Json.items(body, "members")) {
            Map<String, Object> m = Json.map(o);
            String device = Json.str(m, "deviceId");
            String member = Json.str(m, "id");
            if ("register".equals(m.get("action"))) {
                a.devices.put(device, member);
            } else if ("deregister".equals(m.get("action")) && member != null && member.equals(a.devices.get(device))) {
                a.devices.remove(device);
            }
        }
        return json(200, body);
    }

    private Res purchase(Req r, Account a) {
        String product = Json.str(r.obj(), "subscriptionProduct");
        if (!Account.PRODUCT.equals(product)) {
            return json(400, Json.obj("error", "Unknown product " + product));
        }
        a.purchase = Json.obj("subscriptionProduct", product, "subscriptionStatus", "canceled",
            "statusPendingConfirmation", Boolean.FALSE, "productProvider", "local",
            "subscribeFailure", "40000|Purchases are not available on the local server");
        return json(200, a.subscription(r.base()));
    }

    private Res parse(Req r, Account a) {
        Map<String, Object> body = r.obj();
        LocalDate today = CalendarBook.day(Json.str(body, "clientNow"));
        today = today != null ? today : LocalDate.now(a.zone());
        LocalDate selected = CalendarBook.day(Json.str(body, "selectedDay"));
        selected = selected != null ? selected : today;
        SentenceParser sp = new SentenceParser(String.valueOf(Json.str(body, "entryString")), today);
        LocalDate day = sp.date != null ? sp.date : sp.minutes >= 0 ? selected : null;
        boolean created = day != null && !sp.description.isEmpty();
        if (created) {
            String attendee = Json.str(body, "selectedAttendeeId");
            Map<String, Object> item = Json.obj("id", UUID.randomUUID() + "-a", "itemType", "appointment",
                "day", day.toString(), "description", sp.description,
                "householdMembers", attendee == null || ALL_MEMBERS.equals(attendee) ? Json.list() : Json.list(attendee),
                "reminders", Json.list(), "itemDetails", Json.obj());
            if (sp.minutes >= 0) {
                int end = sp.minutes + 60;
                item.put("startTime", String.format("%d:%02d:00", sp.minutes / 60, sp.minutes % 60));
                item.put("endTime", String.format("%d:%02d:00", end / 60 % 24, end % 60));
                item.put("dateSpan", end >= 24 * 60 ? 1L : 0L);
            } else {
                item.put("startTime", "0:00:00");
                item.put("endTime", "0:00:00");
                item.put("dateSpan", 1L);
            }
            a.calendar.put(item);
        }
        int min = Math.max(0, sp.minutes);
        String parsed = (day != null ? day : selected) + String.format(" %02d:%02d:00", min / 60, min % 60);
        return json(200, Json.obj("ParsedDate", parsed, "AppointmentCreated", created));
    }

    // ---- small helpers ----

    private static String etag(byte[] body) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(body);
            StringBuilder b = new StringBuilder("\"");
            for (int i = 0; i < 8; i++) {
                b.append(String.format("%02x", d[i]));
            }
            return b.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Reads a data file shipped beside this source (stubs/stubserver/), or from the class path. */
    private static String data(String name) throws IOException {
        InputStream in = LocalServer.class.getResourceAsStream(name);
        List<File> starts = new ArrayList<File>();
        starts.add(new File("").getAbsoluteFile());
        try {
            starts.add(new File(LocalServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception e) {
            // no code location: the working directory is searched alone
        }
        for (File start : starts) {
            for (File dir = start; in == null && dir != null; dir = dir.getParentFile()) {
                File f = new File(dir, "stubs/stubserver/" + name);
                if (f.isFile()) {
                    in = new FileInputStream(f);
                }
            }
        }
        if (in == null) {
            throw new IOException("Data file stubs/stubserver/" + name + " not found");
        }
        return new String(readAll(in), UTF8);
    }

    /** A solid-colour PNG, the placeholder for every cobrand image. */
    private static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(raw);
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
            z.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            new DataOutputStream(ihdr).writeInt(w);
            new DataOutputStream(ihdr).writeInt(h);
            ihdr.write(new byte[] {8, 2, 0, 0, 0});
            chunk(d, "IHDR", ihdr.toByteArray());
            chunk(d, "IDAT", raw.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        d.writeInt(data.length);
        byte[] t = type.getBytes(LATIN1);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
