// Stand-in of the kd.bos platform: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Object getParent();

    String getDisplayName();
}
