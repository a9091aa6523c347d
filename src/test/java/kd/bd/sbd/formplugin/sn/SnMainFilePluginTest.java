/*
 * Tests of the serial-number master file form, each opened through Host as "bd_snmainfile", with a
 * pk for a saved file or without one for a new file. They cover the move-track list built from
 * bd_snmovetrack_rel links, the dimension picker and panel visibility, trimming and clearing of
 * values on edit, hyperlinks to a track's source bill, and import. Records are seeded with
 * Records.save after Host.reset, and the counted results rely on that empty start.
 */
package kd.bd.sbd.formplugin.sn;

import static kd.bd.sbd.formplugin.Records.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

class SnMainFilePluginTest {
    @BeforeEach
    void setUp() {
        Host.reset();
    }

    @Test
    void trackListShowsTheTracksLinkedToTheFile() {
        // Rel 20 links file 10 to track 30 and carries the remark. Rel 21 links id 11, which is
        // not saved as a file, so opening file 10 should list only track 30. This shows up as the
        // serialized filter "id in [30]" in the page cache and a row joining billno B30 with the
        // remark.
        save("bd_snmovetrack", "id", 30L, "billno", "B30");
        save("bd_snmovetrack", "id", 31L, "billno", "B31");
        save("bd_snmovetrack_rel", "id", 20L, "snmainfileid", 10L, "trackid", 30L, "remark", "moved in");
        save("bd_snmovetrack_rel", "id", 21L, "snmainfileid", 11L, "trackid", 31L);
        // While SNUMBER is the only dimension, advconap is expected hidden. Saving COLOR later
        // makes it visible on a fresh open of file 12.
        save("bd_sndimension", "number", "SNUMBER");
        save("bd_snmainfile", "id", 10L, "number", "SN1");
        save("bd_snmainfile", "id", 12L, "number", "SN2");
        FormView linked = Host.open("bd_snmainfile", 10L);
        assertEquals(new QFilter("id", "in", Collections.singletonList(30L)).toSerializedString(),
                linked.getPageCache().get("lastQFilter"));
        DynamicObject row = linked.listData().get(0);
        assertEquals("B30 moved in", row.get("billno") + " " + row.get("remark"));
        assertTrue(linked.isVisible("moveentry2"));
        assertFalse(linked.isVisible("advconap"));
        FormView none = Host.open("bd_snmainfile", 12L);
        // The three lists together must hold exactly one row. File 12, which has no rel, and a new
        // file therefore list nothing.
        assertEquals(1, linked.listData().size() + none.listData().size() + Host.open("bd_snmainfile").listData().size());
        assertFalse(none.isVisible("moveentry2"));
        save("bd_sndimension", "number", "COLOR");
        assertTrue(Host.open("bd_snmainfile", 12L).isVisible("advconap"));
    }

    @Test
    void dimensionPickerLeavesOutSnumberAndChosenItems() {
        // Row 0 already holds COLOR, and SNUMBER is always left out, so the picker for row 1
        // should offer only SIZE.
        save("bd_sndimension", "number", "SNUMBER");
        DynamicObject color = save("bd_sndimension", "number", "COLOR");
        DynamicObject size = save("bd_sndimension", "number", "SIZE");
        FormView v = Host.open("bd_snmainfile");
        v.getModel().batchCreateNewEntryRow("sndimentity", 2);
        v.set("sndimitem", color.getPkValue(), 0);
        List<DynamicObject> candidates = v.f7("sndimitem", 1);
        assertEquals(1, candidates.size());
        assertEquals(size.getPkValue(), candidates.get(0).getPkValue());
    }

    @Test
    void editsClearTrimAndEnable() {
        DynamicObject color = save("bd_sndimension", "number", "COLOR");
        DynamicObject material = save("bd_material", "number", "M1", "isuseauxpty", false);
        FormView v = Host.open("bd_snmainfile");
        v.getModel().createNewEntryRow("sndimentity");
        // The leading character is the full-width ideographic space, which is expected to be
        // trimmed along with ASCII spaces.
        v.set("sndimnumber", "　RED ", 0);
        assertEquals("RED", v.getModel().getValue("sndimnumber", 0));
        // Choosing a dimension item resets that row's number to the empty string.
        v.set("sndimitem", color.getPkValue(), 0);
        assertEquals("", v.getModel().getValue("sndimnumber", 0));
        v.set("number", " 　SN1　");
        v.set("lotnumber", "L1　");
        assertEquals("SN1", v.getModel().getValue("number"));
        assertEquals("L1", v.getModel().getValue("lotnumber"));
        // A material saved with isuseauxpty false is expected to disable auxpty.
        v.set("material", material.getPkValue());
        assertFalse(v.isEnabled("auxpty"));
    }

    @Test
    void billNoLinkOpensTheTrackSourceBill() {
        // Only track 30 has a billtype and billid. Row 0 follows rel 20 and row 1 follows rel 21,
        // so the link on row 1 opens nothing.
        save("bd_snmovetrack", "id", 30L, "billno", "B30", "billtype", "im_purinbill", "billid", 55L);
        save("bd_snmovetrack", "id", 31L, "billno", "B31");
        save("bd_snmovetrack_rel", "id", 20L, "snmainfileid", 10L, "trackid", 30L);
        save("bd_snmovetrack_rel", "id", 21L, "snmainfileid", 10L, "trackid", 31L);
        save("bd_snmainfile", "id", 10L, "number", "SN1");
        FormView v = Host.open("bd_snmainfile", 10L);
        v.hyperLink("billno", 1);
        assertTrue(v.shownForms().isEmpty());
        v.hyperLink("billno", 0);
        // The source bill opens as im_purinbill with pk 55, in view status, on a main new tab.
        BillShowParameter shown = (BillShowParameter) v.shownForms().get(0);
        assertEquals("im_purinbill", shown.getFormId());
        assertEquals(55L, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }

    /**
     * Builds one import row in which the material and inventory org are referenced by number, as
     * nested maps.
     */
    private static Map<String, Object> row(String number, String org) {
        Map<String, Object> row = new HashMap<>();
        row.put("number", number);
        row.put("material", Collections.singletonMap("number", "M1"));
        row.put("invorg", Collections.singletonMap("number", org));
        return row;
    }

    @Test
    void importMarksRowsAndCancelsNonInventoryOrgs() {
        // The loop builds 251 rows, SN0 to SN250. Only SN250 names the FIN org, whose fisinventory
        // is false. That row alone is refused with one error, the other 250 are saved, and each is
        // expected to have isimport set and snstatus "A".
        save("bos_org", "number", "INV", "fisinventory", true);
        save("bos_org", "number", "FIN", "fisinventory", false);
        save("bd_material", "number", "M1");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i <= 250; i++) {
            rows.add(row("SN" + i, i == 250 ? "FIN" : "INV"));
        }
        FormView v = Host.open("bd_snmainfile");
        v.importRows(rows);
        assertEquals(Collections.singletonList("库存组织所在列不能导入非库存组织属性的业务单元。"), v.errors());
        List<DynamicObject> saved = Store.all("bd_snmainfile");
        assertEquals(250, saved.size());
        assertTrue(saved.stream().allMatch(f -> f.getBoolean("isimport") && "A".equals(f.getString("snstatus"))));
    }

    @Test
    void importStopsAtARowWithoutMaterial() {
        // Removing the material from the row is expected to abort the import with a KDBizException
        // naming the serial number, rather than to report a row error.
        Map<String, Object> row = row("SN9", "INV");
        row.remove("material");
        FormView v = Host.open("bd_snmainfile");
        KDBizException e = assertThrows(KDBizException.class, () -> v.importRows(Collections.singletonList(row)));
        assertEquals("序列号“SN9”对应的物料编码不能为空。", e.getMessage());
    }
}
