/*
 * Part of the local replacement for the app's backend (stubserver), used for runs and tests.
 * JSON through Gson: objects become maps, arrays ArrayList, numbers Long or Double, and JSON null
 * becomes Java null; plus the access helpers the server uses.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private Json() {
    }

    /** Parses JSON text; bad or empty text is an IllegalArgumentException (answered 400). */
    static Object parse(String text) {
        Object v;
        try {
            v = GSON.fromJson(text, Object.class);
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("Bad JSON: " + e.getMessage(), e);
        }
        if (v == null) {
            throw new IllegalArgumentException("Bad JSON: no value");
        }
        return v;
    }

    /** Parses text that must hold a JSON object. */
    static Map<String, Object> parseObject(String text) {
        Object v = parse(text);
        if (!(v instanceof Map)) {
            throw new IllegalArgumentException("JSON object expected");
        }
        return map(v);
    }

    static String write(Object v) {
        return GSON.toJson(v);
    }

    // ---- access helpers ----

    /** Builds an object from key/value pairs. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int k = 0; k < kv.length; k += 2) {
            m.put((String) kv[k], kv[k + 1]);
        }
        return m;
    }

    static List<Object> list(Object... items) {
        List<Object> l = new ArrayList<Object>();
        for (Object o : items) {
            l.add(o);
        }
        return l;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> arr(Object o) {
        return o instanceof List ? (List<Object>) o : null;
    }

    static Map<String, Object> map(Map<String, Object> m, String key) {
        return m == null ? null : map(m.get(key));
    }

    /** The list under key, or an empty list. */
    static List<Object> items(Map<String, Object> m, String key) {
        List<Object> l = m == null ? null : arr(m.get(key));
        return l == null ? new ArrayList<Object>() : l;
    }

    static String str(Map<String, Object> m, String key) {
        Object o = m == null ? null : m.get(key);
        return o == null ? null : String.valueOf(o);
    }

    static int num(Map<String, Object> m, String key, int dflt) {
        Object o = m == null ? null : m.get(key);
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return o == null ? dflt : Integer.parseInt(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static boolean bool(Map<String, Object> m, String key) {
        Object o = m == null ? null : m.get(key);
        return Boolean.TRUE.equals(o) || "true".equals(o);
    }

    /** A deep copy, so stored objects never share parts with replies or requests. */
    static Object copy(Object o) {
        return o == null ? null : parse(write(o));
    }

    static Map<String, Object> copyObj(Map<String, Object> m) {
        return map(copy(m));
    }
}
