// Stand-in for the platform's OperationStatus of an opened form (stubs/, not the real platform).
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
