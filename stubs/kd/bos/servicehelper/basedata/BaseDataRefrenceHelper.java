// Stand-in of the kd.bos platform: whether stored records refer to a base-data record.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.host.Store;

public class BaseDataRefrenceHelper {

    /** True when any stored record, entry rows included, holds the record of that type and pk. */
    public static boolean isRefrenced(BasedataEntityType type, Object pk) {
        for (DynamicObject record : Store.everything()) {
            if (holds(record, type.getName(), Store.key(pk))) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(DynamicObject record, String entity, Object key) {
        for (Object v : record.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (holds(row, entity, key)) {
                        return true;
                    }
                }
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                if (ref.getDataEntityType().getName().equalsIgnoreCase(entity) && key.equals(Store.key(ref.getPkValue()))) {
                    return true;
                }
            }
        }
        return false;
    }
}
