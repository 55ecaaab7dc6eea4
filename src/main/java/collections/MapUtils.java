package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import pairs.KeyValue;

public final class MapUtils {
    private MapUtils() {
    }

    /** A map of the pairs in their given order. */
    public static Map mapOf(KeyValue[] pairs) {
        Map map = new LinkedHashMap(pairs.length);
        for (KeyValue pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
