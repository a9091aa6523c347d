// Stand-in of the kd.bos platform: the host's view of a list form. Its list control is billlistap,
// listing the form's entity; it keeps the selection and the use org that a person picks.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    public ListView(JsonNode meta, FormShowParameter parameter) {
        super(meta, parameter);
    }

    @Override
    protected Control createControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList(key, this, Meta.entityOf(parameter.getFormId()), texts(meta.path("controls").path(key).path("fields")));
        }
        return super.createControl(key);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((BillList) getControl("billlistap")).getSelectedRows();
    }

    /**
     * Has an empty body in this stub, so nothing is reloaded; in the platform a list view's
     * refresh reloads the rows the list shows.
     */
    public void refresh() {
    }

    // ---- the person's actions ----

    public void select(Object... pks) {
        ListSelectedRowCollection rows = getSelectedRows();
        rows.clear();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
    }

    public void pickUseOrg(long orgId) {
        pageCache.put("useOrg", String.valueOf(orgId));
    }

    public void search(Map<String, List<Map<String, List<Object>>>> filterValues) {
        request();
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, filterValues);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerSearchClick(args);
            }
        }
    }

    @Override
    public List<DynamicObject> listData() {
        request();
        List<QFilter> shown = parameter instanceof ListShowParameter
                ? ((ListShowParameter) parameter).getListFilterParameter().getQFilters() : Collections.emptyList();
        return load(this, getControl("billlistap"), plugins, shown);
    }

    /** setFilter listeners (and list plug-ins), then the data provider that listeners hand in. */
    static List<DynamicObject> load(FormView view, BillList list, List<AbstractFormPlugin> plugins, List<QFilter> shown) {
        SetFilterEvent e = new SetFilterEvent(list);
        for (Object l : new ArrayList<>(list.getListeners())) {
            if (l instanceof SetFilterListener) {
                ((SetFilterListener) l).setFilter(e);
            }
        }
        if (view instanceof ListView) {
            for (AbstractFormPlugin p : plugins) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).setFilter(e);
                }
            }
        }
        List<QFilter> filters = new ArrayList<>(shown);
        filters.addAll(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(list);
        for (Object l : new ArrayList<>(list.getListeners())) {
            if (l instanceof CreateListDataProviderListener) {
                ((CreateListDataProviderListener) l).createListDataProvider(args);
            }
        }
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        StringBuilder fields = new StringBuilder("id");
        list.getListFields().forEach(f -> fields.append(',').append(f.getKey()));
        String orderBy = e.getOrderBy() != null ? e.getOrderBy() : list.getOrderBy();
        view.listOrderBy = orderBy;
        provider.setQuery(list.getEntityId(), fields.toString(), filters, orderBy);
        return provider.getData(0, -1);
    }
}
