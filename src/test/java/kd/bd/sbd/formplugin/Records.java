/*
 * Builds a new entity object through BusinessDataServiceHelper and sets alternating name/value
 * pairs on it. save also persists the object through SaveServiceHelper, and tests then read its
 * primary key from the returned object.
 */
package kd.bd.sbd.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeds the tests' input: a new record of an entity with the given name/value pairs, saved or not. */
public final class Records {
    private Records() {
    }

    public static DynamicObject record(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments are read in steps of two, so every name must be a String followed by its
        // value; an odd count fails on the last lone name.
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = record(entity, keyValues);
        SaveServiceHelper.save(obj);
        return obj;
    }
}
