// Stand-in of the kd.bos platform: queries over the record store that return flat rows whose
// properties are the selectors as written; an entry field selected gives one row per entry row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.ListDataSet;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters) {
        return query(entity, selectors, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters, String orderBy) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        rowType.setOpen(true);
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> row : rows(entity, selectors, filters, orderBy)) {
            DynamicObject obj = new DynamicObject(rowType);
            row.forEach(obj::set);
            out.add(obj);
        }
        return out;
    }

    public static DynamicObject queryOne(String entity, String selectors, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectors, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !records(entity, filters, null).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectors, QFilter[] filters, String orderBy) {
        return new ListDataSet(rows(entity, selectors, filters, orderBy));
    }

    /** The stored records that meet all filters, in the given order ("f1 desc, f2"). */
    public static List<DynamicObject> records(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject obj : Store.all(Meta.entityOf(entity))) {
            if (QFilter.matchAll(obj, filters)) {
                out.add(obj);
            }
        }
        sort(out, orderBy);
        return out;
    }

    static void sort(List<DynamicObject> list, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty() || orderBy.trim().equals(",")) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            Comparator<DynamicObject> c = Comparator.comparing(o -> first(o, words[0]), QFilter::compare);
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            list.sort(cmp);
        }
    }

    private static Object first(DynamicObject obj, String path) {
        List<Object> values = QFilter.values(obj, path);
        Object v = values.isEmpty() ? null : values.get(0);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof OrmLocaleValue ? v.toString() : v;
    }

    /** Flat rows: one per record, or one per row of the entry that a selector reaches. */
    static List<Map<String, Object>> rows(String entity, String selectors, QFilter[] filters, String orderBy) {
        String[] sels = selectors.split(",");
        MainEntityType type = Meta.type(entity);
        String entry = null;
        for (String sel : sels) {
            entry = entry != null ? entry : entryOf(type, sel.trim().split("\\.")[0]);
        }
        List<DynamicObject> views = new ArrayList<>();
        for (DynamicObject obj : Store.all(Meta.entityOf(entity))) {
            if (entry == null) {
                views.add(obj);
                continue;
            }
            DynamicObjectCollection entryRows = obj.getDynamicObjectCollection(entry);
            for (DynamicObject row : entryRows.isEmpty() ? java.util.Collections.singletonList((DynamicObject) null) : entryRows) {
                DynamicObject view = new DynamicObject(type);
                obj.values().forEach((k, v) -> view.values().put(k, v));
                DynamicObjectCollection one = new DynamicObjectCollection(entryRows.getDynamicObjectType(), null);
                if (row != null) {
                    one.add(row);
                }
                view.values().put(entry.toLowerCase(), one);
                views.add(view);
            }
        }
        List<DynamicObject> matched = new ArrayList<>();
        for (DynamicObject v : views) {
            if (QFilter.matchAll(v, filters)) {
                matched.add(v);
            }
        }
        sort(matched, orderBy);
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject v : matched) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String sel : sels) {
                if (!sel.trim().isEmpty()) {
                    row.put(sel.trim(), first(v, sel.trim()));
                }
            }
            out.add(row);
        }
        return out;
    }

    private static String entryOf(DynamicObjectType type, String name) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                if (p.getName().equalsIgnoreCase(name) || item.getProperty(name) != null) {
                    return p.getName();
                }
            }
        }
        return null;
    }
}
