// Stand-in of the kd.bos platform: a query condition, evaluated in Java on a record.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Meta;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** True when the record meets this condition and its nested ones, taken from left to right. */
    public boolean match(DynamicObject obj) {
        boolean result = matchSelf(obj);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).match(obj);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    public static boolean matchAll(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.match(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matchSelf(DynamicObject obj) {
        List<Object> lefts;
        if (property.matches("-?\\d+")) {
            lefts = Collections.singletonList(property);
        } else {
            lefts = values(obj, property);
        }
        for (Object left : lefts) {
            if (test(dbValue(left))) {
                return true;
            }
        }
        return false;
    }

    private boolean test(Object left) {
        switch (cp) {
            case "=": return compare(left, value) == 0;
            case "!=":
            case "<>": return compare(left, value) != 0;
            case ">": return compare(left, value) > 0;
            case "<": return compare(left, value) < 0;
            case ">=": return compare(left, value) >= 0;
            case "<=": return compare(left, value) <= 0;
            case "in": return in(left);
            case "not in": return !in(left);
            case "is null": return left == null || "".equals(left);
            case "is not null": return left != null && !"".equals(left);
            case "like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return left != null && Pattern.compile(regex, Pattern.DOTALL).matcher(left.toString()).matches();
            default: throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private boolean in(Object left) {
        Collection<?> list = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof long[] ? Arrays.asList(Arrays.stream((long[]) value).boxed().toArray())
                : Collections.singletonList(value);
        for (Object v : list) {
            if (compare(left, v) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Compares as a database would: numbers by value, else as texts; null sorts first. */
    public static int compare(Object a, Object b) {
        a = dbValue(a);
        b = dbValue(b);
        if (a == null || b == null) {
            return a == null && b == null ? 0 : a == null ? -1 : 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked")
            int c = ((Comparable<Object>) a).compareTo(b);
            return c;
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    /** The value a database column would hold: a record's pk, "1"/"0" for booleans, texts. */
    static Object dbValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof OrmLocaleValue) {
            return v.toString();
        }
        return v;
    }

    /**
     * The values a dotted path reaches from a record: through base-data values and entry rows (every
     * row gives a value). A name that is not on the record is looked for in its entries. An empty
     * base-data value gives 0.
     */
    public static List<Object> values(DynamicObject obj, String path) {
        List<Object> out = new ArrayList<>();
        collect(obj, path.trim().split("\\."), 0, out);
        return out;
    }

    private static void collect(Object cur, String[] segs, int i, List<Object> out) {
        if (i == segs.length) {
            out.add(cur);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) cur;
        String name = segs[i];
        if (!obj.containsProperty(name) && !obj.getDataEntityType().isOpen() && !name.toLowerCase().endsWith("_id")) {
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                if (p instanceof EntryProp && hasField((EntryProp) p, name)) {
                    for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                        collect(row, segs, i, out);
                    }
                    return;
                }
            }
        }
        Object v = obj.get(name);
        if (v instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) v) {
                collect(row, segs, i + 1, out);
            }
        } else if (v == null && obj.getDataEntityType().getProperty(name) instanceof BasedataProp) {
            out.add(i + 1 == segs.length || "id".equalsIgnoreCase(segs[i + 1]) ? 0L : null);
        } else {
            collect(v, segs, i + 1, out);
        }
    }

    private static boolean hasField(EntryProp entry, String name) {
        for (IDataEntityProperty p : entry.getDynamicCollectionItemPropertyType().getProperties()) {
            if (p.getName().equalsIgnoreCase(name) || (p instanceof EntryProp && hasField((EntryProp) p, name))) {
                return true;
            }
        }
        return false;
    }

    public String toSerializedString() {
        try {
            return Meta.JSON.writeValueAsString(toMap());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("p", property);
        m.put("cp", cp);
        m.put("v", dbValue(value instanceof Object[] ? Arrays.asList((Object[]) value) : value));
        List<Object> n = new ArrayList<>();
        for (Object[] nest : nests) {
            n.add(Arrays.asList(nest[0], ((QFilter) nest[1]).toMap()));
        }
        m.put("n", n);
        return m;
    }

    public static QFilter fromSerializedString(String text) {
        try {
            return fromMap(Meta.JSON.readValue(text, Map.class));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static QFilter fromMap(Map<String, Object> m) {
        QFilter f = new QFilter((String) m.get("p"), (String) m.get("cp"), m.get("v"));
        for (Object o : (List<Object>) m.get("n")) {
            List<Object> nest = (List<Object>) o;
            f.nests.add(new Object[]{nest.get(0), fromMap((Map<String, Object>) nest.get(1))});
        }
        return f;
    }

    public String toString() {
        return toSerializedString();
    }
}
