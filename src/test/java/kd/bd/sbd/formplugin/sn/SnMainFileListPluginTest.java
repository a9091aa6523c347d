/*
 * Tests of the serial-number master file list, driven through Host with records seeded by
 * Records.save before each form is opened. Each test opens the "bd_snmainfile_list" list view and
 * works it the way a user would: selecting rows, clicking toolbar items, running operations or
 * searching. It then checks the tips, cancel messages, forms shown, invoked operations or listed
 * data. Host.reset runs before every test, and the tests rely on seeing only the records they save
 * themselves.
 */
package kd.bd.sbd.formplugin.sn;

import static kd.bd.sbd.formplugin.Records.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.LongStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.ListView;

class SnMainFileListPluginTest {
    /**
     * Key of the toolbar item that queries real-time inventory for the selected row.
     */
    private static final String REALTIMEINV = "bar_realtimeinv";

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    private static ListView open() {
        return (ListView) Host.open("bd_snmainfile_list");
    }

    @Test
    void openingWaitsForTheCurrentOrgUpgrade() {
        // The parameter value "0" is the state in which the first open is expected to be cancelled
        // with the upgrade-in-progress message. For file 10 the chain finalaudittrailid 20 → rel
        // 20 → track 30 (keeporg 7, warehouse 8, location 9) should give "7 8 9". File 11 already
        // holds curinvorg 7, and its warehouse is expected to stay at the long default of 0 rather
        // than be taken from the track.
        save("im_invdbparam", "key", "isSnMainCurOrgUp", "value", "0");
        save("bos_org", "id", 7L, "number", "O7");
        save("bd_warehouse", "id", 8L);
        save("bd_location", "id", 9L);
        save("bd_snmovetrack", "id", 30L, "keeporg", 7L, "warehouse", 8L, "location", 9L);
        save("bd_snmovetrack_rel", "id", 20L, "snmainfileid", 10L, "trackid", 30L);
        save("bd_snmainfile", "id", 10L, "number", "SN1", "finalaudittrailid", 20L);
        save("bd_snmainfile", "id", 11L, "number", "SN2", "finalaudittrailid", 20L, "curinvorg", 7L);
        ListView first = open();
        assertTrue(first.isCancelled());
        assertEquals("序列号主档正在升级“当前组织”，请稍等几分钟后重试。", first.cancelMessage());
        // A second open is expected to pass, so the first open must leave nothing more to wait
        // for.
        ListView again = open();
        assertFalse(again.isCancelled());
        List<DynamicObject> files = again.listData();
        assertEquals("7 8 9", files.get(0).get("curinvorg") + " " + files.get(0).get("curwarehous") + " " + files.get(0).get("curlocation"));
        assertEquals("7 0", files.get(1).get("curinvorg") + " " + files.get(1).get("curwarehous"));
    }

    @Test
    void realTimeInventoryOfOneDefaultFileWithInventory() {
        // The expected tips show the roles of the two types. Type 5 fails the default-type check.
        // The long id passes it, so file 2 gets the "not linked" tip instead.
        save("bd_snmainfiletype", "id", 5L);
        save("bd_snmainfiletype", "id", 1401417099242528768L);
        save("bd_snmainfile", "id", 1L, "masterfiletype", 5L);
        save("bd_snmainfile", "id", 2L, "masterfiletype", 1401417099242528768L);
        save("bd_snmainfile", "id", 3L, "masterfiletype", 1401417099242528768L, "finalaudittrailid", 20L);
        save("bd_snmovetrack_rel", "id", 20L, "snmainfileid", 3L, "trackid", 30L);
        save("bd_snmovetrack", "id", 30L, "nowinvaccid", 99L);
        ListView v = open();
        // Four failing selections collect one tip each, in order. Two rows give the one-row tip.
        // File 1 has the wrong type. File 2 has no finalaudittrailid. Id 4 was never saved and
        // still gets the type tip.
        v.select(1L, 2L);
        v.clickItem(REALTIMEINV);
        v.select(1L);
        v.clickItem(REALTIMEINV);
        v.select(2L);
        v.clickItem(REALTIMEINV);
        v.select(4L);
        v.clickItem(REALTIMEINV);
        assertEquals(Arrays.asList("请选择一行数据。", "只有默认类型的序列号才能查询即时库存。", "此主档未关联即时库存。",
                "只有默认类型的序列号才能查询即时库存。"), v.tips());
        // File 3 resolves through rel 20 to track 30. Its nowinvaccid 99 and its own id 3 are
        // passed to the modal query form.
        v.select(3L);
        v.clickItem(REALTIMEINV);
        FormShowParameter shown = v.shownForms().get(0);
        assertEquals("bd_realtimeinvquery", shown.getFormId());
        assertEquals(99L, (Long) shown.getCustomParam("nowinvaccid"));
        assertEquals(3L, (Long) shown.getCustomParam("snmainfileid"));
        assertEquals("即时库存", shown.getCaption());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
    }

    @Test
    void expireTakesAtMostHundredRowsThenRefreshes() {
        ListView v = open();
        // With 101 ids the limit of 100 is exceeded, so the operation fails with a single tip. The
        // tips list is not expected to grow afterwards.
        v.select(LongStream.rangeClosed(1, 101).boxed().toArray());
        assertFalse(v.operate("expire").isSuccess());
        assertEquals(Collections.singletonList("一次最多处理100条数据，请重新选择。"), v.tips());
        // Single-row expire and unexpire are expected to succeed, each followed by one "refresh".
        v.select(1L);
        v.operate("expire");
        v.operate("unexpire");
        assertEquals(Arrays.asList("refresh", "refresh"), v.invokedOperations());
    }

    @Test
    void searchedInvOrgIsTakenByANewSerialNumber() {
        save("bos_org", "id", 7L, "number", "O7");
        ListView list = open();
        // The custom filter is a list of maps whose "FieldName" and "Value" entries are lists. The
        // org id is given as the string "7", while the bill's org is expected as pk 7L.
        Map<String, List<Object>> filter = new HashMap<>();
        filter.put("FieldName", Collections.singletonList("invorg.id"));
        filter.put("Value", Collections.singletonList("7"));
        list.search(Collections.singletonMap("customfilter", Collections.singletonList(filter)));
        FormShowParameter p = Host.parameterOf("bd_snmainfile");
        // The parent page id ties the new bill to the list, so the org filter just searched there
        // can reach the bill's invorg field.
        p.setParentPageId(list.getPageId());
        DynamicObject invorg = (DynamicObject) Host.open(p).getModel().getValue("invorg");
        assertEquals(7L, invorg.getPkValue());
    }
}
