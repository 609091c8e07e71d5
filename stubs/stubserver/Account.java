/*
 * Part of the local replacement for the app's backend (stubserver), used for runs and tests.
 * One household account and everything it keeps in memory: household and members, phone
 * settings, to-do and shopping lists, calendar, journal, device registry, messages, error log
 * and subscription state. The household is an unpaid one unless a test calls setPaid.
 */
package stubserver;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

final class Account {

    static final String PRODUCT = "PremiumYearly";
    private static final DateTimeFormatter FLOATING = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter ABSOLUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    final String id;
    final String password;
    private final Map<String, Object> household;
    boolean paid;
    /** The last purchase attempt; a purchase never goes through here. */
    Map<String, Object> purchase;
    Map<String, Object> phoneSettings = Json.obj("phones", Json.list());
    final CalendarBook calendar = new CalendarBook();
    private final Map<String, List<Map<String, Object>>> lists = new LinkedHashMap<String, List<Map<String, Object>>>();
    private final Map<String, Map<String, Object>> posts = new LinkedHashMap<String, Map<String, Object>>();
    int journalVersion = 1;
    Map<String, Object> journalSettings;
    /** Device id to the member whose reminders the device shows. */
    final Map<String, String> devices = new LinkedHashMap<String, String>();
    final List<Object> messages = new ArrayList<Object>();
    final List<Object> errorLog = new ArrayList<Object>();

    Account(String familyName, String postalCode, String cobrand, String password, List<Object> adults) {
        this.id = UUID.randomUUID().toString();
        this.password = password;
        List<Object> members = new ArrayList<Object>();
        for (Object a : adults) {
            members.add(Json.obj("id", UUID.randomUUID().toString(), "accountId", id,
                "email", Json.str(Json.map(a), "email"), "name", Json.str(Json.map(a), "name"),
                "colorIndex", Long.valueOf(members.size() + 1)));
        }
        household = Json.obj("id", id, "householdName", familyName, "householdTimezone", TimeZone.getDefault().getID(),
            "householdPostalCode", postalCode, "householdColorIndex", 0L,
            "householdPhoto", Json.obj("id", "", "url", "", "isDefault", Boolean.TRUE),
            "cobrand", cobrand, "skin", "", "adults", members, "others", Json.list());
        journalSettings = Json.obj("sharing", Json.obj("cozi", Boolean.FALSE), "journalName", familyName + " Journal",
            "nameSuggestion", "The " + familyName + " Journal");
        lists.put("todo", new ArrayList<Map<String, Object>>());
        lists.put("shopping", new ArrayList<Map<String, Object>>());
    }

    // ---- household ----

    /** The household as sent; paid state decides the look and feel and the hidden features. */
    Map<String, Object> household() {
        Map<String, Object> h = Json.copyObj(household);
        h.put("lookAndFeel", paid ? Json.list("CoziGold") : Json.list("CoziGoldUpsell", "InterstitialAds"));
        h.put("hiddenFeatureSet", paid ? Json.list() : Json.list("MobileMonthView", "Birthdays", "MultipleReminders"));
        h.put("suppressMobileAds", paid);
        return h;
    }

    List<String> emails() {
        List<String> out = new ArrayList<String>();
        for (Object m : Json.items(household, "adults")) {
            String email = Json.str(Json.map(m), "email");
            if (email != null && !email.trim().isEmpty()) {
                out.add(email.trim().toLowerCase());
            }
        }
        return out;
    }

    /** Takes the editable fields of a household PUT; server-owned fields stay. */
    void updateHousehold(Map<String, Object> body, Map<String, Object> photo) {
        for (String key : new String[] {"householdName", "householdTimezone", "householdPostalCode",
            "householdColorIndex", "householdPhoto", "adults", "others"}) {
            if (body.containsKey(key)) {
                household.put(key, Json.copy(body.get(key)));
            }
        }
        for (String group : new String[] {"adults", "others"}) {
            for (Object o : Json.items(household, group)) {
                Map<String, Object> m = Json.map(o);
                if (m.get("id") == null) {
                    m.put("id", UUID.randomUUID().toString());
                }
                m.put("accountId", id);
            }
        }
        Map<String, Object> hp = Json.map(household, "householdPhoto");
        if (photo != null && hp != null) {
            hp.put("url", photo.get("url"));
            hp.put("isDefault", Boolean.FALSE);
        }
    }

    ZoneId zone() {
        try {
            return ZoneId.of(Json.str(household, "householdTimezone"));
        } catch (RuntimeException e) {
            return ZoneId.systemDefault();
        }
    }

    // ---- subscription ----

    Map<String, Object> subscription(String base) {
        if (paid) {
            return Json.obj("subscriptionProduct", PRODUCT, "subscriptionStatus", "active",
                "statusPendingConfirmation", Boolean.FALSE, "productProvider", "local",
                "subscriptionInformationUrl", base + "pages/subscription.html");
        }
        return purchase != null ? Json.copyObj(purchase) : Json.obj("subscriptionStatus", "expired",
            "statusPendingConfirmation", Boolean.FALSE, "productProvider", "local");
    }

    // ---- phone settings ----

    /** A new or changed number gets a new key and waits for verification. */
    void updatePhones(Map<String, Object> body) {
        List<Object> phones = new ArrayList<Object>();
        for (Object o : Json.items(body, "phones")) {
            Map<String, Object> p = Json.copyObj(Json.map(o));
            Map<String, Object> old = phone(Json.str(p, "phoneNumberKey"));
            if (old == null || !String.valueOf(old.get("phone")).equals(String.valueOf(p.get("phone")))) {
                p.put("phoneNumberKey", UUID.randomUUID().toString());
                p.put("status", "PENDINGVERIFICATION");
            } else {
                p.put("status", old.get("status"));
            }
            if (p.get("countryCode") == null) {
                p.put("countryCode", "1");
            }
            phones.add(p);
        }
        phoneSettings = Json.obj("phones", phones);
    }

    Map<String, Object> phone(String key) {
        for (Object o : Json.items(phoneSettings, "phones")) {
            if (key != null && key.equals(Json.str(Json.map(o), "phoneNumberKey"))) {
                return Json.map(o);
            }
        }
        return null;
    }

    // ---- lists ----

    static String itemsKey(String type) {
        return "todo".equals(type) ? "children" : "items";
    }

    List<Object> lists(String type) {
        return Json.arr(Json.copy(lists.get(type)));
    }

    private Map<String, Object> list(String type, String listId) {
        for (Map<String, Object> l : lists.get(type)) {
            if (listId.equals(l.get("listId"))) {
                return l;
            }
        }
        return null;
    }

    /** Creates or changes a list; children/items in the body give the new item order. */
    Map<String, Object> putList(String type, String listId, Map<String, Object> body) {
        Map<String, Object> l = list(type, listId);
        if (l == null) {
            l = Json.obj("listId", listId, "title", "", "version", 0L, itemsKey(type), Json.list());
            lists.get(type).add(l);
        }
        for (String key : new String[] {"title", "owner", "color", "paletteIndex"}) {
            if (body.containsKey(key)) {
                l.put(key, body.get(key));
            }
        }
        List<Object> order = Json.arr(body.get(itemsKey(type)));
        if (order != null) {
            final List<Object> ids = new ArrayList<Object>();
            for (Object o : order) {
                ids.add(Json.str(Json.map(o), "itemId"));
            }
            Collections.sort(Json.arr(l.get(itemsKey(type))), new Comparator<Object>() {
                public int compare(Object a, Object b) {
                    return rank(ids, a) - rank(ids, b);
                }
            });
        }
        l.put("version", Json.num(l, "version", 0) + 1L);
        return info(l);
    }

    private static int rank(List<Object> ids, Object item) {
        int k = ids.indexOf(Json.str(Json.map(item), "itemId"));
        return k < 0 ? Integer.MAX_VALUE / 2 : k;
    }

    private Map<String, Object> info(Map<String, Object> l) {
        Map<String, Object> i = Json.copyObj(l);
        i.remove("children");
        i.remove("items");
        return i;
    }

    void deleteList(String type, String listId) {
        lists.get(type).remove(list(type, listId));
    }

    /** Adds or changes an item; null when the list does not exist. Each change bumps the list version. */
    Map<String, Object> putItem(String type, String listId, String itemId, Map<String, Object> body) {
        Map<String, Object> l = list(type, listId);
        if (l == null) {
            return null;
        }
        List<Object> all = Json.arr(l.get(itemsKey(type)));
        Map<String, Object> item = null;
        for (Object o : all) {
            if (itemId.equals(Json.str(Json.map(o), "itemId"))) {
                item = Json.map(o);
            }
        }
        if (item == null) {
            all.add(item = Json.obj("itemId", itemId, "text", "", "completed", Boolean.FALSE, "version", 0L));
        }
        if (body.get("text") != null) {
            item.put("text", body.get("text"));
            item.put("textHtml", html(String.valueOf(body.get("text"))));
        }
        if (body.containsKey("completed")) {
            item.put("completed", Json.bool(body, "completed"));
        }
        if (body.containsKey("dueDate")) {
            item.put("dueDate", body.get("dueDate"));
        }
        item.put("version", Json.num(item, "version", 0) + 1L);
        l.put("version", Json.num(l, "version", 0) + 1L);
        return Json.copyObj(item);
    }

    void deleteItem(String type, String listId, String itemId) {
        Map<String, Object> l = list(type, listId);
        if (l != null) {
            List<Object> all = Json.arr(l.get(itemsKey(type)));
            for (Object o : new ArrayList<Object>(all)) {
                if (itemId.equals(Json.str(Json.map(o), "itemId"))) {
                    all.remove(o);
                    l.put("version", Json.num(l, "version", 0) + 1L);
                }
            }
        }
    }

    /** Puts the lists in the order given; lists not named keep their order after those. */
    List<Object> orderLists(String type, List<Object> order) {
        final List<Object> ids = new ArrayList<Object>();
        for (Object o : order) {
            ids.add(Json.str(Json.map(o), "listId"));
        }
        Collections.sort(lists.get(type), new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return rankList(ids, a) - rankList(ids, b);
            }
        });
        return lists(type);
    }

    private static int rankList(List<Object> ids, Map<String, Object> l) {
        int k = ids.indexOf(l.get("listId"));
        return k < 0 ? Integer.MAX_VALUE / 2 : k;
    }

    // ---- journal ----

    /** Posts sorted by story date, newest first, from offset on. */
    Map<String, Object> journalPage(int offset, int count) {
        List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(posts.values());
        Collections.sort(all, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return String.valueOf(b.get("floatingStoryDate")).compareTo(String.valueOf(a.get("floatingStoryDate")));
            }
        });
        List<Object> page = new ArrayList<Object>();
        for (int k = offset; k < all.size() && k < offset + count; k++) {
            page.add(Json.copy(all.get(k)));
        }
        return Json.obj("journalQuery", offset + "/" + count, "journalVersion", (long) journalVersion, "posts", page);
    }

    Map<String, Object> putPost(String postId, Map<String, Object> body, Map<String, Object> photo) {
        Map<String, Object> old = posts.get(postId);
        Map<String, Object> p = Json.copyObj(body);
        p.put("postId", postId);
        String story = Json.str(p, "story") == null ? "" : Json.str(p, "story");
        p.put("story", story);
        p.put("formattedStory", html(story).replace("\n", "<br/>"));
        ZonedDateTime now = ZonedDateTime.now(zone());
        if (p.get("floatingStoryDate") == null) {
            p.put("floatingStoryDate", FLOATING.format(now));
            p.put("absoluteStoryDate", ABSOLUTE.format(now));
        }
        if (p.get("postDate") == null) {
            p.put("postDate", old != null ? old.get("postDate") : ABSOLUTE.format(now));
        }
        p.put("isShared", Json.bool(p, "isShared"));
        if (photo != null) {
            p.put("photo", Json.obj("id", photo.get("id"), "url", photo.get("url")));
        }
        posts.put(postId, p);
        journalVersion++;
        return Json.obj("posts", Json.list(Json.copy(p)));
    }

    void deletePost(String postId) {
        if (posts.remove(postId) != null) {
            journalVersion++;
        }
    }

    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
