// Stand-in of the kd.bos platform: hears the life of a data model (new data, loading, entry rows, import).
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public interface IDataModelListener {
    void afterCreateNewData(EventObject e);

    void afterLoadData(EventObject e);

    void beforeDeleteRow(BeforeDeleteRowEventArgs e);

    void afterDeleteRow(AfterDeleteRowEventArgs e);

    void initImportData(InitImportDataEventArgs e);

    void beforeImportData(BeforeImportDataEventArgs e);
}
