/*
 * Exercises the bd_materialmftinfo form through the test host: defaults on a new record, a loaded
 * record, the F7 pickers' filters, field cascades, the version query button and the warehouse
 * lookup helpers. Each test resets the host and acts as user 1. open sets the request org to the
 * given create org before opening, and org, rel and save seed orgs, org relations and records
 * directly. Picker checks compare id sets from f7, and a null f7 result is asserted together with
 * the tip the form shows.
 */
package kd.bd.sbd.formplugin;

import static kd.bd.sbd.formplugin.Records.save;
import static kd.bd.sbd.formplugin.MaterialMftInfoWarehouseHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class MaterialMftInfoPluginTest {
    static final String F = "bd_materialmftinfo";
    static final String[] WHS = {"warehouse", "outwarehouse", "inwarehouse"};

    @BeforeEach
    void setUp() {
        Host.reset();
        RequestContext.get().setCurrUserId(1L);
    }

    static DynamicObject org(Object... kv) { return save("bos_org", kv); }

    static long id(DynamicObject o) { return (Long) o.getPkValue(); }

    /**
     * Returns the primary key of a base-data field's value, or null when the field is empty.
     */
    static Object pk(FormView v, String key) {
        DynamicObject o = (DynamicObject) v.getModel().getValue(key);
        return o == null ? null : o.getPkValue();
    }

    /**
     * Compares rows by their id property so that picker rows and saved records match as sets; a
     * null list passes through as null.
     */
    static Set<Object> ids(List<DynamicObject> list) {
        return list == null ? null : list.stream().map(o -> o.get("id")).collect(Collectors.toSet());
    }

    static Set<Object> ids(DynamicObject... os) { return ids(Arrays.asList(os)); }

    static FormView open(DynamicObject createorg) {
        RequestContext.get().setOrgId(createorg == null ? 0L : id(createorg));
        return Host.open(F);
    }

    /**
     * Stores a bos_org_relation from one org view to another, with the view codes passed through
     * as given.
     */
    static void rel(String fromview, DynamicObject from, String toview, DynamicObject to) {
        save("bos_org_relation", "fromview", fromview, "fromorg", id(from), "toview", toview, "toorg", id(to));
    }

    @Test
    void newRecordDefaults() {
        // Of the three rules, only the one that is both default and enabled may be picked as
        // bomversionrule.
        save("bd_bomversionrule_new", "isdefault", true, "enable", false);
        save("bd_bomversionrule_new", "enable", true);
        DynamicObject rule = save("bd_bomversionrule_new", "isdefault", true, "enable", true);
        DynamicObject inv = org("fisinventory", true);
        FormView v = open(inv);
        for (String k : new String[] {"location", "inwarelocation", "outwarelocation"}) assertFalse(v.isEnabled(k));
        // An inventory create org fills both supplyorgunitid and inwarorg with itself.
        assertEquals(Arrays.asList(rule.getPkValue(), id(inv), id(inv)),
            Arrays.asList(pk(v, "bomversionrule"), pk(v, "supplyorgunitid"), pk(v, "inwarorg")));
        // the company is no accounting org: the service maps nothing, the company lookup finds it
        DynamicObject company = org("fiscompany", true), plant = org("parent", company), store = org();
        // The relation runs from the company to store, and the plant's inwarorg is taken from it.
        rel("10", company, "05", store);
        v = open(plant);
        assertNull(pk(v, "supplyorgunitid"));
        assertEquals(store.getPkValue(), pk(v, "inwarorg"));
    }

    @Test
    void loadedRecord() {
        DynamicObject mat = save("bd_material");
        // Opening by primary key must not mark the model as changed, and the material field shows
        // masterid's value.
        FormView v = Host.open(F, save(F, "masterid", mat).getPkValue());
        assertFalse(v.isEnabled("location"));
        assertEquals(mat.getPkValue(), pk(v, "material"));
        assertFalse(v.getModel().getDataChanged());
    }

    @Test
    void materialAndUnitPickers() {
        DynamicObject o = org(), u1 = save("bd_measureunits"), u2 = save("bd_measureunits");
        save("bd_measureunits");
        // ok describes a material the pickers accept. Each flip replaces one value at index 2i+1
        // (enableproduct, enable, status, configproperties, createorg in turn), so five
        // near-misses are saved; for example, i = 2 sets status to "A".
        Object[] ok = {"enableproduct", true, "enable", true, "status", "C", "configproperties", "1", "createorg", o, "baseunit", u1};
        DynamicObject m = save("bd_material", ok);
        Object[] flips = {false, false, "A", "3", org()};
        for (int i = 0; i < flips.length; i++) {
            Object[] bad = ok.clone();
            bad[2 * i + 1] = flips[i];
            save("bd_material", bad);
        }
        save("bd_multimeasureunit", "materialid", m, "measureunitid", u2);
        FormView v = open(o);
        // Before a material is chosen, the unit picker refuses and adds a tip, and the masterid
        // picker lists only m.
        assertNull(v.f7("mftunit"));
        assertEquals(ids(m), ids(v.f7("masterid")));
        v.set("masterid", m.getPkValue());
        // The unit choices are the base unit u1 plus the multi-unit u2, and the third saved unit
        // is absent.
        assertEquals(ids(u1, u2), ids(v.f7("mftunit")));
        assertEquals(ids(u1, u2), ids(v.f7("minbatchunit")));
        v.set("mftunit", u2.getPkValue());
        // Once mftunit is set, minbatchunit offers only that unit; clearing mftunit makes that
        // picker refuse again, which gives the second tip.
        assertEquals(ids(u2), ids(v.f7("minbatchunit")));
        v.set("mftunit", null);
        assertNull(v.f7("minbatchunit"));
        assertEquals(Arrays.asList("请先录入物料。", "请先选择生产基本信息的“计量单位”。"), v.tips());
    }

    @Test
    void warehouseAndLocationPickers() {
        DynamicObject o = org(), l1 = save("bd_location"), l2 = save("bd_location"), l3 = save("bd_location");
        DynamicObject w1 = save("bd_warehouse"), w2 = save("bd_warehouse");
        for (DynamicObject l : new DynamicObject[] {l1, l2}) w1.getDynamicObjectCollection("entryentity").addNew().set("location", l);
        SaveServiceHelper.save(new DynamicObject[] {w1});
        // The warehouse pickers show only w1, the enabled setup with startstatus B. w2 has
        // startstatus A, and the third setup is disabled.
        save("im_warehousesetup", "org", o, "warehouse", w1, "startstatus", "B", "enable", true);
        save("im_warehousesetup", "org", o, "warehouse", w2, "startstatus", "A", "enable", true);
        save("im_warehousesetup", "org", o, "warehouse", save("bd_warehouse"), "startstatus", "B", "enable", false);
        FormView v = open(null);
        // With no orgs set, each warehouse picker refuses, and the tips are added in field order.
        for (String k : WHS) assertNull(v.f7(k));
        assertEquals(Arrays.asList("请先录入供货组织。", "请先选择调出库存组织。", "请先录入入库组织。"), v.tips());
        for (String k : new String[] {"supplyorgunitid", "outstorageunit", "inwarorg"}) v.set(k, o.getPkValue());
        for (String k : WHS) assertEquals(ids(w1), ids(v.f7(k)));
        v.set("inwarorg", org().getPkValue());
        // A fresh org without setups empties the in-warehouse picker instead of refusing.
        assertTrue(v.f7("inwarehouse").isEmpty());
        v.set("inwarehouse", w1.getPkValue());
        // Location choices come from the chosen warehouse's entry rows, here l1 and l2.
        assertEquals(ids(l1, l2), ids(v.f7("inwarelocation")));
        v.set("warehouse", w1.getPkValue());
        v.set("outwarehouse", w2.getPkValue());
        assertEquals(ids(l1, l2), ids(v.f7("location")));
        // Outwarehouse w2 has no location rows, and its location picker offers all three saved
        // locations.
        assertEquals(ids(l1, l2, l3), ids(v.f7("outwarelocation")));
    }

    @Test
    void orgDepartmentAndRulePickers() {
        FormView v = open(null);
        assertNull(v.f7("supplyorgunitid"));
        assertEquals(Arrays.asList("请先选择“生产信息创建组织”。"), v.tips());
        DynamicObject company = org("fiscompany", true, "fisaccounting", true);
        DynamicObject a = org("fisinventory", true, "parent", company), x = org(), y = org();
        // Org a is inventory-capable under an accounting company; one relation links a to x, and
        // the other links the company to y.
        rel("04", a, "05", x);
        rel("10", company, "05", y);
        DynamicObject d1 = org("parent", a), d2 = org(), d3 = org("parent", a);
        // d1 and d3 are children of a and d2 is not; only d1 combines duty 4 with parent a, so it
        // alone is offered as a department.
        long[][] duties = {{id(d1), 4}, {id(d2), 4}, {id(d3), 1}};
        for (long[] d : duties) save("bos_org_dutyrelation", "org", d[0], "orgduty", d[1]);
        v.set("createorg", a.getPkValue());
        // The supply orgs for a are a itself plus x through its relation; y is not listed.
        assertEquals(ids(a, x), ids(v.f7("supplyorgunitid")));
        assertEquals(ids(d1), ids(v.f7("departmentorgid")));
        // The last opened picker, the department one, opens with all sub-orgs included and in
        // single-select mode.
        assertEquals(Boolean.TRUE, v.f7Parameter().getCustomParam("isIncludeAllSub"));
        assertFalse(v.f7Parameter().isMultiSelect());
        // no accounting org: the company service gives its parent company, an accounting org
        DynamicObject b = org("parent", company);
        org("parent", b);
        v.set("createorg", b.getPkValue());
        assertEquals(Store.all("bos_org").size(), v.f7("supplyorgunitid").size());
        assertEquals(ids(y), ids(v.f7("inwarorg")));
        assertTrue(v.f7("departmentorgid").isEmpty());
        // Only a rule whose multype list contains A qualifies: "B,A" passes and "B" fails.
        DynamicObject r = save("bd_bomversionrule_new", "multype", "B,A");
        save("bd_bomversionrule_new", "multype", "B");
        assertEquals(ids(r), ids(v.f7("bomversionrule")));
    }

    @Test
    void fieldCascades() {
        DynamicObject u = save("bd_measureunits"), m = save("bd_material", "name", "Steel", "number", "M1", "baseunit", u);
        DynamicObject w1 = save("bd_warehouse", "isopenlocation", true), w2 = save("bd_warehouse");
        FormView v = open(null);
        v.set("masterid", m.getPkValue());
        // Choosing a material copies its base unit into mftunit and minbatchunit, and copies its
        // name and number. Clearing the material resets the units to null and the texts to blank.
        assertEquals(Arrays.asList(u.getPkValue(), u.getPkValue(), "Steel", "M1"), copied(v));
        v.set("masterid", null);
        assertEquals(Arrays.asList(null, null, "", ""), copied(v));
        v.set("warehouse", w1.getPkValue());
        assertTrue(v.isEnabled("location"));
        v.set("location", save("bd_location").getPkValue());
        // Switching to a warehouse without location management clears the location field and locks
        // it.
        v.set("warehouse", w2.getPkValue());
        assertNull(pk(v, "location"));
        assertFalse(v.isEnabled("location"));
        String[] orgs = {"supplyorgunitid", "outstorageunit", "inwarorg"}, locs = {"location", "outwarelocation", "inwarelocation"};
        // For each of the three org, warehouse and location triples, a warehouse with location
        // management unlocks its location field, and changing the matching org clears the
        // warehouse.
        for (int i = 0; i < 3; i++) {
            v.set(WHS[i], w1.getPkValue());
            assertTrue(v.isEnabled(locs[i]), locs[i]);
            v.set(orgs[i], org().getPkValue());
            assertNull(pk(v, WHS[i]), WHS[i]);
        }
        v.set("considerminbatch", true);
        // considerminbatch switches whether the min batch number and unit are mandatory.
        assertTrue(v.isMustInput("minbatchnum") && v.isMustInput("minbatchunit"));
        v.set("considerminbatch", false);
        assertFalse(v.isMustInput("minbatchnum") || v.isMustInput("minbatchunit"));
    }

    static List<Object> copied(FormView v) {
        // Returns mftunit, minbatchunit, the name text and the number in a fixed order, so one
        // assertion compares them all.
        return Arrays.asList(pk(v, "mftunit"), pk(v, "minbatchunit"), v.getModel().getValue("name").toString(), v.getModel().getValue("number"));
    }

    @Test
    void queryVersion() {
        // Only ver meets every filter (status C, enabled, createorg o, material info); each of the
        // other versions breaks exactly one of them.
        DynamicObject o = org("name", "Plant"), info = save(F, "createorg", o);
        DynamicObject ver = save("pdm_manuversion", "createorg", o, "material", info, "status", "C", "enable", true);
        save("pdm_manuversion", "createorg", o, "material", info, "status", "A", "enable", true);
        save("pdm_manuversion", "createorg", o, "material", info, "status", "C", "enable", false);
        save("pdm_manuversion", "createorg", org(), "material", info, "status", "C", "enable", true);
        save("pdm_manuversion", "createorg", o, "material", save(F), "status", "C", "enable", true);
        FormView v = Host.open(F, info.getPkValue());
        v.clickItem("bar_queryversion");
        // Without the query grant in o, the button only adds a tip and opens nothing. After the
        // grant it opens the version list, whose filters select ver alone.
        assertEquals(Arrays.asList("没有业务组织“Plant”的“生产版本”查询权限。"), v.tips());
        assertTrue(v.shownForms().isEmpty());
        save("perm_grant", "user", 1L, "org", id(o), "entity", "pdm_manuversion", "permitem", "47150e89000000ac");
        v.clickItem("bar_queryversion");
        ListShowParameter p = (ListShowParameter) v.shownForms().get(0);
        assertEquals("pdm_manuversion", p.getBillFormId());
        List<QFilter> fs = p.getListFilterParameter().getQFilters();
        assertEquals(ids(ver), ids(QueryServiceHelper.query("pdm_manuversion", "id", fs.toArray(new QFilter[0]))));
    }

    @Test
    void warehouseHelper() {
        DynamicObject o = org(), w1 = save("bd_warehouse"), w2 = save("bd_warehouse");
        // The setups in o are w1 (enabled with initstatus A), w2 (disabled), one with no
        // warehouse, and one with startstatus A; the lookups below show which of them count where.
        save("im_warehousesetup", "org", o, "warehouse", w1, "enable", true, "startstatus", "B", "initstatus", "A");
        save("im_warehousesetup", "org", o, "warehouse", w2, "enable", false, "startstatus", "B", "initstatus", "A");
        save("im_warehousesetup", "org", o, "enable", true, "startstatus", "B", "initstatus", "A");
        save("im_warehousesetup", "org", o, "warehouse", save("bd_warehouse"), "enable", true, "startstatus", "A");
        // The all-warehouse and finished-init lookups return only w1, while the unfinished-init
        // lookup returns w1 and w2.
        assertArrayEquals(new Long[] {id(w1)}, getAllWarehouseIDs(id(o)));
        assertArrayEquals(new Long[] {id(w1)}, getAllFinishInitWarehouseIDs(id(o)));
        assertEquals(new HashSet<>(Arrays.asList(id(w1), id(w2))), new HashSet<>(Arrays.asList(getAllUnFinishInitWarehouseIDs(id(o)))));
        // An org without setups yields an array holding one null, not an empty array.
        assertArrayEquals(new Long[] {null}, getAllWarehouseIDs(id(org())));
    }
}
