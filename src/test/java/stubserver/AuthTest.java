package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sign-in, sign-up, token refusals, the server header with ETags, and the unpaid billing. */
public class AuthTest {

    private static LocalServer server;

    @BeforeClass
    public static void up() throws Exception {
        server = LocalServer.start(0);
    }

    @AfterClass
    public static void down() {
        server.stop();
    }

    @Test
    public void signInGivesTokenWithFutureUtcExpiryAndRefusesWrongPassword() throws Exception {
        Client c = Client.signedIn(server, "ann@example.com");
        String[] fields = c.token.split("\\|");
        assertEquals(c.accountId, fields[1]);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(f.parse(fields[2]).after(new Date()));

        Client.Reply bad = c.raw("GET", "api/ext/1003/account/auth/default.xml?username=ann%40example.com&password=nope", null, null);
        assertEquals(401, bad.code);
        assertTrue(bad.body.endsWith("<auth><error>Invalid username or password</error></auth>"));
    }

    @Test
    public void callsWithoutAValidTokenForTheAccountAreRefused() throws Exception {
        Client c = Client.signedIn(server, "bob@example.com");
        Client other = Client.signedIn(server, "cid@example.com");
        assertEquals(200, c.call("GET", "api/ext/1009/{A}/household/", null).code);
        assertEquals(401, c.raw("GET", "api/ext/1009/" + c.accountId + "/household/", null, null).code);
        String otherId = other.accountId;
        other.accountId = c.accountId;
        assertEquals(401, other.call("GET", "api/ext/1009/{A}/household/", null).code);
        c.token = c.token + "x";
        assertEquals(401, c.call("GET", "api/ext/1004/{A}/lists/todo/", null).code);
        server.expireTokens(otherId);
        other.accountId = otherId;
        assertEquals(401, other.call("GET", "api/ext/1101/phone/carriers", null).code);
    }

    @Test
    public void everyReplyIsFromCoziAndAMatchingETagGives304() throws Exception {
        Client c = Client.signedIn(server, "dee@example.com");
        Client.Reply first = c.call("GET", "api/ext/1004/{A}/lists/shopping/", null);
        assertEquals("Cozi", first.server);
        Client.Reply again = c.raw("GET", "api/ext/1004/" + c.accountId + "/lists/shopping/?auth=" + Client.enc(c.token),
            null, Collections.singletonMap("If-None-Match", first.etag));
        assertEquals(304, again.code);
        assertEquals("Cozi", again.server);
        assertEquals("Cozi", c.raw("GET", "no/such/path", null, null).server);
    }

    @Test
    public void signUpChecksSignatureAndEmails() throws Exception {
        Client c = new Client(server);
        String body = "{\"cobrand\":\"default\",\"postalCode\":\"98101\",\"familyName\":\"Eve\",\"password\":\"pw\","
            + "\"adultUsers\":[{\"name\":\"Eve\",\"email\":\"EMAIL\"}],\"legalAcceptances\":[]}";
        Client.Reply ok = c.raw("POST", "api/ext/1012/create_account/?apikey=localkey%7C1", body.replace("EMAIL", "eve@example.com"),
            signed(body.replace("EMAIL", "eve@example.com")));
        assertEquals(200, ok.code);
        c.token = Json.str(ok.obj(), "eguid");
        c.accountId = Json.str(Json.map(ok.obj(), "householdData"), "id");
        assertEquals("Eve", Json.str(c.call("GET", "api/ext/1009/{A}/household/", null).obj(), "householdName"));

        String dup = body.replace("EMAIL", "EVE@example.com");
        assertTrue(c.raw("POST", "api/ext/1012/create_account/", dup, signed(dup)).body.startsWith("DuplicateEmailException"));
        String bad = body.replace("EMAIL", "eve-at-example");
        assertTrue(c.raw("POST", "api/ext/1012/create_account/", bad, signed(bad)).body.startsWith("BadEmailException"));
        Map<String, String> wrong = signed(bad);
        wrong.put("requestHash", "AAAA");
        assertEquals(403, c.raw("POST", "api/ext/1012/create_account/", bad, wrong).code);
    }

    private static Map<String, String> signed(String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("localprivate".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        Map<String, String> h = new HashMap<String, String>();
        h.put("apiUserID", "localpublic");
        h.put("requestHash", Base64.getEncoder().encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8))));
        return h;
    }

    @Test
    public void householdStaysUnpaidAndAPurchaseNeverGoesThrough() throws Exception {
        Client c = Client.signedIn(server, "fay@example.com");
        Map<String, Object> h = c.call("GET", "api/ext/1009/{A}/household/", null).obj();
        assertEquals(Json.list("CoziGoldUpsell", "InterstitialAds"), h.get("lookAndFeel"));
        assertEquals(Json.list("MobileMonthView", "Birthdays", "MultipleReminders"), h.get("hiddenFeatureSet"));
        assertFalse("active".equals(Json.str(c.call("GET", "api/int/1112/{A}/subscription/", null).obj(), "subscriptionStatus")));

        String product = Json.str(Json.map(Json.items(c.call("GET", "api/int/1112/{A}/subscription/product/", null).obj(),
            "products").get(0)), "productName");
        Client.Reply bought = c.call("POST", "api/int/1112/{A}/subscription/", Json.obj("subscriptionProduct", product));
        assertEquals("canceled", Json.str(bought.obj(), "subscriptionStatus"));
        assertEquals("canceled", Json.str(c.call("GET", "api/int/1112/{A}/subscription/", null).obj(), "subscriptionStatus"));
        assertEquals(h.get("hiddenFeatureSet"), c.call("GET", "api/ext/1009/{A}/household/", null).obj().get("hiddenFeatureSet"));

        server.setPaid(c.accountId, true);
        assertEquals("active", Json.str(c.call("GET", "api/int/1112/{A}/subscription/", null).obj(), "subscriptionStatus"));
        assertEquals(Json.list(), c.call("GET", "api/ext/1009/{A}/household/", null).obj().get("hiddenFeatureSet"));
    }
}
