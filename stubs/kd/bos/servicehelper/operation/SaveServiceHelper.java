// Stand-in of the kd.bos platform: the write side of the record store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            Store.put(objs[i]);
            // Pk values are read back exactly as set, while the platform's save also assigns ids
            // to new objects before saving them.
            pks[i] = objs[i].getPkValue();
        }
        return pks;
    }

    public static Object[] save(DynamicObject obj) {
        return save(new DynamicObject[]{obj});
    }
}
