// Stand-in for the game's Lua VM table: a plain map. Whole-number keys are kept as Integer, so
// 1 and 1.0 name the same slot, as they do in Lua.
package se.krka.kahlua.vm;

import java.util.HashMap;
import java.util.Map;

public final class KahluaTable {
    private final Map<Object, Object> values = new HashMap<>();

    public Object rawget(Object key) {
        return values.get(normalize(key));
    }

    public void rawset(Object key, Object value) {
        if (value == null)
            values.remove(normalize(key));
        else
            values.put(normalize(key), value);
    }

    /** The border of the array part: the last n such that 1..n are all set. */
    public int len() {
        // Lua's # may give any border; this gives the lowest.
        int length = 0;
        while (values.containsKey(length + 1))
            length++;
        return length;
    }

    private static Object normalize(Object key) {
        if (key instanceof Number number && number.doubleValue() == Math.rint(number.doubleValue()))
            return number.intValue();
        return key;
    }
}
