/*
 * Drives the lot master form, which shows a lot's movement history from bd_lotmovetrack in two
 * ways. A list control "billlistap" is filtered to the current lot, and an entry grid
 * "entryentity" is filled on load by copying track columns into "e"-prefixed fields.
 * afterCreateNewData and afterLoadData install the list filter, and the plugin's own setFilter
 * adds the same lot condition from the model's id. Clicking a bill number in either control
 * resolves the source bill's entity and id and opens it read-only in a new tab.
 */
package kd.bd.sbd.formplugin.lot;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class LotMainFilePlugin extends AbstractBasePlugIn implements SetFilterListener, HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(LotMainFilePlugin.class);

    /**
     * Each name is both a bd_lotmovetrack column and, with an "e" prefix, an entry field on this
     * form, so the two lists must stay aligned.
     */
    private static String[] COLS = new String[]{"movedirect", "billentity", "billno", "billdate", "dseq", "qty", "unit", "srcsupplier",
            "srcbizorg", "srcdept", "srcwarehouse", "srclocation", "descustomer", "desbizorg", "desdept", "deswarehouse",
            "deslocation", "srclot", "createtime"};

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // A new lot has no saved id yet, so the list is filtered to lot = 0.
        final Object pkId = 0;
        final QFilter filter = new QFilter("lot", "=", pkId);
        setLotTrackListQueryFilter(filter);
    }


    @Override
    public void registerListener(final EventObject e) {
        // Both controls are optional on the layout; this plugin registers as filter and hyperlink
        // listener on the list and as hyperlink listener on the grid.
        final BillList control = this.getControl("billlistap");
        if (control != null) {
            control.addSetFilterListener(this);
            control.addHyperClickListener(this);
        }
        final EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }


        super.registerListener(e);
    }

    @Override
    public void hyperLinkClick(final HyperLinkClickEvent evt) {
        final IDataModel model = getModel();
        final String fieldKey = evt.getFieldName();
        final int rowIndex = evt.getRowIndex();
        // Only the bill number columns open a bill: "billno" in the list and "ebillno" in the
        // grid.
        if ("billno".equals(fieldKey) || "ebillno".equals(fieldKey)) {

            final Control control = (Control) evt.getSource();
            String formEntityNumber = null;
            Long billId = null;
            // For the list, the selected row's key is a bd_lotmovetrack id, and that track row
            // supplies the source entity and bill id.
            if (control instanceof BillList) {
                final ListSelectedRow currentRow = ((BillList) control).getCurrentSelectedRowInfo();

                if (currentRow == null) {
                    return;
                }

                final Object pkValue = currentRow.getPrimaryKeyValue();
                DynamicObject trackData = QueryServiceHelper.queryOne(
                        "bd_lotmovetrack", "billid,billentity",
                        new QFilter[]{new QFilter("id", "=", pkValue)}
                );

                if (trackData != null) {
                    formEntityNumber = trackData.getString("billentity");
                    billId = trackData.getLong("billid");
                }
            } else if (control instanceof EntryGrid) {
                // For the grid, the row stores the entity number and bill number, so the bill id
                // is looked up in that entity by billno.
                formEntityNumber = (String) model.getValue("ebillentity_id", rowIndex);
                String billno = (String) model.getValue("ebillno", rowIndex);
                if (formEntityNumber != null && StringUtils.isNotEmpty(billno)) {
                    final DynamicObject billData = QueryServiceHelper.queryOne(formEntityNumber, "id",
                            new QFilter[]{new QFilter("billno", "=", billno)});
                    if (billData != null)
                        billId = billData.getLong("id");
                }
            }

            // The bill opens only when both an entity and a non-zero id were found. A missing
            // track or bill, or a zero id, leaves the click without effect.
            if (formEntityNumber != null && !formEntityNumber.isEmpty() && billId != null && billId != 0) {
                showBillForm(evt, formEntityNumber, billId);
            }
        }
    }

    /**
     * Opens the bill in view status in a new main tab, through the view of the clicked control.
     */
    private static void showBillForm(final HyperLinkClickEvent evt, final String formEntityNumber, final Long id) {

        final Control control = (Control) evt.getSource();
        final BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formEntityNumber);

        showParameter.setPkId(id);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        control.getView().showForm(showParameter);
    }


    @Override
    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);
        DynamicObjectCollection dataEntities;
        final Object pkId = getModel().getValue("id");
        final QFilter filters = new QFilter("lot", "=", pkId);

        final Map<String, String> entryVisibleMap = new HashMap<String, String>(2);
        final MainEntityType mainType = (MainEntityType) getModel().getDataEntityType();
        // The form's runtime metadata is read to get the entry grid's configured visibility.
        final FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);
        for (final ControlAp<?> item : formMeta.getItems()) {
            if (item.getKey().equals("entryentity")) {
                entryVisibleMap.put(item.getKey(), item.getVisible());
                break;
            }
        }

        // The grid is filled only when the entryentity control's metadata carries a non-empty
        // visibility setting.
        if (StringUtils.isNotEmpty(entryVisibleMap.get("entryentity"))) {
            dataEntities = QueryServiceHelper.query(
                    "bd_lotmovetrack", getSelectors(),
                    new QFilter[]{filters}, "id desc"
            );
            if (dataEntities != null && !dataEntities.isEmpty()) {
                // Clearing first means the new rows are indexed 0 to n-1, so each row index also
                // indexes dataEntities.
                getModel().deleteEntryData("entryentity");
                final int[] rowIndexes = getModel().batchCreateNewEntryRow("entryentity", dataEntities.size());
                for (final int index : rowIndexes) {
                    final DynamicObject row = dataEntities.get(index);
                    for (final String col : COLS) {
                        // Each track column goes into its prefixed field, for example "billno"
                        // into "ebillno", which is the key hyperLinkClick checks.
                        getModel().setValue("e" + col, row.get(col), index);
                    }
                }

            }
        }

        // The list gets the same lot filter and shows the newest tracks first, matching the grid's
        // "id desc" order.
        setLotTrackListQueryFilter(filters);
        final BillList control = this.getControl("billlistap");
        control.setOrderBy("id desc");
        // Resetting the change flag keeps the copied history from marking the lot as modified.
        getModel().setDataChanged(false);
    }

    /**
     * Joins COLS with commas and appends id, for example
     * "movedirect,billentity,...,createtime,id".
     */
    private String getSelectors() {
        final StringBuilder sb = new StringBuilder();
        for (final String col : COLS) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(col);
        }
        sb.append(",id");
        return sb.toString();
    }


    /**
     * Registers an additional anonymous listener that adds the given filter captured at call time
     * on every list query.
     */
    private void setLotTrackListQueryFilter(final QFilter filter) {
        final BillList billList = this.getControl("billlistap");
        billList.addSetFilterListener(new SetFilterListener() {
            public void setFilter(final SetFilterEvent setFilterEvent) {
                setFilterEvent.addCustomQFilter(filter);
            }
        });
    }

    @Override
    public void setFilter(final SetFilterEvent evt) {
        // Reads the lot id from the model at query time, so the list always follows the currently
        // loaded record.
        final Long pkId = (Long) getModel().getValue("id");
        final QFilter filters = new QFilter("lot", "=", pkId);
        evt.addCustomQFilter(filters);
    }
}
