// Stand-in for the platform's DataSetX map function: one result row per input row (stubs/, not the real platform).
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/** Callers extend it raw or as {@code MapFunction<RowX, RowX>}; rows are always RowX. */
public abstract class MapFunction<I, O> implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
