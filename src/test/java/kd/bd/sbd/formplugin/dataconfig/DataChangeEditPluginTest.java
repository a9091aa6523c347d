/*
 * Checks that dc_testbill's field states follow the newest audited, enabled msplan_dataconfig
 * record for its layout, with the rules picked by the bill's status. seed stores such a record
 * with one entry row per field rule. open shows the bill through Host, either new or loaded with a
 * given billstatus. state folds must-input, visible and enabled into three letters. The asserts
 * show that a checked enabled column turns a field off, and that rules are re-applied only after
 * an operation succeeds.
 */
package kd.bd.sbd.formplugin.dataconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DataChangeEditPluginTest {
    private static final String FORM = "dc_testbill";

    /** A qualifying service that turns its record down. */
    public static class Refuse {
        public boolean qualifies() {
            return false;
        }
    }

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    /** An audited, enabled record of the test form's layout; each rule: field key, then its checked columns. */
    private static DynamicObject seed(long modified, String classpath, String[]... rules) {
        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("msplan_dataconfig");
        dc.set("status", "C");
        dc.set("enable", true);
        dc.set("layoutsolution", "dclayout1");
        dc.set("modifytime", new Date(modified));
        dc.set("classpath", classpath);
        dc.set("methodname", "qualifies");
        // A rule's first element is the row's fieldkey, and every later element names a boolean
        // column set to true; {"f2"} leaves all of its columns off.
        for (String[] rule : rules) {
            DynamicObject row = dc.getDynamicObjectCollection("entryentity").addNew();
            row.set("fieldkey", rule[0]);
            for (int i = 1; i < rule.length; i++) {
                row.set(rule[i], true);
            }
        }
        // The record is saved here, so a caller that changes it afterwards must save it again, as
        // noMatchingRecordChangesNothing does.
        SaveServiceHelper.save(dc);
        return dc;
    }

    /** Opens the test bill: new when billStatus is null, else a stored bill of that billstatus. */
    private static FormView open(OperationStatus status, String billStatus) {
        BillShowParameter p = (BillShowParameter) Host.parameterOf(FORM);
        if (billStatus != null) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(FORM);
            bill.set("billstatus", billStatus);
            p.setPkId(SaveServiceHelper.save(bill)[0]);
        }
        p.setStatus(status);
        return Host.open(p);
    }

    /** must-input/visible/enabled of a field, as "mve" letters (upper case = on). */
    private static String state(FormView v, String key) {
        // For example, must-input off, visible and enabled gives "mVE", which is f1's state when
        // no record applies.
        return (v.isMustInput(key) ? "M" : "m") + (v.isVisible(key) ? "V" : "v") + (v.isEnabled(key) ? "E" : "e");
    }

    @Test
    void bindAppliesLatestQualifyingRecordByBillStatus() {
        // Record 2000 is the one applied, because 1000 is older and 3000 is refused; the nokey
        // rule names no field of the form, yet the other rules still apply.
        seed(2000, "", new String[]{"f1", "mustinput", "vnew", "vview", "vaudit", "enabled", "submitenabled"},
                new String[]{"f2"}, new String[]{"nokey", "mustinput", "vnew"});
        seed(1000, "", new String[]{"f2", "mustinput", "vnew", "vedit", "vview", "vsubmit", "vaudit"});
        seed(3000, Refuse.class.getName(), new String[]{"f2", "mustinput", "vnew", "vedit", "vview", "vsubmit", "vaudit"});
        List<String> seen = new ArrayList<>();
        // New uses vnew and enabled ("MVe"), billstatus A uses vedit ("MvE"), view uses vview
        // ("MVE"), B uses vsubmit and submitenabled ("Mve"), and C uses vaudit ("MVE").
        seen.add(state(open(OperationStatus.ADDNEW, null), "f1"));
        seen.add(state(open(OperationStatus.EDIT, "A"), "f1"));
        seen.add(state(open(OperationStatus.VIEW, "A"), "f1"));
        seen.add(state(open(OperationStatus.EDIT, "B"), "f1"));
        FormView audited = open(OperationStatus.EDIT, "C");
        seen.add(state(audited, "f1"));
        // f2's rule in record 2000 checks nothing, so f2 is hidden and not must-input; record
        // 1000's columns for f2 do not count.
        seen.add(state(audited, "f2"));
        assertEquals(Arrays.asList("MVe", "MvE", "MVE", "Mve", "MVE", "mvE"), seen);
    }

    @Test
    void noMatchingRecordChangesNothing() {
        String[] rule = {"f1", "mustinput", "enabled"};
        // Each record is stored qualifying and is then spoiled in one way (draft status, disabled,
        // other layout) and saved again, so f1 keeps "mVE".
        DynamicObject draft = seed(1000, "", rule), disabled = seed(2000, "", rule), other = seed(3000, "", rule);
        draft.set("status", "A");
        disabled.set("enable", false);
        other.set("layoutsolution", "other");
        SaveServiceHelper.save(new DynamicObject[]{draft, disabled, other});
        assertEquals("mVE", state(open(OperationStatus.ADDNEW, null), "f1"));
    }

    @Test
    void operationsApplyRulesOfTheStatusTheBillMovesInto() {
        seed(1000, "", new String[]{"f1", "vedit", "editenabled", "vsubmit", "auditenabled"});
        FormView v = open(OperationStatus.ADDNEW, null);
        List<String> seen = new ArrayList<>();
        seen.add(state(v, "f1"));
        // Save and unsubmit give vedit with editenabled ("mVe"), submit gives vsubmit ("mVE"), and
        // audit gives only auditenabled ("mve").
        for (String op : new String[]{"save", "submit", "unsubmit", "submit", "audit", "unaudit"}) {
            v.operate(op);
            seen.add(op + ":" + state(v, "f1"));
        }
        assertEquals(Arrays.asList("mvE", "save:mVe", "submit:mVE", "unsubmit:mVe", "submit:mVE", "audit:mve", "unaudit:mVe"), seen);
        // The save and submit options carry the applied record's layoutsolution.
        assertEquals("dclayout1", v.optionOf("save").get("layoutsolution"));
        assertEquals("dclayout1", v.optionOf("submit").get("layoutsolution"));
    }

    @Test
    void failedOperationAppliesNothing() {
        seed(1000, "", new String[]{"f1", "mustinput", "vnew", "vedit"}, new String[]{"f2", "vnew"});
        FormView v = open(OperationStatus.ADDNEW, null);
        // f1 is must-input on a new bill and is left blank, so save fails; f2 must keep its
        // new-bill state "mVE" rather than take the vedit rule, which would hide it.
        assertFalse(v.operate("save").isSuccess());
        assertEquals("mVE", state(v, "f2"));
    }
}
