/*
 * Keeps a warehouse form's location-management switch ("isopenlocation") consistent with the
 * location entry rows and with stock in the real-time balance table, and checks organization
 * permissions after a "new" operation. Opening or closing the switch, editing a row's location and
 * deleting saved rows each query im_inv_realbalance through getInvDataSet. Where non-zero stock is
 * found, the change is refused, the value is restored and the user is notified. Closing the switch
 * while rows remain shows a Yes/No confirm, and confirmCallBack either clears the rows or turns
 * the switch back on.
 */
package kd.bd.sbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * description:仓库扩展插件
 */
public class WarehouseFormPlugin extends AbstractBasePlugIn implements IDataModelChangeListener {

    /**
     * Passed as the algo key to every queryDataSet call in this class.
     */
    private static final String algoKey = WarehouseFormPlugin.class.getName();

    /**
     * Callback id of the close-confirm box; confirmCallBack acts only on events that carry this
     * id.
     */
    private static final String ISOPENLOCATION_CHANGE = "isopenlocationchange";
    /**
     * Key of the control that is enabled only while location management is on.
     */
    private static final String ENTRYFLEXID = "advconap";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The location column becomes mandatory, and the control above editable, only when the
        // switch is on for the bound data.
        boolean isopenlocation = Boolean.parseBoolean(this.getModel().getValue("isopenlocation").toString());
        this.getView().setEnable(isopenlocation, ENTRYFLEXID);
        BasedataEdit location = this.getControl("location");
        location.setMustInput(isopenlocation);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // In view mode the add-row and delete-row buttons are disabled, so rows cannot be changed
        // while viewing.
        if (OperationStatus.VIEW.equals(status)) {
            this.getView().setEnable(Boolean.FALSE, "btnaddrow", "btndelrow");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is used, so a batch change is judged by its first
        // row.
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int index = valueSet[0].getRowIndex();
        switch (propName) {
            case "isopenlocation":
                isOpenLocationChange(newValue);
                break;
            case "location":
                isLocationChange(oldValue, index);
                break;
            default:
                break;
        }

    }

    /**
     * Reverts a row's location edit when the old location still holds stock; a row that had no
     * location before (null old value) is never checked.
     */
    private void isLocationChange(Object oldValue, int index) {
        if (oldValue == null) {
            return;
        }
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // 原仓位仍有库存时提示并恢复为原仓位
        DynamicObject location = (DynamicObject) oldValue;
        QFilter locationFilter = new QFilter("location", "=", location.getPkValue());
        DataSet invDataSet = getInvDataSet(locationFilter);
        if (invDataSet.hasNext()) {
            String msg = ResManager.loadKDString("请先将仓位的库存消耗完后，再关闭仓位管理。",
                    "WarehouseFormPlugin_4", "bd-sbd-formplugin");
            // notifyMsg also forces the switch back to true, because a row that still holds stock
            // keeps location management on.
            notifyMsg(msg, true);
            // The restore is wrapped in beginInit/endInit so it is applied as initialization
            // rather than as a user edit that would run propertyChanged again for this row.
            model.beginInit();
            model.setValue("location", location.getPkValue(), index);
            model.endInit();
            view.updateView("location", index);
        }
        // The data set is closed on both paths, after the check and any restore.
        invDataSet.close();
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if (StringUtils.equals("entryentity", e.getEntryProp().getName())) {
            int[] index = e.getRowIndexs();// 行索引
            // 仓库仓位分录
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            List<Integer> list = new ArrayList<>();
            // Only rows with a non-zero id are checked, because rows added in this session have no
            // stored stock; for example, deleting rows 0 and 2 where only row 2 is saved checks
            // row 2 alone.
            for (int i : index) {
                DynamicObject dynamicObject = entryentity.get(i);
                long id = dynamicObject.getLong("id");
                if (id != 0) {
                    list.add(i);
                }
            }
            Integer[] idx = list.toArray(new Integer[0]);// 已保存仓位位置
            DataSet invDataSet = checkLocationInv(idx);
            // A null result means the entry has no rows, so the delete goes ahead without a stock
            // check.
            if (invDataSet == null) {
                return;
            }
            if (invDataSet.hasNext()) {
                e.setCancel(true);
                // With one selected row a short message is shown; with several, the locations that
                // hold stock are listed by notifyLocationMsg.
                if (index.length == 1) {
                    String msg = ResManager.loadKDString("请先将仓位的库存消耗完后，再删除仓位。",
                            "WarehouseFormPlugin_5", "bd-sbd-formplugin");
                    notifyMsg(msg, true);
                } else {
                    notifyLocationMsg(invDataSet, true);
                }
            }
            invDataSet.close();
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if (StringUtils.equals("entryentity", e.getEntryProp().getName())) {
            boolean isopenlocation = Boolean.parseBoolean(this.getModel().getValue("isopenlocation").toString());
            // While location management is on, at least one row is kept: deleting the last row
            // adds a fresh empty row.
            if (isopenlocation) {
                DynamicObjectCollection locationEntry = this.getModel().getEntryEntity("entryentity");
                if (locationEntry != null) {
                    if (locationEntry.size() < 1) {
                        this.getModel().createNewEntryRow("entryentity");
                    }
                }
            }
        }
    }

    /**
     * 删除仓位时校验仓位是否有库存
     *
     * @param index
     * @return
     */
    private DataSet checkLocationInv(Integer[] index) {
        // Returns null when there are no rows; otherwise returns a query over the given row
        // positions, where rows without a location are left out of the id list.
        DynamicObjectCollection locationEntry = this.getModel().getEntryEntity("entryentity");
        if (locationEntry == null || locationEntry.size() == 0) {
            return null;
        }
        List<Object> locationIds = new ArrayList<>(16);
        for (Integer i : index) {
            DynamicObject entry = locationEntry.get(i);
            DynamicObject location = (DynamicObject) entry.get("location");
            if (location != null) {
                locationIds.add(location.getPkValue());
            }
        }
        // 判断仓位是否都有库存
        QFilter locationFilter = new QFilter("location", "in", locationIds);
        return getInvDataSet(locationFilter);
    }

    /**
     * 是否仓位管理变更后影响分录
     *
     * @param newValue
     */
    private void isOpenLocationChange(Object newValue) {
        // 数据模型对象
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 仓位
        BasedataEdit location = this.getControl("location");
        // newValue is the switch's new state, parsed from its string form.
        boolean isOpenLocation = Boolean.parseBoolean(newValue.toString());
        // 仓库仓位分录
        DynamicObjectCollection locationEntry = this.getModel().getEntryEntity("entryentity");
        if (isOpenLocation) {
            setLocationEnable(false);
            // 开启仓位管理前判断该仓库是否有无仓位的库存
            // 通过number获取仓库信息
            String warehouseNum = (String) model.getValue("number");
            // 通过masterId获取当前获取组织下有效的仓库
            Object masterid = model.getValue("masterid");
            QFilter warehouseFilter = new QFilter("number", "=", warehouseNum).and("masterid", "=", masterid);
            // 可用的仓库信息
            DynamicObject warehouse = BusinessDataServiceHelper.loadSingleFromCache("bd_warehouse", warehouseFilter.toArray());
            if (warehouse == null) {
                String msg = ResManager.loadKDString("请先保存仓库，再开启仓位管理。",
                        "WarehouseFormPlugin_8", "bd-sbd-formplugin");
                // Passing false turns the switch back off, so it stays closed until the warehouse
                // is saved.
                notifyMsg(msg, false);
                return;
            }
            // 判断仓库是否有无仓位的库存
            DataSet invDataSet = getInvDataSet(new QFilter("location", "=", 0), warehouse.getPkValue());
            if (invDataSet.hasNext()) {
                String msg = ResManager.loadKDString("请先将仓库的库存消耗完后，再开启仓位管理。",
                        "WarehouseFormPlugin_1", "bd-sbd-formplugin");
                notifyMsg(msg, false);
                invDataSet.close();
                return;
            }
            invDataSet.close();

            view.setEnable(Boolean.TRUE, ENTRYFLEXID);
            // Opening with no rows adds one empty row, so there is a row in which to enter the
            // location, which is now mandatory.
            if (locationEntry == null || locationEntry.size() == 0) {
                model.createNewEntryRow("entryentity");
            }
            // 必录
            location.setMustInput(true);
        } else {
            setLocationEnable(true);
            // 获取所有Location，将为空的行直接去掉不提示
            Set<Integer> emptyRows = new HashSet<>(16);
            List<Long> locationIds = getLocationIds(emptyRows);
            // 判断仓位是否都有库存
            QFilter locationFilter = new QFilter("location", "in", locationIds);
            DataSet invDataSet = getInvDataSet(locationFilter);
            // Any stock in a listed location refuses the close; notifyLocationMsg reports it and
            // turns the switch back on.
            if (invDataSet.hasNext()) {
                notifyLocationMsg(invDataSet, false);
                invDataSet.close();
                return;
            }
            invDataSet.close();
            // 非必录
            location.setMustInput(false);
            view.setEnable(Boolean.FALSE, ENTRYFLEXID);
            if (!emptyRows.isEmpty()) {
                // Empty rows are deleted before the row count is read again, so the confirm below
                // is shown only when rows that have a location remain.
                getModel().deleteEntryRows("entryentity", emptyRows.stream().mapToInt(i -> i).toArray());
            }
            // 弹出确认框，确认要清空仓位
            locationEntry = this.getModel().getEntryEntity("entryentity");
            if (locationEntry != null && locationEntry.size() > 0) {
                view.showConfirm(ResManager.loadKDString("未开启仓位管理将清空仓位分录，是否继续？",
                        "WarehouseFormPlugin_0", "bd-sbd-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(ISOPENLOCATION_CHANGE, this));
            }
        }
    }

    /**
     * 设置仓位录入行编辑开关
     *
     * @param enable
     */
    private void setLocationEnable(boolean enable) {
        DynamicObjectCollection locationEntry = this.getModel().getEntryEntity("entryentity");
        // Toggles the location cell row by row, by index, across every current row of the entry.
        int rowCount = locationEntry.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            this.getView().setEnable(enable, i, "location");
        }
    }

    /**
     * 提示错误信息并重置仓位管理开关
     *
     * @param msg
     * @param isOpenLocation
     */
    private void notifyMsg(String msg, boolean isOpenLocation) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        view.showErrorNotification(msg);
        model.beginInit();
        model.setValue("isopenlocation", isOpenLocation);
        model.endInit();
        view.updateView("isopenlocation");
    }

    /**
     * 提示有库存的仓位，并保持仓位管理开启
     * 删除时禁止删除，请先处理该仓位，再删除
     *
     * @param invDataSet 库存信息
     * @param delete     是否为删除仓位
     */
    private void notifyLocationMsg(DataSet invDataSet, boolean delete) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 仓库仓位分录
        DynamicObjectCollection locationEntry = model.getEntryEntity("entryentity");
        Map<Long, String> locationMap = getLocationMap(invDataSet);
        if (locationMap.isEmpty()) {
            return;
        }
        String alertMsg = getMsgByLocationMap(locationMap);
        // 只有一行分录时提示内容不一样
        if (locationEntry != null && locationEntry.size() == 1) {
            view.showErrorNotification(ResManager.loadKDString("请先将仓位的库存消耗完后，再关闭仓位管理。",
                    "WarehouseFormPlugin_7", "bd-sbd-formplugin"));
        } else {
            String msg = ResManager.loadKDString("无法关闭仓位管理，",
                    "WarehouseFormPlugin_2", "bd-sbd-formplugin");
            if (delete) {
                msg = ResManager.loadKDString("删除仓位失败，",
                        "WarehouseFormPlugin_6", "bd-sbd-formplugin");
            }
            // The prefix and the count together fill the single placeholder; for example, stock in
            // locations 101 and 102 gives "无法关闭仓位管理，2个仓位已有库存…", with the two "number name" lines
            // as detail.
            view.showMessage(String.format(ResManager.loadKDString("%1$s个仓位已有库存，请消耗完再处理。",
                    "WarehouseFormPlugin_3", "bd-sbd-formplugin"), msg + locationMap.size()), alertMsg, null);
        }
        // The switch is forced to true on both the close and the delete paths, so location
        // management stays on while any listed location holds stock.
        model.beginInit();
        model.setValue("isopenlocation", true);
        model.endInit();
        view.updateView("isopenlocation");
    }

    /**
     * 编写有仓位库存的提示语
     *
     * @param locationMap
     * @return
     */
    private String getMsgByLocationMap(Map<Long, String> locationMap) {
        StringBuilder alertMsg = new StringBuilder();
        for (Map.Entry<Long, String> entry : locationMap.entrySet()) {
            String msg = entry.getValue();
            if (alertMsg.length() > 0) {
                alertMsg.append("\n");
            }
            alertMsg.append(msg);
        }
        return alertMsg.toString();
    }

    /**
     * 获取仓位ID-编号名称Map
     *
     * @param invDataSet
     * @return
     */
    private Map<Long, String> getLocationMap(DataSet invDataSet) {
        Map<Long, String> locationMap = new HashMap<>(16);
        while (invDataSet.hasNext()) {
            Row row = invDataSet.next();
            Long locationId = row.getLong("location");
            String location = row.getString("location.number");
            String locationName = row.getString("location.name");
            // Each value reads "number name"; a null part prints as "null".
            String msg = location + " " + locationName;
            locationMap.put(locationId, msg);
        }
        return locationMap;
    }

    /**
     * 获取当前仓库的库存信息
     *
     * @param locationFilter 仓位过滤条件
     * @return
     */
    private DataSet getInvDataSet(QFilter locationFilter) {
        // 数据模型对象
        IDataModel model = this.getModel();
        // 通过number获取仓库信息
        String warehouseNum = (String) model.getValue("number");
        // 通过masterId获取当前获取组织下有效的仓库
        Object masterid = model.getValue("masterid");
        QFilter warehouseFilter = new QFilter("number", "=", warehouseNum).and("masterid", "=", masterid);
        // 可用的仓库信息
        DynamicObject warehouse = BusinessDataServiceHelper.loadSingleFromCache("bd_warehouse", warehouseFilter.toArray());
        // 仓库不存在时返回空结果集
        if (warehouse == null) {
            // The 1 != 1 filter matches no row, giving callers an empty data set they can still
            // call hasNext and close on.
            return QueryServiceHelper.queryDataSet(algoKey, "im_inv_realbalance", "id", new QFilter("1", "!=", 1).toArray(), null);
        }
        // 判断仓位是否都有库存
        QFilter qtyFilter = new QFilter("baseqty", "!=", 0);
        qtyFilter.or("qty", "!=", 0);
        qtyFilter.or("qty2nd", "!=", 0);
        QFilter balanceFilter = new QFilter("warehouse", "=", warehouse.getPkValue());
        // Combined condition: warehouse matches AND (baseqty OR qty OR qty2nd non-zero) AND the
        // location condition.
        balanceFilter.and(qtyFilter).and(locationFilter);
        return QueryServiceHelper.queryDataSet(algoKey, "im_inv_realbalance", "location.number,location.name,location", balanceFilter.toArray(), null);
    }

    /**
     * 获取某个仓库的库存信息
     *
     * @param locationFilter 仓位过滤条件
     * @param wareHousePk    仓库主键
     * @return
     */
    private DataSet getInvDataSet(QFilter locationFilter, Object wareHousePk) {

        // 判断仓位是否都有库存
        QFilter qtyFilter = new QFilter("baseqty", "!=", 0);
        qtyFilter.or("qty", "!=", 0);
        qtyFilter.or("qty2nd", "!=", 0);
        QFilter balanceFilter = new QFilter("warehouse", "=", wareHousePk);
        balanceFilter.and(qtyFilter).and(locationFilter);
        // Same query as the other overload, but with a warehouse key the caller has already
        // resolved.
        return QueryServiceHelper.queryDataSet(algoKey, "im_inv_realbalance", "location.number,location.name,location", balanceFilter.toArray(), null);
    }

    /**
     * 获取当前分录的所有Location
     *
     * @param emptyRows 未选择仓位的索引
     * @return
     */
    private List<Long> getLocationIds(Set<Integer> emptyRows) {
        List<Long> locationIds = new ArrayList<>(16);
        DynamicObjectCollection locationEntry = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < locationEntry.size(); i++) {
            DynamicObject location = locationEntry.get(i).getDynamicObject("location");
            if (location != null) {
                // Location primary keys are cast to Long, so these ids are expected to be long
                // values.
                locationIds.add((Long) location.getPkValue());
            } else {
                emptyRows.add(i);
            }
        }
        return locationIds;
    }

    /**
     * 关闭仓位管理确认框的回调：确认则清空仓位分录，否则保持仓位管理开启
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        if (ISOPENLOCATION_CHANGE.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                // Yes clears all rows of the entry, which completes the close.
                this.getModel().deleteEntryData("entryentity");
            } else {
                // Any other answer turns the switch back on and re-enables the per-row location
                // cells.
                this.getModel().setValue("isopenlocation", Boolean.TRUE);
                setLocationEnable(Boolean.TRUE);
            }
        }
    }

    /**
     * 新增后检查创建组织的权限
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        // Only the "new" operation triggers the organization checks.
        if ("new".equalsIgnoreCase(op.getOperateKey())) {

            String entity = op.getEntityId();
            checkCreateOrg(entity, e);
        }
    }

    /**
     * 检查创建组织的权限
     *
     * @param entity, event
     */
    private void checkCreateOrg(String entity, EventObject event) {
        // Checks run in order: a creation organization is chosen, the user holds permission on it,
        // some organization may create this entity, and the chosen organization is one of them;
        // each failure shows a tip and stops the checks.
        DynamicObject createOrgDym = (DynamicObject) this.getModel().getValue("createOrg");
        if (createOrgDym == null) {
            // 创建组织为空
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择创建组织。", "WarehouseFormPluginNoCreateOrg", "bd-sbd-formplugin", new Object[0]));
            setCancelByEvent(event);
            return;
        }

        String userId = RequestContext.get().getUserId();
        // 新增时检查创建组织的权限
        long useOrgId = createOrgDym.getLong("id");
        MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
        String appNumber = getView().getFormShowParameter().getAppId();
        // appid stays null when the form carries no app number; when resolving the app number
        // throws, the entity's own app id is used.
        String appid = null;
        if (!(StringUtils.isBlank(appNumber))) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appid = met.getAppId();
            }
        }

        int checkPermission = PermissionServiceHelper.checkPermission(Long.parseLong(userId), "DIM_ORG", useOrgId, appid, entity, "47156aff000000ac");
        // Only a result of 1 is taken as permission granted.
        if (checkPermission != 1) {
            // 组织无操作权限
            this.getView().showTipNotification(ResManager.loadKDString("您没有当前组织的操作权限。", "WarehouseFormPluginCannotOp", "bd-sbd-formplugin", new Object[0]));
            setCancelByEvent(event);
            return;
        }


        // 检查业务单据的创建基础数据权限
        List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList(entity, appid);
        if (createOrgs.isEmpty()) {
            // 无任何组织有基础数据创建权限
            this.getView().showTipNotification(String.format(ResManager.loadKDString("业务组织无%1$s的创建权限，请检查数据。", "WarehouseFormPluginCannotCreate", "bd-sbd-formplugin", new Object[0]), met.getDisplayName()));
            setCancelByEvent(event);
            return;
        }
        if (!createOrgs.contains(useOrgId) && createOrgs.size() > 0) {
            // 当前组织无基础数据创建权限
            this.getView().showTipNotification(ResManager.loadKDString("组织无基础数据创建权限。", "WarehouseFormPluginCannotCreBData", "bd-sbd-formplugin", new Object[0]));
            setCancelByEvent(event);
            return;
        }
    }

    private void setCancelByEvent(EventObject event) {
        // Cancellation applies only when the event is a BeforeDoOperationEventArgs; for other
        // event types this method does nothing.
        if (event instanceof BeforeDoOperationEventArgs) {
            BeforeDoOperationEventArgs eventObj = (BeforeDoOperationEventArgs) event;
            eventObj.setCancel(true);
        }
    }
}
