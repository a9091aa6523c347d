// Stand-in of the kd.bos platform: permission checks over the grant records (entity perm_grant).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Ids;
import kd.bos.host.Store;
import kd.bos.permission.api.HasPermOrgResult;

/** Grant records: perm_grant with user, org (0 = all orgs), entity, permitem. */
public class PermissionServiceHelper {

    /**
     * This stub ignores dimType and appId, unlike the platform, whose check also depends on them.
     */
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entity, String permItem) {
        for (DynamicObject g : grants(userId, entity, permItem)) {
            long org = Ids.of(g.get("org"));
            if (org == 0L || org == orgId) {
                return 1;
            }
        }
        return 0;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject g : grants(userId, entity, permItem)) {
            long org = Ids.of(g.get("org"));
            if (org == 0L) {
                all = true;
            } else if (!orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return new HasPermOrgResult(all, orgs);
    }

    private static List<DynamicObject> grants(long userId, String entity, String permItem) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject g : Store.all("perm_grant")) {
            if (Ids.of(g.get("user")) == userId && String.valueOf(entity).equals(g.getString("entity"))
                    && String.valueOf(permItem).equals(g.getString("permitem"))) {
                list.add(g);
            }
        }
        return list;
    }
}
