// Stand-in of the kd.bos platform: BOTP link tracking, built from the link entries of stored bills.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.host.Meta;
import kd.bos.host.Store;

public class BFTrackerServiceHelper {

    /** One node per linked entry row of the given bills, with its source rows up the chain. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, Long[] billIds, OperateOption option) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        for (Long billId : billIds) {
            nodes.addAll(rowNodes(entityNumber, billId, null, new HashSet<>()));
        }
        return nodes;
    }

    /** Nodes of the bill's linked entry rows (only the row entryId when given); path guards loops. */
    private static List<BFRowLinkUpNode> rowNodes(String entity, long billId, Long entryId, Set<String> path) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        JsonNode meta = Meta.form(entity);
        DynamicObject bill = Store.get(entity, billId);
        if (meta == null || bill == null) {
            return nodes;
        }
        long tableId = meta.path("tableId").asLong();
        for (Iterator<Map.Entry<String, JsonNode>> it = meta.path("entries").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            String lk = e.getKey();
            if (!e.getValue().path("link").asBoolean()) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(e.getValue().path("parent").asText())) {
                long rowId = row.getLong("id");
                String key = entity + ":" + rowId;
                if ((entryId != null && entryId != rowId) || !path.add(key)) {
                    continue;
                }
                BFRowLinkUpNode node = new BFRowLinkUpNode(new BFRowId(tableId, billId, rowId));
                for (DynamicObject link : row.getDynamicObjectCollection(lk)) {
                    long sTable = link.getLong(lk + "_stableid");
                    long sBill = link.getLong(lk + "_sbillid");
                    long sId = link.getLong(lk + "_sid");
                    BFRowId sRow = new BFRowId(sTable, sBill, sId);
                    TableDefine td = EntityMetadataCache.loadTableDefine(sTable);
                    List<BFRowLinkUpNode> up = td == null ? new ArrayList<>()
                            : rowNodes(td.getEntityNumber(), sBill, sId, path);
                    node.getSNodes().put(sRow, up.isEmpty() ? new BFRowLinkUpNode(sRow) : up.get(0));
                }
                path.remove(key);
                nodes.add(node);
            }
        }
        return nodes;
    }
}
