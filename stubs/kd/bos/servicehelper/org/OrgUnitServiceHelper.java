// Stand-in of the kd.bos platform: org lookups over bos_org and bos_org_relation records.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Ids;
import kd.bos.host.Store;

/**
 * bos_org: id, number, name, parent, fisinventory, fisaccounting, fiscompany.
 * bos_org_relation: fromview, fromorg, toview, toorg.
 */
public class OrgUnitServiceHelper {

    /** The orgs of view toView that the relations lead to from fromOrg in view fromView. */
    public static List<Long> getAllToOrg(String fromView, String toView, Long fromOrg) {
        List<Long> list = new ArrayList<>();
        for (DynamicObject r : Store.all("bos_org_relation")) {
            if (fromView.equals(r.getString("fromview")) && toView.equals(r.getString("toview"))
                    && Ids.of(r.get("fromorg")) == Ids.of(fromOrg) && !list.contains(Ids.of(r.get("toorg")))) {
                list.add(Ids.of(r.get("toorg")));
            }
        }
        return list;
    }

    /** The orgs of view fromView whose relations lead to toOrg in view toView. */
    public static List<Long> getFromOrgs(String toView, Long toOrg, String fromView) {
        List<Long> list = new ArrayList<>();
        for (DynamicObject r : Store.all("bos_org_relation")) {
            if (fromView.equals(r.getString("fromview")) && toView.equals(r.getString("toview"))
                    && Ids.of(r.get("toorg")) == Ids.of(toOrg) && !list.contains(Ids.of(r.get("fromorg")))) {
                list.add(Ids.of(r.get("fromorg")));
            }
        }
        return list;
    }

    /** The orgs under the given ones by parent: all levels when allLevels, else direct children only. */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean allLevels) {
        List<Long> list = new ArrayList<>();
        Set<Long> parents = new HashSet<>(orgIds);
        boolean added = true;
        while (added) {
            added = false;
            for (DynamicObject o : Store.all("bos_org")) {
                long id = Ids.of(o.getPkValue());
                if (parents.contains(Ids.of(o.get("parent"))) && !list.contains(id) && !orgIds.contains(id)) {
                    list.add(id);
                    added = allLevels;
                }
            }
            parents.addAll(list);
        }
        return list;
    }

    /** The nearest org up the parent chain, the org itself included, that is a company: {"id": id}, else empty. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean bizUnit, Boolean searchUpward) {
        // This stub ignores bizUnit and searchUpward and always climbs the parent chain, whereas
        // in the platform searchUpward decides whether the search goes above the org itself.
        Map<String, Object> map = new HashMap<>();
        Set<Long> seen = new HashSet<>();
        DynamicObject o = Store.get("bos_org", orgId);
        while (o != null && seen.add(Ids.of(o.getPkValue()))) {
            if (o.getBoolean("fiscompany")) {
                map.put("id", Ids.of(o.getPkValue()));
                break;
            }
            long parent = Ids.of(o.get("parent"));
            o = parent == 0L ? null : Store.get("bos_org", parent);
        }
        return map;
    }
}
