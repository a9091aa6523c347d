// Stand-in of the kd.bos platform: a field of an entity type; kind is the metadata's field type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private String caption;
    private DynamicObjectType parent;

    public DynamicProperty(String name, String kind, String caption) {
        this.name = name;
        this.kind = kind;
        this.caption = caption;
    }

    public String getName() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public String getDisplayName() {
        return caption == null ? name : caption;
    }

    /** The value a new record holds. */
    public Object defaultValue() {
        switch (kind) {
            case "boolean": return Boolean.FALSE;
            case "text": return "";
            case "multilang": return new OrmLocaleValue("");
            case "decimal": return BigDecimal.ZERO;
            case "integer": return 0;
            case "long": return 0L;
            default: return null;
        }
    }

    /** Converts a value set on this field to the field's kind. */
    public Object convert(Object value) {
        if (value == null) {
            return defaultValue();
        }
        switch (kind) {
            case "boolean":
                if (value instanceof Boolean) return value;
                String s = value.toString().trim();
                return "true".equalsIgnoreCase(s) || "1".equals(s);
            case "multilang":
                return value instanceof OrmLocaleValue ? value : new OrmLocaleValue(value.toString());
            case "text":
                return value.toString();
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
            default:
                return value;
        }
    }

    public String toString() {
        return name;
    }
}
