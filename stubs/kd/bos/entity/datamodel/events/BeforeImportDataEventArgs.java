// Stand-in of the kd.bos platform: raised before one row is imported; a cancel skips it.
package kd.bos.entity.datamodel.events;

import java.util.Map;

import kd.bos.form.events.CancelEventArgs;

public class BeforeImportDataEventArgs extends CancelEventArgs {
    private final Map<String, Object> sourceData;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
