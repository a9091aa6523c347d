// Stand-in of the kd.bos platform: the host's entry that opens a form by its number. It reads the
// metadata, creates the view, the model and the plug-ins, and runs the opening events in order.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public final class Host {
    private static final Map<String, FormView> VIEWS = new HashMap<>();
    private static int pages;

    private Host() {
    }

    public static FormView open(String formId) {
        return open(formId, null);
    }

    /** Opens a form; with a pk it loads that record in edit status. */
    public static FormView open(String formId, Object pk) {
        FormShowParameter p = parameterOf(formId);
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return open(p);
    }

    /** The parameter a form of that number opens with: a list's, a bill's or a plain one. */
    public static FormShowParameter parameterOf(String formId) {
        JsonNode meta = meta(formId);
        String type = meta.path("type").asText();
        FormShowParameter p;
        if ("list".equals(type)) {
            p = new ListShowParameter();
            ((ListShowParameter) p).setBillFormId(Meta.entityOf(formId));
        } else {
            p = "bill".equals(type) || "basedata".equals(type) ? new BillShowParameter() : new FormShowParameter();
        }
        p.setFormId(formId);
        return p;
    }

    public static FormView open(FormShowParameter p) {
        JsonNode meta = meta(p.getFormId());
        if (p.getPageId() == null) {
            p.setPageId(newPageId());
        }
        if (p.getAppId() == null) {
            p.setAppId(meta.path("app").asText(null));
        }
        FormView view = "list".equals(meta.path("type").asText()) ? new ListView(meta, p) : new FormView(meta, p);
        VIEWS.put(p.getPageId(), view);
        view.request();
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            view.cancelled = true;
            view.cancelMessage = pre.getCancelMessage();
            return view;
        }
        if (view instanceof ListView) {
            view.plugins.forEach(plugin -> plugin.afterBindData(new java.util.EventObject(view)));
        } else {
            view.loadData();
        }
        return view;
    }

    private static JsonNode meta(String formId) {
        JsonNode meta = Meta.form(formId);
        if (meta == null) {
            throw new IllegalArgumentException("No metadata for form " + formId);
        }
        return meta;
    }

    static synchronized String newPageId() {
        return "page" + (++pages);
    }

    static FormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    /** Forgets all records, views and settings. */
    public static void reset() {
        Store.clear();
        VIEWS.clear();
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(1L);
    }
}
