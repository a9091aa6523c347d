// Stand-in of the kd.bos platform: the status of a bill as a form shows it.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
