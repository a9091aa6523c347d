/*
 * Tests the bd_warehouse form's location-management switch, its location entry, and the new
 * operation's org and permission checks. open saves a warehouse with one entry row per given
 * location, sets masterid to the warehouse's own id and opens it in the given status. stock seeds
 * a real-time balance of one unit for the open warehouse, at a location or without one. Each test
 * resets the host, acts as user 7 and seeds locations L1 and L2.
 */
package kd.bd.sbd.formplugin;

import static kd.bd.sbd.formplugin.Records.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class WarehouseFormPluginTest {
    static final String CLOSE = "请先将仓位的库存消耗完后，再关闭仓位管理。";
    DynamicObject l1, l2;

    @BeforeEach
    void seed() {
        Host.reset();
        RequestContext.get().setCurrUserId(7);
        l1 = save("bd_location", "number", "L1", "name", "Shelf1");
        l2 = save("bd_location", "number", "L2", "name", "Shelf2");
    }

    /** Opens a saved warehouse (masterid = its id) with one entry row per location. */
    static FormView open(boolean on, OperationStatus status, DynamicObject... locs) {
        DynamicObject w = save("bd_warehouse", "number", "W1", "isopenlocation", on);
        for (DynamicObject l : locs) w.getDynamicObjectCollection("entryentity").addNew().set("location", l);
        // masterid can be set only after the first save has assigned the primary key, which is why
        // a second save follows.
        w.set("masterid", w.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{w});
        // The host's default show parameter is given the primary key and the status before the
        // form opens.
        FormShowParameter p = Host.parameterOf("bd_warehouse");
        p.setPkId(w.getPkValue());
        p.setStatus(status);
        return Host.open(p);
    }

    static FormView open(boolean on, DynamicObject... locs) {
        return open(on, OperationStatus.EDIT, locs);
    }

    static void stock(FormView v, DynamicObject loc) {
        save("im_inv_realbalance", "warehouse", v.getModel().getDataEntity().getPkValue(), "location", loc,
                "qty", BigDecimal.ONE);
    }

    static Object on(FormView v) {
        return v.getModel().getValue("isopenlocation");
    }

    static int rows(FormView v) {
        return v.getModel().getEntryEntity("entryentity").size();
    }

    @Test
    void bindFollowsSwitchAndStatus() {
        // A new unsaved form has the switch off: advconap is locked, location is optional and
        // adding rows is allowed. A saved warehouse opened in VIEW with the switch on unlocks
        // advconap and makes location mandatory, while both row buttons stay disabled.
        FormView v = Host.open("bd_warehouse");
        assertFalse(v.isEnabled("advconap"));
        assertFalse(v.isMustInput("location"));
        assertTrue(v.isEnabled("btnaddrow"));
        v = open(true, OperationStatus.VIEW, l1);
        assertTrue(v.isEnabled("advconap"));
        assertTrue(v.isMustInput("location"));
        assertFalse(v.isEnabled("btnaddrow") || v.isEnabled("btndelrow"));
    }

    @Test
    void turnOnUnsaved() {
        FormView v = Host.open("bd_warehouse");
        // Turning the switch on before the first save is rejected, and the switch reverts.
        v.set("number", "W9");
        v.set("isopenlocation", true);
        assertEquals(Arrays.asList("请先保存仓库，再开启仓位管理。"), v.errors());
        assertEquals(false, on(v));
    }

    @Test
    void turnOnWithStockWithoutLocation() {
        FormView v = open(false);
        // Stock held without a location blocks turning the switch on.
        stock(v, null);
        v.set("isopenlocation", true);
        assertEquals(Arrays.asList("请先将仓库的库存消耗完后，再开启仓位管理。"), v.errors());
        assertEquals(false, on(v));
    }

    @Test
    void turnOn() {
        FormView v = open(false);
        v.set("isopenlocation", true);
        assertTrue(v.errors().isEmpty());
        assertTrue(v.isEnabled("advconap"));
        assertTrue(v.isMustInput("location"));
        // Turning the switch on adds one location row to the empty entry.
        assertEquals(1, rows(v));
    }

    @Test
    void turnOffOneRowWithStock() {
        FormView v = open(true, l1);
        stock(v, l1);
        // One stocked row gives the single close error and keeps the switch on.
        v.set("isopenlocation", false);
        assertEquals(Arrays.asList(CLOSE), v.errors());
        assertEquals(true, on(v));
    }

    @Test
    void turnOffRowsWithStock() {
        FormView v = open(true, l1, l2);
        stock(v, l1);
        stock(v, l2);
        v.set("isopenlocation", false);
        String m = v.messages().get(0);
        // Two stocked rows give a summary message that counts them and lists each one as its
        // number and name on a separate line.
        assertTrue(m.startsWith("无法关闭仓位管理，2个仓位已有库存，请消耗完再处理。\n"), m);
        assertTrue(m.contains("\nL1 Shelf1") && m.contains("\nL2 Shelf2"), m);
        assertEquals(true, on(v));
    }

    @Test
    void turnOffConfirm() {
        // One row holds l1 and the other has no location. Switching off drops the empty row before
        // the confirm. Answering No keeps the switch on, and answering Yes clears the entry and
        // turns the switch off.
        FormView v = open(true, l1, null);
        v.set("isopenlocation", false);
        assertEquals(1, rows(v));
        assertEquals(Arrays.asList("未开启仓位管理将清空仓位分录，是否继续？"), v.confirms());
        v.answer(MessageBoxResult.No);
        assertEquals(true, on(v));
        v.set("isopenlocation", false);
        v.answer(MessageBoxResult.Yes);
        assertEquals(0, rows(v));
        assertEquals(false, on(v));
    }

    @Test
    void changeLocationWithStock() {
        FormView v = open(true, l1);
        stock(v, l1);
        // Changing the location of a stocked row is refused, and location_id keeps l1.
        v.set("location", l2.getPkValue(), 0);
        assertEquals(Arrays.asList(CLOSE), v.errors());
        assertEquals(l1.getPkValue(), v.getModel().getValue("location_id", 0));
    }

    @Test
    void deleteRowWithStock() {
        FormView v = open(true, l1, l2);
        stock(v, l1);
        // Deleting a single stocked row is refused with one error, and both rows remain.
        v.deleteRows("entryentity", 0);
        assertEquals(Arrays.asList("请先将仓位的库存消耗完后，再删除仓位。"), v.errors());
        assertEquals(2, rows(v));
    }

    @Test
    void deleteRowsWithStock() {
        FormView v = open(true, l1, l2);
        stock(v, l1);
        stock(v, l2);
        v.deleteRows("entryentity", 0, 1);
        // Deleting two stocked rows gives a counted summary message instead, and no row is
        // removed.
        assertTrue(v.messages().get(0).startsWith("删除仓位失败，2个仓位"));
        assertEquals(2, rows(v));
    }

    @Test
    void deleteLastRowKeepsOne() {
        FormView v = open(true, l1);
        // Deleting the only row leaves one row whose location is empty.
        v.deleteRows("entryentity", 0);
        assertEquals(1, rows(v));
        assertNull(v.getModel().getValue("location", 0));
    }

    List<String> newTips() {
        FormView v = Host.open("bd_warehouse");
        // Runs the new operation on a fresh form and returns the tips it raised.
        v.operate("new");
        return v.tips();
    }

    void org() {
        save("bos_org", "id", 100L, "number", "O1", "name", "Org1");
        // Makes org 100 the request org, so the new operation's checks run against it.
        RequestContext.get().setOrgId(100);
    }

    void grant() {
        // Grants user 7 the given permission item on bd_warehouse in org 100.
        save("perm_grant", "user", 7L, "org", 100L, "entity", "bd_warehouse", "permitem", "47156aff000000ac");
    }

    @Test
    void newWithoutCreateOrg() {
        // With no request org set, the new operation stops at the create-org tip.
        assertEquals(Arrays.asList("请选择创建组织。"), newTips());
    }

    @Test
    void newWithoutPermission() {
        org();
        assertEquals(Arrays.asList("您没有当前组织的操作权限。"), newTips());
    }

    @Test
    void newWhenNoOrgMayCreate() {
        org();
        grant();
        // With the grant in place but no bos_createorg row at all, a different tip appears.
        assertEquals(Arrays.asList("业务组织无仓库的创建权限，请检查数据。"), newTips());
    }

    @Test
    void newWhenOrgMayNotCreate() {
        org();
        grant();
        // A bos_createorg row exists only for org 200, so creation is refused for org 100. The
        // next test records org 100, and new then passes with no tip.
        save("bos_createorg", "entity", "bd_warehouse", "org", 200L);
        assertEquals(Arrays.asList("组织无基础数据创建权限。"), newTips());
    }

    @Test
    void newAllowed() {
        org();
        grant();
        save("bos_createorg", "entity", "bd_warehouse", "org", 100L);
        assertEquals(Arrays.asList(), newTips());
    }
}
