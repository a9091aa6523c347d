/*
 * Fixed key sets for the receipt/payment dimension: the default pay-side and receive-side bill
 * lists, their union, and the entry keys those bills use. All of them are unmodifiable, so callers
 * share them but cannot change them.
 */
package kd.bd.sbd.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 收付款维度常量：标准单据及其物料明细、收付款计划分录标识
 */
public final class RecPayConst {

    /** 付款维度默认单据：采购订单、采购合同、委外加工单、应付单 */
    public static final List<String> PAY_DEFAULT_BILLS = Collections.unmodifiableList(
        Arrays.asList("pm_purorderbill", "conm_purcontract", "sctm_scpo", "ap_finapbill"));

    /** 收款维度默认单据：销售订单、销售合同、应收单 */
    public static final List<String> REC_DEFAULT_BILLS = Collections.unmodifiableList(
        Arrays.asList("sm_salorder", "conm_salcontract", "ar_finarbill"));

    /** 标准单据 */
    public static final Set<String> STANDARD_BILL_KEYS;

    /** 标准单据的物料明细分录 */
    public static final Set<String> MAT_ENTRY_KEYS = Collections.singleton("billentry");

    /** 标准单据的收付款计划分录 */
    public static final Set<String> PR_ENTRY_KEYS = Collections.singleton("payentry");

    static {
        // The union is built once in the static block, and the seven bill keys are distinct, so
        // the set holds seven entries.
        Set<String> keys = new HashSet<>(PAY_DEFAULT_BILLS);
        keys.addAll(REC_DEFAULT_BILLS);
        STANDARD_BILL_KEYS = Collections.unmodifiableSet(keys);
    }

    private RecPayConst() {
    }
}
