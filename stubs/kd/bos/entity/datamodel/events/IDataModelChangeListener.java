// Stand-in of the kd.bos platform: hears value changes of a data model.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {
    void propertyChanged(PropertyChangedArgs e);
}
