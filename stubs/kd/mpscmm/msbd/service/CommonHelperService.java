// Stand-in of the kd.bos platform: another app's service (mpscmm/msbd CommonHelperService) reached by dispatch.
package kd.mpscmm.msbd.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Ids;
import kd.bos.host.Store;

public class CommonHelperService {

    /** Maps each org to its company (the nearest org with fiscompany, itself first, up the parent
     *  chain when isSearchUpward), when that company is an accounting org; others are left out. */
    public Map<Long, Long> getCompanyByOrgAndCorporation(List<Long> orgIds, Map<String, Object> param) {
        boolean upward = Boolean.TRUE.equals(param.get("isSearchUpward"));
        Map<Long, Long> result = new HashMap<>();
        for (Long orgId : orgIds) {
            DynamicObject org = Store.get("bos_org", orgId);
            while (org != null && !org.getBoolean("fiscompany")) {
                org = upward ? Store.get("bos_org", Ids.of(org.get("parent"))) : null;
            }
            if (org != null && org.getBoolean("fisaccounting")) {
                result.put(orgId, Ids.of(org.getPkValue()));
            }
        }
        return result;
    }
}
