// Stand-in of the kd.bos platform: reads the forms' metadata files (metadata/<number>.json on the
// classpath) and builds the entity types from them. Entities without a file get an open type.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.SubEntryProp;

public final class Meta {
    public static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, JsonNode> FORMS = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Meta() {
    }

    /** The metadata of a form, or null when no file names it. */
    public static synchronized JsonNode form(String number) {
        if (number == null) {
            return null;
        }
        if (!FORMS.containsKey(number)) {
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
                FORMS.put(number, in == null ? null : JSON.readTree(in));
            } catch (IOException e) {
                throw new IllegalStateException("metadata/" + number + ".json", e);
            }
        }
        return FORMS.get(number);
    }

    /** The entity a form shows: a list form's listed entity, else the form itself. */
    public static String entityOf(String formId) {
        JsonNode form = form(formId);
        return form != null && form.has("entity") ? form.get("entity").asText() : formId;
    }

    /** The main entity type of an entity (a list form gives the type of the entity it lists). */
    public static synchronized MainEntityType type(String number) {
        String entity = entityOf(number);
        return TYPES.computeIfAbsent(entity, Meta::build);
    }

    private static MainEntityType build(String number) {
        JsonNode form = form(number);
        if (form == null) {
            MainEntityType open = new MainEntityType(number, number, null);
            open.setOpen(true);
            open.addProperty(new DynamicProperty("id", "any", null));
            return open;
        }
        String caption = form.path("caption").asText(number);
        String app = form.path("app").asText(null);
        MainEntityType main = "basedata".equals(form.path("type").asText())
                ? new BasedataEntityType(number, caption, app) : new MainEntityType(number, caption, app);
        main.addProperty(new DynamicProperty("id", form.path("idtype").asText("long"), null));
        addFields(main, form.path("fields"));
        Iterator<Map.Entry<String, JsonNode>> entries = form.path("entries").fields();
        while (entries.hasNext()) {
            Map.Entry<String, JsonNode> e = entries.next();
            JsonNode def = e.getValue();
            EntityType parent = def.has("parent") ? main.getAllEntities().get(def.get("parent").asText()) : main;
            String entryCaption = def.path("caption").asText(e.getKey());
            EntryType entry = def.path("link").asBoolean()
                    ? new LinkEntryType(e.getKey(), parent, entryCaption) : new EntryType(e.getKey(), parent, entryCaption);
            entry.addProperty(new DynamicProperty("id", "long", null));
            entry.addProperty(new DynamicProperty("seq", "integer", null));
            addFields(entry, def.path("fields"));
            parent.addProperty(parent == main || def.path("link").asBoolean()
                    ? new EntryProp(e.getKey(), entry, entryCaption) : new SubEntryProp(e.getKey(), entry, entryCaption));
            main.registerEntity(entry);
        }
        return main;
    }

    private static void addFields(DynamicObjectType type, JsonNode fields) {
        Iterator<Map.Entry<String, JsonNode>> it = fields.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> f = it.next();
            JsonNode def = f.getValue();
            String kind = def.isTextual() ? def.asText() : def.path("type").asText("text");
            String caption = def.isTextual() ? null : def.path("caption").asText(null);
            String base = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : null;
            if (kind.startsWith("basedata:")) {
                type.addProperty(new BasedataProp(f.getKey(), base, caption));
            } else if (kind.startsWith("itemclass:")) {
                type.addProperty(new ItemClassProp(f.getKey(), base, caption));
            } else {
                type.addProperty(new DynamicProperty(f.getKey(), kind, caption));
            }
        }
    }
}
