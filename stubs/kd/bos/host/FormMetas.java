// Stand-in of the kd.bos platform: the bos_formmeta rows, one per form that has a metadata file:
// `id` (the file's id, else its number), `number`, `modeltype` (BillFormModel for a bill,
// BaseFormModel for base data, FormModel else) and `entity` (the entity the form names: a list's
// `entity`, else the form's own number).
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;

final class FormMetas {
    private FormMetas() {
    }

    /** Stores the rows of the metadata files found in the classpath's metadata/ folders. */
    static void load() {
        try {
            Enumeration<URL> dirs = FormMetas.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                File[] files = new File(dirs.nextElement().toURI()).listFiles((d, n) -> n.endsWith(".json"));
                for (File f : files == null ? new File[0] : files) {
                    String number = f.getName().substring(0, f.getName().length() - 5);
                    JsonNode form = Meta.form(number);
                    String type = form.path("type").asText();
                    DynamicObject row = new DynamicObject(Meta.type("bos_formmeta"));
                    row.set("id", form.path("id").asText(number));
                    row.set("number", number);
                    row.set("modeltype", "bill".equals(type) ? "BillFormModel" : "basedata".equals(type) ? "BaseFormModel" : "FormModel");
                    row.set("entity", Meta.entityOf(number));
                    Store.put(row);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("metadata folders", e);
        }
    }
}
