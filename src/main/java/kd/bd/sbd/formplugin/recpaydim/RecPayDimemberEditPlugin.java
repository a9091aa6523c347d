/*
 * Edits a receivable/payable dimension mapping bill whose "colmap" entry rows each pick a business
 * bill plus two field paths, a material field (matfieldkey/matfieldname) and a related field
 * (prfieldkey/prfieldname). The two name controls open a modal "bd_selectfield" picker. click()
 * builds a pruned property tree of the row's bill, and closedCallBack() writes the chosen key and
 * display name back into the row that is current at that point. propertyChanged() clears dependent
 * fields when the bill, a name or joinbasedata changes, and adds default bill rows when ispay or
 * isrec is ticked. Changing joinbasedata while rows exist asks for confirmation. The old value
 * waits in the page cache under "joinbasedata" until confirmCallBack() either keeps the change or
 * restores that value.
 */
package kd.bd.sbd.formplugin.recpaydim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bd.sbd.consts.RecPayConst;
import kd.bd.sbd.utils.ColMapUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;

/**
 * 收付款维度单据编辑插件
 */
public class RecPayDimemberEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * 物料族
     */
    private static final Set<String> MATERIAL_FAMILY = new HashSet<String>(
        Arrays.asList("bd_material", "bd_inspect_cfg", "bd_materialcalinfo", "bd_materialinventoryinfo",
            "bd_materialmftinfo", "bd_materialpurchaseinfo", "bd_materialsalinfo", "mpdm_materialmtcinfo",
            "mpdm_materialplan"));

    /**
     * 排除关联基础资料
     */
    private static final Set<String> EXCLUDE_JOINBASEDATA = new HashSet<String>(
        Arrays.asList("bd_inspect_cfg", "bd_materialcalinfo", "bd_materialinventoryinfo", "bd_materialmftinfo",
            "bd_materialpurchaseinfo", "bd_materialsalinfo", "mpdm_materialmtcinfo", "mpdm_materialplan"));
    /**
     * Used only by clickSelFieldName, to record the cause before it is rethrown as a business
     * exception.
     */
    private static final Log logger = LogFactory.getLog(RecPayDimemberEditPlugin.class);

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Clicks on the two field-name controls arrive in click(), which opens the field picker
        // for the current colmap row.
        this.addClickListeners("matfieldname", "prfieldname");
        // 单据F7过滤
        BasedataEdit businessBill = this.getControl("businessbill");
        // One listener instance serves both pickers, and beforeF7Select tells them apart by
        // property name; a control that is not present comes back null and is skipped.
        if (businessBill != null) {
            businessBill.addBeforeF7SelectListener(this);
        }
        BasedataEdit joinBaseData = this.getControl("joinbasedata");
        if (joinBaseData != null) {
            joinBaseData.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Property names other than the two cases fall through the switch with no filter added.
        String property = evt.getProperty().getName();
        switch (property) {
            case "businessbill":
                beforeBusinessBillF7Select(evt);
                break;
            case "joinbasedata":
                beforeJoinBaseDataF7Select(evt);
                break;
        }
    }

    private void beforeJoinBaseDataF7Select(BeforeF7SelectEvent evt) {
        // Removes every material family entity except bd_material from the joinbasedata picker,
        // since EXCLUDE_JOINBASEDATA is MATERIAL_FAMILY without bd_material; isBaseDataMatch still
        // treats the whole family as one match group.
        evt.getCustomQFilters().add(new QFilter("id", "not in", EXCLUDE_JOINBASEDATA));
    }

    private void beforeBusinessBillF7Select(BeforeF7SelectEvent evt) {
        // Bills already used on other rows are excluded so a bill appears in at most one row, e.g.
        // rows 0..2 holding bills A, B, C while row 1 is edited give the filter id not in {A, C}.
        DynamicObjectCollection dimensionEntry = this.getModel().getEntryEntity("colmap");
        // 已选单据集合
        if (dimensionEntry != null && !dimensionEntry.isEmpty()) {
            Set<String> billIds = new HashSet<>(dimensionEntry.size());
            // The current row is skipped so its own bill stays selectable when the picker is
            // reopened on it.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("colmap");
            for (int i = 0; i < dimensionEntry.size(); i++) {
                if (entryCurrentRowIndex != i) {
                    DynamicObject entry = dimensionEntry.get(i);
                    DynamicObject businessBill = entry.getDynamicObject("businessbill");
                    if (businessBill != null) {
                        billIds.add(businessBill.getString("id"));
                    }
                }
            }

            // With an empty or missing entry the method never reaches here, so the picker is
            // unfiltered.
            evt.getCustomQFilters().add(new QFilter("id", "not in", billIds));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        String propName = event.getProperty().getName();
        ChangeData[] valueSet = event.getChangeSet();
        // Only the first change-set entry is read; its row index tells entry-level handlers which
        // colmap row to touch.
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        // Re-entering an equal value, or reselecting the base data record with the same primary
        // key below, returns early so dependent fields are not wiped for a no-op edit.
        if (newValue != null && newValue.equals(oldValue)) {
            return;
        }
        if (oldValue != null && newValue != null && oldValue instanceof DynamicObject
            && newValue instanceof DynamicObject) {
            if (((DynamicObject)oldValue).getPkValue().equals(((DynamicObject)newValue).getPkValue())) {
                return;
            }
        }

        switch (propName) {
            // 关联基础资料变化，则和物料相关字段清空
            case "joinbasedata":
                // The old value is passed so it can be cached and restored if the user declines
                // the confirmation.
                changeRelateEntity(oldValue);
                break;
            case "businessbill":
                changeBusinessBill(rowIndex);
                break;
            case "matfieldname":
                // Picking or clearing the material field also empties the related field name,
                // because the related field must share the material field's base entity
                // (isBaseDataMatch); that write runs outside init mode and reaches the prfieldname
                // case, which clears prfieldkey too.
                clearFieldKey(newValue, "matfieldkey", rowIndex);
                clearPrField(rowIndex);
                break;
            case "prfieldname":
                clearFieldKey(newValue, "prfieldkey", rowIndex);
                break;
            // 应付单据默认勾选添加应付标准单据
            case "ispay":
                // Ticking adds rows for missing default bills; unticking removes nothing, since
                // handleIsPayOrRecChanged returns on false.
                handleIsPayOrRecChanged(newValue, RecPayConst.PAY_DEFAULT_BILLS);
                break;
            // 应收单据默认勾选添加应收标准单据
            case "isrec":
                handleIsPayOrRecChanged(newValue, RecPayConst.REC_DEFAULT_BILLS);
                break;
            default:
                break;
        }

    }

    /**
     * 清空字段key
     * 
     * @param newValue
     *            字段名称
     * @param fieldKey
     *            字段key
     * @param rowIndex
     *            行索引
     */
    private void clearFieldKey(Object newValue, String fieldKey, int rowIndex) {
        // Only an emptied name clears its key; a non-empty name keeps the key that callBack4SrcCol
        // wrote just before it.
        if (newValue == null || ((String)newValue).isEmpty()) {
            this.getModel().setValue(fieldKey, null, rowIndex);
        }
    }

    /**
     * 清空关联字段名称
     * 
     * @param rowIndex
     */
    private void clearPrField(int rowIndex) {
        IDataModel model = this.getModel();
        model.setValue("prfieldname", null, rowIndex);
    }

    /**
     * 处理应付或应收是否勾选的变化
     * 
     * @param newValue
     *            是否勾选的新值
     * @param defaultBills
     *            默认单据主键列表
     */
    private void handleIsPayOrRecChanged(Object newValue, List<String> defaultBills) {
        // A null or false flag leaves the entry untouched.
        if (newValue == null || !(Boolean)newValue) {
            return;
        }

        IDataModel model = this.getModel();
        DynamicObjectCollection colMaps = model.getEntryEntity("colmap");

        // 1.已有单据的集合
        Set<String> existingBillIds = new HashSet<>();
        if (colMaps != null) {
            for (DynamicObject entry : colMaps) {
                DynamicObject bill = entry.getDynamicObject("businessbill");
                if (bill != null) {
                    existingBillIds.add(bill.getString("id"));
                }
            }
        }

        // 2.筛选出未存在的单据
        List<String> billsToAdd = new ArrayList<>();
        // Example: defaults [A, B] with a row already holding B gives billsToAdd [A], so one row
        // is appended.
        for (String billId : defaultBills) {
            if (!existingBillIds.contains(billId)) {
                billsToAdd.add(billId);
            }
        }
        // 3.如果所有默认单据都已存在，就不处理
        if (billsToAdd.isEmpty()) {
            return;
        }

        // 4.添加缺失的默认单据
        for (String billId : billsToAdd) {
            // Each missing default gets its own new row, and the bill is set by its id string on
            // that row.
            int rowIndex = model.createNewEntryRow("colmap");
            model.setValue("businessbill", billId, rowIndex);
        }
    }

    /**
     * 更改单据一些字段清空
     * 
     * @param rowIndex
     */
    private void changeBusinessBill(int rowIndex) {
        IDataModel model = this.getModel();
        // Init mode keeps the four clearing writes from re-entering propertyChanged, e.g. the
        // matfieldname case would otherwise run again; updateView then refreshes the entry so the
        // emptied cells show.
        this.getModel().beginInit();
        // A negative index means the change did not come from an entry row, so nothing is cleared.
        if (rowIndex >= 0) {
            model.setValue("matfieldname", null, rowIndex);
            model.setValue("matfieldkey", null, rowIndex);
            model.setValue("prfieldname", null, rowIndex);
            model.setValue("prfieldkey", null, rowIndex);
        }
        this.getModel().endInit();
        this.getView().updateView("colmap");
    }

    /**
     * 更改关联实体
     * 
     * @param oldValue
     */
    private void changeRelateEntity(Object oldValue) {
        // Only a non-empty mapping needs confirmation; with no rows the new related base data
        // simply seeds number and name.
        DynamicObjectCollection dimensionEntry = this.getModel().getEntryEntity("colmap");
        // 不为0才提示
        if (dimensionEntry != null && !dimensionEntry.isEmpty()) {
            // The old primary key is cached as text, with "" for no previous value, under the same
            // key that later serves as the callback id in handleRelateEntity.
            this.getPageCache().put("joinbasedata",
                oldValue == null ? "" : ((DynamicObject)oldValue).getPkValue().toString());
            // The callback id routes the Yes/No answer to confirmCallBack.
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("joinbasedata", this);
            this.getView().showConfirm(ResManager.loadKDString("更改“关联基础资料”将清空维度映射数据，确认更改？", "BASEDATA-C-277704", "bd-sbd-formplugin"),
                MessageBoxOptions.YesNo, confirmCallBack);
        } else {
            // 设置单据编号
            setNumberAndNameByEntity();
        }
    }

    /**
     * 根据关联实体对象 设置单据编号
     */
    private void setNumberAndNameByEntity() {
        IDataModel model = this.getModel();
        // Copies number and name from the chosen related base data only into blank fields, so
        // values the user entered are kept; with no related base data nothing changes.
        DynamicObject relEntity = (DynamicObject)model.getValue("joinbasedata");
        if (relEntity != null) {
            String number = (String)model.getValue("number");
            OrmLocaleValue name = (OrmLocaleValue)model.getValue("name");
            // 编码没录入
            if (number == null || number.isEmpty()) {
                model.setValue("number", relEntity.getString("number"));
            }
            // 名称无
            if (name == null || name.getLocaleValue() == null || name.getLocaleValue().isEmpty()) {
                model.setValue("name", relEntity.getString("name"));
            }
        }
    }

    @Override
    public void afterLoadData(EventObject event) {
        super.afterLoadData(event);
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // Display names are rebuilt from the stored keys after each load, using the row's bill
        // type.
        loadEntryCaption(model, view);
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Records flagged issys have the main panel and the save button disabled.
        Boolean isSys = (Boolean)this.getModel().getValue("issys");
        this.getView().setEnable(!isSys, "flexpanelap");
        this.getView().setEnable(!isSys, "bar_save");
        // 加载应付和应收的默认添加单据
        this.loadDefaultBillsByPayRecFlag(this.getModel());
    }

    /**
     * 加载维度映射分录的表头字段名称
     * 
     * @param model
     * @param view
     */
    private void loadEntryCaption(IDataModel model, IFormView view) {
        DynamicObjectCollection colMaps = model.getEntryEntity("colmap");
        if (colMaps == null || colMaps.isEmpty()) {
            return;
        }

        // Init mode stops the name writes from firing propertyChanged, which would clear the keys.
        model.beginInit();
        for (int i = 0; i < colMaps.size(); i++) {
            // Rows whose bill type cannot be resolved keep whatever names they had.
            MainEntityType billEntityType = ColMapUtil.getMainEntityType(model, view, i);
            if (billEntityType == null) {
                continue;
            }

            String matFieldKey = (String)model.getValue("matfieldkey", i);
            String prFieldKey = (String)model.getValue("prfieldkey", i);

            // 物料字段完整路径
            if (matFieldKey != null && !matFieldKey.isEmpty()) {
                String matFieldName = ColMapUtil.getColFullName(billEntityType, matFieldKey);
                model.setValue("matfieldname", matFieldName, i);
            }

            // 关联字段完整路径
            if (prFieldKey != null && !prFieldKey.isEmpty()) {
                String prFieldName = ColMapUtil.getColFullName(billEntityType, prFieldKey);
                model.setValue("prfieldname", prFieldName, i);
            }
        }
        model.endInit();
    }

    /**
     * 加载应付和应收的默认添加单据
     * 
     * @param model
     */
    private void loadDefaultBillsByPayRecFlag(IDataModel model) {
        // A null flag counts as unticked.
        Boolean isPay = (Boolean)model.getValue("ispay");
        Boolean isRec = (Boolean)model.getValue("isrec");

        if (isPay != null && isPay) {
            // The flag already known to be true is passed on, so the early return in
            // handleIsPayOrRecChanged is not taken.
            handleIsPayOrRecChanged(isPay, RecPayConst.PAY_DEFAULT_BILLS);
        }

        if (isRec != null && isRec) {
            handleIsPayOrRecChanged(isRec, RecPayConst.REC_DEFAULT_BILLS);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        IDataModel model = this.getModel();
        String callBackId = event.getCallBackId();
        // Only the "joinbasedata" confirmation is handled; other callback ids are ignored.
        switch (callBackId) {
            case "joinbasedata":
                handleRelateEntity(event, model, callBackId);
                break;
            default:
                break;
        }
    }

    /**
     * 处理关联实体
     * 
     * @param event
     * @param model
     * @param callBackId
     */
    private void handleRelateEntity(MessageBoxClosedEvent event, IDataModel model, String callBackId) {
        // On Yes the new related base data stays in the model, and the four field columns of every
        // row are cleared in init mode, because field choices filtered for the old base data may
        // no longer match.
        if ("Yes".equals(event.getResultValue())) {
            DynamicObjectCollection colMaps = model.getEntryEntity("colmap");
            if (colMaps != null && !colMaps.isEmpty()) {
                model.beginInit();
                for (int i = 0; i < colMaps.size(); i++) {
                    // 先清空原最原始关联实体数据
                    model.setValue("matfieldname", null, i);
                    model.setValue("matfieldkey", null, i);
                    model.setValue("prfieldname", null, i);
                    model.setValue("prfieldkey", null, i);
                }
                model.endInit();
                this.getView().updateView("colmap");
            }
            // 设置单据编号
            setNumberAndNameByEntity();
        } else {
            // On No the cached old key is written back in init mode, so the restore does not
            // trigger propertyChanged and a second confirmation; "" means there was no earlier
            // value, so the field is set to null.
            String oldValue = this.getPageCache().get(callBackId);
            model.beginInit();
            if ("".equals(oldValue)) {
                model.setValue(callBackId, null);
            } else {
                model.setValue(callBackId, oldValue);
            }
            model.endInit();
            this.getView().updateView(callBackId);
        }
    }

    @Override
    public void click(EventObject evt) {
        // The clicked control's key decides which field is picked and becomes the picker's action
        // id.
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "matfieldname":
                // The related field's key is passed as the excluded column, so a field already
                // chosen as the related field is not offered as the material field; the
                // prfieldname case below mirrors this.
                clickSelFieldName(key, "prfieldkey");
                break;
            case "prfieldname":
                // 判断是否选择了物料字段
                if (!checkMatFieldSelected()) {
                    return;
                }

                clickSelFieldName(key, "matfieldkey");
                break;
            default:
                break;
        }
    }

    /**
     * 判断是否选择了物料字段
     * 
     * @return true：是 false：否
     */
    private boolean checkMatFieldSelected() {
        IDataModel model = this.getModel();
        // Reads the key of the current colmap row; a blank key means no material field has been
        // chosen there.
        int currentRowIndex = model.getEntryCurrentRowIndex("colmap");
        // 物料字段key
        String matFieldKey = (String)model.getValue("matfieldkey", currentRowIndex);
        if (StringUtils.isBlank(matFieldKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择物料明细行字段。", "RecPayDimemberEditPlugin_2", "bd-sbd-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 点击字段名称
     * 
     * @param key
     *            字段名称key
     * @param excludeCol
     *            排除字段
     */
    private void clickSelFieldName(String key, String excludeCol) {
        IDataModel model = this.getModel();
        // 1.关联实体对象
        DynamicObject relEntity = (DynamicObject)model.getValue("joinbasedata");
        String baseDataCol = null;
        if (relEntity != null) {
            baseDataCol = relEntity.getString("number");
        }

        // 2.左边维度映射分录当前行索引
        int currentRowIndex = model.getEntryCurrentRowIndex("colmap");
        // 3.应用单据主实体类型（左边维度映射分录）
        MainEntityType appBillMainType = ColMapUtil.getMainEntityType(model, this.getView(), currentRowIndex);
        if (appBillMainType == null) {
            return;
        }

        // 4.是否是标准单据
        DynamicObject currentBill = (DynamicObject)model.getValue("businessbill", currentRowIndex);
        // A row counts as a standard bill when its bill id is listed in
        // RecPayConst.STANDARD_BILL_KEYS.
        boolean isStandardBill =
            (currentBill != null && RecPayConst.STANDARD_BILL_KEYS.contains(currentBill.getString("id")));

        PropTreeBuildOption ops = new PropTreeBuildOption();
        ops.setIncludeBDRefProp(false);
        ops.setIncludeEntryEntityAsKeyPrefix(false);
        try {
            // 4.1 克隆主实体类型
            appBillMainType = (MainEntityType)appBillMainType.clone();
            DataEntityPropertyCollection mainProperties = appBillMainType.getProperties();
            Iterator<IDataEntityProperty> propIterator = mainProperties.iterator();
            // 4.1.1 遍历实体属性
            while (propIterator.hasNext()) {
                IDataEntityProperty dataEntityPropEntry = propIterator.next();
                // 分录属性
                if (dataEntityPropEntry instanceof EntryProp) {
                    EntryProp entryProp = (EntryProp)dataEntityPropEntry;
                    DynamicObjectType propertyType = entryProp.getDynamicCollectionItemPropertyType();
                    if (propertyType != null) {
                        // Standard bills filter by a fixed list of allowed entries, while other
                        // bills filter field by field, including subentries.
                        if (isStandardBill) {
                            // 标准单据
                            filterStandardBillEntry(model, key, dataEntityPropEntry.getName(), propertyType, baseDataCol,
                                excludeCol);
                        } else {
                            // 非标准单据
                            filterNonStandardBillEntry(model, key, propertyType, baseDataCol, excludeCol);
                        }
                    }
                }
            }

            TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(appBillMainType, ops);
            List<TreeNode> children = srcBillNode.getChildren();
            if (children != null) {
                // Removing the billhead child leaves only entry-level fields in the tree.
                children.removeIf(next -> "billhead".equals(next.getId()));
            }

            this.showSelectFieldForm(srcBillNode, key, ResManager.loadKDString("请选择字段", "RecPayDimemberEditPlugin_0", "bd-sbd-formplugin"));
        } catch (Exception ex) {
            logger.error("收付款维度映射选择字段失败：", ex);
            throw new KDBizException(ResManager.loadKDString("收付款维度映射选择字段失败。", "RecPayDimemberEditPlugin_1", "bd-sbd-formplugin"));
        }

    }

    /**
     * 过滤标准单据分录实体
     * 
     * @param model
     *            数据模型
     * @param key
     *            字段名称key
     * @param entryName
     *            分录名称
     * @param propertyType
     *            属性类型
     * @param baseDataCol
     *            基础资料列
     * @param excludeCol
     *            排除字段
     */
    private void filterStandardBillEntry(IDataModel model, String key, String entryName,
        DynamicObjectType propertyType, String baseDataCol, String excludeCol) {
        boolean needClearAll;
        // For a standard bill an entry not in the allowed list for the picked column (material or
        // related) has all its fields removed; entries in the list still go through isNeedDelete
        // field by field.
        if ("matfieldname".equals(key)) {
            needClearAll = !RecPayConst.MAT_ENTRY_KEYS.contains(entryName);
        } else {
            needClearAll = !RecPayConst.PR_ENTRY_KEYS.contains(entryName);
        }

        DataEntityPropertyCollection properties = propertyType.getProperties();
        Iterator<IDataEntityProperty> iterator = properties.iterator();
        while (iterator.hasNext()) {
            IDataEntityProperty pro = iterator.next();
            // 需要删除
            if (needClearAll || isNeedDelete(model, key, pro, baseDataCol, excludeCol)) {
                iterator.remove();
            }
        }
    }

    /**
     * 过滤非标准单据分录实体
     * 
     * @param model
     *            数据模型
     * @param key
     *            字段名称key
     * @param propertyType
     *            属性类型
     * @param baseDataCol
     *            基础资料列
     * @param excludeCol
     *            排除字段
     */
    private void filterNonStandardBillEntry(IDataModel model, String key, DynamicObjectType propertyType,
        String baseDataCol, String excludeCol) {
        DataEntityPropertyCollection properties = propertyType.getProperties();
        Iterator<IDataEntityProperty> iterator = properties.iterator();
        while (iterator.hasNext()) {
            IDataEntityProperty pro = iterator.next();
            // 子分录属性
            if (pro instanceof SubEntryProp) {
                SubEntryProp subEntryProp = (SubEntryProp)pro;
                DynamicObjectType subPropertyType = subEntryProp.getDynamicCollectionItemPropertyType();
                if (subPropertyType != null) {
                    DataEntityPropertyCollection subProperties = subPropertyType.getProperties();
                    Iterator<IDataEntityProperty> subIterator = subProperties.iterator();
                    while (subIterator.hasNext()) {
                        IDataEntityProperty subPro = subIterator.next();
                        // 需要删除
                        if (isNeedDelete(model, key, subPro, baseDataCol, excludeCol)) {
                            subIterator.remove();
                        }
                    }
                }

                continue;
            }

            // 需要删除
            if (isNeedDelete(model, key, pro, baseDataCol, excludeCol)) {
                iterator.remove();
            }

        }
    }

    /**
     * 判断是否需要删除
     * 
     * @param model
     *            数据模型
     * @param key
     *            字段名称key
     * @param pro
     *            数据实体属性
     * @param baseDataCol
     *            基础资料列
     * @param excludeCol
     *            排除列
     * @return true：是 false：否
     */
    private boolean isNeedDelete(IDataModel model, String key, IDataEntityProperty pro, String baseDataCol,
        String excludeCol) {
        // Only base data fields can survive: item class fields and every other non-base-data
        // property return true here and are removed.
        if (pro instanceof ItemClassProp) {
            return true;
        }

        // 基础资料属性
        if (pro instanceof BasedataProp) {
            if (!isBaseDataMatch(model, key, (BasedataProp)pro, baseDataCol)) {
                return true;
            }

            // The field already held in excludeCol is removed, e.g. if prfieldkey resolves to the
            // same full column as this property, that property is hidden from the material picker.
            int selIndex = model.getEntryCurrentRowIndex("colmap");
            String fieldCol = (String)model.getValue(excludeCol, selIndex);
            MainEntityType mainEntityType = ColMapUtil.getMainEntityType(model, this.getView(), selIndex);
            // A blank excludeCol or an unresolved bill type keeps the property.
            return fieldCol != null && mainEntityType != null
                && fieldCol.equals(ColMapUtil.getFullCol(mainEntityType, pro.getName()));
        }

        return true;
    }

    /**
     * 判断是否匹配基础资料
     * 
     * @param model
     *            数据模型
     * @param key
     *            字段名称key
     * @param pro
     *            基础资料属性
     * @param baseDataCol
     *            基础资料列
     * @return true：是 false：否
     */
    private boolean isBaseDataMatch(IDataModel model, String key, BasedataProp pro, String baseDataCol) {
        // The property's base entity id is compared against the material field's entity or the
        // related base data.
        String proEntityId = pro.getBaseEntityId();
        // 选择关联字段时，要和已选择的物料字段的基础资料一致
        if ("prfieldname".equals(key)) {
            // 获取物料字段的基础资料实体标识
            String matBaseEntityId = getMatFieldBaseEntityId(model);
            if (matBaseEntityId != null) {
                return matBaseEntityId.equals(proEntityId);
            }
        }

        // 关联基础资料有
        if (baseDataCol != null) {
            // The material family counts as one group: related base data "bd_material" accepts a
            // field whose base entity is "bd_materialsalinfo", while any entity outside the family
            // must equal the field's base entity exactly.
            if (MATERIAL_FAMILY.contains(baseDataCol)) {
                return MATERIAL_FAMILY.contains(proEntityId);
            } else {
                return baseDataCol.equals(proEntityId);
            }
        } else {
            // 未设置关联基础资料时，全部视为匹配
            return true;
        }
    }

    /**
     * 获取物料字段的基础资料实体标识
     * 
     * @param model
     *            数据模型
     * @return 物料字段的基础资料实体标识
     */
    private String getMatFieldBaseEntityId(IDataModel model) {
        int currentRowIndex = model.getEntryCurrentRowIndex("colmap");
        String matFieldKey = (String)model.getValue("matfieldkey", currentRowIndex);
        if (StringUtils.isBlank(matFieldKey)) {
            return null;
        }

        // 获取物料字段的基础资料实体标识
        MainEntityType billEntityType = ColMapUtil.getMainEntityType(model, this.getView(), currentRowIndex);
        if (billEntityType == null) {
            return null;
        }

        // A dotted key keeps only its last segment, e.g. "entry.material" gives "material", which
        // is then looked up on the bill type.
        String simpleName = matFieldKey;
        // 取字段路径的最后一段作为属性名
        String[] parts = matFieldKey.split("\\.");
        if (parts.length > 1) {
            simpleName = parts[parts.length - 1];
        }

        IDataEntityProperty matProp = billEntityType.findProperty(simpleName);
        // A property that is missing or not base data yields null, and isBaseDataMatch then falls
        // back to the joinbasedata rule.
        if (matProp instanceof BasedataProp) {
            return ((BasedataProp)matProp).getBaseEntityId();
        }
        return null;
    }

    /**
     * 显示字段选择界面
     * 
     * @param billNode
     *            树节点
     * @param fieldCtrlKey
     *            字段控件标识
     * @param caption
     *            界面标题
     */
    private void showSelectFieldForm(TreeNode billNode, String fieldCtrlKey, String caption) {
        if (billNode.getChildren() == null || billNode.getChildren().isEmpty()) {
            // A tree with no selectable children is shown with its root disabled.
            billNode.setDisabled(true);
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bd_selectfield");
        // 传递树节点数据
        String nodesJson = SerializationUtils.toJsonString(billNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        // The action id equals the clicked control key, which closedCallBack uses to choose the
        // key/name pair to fill.
        showParameter.setCloseCallBack(new CloseCallBack(this, fieldCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotEmpty(caption)) {
            showParameter.setCaption(caption);
        }
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // A picker closed without a selection returns null and changes nothing.
        if (returnData == null) {
            return;
        }
        String actionId = event.getActionId();
        switch (actionId) {
            case "matfieldname":
                callBack4SrcCol((String)returnData, "matfieldkey", "matfieldname");
                break;
            case "prfieldname":
                callBack4SrcCol((String)returnData, "prfieldkey", "prfieldname");
                break;
            default:
                break;
        }

    }

    /**
     * 处理选择字段返回的数据
     * 
     * @param returnCol
     *            选择字段返回的数据
     * @param fieldKey
     *            字段key
     * @param fieldName
     *            字段名称
     */
    private void callBack4SrcCol(String returnCol, String fieldKey, String fieldName) {
        // A blank selection is ignored.
        if (StringUtils.isBlank(returnCol)) {
            return;
        }

        IDataModel model = this.getModel();
        // The row is read again at close time, so the result goes to whichever colmap row is
        // current then.
        int row = model.getEntryCurrentRowIndex("colmap");
        MainEntityType appBillMainType = ColMapUtil.getMainEntityType(model, this.getView(), row);
        if (appBillMainType == null) {
            return;
        }
        // 全路径名称
        model.setValue(fieldKey, ColMapUtil.getFullCol(appBillMainType, returnCol), row);
        model.setValue(fieldName, ColMapUtil.getColFullName(appBillMainType, returnCol), row);
    }

}
