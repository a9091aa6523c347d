// Stand-in of the kd.bos platform: a multi-language text; one language is kept.
package kd.bos.dataentity.entity;

public class OrmLocaleValue {
    private String value;

    public OrmLocaleValue(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    public String toString() {
        return value == null ? "" : value;
    }

    public boolean equals(Object o) {
        return o instanceof OrmLocaleValue && toString().equals(o.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }
}
