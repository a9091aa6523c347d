// Stand-in of the kd.bos platform: the in-memory record store, one map of records per entity.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();
    private static long lastId = 100000L;

    private Store() {
    }

    public static synchronized long newId() {
        return ++lastId;
    }

    /** A pk as the store keys it: numbers (and numeric texts) as Long, other texts as they are. */
    public static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof DynamicObject) {
            return key(((DynamicObject) pk).getPkValue());
        }
        String s = String.valueOf(pk).trim();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }

    /** The records of an entity; the bos_formmeta and bos_entityobject rows come from the metadata files at first use. */
    private static Map<Object, DynamicObject> table(String entity) {
        String name = entity.toLowerCase();
        if (!DATA.containsKey(name) && ("bos_formmeta".equals(name) || "bos_entityobject".equals(name))) {
            DATA.put("bos_formmeta", new LinkedHashMap<>());
            DATA.put("bos_entityobject", new LinkedHashMap<>());
            FormMetas.load();
        }
        return DATA.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    public static synchronized List<DynamicObject> all(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    /** Every stored record, of all entities. */
    public static synchronized List<DynamicObject> everything() {
        List<DynamicObject> out = new ArrayList<>();
        DATA.values().forEach(t -> out.addAll(t.values()));
        return out;
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        return pk == null ? null : table(entity).get(key(pk));
    }

    /** Stores a record, giving it and its entry rows ids where they have none; also in its table, if it has one. */
    public static synchronized void put(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), obj);
        Tables.write(obj);
    }

    public static synchronized void remove(String entity, Object pk) {
        table(entity).remove(key(pk));
        Tables.delete(entity, key(pk));
    }

    public static synchronized void clear() {
        DATA.clear();
        Tables.clear();
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0)) {
            obj.set("id", newId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getDataEntityType().getProperty("seq") != null) {
                        row.set("seq", seq++);
                    }
                    assignIds(row);
                }
            }
        }
    }
}
