// Stand-in of the kd.bos platform: a list control showing the records of an entity.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListDataProviderListener;

public class BillList extends Control {
    private final String entityId;
    private final List<ListField> listFields = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private ListSelectedRow currentSelectedRow;
    private String orderBy;

    public BillList(String key, IFormView view, String entityId, List<String> fields) {
        super(key, view);
        this.entityId = entityId;
        fields.forEach(f -> listFields.add(new ListField(f)));
    }

    public String getEntityId() {
        return entityId;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRow;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow row) {
        this.currentSelectedRow = row;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        listeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        listeners.add(listener);
    }

    /** The list reads its rows on demand, so there is nothing held to clear. */
    public void clearData() {
    }

    /**
     * Does nothing in this stub, unlike the platform's list, which reloads and redraws its rows on
     * refresh.
     */
    public void refresh() {
    }
}
