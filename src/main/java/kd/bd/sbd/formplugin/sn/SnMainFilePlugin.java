/*
 * Backs a base-data form whose embedded list billlistap shows the bd_snmovetrack records linked to
 * the current record through bd_snmovetrack_rel. It also handles dimension pickers, text clean-up
 * and imports. After data loads, getQFilter finds the linked track ids, and that filter is applied
 * to the list and serialized into the page cache under lastQFilter. registerListener reads the
 * cache back through resetBillListQFilter, so the list keeps its filter across requests and is
 * empty before the first load. Imports are checked in batches by initImportData, which tags bad
 * rows, and beforeImportData then cancels the tagged rows one by one.
 */
package kd.bd.sbd.formplugin.sn;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.sbd.utils.StringUtils;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SnMainFilePlugin extends AbstractBasePlugIn implements IDataModelListener, BeforeF7SelectListener, HyperLinkClickListener {

    private static final String EX_TYPE_NOT_INVORG = "error_notinvorg";//库存组织对应导入原错误字段
    private static final Integer DB_HANDLE_MAX_SIZE = 250;//单次解析处理的数据条数

    private static final String INV_ORG="invorg";
    private static final String ISINVENTORY="fisinventory";
    private static final String BILL_STATUS = "billstatus";
    private static final String SNDIMITEM = "sndimitem";
    private static final String CURINVORG = "curinvorg";
    private static final String CURWAREHOUS= "curwarehous";
    private static final String CURLOCATION="curlocation";
    /**
     * Track-table columns treated as standard. Any list column outside this list that exists on
     * bd_snmovetrack_rel is filled from the relation table by handlerExtColsValue. getSelectors
     * joins these names with commas.
     */
    private static List<String> COLS= Arrays.asList("fbizhappendate","fbllentityid","fbiztypeid","fbillno","fsrcsupplierid",
            "fdescustomerid","fbizdeptid","fkeeporgid","fdeptid","fwarehouseid","flocationid","fbillstatus","fauditdate",
            "fsrcinvorgid","fsrcwarehouseid","fsrclocationid","finlotnum","foutlotnum");
    /**
     * Separates track id and column key in the composite map keys built by handlerExtColsValue.
     */
    private static final String CONNECTOR = "_";
    /**
     * Registers the filter and data-provider hooks on billlistap. Nothing is registered when the
     * form has no such list.
     */
    @Override
    public void initialize() {
        //全局过滤条件
        this.addExecutionListDataProvider();
    }

    /**
     * Returns the keys of list columns that are not in COLS but are fields of bd_snmovetrack_rel.
     * The custom data provider calls this on every page fetch, so the result follows the current
     * list layout. An empty result makes the provider return the page unchanged.
     */
    private List<String> getMoveEntryExtCols(){
        BillList list = this.getView().getControl("billlistap");
        List<ListField> listFields = list.getListFields();
        Map<String, IDataEntityProperty> snMoveTrackRelCols = EntityMetadataCache.getDataEntityType("bd_snmovetrack_rel").getAllFields();
        List<String> extCols=new ArrayList<>();
        for(ListField listField : listFields){
            String col = listField.getKey();
            if(!COLS.contains(col) && snMoveTrackRelCols.containsKey(col)){
                extCols.add(listField.getKey());
            }
        }
        return extCols;
    }
    /**
     * Hooks F7 filtering on sndimitem, item clicks on the advanced-condition toolbar when it
     * exists, and hyperlink clicks on the list. resetBillListQFilter runs here so the cached
     * filter is back on the list before the list queries in this request.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //序列号 - 二维
        BasedataEdit snDimEdit = this.getView().getControl(SNDIMITEM);
        snDimEdit.addBeforeF7SelectListener(this);
        // 表格维度过滤 sndimentity
        BasedataEdit snDimEntityEdit = this.getControl("sndimitem");
        snDimEntityEdit.addBeforeF7SelectListener(this);

        //添加过滤界面按钮监听事件
        Toolbar toolbar = this.getView().getControl("advcontoolbarap");
        if (toolbar != null){
            toolbar.addItemClickListener(this);
        }

        this.resetBillListQFilter();
        BillList billList = this.getControl("billlistap");
        if (billList != null){
            billList.addHyperClickListener(this);
        }
    }

    /**
     * Restores the filter saved by putLastFilterCache. With no cache entry, or the empty string
     * stored for a null filter, it sets a constant comparison that no row satisfies and clears the
     * list. No track rows show until afterLoadData computes the real filter.
     */
    private void resetBillListQFilter(){
        String lastQFilterStr = this.getPageCache().get("lastQFilter");
        BillList billList = this.getControl("billlistap");
        if (lastQFilterStr != null && !lastQFilterStr.isEmpty()){
            QFilter lastQFilter = QFilter.fromSerializedString(lastQFilterStr);
            billList.getFilterParameter().setQFilters(Collections.singletonList(lastQFilter));
        }else{
            QFilter qFilter = new QFilter("-1", "=", 1);
            billList.getFilterParameter().setQFilters(Collections.singletonList(qFilter));
            billList.clearData();
        }
    }

    /**
     * Reacts only to a click on billno in the list. The clicked row's key is a bd_snmovetrack id,
     * whose billtype and billid name the form and record to open. Nothing opens when the track row
     * is missing, billtype is empty or billid is zero.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldKey = evt.getFieldName();
        Control control = (Control)evt.getSource();
        if(control instanceof BillList && "billno".equals(fieldKey)) {

            ListSelectedRow currentRow = ((BillList) control).getCurrentSelectedRowInfo();
            if(currentRow == null){
                return;
            }
            Object pkValue = currentRow.getPrimaryKeyValue();
            String formEntityNumber = null;
            Long billId = null;
            DynamicObject trackData = QueryServiceHelper.queryOne("bd_snmovetrack", "billid,billtype", new QFilter[]{new QFilter("id", "=", pkValue)});
            if (trackData != null) {
                formEntityNumber = trackData.getString("billtype");
                billId = trackData.getLong("billid");
            }
            if(formEntityNumber != null && !formEntityNumber.isEmpty() && billId != null && billId != 0){
                this.showBillForm(evt,formEntityNumber,billId);
            }
        }
    }

    /**
     * Opens the bill in VIEW status in a new main tab, through the view of the control that was
     * clicked.
     */
    private void showBillForm(HyperLinkClickEvent evt,String formEntityNumber,Long id){
        Control control = (Control)evt.getSource();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formEntityNumber);
        showParameter.setPkId(id);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        control.getView().showForm(showParameter);
    }


    /**
     * Only sndimitem pickers are narrowed, through filterBillType; F7 opens on other fields are
     * left as they are.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();

        if ("sndimitem".equals(fieldKey)) {
            this.filterBillType(this.getModel(),beforeF7SelectEvent);
        }
    }

    /**
     * 共用过滤 过滤界面维度只能选择除序列号以外的维度「表格维度也是一样」
     * @param beforeF7SelectEvent
     */
    private void filterBillType(IDataModel model,BeforeF7SelectEvent beforeF7SelectEvent) {
        // Without a dimension numbered SNUMBER, the method returns early and the picker is not
        // filtered.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bd_sndimension","id", new QFilter[]{new QFilter("number","=","SNUMBER")});
        if (dynamicObject == null)
            return;
        // Collects the item ids already chosen in sndimentity. Scanning starts at the first row
        // and stops at the first row with no item, so ids in rows after an empty row are not
        // collected.
        DynamicObjectCollection entryList = model.getEntryEntity("sndimentity");
        List<Long> ids = new ArrayList<>(entryList.size());
        for (int i = 0; i < entryList.size(); i++) {
            DynamicObject bill = (DynamicObject) entryList.get(i).get("sndimitem");
            if (bill == null) {
                break;
            }
            long id = bill.getLong("id");
            ids.add(id);
        }
        //序列号
        Long id = (Long) dynamicObject.get("id");
        // The final filter excludes SNUMBER and every collected id. For example, with SNUMBER id 5
        // and chosen ids 7 and 9, the picker offers every dimension except 5, 7 and 9.
        QFilter filter = new QFilter("id", "!=", id);
        QFilter chosenFilter = new QFilter("id", "not in", ids.toArray());
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(filter.and(chosenFilter));
    }

    /**
     * 绑定数据后控制高级条件面板和移动跟踪分录的显示
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 查看是否移动跟踪表头和表体的关联有关联本表头的库存单据
        long id = this.getModel().getDataEntity().getLong("id");
        // Only existence matters here, so just id is loaded. The advanced-condition panel needs at
        // least one dimension other than SNUMBER, and moveentry2 needs at least one relation row
        // that points at this record's id.
        DynamicObject[] trackRels = BusinessDataServiceHelper.load("bd_snmovetrack_rel","id", new QFilter[]{new QFilter("snmainfileid","=",id)});
        DynamicObject[] snDim = BusinessDataServiceHelper.load("bd_sndimension","id", new QFilter[]{new QFilter("number","!=","SNUMBER")});

        if(snDim != null && snDim.length != 0){
            this.getView().setVisible(Boolean.TRUE, "advconap");
        }else{
            this.getView().setVisible(Boolean.FALSE, "advconap");
        }

        if(trackRels != null && trackRels.length != 0){
            this.getView().setVisible(Boolean.TRUE, "moveentry2");
        }else{
            this.getView().setVisible(Boolean.FALSE, "moveentry2");
        }
    }


    /**
     * 初始化导入数据的回调
     * @param e
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        List<Map<String, Object>> importDataMaps = e.getSourceDataList();
        int startIndex = 0;
        int importDataCount = importDataMaps.size();//导入的数据量
        // Splits the rows into full batches of DB_HANDLE_MAX_SIZE plus one partial batch, with
        // exclusive end indexes so each row is checked once. For example, 620 rows give 0–250 and
        // 250–500 in the loop, then the remainder of 120 gives 500–620.
        int dBHandleCount = importDataCount / DB_HANDLE_MAX_SIZE;//批量数据解析的组数
        int remainder = importDataCount % DB_HANDLE_MAX_SIZE;//不够批量处理的数量
        if (dBHandleCount >= 1) {
            for (int i = 1; i <= dBHandleCount; i++) {
                int endIndex = DB_HANDLE_MAX_SIZE * i;//下一组的上界
                checkImportSNMainFile(importDataMaps, startIndex, endIndex);
                startIndex = endIndex;//继续处理下一组
            }
        }
        if (remainder > 0) {
            int endIndex = remainder + startIndex;//下一组的上界
            checkImportSNMainFile(importDataMaps, startIndex, endIndex);
        }
    }

    /**
     * 导入数据的过程中进行批量校验
     * @param importDataMaps
     * @param startIndex
     * @param endIndex
     */
    private void checkImportSNMainFile(List<Map<String, Object>> importDataMaps, int startIndex, int endIndex) {
        //业务查询条件
        QFilter orgFilter = null;
        //各原错误字段对应属性结构筛选条件
        List<String> orgSelectors = new ArrayList<>(20);
        //各原错误字段对应数据集合
        Map<String, List<Map<String, Object>>> orgToImptData = new HashMap<>();
        // 待分条导入数据循环判断
        for (int k = startIndex; k < endIndex; k++) {
            Map<String, Object> importDataMap = importDataMaps.get(k);

            // 物料
            String snnumber = (String) importDataMap.get("number");

            // A row without material throws instead of being tagged. This stops the checks for all
            // remaining rows and batches.
            Map<String, Object> materialMap = (Map<String, Object>) importDataMap.get("material");
            if (materialMap == null){
                throw new KDBizException(String.format(ResManager.loadKDString("序列号“%1$s”对应的物料编码不能为空。",
                        "SnMainFilePlugin_1", "bd-sbd-formplugin",new Object[0]),snnumber));
            }

            //库存组织
            Map<String, Object> orgMap = (Map<String, Object>) importDataMap.get("invorg");
            // Groups rows by organization number so one query per batch covers every organization.
            // A number repeated across rows is added to orgSelectors again, which only repeats it
            // in the in-list.
            if (orgMap != null && !orgMap.isEmpty()) {
                String orgKey = (String) orgMap.get("number");
                if (!orgToImptData.containsKey(orgKey)) {
                    orgToImptData.put(orgKey, new ArrayList<>());
                }
                orgToImptData.get(orgKey).add(importDataMap);
                orgSelectors.add(orgKey);
            }
        }
        //组织
        if (orgSelectors.size() > 0) {
            orgFilter = new QFilter("number", "in", orgSelectors);
            // Loads the organizations by number and writes the EX_TYPE_NOT_INVORG message into
            // every import row whose organization has fisinventory false. An organization number
            // with no matching bos_org record tags nothing.
            DynamicObject[] bosOrgs = BusinessDataServiceHelper.load("bos_org", "number,fisinventory", orgFilter.toArray());
            for (DynamicObject bosOrg : bosOrgs) {
                String number = bosOrg.getString("number");//组织编码
                boolean isinventory = bosOrg.getBoolean("fisinventory");//是库存组织true
                if (!isinventory) {
                    List<Map<String, Object>> imptOrgs = orgToImptData.get(number);
                    for (Map<String, Object> orgMap : imptOrgs) {
                        orgMap.put(EX_TYPE_NOT_INVORG, ResManager.loadKDString("库存组织所在列不能导入非库存组织属性的业务单元。", "CheckExMsgNotInvOrg", "bd-sbd-formplugin", new Object[0]));
                    }
                }
            }
        }
    }



    //引入导入数据标记
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> importDataMap = e.getSourceData();
        // Rows tagged by checkImportSNMainFile are cancelled with the stored message as their
        // text. Every other row is marked as imported and given defaults.
        Object errorNotInvOrg = importDataMap.get(EX_TYPE_NOT_INVORG);//非业务单元错误提示
        if (errorNotInvOrg != null) {
            e.setCancel(true);
            e.setCancelMessage(errorNotInvOrg + "");
        }else{
            this.initSNMainFileData(importDataMap);
        }

    }

    /**
     * Sets isimport on the row and fills snstatus with "A" when StringUtils.isEmpty reports it
     * empty. A status supplied in the file is kept.
     */
    private void initSNMainFileData(Map<String, Object> importDataMap) {
        importDataMap.put("isimport", Boolean.TRUE);
        //序列号状态
        String snStatus = (String) importDataMap.get("snstatus");
        if(StringUtils.isEmpty(snStatus)){
            String snStatusPendingInInv = "A";
            importDataMap.put("snstatus", snStatusPendingInInv);
        }
    }


    /**
     * load完数据监听器
     */
    @Override
    public void afterLoadData(EventObject e)
    {
        super.afterLoadData(e);
        // Rebuilds the list filter from the loaded record. The changed flag is then cleared so the
        // load itself does not count as an unsaved edit.
        this.querySNMoveCondition();
        getModel().setDataChanged(false);
    }

    /**
     * Makes the getQFilter result the list's only filter and saves it, so resetBillListQFilter can
     * restore it in later requests.
     */
    private void querySNMoveCondition() {
        BillList billList = this.getView().getControl("billlistap");
        //临时过滤添加
        QFilter qFilter = this.getQFilter();
        billList.getFilterParameter().setQFilters(Collections.singletonList(qFilter));
        this.putLastFilterCache(qFilter);
    }

    /**
     * A null filter is stored as the empty string. resetBillListQFilter treats that like a missing
     * cache entry and applies the filter that matches no rows.
     */
    private void putLastFilterCache(QFilter filter){
        if (filter != null){
            this.getPageCache().put("lastQFilter",filter.toSerializedString());
        }else{
            this.getPageCache().put("lastQFilter","");
        }
    }

    /**
     * Reads, through SQL on the sys route, the track id of every relation row whose main-file id
     * equals the current record's id. It returns an id-in filter over those ids, used as the
     * list's filter.
     */
    private QFilter getQFilter(){
        //序列号 - 二维 - 条件
        Object snmainfileId = this.getModel().getValue("id");
        String queryTrackIdSql = "select t1.ftrackid trackid from t_bd_snmovetrack t\n" +
                "left join t_bd_snmovetrack_rel t1 on t1.ftrackid = t.fid\n" +
                "where t1.fsnmainfileid = " + snmainfileId;
        List<Long> trackids = DB.query(new DBRoute("sys"), queryTrackIdSql, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                List<Long> result = new ArrayList<>(rs.getFetchSize());
                while (rs.next()) {
                    result.add(rs.getLong("trackid"));
                }
                return result;
            }
        });
        return new QFilter("id", "in", trackids);
    }

    /**
     * 新增数据监听器回调  afterCreateNewData中进行赋值
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // A new record opened from another page takes its inventory organization from createOrg in
        // that parent page's cache. The cached text has to parse as a long id.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView != null) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            String createOrg = pageCache.get("createOrg");
            if (createOrg != null &&!StringUtils.isEmpty(createOrg)) {
                this.getModel().setValue(INV_ORG, Long.valueOf(createOrg));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // The first change's row and new value serve the material, number, lotnumber and
        // sndimnumber cases. The sndimitem case walks the whole change set instead.
        int index = valueSet[0].getRowIndex();
        Object newValue = valueSet[0].getNewValue();
        switch (propName) {
            // 维度项变化时清空对应行的维度值
            case SNDIMITEM:
                // Each row whose dimension item changed loses its sndimnumber, so a value has to
                // be entered again for the new item.
                for(int i=0;i<valueSet.length;i++){
                    int rowIndex = valueSet[i].getRowIndex();
                    this.getModel().setValue("sndimnumber",null,rowIndex);

                }
                break;
            case "material": //物料
                // Enables auxpty only when the chosen material has isuseauxpty set. Clearing the
                // material leaves auxpty in whatever state it had.
                if (newValue != null){
                    DynamicObject material = (DynamicObject)newValue;
                    Boolean isuseauxpty = material.getBoolean("isuseauxpty");
                    this.getView().setEnable(isuseauxpty,new String[]{"auxpty"});
                }
                break;
            case "number":
            case "lotnumber":
                // Header fields number and lotnumber are cleaned on the data entity, with index
                // unused. sndimnumber is cleaned on the changed sndimentity row.
                this.relSpace(null,propName,0);
                break;
            case "sndimnumber":
                this.relSpace("sndimentity",propName,index);
                break;
            default:
                break;
        }
    }

    private String getSelectors(){
        // Comma-joins COLS in order, as in "fbizhappendate,fbllentityid,…", with no leading or
        // trailing comma.
        StringBuilder sb = new StringBuilder();
        for (String col : COLS){
            if (sb.length() > 0){
                sb.append(',');
            }
            sb.append(col);
        }
        return sb.toString();
    }

    private Map<String,String> getBillStatusENToCN(){
        // Maps the status codes A to D onto localized labels for saved, submitted, audited and
        // deleted. A new map is built on each call.
        Map<String, String> billStatusENToCN = new HashMap<>();
        billStatusENToCN.put("A", ResManager.loadKDString( "暂存", "SNBillStatusTempoaryCN", "bd-sbd-formplugin", new Object[0]));
        billStatusENToCN.put("B", ResManager.loadKDString( "已提交", "SNBillStatusSubmitCN", "bd-sbd-formplugin", new Object[0]));
        billStatusENToCN.put("C", ResManager.loadKDString( "已审核", "SNBillStatusAuditCN", "bd-sbd-formplugin", new Object[0]));
        billStatusENToCN.put("D", ResManager.loadKDString( "已删除", "SNBillStatusDeleteCN", "bd-sbd-formplugin", new Object[0]));
        return billStatusENToCN;
    }

    /**
     * 字段映射转换
     * @return
     */
    private Map<String,String> getSNMoveTrackToSelectors(){
        // Maps each of the 18 track-table column names in COLS to a list field key, for example
        // fbillno to ebillno and fkeeporgid to bizorg.
        Map<String,String> sNMoveTrackToSels = new HashMap<>(16);
        sNMoveTrackToSels.put("fbizhappendate","biztime");
        sNMoveTrackToSels.put("fbllentityid","ebillentity");
        sNMoveTrackToSels.put("fbiztypeid","biztype");
        sNMoveTrackToSels.put("fbillno","ebillno");
        sNMoveTrackToSels.put("fsrcsupplierid","supplier");
        sNMoveTrackToSels.put("fdescustomerid","customer");
        sNMoveTrackToSels.put("fbizdeptid","bizdept");
        sNMoveTrackToSels.put("fsrcinvorgid","issueinvenorg");
        sNMoveTrackToSels.put("fsrcwarehouseid","esrcwarehouse");
        sNMoveTrackToSels.put("fsrclocationid","esrclocation");
        sNMoveTrackToSels.put("finlotnum","inlotnum");
        sNMoveTrackToSels.put("foutlotnum","outlotnum");

        sNMoveTrackToSels.put("fkeeporgid","bizorg");
        sNMoveTrackToSels.put("fdeptid","warehousedept");
        sNMoveTrackToSels.put("fwarehouseid","bizwarehouse");
        sNMoveTrackToSels.put("flocationid","bizlocation");
        sNMoveTrackToSels.put("fauditdate","auditdate");
        sNMoveTrackToSels.put("fbillstatus","billstatus");
        return sNMoveTrackToSels;
    }

    private void relSpace(String entrykey,String currentkey,int index){
        IDataModel model = this.getModel();
        DynamicObject dynamicObject;
        if(entrykey != null){
            dynamicObject = model.getEntryRowEntity(entrykey, index);
        }else{
            dynamicObject = model.getDataEntity();
        }

        String currentValue = dynamicObject.getString(currentkey);
        if(currentValue != null){
            currentValue = currentValue.replaceAll("　"," ").trim();
            // The cleaned value is written between beginInit and endInit, so the model takes it as
            // an initialization write rather than as a user edit.
            model.beginInit();
            if(entrykey != null){
                model.setValue(currentkey,currentValue,index);
            }else{
                model.setValue(currentkey,currentValue);
            }
            model.endInit();
        }
    }

    /**
     * 添加扩展的过滤执行
     */
    private void addExecutionListDataProvider(){
        BillList list = this.getView().getControl("billlistap");
        if(list == null){
            return;
        }
        // Copies the list's own filter parameter, set by resetBillListQFilter or
        // querySNMoveCondition, into each filter set the list builds. This keeps the list's data
        // queries limited to the linked track rows.
        list.addSetFilterListener(new SetFilterListener() {
            public void setFilter(SetFilterEvent evt) {
                evt.getQFilters().addAll(list.getFilterParameter().getQFilters());
            }
        });
        list.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            public void createListDataProvider(BeforeCreateListDataProviderArgs e) {
                // Each page the list fetches goes through this provider. The standard page is
                // loaded first, and extension columns are then filled in place. Empty pages, and
                // lists without extension columns, are returned as loaded.
                e.setListDataProvider(new ListDataProvider() {
                    @Override
                    public DynamicObjectCollection getData(int start, int limit) {
                        DynamicObjectCollection cols = super.getData(start, limit);
                        if(cols == null || cols.isEmpty()){
                            return cols;
                        }
                        List<String> extMoveCols = getMoveEntryExtCols();
                        if(extMoveCols.isEmpty()){
                            return cols;
                        }
                        handlerExtColsValue(cols,extMoveCols);
                        return cols;
                    }
                });
            }
        });
    }


    /**
     * 为列表行填充移动跟踪关联表中的扩展列值
     * @param cols
     * @param extMoveCols
     */
    private void handlerExtColsValue(DynamicObjectCollection cols,List<String> extMoveCols){
        // List row ids are track ids. One query loads, for this record only, the trackid and every
        // extension column from bd_snmovetrack_rel, restricted to the tracks on the current page.
        List<Object> trackIds = cols.stream().map(i -> i.get("id")).collect(Collectors.toList());
        Long mainFileId = (Long)getModel().getValue("id");
        StringBuilder selectCols = new StringBuilder();
        selectCols.append("trackid");
        for(String extMoveCol : extMoveCols){
            selectCols.append(",").append(extMoveCol);
        }
        DynamicObjectCollection moveTrackInfo = QueryServiceHelper.query("bd_snmovetrack_rel",
                selectCols.toString(), new QFilter[]{new QFilter("snmainfileid", "=", mainFileId)
                        .and("trackid", "in", trackIds)});

        //<trackid- colname,value>
        Map<String,Object> extColValues = new HashMap<>();
        if(moveTrackInfo != null && !moveTrackInfo.isEmpty()){
            for(DynamicObject info : moveTrackInfo){
                for(String col : extMoveCols){
                    // Keys join the track id and the column; for example, track 1001 with column x
                    // gives "1001_x". If several relation rows share a track id, the last one read
                    // wins.
                    extColValues.put(info.get("trackid") + CONNECTOR + col,info.get(col));
                }
            }
        }
        if(!extColValues.isEmpty()){
            // Every row gets every extension column set, and a row with no relation data receives
            // null. When the query found nothing at all, rows keep the values they were loaded
            // with.
            for(DynamicObject col : cols){
                for(String extMoveCol:extMoveCols){
                    col.set(extMoveCol,extColValues.get(col.get("id") + CONNECTOR + extMoveCol));
                }
            }
        }
    }


}
