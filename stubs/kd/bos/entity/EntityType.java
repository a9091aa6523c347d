// Stand-in of the kd.bos platform: an entity or entry type built from the metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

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
}
