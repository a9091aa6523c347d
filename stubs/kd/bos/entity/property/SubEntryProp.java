// Stand-in of the kd.bos platform: the property that holds a sub-entry's rows inside an entry row.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryProp extends EntryProp {
    public SubEntryProp(String name, DynamicObjectType itemType, String caption) {
        super(name, itemType, caption);
    }
}
