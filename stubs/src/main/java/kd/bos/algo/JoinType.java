// Stand-in for the platform's JoinType (stubs/, not the real platform).
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
