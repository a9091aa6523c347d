/*
 * Locks payment or receipt dimension fields on a bill's edit form when the bill, or the rows it
 * was created from, trace back to an order, contract or finance bill that carries a dimension.
 * Each bind and each successful save, unsubmit or unaudit runs one pass. Orders check their own
 * dimension against their contract sources. Other bills scan their link entries for direct sources
 * and use BOTP upstream tracing for the indirect ones. Upstream bills are ranked order over
 * contract over finance bill, and their dimension IDs are queried in batches per entity. A remote
 * service maps each dimension to entry fields, which are then disabled row by row, while a
 * table-ID-to-entity cache created for each pass is shared by the scanning and tracing steps.
 */
package kd.bd.sbd.formplugin.recpaydim;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 收付款维度单据编辑页插件
 * <p>根据上游单据的收付款维度配置，控制当前单据主档和分录中相关字段的可编辑状态</p>
 */
public class BaseRecPayDimEditPlugin extends AbstractFormPlugin {

    /**
     * Both event handlers log and swallow any exception from a locking pass, so a failure leaves
     * the fields as they were instead of breaking data binding or the operation.
     */
    private static final Log logger = LogFactory.getLog(BaseRecPayDimEditPlugin.class);

    // ========== 实体标识常量 ==========
    /** 采购订单实体 */
    private static final String ENTITY_PUR_ORDER = "pm_purorderbill";
    /** 采购合同实体 */
    private static final String ENTITY_PUR_CONTRACT = "conm_purcontract";
    /** 销售订单实体 */
    private static final String ENTITY_SAL_ORDER = "sm_salorder";
    /** 销售合同实体 */
    private static final String ENTITY_SAL_CONTRACT = "conm_salcontract";
    /** 委外加工单实体 */
    private static final String ENTITY_SCPO = "sctm_scpo";
    /** 应付财务单据实体 */
    private static final String ENTITY_AP_FINAPBILL = "ap_finapbill";
    /** 应收财务单据实体 */
    private static final String ENTITY_AR_FINARBILL = "ar_finarbill";

    // ========== 字段标识常量 ==========
    /** 付款维度字段 */
    private static final String FIELD_PAY_DIMENSION = "paydimension";
    /** 收款维度字段 */
    private static final String FIELD_REC_DIMENSION = "recdimension";
    /** 付款条件字段 */
    private static final String FIELD_PAY_CONDITION = "paycondition";
    /** 收款条件字段 */
    private static final String FIELD_REC_CONDITION = "reccondition";

    /** BOTP 上游追踪最大递归层级 */
    private static final int MAX_UPSTREAM_DEPTH = 50;

    // ========== 远程服务调用常量 ==========
    private static final String SERVICE_APP = "bd";
    /**
     * App, service and class names passed to DispatchServiceHelper.invokeBizService in
     * getDimensionFields, which calls the getRecPayDimensionFields method with the entity number
     * and dimension ID.
     */
    private static final String SERVICE_NAME = "sbd";
    private static final String SERVICE_CLASS = "RecPayDimensionService";

    @Override
    public void afterBindData(EventObject e) {
        // Runs after data binding, so the pass reads the bill as it is now loaded into the model.
        super.afterBindData(e);
        try {
            processDimensionLock();
        } catch (Exception ex) {
            logger.error("处理维度字段锁定失败", ex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Among operations, only a successful save, unsubmit or unaudit repeats the pass; a failed
        // operation leaves the enable states alone. After a save the bill has a primary key, which
        // moves it out of the unsaved branch of processDimensionLock.
        if (needProcessDimensionLock(operateKey) && e.getOperationResult().isSuccess()) {
            try {
                processDimensionLock();
            } catch (Exception ex) {
                logger.error("保存、撤销后处理维度字段锁定失败", ex);
            }
        }
    }

    /** 判断操作是否需要触发维度字段锁定处理 */
    private boolean needProcessDimensionLock(String operateKey) {
        // Keys are compared exactly; a null or unlisted key returns false.
        return "save".equals(operateKey)
                || "unsubmit".equals(operateKey)
                || "unaudit".equals(operateKey);
    }

    // ========== 核心流程 ==========

    /** 编排锁定主档维度和分录维度的完整流程 */
    private void processDimensionLock() {
        String entityName = getView().getEntityId();
        DynamicObject bill = getModel().getDataEntity();
        // The primary key is read as a Long; a null data entity gives null and is handled like an
        // unsaved bill.
        Long billId = (bill == null) ? null : (Long) bill.getPkValue();

        // A key of null or 0 means the bill has not been saved; for orders only the head condition
        // and dimension are re-enabled, and no row is touched.
        if (billId == null || billId == 0L) {
            resetOrderHeadEnable(entityName);
            return;
        }

        // 变更单不处理
        if (isOrderChangeBill(entityName) || isContractChangeBill(entityName) || isScpoChangeBill(entityName)) {
            return;
        }

        // Purchase, sales and outsourcing orders check their own dimension against contract
        // sources; every other entity, contracts and finance bills included, goes through
        // link-entry scanning and BOTP tracing.
        if (isOrder(entityName)) {
            processOrderLock(entityName, bill);
        } else {
            processUpstreamLock(entityName, bill);
        }
    }

    // ========== 变更单类型判断 ==========

    /** 判断是否为订单变更单 */
    private boolean isOrderChangeBill(String entityName) {
        // processDimensionLock returns early for these entities, so change bills have no field
        // enabled or disabled by this class.
        return "pm_xspurorderbill".equals(entityName) || "sm_xssalorder".equals(entityName);
    }

    /** 判断是否为合同变更单 */
    private boolean isContractChangeBill(String entityName) {
        return "conm_xpurcontract".equals(entityName) || "conm_xsalcontract".equals(entityName);
    }

    /** 判断是否为委外加工变更单 */
    private boolean isScpoChangeBill(String entityName) {
        return "sctm_xscpo".equals(entityName);
    }

    /** 未保存的订单恢复主档条件和维度字段可编辑 */
    private void resetOrderHeadEnable(String entityName) {
        // Non-order entities keep their current field states.
        if (!isOrder(entityName)) {
            return;
        }
        // Purchase and outsourcing orders use the payment pair; sales orders use the receipt pair.
        boolean isPur = isPurBusiness(entityName);
        String conditionField = isPur ? FIELD_PAY_CONDITION : FIELD_REC_CONDITION;
        String dimensionField = isPur ? FIELD_PAY_DIMENSION : FIELD_REC_DIMENSION;
        getView().setEnable(Boolean.TRUE, new String[]{conditionField, dimensionField});
    }

    /** 判断是否为订单、合同、委外加工单或应付/应收财务单据 */
    private boolean isOrderOrContract(String entityName) {
        // Sources matching this list become direct upstream targets in processUpstreamLock; any
        // other resolved source entity is traced further through BOTP.
        return ENTITY_PUR_ORDER.equals(entityName)
                || ENTITY_PUR_CONTRACT.equals(entityName)
                || ENTITY_SAL_ORDER.equals(entityName)
                || ENTITY_SAL_CONTRACT.equals(entityName)
                || ENTITY_SCPO.equals(entityName)
                || ENTITY_AP_FINAPBILL.equals(entityName)
                || ENTITY_AR_FINARBILL.equals(entityName);
    }

    /** 判断是否为采购业务（订单、合同或委外加工单） */
    private boolean isPurBusiness(String entityName) {
        // Selects the payment fields when true and the receipt fields when false. Sales entities
        // and any unlisted entity fall to the receipt side; loadUpstreamDimensionIds adds the
        // payable finance bill to the payment side itself.
        return ENTITY_PUR_ORDER.equals(entityName)
                || ENTITY_PUR_CONTRACT.equals(entityName)
                || ENTITY_SCPO.equals(entityName);
    }

    /** 判断是否为订单（采购订单、销售订单或委外加工单） */
    private boolean isOrder(String entityName) {
        // Outsourcing orders count as orders, so they take the contract-source path in
        // processOrderLock.
        return ENTITY_PUR_ORDER.equals(entityName)
                || ENTITY_SAL_ORDER.equals(entityName)
                || ENTITY_SCPO.equals(entityName);
    }

    // ========== 订单上游优先级 ==========

    /**
     * 获取实体的上游优先级（数值越小优先级越高）
     * <ul>
     *     <li>订单/委外加工单: 1</li>
     *     <li>合同: 2</li>
     *     <li>应付/应收财务单据: 3</li>
     *     <li>其他: Integer.MAX_VALUE（不作为目标）</li>
     * </ul>
     */
    private int getUpstreamPriority(String entityNumber) {
        // Example: if tracing finds a purchase contract (2) and a payable bill (3),
        // traceFurtherViaBotp picks priority 2, so only the contract receives the rows.
        // Integer.MAX_VALUE makes collectUpstreamNodes keep climbing past that node.
        if (ENTITY_PUR_ORDER.equals(entityNumber)
                || ENTITY_SAL_ORDER.equals(entityNumber)
                || ENTITY_SCPO.equals(entityNumber)) {
            return 1;
        }
        if (ENTITY_PUR_CONTRACT.equals(entityNumber)
                || ENTITY_SAL_CONTRACT.equals(entityNumber)) {
            return 2;
        }
        if (ENTITY_AP_FINAPBILL.equals(entityNumber)
                || ENTITY_AR_FINARBILL.equals(entityNumber)) {
            return 3;
        }
        return Integer.MAX_VALUE;
    }

    // ========== 主档维度锁定 ==========

    /**
     * 处理订单的维度锁定
     * <p>通过来源 LKey 找到来源于已设置维度的合同的分录行，锁定主档条件、维度字段及这些分录行的维度字段</p>
     *
     * @param entityName     实体标识
     * @param bill           数据实体
     */
    private void processOrderLock(String entityName, DynamicObject bill) {
        // The order's own dimension drives both the head lock and the field list; without one,
        // nothing is locked.
        boolean isPur = isPurBusiness(entityName);
        Long dimensionId = getDimensionId(entityName, bill);
        if (dimensionId == null || dimensionId == 0L) {
            return;
        }

        // Null means the remote call failed and an empty map means no fields for this entity. The
        // keys are the entries whose rows are checked for contract sources.
        Map<String, LinkedHashSet<String>> dimensionFields = getDimensionFields(entityName, dimensionId);
        if (dimensionFields == null || dimensionFields.isEmpty()) {
            return;
        }

        // Outsourcing orders count as purchase business, so they look for purchase contracts.
        String contractEntity = isPur ? ENTITY_PUR_CONTRACT : ENTITY_SAL_CONTRACT;
        // contractToLockedRows maps contract bill ID to entry key to row indexes; tableIdToEntity
        // caches the entity number for each source table ID during this pass.
        Map<Long, Map<String, Set<Integer>>> contractToLockedRows = new HashMap<>(8);
        Map<Long, String> tableIdToEntity = new HashMap<>(4);

        for (String entryKey : dimensionFields.keySet()) {
            // An entry without a link entry has no source rows, so it is skipped.
            String lkKey = findLinkEntryKey(entityName, entryKey);
            if (lkKey == null) {
                continue;
            }

            String sTableIdKey = buildLkFieldKey(lkKey, "stableid");
            String sBillIdKey = buildLkFieldKey(lkKey, "sbillid");

            DynamicObjectCollection entryRows = bill.getDynamicObjectCollection(entryKey);
            if (entryRows == null || entryRows.isEmpty()) {
                continue;
            }

            // The loop index is the row's position in the entry collection, which is the row
            // argument later given to view.setEnable.
            for (int i = 0; i < entryRows.size(); i++) {
                DynamicObject row = entryRows.get(i);
                DynamicObjectCollection lkRows = row.getDynamicObjectCollection(lkKey);
                if (lkRows == null || lkRows.isEmpty()) {
                    continue;
                }
                for (DynamicObject lkRow : lkRows) {
                    long tableId = lkRow.getLong(sTableIdKey);
                    // A zero source table ID means the link row has no source.
                    if (tableId == 0L) {
                        continue;
                    }
                    // Each table ID is resolved once per pass; an unknown table caches an empty
                    // string, which never equals the contract entity.
                    String sourceEntity = tableIdToEntity.computeIfAbsent(tableId,
                            id -> {
                                TableDefine td = EntityMetadataCache.loadTableDefine(id);
                                return td == null ? "" : td.getEntityNumber();
                            });
                    if (!contractEntity.equals(sourceEntity)) {
                        continue;
                    }
                    // One entry row may link to several contracts; its index is recorded under
                    // each of them, and the sets drop duplicates.
                    long contractBillId = lkRow.getLong(sBillIdKey);
                    contractToLockedRows
                            .computeIfAbsent(contractBillId, k -> new HashMap<>(4))
                            .computeIfAbsent(entryKey, k -> new HashSet<>())
                            .add(i);
                }
            }
        }

        if (contractToLockedRows.isEmpty()) {
            return;
        }

        String conditionField = isPur ? FIELD_PAY_CONDITION : FIELD_REC_CONDITION;
        String dimensionField = isPur ? FIELD_PAY_DIMENSION : FIELD_REC_DIMENSION;
        String dimIdField = dimensionField + ".id";

        // One batch query reads the dimension of every linked contract; a row is locked only when
        // at least one of its contracts has a non-zero dimension. Example: rows 0 and 2 come from
        // contract A with a dimension and row 1 from contract B without one, so only rows 0 and 2
        // end up in lockedRowsByEntry.
        DynamicObjectCollection contracts = QueryServiceHelper.query(contractEntity,
                "id," + dimIdField,
                new QFilter[]{new QFilter("id", "in", contractToLockedRows.keySet())});

        Map<String, Set<Integer>> lockedRowsByEntry = new HashMap<>(dimensionFields.size());
        for (DynamicObject contract : contracts) {
            long contractId = contract.getLong("id");
            long dimId = contract.getLong(dimIdField);
            if (dimId == 0L) {
                continue;
            }
            Map<String, Set<Integer>> rows = contractToLockedRows.get(contractId);
            if (rows == null) {
                continue;
            }
            for (Map.Entry<String, Set<Integer>> entry : rows.entrySet()) {
                lockedRowsByEntry
                        .computeIfAbsent(entry.getKey(), k -> new HashSet<>())
                        .addAll(entry.getValue());
            }
        }

        if (lockedRowsByEntry.isEmpty()) {
            return;
        }

        // The head is disabled only when some row is locked; the row fields come from the order's
        // own dimension, not the contract's.
        getView().setEnable(Boolean.FALSE, new String[]{conditionField, dimensionField});
        lockDimensionFieldsByRow(dimensionFields, lockedRowsByEntry);
    }

    // ========== 上游单据维度锁定 ==========

    /**
     * 处理下游单据的维度锁定
     * <p>两阶段处理：</p>
     * <ol>
     *     <li>从来源分录扫描直接来源的订单、合同、委外加工单或应付/应收财务单据;</li>
     *     <li>其他来源单据通过 BOTP 继续向上追踪，按 订单 > 合同 > 财务单据 的优先级确定上游单据</li>
     * </ol>
     *
     * @param entityName 实体标识
     * @param bill       数据实体
     */
    private void processUpstreamLock(String entityName, DynamicObject bill) {
        // An exists query runs first, so when no enabled dimension member maps fields for this
        // entity, no link rows are scanned and no service is called.
        if (!hasEnabledDimFields(entityName)) {
            return;
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        // Shared with traceFurtherViaBotp and collectUpstreamNodes, so each table ID is resolved
        // at most once per pass.
        Map<Long, String> tableIdToEntity = new HashMap<>(4);

        // key=上游单据ID, value=UpstreamBillInfo{上游实体标识, 上游单据ID, List<EntryRowLink>}
        Map<Long, UpstreamBillInfo> upstreamMap = new HashMap<>(4);

        // 第一阶段：从来源分录收集直接来源单据
        // 未直接命中的来源记录到 <来源实体名, 来源单据ID集合> 与 <"单据ID:分录ID", List<EntryRowLink>>
        Map<String, Set<Long>> intermediateEntities = new HashMap<>(4);
        // pendingMap keys join source bill ID and source entry ID, e.g. 1001:2002;
        // traceFurtherViaBotp builds the same format from BOTP row IDs to find the current rows
        // that belong to a link-up node.
        Map<String, List<EntryRowLink>> pendingMap = new HashMap<>();

        for (EntityType entityType : dataEntityType.getAllEntities().values()) {
            // Only link entries under an entry are used; a link entry whose parent is the main
            // entity has no entry rows to lock.
            if (!(entityType instanceof LinkEntryType) || entityType.getParent() instanceof MainEntityType) {
                continue;
            }
            String lkKey = entityType.getName();
            String parentEntryKey = entityType.getParent().getName();
            String sTableIdKey = buildLkFieldKey(lkKey, "stableid");
            String sBillIdKey = buildLkFieldKey(lkKey, "sbillid");
            String sIdKey = buildLkFieldKey(lkKey, "sid");

            DynamicObjectCollection entryRows = bill.getDynamicObjectCollection(parentEntryKey);
            if (entryRows == null || entryRows.isEmpty()) {
                continue;
            }

            for (int i = 0; i < entryRows.size(); i++) {
                DynamicObject row = entryRows.get(i);
                DynamicObjectCollection lkRows = row.getDynamicObjectCollection(lkKey);
                if (lkRows == null || lkRows.isEmpty()) {
                    continue;
                }
                for (DynamicObject lkRow : lkRows) {
                    long tableId = lkRow.getLong(sTableIdKey);
                    if (tableId == 0L) {
                        continue;
                    }
                    String sourceEntity = tableIdToEntity.computeIfAbsent(tableId,
                            id -> {
                                TableDefine td = EntityMetadataCache.loadTableDefine(id);
                                return td == null ? "" : td.getEntityNumber();
                            });
                    // A link without a source bill ID cannot be queried or traced, so it is
                    // dropped.
                    long srcBillId = lkRow.getLong(sBillIdKey);
                    if (srcBillId == 0L) {
                        continue;
                    }
                    // Direct hits are keyed by source bill ID. A row linked twice to the same bill
                    // is appended twice to rowLinks, and the later sets of row indexes remove the
                    // duplicate.
                    if (isOrderOrContract(sourceEntity)) {
                        UpstreamBillInfo info = upstreamMap.computeIfAbsent(srcBillId,
                                k -> new UpstreamBillInfo(sourceEntity, srcBillId));
                        info.rowLinks.add(new EntryRowLink(parentEntryKey, i));
                    } else if (!sourceEntity.isEmpty()) {
                        intermediateEntities.computeIfAbsent(sourceEntity, k -> new HashSet<>()).add(srcBillId);
                        long srcEntryId = lkRow.getLong(sIdKey);
                        String pendingKey = srcBillId + ":" + srcEntryId;
                        pendingMap.computeIfAbsent(pendingKey, k -> new ArrayList<>())
                                .add(new EntryRowLink(parentEntryKey, i));
                    }
                }
            }
        }

        // 第二阶段：BOTP手动补偿追踪间接来源（按实体分组批量查询）
        if (!pendingMap.isEmpty()) {
            // Tracing only adds to upstreamMap and merges with a direct hit when both resolve to
            // the same bill ID.
            traceFurtherViaBotp(upstreamMap, intermediateEntities, pendingMap, tableIdToEntity);
        }

        if (upstreamMap.isEmpty()) {
            return;
        }

        // 按上游单据实体分组,批量查询维度ID并组装锁定信息
        Map<Long, Long> upBillDimMap = loadUpstreamDimensionIds(upstreamMap);
        if (upBillDimMap.isEmpty()) {
            return;
        }

        // 按维度分组需要锁定的分录行 <维度ID, Map<分录标识, Set<行索引>>>
        Map<Long, Map<String, Set<Integer>>> dimToLockedRows = new HashMap<>(4);
        // Rows are grouped by dimension because each dimension maps its own fields. Example: bills
        // A and B with dimension 7 and bill C with dimension 9 lead to two getDimensionFields
        // calls.
        for (UpstreamBillInfo info : upstreamMap.values()) {
            Long dimId = upBillDimMap.get(info.billId);
            if (dimId == null || dimId == 0L) {
                continue;
            }
            for (EntryRowLink link : info.rowLinks) {
                dimToLockedRows
                        .computeIfAbsent(dimId, k -> new HashMap<>(4))
                        .computeIfAbsent(link.curEntryKey, k -> new HashSet<>())
                        .add(link.curRowIndex);
            }
        }

        // 逐个维度锁定字段
        for (Map.Entry<Long, Map<String, Set<Integer>>> entry : dimToLockedRows.entrySet()) {
            Long dimId = entry.getKey();
            Map<String, Set<Integer>> lockedRowsByEntry = entry.getValue();
            // The field list is requested for the current entity, because the fields being locked
            // belong to this form.
            Map<String, LinkedHashSet<String>> dimensionFields = getDimensionFields(entityName, dimId);
            if (dimensionFields == null || dimensionFields.isEmpty()) {
                continue;
            }
            lockDimensionFieldsByRow(dimensionFields, lockedRowsByEntry);
        }
    }

    /**
     * BOTP 手动补偿追踪间接来源
     * <p>对无法从 LKey 直接定位到订单/合同/财务单据的来源单据，按来源实体分组批量加载上游节点，
     * 在上游链路中按 订单 > 合同 > 财务单据 的优先级匹配目标单据</p>
     * <p>上游节点无分录ID时以单据ID作为分录ID匹配</p>
     *
     * @param upstreamMap         上游单据映射 <单据id, 上游单据信息UpstreamBillInfo>
     * @param intermediateEntities 来源实体的单据id<来源实体名, Set<单据id>>
     * @param pendingMap          待处理链接<“单据ID:分录ID”, List<链接分录的行位置EntryRowLink>>
     * @param tableIdToEntity     表id与实体标识映射<表id, 实体标识>
     */
    private void traceFurtherViaBotp(
            Map<Long, UpstreamBillInfo> upstreamMap,
            Map<String, Set<Long>> intermediateEntities,
            Map<String, List<EntryRowLink>> pendingMap,
            Map<Long, String> tableIdToEntity) {

        // One loadLinkUpNodes call per intermediate entity covers all bill IDs collected for it in
        // the first phase.
        for (Map.Entry<String, Set<Long>> entry : intermediateEntities.entrySet()) {
            String intermediateEntity = entry.getKey();
            Long[] intermediateBillIds = entry.getValue().toArray(new Long[0]);

            List<BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(
                    intermediateEntity, intermediateBillIds, OperateOption.create());

            if (linkUpNodes == null || linkUpNodes.isEmpty()) {
                continue;
            }

            for (BFRowLinkUpNode node : linkUpNodes) {
                Long intermediateBillId = node.getRowId().getBillId();
                Long intermediateEntryId = node.getRowId().getEntryId();

                // A missing or zero entry ID is replaced by the bill ID, so the key becomes
                // billId:billId and matches a pending link only when its source entry ID equals
                // the bill ID.
                if (intermediateEntryId == null || intermediateEntryId == 0L) {
                    intermediateEntryId = intermediateBillId;
                }

                String pendingKey = intermediateBillId + ":" + intermediateEntryId;

                // Nodes for rows that no current link refers to are ignored.
                List<EntryRowLink> pendingList = pendingMap.get(pendingKey);
                if (pendingList == null) {
                    continue;
                }

                Map<BFRowId, BFRowLinkUpNode> sNodes = node.getSNodes();
                if (sNodes == null || sNodes.isEmpty()) {
                    continue;
                }

                // priorityMap gathers each recognised upstream bill as {billId, mainTableId},
                // keyed by priority 1 to 3.
                Map<Integer, List<long[]>> priorityMap = new HashMap<>(4);
                collectUpstreamNodes(sNodes, priorityMap, 1, tableIdToEntity);

                if (priorityMap.isEmpty()) {
                    continue;
                }

                // The smallest key wins, so an order beats a contract and a contract beats a
                // finance bill among the bills found.
                int bestPriority = Integer.MAX_VALUE;
                for (Integer p : priorityMap.keySet()) {
                    if (p < bestPriority) {
                        bestPriority = p;
                    }
                }

                List<long[]> bestTargets = priorityMap.get(bestPriority);
                // Every bill at the winning priority receives all pending rows of this node; a row
                // traced to two orders is linked to both, and their dimensions may lock different
                // fields.
                for (long[] target : bestTargets) {
                    long targetBillId = target[0];
                    long targetMainTableId = target[1];

                    // collectUpstreamNodes already resolved this main table ID, so the lookup
                    // reads the shared cache.
                    String targetEntity = tableIdToEntity.computeIfAbsent(
                            targetMainTableId, id -> {
                                TableDefine td = EntityMetadataCache.loadTableDefine(id);
                                return td == null ? "" : td.getEntityNumber();
                            });

                    // If the target was also a direct hit, its existing UpstreamBillInfo is reused
                    // and the traced rows are appended.
                    UpstreamBillInfo info = upstreamMap.computeIfAbsent(targetBillId,
                            k -> new UpstreamBillInfo(targetEntity, targetBillId));
                    info.rowLinks.addAll(pendingList);
                }
            }
        }
    }

    /**
     * 递归收集上游节点（带深度限制）
     *
     * @param sNodes       上游节点映射（BFRowId -> BFRowLinkUpNode）
     * @param priorityMap  优先级结果收集 Map
     * @param depth        当前递归深度（从 1 开始）
     * @param tableIdToEntity 表ID到实体标识的缓存 Map
     */
    private void collectUpstreamNodes(
            Map<BFRowId, BFRowLinkUpNode> sNodes,
            Map<Integer, List<long[]>> priorityMap,
            int depth,
            Map<Long, String> tableIdToEntity) {

        // depth starts at 1 and grows by one per upstream level, so at most 50 levels are visited;
        // a deeper branch is dropped with a warning rather than failing the pass.
        if (depth > MAX_UPSTREAM_DEPTH) {
            logger.warn("BOTP 上游追溯超过最大层级 {}，终止递归", MAX_UPSTREAM_DEPTH);
            return;
        }

        for (Map.Entry<BFRowId, BFRowLinkUpNode> entry : sNodes.entrySet()) {
            BFRowId sRowId = entry.getKey();
            BFRowLinkUpNode sNode = entry.getValue();

            String entityNumber = tableIdToEntity.computeIfAbsent(sRowId.getMainTableId(),
                    id -> {
                        TableDefine td = EntityMetadataCache.loadTableDefine(id);
                        return td == null ? "" : td.getEntityNumber();
                    });

            // A recognised node is recorded and not expanded; an unrecognised or unresolved one is
            // expanded through its own source nodes. Example: for a chain unknown ← contract C ←
            // order O, C is recorded at priority 2 and O is never reached, because the branch
            // stops at C.
            int priority = getUpstreamPriority(entityNumber);
            if (priority < Integer.MAX_VALUE) {
                priorityMap.computeIfAbsent(priority, k -> new ArrayList<>(4))
                        .add(new long[]{sRowId.getBillId(), sRowId.getMainTableId()});
            } else {
                Map<BFRowId, BFRowLinkUpNode> nextNodes = sNode.getSNodes();
                if (nextNodes != null && !nextNodes.isEmpty()) {
                    collectUpstreamNodes(nextNodes, priorityMap, depth + 1, tableIdToEntity);
                }
            }
        }
    }

    /**
     * 按单据实体分组批量查询维度ID
     *
     * @param upstreamMap 上游单据映射 <单据id, 上游单据信息UpstreamBillInfo>
     * @return key=单据ID, value=维度ID
     */
    private Map<Long, Long> loadUpstreamDimensionIds(Map<Long, UpstreamBillInfo> upstreamMap) {
        // Bills are grouped by entity because each entity needs its own query and dimension field.
        Map<String, Set<Long>> entityToIds = new HashMap<>(4);
        for (UpstreamBillInfo info : upstreamMap.values()) {
            entityToIds.computeIfAbsent(info.entityNumber, k -> new HashSet<>())
                    .add(info.billId);
        }

        Map<Long, Long> result = new HashMap<>(upstreamMap.size());
        for (Map.Entry<String, Set<Long>> entry : entityToIds.entrySet()) {
            String upEntity = entry.getKey();
            Set<Long> ids = entry.getValue();
            // Purchase order, purchase contract, outsourcing order and payable finance bill read
            // paydimension; sales order, sales contract and receivable finance bill read
            // recdimension.
            boolean isPur = isPurBusiness(upEntity) || ENTITY_AP_FINAPBILL.equals(upEntity);
            String dimField = isPur ? FIELD_PAY_DIMENSION : FIELD_REC_DIMENSION;
            String dimIdField = dimField + ".id";

            DynamicObjectCollection bills = QueryServiceHelper.query(upEntity,
                    "id," + dimIdField,
                    new QFilter[]{new QFilter("id", "in", ids)});

            for (DynamicObject b : bills) {
                long bId = b.getLong("id");
                long dimId = b.getLong(dimIdField);
                // Zero dimensions are left out, so callers treat a missing key as no dimension.
                if (dimId != 0L) {
                    result.put(bId, dimId);
                }
            }
        }
        return result;
    }

    // ========== LKey 辅助方法 ==========

    /**
     * 查找 LKey 中指定目标分录名对应的链接分录Key
     */
    private String findLinkEntryKey(String entityName, String entryKey) {
        // Returns the first link entry whose parent entry has the given name, or null when that
        // entry has no link entry.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        for (EntityType entityType : dataEntityType.getAllEntities().values()) {
            if (!(entityType instanceof LinkEntryType) || entityType.getParent() instanceof MainEntityType) {
                continue;
            }
            if (entryKey.equals(entityType.getParent().getName())) {
                return entityType.getName();
            }
        }
        return null;
    }

    /**
     * 构造 LKey 字段 key
     *
     * @param lkKey  链接分录Key
     * @param suffix 字段后缀（如 stableid / sbillid / sid）
     */
    private String buildLkFieldKey(String lkKey, String suffix) {
        // Example: lkKey billentry_lk and suffix sbillid give billentry_lk_sbillid.
        return lkKey + "_" + suffix;
    }

    // ========== 内部类 ==========

    /**
     * 当前单据分录行与上游单据的连接信息
     * <p>记录当前单据的哪个分录行链接到对应的上游单据</p>
     */
    private static class EntryRowLink {
        /** 当前单据的分录标识 */
        final String curEntryKey;
        /** 当前单据分录中的行索引 */
        final int curRowIndex;

        /**
         * The row index is the position in the entry collection at scan time, matching the row
         * argument of view.setEnable.
         */
        EntryRowLink(String curEntryKey, int curRowIndex) {
            this.curEntryKey = curEntryKey;
            this.curRowIndex = curRowIndex;
        }
    }

    /**
     * 上游单据信息
     * <p>记录上游单据的实体编码和ID，以及当前单据中指向该上游单据的所有分录行连接</p>
     */
    private static class UpstreamBillInfo {
        /** 上游单据的实体编码 */
        final String entityNumber;
        /** 上游单据ID */
        final Long billId;
        /** 当前单据中指向此上游单据的所有分录行连接 */
        final List<EntryRowLink> rowLinks = new ArrayList<>(4);

        UpstreamBillInfo(String entityNumber, Long billId) {
            this.entityNumber = entityNumber;
            this.billId = billId;
        }
    }

    // ========== 维度相关业务方法 ==========

    /**
     * 获取维度ID
     *
     * @param entityName 实体标识
     * @param bill       数据实体
     * @return 维度ID，未设置返回null
     */
    private Long getDimensionId(String entityName, DynamicObject bill) {
        if (bill == null) {
            return null;
        }
        // Purchase-side entities read the payment dimension and all others the receipt dimension;
        // any exception while reading the field is logged and gives null.
        boolean isPur = isPurBusiness(entityName);
        String dimensionField = isPur ? FIELD_PAY_DIMENSION : FIELD_REC_DIMENSION;
        try {
            DynamicObject dimension = bill.getDynamicObject(dimensionField);
            // An unset dimension gives null; callers also treat 0 as unset.
            return (dimension == null) ? null : dimension.getLong("id");
        } catch (Exception e) {
            logger.warn("获取维度ID失败: field={}", dimensionField, e);
            return null;
        }
    }

    /**
     * 获取收付款维度的字段范围
     * <p>调用远程服务获取 entryKey -> Set{entryKey.fieldKey} 映射</p>
     *
     * @param entityNumber 单据实体标识
     * @param dimensionId  收付款维度ID
     * @return Map<entryKey, Set{entryKey.fieldKey}>，失败返回 null
     */
    private Map<String, LinkedHashSet<String>> getDimensionFields(String entityNumber, Long dimensionId) {
        try {
            // Any exception gives null, and both callers then skip locking for that dimension.
            return (Map<String, LinkedHashSet<String>>) DispatchServiceHelper.invokeBizService(
                    SERVICE_APP, SERVICE_NAME, SERVICE_CLASS,
                    "getRecPayDimensionFields",
                    new Object[]{entityNumber, dimensionId});
        } catch (Exception e) {
            logger.error("获取维度字段失败: entityNumber={}, dimensionId={}", entityNumber, dimensionId, e);
            return null;
        }
    }

    /**
     * 判断该单据实体在收付款维度启用字段映射中是否存在记录
     * <p>用于快速跳过无需处理的单据，避免后续不必要的遍历</p>
     *
     * @param entityName 单据实体标识
     * @return true-存在启用的字段映射，false-不存在
     */
    private boolean hasEnabledDimFields(String entityName) {
        // enable is compared with the string 1, and colmap.businessbill with the current form's
        // entity number.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter entityFilter = new QFilter("colmap.businessbill", "=", entityName);
        return QueryServiceHelper.exists("bd_recpaydimember",
                new QFilter[]{enableFilter, entityFilter});
    }

    /**
     * 按当前分录行索引锁定维度涉及字段
     *
     * @param dimensionFields 维度字段映射，key=entryKey,value=字段全路径（格式: entryKey.fieldKey）
     * @param lockedRowsByEntry 需要锁定的分录行，  key=entryKey,value=分录的行索引Set
     */
    private void lockDimensionFieldsByRow(
            Map<String, LinkedHashSet<String>> dimensionFields,
            Map<String, Set<Integer>> lockedRowsByEntry) {

        IFormView view = getView();
        for (Map.Entry<String, LinkedHashSet<String>> entry : dimensionFields.entrySet()) {
            String entryKey = entry.getKey();
            Set<String> fields = entry.getValue();
            Set<Integer> lockedRows = lockedRowsByEntry.get(entryKey);
            // An entry is skipped unless it has both fields and locked rows.
            if (fields == null || fields.isEmpty() || lockedRows == null || lockedRows.isEmpty()) {
                continue;
            }

            // The entry key doubles as the grid control key; a missing control is logged and the
            // entry skipped.
            EntryGrid entryGrid = view.getControl(entryKey);
            if (entryGrid == null) {
                logger.warn("分录控件不存在: {}", entryKey);
                continue;
            }

            // Field paths such as entry.qty are cut to qty, because setEnable is called with field
            // keys inside the entry.
            Set<String> fieldNames = new HashSet<>(fields.size());
            for (String fieldPath : fields) {
                String fieldName = extractFieldName(fieldPath);
                if (fieldName != null) {
                    fieldNames.add(fieldName);
                }
            }
            if (fieldNames.isEmpty()) {
                continue;
            }

            for (Integer rowIndex : lockedRows) {
                // Each locked row gets its own setEnable call with the same field list.
                view.setEnable(Boolean.FALSE, rowIndex, fieldNames.toArray(new String[0]));
            }
        }
    }

    /**
     * 从字段全路径中提取字段名
     *
     * @param fieldPath 字段全路径（格式: entryKey.fieldName）
     * @return 第一个 "." 之后的部分，fieldPath 为空时返回 null；不含可截取的 "." 时返回原字符串
     */
    private String extractFieldName(String fieldPath) {
        if (fieldPath == null || fieldPath.isEmpty()) {
            return null;
        }
        // Examples: entry.qty gives qty and a.b.c gives b.c; .qty (dot at index 0), entry. (dot
        // last) and a path without a dot come back unchanged.
        int dotIndex = fieldPath.indexOf('.');
        if (dotIndex > 0 && dotIndex < fieldPath.length() - 1) {
            return fieldPath.substring(dotIndex + 1);
        }
        return fieldPath;
    }

}
