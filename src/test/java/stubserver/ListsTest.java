package stubserver;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The list version goes up with every change of a list's items (the app reloads items only then). */
public class ListsTest {

    private static LocalServer server;

    @BeforeClass
    public static void up() throws Exception {
        server = LocalServer.start(0);
    }

    @AfterClass
    public static void down() {
        server.stop();
    }

    private static Map<String, Object> list(Client c, String type, int index) throws Exception {
        return Json.map(Json.arr(Json.parse(c.call("GET", "api/ext/1004/{A}/lists/" + type + "/", null).body)).get(index));
    }

    @Test
    public void eachItemChangeBumpsTheListVersion() throws Exception {
        Client c = Client.signedIn(server, "lists@example.com");
        c.call("PUT", "api/ext/1004/{A}/lists/todo/L1", Json.obj("listId", "L1", "title", "Chores", "owner", "m1", "version", 0));
        int v = Json.num(list(c, "todo", 0), "version", -1);

        Map<String, Object> item = c.call("PUT", "api/ext/1004/{A}/lists/todo/L1/item/I1",
            Json.obj("itemId", "I1", "text", "Sweep", "completed", false, "version", 0)).obj();
        assertEquals("Sweep", item.get("text"));
        assertEquals(v + 1, Json.num(list(c, "todo", 0), "version", -1));
        c.call("PUT", "api/ext/1004/{A}/lists/todo/L1/item/I2", Json.obj("itemId", "I2", "text", "Dust", "completed", false));
        c.call("PUT", "api/ext/1004/{A}/lists/todo/L1/item/I1", Json.obj("itemId", "I1", "text", "Sweep", "completed", true));
        Map<String, Object> l = list(c, "todo", 0);
        assertEquals(v + 3, Json.num(l, "version", -1));
        assertEquals(true, Json.map(Json.items(l, "children").get(0)).get("completed"));

        c.call("PUT", "api/ext/1004/{A}/lists/todo/L1",
            Json.obj("listId", "L1", "title", "Chores", "children", Json.list(Json.obj("itemId", "I2"), Json.obj("itemId", "I1"))));
        l = list(c, "todo", 0);
        assertEquals(v + 4, Json.num(l, "version", -1));
        assertEquals("I2", Json.str(Json.map(Json.items(l, "children").get(0)), "itemId"));

        c.call("DELETE", "api/ext/1004/{A}/lists/todo/L1/item/I2", null);
        l = list(c, "todo", 0);
        assertEquals(v + 5, Json.num(l, "version", -1));
        assertEquals(1, Json.items(l, "children").size());
    }

    @Test
    public void reorderingListsAnswersTheWholeArrayInTheNewOrder() throws Exception {
        Client c = Client.signedIn(server, "shop@example.com");
        for (String id : new String[] {"A", "B", "C"}) {
            c.call("PUT", "api/ext/1004/{A}/lists/shopping/" + id, Json.obj("listId", id, "title", "List " + id));
        }
        c.call("PUT", "api/ext/1004/{A}/lists/shopping/B/item/X", Json.obj("itemId", "X", "text", "Milk"));
        List<Object> all = Json.arr(Json.parse(c.call("PUT", "api/ext/1004/{A}/lists/shopping/",
            Json.list(Json.obj("listId", "C"), Json.obj("listId", "A"), Json.obj("listId", "B"))).body));
        assertEquals(3, all.size());
        assertEquals("C", Json.str(Json.map(all.get(0)), "listId"));
        assertEquals("Milk", Json.str(Json.map(Json.items(Json.map(all.get(2)), "items").get(0)), "text"));

        assertEquals(404, c.call("PUT", "api/ext/1004/{A}/lists/shopping/Z/item/Y", Json.obj("text", "Eggs")).code);
        c.call("DELETE", "api/ext/1004/{A}/lists/shopping/A", null);
        assertEquals("B", Json.str(list(c, "shopping", 1), "listId"));
    }
}
