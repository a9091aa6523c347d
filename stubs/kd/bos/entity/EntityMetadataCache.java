// Stand-in of the kd.bos platform: entity types by number, from the metadata files.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.host.Meta;
import kd.bos.host.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Meta.type(number);
    }

    /** The entity whose metadata has that tableId, or null. */
    public static TableDefine loadTableDefine(Long tableId) {
        for (DynamicObject form : Store.all("bos_formmeta")) {
            String number = form.getString("number");
            if (tableId != null && Meta.form(number).path("tableId").asLong() == tableId) {
                return new TableDefine(number);
            }
        }
        return null;
    }
}
