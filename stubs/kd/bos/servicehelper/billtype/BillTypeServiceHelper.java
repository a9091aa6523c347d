// Stand-in of the kd.bos platform: the layouts of an entity.
// Rule: the layouts of an entity are the forms whose metadata names that entity (a list form's
// `entity`, else the form's own number), read from the bos_formmeta rows and kept to one model
// type (bill forms, BillFormModel, when none is given). Each layout is a map of `id` and `number`.
package kd.bos.servicehelper.billtype;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillTypeServiceHelper {
    public static List<Map<String, Object>> getBillLayoutByFormId(String entity) {
        return getBillLayoutByFormId(entity, "BillFormModel");
    }

    public static List<Map<String, Object>> getBillLayoutByFormId(String entity, String modelType) {
        List<Map<String, Object>> layouts = new ArrayList<>();
        QFilter[] filters = {new QFilter("entity", "=", entity), new QFilter("modeltype", "=", modelType)};
        for (DynamicObject row : QueryServiceHelper.query("bos_formmeta", "id,number", filters)) {
            Map<String, Object> layout = new LinkedHashMap<>();
            layout.put("id", row.get("id"));
            layout.put("number", row.get("number"));
            layouts.add(layout);
        }
        return layouts;
    }
}
