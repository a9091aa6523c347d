/*
 * Backs the material inventory list with toolbar handling. After binding, it hides the two midway
 * lot buttons unless an entity design numbered im_midwayopenlot exists in the metadata store. The
 * batch update button hands the list's bill form id and selected rows to BatchUpdFieldHelper. Each
 * midway button shows a yes/no confirmation, and the callback id records which button was pressed.
 * On Yes, doMidwayOpenLot checks the user's permission on the cached business org and that every
 * selected record's create org matches it. It then opens im_midwayopenlot in a new main tab with
 * the mode, org id and comma-joined primary keys.
 */
package kd.bd.sbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bd.sbd.business.helper.BatchUpdFieldHelper;
import kd.bd.sbd.business.util.DbUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

public class MaterialInvListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(MaterialInvListPlugin.class);
    /**
     * Toolbar item keys of the two midway buttons; itemClick switches on them and afterBindData
     * hides them.
     */
    private static final String BARITEM_MIDWAY_OPEN_LOT = "bar_midwayopenlot";
    private static final String BARITEM_MIDWAY_CLOSE_LOT = "bar_midwaycloselot";
    /**
     * Callback ids handed to the confirm box; confirmCallBack maps the first to mode openlot and
     * the second to unopenlot.
     */
    private static final String CONFIRM_MIDWAY_OPEN_LOT = "confirmMidwayOpenLot";
    private static final String CONFIRM_MIDWAY_CLOSE_LOT = "confirmMidwayCloseLot";
    public MaterialInvListPlugin() {
    }

    public void setFilter(SetFilterEvent e) {
        e.setOrderBy(",");
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // 只有im_midwayopenlot存在时才显示中途启用/反启用批号/保质期这两个按钮
        if (!isEntityExist("im_midwayopenlot")){
            this.getView().setVisible(false, new String[]{BARITEM_MIDWAY_OPEN_LOT});
            this.getView().setVisible(false, new String[]{BARITEM_MIDWAY_CLOSE_LOT});
        }
    }

    /**
     * Only the first returned row decides the result: a non-empty fid gives true and an empty one
     * gives false. When the query returns no row at all, the method falls through to false.
     */
    private boolean isEntityExist(String entityId){
        //判断某个拓展实体是否存在
        String oql =  String.format("select fid from T_META_ENTITYDESIGN where fnumber = '%s'", entityId);
        // The query runs against the metadata database route, and try-with-resources closes the
        // data set on every path, including the early returns inside the loop.
        try (DataSet dataSet = DbUtil.queryDataSet(MaterialInvListPlugin.class.getName(), DBRoute.meta,oql)){
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String fid = row.getString("fid");
                if (StringUtils.isNotEmpty(fid)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate oper = (FormOperate)args.getSource();
        // Every operation started from this list carries the option variable appnumber set to sbd.
        oper.getOption().setVariableValue("appnumber", "sbd");
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemkey = evt.getItemKey();
        // The selected rows and the bill form id are read before the switch, so they are fetched
        // even for item keys that no case handles.
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        String entity = listShowParameter.getBillFormId();
        switch (itemkey) {
            case "bar_batchupdate":
                // The trace span covers only the log line and the form-opening call, and it closes
                // when the block exits.
                try (TraceSpan span = Tracer.create("MaterialInvListPlugin", "itemClick:BatchUpdFieldHelper.showBatchUpdForm")) {
                    log.info("open BatchUpdForm, entity number: " + entity + ", selected record num: " + rows.size());
                    BatchUpdFieldHelper.showBatchUpdForm(this.getView(), getPageCache(),entity, rows);
                }
                break;
            case BARITEM_MIDWAY_OPEN_LOT:
                // Both midway buttons show the same warning text; only the callback id differs,
                // and that is how confirmCallBack tells them apart.
                this.getView().showConfirm(ResManager.loadKDString("请在业务关账后操作，操作期间请勿对相关物料做出入库、库存调拨、库存调整等业务操作，以免数据冲突，是否确认继续？",
                                "MaterialInvListPlugin_4", "bd-sbd-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRM_MIDWAY_OPEN_LOT, this));
                break;
            case BARITEM_MIDWAY_CLOSE_LOT:
                this.getView().showConfirm(ResManager.loadKDString("请在业务关账后操作，操作期间请勿对相关物料做出入库、库存调拨、库存调整等业务操作，以免数据冲突，是否确认继续？",
                                "MaterialInvListPlugin_4", "bd-sbd-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRM_MIDWAY_CLOSE_LOT, this));
                break;
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Any result other than Yes, such as No or closing the box, returns here without doing
        // anything.
        if (!MessageBoxResult.Yes.equals(e.getResult())) {
            return;
        }
        String callBackId = e.getCallBackId();
        if (CONFIRM_MIDWAY_OPEN_LOT.equals(callBackId) || CONFIRM_MIDWAY_CLOSE_LOT.equals(callBackId)) {
            // For example, callback id confirmMidwayCloseLot is not the open id, so the mode
            // becomes unopenlot.
            String mode = CONFIRM_MIDWAY_OPEN_LOT.equals(callBackId) ? "openlot" : "unopenlot";
            BillList billList = this.getView().getControl("billlistap");
            // The selection is read again at confirm time, so it reflects what is selected when
            // the user answers, not when the button was clicked.
            ListSelectedRowCollection rows = billList.getSelectedRows();
            doMidwayOpenLot(rows, mode);
        }
    }

    /**
     * 调用“中途启用批号/保质期”和“中途反启用批号/保质期”功能
     * @param rows 选中的行
     * @param mode openlot 中途启用批号/保质期
     *              unopenlot 中途反启用批号/保质期
     */
    private void doMidwayOpenLot(ListSelectedRowCollection rows, String mode) {
        // 检查业务组织权限并打开“中途启用批号/保质期”功能
        String useOrg = getPageCache().get("useOrg");
        // When the page cache has no useOrg entry, the org id stays 0 and the permission check
        // runs against org 0. A non-numeric cached value would make parseLong throw
        // NumberFormatException.
        long bizOrgId = 0;
        if (useOrg != null) {
            bizOrgId = Long.parseLong(useOrg);
        }
        String appNumber = getView().getFormShowParameter().getAppId();
        //判断当前用户在业务组织下是否有“bd_materialinventoryinfo”的修改权限
        int checkPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                "DIM_ORG", bizOrgId, appNumber, "bd_materialinventoryinfo", "4715a0df000000ac");
        // A result of 0 counts as no permission: a tip is shown and no form opens.
        if (checkPermission == 0) {
            getView().showTipNotification(ResManager.loadKDString("您没有当前“业务组织”的物料库存信息修改权限。",
                    "MaterialInvListPlugin_1", "bd-sbd-formplugin", new Object[0]));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("im_midwayopenlot");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("midwayOpenLotMode", mode);
        showParameter.setCustomParam("bizOrgId", bizOrgId);
        if ("unopenlot".equals(mode)) {
            showParameter.setCaption(ResManager.loadKDString("中途反启用批号/保质期", "MaterialInvListPlugin_2", "bd-sbd-formplugin", new Object[0]));
        } else {
            showParameter.setCaption(ResManager.loadKDString("中途启用批号/保质期", "MaterialInvListPlugin_3", "bd-sbd-formplugin", new Object[0]));
        }
        // With no selection, the form opens without midwayOpenLotParam and receives only the mode
        // and the org id.
        if (rows != null && rows.size() > 0) {
            List<Object> pkList = new ArrayList<>();
            for (ListSelectedRow row : rows) {
                pkList.add(row.getPrimaryKeyValue());
            }
            // 判断创建组织是否一致
            DynamicObjectCollection matInvInfosCollection = QueryServiceHelper
                    .query("bd_materialinventoryinfo", "id,createorg", new QFilter[]{new QFilter("id", "in", pkList.toArray())});
            DynamicObject[] matInvInfos = matInvInfosCollection.toArray(new DynamicObject[0]);
            for (DynamicObject matInvInfo : matInvInfos) {
                long createorgId = matInvInfo.getLong("createorg");
                // A create org of 0 is let through. Any other create org that differs from the
                // business org stops the whole action at the first mismatch, before the form
                // opens.
                if (createorgId != 0 && createorgId != bizOrgId) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "请选择“创建组织”与“业务组织”相同的物料库存信息。", "MaterialInvListPlugin_0", "bd-sbd-formplugin",
                            new Object[0]));
                    return;
                }
            }
            // Keys are joined with commas in selection order, so keys 101 and 205 give "101,205".
            // toString is used, so the key's own text form is what gets sent.
            StringBuilder paramBuilder = new StringBuilder();
            for (Object pk : pkList) {
                if (paramBuilder.length() > 0) {
                    paramBuilder.append(",");
                }
                paramBuilder.append(pk.toString());
            }
            showParameter.setCustomParam("midwayOpenLotParam", paramBuilder.toString());
        }
        getView().showForm(showParameter);
    }

}
