// Stand-in of the kd.bos platform: reads an id held as a record, a number or a text (empty = 0).
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;

public final class Ids {
    private Ids() {
    }

    public static long of(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }
}
