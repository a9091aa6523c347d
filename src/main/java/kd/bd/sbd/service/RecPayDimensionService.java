package kd.bd.sbd.service;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 收付款维度服务
 */
public class RecPayDimensionService {

    /**
     * 取收付款维度在某单据上映射的字段
     *
     * @param entityNumber 单据实体标识
     * @param dimensionId  收付款维度ID
     * @return entryKey -> {entryKey.fieldKey}：维度中启用的成员在该单据上的物料明细字段和关联字段
     */
    public Map<String, LinkedHashSet<String>> getRecPayDimensionFields(String entityNumber, Long dimensionId) {
        Map<String, LinkedHashSet<String>> result = new LinkedHashMap<>();
        Set<Object> memberIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_recpaydimension", "recpaydimentry.rpdimember.id",
                new QFilter[]{new QFilter("id", "=", dimensionId)})) {
            memberIds.add(row.getLong("recpaydimentry.rpdimember.id"));
        }
        if (memberIds.isEmpty()) {
            return result;
        }
        QFilter[] filters = {new QFilter("id", "in", memberIds), new QFilter("enable", "=", "1"),
                new QFilter("colmap.businessbill", "=", entityNumber)};
        for (DynamicObject row : QueryServiceHelper.query("bd_recpaydimember",
                "colmap.businessbill,colmap.matfieldkey,colmap.prfieldkey", filters)) {
            // A member maps several bills; only its rows of this bill count.
            if (!entityNumber.equals(row.getString("colmap.businessbill"))) {
                continue;
            }
            addField(result, row.getString("colmap.matfieldkey"));
            addField(result, row.getString("colmap.prfieldkey"));
        }
        return result;
    }

    private static void addField(Map<String, LinkedHashSet<String>> result, String fullKey) {
        int dot = fullKey == null ? -1 : fullKey.indexOf('.');
        if (dot > 0) {
            result.computeIfAbsent(fullKey.substring(0, dot), k -> new LinkedHashSet<>()).add(fullKey);
        }
    }
}
