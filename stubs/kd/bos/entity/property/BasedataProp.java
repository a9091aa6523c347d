// Stand-in of the kd.bos platform: a base-data field; it holds the referenced record.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId, String caption) {
        super(name, "basedata", caption);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** A record is kept as it is; a pk is looked up in the store (null when it is not there). */
    public Object resolve(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        return Store.get(baseEntityId, value);
    }
}
