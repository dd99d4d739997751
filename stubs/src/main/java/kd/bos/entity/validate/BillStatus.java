// Stand-in for the platform's bill status enum (stubs/, not the real platform).
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C
}
