// Stand-in of the kd.bos platform: a field whose base-data type is chosen by another field.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    public ItemClassProp(String name, String baseEntityId, String caption) {
        super(name, baseEntityId, caption);
    }
}
