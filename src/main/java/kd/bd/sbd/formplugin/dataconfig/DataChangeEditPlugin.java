/*
 * Applies per-field display rules from the enabled, audited msplan_dataconfig record bound to the
 * current form layout. afterBindData and successful save, submit, unsubmit, audit and unaudit
 * operations call loadDataConfig with a bill status. loadDataConfig picks one record, optionally
 * after asking a dispatched service whether it applies. It then walks that record's entry rows and
 * sets each named field's required flag, visibility and editability for that status.
 * getLayoutSolution supplies the layout id that filters the records, and save and submit also
 * receive it as the operation variable "layoutsolution".
 */
package kd.bd.sbd.formplugin.dataconfig;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;

public class DataChangeEditPlugin extends AbstractBillPlugIn {
    /**
     * Columns loaded for each config record: classpath, appid, servicename and methodname drive
     * the applicability check, and the entryentity columns carry the per-field rules.
     */
    private static final String[] SELECT_FIELDS = new String[] {"id","param","entryentity.mustinput","classpath","appid","servicename","methodname",
            "entryentity.enabled","entryentity.editenabled","entryentity.submitenabled","entryentity.auditenabled",
            "entryentity.vinit", "entryentity.vnew", "entryentity.vedit", "entryentity.vview", "entryentity.vsubmit", "entryentity.vaudit",
            "entryentity.fieldkey", "entryentity.defaultfuncparam","entryentity.sysmustinput"};


    private static final String DATA_ENTITY = "msplan_dataconfig";
    private static final String ENTRY_ENTITY = "entryentity";

    private static final String KEY_MUSTINPUT = "mustinput";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_EDITENABLED = "editenabled";
    private static final String KEY_SUBMITENABLED = "submitenabled";
    private static final String KEY_AUDITENABLED = "auditenabled";
    private static final String KEY_VNEW = "vnew";
    private static final String KEY_VEDIT = "vedit";
    private static final String KEY_VVIEW = "vview";
    private static final String KEY_VSUBMIT = "vsubmit";
    private static final String KEY_VAUDIT = "vaudit";


    private static final String KEY_FIELDKEY = "fieldkey";

    private static final String SAVE = "save";
    private static final String SUBMIT = "submit";
    private static final String UNSUBMIT = "unsubmit";
    private static final String AUDIT = "audit";
    private static final String UNAUDIT = "unaudit";


    @Override
    public void afterBindData(EventObject e) {
        // The status in the show parameter (new, edit, view and so on) selects which visibility
        // and enable columns apply on first display.
        BillOperationStatus billOperationStatus = (BillOperationStatus) ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        loadDataConfig(billOperationStatus);

    }

    /**
     * Candidate records must have status "C", enable "1" and the current form's layout solution
     * id.
     */
    private void loadDataConfig(BillOperationStatus billOperationStatus) {
        //加载参数数据逻辑控制
        QFilter qfStatus = new QFilter("status", "=", "C");
        QFilter qfEnable = new QFilter("enable", "=", "1");
        QFilter qfLayoutSolution = new QFilter("layoutsolution", "=", getLayoutSolution());
        QFilter[] qfArr = new QFilter[3];
        qfArr[0] = qfStatus;
        qfArr[1] = qfEnable;
        qfArr[2] = qfLayoutSolution;

        // The cheap existence check skips the full load and the service calls when no record
        // matches.
        if(!QueryServiceHelper.exists(DATA_ENTITY, qfArr)){
            //如果没有匹配的数据，直接退出
            return;
        }
        //多个生效时，取修改时间较晚的一个
        DynamicObject[] dyArr = BusinessDataServiceHelper.load(DATA_ENTITY, StringUtils.join(SELECT_FIELDS, ","), qfArr,"modifytime asc");

        DynamicObject obj = null;
        // Records come sorted by modifytime ascending and each passing record overwrites obj, so
        // the last one, the most recently modified, wins. For example, if records modified at
        // 10:00 and 11:00 both pass, the 11:00 one is used.
        for(DynamicObject dy:dyArr){
            boolean flag = true;
            if(!dy.getString("classpath").isEmpty()) {
                // A non-empty classpath makes the record conditional: the dispatched method's
                // result is cast to Boolean, and only true keeps the record as a candidate. An
                // empty classpath always passes.
                flag = (Boolean) DispatchServiceHelper.invokeService(dy.getString("classpath"), dy.getString("appid"),dy.getString("servicename"), dy.getString("methodname"));
            }
            if(flag) {
                obj = dy;
            }
        }

        if(obj == null){
            return;
        }

        // The properties are resolved once from the entry type and reused for every row.
        DynamicProperty mustInputKey = obj.getDynamicObjectCollection(ENTRY_ENTITY).getDynamicObjectType().getProperty(KEY_MUSTINPUT);
        DynamicProperty nameKey = obj.getDynamicObjectCollection(ENTRY_ENTITY).getDynamicObjectType().getProperty(KEY_FIELDKEY);
        for(DynamicObject entry:obj.getDynamicObjectCollection(ENTRY_ENTITY)){
            String keyName = entry.getString(nameKey);

            // Only a true mustinput sets the flag. A false value does not clear a flag that was
            // set earlier.
            if(entry.getBoolean(mustInputKey)){
                this.setMustInput(keyName);
            }
            setVisibleAndEnable(entry, keyName, billOperationStatus);
        }
    }

    /**
     * Each status reads its own pair of columns, for example EDIT reads vedit for visibility and
     * editenabled for editability.
     */
    private void setVisibleAndEnable(DynamicObject entry, String keyName, BillOperationStatus billOperationStatus) {
        switch (billOperationStatus){
            case ADDNEW:

                setVisible(entry, keyName, KEY_VNEW);
                setEnable(entry, keyName, KEY_ENABLED);

                break;
            case EDIT:

                setVisible(entry, keyName, KEY_VEDIT);
                setEnable(entry, keyName, KEY_EDITENABLED);

                break;
            // In view status only visibility is applied, so the field's editability stays as it
            // was.
            case VIEW:
                setVisible(entry, keyName, KEY_VVIEW);
                break;

            case SUBMIT:

                setVisible(entry, keyName, KEY_VSUBMIT);
                setEnable(entry, keyName, KEY_SUBMITENABLED);

                break;
            case AUDIT:

                setVisible(entry, keyName, KEY_VAUDIT);
                setEnable(entry, keyName, KEY_AUDITENABLED);

                break;
            // Other statuses leave the field untouched.
            default:
                break;
        }


    }

    /**
     * The column value is inverted: true disables the field and false enables it. For example,
     * editenabled = true in EDIT status locks the field.
     */
    private void setEnable(DynamicObject entry, String keyName, String colName) {
        if(entry.getBoolean(colName)){
            setEnable(keyName, false);
        }else{
            setEnable(keyName, true);
        }
    }

    /**
     * @Description 设置字段的可见性，false为不可见
     */
    private void setVisible(DynamicObject entry, String keyName, String colName) {

        // Unlike setEnable, the column maps directly: true shows the field.
        if(entry.getBoolean(colName)){
            setVisible(keyName, true);
        }else{
            setVisible(keyName, false);
        }

    }

    /**
     * Keys with no matching field control are ignored, so config rows for fields absent from this
     * layout do nothing.
     */
    private void setMustInput(String key){
        //设置必录提示
        FieldEdit cellEdit = getView().getControl(key);
        if(cellEdit!=null)
            cellEdit.setMustInput(true);
    }

    /**
     * @Description 设置字段的可见性，false为不可见
     */
    private void setVisible(String key, boolean isVisible){

        FieldEdit cellEdit = getView().getControl(key);
        if(cellEdit!=null){
            cellEdit.setVisible("",isVisible);
        }
    }

    /**
     * @Description 设置字段的可用性，false为不可用
     */
    private void setEnable(String key, boolean isEnable){
        //设置可用性
        FieldEdit cellEdit = getView().getControl(key);
        // The control lookup only guards against unknown keys; the change itself goes through the
        // view by key.
        if(cellEdit!=null){
            getView().setEnable(isEnable,key);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        FormOperate operate = (FormOperate) args.getSource();
        // Save and submit pass the current layout id to the server-side operation under the
        // variable "layoutsolution".
        switch(operate.getOperateKey()){
            case SAVE:
                operate.getOption().setVariableValue("layoutsolution", getLayoutSolution());
                break;
            case SUBMIT:
                operate.getOption().setVariableValue("layoutsolution", getLayoutSolution());
                break;
            default:
                break;
        }
    }


    /**
     * Resolves the id of the layout whose number equals the shown form id. It is used both to
     * select config records and as an operation variable.
     */
    private String getLayoutSolution(){
        //获取布局方案的自定义方法
        String formId = this.getView().getFormShowParameter().getFormId();
        String name = this.getModel().getDataEntityType().getName();
        // A form id registered in bos_formmeta with modeltype BaseFormModel is looked up as a base
        // data form, and anything else as a bill.
        List<Map<String, Object>> layouts = null;
        //判断是基础资料还是业务表单
        if(QueryServiceHelper.exists("bos_formmeta",new QFilter[]{new QFilter("number", "=", formId),new QFilter("modeltype", "=", "BaseFormModel")})){
            layouts = BillTypeServiceHelper.getBillLayoutByFormId(name,"BaseFormModel");
        }else{
            layouts = BillTypeServiceHelper.getBillLayoutByFormId(name);
        }
        // Layouts are matched by number against the form id, and only their ids are kept.
        List<Object> collect = layouts.stream().filter(obj -> formId.equals(obj.get("number"))).map(obj -> obj.get("id")).collect(Collectors.toList());

        // At least one layout must match, otherwise get(0) throws. If several match, the first is
        // used.
        return collect.get(0).toString();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        // Rules are reapplied only after a successful operation, using the status the bill is now
        // in. Save, unsubmit and unaudit return the bill to editable EDIT rules.
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            switch(operateKey){
                case SAVE:
                    loadDataConfig(BillOperationStatus.EDIT);
                    break;
                case SUBMIT:
                    loadDataConfig(BillOperationStatus.SUBMIT);
                    break;
                case UNSUBMIT:
                    loadDataConfig(BillOperationStatus.EDIT);
                    break;
                case AUDIT:
                    loadDataConfig(BillOperationStatus.AUDIT);
                    break;
                case UNAUDIT:
                    loadDataConfig(BillOperationStatus.EDIT);
                    break;
                default:
                    break;
            }

        }

    }

}
