/*
 * Serves the list view of serial-number master files. The "realtimeinv" operation opens a modal
 * on-hand inventory query for one selected record, after SQL looks up its master-file type and the
 * on-hand account linked through its last movement track. The expire and unexpire operations are
 * capped at 100 rows and refresh the list when done. Opening the list is refused while a stored
 * parameter says the current-organization upgrade is unfinished, and that upgrade is then started.
 * The filter panel's inventory organization value is copied into the page cache under "createOrg".
 */
package kd.bd.sbd.formplugin.sn;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.business.helper.SnMainfileNewHelp;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class SnMainFileListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(SnMainFileListPlugin.class);
    /**
     * The only master-file type id for which realtimeinv goes on to open the query.
     */
    private static final long DEFAULT_MASTERFILETYPEID = 1401417099242528768L;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("bar_realtimeinv");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String itemkey = e.getOperateKey();
        // After expire or unexpire the list reloads to show the changed state.
        if ("expire".equals(itemkey) || "unexpire".equals(itemkey)) {
            this.getView().invokeOperation("refresh");
        } else {
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            // Keys go into a set so the count check below sees distinct records.
            Set<Object> billRow = new HashSet<>(rows.size());
            for (ListSelectedRow row : rows) {
                Object primaryKeyValue = row.getPrimaryKeyValue();
                billRow.add(primaryKeyValue);
            }
            String entity = "bd_snmainfile";
            if ("realtimeinv".equalsIgnoreCase(itemkey)) {
                // Exactly one distinct record must be selected; zero or several show a tip and
                // stop.
                if (billRow.size() == 0 || billRow.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "SBS-W-853217", "bd-sbd-formplugin", new Object[0]));
                    return;
                }
                Object primaryKeyValue = rows.get(0).getPrimaryKeyValue();
                StringBuilder sql  = new StringBuilder();
                Long nowaccid = null;
                Long masterfiletypeid = null;
                // 查询主档类型及最后一条移动轨迹对应的即时库存
                sql.append("select t.fmasterfiletypeid,t2.fnowinvaccid FROM t_bd_snmainfile t LEFT JOIN T_BD_SNMOVETRACK_REL R")
                        .append(" ON t.fid = r.fsnmainfileid and t.ffinalaudittrailid = r.fid")
                        .append(" LEFT JOIN t_bd_snmovetrack t2 ON r.ftrackid = t2.fid")
                        .append(" WHERE t.fid = ?");
                // The key is bound as a parameter on the "sys" route. The LEFT JOINs follow
                // ffinalaudittrailid to the relation row and then to the track's fnowinvaccid, so
                // a master file without a track still returns a row with a null account.
                DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), sql.toString(),
                        new Object[]{primaryKeyValue});
                // If several rows come back, the last one wins; no rows leave both values null.
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    nowaccid = row.getLong("fnowinvaccid");
                    masterfiletypeid = row.getLong("fmasterfiletypeid");
                }
                dataSet.close();
                // A null type, or any type other than DEFAULT_MASTERFILETYPEID, stops with a tip.
                if(masterfiletypeid == null || masterfiletypeid!=DEFAULT_MASTERFILETYPEID) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有默认类型的序列号才能查询即时库存。", "SnMainFileListPlugin_3", "bd-sbd-formplugin", new Object[0]));
                    return;
                }

                // Zero is treated like null, meaning no linked on-hand record.
                if (nowaccid == null || nowaccid == 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("此主档未关联即时库存。", "SnMainFileListPlugin_0", "bd-sbd-formplugin", new Object[0]));
                    return;
                }
                // try-with-resources closes the trace span around the form opening.
                try (TraceSpan span = Tracer.create("SnMainFileListPlugin", "itemClick:BatchUpdFieldHelper.showBatchUpdForm")) {
                    log.info("open BatchUpdForm, entity number: " + entity + ", selected record num: " + rows.size());
                    Map<String, Object> params = new HashMap<>();
                    // The form id, the account id and the master-file key are passed as custom
                    // parameters of bd_realtimeinvquery, which opens modally with a localized
                    // caption.
                    params.put("formId", "bd_realtimeinvquery");
                    params.put("nowinvaccid", nowaccid);
                    params.put("snmainfileid", primaryKeyValue);
                    FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(params);
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setCaption(ResManager.loadKDString("即时库存", "SnMainFileListPlugin_2", "bd-sbd-formplugin", new Object[0]));
                    IFormView view = this.getView();
                    view.showForm(formShowParameter);
                }
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        // Filter values are grouped by kind, and only the "customfilter" entries are examined.
        List<Map<String, List<Object>>> customFilterList = filterValues.get("customfilter");
        if (customFilterList == null) {
            return;
        }
        // Scans from last to first and stops at the first entry whose first field name is
        // invorg.id, so the last such entry wins. Example: entries [invorg.id=A, other,
        // invorg.id=B] cache "B". A matching entry with no value ends the scan without caching
        // anything.
        for (int i = customFilterList.size() - 1; i >= 0; i--) {
            Map<String, List<Object>> customFilter = customFilterList.get(i);
            List<Object> fieldNames = customFilter.get("FieldName");
            if (fieldNames == null || fieldNames.isEmpty() || !StringUtils.equals("invorg.id", (String) fieldNames.get(0))) {
                continue;
            }
            List<Object> values = customFilter.get("Value");
            if (values == null || values.isEmpty()) {
                break;
            }
            this.getPageCache().put("createOrg", (String) values.get(0));
            break;
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Reads the isSnMainCurOrgUp row of im_invdbparam.
        DynamicObject snMainParam = QueryServiceHelper.queryOne("im_invdbparam", "key, value", new QFilter("key", "=", "isSnMainCurOrgUp").toArray());
        // Opening is cancelled only when the row exists and its value is not "1"; a missing row
        // lets the list open. After cancelling, the upgrade is started, and the message asks the
        // user to retry later.
        if (snMainParam != null && !"1".equals(snMainParam.getString("value"))) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("序列号主档正在升级“当前组织”，请稍等几分钟后重试。", "SBD-P-037125", "bd-sbd-formplugin", new Object[0]));
            SnMainfileNewHelp.snMainFileUpgradeExecute();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String itemkey = ((AbstractOperate) args.getSource()).getOperateKey();
        IListView view = (IListView) this.getView();
        if (("expire".equals(itemkey) || "unexpire".equals(itemkey))) {
            // Selecting more than 100 rows cancels expire or unexpire before it runs.
            if (view.getSelectedRows().size() > 100) {
                view.showTipNotification(ResManager.loadKDString("一次最多处理100条数据，请重新选择。", "SBD-W-151443", "bd-sbd-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }
}
