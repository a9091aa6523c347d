/*
 * Looks up warehouse ids for an organisation from cached im_warehousesetup records, filtered by
 * org and status fields. The public lookups differ only in the filters they pass. Each one hands
 * the loaded map to getWarehouseID, which pulls the primary key from every record's warehouse
 * reference.
 */
package kd.bd.sbd.formplugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialMftInfoWarehouseHelper {

    private MaterialMftInfoWarehouseHelper() {

    }

    /**
     * Delegates to getAllFinishInitWarehouseIDs, so it applies the enable = 1 and startstatus = B
     * filters.
     */
    public static Long[] getAllWarehouseIDs(Long orgID) {
        return getAllFinishInitWarehouseIDs(orgID);
    }

    /**
     * 获取所有未完成初始化的仓库ID
     */
    @Deprecated
    public static Long[] getAllUnFinishInitWarehouseIDs(Long orgID) {
        QFilter orgFilter = new QFilter("org.id", "=", orgID);
        QFilter initStatusFilter = new QFilter("initstatus", "=", "A");
        // Passes the org filter and the initstatus filter together to the cached load of
        // im_warehousesetup.
        Map<Object, DynamicObject> whsSetupMap = BusinessDataServiceHelper.loadFromCache(
                "im_warehousesetup",
                new QFilter[]{orgFilter, initStatusFilter});

        return getWarehouseID(whsSetupMap);
    }

    /**
     * 获取所有已完成初始化的仓库ID
     */
    public static Long[] getAllFinishInitWarehouseIDs(Long orgId) {
        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter startstatusFilter = new QFilter("startstatus", "=", "B");
        Map<Object, DynamicObject> whsSetupMap = BusinessDataServiceHelper.loadFromCache(
                "im_warehousesetup",
                new QFilter[]{orgFilter, enableFilter, startstatusFilter});
        return getWarehouseID(whsSetupMap);
    }

    /**
     * Collects the primary key of each setup record's warehouse and skips records whose warehouse
     * is null. The key is cast to Long, so a key of any other type throws ClassCastException.
     */
    private static Long[] getWarehouseID(Map<Object, DynamicObject> whsSetupMap) {
        if (whsSetupMap != null && !whsSetupMap.isEmpty()) {
            ArrayList<Long> warehouseIDs = new ArrayList<>();
            Iterator<DynamicObject> wareHouseIt = whsSetupMap.values().iterator();

            while (wareHouseIt.hasNext()) {
                DynamicObject wareHouseObj = wareHouseIt.next();
                if (wareHouseObj.getDynamicObject("warehouse") != null) {
                    warehouseIDs.add(
                            (Long) wareHouseObj.getDynamicObject("warehouse").getPkValue());
                }
            }
            // If every record lacks a warehouse, the result here is an empty array.
            return warehouseIDs.toArray(new Long[0]);
        } else {
            // A null or empty map instead yields a one-element array holding null, so callers get
            // length 1 rather than 0.
            return new Long[]{null};
        }
    }
}
