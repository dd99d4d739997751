// Stand-in for the platform's Collector: receives the result rows of a group reduce function (stubs/, not the real platform).
package kd.bos.algox;

public interface Collector {

    void collect(RowX row);
}
