// Stand-in of the kd.bos platform: the database tables that raw SQL reads beside the record store.
// T_META_ENTITYDESIGN (fid, fnumber) holds one row per form metadata file (fid: the file's id, else
// its number). A form whose metadata names a `table` ({"name": ..., "columns": {field: column}})
// has that table: fid holds the record's id, each column its field's value (a base-data field's pk,
// 0 when empty); all columns are bigint. Its records are written there as the store keeps them.
package kd.bos.host;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class Tables {
    private static final DBRoute ROUTE = DBRoute.of("sys");
    /** The tables that the metadata names, as the first connection found them. */
    private static final List<String> NAMES = new ArrayList<>();

    private Tables() {
    }

    /** Creates the tables anew on the database's first connection and fills the design table. */
    public static void create(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            st.execute("drop table if exists T_META_ENTITYDESIGN");
            st.execute("create table T_META_ENTITYDESIGN (fid varchar(255), fnumber varchar(255))");
        }
        try (Statement st = c.createStatement();
             PreparedStatement ps = c.prepareStatement("insert into T_META_ENTITYDESIGN (fid, fnumber) values (?, ?)")) {
            for (String number : FormMetas.numbers()) {
                ps.setString(1, Meta.form(number).path("id").asText(number));
                ps.setString(2, number);
                ps.executeUpdate();
                JsonNode table = table(number);
                if (table != null) {
                    String name = table.get("name").asText();
                    StringBuilder ddl = new StringBuilder("create table ").append(name).append(" (fid bigint primary key");
                    table.path("columns").forEach(column -> ddl.append(", ").append(column.asText()).append(" bigint"));
                    st.execute("drop table if exists " + name);
                    st.execute(ddl.append(')').toString());
                    NAMES.add(name);
                }
            }
        }
    }

    /** The table that an entity's metadata names, or null. */
    private static JsonNode table(String entity) {
        JsonNode form = Meta.form(entity);
        return form == null ? null : form.get("table");
    }

    static void write(DynamicObject obj) {
        JsonNode table = table(obj.getDataEntityType().getName());
        if (table == null) {
            return;
        }
        StringBuilder columns = new StringBuilder("fid");
        StringBuilder marks = new StringBuilder("?");
        List<Object> values = new ArrayList<>();
        values.add(Store.key(obj.getPkValue()));
        for (Iterator<Map.Entry<String, JsonNode>> it = table.path("columns").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> column = it.next();
            Object value = obj.get(column.getKey());
            columns.append(", ").append(column.getValue().asText());
            marks.append(", ?");
            values.add(value == null ? 0L : Store.key(value));
        }
        DB.update(ROUTE, "merge into " + table.get("name").asText() + " (" + columns + ") key (fid) values (" + marks + ")", values.toArray());
    }

    static void delete(String entity, Object pk) {
        JsonNode table = table(entity);
        if (table != null) {
            DB.update(ROUTE, "delete from " + table.get("name").asText() + " where fid = ?", pk);
        }
    }

    /** Empties the tables; before the first connection they don't exist yet and are created empty. */
    static void clear() {
        for (String name : NAMES) {
            DB.update(ROUTE, "delete from " + name);
        }
    }
}
