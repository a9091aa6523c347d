/*
 * Edits a receipt/payment dimension record whose entry grid "recpaydimentry" lists member
 * dimensions chosen through the "rpdimember" lookup. The lookup list is narrowed by the record's
 * own ispay/isrec flags and by the members already chosen on other rows. Turning either flag off
 * while rows exist asks for confirmation. The page cache carries the flag's previous value from
 * propertyChanged to confirmCallBack, where Yes deletes the rows whose member has that flag set
 * and No writes the old value back. Records loaded from the database are locked when they are
 * referenced elsewhere or marked as system records.
 */
package kd.bd.sbd.formplugin.recpaydim;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

/**
 *
 * 收付款维度 编辑插件
 *
 */
public class RecPayDimensionEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // getControl can return null when the form has no such field, so the listener is attached
        // only when the control exists.
        BasedataEdit rpDimember = this.getControl("rpdimember");
        if (rpDimember != null) {
            rpDimember.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the rpdimember lookup is routed; other properties fall through the empty default.
        String property = evt.getProperty().getName();
        switch (property) {
            case "rpdimember": // 收付款维度成员
                this.beforeRpDimemberF7Select(evt);
                break;
            default:
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // New, unsaved records skip the reference check below and stay editable.
        boolean isFromDB = dataEntity.getDataEntityState().getFromDatabase();

        // Both controls are re-enabled on every bind and disabled afterwards only if the checks
        // below hold, so the final state depends only on the current record.
        this.getView().setEnable(true, "flexpanelap");
        this.getView().setEnable(true, "bar_save");
        if (isFromDB) {
            Boolean isSys = (Boolean) model.getValue("issys");
            Object pkValue = model.getDataEntity().getPkValue();
            BasedataEntityType bdRecPayDimension = (BasedataEntityType) MetadataServiceHelper
                    .getDataEntityType("bd_recpaydimension");
            // Checks whether any other data refers to this record's primary key, using the
            // bd_recpaydimension metadata.
            boolean referenced = BaseDataRefrenceHelper.isRefrenced(bdRecPayDimension, pkValue);
            // 被引用或者是系统维度时，面板和保存按钮不可用
            if (referenced || isSys) {
                this.getView().setEnable(false, "flexpanelap");
                this.getView().setEnable(false, "bar_save");
            }
        }

    }

    /**
     * 收付款成员 F7事件
     */
    private void beforeRpDimemberF7Select(BeforeF7SelectEvent evt) {
        IDataModel model = this.getModel();
        // 是收/是付
        Boolean isPay = (Boolean) model.getValue("ispay");
        Boolean isRec = (Boolean) model.getValue("isrec");
        // Both flags true gives ispay = true OR isrec = true, and a single true flag gives just
        // that condition. Both false gives "1 != 1", which matches nothing, so the lookup shows an
        // empty list.
        QFilter dimFilter;
        if (!isPay && !isRec) {
            // ispay、isrec 均为false
            dimFilter = new QFilter("1", "!=", 1);
        } else {
            QFilter payFilter = null;
            QFilter recFilter = null;
            if (isPay) {
                payFilter = new QFilter("ispay", "=", true);
            }
            if (isRec) {
                recFilter = new QFilter("isrec", "=", true);
            }
            if (payFilter != null && recFilter != null) {
                dimFilter = payFilter.or(recFilter);
            } else {
                dimFilter = payFilter != null ? payFilter : recFilter;
            }
        }
        // 不包含分录已选的数据
        QFilter excludeFilter = buildExcludeFilter();
        // The exclusion is ANDed, so a member already used on another row cannot be picked twice,
        // whatever the flags allow.
        if (excludeFilter != null) {
            dimFilter = dimFilter.and(excludeFilter);
        }
        // Adding the filter to the event's custom filters restricts the rows the lookup offers.
        evt.getCustomQFilters().add(dimFilter);
    }

    /**
     * 不包含分录已选的数据
     */
    private QFilter buildExcludeFilter() {
        // An absent or empty grid returns null, and the caller then adds no exclusion.
        DynamicObjectCollection dimensionEntry = this.getModel().getEntryEntity("recpaydimentry");
        if (dimensionEntry == null || dimensionEntry.isEmpty()) {
            return null;
        }
        Set<Long> billIds = new HashSet<>(dimensionEntry.size());
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("recpaydimentry");
        for (int i = 0; i < dimensionEntry.size(); i++) {
            // The row being edited is skipped so its own current member stays selectable. Example:
            // if rows 0, 1 and 2 hold ids 10, 20 and no member, and row 1 is current, the result
            // is id not in {10}.
            if (entryCurrentRowIndex != i) {
                DynamicObject entry = dimensionEntry.get(i);
                DynamicObject rpDim = entry.getDynamicObject("rpdimember");
                if (rpDim != null) {
                    billIds.add(rpDim.getLong("id"));
                }
            }
        }
        // The set can be empty, for example when only the current row holds a member.
        return new QFilter("id", "not in", billIds);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read.
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        switch (propName) {
            case "ispay": // 是付
            case "isrec": // 是收
                this.changeIsPayOrIsRec(propName, newValue, oldValue);
                break;
            default:
        }
    }

    /**
     * 是收/是付 变化
     */
    private void changeIsPayOrIsRec(String propName, Object newValue, Object oldValue) {
        // Switching a flag on never removes rows, so only a change to false or null goes on to the
        // confirmation.
        if (newValue != null && (boolean) newValue) {
            return;
        }
        DynamicObjectCollection dimensionEntry = this.getModel().getEntryEntity("recpaydimentry");
        // With no entry rows there is nothing to clear, so the flag changes without asking.
        if (dimensionEntry != null && !dimensionEntry.isEmpty()) {
            // 是否收/是否付修改为false时，弹框提示“更改“收付款计划适用”将清空对应的维度成员数据，确认更改？”
            // 记录下原来是否收/是否付的数据
            this.getPageCache().put(propName, oldValue == null ? "" : ((Boolean) oldValue).toString());
            // The property name doubles as the callback id, which confirmCallBack switches on.
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(propName, this);
            this.getView().showConfirm(ResManager.loadKDString(
                    "更改“收付款计划适用”将清空对应的维度成员数据，确认更改？",
                    "BASEDATA-C-063082", "bd-sbd-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBack);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        IDataModel model = this.getModel();
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case "ispay": // 是付
            case "isrec": // 是收
                handleDimEntity(event, model, callBackId);
                break;
            default:
        }
    }

    private void handleDimEntity(MessageBoxClosedEvent event, IDataModel model, String callBackId) {
        if ("Yes".equals(event.getResultValue())) {
            // 把对应是收/是付的维度成员从单据体删除
            this.clearRecOrPayDimEntry(model, callBackId);
        } else {
            // 取消操作，恢复 是收/是付 之前的值
            String oldValue = this.getPageCache().get(callBackId);
            // The restore is wrapped in beginInit/endInit so it is not handled as a user change
            // and does not reopen the confirmation; updateView then refreshes the control.
            model.beginInit();
            // An empty cached string means the flag was null before, so null is written back;
            // otherwise the cached "true" or "false" is written.
            if ("".equals(oldValue)) {
                model.setValue(callBackId, null);
            } else {
                model.setValue(callBackId, oldValue);
            }
            model.endInit();
            this.getView().updateView(callBackId);
        }
    }

    private void clearRecOrPayDimEntry(IDataModel model, String callBackId) {
        DynamicObjectCollection dimensionEntry = model.getEntryEntity("recpaydimentry");
        List<Integer> delList = new ArrayList<>(dimensionEntry.size());
        // Collects the index of each row whose member has the same flag set as the one turned off;
        // rows without a member stay. Example: turning ispay off with rows holding a pay-only
        // member, a receive-only member and no member deletes only row 0.
        for (int i = 0; i < dimensionEntry.size(); i++) {
            DynamicObject entry = dimensionEntry.get(i);
            DynamicObject dimember = entry.getDynamicObject("rpdimember");
            if (dimember == null) {
                continue;
            }
            boolean isRecOrPay = dimember.getBoolean(callBackId);
            if (isRecOrPay) {
                delList.add(i);
            }
        }
        if (!delList.isEmpty()) {
            // Indexes are gathered first and deleted in one call, so no deletion can shift indexes
            // that are still to be visited.
            int[] delIndexs = delList.stream().mapToInt(Integer::intValue).toArray();
            model.deleteEntryRows("recpaydimentry", delIndexs);
        }
    }
}
