/*
 * Supports the form for a material's manufacturing information. It narrows the F7 pick lists of
 * related fields, keeps dependent fields in step when a value changes, fills defaults on new
 * records and opens a filtered production-version list after the "queryversion" operation.
 * registerListener must subscribe each control before beforeF7Select can receive its events, and
 * beforeF7Select then routes by field key to helpers that append QFilters to the list parameter.
 * propertyChanged clears or enables dependent fields, and afterCreateNewData/afterBindData start
 * with the location fields disabled. The two org-relation builders feed the inwarorg pick list and
 * its default value.
 */
package kd.bd.sbd.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MasterBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The class is its own BeforeF7SelectListener, so one beforeF7Select handles every control
 * registered below, and each field is told apart only by its property name.
 */
public class MaterialMftInfoPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     *注册控件
     **/
    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first. Each key fetched afterwards must name a control of the
        // matching type on the form, because the returned control is cast and used directly.
        super.registerListener(e);

        // 注册物料
        MasterBasedataEdit materialEdit = getView().getControl("masterid");
        materialEdit.addBeforeF7SelectListener(this);

        // 注册单位
        UnitEdit mftunitEdit = getView().getControl("mftunit");
        mftunitEdit.addBeforeF7SelectListener(this);

        //调出仓库
        BasedataEdit outwarehouseEdit = getView().getControl("outwarehouse");
        outwarehouseEdit.addBeforeF7SelectListener(this);

        //仓库
        BasedataEdit warehouseEdit = getView().getControl("warehouse");
        warehouseEdit.addBeforeF7SelectListener(this);

        //供货组织
        BasedataEdit supplyorgEdit = getView().getControl("supplyorgunitid");
        supplyorgEdit.addBeforeF7SelectListener(this);

        //入库组织
        BasedataEdit inwarorg = getView().getControl("inwarorg");
        inwarorg.addBeforeF7SelectListener(this);

        //入库仓库
        BasedataEdit inwarehouse = getView().getControl("inwarehouse");
        inwarehouse.addBeforeF7SelectListener(this);

        //货位
        BasedataEdit location = getView().getControl("location");
        location.addBeforeF7SelectListener(this);

//        *最小批量单位
        UnitEdit minBatchUnit = getView().getControl("minbatchunit");
        minBatchUnit.addBeforeF7SelectListener(this);

        // 入库货位
        BasedataEdit inwarelocation = getView().getControl("inwarelocation");
        inwarelocation.addBeforeF7SelectListener(this);

        // 调出货位
        BasedataEdit outwarelocation = getView().getControl("outwarelocation");
        outwarelocation.addBeforeF7SelectListener(this);

        // BOM 版本规则
        BasedataEdit bomversionrule = getView().getControl("bomversionrule");
        bomversionrule.addBeforeF7SelectListener(this);

        // 委外收货部门
        BasedataEdit dept = getView().getControl("departmentorgid");
        dept.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Only the "queryversion" operation is handled here; every other operation key passes
        // through with no effect.
        String key = e.getOperateKey();
        if ("queryversion".equals(key)) {
            // 业务组织 权限过滤验证
            RequestContext requestContext = RequestContext.get();
            // The current user id is parsed from the request context. Permitted orgs are then read
            // for pdm_manuversion in the app resolved from the number "pdm", using the given
            // permission item string.
            long userID = Long.parseLong(requestContext.getUserId());
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userID, BizAppServiceHelp.getAppIdByAppNumber("pdm"), "pdm_manuversion", "47150e89000000ac");
            // The check passes when the user holds permission on all orgs, or when the createorg
            // id is among the permitted orgs. createorg must be set, since it is cast and its
            // primary key is dereferenced.
            if (!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(((DynamicObject) this.getModel().getValue("createorg")).getPkValue().toString()))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("没有业务组织“%1$s”的“生产版本”查询权限。", "MaterialMftInfoPlugin_0",
                    "bd-sbd-formplugin", new Object[0]), ((DynamicObject) this.getModel().getValue("createorg")).get("name")));
                // Returning here stops the version list from opening when the permission check
                // fails.
                return;
            }

            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pdm_manuversion", false);
            // Filters are added to the list returned by getQFilters, which belongs to the show
            // parameter, so the list opens with them applied.
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("createorg.id", "=", ((DynamicObject) this.getModel().getValue("createorg")).getPkValue()));
            // The material filter uses the primary key of the record being edited, not the
            // masterid field. The list therefore shows versions for this record in the same
            // createorg, with status "C" and enable "1".
            filters.add(new QFilter("material.id", "=", this.getModel().getDataEntity().getPkValue()));
            filters.add(new QFilter("status", "=", "C"));
            filters.add(new QFilter("enable", "=", "1"));

            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The property name chooses the handler. Fields with no matching branch open their list
        // unchanged.
        String fieldKey = e.getProperty().getName();
        // The cast assumes that every registered field opens a list form.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // 物料
        if (StringUtils.equals("masterid", fieldKey)) {
            masteridF7Select(showParameter);
        } else if (StringUtils.equals("outwarehouse", fieldKey)) {
            // 调出仓库
            outWarehouseF7Select(e, showParameter);
        } else if (StringUtils.equals("warehouse", fieldKey)) {
            // 仓库
            warehouseF7Select(e, showParameter);
        } else if (StringUtils.equals("mftunit", fieldKey)) {
            // 生产单位
            mftunitF7Select(e, showParameter);
        }else if(StringUtils.equals("supplyorgunitid",fieldKey)){
            // 供货组织
            supplyorgunitidF7Select(e);
        }else if(StringUtils.equals("inwarorg", fieldKey)){
            // 入库组织
            DynamicObject createorg = (DynamicObject)this.getModel().getValue("createorg");
            // With no createorg, or an empty org list from getInwareOrgFilter, the inwarorg picker
            // opens unfiltered.
            if (createorg != null){
                List<Long> inwareOrgFilter = getInwareOrgFilter((Long)createorg.getPkValue());
                if (!inwareOrgFilter.isEmpty()){
                    // This fetches the same show parameter from the event again, so the filter
                    // lands on the list the user will see.
                    showParameter=(ListShowParameter) e.getFormShowParameter();
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", inwareOrgFilter));
                }
            }
        }else if (StringUtils.equals("inwarehouse",fieldKey)){
            DynamicObject org = (DynamicObject) this.getModel().getValue("inwarorg");
            // inwarehouse depends on inwarorg. Without it the selection is cancelled and a tip is
            // shown, so the user never sees an unfiltered warehouse list.
            if (org == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先录入入库组织。","MaterialMftInfoPlugin_4",
                        "bd-sbd-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }

            // The org key is turned into a long through its string form, and the returned
            // warehouse ids become an "in" filter on the list.
            Long[] warehouseids = MaterialMftInfoWarehouseHelper.getAllWarehouseIDs(Long.parseLong(org.getPkValue().toString()));

            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", warehouseids);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }else if (StringUtils.equals("location", fieldKey)){
            DynamicObject warehouse = (DynamicObject)this.getModel().getValue("warehouse");
            // Each location picker uses the warehouse currently held in its matching warehouse
            // field. When that warehouse is empty, no location filter is added.
            if (warehouse != null)
                setLocationFilter(warehouse.getLong("id"), e);
        }else if (StringUtils.equals("inwarelocation", fieldKey)){
//           入库货位
            DynamicObject warehouse = (DynamicObject) this.getModel().getValue("inwarehouse");
            if (warehouse != null) setLocationFilter(warehouse.getLong("id"), e);
        }else if (StringUtils.equals("outwarelocation", fieldKey)){
//         调出货位
            DynamicObject warehouse = (DynamicObject)this.getModel().getValue("outwarehouse");
            if (warehouse != null) setLocationFilter(warehouse.getLong("id"), e);
        }else if(StringUtils.equals("bomversionrule",fieldKey)){
//            默认BOM版本规则
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            // "%A%" matches any multype value that contains A anywhere, such as "A" or "AB".
            QFilter qfilter=new QFilter("multype","like","%A%");
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        } else if (StringUtils.equals("minbatchunit", fieldKey)) {
//            最小批量单位
            minbatchunitF7Select(e,showParameter);
        }else if(StringUtils.equals("departmentorgid", fieldKey)){
            //            委外收货部门
            departmentorgidF7Select(e);
        }
    }

    /**
     * 委外收货部门
     * @param e
     */
    private void departmentorgidF7Select(BeforeF7SelectEvent e) {
        DynamicObject createorg = (DynamicObject)this.getModel().getValue("createorg");
        // Without a createorg the org id stays 0L, and getProductDeptIds is still queried with
        // that value.
        Long orgId=0L;
        if (createorg != null){
            orgId= (Long) createorg.getPkValue();
        }
        Set<Long> idSet = MaterialMftInfoPlugin.getProductDeptIds(orgId);
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        // An empty id set adds no filter. getProductDeptIds returns {0L} rather than an empty set
        // when duty rows exist but none match, which limits the list to id 0.
        if(!idSet.isEmpty()){
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",idSet));
        }
        // The custom parameter isIncludeAllSub is set to true and multi-select is turned off, so
        // only one department can be picked.
        listShowParameter.setCustomParam("isIncludeAllSub",Boolean.TRUE);
        listShowParameter.setMultiSelect(false);
    }

    private void minbatchunitF7Select(BeforeF7SelectEvent e, ListShowParameter showParameter) {
        // Both material and production unit must be filled before units can be listed. Each
        // missing value cancels the selection with its own tip.
        if (checkFieldValueNull("masterid")) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MaterialMftInfoPlugin_2",
                    "bd-sbd-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        if (checkFieldValueNull("mftunit")) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择生产基本信息的“计量单位”。", "MaterialMftInfoPlugin_6",
                    "bd-sbd-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        Long mid =((DynamicObject)this.getModel().getValue("masterid")).getLong("id");
        Long buid=((DynamicObject)this.getModel().getValue("mftunit")).getLong("id");
        // Allowed units come from the material together with the production unit chosen on this
        // form. mftunitF7Select, by contrast, uses the material's own base unit.
        List<Long> fixconunitlist=BaseDataServiceHelper.getAssistMUListResult(mid,buid,"1",Boolean.TRUE);
        QFilter fixconFilter = new QFilter("id", "in",fixconunitlist);
        showParameter.getListFilterParameter().getQFilters().add(fixconFilter);
    }

    private void supplyorgunitidF7Select(BeforeF7SelectEvent e){
        if (this.getModel().getValue("createorg") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“生产信息创建组织”。", "MaterialMftInfoPlugin_3",
                    "bd-sbd-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        DynamicObject obj=(DynamicObject)this.getModel().getValue("createorg");
        // Related org ids are read with the relation codes "04" and "05", starting from createorg.
        List<Long> idList=OrgUnitServiceHelper.getAllToOrg("04","05",(Long)obj.getPkValue());
        // No filter is added when the relation gives nothing, or gives only createorg itself, so
        // the supply org list then opens in full.
        if(idList.isEmpty()||(idList.size()==1&&idList.contains(obj.getPkValue()))){
            return;
        }
        // When createorg is itself an inventory org, it is added to the choices. Example: relation
        // [A,B] and createorg C with fisinventory set gives the filter [A,B,C].
        if(obj.getBoolean("fisinventory")){
            idList.add((Long)obj.getPkValue());
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in",idList));
    }
    private void mftunitF7Select(BeforeF7SelectEvent e, ListShowParameter showParameter) {
        if (checkFieldValueNull("masterid")) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MaterialMftInfoPlugin_2",
                    "bd-sbd-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        DynamicObject matDO = (DynamicObject) this.getModel().getValue("masterid");
        // The material's baseunit is dereferenced directly, so the selected material must carry a
        // base unit.
        DynamicObject baseunitDO = matDO.getDynamicObject("baseunit");

        Long mid =matDO.getLong("id");
        Long buid=baseunitDO.getLong("id");
        List<Long> fixconunitlist=BaseDataServiceHelper.getAssistMUListResult(mid,buid,"1",Boolean.TRUE);
        QFilter fixconFilter = new QFilter("id", "in",fixconunitlist);
        showParameter.getListFilterParameter().getQFilters().add(fixconFilter);
    }

    @SuppressWarnings("unchecked")
    private void warehouseF7Select(BeforeF7SelectEvent e, ListShowParameter showParameter) {
        if (checkFieldValueNull("supplyorgunitid")) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入供货组织。", "MaterialMftInfoPlugin_5",
                    "bd-sbd-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        DynamicObject supplyorgunitid = (DynamicObject) this.getModel().getValue("supplyorgunitid");

        // Warehouse ids come from im_warehousesetup rows for the supply org that have startstatus
        // "B" and enable "1". The picker is limited to those ids.
        QFilter orgFilter = new QFilter("org.id", "=", supplyorgunitid.getPkValue());
        QFilter startstatusFilter = new QFilter("startstatus", "=", "B");
        QFilter enableFilter = new QFilter("enable", "=", "1");

        DynamicObjectCollection col =
                QueryServiceHelper.query("im_warehousesetup", "warehouse.id", new QFilter[] {orgFilter, startstatusFilter, enableFilter});
        List<Object> obj = new ArrayList<>(col.size());
        for (int i = 0; i < col.size(); i++) {
            obj.add(col.get(i).get("warehouse.id"));
        }

        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", obj));
    }

    @SuppressWarnings("unchecked")
    private void outWarehouseF7Select(BeforeF7SelectEvent e, ListShowParameter showParameter) {
        // This mirrors warehouseF7Select but is keyed on the outstorageunit model field rather
        // than the supply org.
        if (checkFieldValueNull("outstorageunit")) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择调出库存组织。", "MaterialMftInfoPlugin_1",
                    "bd-sbd-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        DynamicObject outstorageunit = (DynamicObject) this.getModel().getValue("outstorageunit");

        QFilter orgFilter = new QFilter("org.id", "=", outstorageunit.getPkValue());
        QFilter startstatusFilter = new QFilter("startstatus", "=", "B");
        QFilter enableFilter = new QFilter("enable", "=", "1");

        DynamicObjectCollection col =
                QueryServiceHelper.query("im_warehousesetup", "warehouse.id", new QFilter[] {orgFilter, startstatusFilter, enableFilter});
        List<Object> obj = new ArrayList<>(col.size());
        for (int i = 0; i < col.size(); i++) {
            obj.add(col.get(i).get("warehouse.id"));
        }

        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", obj));
    }

    /**
     *@Description:  自定义物料过滤
     *@param showParameter
     *@return: void
     */
    private void masteridF7Select(ListShowParameter showParameter) {
        // 物料启用生产或计划属性
        QFilter enableproductFilter = new QFilter("enableproduct", "=", Boolean.TRUE);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter auditFilter = new QFilter("status", "=", "C");
        // Materials whose configproperties equals "3" are excluded, together with those that are
        // not enabled, not in status "C" or not production-enabled.
        QFilter configFilter = new QFilter("configproperties", "<>", "3");

        DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
        // The org filter for bd_material is built from createorg, or from 0L when createorg is
        // empty.
        QFilter orgIdFilter =
                BaseDataServiceHelper.getBaseDataFilter("bd_material", createOrg != null ? Long.parseLong(createOrg.getPkValue().toString()) : 0L);
        // 设置过滤
        showParameter.getListFilterParameter()
                .setQFilters(Arrays.asList(new QFilter[] {enableproductFilter, enableFilter, auditFilter, orgIdFilter, configFilter}));
    }

    /**
     * 获取当前组织下的部门列表
     *
     */
    private static Set<Long> getProductDeptIds(Long orgId) {
        // isExist records whether bos_org_dutyrelation returned any row at all. That choice
        // decides which of the two result rules applies below.
        boolean isExist = false;
        Set<Long> dutyRelids = new HashSet<>(4);
        // Every duty-relation row is read with an empty filter. The try-with-resources block
        // closes the DataSet even when iteration throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet("query_t_org_dutyrelation", "bos_org_dutyrelation", "id,org,orgduty", new QFilter[0], null)) {
            while (ds.hasNext()) {
                isExist = true;
                Row d = ds.next();
                Long orgduty = d.getLong("orgduty");
                // Only the org of rows whose orgduty equals 4 is kept.
                if (orgduty == 4L) {
                    dutyRelids.add(d.getLong("org"));
                }
            }
        }
        // Admin-org relations are fetched for the single given org id with the flag true.
        List<Long> org2Dept = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
        // Example: duty orgs {10,11} and org2Dept [11,12] give {11}. When org2Dept is empty, the
        // duty orgs are returned unintersected. An empty intersection becomes {0L}.
        if (isExist) {
            if (org2Dept != null && !org2Dept.isEmpty()) {
                // 取交集
                dutyRelids.retainAll(org2Dept);
            }
            // 没有数据 默认 设置ID 为0 ，查询 一个空的
            if (dutyRelids.isEmpty()) {
                dutyRelids.add(0L);
            }
            return dutyRelids;
        } else {
            // With no duty rows at all, the admin relation is used as it is, or an empty set when
            // it is null.
            return org2Dept == null ? Collections.emptySet() : new HashSet<>(org2Dept);
        }
    }

    /**
     * A field counts as empty when it is null, when it is a DynamicObject whose id is 0 or below,
     * or when it is a string that is empty or equals "none" in any case. Any other non-null value
     * counts as filled.
     */
    private boolean checkFieldValueNull(String fieldname) {
        Object value = this.getModel().getValue(fieldname);
        if (value != null) {
            // 显示特殊处理
            if (value instanceof DynamicObject) {
                DynamicObject doValue = (DynamicObject) value;
                return doValue.getLong("id")<=0;
            }
            if (value instanceof String) {
                String valuestr = (String) value;
                if (StringUtils.isEmpty(valuestr) || StringUtils.equalsIgnoreCase(valuestr, "none")) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();

        // Only the first entry of the change set is read, which gives the new value of the first
        // changed row.
        Object newObj = e.getChangeSet()[0].getNewValue();
        // The key is lowercased with the English locale, so matching ignores case and does not
        // depend on the default locale.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "masterid":
                change4material(newObj);
                break;
            case "warehouse":
                // A warehouse change resets and enables or disables its own location field, while
                // an org change clears its own warehouse field.
                change4Stock(newObj,"location");break;
            case "inwarehouse":
                change4Stock(newObj,"inwarelocation");break;
            case "outwarehouse":
                change4Stock(newObj,"outwarelocation");break;
            case "supplyorgunitid":
                change4StockOrg(newObj,"warehouse");break;
            case "inwarorg":
                change4StockOrg(newObj,"inwarehouse");break;
            case "outstorageunit":
                change4StockOrg(newObj,"outwarehouse");break;
            case "considerminbatch":
                change4minbatch(newObj);break;
            default:
                break;
        }
    }

    private void change4minbatch(Object newValue) {
        // Non-Boolean values are ignored. Otherwise the batch quantity and batch unit become
        // required or optional together.
        if(newValue instanceof Boolean){
            Boolean considerminbatch=(Boolean)newValue;
            if(considerminbatch){
                TextEdit edit=this.getView().getControl("minbatchnum");
                edit.setMustInput(true);
                UnitEdit editmin=this.getView().getControl("minbatchunit");
                editmin.setMustInput(true);
            }else{
                TextEdit edit=this.getView().getControl("minbatchnum");
                edit.setMustInput(false);
                UnitEdit editmin=this.getView().getControl("minbatchunit");
                editmin.setMustInput(false);
            }
        }
    }

    /**
     * 物料变更
     * @param newObj
     */
    private void change4material(Object newObj){
        // Clearing the material also clears both units, the name and the number, so no values from
        // the previous material are left behind.
        if(newObj==null){
            this.getModel().setValue("minbatchunit",null);
            this.getModel().setValue("mftunit",null);
            this.getModel().setValue("name",null);
            this.getModel().setValue("number",null);
        }else{
            DynamicObject mate=(DynamicObject)newObj;
            DynamicObject baseunit=mate.getDynamicObject("baseunit");
            // When the new material has no base unit, none of the four fields change, and they
            // keep the values of the earlier material.
            if(baseunit!=null){
                this.getModel().setValue("minbatchunit",baseunit.get("id"));
                this.getModel().setValue("mftunit",baseunit.get("id"));
                this.getModel().setValue("name",mate.get("name"));
                this.getModel().setValue("number",mate.get("number"));
            }
        }
    }
    /**
     * 仓库变更
     * @param newValue
     */
    private void change4Stock(Object newValue,String locationField){
        if(newValue!=null){
            // The warehouse is loaded by its Long primary key to read isopenlocation. The location
            // is always cleared first, and it is enabled only for warehouses that use locations.
            long warehouseId = (Long) ((DynamicObject) newValue).getPkValue();
            DynamicObject warehouse = BusinessDataServiceHelper.loadSingle(warehouseId, "bd_warehouse");
            boolean isopenlocation = warehouse.getBoolean("isopenlocation");
            this.getModel().setValue(locationField,null);
            if(isopenlocation){
                this.getView().setEnable(Boolean.TRUE,new String[]{locationField});
            }else{
                this.getView().setEnable(Boolean.FALSE,new String[]{locationField});
            }
        }else{
            // With no warehouse, the location is both cleared and disabled.
            this.getModel().setValue(locationField,null);
            this.getView().setEnable(Boolean.FALSE,new String[]{locationField});
        }
    }

    /**
     * 供货组织、入库组织、调出库存组织变更 -- 仓库清空
     * @param newValue
     * @param stockfield
     */
    private void change4StockOrg(Object newValue,String stockfield){
        // Clearing the warehouse makes the user choose again within the newly chosen org.
        this.getModel().setValue(stockfield,null);
    }

    /**
     * 入库组织的过滤
     * 生产/委外 使用工厂
     * @param mftOrg
     * @return
     */
    private List<Long> getInwareOrgFilter(Long mftOrg) {
        // Candidates gather in list order and may repeat. For example, an inventory org that is
        // also returned by a relation appears twice.
        List<Long> filterList = new ArrayList<>();
        //是否库存组织
        if (checkOrgIsInventory(mftOrg)) {
            filterList.add(mftOrg);
        }
        if (checkOrgIsAccount(mftOrg)) {
            //是核算成本组织 查看所有核算成本组织为该组织的库存组织
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        } else {
            List<Long> orgIds = new ArrayList<>(1);
            orgIds.add(mftOrg);
            Map<String, Object> param = new HashMap<>();
            param.put("isBizUnit", Boolean.FALSE);
            param.put("isSearchUpward", Boolean.TRUE);
            //不是 查看核算成本组织为虚拟兼管时的所对应的实体法人对应的核算成本组织
            Map<Long, Long> orgResult = (Map)DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "CommonHelperService", "getCompanyByOrgAndCorporation",
                    new Object[] {orgIds, param});
            // When the service has no entry for the org, 0L is used and getAllToOrg is called with
            // it.
            Long longFromOrg = orgResult.get(mftOrg) == null ? 0L : orgResult.get(mftOrg);
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", longFromOrg);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        }
        // Independently of the branch above, the first org found through relation codes "04" and
        // "10" adds its own "10"/"05" related orgs.
        List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
        if (!fromOrgs.isEmpty()) {
            Long fromOrg = fromOrgs.get(0);
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        }
        return filterList;
    }
    /**
     * 入库组织默认值
     * 生产/委外 使用工厂
     * 1.如果工厂本身是“库存组织”，则默认工厂 。 2.工厂的 管生产 关联的成本中心，相关库存组织
     * 4.工厂的仅参与生产，实体法人下有唯一成本中心，相关库存组织
     * 5.工厂参与生产且核算，根据核算成本组织反查库存组织
     * @param mftOrg
     * @return
     */
    private List<Long> getInwareOrgFilterDefault(Long mftOrg) {
        // This differs from getInwareOrgFilter because its cases are exclusive and the order
        // matters: setDefaultSupplyOrg uses only the first element.
        List<Long> filterList = new ArrayList<>();
        //是否库存组织
        if (checkOrgIsInventory(mftOrg)) {
            filterList.add(mftOrg);
        }
        if (checkOrgIsAccount(mftOrg)) {
            //是核算成本组织 查看所有核算成本组织为该组织的库存组织
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        } else {
            // For an org that is not an accounting org, the "04"/"10" relation is tried first, and
            // its first org is expanded.
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
            if (null != fromOrgs && !fromOrgs.isEmpty()) {
                Long fromOrg = fromOrgs.get(0);
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            } else {
                List<Long> orgIds = new ArrayList<>(1);
                orgIds.add(mftOrg);
                Map<String, Object> param = new HashMap<>();
                param.put("isBizUnit", Boolean.FALSE);
                param.put("isSearchUpward", Boolean.TRUE);
                //不是 查看核算成本组织为虚拟兼管时的所对应的实体法人对应的核算成本组织
                Map<Long, Long> orgResult = (Map)DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "CommonHelperService", "getCompanyByOrgAndCorporation",
                        new Object[] { orgIds, param });
                Long acctOrgByMftOrg = orgResult.get(mftOrg) == null ? 0L : orgResult.get(mftOrg);
                // A positive id from the service is expanded directly. A missing entry or 0 falls
                // through to the company lookup.
                if (acctOrgByMftOrg > 0) {
                    //存在 反查库存组织
                    List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", acctOrgByMftOrg);
                    if (!allToOrg.isEmpty()) {
                        filterList.addAll(allToOrg);
                    }
                } else {
                    // 获取实体法人
                    Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, Boolean.FALSE, Boolean.TRUE);

                    // A null or empty company map yields 0L. Otherwise its "id" entry is cast to
                    // Long and expanded.
                    Object fromOrg = null == map || map.isEmpty() ? 0L : map.get("id");
                    Long longFromOrg = (Long) fromOrg;
                    List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", longFromOrg);
                    if (!allToOrg.isEmpty()) {
                        filterList.addAll(allToOrg);
                    }
                }
            }
        }
        return filterList;
    }

    /**
     * Each call loads the bos_org record again, so getInwareOrgFilter loads the same org twice.
     */
    private boolean checkOrgIsAccount(Long orgid) {
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingle(orgid, "bos_org");
        return dyOrg.getBoolean("fisaccounting");
    }

    private boolean checkOrgIsInventory(Long orgid) {
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingle(orgid, "bos_org");
        return dyOrg.getBoolean("fisinventory");
    }




    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // New records start with all three location fields disabled. A location field is enabled
        // only later, when its warehouse changes to one that uses locations.
        lockLocation();
//        设置默认BOM版本规则
        getDefaultBOMRuleVer();
        // 设置默认供货组织
        setDefaultSupplyOrg();

    }

    @Override
    public void afterBindData(EventObject e) {
        // Locations are disabled again after binding, even for saved records whose warehouse uses
        // locations.
        lockLocation();
        if (getModel().getValue("masterid")!=null){
            DynamicObject masterid = (DynamicObject) getModel().getValue("masterid");
            // The masterid primary key is copied into "material". Resetting the changed flag
            // afterwards keeps this copy from marking the form as modified.
            getModel().setValue("material", (Long)masterid.getPkValue());
            this.getModel().setDataChanged(false);
        }
    }

    private void lockLocation(){
        this.getView().setEnable(Boolean.FALSE,new String[]{"location","inwarelocation","outwarelocation"});
    }

    private void setLocationFilter(Long orgid,BeforeF7SelectEvent e){
        // orgid holds the warehouse id that callers pass. The location of each entryentity row is
        // collected, and rows without a location are skipped.
        List<Object> locationList=new ArrayList<>();
        DynamicObject warehouse = BusinessDataServiceHelper.loadSingle(orgid, "bd_warehouse");
        DynamicObjectCollection col=warehouse.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : col) {
            DynamicObject location = dynamicObject.getDynamicObject("location");
            if (location != null) locationList.add(location.getPkValue());
        }

        // A warehouse with no locations listed adds no filter, so the picker shows all locations.
        if (!locationList.isEmpty()){
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in",locationList);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }
//    默认BOM版本规则
    private void getDefaultBOMRuleVer(){
        QFilter qFilter = new QFilter("isdefault", "=", Boolean.TRUE);
        qFilter.and(new QFilter("enable","=",Boolean.TRUE));
        // The rule must be both default and enabled, and only its id is loaded from the cache.
        // When no rule matches, the field stays empty.
        DynamicObject rule=BusinessDataServiceHelper.loadSingleFromCache("bd_bomversionrule_new","id",qFilter.toArray());
        if (rule!=null){
            this.getModel().setValue("bomversionrule",rule.getPkValue());
        }
    }

    // 设置默认供货组织
    private void setDefaultSupplyOrg() {
        DynamicObject createorg =(DynamicObject)this.getModel().getValue("createorg");
        if(createorg!=null){
            // An inventory createorg becomes both the supply org and the inbound org. Otherwise
            // only the inbound org is set, to the first default candidate, and the supply org
            // stays empty.
            boolean fisinventory=createorg.getBoolean("fisinventory");
            if(fisinventory){
                this.getModel().setValue("supplyorgunitid",createorg.getPkValue());
                this.getModel().setValue("inwarorg",createorg.getPkValue());
            }else{
                // Example: for a non-inventory factory whose "04"/"10" relation finds org P, the
                // first org related to P through "10"/"05" becomes the default inwarorg.
                List<Long> inwareOrgFilter = getInwareOrgFilterDefault((Long)createorg.getPkValue());
                if (!inwareOrgFilter.isEmpty()){
                    this.getModel().setValue("inwarorg",inwareOrgFilter.get(0));
                }
            }
        }
    }

}
