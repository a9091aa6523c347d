/*
 * Collects the primary keys of the selected rows into one comma-joined string and puts it in the
 * caller's page cache under CACHE_PKS. It then opens bd_batchupdfield modally, passing the target
 * entity and the cache key name as custom params.
 */
package kd.bd.sbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;

/** Opens the app's batch-update form for the rows selected in a list. */
public final class BatchUpdFieldHelper {
    public static final String FORM_ID = "bd_batchupdfield";
    /** Page-cache key of the selected primary keys, joined by commas; the custom param names it too. */
    public static final String CACHE_PKS = "batchupd_pks";

    private BatchUpdFieldHelper() {
    }

    /**
     * Keys keep the selection order, so selecting 12 then 11 caches "12,11".
     */
    public static void showBatchUpdForm(IFormView view, IPageCache pageCache, String entity, ListSelectedRowCollection rows) {
        List<String> pks = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            pks.add(String.valueOf(row.getPrimaryKeyValue()));
        }
        pageCache.put(CACHE_PKS, String.join(",", pks));
        FormShowParameter param = new FormShowParameter();
        param.setFormId(FORM_ID);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("entity", entity);
        param.setCustomParam("pkcachekey", CACHE_PKS);
        view.showForm(param);
    }
}
