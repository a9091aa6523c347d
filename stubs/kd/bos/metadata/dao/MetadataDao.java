// Stand-in of the kd.bos platform: reader of design-time metadata, from the metadata JSON files.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    /** A form's id is its number unless its file gives an id; null when there is no such form. */
    public static String getIdByNumber(String number, MetaCategory category) {
        JsonNode form = Meta.form(number);
        return form == null ? null : form.path("id").asText(number);
    }

    /** The form whose id is given, found through its bos_formmeta row. */
    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        DynamicObject row = Store.get("bos_formmeta", id);
        JsonNode form = row == null ? null : Meta.form(row.getString("number"));
        if (form == null) {
            return null;
        }
        List<ControlAp<?>> items = new ArrayList<>();
        Iterator<Map.Entry<String, JsonNode>> it = form.path("controls").fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> c = it.next();
            items.add(new ControlAp<Object>(c.getKey(), c.getValue().path("visible").asText(null)));
        }
        return new FormMetadata(items);
    }
}
