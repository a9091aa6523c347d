// Stand-in of the kd.bos platform: the type of a form's main entity, with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private final String appId;
    private final Map<String, EntityType> entities = new LinkedHashMap<>();

    public MainEntityType(String name, String displayName, String appId) {
        super(name, null, displayName);
        this.appId = appId;
        entities.put(name, this);
    }

    public String getAppId() {
        return appId;
    }

    public void registerEntity(EntityType type) {
        entities.put(type.getName(), type);
    }

    public Map<String, EntityType> getAllEntities() {
        return entities;
    }

    /** The fields of the main entity and of all entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : entities.values()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof EntryProp)) {
                    fields.putIfAbsent(p.getName(), p);
                }
            }
        }
        return fields;
    }

    public IDataEntityProperty findProperty(String name) {
        for (EntityType type : entities.values()) {
            IDataEntityProperty p = type.getProperties().get(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    @Override
    public Object clone() {
        return super.clone();
    }
}
