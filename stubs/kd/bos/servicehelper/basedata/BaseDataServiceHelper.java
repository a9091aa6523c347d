// Stand-in of the kd.bos platform: base-data org filter, a material's units and the orgs allowed to create base data.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Ids;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Unit conversion records: entity bd_multimeasureunit with materialid (the material) and
 * measureunitid (a unit the material converts to); both may hold the record or its id.
 * Create-org allowances: entity bos_createorg with entity (the base-data entity number) and org.
 */
public class BaseDataServiceHelper {

    /** Keeps the data that the org created. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        // The entity is ignored here and only createorg is matched, unlike the platform, which
        // builds this filter from the entity's control strategy and so can also admit data shared
        // with or assigned to the org.
        return new QFilter("createorg", "=", orgId);
    }

    /** The base unit, then the units that the material's conversion records lead to (type and flag not used). */
    public static List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String convertType, Boolean flag) {
        List<Long> list = new ArrayList<>();
        list.add(baseUnitId);
        for (DynamicObject c : Store.all("bd_multimeasureunit")) {
            long unit = Ids.of(c.get("measureunitid"));
            if (Ids.of(c.get("materialid")) == Ids.of(materialId) && !list.contains(unit)) {
                list.add(unit);
            }
        }
        return list;
    }

    /** The orgs that bos_createorg records allow to create the entity. */
    public static List<Long> getCreateOrgList(String entity, String appId) {
        List<Long> list = new ArrayList<>();
        for (DynamicObject r : Store.all("bos_createorg")) {
            long org = Ids.of(r.get("org"));
            if (entity.equals(r.getString("entity")) && !list.contains(org)) {
                list.add(org);
            }
        }
        return list;
    }
}
