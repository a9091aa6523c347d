/*
 * Checks the bd_recpaydimember form, whose colmap grid maps each business bill to a material field
 * and a related field, each with a display name. entities stores the bos_entityobject records that
 * pickers, defaults and names draw on. member saves a member with colmap rows in ROW order, row
 * reads one row's four field columns joined by "|", and fieldTree reads the tree handed to the
 * last bd_selectfield form shown. The tests cover the default bills added by the flags, picker
 * filters, the joinbasedata confirmation, clearing of dependent fields, the field tree and the
 * locking of system members.
 */
package kd.bd.sbd.formplugin.recpaydim;

import static kd.bd.sbd.formplugin.Records.record;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Meta;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RecPayDimemberEditPluginTest {
    private static final String MEM = "bd_recpaydimember";
    /**
     * This is the column order for member rows; a shorter row array fills only the first columns.
     */
    private static final String[] ROW = {"businessbill", "matfieldkey", "matfieldname", "prfieldkey", "prfieldname"};

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** bos_entityobject records: id = number = entity number. */
    private static void entities(String... ids) {
        for (String id : ids) {
            // The name is the id in upper case, so bd_material gets BD_MATERIAL, which the
            // joinbasedata test reads back.
            SaveServiceHelper.save(record("bos_entityobject", "id", id, "number", id, "name", id.toUpperCase()));
        }
    }

    /** A saved member: header key/value pairs; colmap rows in ROW order. */
    private static Object member(String[][] rows, Object... kv) {
        DynamicObject m = record(MEM, kv);
        for (String[] r : rows) {
            DynamicObject row = m.getDynamicObjectCollection("colmap").addNew();
            for (int j = 0; j < r.length; j++) {
                row.set(ROW[j], r[j]);
            }
        }
        SaveServiceHelper.save(m);
        return m.getPkValue();
    }

    private static List<String> ids(List<DynamicObject> records, String key) {
        return records.stream().map(r -> r.getString(key)).collect(Collectors.toList());
    }

    private static List<String> bills(FormView v) {
        return ids(v.getModel().getEntryEntity("colmap"), "businessbill_id");
    }

    private static String row(FormView v, int i) {
        // businessbill is skipped; a null value would print as "null" here, so an expected "|||"
        // means all four fields read as empty strings.
        return Arrays.stream(ROW).skip(1).map(k -> String.valueOf(v.getModel().getValue(k, i))).collect(Collectors.joining("|"));
    }

    /** Field (leaf) ids of the tree that the last shown bd_selectfield got. */
    private static List<String> fieldTree(FormView v) throws Exception {
        // The tree goes to the form shown last, which must be bd_selectfield; its treenodes
        // parameter holds the tree as JSON text.
        FormShowParameter p = v.shownForms().get(v.shownForms().size() - 1);
        assertEquals("bd_selectfield", p.getFormId());
        List<String> out = new ArrayList<>();
        leaves(Meta.JSON.readTree((String) p.getCustomParams().get("treenodes")), out);
        return out;
    }

    private static void leaves(JsonNode node, List<String> out) {
        // path returns a missing node of size zero when there is no children field, so such a node
        // also counts as a leaf.
        if (node.path("children").size() == 0) {
            out.add(node.get("id").asText());
        }
        node.path("children").forEach(c -> leaves(c, out));
    }

    @Test
    void checkingFlagsOrBindingAddsMissingDefaultBills() {
        entities("pm_purorderbill", "conm_purcontract", "sctm_scpo", "ap_finapbill", "sm_salorder", "conm_salcontract",
                "ar_finarbill");
        FormView v = Host.open(MEM);
        v.set("ispay", true);
        // Checking ispay adds the four pay bills in this order, and checking isrec then adds three
        // receive bills, for seven in all.
        assertEquals(Arrays.asList("pm_purorderbill", "conm_purcontract", "sctm_scpo", "ap_finapbill"), bills(v));
        v.set("isrec", true);
        assertEquals(7, bills(v).size());
        // A saved receive member that already holds ar_finarbill keeps that row first and gains
        // only the two receive bills it lacks.
        FormView saved = Host.open(MEM, member(new String[][]{{"ar_finarbill"}}, "isrec", true));
        assertEquals(Arrays.asList("ar_finarbill", "sm_salorder", "conm_salcontract"), bills(saved));
    }

    @Test
    void pickersLeaveOutOtherRowsBillsAndMaterialSubEntities() {
        List<String> seeded = Arrays.asList("pm_purorderbill", "sm_salorder", "bd_material", "bd_materialsalinfo");
        entities(seeded.toArray(new String[0]));
        // Row 0's businessbill picker leaves out sm_salorder, which row 1 uses, but keeps its own
        // bill and both material entities; the joinbasedata picker keeps both bills and leaves out
        // bd_materialsalinfo.
        FormView v = Host.open(MEM, member(new String[][]{{"pm_purorderbill"}, {"sm_salorder"}}));
        // The forms that ship with metadata are candidates too; only the seeded ones are checked.
        List<String> bills = ids(v.f7("businessbill", 0), "id");
        bills.retainAll(seeded);
        assertEquals(new HashSet<>(Arrays.asList("pm_purorderbill", "bd_material", "bd_materialsalinfo")), new HashSet<>(bills));
        List<String> joined = ids(v.f7("joinbasedata"), "id");
        joined.retainAll(seeded);
        assertEquals(new HashSet<>(Arrays.asList("pm_purorderbill", "sm_salorder", "bd_material")), new HashSet<>(joined));
    }

    @Test
    void changingJoinBaseDataAsksWithRowsElseFillsNumberAndName() {
        entities("ar_finarbill", "bd_material", "bd_customer");
        FormView v = Host.open(MEM);
        v.set("joinbasedata", "bd_material");
        // On a member without rows, choosing joinbasedata fills number and name from the chosen
        // entity.
        assertEquals("bd_material/BD_MATERIAL", v.getModel().getValue("number") + "/" + v.getModel().getValue("name"));
        FormView w = Host.open(MEM, member(new String[][]{{"ar_finarbill", "billentry.material"}}, "number", "M1",
                "joinbasedata", "bd_customer"));
        w.set("joinbasedata", "bd_material");
        // With rows present a confirmation is asked first: No restores bd_customer, and Yes
        // empties the rows and updates name while keeping the number M1 that was already set.
        assertEquals(Arrays.asList("更改“关联基础资料”将清空维度映射数据，确认更改？"), w.confirms());
        w.answer(MessageBoxResult.No);
        assertEquals("bd_customer", ((DynamicObject) w.getModel().getValue("joinbasedata")).getPkValue());
        w.set("joinbasedata", "bd_material");
        w.answer(MessageBoxResult.Yes);
        assertEquals("|||", row(w, 0));
        assertEquals("M1/BD_MATERIAL", w.getModel().getValue("number") + "/" + w.getModel().getValue("name"));
    }

    @Test
    void rowEditsClearDependentFields() {
        entities("ar_finarbill", "sm_salorder");
        String[] full = {"ar_finarbill", "billentry.material", "", "payentry.pmaterial", ""};
        FormView v = Host.open(MEM, member(new String[][]{full, full}));
        // Naming a material field keeps its key and clears the related field; clearing the name
        // clears the key too; changing the bill empties the whole row.
        v.set("matfieldname", "X", 0);
        assertEquals("billentry.material|X||", row(v, 0));
        v.set("matfieldname", null, 0);
        assertEquals("|||", row(v, 0));
        v.set("businessbill", "sm_salorder", 1);
        assertEquals("|||", row(v, 1));
    }

    @Test
    void clickingAFieldNameShowsTheFieldTreeAndClosingWritesTheField() throws Exception {
        entities("ar_finarbill", "im_transbill", "bd_material");
        FormView v = Host.open(MEM, member(new String[][]{{"ar_finarbill"}, {"im_transbill", "", "", "billentry.outmaterial"}},
                "joinbasedata", "bd_material"));
        // The related field cannot be picked before the row has a material field, so a tip is
        // shown instead.
        v.click("prfieldname");
        assertEquals(Arrays.asList("请先选择物料明细行字段。"), v.tips());
        v.click("matfieldname");
        // With bd_material as joinbasedata, row 0 (ar_finarbill) offers material and salinfo;
        // closing the picker with material writes its key and display name.
        assertEquals(Arrays.asList("material", "salinfo"), fieldTree(v));
        v.closeShown("material");
        assertEquals("billentry.material|明细.物料||", row(v, 0));
        v.click("prfieldname");
        // The related-field tree then offers pmaterial, and row 1 (im_transbill) offers material
        // and lotmaterial.
        assertEquals(Arrays.asList("pmaterial"), fieldTree(v));
        v.focusRow("colmap", 1);
        v.click("matfieldname");
        assertEquals(Arrays.asList("material", "lotmaterial"), fieldTree(v));
    }

    @Test
    void openingRebuildsFieldNamesAndLocksSystemMembers() {
        entities("ar_finarbill");
        assertTrue(Host.open(MEM).isEnabled("bar_save"));
        FormView v = Host.open(MEM, member(new String[][]{{"ar_finarbill", "billentry.material", "old", "payentry.pmaterial",
                "old"}}, "issys", true));
        // On opening, stored names are rebuilt from the bill metadata, replacing "old"; a system
        // member also has its panel and save button disabled, unlike a new member.
        assertEquals("billentry.material|明细.物料|payentry.pmaterial|收款计划.计划物料", row(v, 0));
        assertFalse(v.isEnabled("flexpanelap") || v.isEnabled("bar_save"));
    }
}
