// Stand-in for the platform's balance model field kinds (stubs/, not the real platform).
package kd.bos.entity.balance;

public enum BizDataType {
    /** a dimension field of the balance model */
    DIM
}
