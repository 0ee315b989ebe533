package kd.bos.bill;

/**
 * Stand-in for the host's form status.
 */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
