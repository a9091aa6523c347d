/*
 * Checks the bd_recpaydimension form, whose recpaydimentry rows each hold one bd_recpaydimember,
 * with the ispay and isrec flags deciding which members may be picked. member saves a member with
 * its flags, and dim saves a dimension with its flags, issys and rows. numbers sorts member
 * numbers so that picker results compare regardless of order. Host.reset before each test means
 * picker lists count only the members that the test seeds.
 */
package kd.bd.sbd.formplugin.recpaydim;

import static kd.bd.sbd.formplugin.Records.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RecPayDimensionEditPluginTest {
    private static final String DIM = "bd_recpaydimension";

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static DynamicObject member(String number, boolean pay, boolean rec) {
        return save("bd_recpaydimember", "number", number, "ispay", pay, "isrec", rec);
    }

    /** A saved dimension whose rows hold the given members (null: a row without member). */
    private static Object dim(boolean pay, boolean rec, boolean sys, DynamicObject... members) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject(DIM);
        d.set("ispay", pay);
        d.set("isrec", rec);
        d.set("issys", sys);
        for (DynamicObject m : members) {
            d.getDynamicObjectCollection("recpaydimentry").addNew().set("rpdimember", m);
        }
        SaveServiceHelper.save(d);
        return d.getPkValue();
    }

    private static List<String> numbers(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    void savedDimensionIsLockedWhenSystemOrReferenced() {
        assertTrue(Host.open(DIM).isEnabled("flexpanelap"));
        Object free = dim(false, false, false);
        assertTrue(Host.open(DIM, free).isEnabled("bar_save"));
        FormView sys = Host.open(DIM, dim(false, false, true));
        assertFalse(sys.isEnabled("flexpanelap") || sys.isEnabled("bar_save"));
        // Once a purchase order refers to the free dimension, reopening it locks the panel and
        // save button, just as for a system dimension.
        save("pm_purorderbill", "paydimension", free);
        FormView used = Host.open(DIM, free);
        assertFalse(used.isEnabled("flexpanelap") || used.isEnabled("bar_save"));
    }

    @Test
    void saveButtonStoresTheRecord() {
        for (String form : new String[]{DIM, "bd_recpaydimember"}) {
            FormView v = Host.open(form);
            v.set("number", "N1");
            v.clickItem("bar_save");
            // Store.all holds exactly the N1 record, because the store is reset before each test.
            assertEquals(Arrays.asList("N1"), numbers(Store.all(form)));
        }
    }

    @Test
    void memberPickerFollowsFlagsAndLeavesOutOtherRows() {
        member("P", true, false);
        member("R", false, true);
        member("B", true, true);
        // Row 0 holds P2 and row 1 has no member. Row 1's picker offers pay members B and P, but
        // not P2 (used by row 0) and not the receive-only R. R joins once isrec is checked, and
        // row 0's own picker keeps P2.
        FormView v = Host.open(DIM, dim(true, false, false, member("P2", true, false), null));
        assertEquals(Arrays.asList("B", "P"), numbers(v.f7("rpdimember", 1)));
        v.set("isrec", true);
        assertEquals(Arrays.asList("B", "P", "R"), numbers(v.f7("rpdimember", 1)));
        assertEquals(Arrays.asList("B", "P", "P2", "R"), numbers(v.f7("rpdimember", 0)));
        FormView blank = Host.open(DIM);
        // With neither flag checked, the picker offers nothing.
        assertTrue(blank.f7("rpdimember").isEmpty());
        blank.set("isrec", true);
        assertEquals(Arrays.asList("B", "R"), numbers(blank.f7("rpdimember")));
    }

    @Test
    void uncheckingAFlagAsksThenClearsOrRestores() {
        FormView v = Host.open(DIM, dim(true, true, false, member("P", true, false), member("R", false, true),
                member("B", true, true)));
        v.set("ispay", false);
        assertEquals(Arrays.asList("更改“收付款计划适用”将清空对应的维度成员数据，确认更改？"), v.confirms());
        // Yes removes every row whose member has ispay, including B even though it also has isrec,
        // so only R is left.
        v.answer(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("R"), numbers(v.getModel().getEntryEntity("recpaydimentry").stream()
                .map(r -> r.getDynamicObject("rpdimember")).collect(Collectors.toList())));
        v.set("isrec", false);
        // No keeps isrec checked and leaves the remaining row in place.
        v.answer(MessageBoxResult.No);
        assertEquals(Boolean.TRUE, v.getModel().getValue("isrec"));
        assertEquals(1, v.getModel().getEntryEntity("recpaydimentry").size());
    }
}
