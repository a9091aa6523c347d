// Stand-in of the kd.bos platform: an entity or entry type built from the metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;

public class EntityType extends DynamicObjectType {
    protected EntityType parent;
    protected String displayName;

    public EntityType(String name, EntityType parent, String displayName) {
        super(name);
        this.parent = parent;
        this.displayName = displayName;
    }

    public EntityType getParent() {
        return parent;
    }

    public String getDisplayName() {
        return displayName == null ? name : displayName;
    }

    /** A copy whose entries' row types are copies too: removing their properties leaves this type alone. */
    @Override
    public Object clone() {
        EntityType copy = (EntityType) super.clone();
        copy.properties.replaceAll(p -> {
            if (!(p instanceof EntryProp)) {
                return p;
            }
            DynamicObjectType rows = (DynamicObjectType) ((EntryProp) p).getDynamicCollectionItemPropertyType().clone();
            EntryProp e = p instanceof SubEntryProp ? new SubEntryProp(p.getName(), rows, p.getDisplayName())
                    : new EntryProp(p.getName(), rows, p.getDisplayName());
            e.setParent(copy);
            return e;
        });
        return copy;
    }
}
