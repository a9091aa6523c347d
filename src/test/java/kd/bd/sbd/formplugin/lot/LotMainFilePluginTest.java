/*
 * Checks the lot form bd_lot, which fills its entryentity grid and its list from the
 * bd_lotmovetrack rows whose lot is the open lot, newest first, and opens the source bill from a
 * bill-number link. track stores one move track against dc_testbill with qty 3. billnos pulls one
 * string field from each row so that lists can be compared in order. Host.reset before each test
 * keeps tracks from one test out of the next.
 */
package kd.bd.sbd.formplugin.lot;

import static kd.bd.sbd.formplugin.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class LotMainFilePluginTest {
    @BeforeEach
    void setUp() {
        Host.reset();
    }

    /** A track of a dc_testbill, a bill whose metadata gives it an id of its own. */
    static void track(Object lot, String billno, Object billid) {
        save("bd_lotmovetrack", "lot", lot, "billentity", "dc_testbill", "billno", billno, "billid", billid, "qty", 3);
    }

    static List<String> billnos(List<DynamicObject> rows, String field) {
        return rows.stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void newLotListsTracksOfLotZero() {
        // An unsaved lot matches tracks whose lot is 0, so only T0 is listed and T5 is left out.
        track(0L, "T0", 0L);
        track(5L, "T5", 0L);
        assertEquals(Arrays.asList("T0"), billnos(Host.open("bd_lot").listData(), "billno"));
    }

    @Test
    void savedLotShowsItsTracksNewestFirst() {
        DynamicObject lot = BusinessDataServiceHelper.newDynamicObject("bd_lot");
        // This stored OLD row is not shown when the lot opens, because the grid is rebuilt from
        // the tracks.
        lot.getDynamicObjectCollection("entryentity").addNew().set("ebillno", "OLD");
        SaveServiceHelper.save(new DynamicObject[]{lot});
        track(lot.getPkValue(), "B1", 0L);
        track(9L, "X", 0L);
        track(lot.getPkValue(), "B2", 0L);
        FormView view = Host.open("bd_lot", lot.getPkValue());
        // B2 was saved after B1 and comes first; the track for lot 9 is left out.
        assertEquals(Arrays.asList("B2", "B1"), billnos(view.getModel().getEntryEntity("entryentity"), "ebillno"));
        // Row 1 is B1's track, whose billentity and qty land in ebillentity_id and eqty.
        assertEquals("dc_testbill", view.getModel().getValue("ebillentity_id", 1));
        assertEquals(3, view.getModel().getEntryRowEntity("entryentity", 1).getBigDecimal("eqty").intValue());
        // Filling the grid on open must not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());
        assertEquals(Arrays.asList("B2", "B1"), billnos(view.listData(), "billno"));
    }

    @Test
    void gridWithoutVisibleSettingStaysEmpty() {
        // bd_lot_nogrid has no visible setting for its grid, so the grid stays empty while the
        // list still shows the lot's track.
        DynamicObject lot = save("bd_lot_nogrid");
        track(lot.getPkValue(), "B1", 0L);
        FormView view = Host.open("bd_lot_nogrid", lot.getPkValue());
        assertTrue(view.getModel().getEntryEntity("entryentity").isEmpty());
        assertEquals(Arrays.asList("B1"), billnos(view.listData(), "billno"));
    }

    private FormView openLotWithTrack(Object billid, String billno) {
        DynamicObject lot = save("bd_lot");
        track(lot.getPkValue(), billno, billid);
        return Host.open("bd_lot", lot.getPkValue());
    }

    @Test
    void billNoLinksOpenTheSourceBill() {
        DynamicObject bill = save("dc_testbill", "billno", "PI-1");
        FormView view = openLotWithTrack(bill.getPkValue(), "PI-1");
        // Both the list's billno link and the grid's ebillno link are followed, and each must show
        // the source bill read-only in a new main tab.
        view.hyperLink("billno", 0);
        view.hyperLink("ebillno", 0);
        assertEquals(2, view.shownForms().size());
        for (Object shown : view.shownForms()) {
            BillShowParameter p = (BillShowParameter) shown;
            assertEquals("dc_testbill", p.getFormId());
            assertEquals(bill.getPkValue(), p.getPkId());
            assertEquals(OperationStatus.VIEW, p.getStatus());
            assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        }
    }

    @Test
    void trackWithoutBillIdOpensNothing() {
        // With billid 0 no form is shown, even though the track has a bill number.
        FormView view = openLotWithTrack(0L, "PI-1");
        view.hyperLink("billno", 0);
        assertTrue(view.shownForms().isEmpty());
    }

    @Test
    void unknownBillNoOpensNothing() {
        save("dc_testbill", "billno", "PI-1");
        // The billid is 0 and PI-404 matches no stored bill, so the ebillno link shows nothing.
        FormView view = openLotWithTrack(0L, "PI-404");
        view.hyperLink("ebillno", 0);
        assertTrue(view.shownForms().isEmpty());
    }
}
