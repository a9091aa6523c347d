// Stand-in of the kd.bos platform: the host's form view. It keeps what a person would see (enabled,
// visible and must-input per key and row, notifications, messages, confirms, shown forms, invoked
// operations) and takes the person's actions, calling the plug-ins' event methods as the platform does.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Collections;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MasterBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormView implements IFormView {
    protected final JsonNode meta;
    protected final FormShowParameter parameter;
    protected final DataModel model;
    protected final PageCache pageCache = new PageCache();
    protected List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> mustInput = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> confirms = new ArrayList<>();
    private final List<ConfirmCallBackListener> pendingConfirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> invokedOperations = new ArrayList<>();
    private ListShowParameter lastF7;
    private final Map<String, Map<String, String>> operationOptions = new LinkedHashMap<>();
    boolean cancelled;
    String cancelMessage;
    String listOrderBy;

    public FormView(JsonNode meta, FormShowParameter parameter) {
        this.meta = meta;
        this.parameter = parameter;
        this.model = new DataModel(this, Meta.type(parameter.getFormId()));
    }

    // ---- the platform side, as plug-ins see it ----

    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        if (key == null) {
            return null;
        }
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    /** The control a key names: a field's editor, an entry's grid, or a control of the metadata. */
    protected Control createControl(String key) {
        JsonNode def = meta.path("controls").get(key);
        IDataEntityProperty p = model.getDataEntityType().findProperty(key);
        if (def != null && !(p instanceof EntryProp)) {
            if (def.has("entity")) {
                return new BillList(key, this, def.get("entity").asText(), texts(def.path("fields")));
            }
            return "toolbar".equals(def.path("type").asText()) ? new Toolbar(key, this) : new Control(key, this);
        }
        if (p instanceof EntryProp) {
            return new EntryGrid(key, this);
        }
        if (p instanceof BasedataProp) {
            String edit = fieldDef(key).path("edit").asText("");
            return "UnitEdit".equals(edit) ? new UnitEdit(key, this)
                    : "MasterBasedataEdit".equals(edit) ? new MasterBasedataEdit(key, this) : new BasedataEdit(key, this);
        }
        return p != null ? new TextEdit(key, this) : null;
    }

    private JsonNode fieldDef(String key) {
        JsonNode def = meta.path("fields").path(key);
        for (JsonNode entry : meta.path("entries")) {
            def = def.isMissingNode() ? entry.path("fields").path(key) : def;
        }
        return def;
    }

    static List<String> texts(JsonNode array) {
        List<String> out = new ArrayList<>();
        array.forEach(n -> out.add(n.asText()));
        return out;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public String getPageId() {
        return parameter.getPageId();
    }

    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    public void setMustInput(String key, boolean must) {
        mustInput.put(key, must);
    }

    public void showTipNotification(String msg) {
        tips.add(msg);
    }

    public void showErrorNotification(String msg) {
        errors.add(msg);
    }

    public void showMessage(String msg, String detail, MessageTypes type) {
        messages.add(detail == null ? msg : msg + "\n" + detail);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(msg);
        pendingConfirms.add(listener);
    }

    public void showForm(FormShowParameter p) {
        p.setParentPageId(getPageId());
        if (p.getPageId() == null) {
            p.setPageId(Host.newPageId());
        }
        shownForms.add(p);
    }

    /**
     * Both updateView calls do nothing here, since this view keeps no client copy to refresh; on
     * the kd.bos platform they send the model's current values to the client.
     */
    public void updateView(String key) {
    }

    public void updateView(String key, int row) {
    }

    public OperationResult invokeOperation(String operateKey) {
        invokedOperations.add(operateKey);
        return doOperation(operateKey);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    /**
     * Only IPageCache is served here, and any other type gives null, whereas the kd.bos platform's
     * view also hands out its other services through this call.
     */
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type == IPageCache.class ? (T) pageCache : null;
    }

    // ---- the runtime ----

    /** A new request: the plug-ins are created anew and register their listeners again. */
    protected void request() {
        for (Control c : controls.values()) {
            if (c != null) {
                c.getListeners().clear();
            }
            if (c instanceof BillList) { // filters that plug-ins set on a list last one request
                ((BillList) c).getFilterParameter().setQFilters(Collections.emptyList());
            }
        }
        plugins = new ArrayList<>();
        for (JsonNode name : meta.path("plugins")) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name.asText()).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name.asText(), e);
            }
        }
        plugins.forEach(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
    }

    /** The plug-in of this request that stands for one of an earlier request. */
    private AbstractFormPlugin current(Object plugin) {
        for (AbstractFormPlugin p : plugins) {
            if (p.getClass() == plugin.getClass()) {
                return p;
            }
        }
        return (AbstractFormPlugin) plugin;
    }

    /** Loads the record to show, or creates new data, then binds it. */
    void loadData() {
        enabled.keySet().removeIf(key -> key.contains("#")); // row states go with the rows
        Object pk = parameter.getPkId();
        DynamicObject stored = pk == null ? null : Store.get(getEntityId(), pk);
        EventObject e = new EventObject(this);
        if (stored != null) {
            if (parameter.getStatus() == OperationStatus.ADDNEW) {
                parameter.setStatus(OperationStatus.EDIT);
            }
            model.beginInit();
            model.setData(stored.copy());
            plugins.forEach(p -> p.afterLoadData(e));
            model.endInit();
        } else {
            parameter.setStatus(OperationStatus.ADDNEW);
            model.beginInit();
            model.setData(new DynamicObject(model.getDataEntityType()));
            if (model.getDataEntityType().getProperty("createorg") != null) {
                model.setValue("createorg", RequestContext.get().getOrgId());
            }
            model.endInit();
            plugins.forEach(p -> p.afterCreateNewData(e));
        }
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setBillStatus(billStatus());
        }
        model.setDataChanged(false);
        plugins.forEach(p -> p.afterBindData(e));
    }

    private BillOperationStatus billStatus() {
        if (parameter.getStatus() != OperationStatus.EDIT) {
            return BillOperationStatus.valueOf(parameter.getStatus().name());
        }
        String status = model.getDataEntity().containsProperty("billstatus") ? model.getDataEntity().getString("billstatus") : "";
        return "B".equals(status) ? BillOperationStatus.SUBMIT : "C".equals(status) ? BillOperationStatus.AUDIT : BillOperationStatus.EDIT;
    }

    void fireChanged(IDataEntityProperty p, ChangeData change) {
        PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[]{change});
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.propertyChanged(args);
        }
    }

    /** beforeDoOperation, the operation on the store, then afterDoOperation with its result. */
    protected OperationResult doOperation(String key) {
        FormOperate op = new FormOperate(key, getEntityId());
        operationOptions.put(key, op.getOption().getVariables());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        runOperation(key, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** What the platform's operations do to the store; keys it does not know succeed as they are. */
    protected void runOperation(String key, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        String status = null;
        switch (key) {
            case "save":
            case "submit":
                for (Map.Entry<String, Boolean> must : mustInput.entrySet()) {
                    if (must.getValue() && model.getDataEntityType().getProperty(must.getKey()) != null && model.isEmpty(must.getKey())) {
                        result.setSuccess(false);
                        result.setMessage(must.getKey());
                        errors.add(must.getKey());
                        return;
                    }
                }
                status = "submit".equals(key) ? "B" : null;
                break;
            case "audit":
                status = "C";
                break;
            case "unsubmit":
            case "unaudit":
                status = "A";
                break;
            case "new":
                parameter.setPkId(null);
                loadData();
                return;
            case "refresh":
                if (Store.get(getEntityId(), data.getPkValue()) != null) {
                    parameter.setPkId(data.getPkValue());
                    loadData();
                }
                return;
            default:
                return;
        }
        if (status != null && data.containsProperty("billstatus")) {
            data.set("billstatus", status);
        }
        Store.put(data);
        result.getSuccessPkIds().add(data.getPkValue());
        model.setData(data.copy());
        if (parameter.getStatus() == OperationStatus.ADDNEW) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        model.setDataChanged(false);
    }

    // ---- the person's actions ----

    public void set(String key, Object value) {
        request();
        model.setValue(key, value);
    }

    public void set(String key, Object value, int row) {
        request();
        EntityType entry = model.entryOf(key);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry.getName(), row);
        }
        model.setValue(key, value, row);
    }

    /** Makes a row of an entry the current one, as a click on it does. */
    public void focusRow(String entryKey, int row) {
        model.setEntryCurrentRowIndex(entryKey, row);
    }

    public void clickItem(String itemKey) {
        request();
        JsonNode def = meta.path("controls").path(itemKey);
        String operation = def.path("operation").asText(null);
        ItemClickEvent e = new ItemClickEvent(this, itemKey);
        for (Object l : listeners(ItemClickListener.class, Toolbar.class)) {
            ((ItemClickListener) l).itemClick(e);
        }
        if (operation != null) {
            doOperation(operation);
        }
    }

    public void click(String controlKey) {
        request();
        Control c = getControl(controlKey);
        EventObject e = new EventObject(c);
        Set<Object> heard = Collections.newSetFromMap(new IdentityHashMap<>());
        if (c != null) {
            heard.addAll(c.getListeners());
        }
        for (Object l : heard) {
            ((ClickListener) l).click(e);
        }
    }

    /** The plug-ins and the listeners of that kind registered on controls of that class. */
    private List<Object> listeners(Class<?> kind, Class<? extends Control> on) {
        Set<Object> all = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Object> out = new ArrayList<>(plugins);
        all.addAll(plugins);
        for (Control c : controls.values()) {
            if (on.isInstance(c)) {
                for (Object l : c.getListeners()) {
                    if (kind.isInstance(l) && all.add(l)) {
                        out.add(l);
                    }
                }
            }
        }
        return out;
    }

    public OperationResult operate(String key) {
        request();
        return doOperation(key);
    }

    public void answer(MessageBoxResult result) {
        request();
        ConfirmCallBackListener l = pendingConfirms.remove(pendingConfirms.size() - 1);
        AbstractFormPlugin p = current(l.getPlugin());
        p.confirmCallBack(new MessageBoxClosedEvent(p, l.getCallBackId(), result));
    }

    /** F7 on a field: null when a listener cancelled it, else the records its filters leave. */
    public List<DynamicObject> f7(String key) {
        EntityType entry = model.entryOf(key);
        return f7(key, entry == null ? -1 : model.getEntryCurrentRowIndex(entry.getName()));
    }

    public List<DynamicObject> f7(String key, int row) {
        request();
        EntityType entry = model.entryOf(key);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry.getName(), row);
        }
        BasedataEdit edit = getControl(key);
        BasedataProp prop = (BasedataProp) model.findProperty(key);
        ListShowParameter sp = new ListShowParameter();
        sp.setBillFormId(prop.getBaseEntityId());
        sp.setFormId("bos_listf7");
        lastF7 = sp;
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, sp);
        for (Object l : edit.getListeners()) {
            ((BeforeF7SelectListener) l).beforeF7Select(e);
            if (e.isCancel()) {
                return null;
            }
        }
        List<QFilter> filters = new ArrayList<>(sp.getListFilterParameter().getQFilters());
        filters.addAll(e.getCustomQFilters());
        if (sp.getListFilterParameter().getFilter() != null) {
            filters.add(sp.getListFilterParameter().getFilter());
        }
        return QueryServiceHelper.records(prop.getBaseEntityId(), filters.toArray(new QFilter[0]), null);
    }

    public void deleteRows(String entryKey, int... rows) {
        request();
        EntryProp prop = (EntryProp) model.findProperty(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(this, prop, rows);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        model.deleteEntryRows(entryKey, rows);
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(this, prop, rows);
        for (AbstractFormPlugin p : plugins) {
            p.afterDeleteRow(after);
        }
    }

    /** A click on a hyperlink: an entry field's cell in its grid, else a column of the list billlistap. */
    public void hyperLink(String fieldKey, int row) {
        EntityType entry = model.entryOf(fieldKey);
        if (entry != null) {
            request();
            Control grid = getControl(entry.getName());
            fireHyperLink(grid, new HyperLinkClickEvent(grid, fieldKey, row));
            return;
        }
        BillList list = getControl("billlistap");
        List<DynamicObject> rows = listData();
        list.setCurrentSelectedRowInfo(new kd.bos.entity.datamodel.ListSelectedRow(rows.get(row).getPkValue()));
        request();
        fireHyperLink(list, new HyperLinkClickEvent(list, fieldKey, row));
    }

    private void fireHyperLink(Control control, HyperLinkClickEvent e) {
        Set<Object> heard = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object l : control.getListeners()) {
            if (l instanceof HyperLinkClickListener && heard.add(l)) {
                ((HyperLinkClickListener) l).hyperLinkClick(e);
            }
        }
    }

    /** Closes the last shown form that has a close callback, handing back its data. */
    public void closeShown(Object returnData) {
        request();
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            CloseCallBack cb = shownForms.get(i).getCloseCallBack();
            if (cb != null) {
                AbstractFormPlugin p = current(cb.getPlugin());
                p.closedCallBack(new ClosedCallBackEvent(p, cb.getActionId(), returnData));
                return;
            }
        }
    }

    /**
     * Imports rows: initImportData with all of them, then beforeImportData per row. A cancelled row's
     * message is kept with the errors; the others are saved as records (a map value names a base
     * data record by its number).
     */
    public void importRows(List<Map<String, Object>> rows) {
        request();
        InitImportDataEventArgs init = new InitImportDataEventArgs(this, rows);
        plugins.forEach(p -> p.initImportData(init));
        for (Map<String, Object> row : rows) {
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(this, row);
            plugins.forEach(p -> p.beforeImportData(before));
            if (before.isCancel()) {
                errors.add(before.getCancelMessage());
                continue;
            }
            DynamicObject obj = new DynamicObject(model.getDataEntityType());
            row.forEach((k, v) -> {
                IDataEntityProperty p = model.getDataEntityType().getProperty(k);
                if (p instanceof BasedataProp && v instanceof Map) {
                    List<DynamicObject> refs = QueryServiceHelper.records(((BasedataProp) p).getBaseEntityId(),
                            new QFilter("number", "=", ((Map<?, ?>) v).get("number")).toArray(), null);
                    obj.set(k, refs.isEmpty() ? null : refs.get(0));
                } else if (p != null) {
                    obj.set(k, v);
                }
            });
            Store.put(obj);
        }
    }

    /** The rows of the list control billlistap as it loads them now. */
    public List<DynamicObject> listData() {
        request();
        return ListView.load(this, getControl("billlistap"), plugins, Collections.emptyList());
    }

    // ---- what a person sees ----

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, isEnabled(key));
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isMustInput(String key) {
        return mustInput.getOrDefault(key, false);
    }

    public List<String> tips() {
        return tips;
    }

    public List<String> errors() {
        return errors;
    }

    public List<String> messages() {
        return messages;
    }

    public List<String> confirms() {
        return confirms;
    }

    public List<FormShowParameter> shownForms() {
        return shownForms;
    }

    /** The show parameter of the last F7 picker opened, as its listeners left it. */
    public ListShowParameter f7Parameter() {
        return lastF7;
    }

    public List<String> invokedOperations() {
        return invokedOperations;
    }

    /** The option variables that the last run of an operation carried. */
    public Map<String, String> optionOf(String operateKey) {
        return operationOptions.get(operateKey);
    }

    /** The order the list billlistap last loaded its rows in. */
    public String listOrderBy() {
        return listOrderBy;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String cancelMessage() {
        return cancelMessage;
    }
}
