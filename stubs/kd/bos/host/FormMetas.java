// Stand-in of the kd.bos platform: the bos_formmeta rows, one per form that has a metadata file:
// `id` (the file's id, else its number), `number`, `modeltype` (BillFormModel for a bill,
// BaseFormModel for base data, FormModel else) and `entity` (the entity the form names: a list's
// `entity`, else the form's own number); and a bos_entityobject row per file, keyed by its number
// (`id` = `number`, `name` = its caption, else its number).
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;

final class FormMetas {
    private FormMetas() {
    }

    /** The numbers of the metadata files found in the classpath's metadata/ folders. */
    static List<String> numbers() {
        List<String> numbers = new ArrayList<>();
        try {
            Enumeration<URL> dirs = FormMetas.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                File[] files = new File(dirs.nextElement().toURI()).listFiles((d, n) -> n.endsWith(".json"));
                for (File f : files == null ? new File[0] : files) {
                    numbers.add(f.getName().substring(0, f.getName().length() - 5));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("metadata folders", e);
        }
        return numbers;
    }

    /** Stores the rows of the metadata files. */
    static void load() {
        for (String number : numbers()) {
            JsonNode form = Meta.form(number);
            String type = form.path("type").asText();
            DynamicObject row = new DynamicObject(Meta.type("bos_formmeta"));
            row.set("id", form.path("id").asText(number));
            row.set("number", number);
            row.set("modeltype", "bill".equals(type) ? "BillFormModel" : "basedata".equals(type) ? "BaseFormModel" : "FormModel");
            row.set("entity", Meta.entityOf(number));
            Store.put(row);
            DynamicObject entity = new DynamicObject(Meta.type("bos_entityobject"));
            entity.set("id", number);
            entity.set("number", number);
            entity.set("name", form.path("caption").asText(number));
            Store.put(entity);
        }
    }
}
