// Stand-in of the kd.bos platform: loads whole records from the record store, and makes new ones.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.type(entity));
    }

    public static DynamicObject[] load(String entity, String selectors, QFilter[] filters) {
        return load(entity, selectors, filters, null);
    }

    /**
     * The selectors are ignored in this stub: every matching stored record comes back whole, as a
     * copy. The platform's load fills only the properties that the selectors name.
     */
    public static DynamicObject[] load(String entity, String selectors, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = QueryServiceHelper.records(entity, filters, orderBy);
        return list.stream().map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject obj = Store.get(Meta.entityOf(entity), pk);
        return obj == null ? null : obj.copy();
    }

    public static DynamicObject loadSingle(String entity, String selectors, QFilter[] filters) {
        DynamicObject[] list = load(entity, selectors, filters);
        return list.length == 0 ? null : list[0];
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectors, QFilter[] filters) {
        return loadSingle(entity, selectors, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, null, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
