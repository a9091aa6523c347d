/*
 * Checks how pay and receive dimensions lock bill fields. A bd_recpaydimension lists
 * bd_recpaydimember records, and each member maps a bill entity to a material field and an
 * optional related field. A bill row's mapped fields are disabled when the row traces back to an
 * upstream bill that carries such a dimension. row builds billentry rows with billentry_lk link
 * rows, member and dimension store the configuration, and save returns the stored id used in
 * links. Locks are computed when the form opens and after a successful operation, and a failure
 * while computing them is logged without stopping the form.
 */
package kd.bd.sbd.formplugin.recpaydim;

import static kd.bd.sbd.formplugin.Records.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BaseRecPayDimEditPluginTest {
    // table ids of the test metadata
    static final long ORDER = 901, PCON = 904, SCON = 905, AP = 906, NOTICE = 907, AR = 909;

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    @Test
    void orderLocksRowsFromContractsWithDimension() {
        long dim = dimension(member("pm_purorderbill", "billentry.material", "payentry.payamount"),
                member("sm_salorder", "billentry.qty", null));
        long con = save(record("conm_purcontract", "paydimension", dim));
        long noDimCon = save(record("conm_purcontract"));
        DynamicObject order = record("pm_purorderbill", "paydimension", dim);
        // Row 1 links to a contract with the dimension and row 2 to one without, so only row 0's
        // material locks; qty stays open because this dimension maps qty only for sm_salorder.
        row(order, 1, PCON, con, 0);
        row(order, 2, PCON, noDimCon, 0);
        FormView v = Host.open("pm_purorderbill", save(order));
        assertFalse(v.isEnabled("paycondition") || v.isEnabled("paydimension") || v.isEnabled("material", 0));
        assertTrue(v.isEnabled("qty", 0) && v.isEnabled("material", 1));

        // With only dimensionless contracts upstream nothing locks, not even the header dimension.
        DynamicObject other = record("pm_purorderbill", "paydimension", dim);
        row(other, 3, PCON, noDimCon, 0);
        v = Host.open("pm_purorderbill", save(other));
        assertTrue(v.isEnabled("paydimension") && v.isEnabled("material", 0));

        long recDim = dimension(member("sm_salorder", "billentry.qty", null));
        // Sales orders follow the same rule through recdimension and reccondition, with a sales
        // contract upstream.
        DynamicObject sale = record("sm_salorder", "recdimension", recDim);
        row(sale, 4, SCON, save(record("conm_salcontract", "recdimension", recDim)), 0);
        v = Host.open("sm_salorder", save(sale));
        assertFalse(v.isEnabled("reccondition") || v.isEnabled("recdimension") || v.isEnabled("qty", 0));
        assertTrue(v.isEnabled("material", 0));
    }

    @Test
    void downstreamBillLocksRowsOfItsFirstUpstreamBillWithDimension() {
        DynamicObject matMember = member("im_purinbill", "billentry.material", null);
        DynamicObject qtyMember = member("im_purinbill", "billentry.qty", null);
        long matDim = dimension(matMember), qtyDim = dimension(qtyMember);
        long order = save(record("pm_purorderbill", "paydimension", matDim));
        long con = save(record("conm_purcontract", "paydimension", qtyDim));
        long noDimCon = save(record("conm_purcontract"));
        long ap = save(record("ap_finapbill", "paydimension", qtyDim));
        DynamicObject notice = record("pm_receiptnotice");
        row(notice, 11, ORDER, order, 0, PCON, con, 0);     // order wins over contract
        row(notice, 12, PCON, noDimCon, 0, AP, ap, 0);      // contract wins over financial bill
        long noticeId = save(notice);
        DynamicObject in = record("im_purinbill");
        // Row 21 links to a contract whose dimension maps qty, so row 0 locks qty and keeps
        // material open.
        row(in, 21, PCON, con, 0);
        // Row 22 reaches notice row 11, where the order is chosen, so row 1 locks material; row 23
        // reaches notice row 12, where the dimensionless contract is chosen, so row 2 keeps both
        // fields open.
        row(in, 22, NOTICE, noticeId, 11);
        row(in, 23, NOTICE, noticeId, 12);
        DynamicObject notice2 = record("pm_receiptnotice");
        row(notice2, 31, NOTICE, noticeId, 11);             // climbs past a second notice
        // Row 24 reaches notice2 row 31, which links back to notice row 11, so row 3 locks
        // material just like row 1.
        row(in, 24, NOTICE, save(notice2), 31);
        long inId = save(in);

        FormView v = Host.open("im_purinbill", inId);
        assertFalse(v.isEnabled("qty", 0) || v.isEnabled("material", 1) || v.isEnabled("material", 3));
        assertTrue(v.isEnabled("material", 0) && v.isEnabled("qty", 1) && v.isEnabled("qty", 3));
        assertTrue(v.isEnabled("material", 2) && v.isEnabled("qty", 2));

        // A member with enable "0" no longer locks its field; the form is reopened because locks
        // are read when it opens.
        qtyMember.set("enable", "0");
        save(qtyMember);
        v = Host.open("im_purinbill", inId);
        assertTrue(v.isEnabled("qty", 0) && !v.isEnabled("material", 1));
        matMember.set("enable", "0");
        save(matMember);
        assertTrue(Host.open("im_purinbill", inId).isEnabled("material", 1));
    }

    @Test
    void newChangeBillsAndOperationsRecomputeLocks() {
        DynamicObject changeMember = member("pm_xspurorderbill", "billentry.material", null);
        long dim = dimension(member("pm_purorderbill", "billentry.material", null), changeMember);
        DynamicObject con = record("conm_purcontract");
        DynamicObject order = record("pm_purorderbill", "paydimension", dim);
        row(order, 1, PCON, save(con), 0);
        FormView v = Host.open("pm_purorderbill", save(order));
        assertTrue(v.isEnabled("material", 0));

        // The contract gains the dimension only after the order is open, so the open form keeps
        // material enabled until something recomputes.
        con.set("paydimension", dim);
        save(con);
        v.setMustInput("paycondition", true);
        // The forced must-input condition makes save fail, and a failed save leaves the locks
        // unchanged.
        assertFalse(v.operate("save").isSuccess());
        assertTrue(v.isEnabled("paydimension") && v.isEnabled("material", 0));
        assertTrue(v.operate("unsubmit").isSuccess());
        assertFalse(v.isEnabled("paydimension") || v.isEnabled("material", 0));
        // Save and unaudit each recompute on a fresh order whose contract gained the dimension
        // after opening; op is passed as the failure message.
        for (String op : new String[]{"save", "unaudit"}) {
            DynamicObject c = record("conm_purcontract");
            DynamicObject o = record("pm_purorderbill", "paydimension", dim);
            row(o, 3, PCON, save(c), 0);
            FormView w = Host.open("pm_purorderbill", save(o));
            c.set("paydimension", dim);
            save(c);
            assertTrue(w.operate(op).isSuccess());
            assertFalse(w.isEnabled("paydimension") || w.isEnabled("material", 0), op);
        }

        v.operate("new");
        assertTrue(v.isEnabled("paycondition") && v.isEnabled("paydimension"));

        // A change bill keeps material open even though its own material is mapped and it links to
        // a contract with the dimension.
        DynamicObject change = record("pm_xspurorderbill", "paydimension", dim);
        row(change, 2, PCON, con.getLong("id"), 0);
        assertTrue(Host.open("pm_xspurorderbill", save(change)).isEnabled("material", 0));
    }

    @Test
    void failureInsideIsLoggedAndFormOpens() {
        List<LogRecord> logged = new ArrayList<>();
        Logger log = Logger.getLogger(BaseRecPayDimEditPlugin.class.getName());
        // The filter collects every record on the plugin's logger, and because List.add returns
        // true it still lets them through.
        log.setFilter(logged::add);
        dimension(member("im_purinbill", "billentry.material", null));
        // the AR bill's form has no recdimension, so reading its dimension fails
        DynamicObject in = record("im_purinbill", "billno", "IN-1");
        row(in, 1, AR, save(record("ar_finarbill")), 0);
        FormView v = Host.open("im_purinbill", save(in));
        assertFalse(v.isCancelled());
        assertEquals("IN-1", v.getModel().getValue("billno"));
        // The filter is removed before the asserts, so a failing assert cannot leave it on the
        // shared logger.
        log.setFilter(null);
        assertEquals(Level.SEVERE, logged.get(0).getLevel());
    }

    private static long save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o.getLong("id");
    }

    /** An entry row with its link rows, given as (source table id, source bill id, source row id) triples. */
    private static void row(DynamicObject bill, long id, long... links) {
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("id", id);
        // Every three longs make one link row; for example, row(order, 1, PCON, con, 0) gives
        // stableid 904, sbillid con and sid 0. A count that is not a multiple of three indexes
        // past the array.
        for (int i = 0; i < links.length; i += 3) {
            DynamicObject lk = row.getDynamicObjectCollection("billentry_lk").addNew();
            lk.set("billentry_lk_stableid", links[i]);
            lk.set("billentry_lk_sbillid", links[i + 1]);
            lk.set("billentry_lk_sid", links[i + 2]);
        }
    }

    /** An enabled member mapping one bill's material field and related field. */
    private static DynamicObject member(String billEntity, String matKey, String prKey) {
        // The bill entity is stored as a bos_entityobject first, so that the colmap businessbill
        // can refer to it.
        DynamicObject type = record("bos_entityobject", "id", billEntity);
        SaveServiceHelper.save(new DynamicObject[]{type});
        DynamicObject m = record("bd_recpaydimember", "enable", "1");
        DynamicObject map = m.getDynamicObjectCollection("colmap").addNew();
        map.set("businessbill", type);
        map.set("matfieldkey", matKey);
        map.set("prfieldkey", prKey);
        save(m);
        return m;
    }

    private static long dimension(DynamicObject... members) {
        DynamicObject d = record("bd_recpaydimension");
        for (DynamicObject m : members) {
            d.getDynamicObjectCollection("recpaydimentry").addNew().set("rpdimember", m);
        }
        return save(d);
    }
}
