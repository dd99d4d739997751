// Stand-in for the platform's DataSet group reduce function: the rows of one group in, result rows out (stubs/, not the real platform).
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

public abstract class ReduceGroupFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract Iterator<Object[]> reduce(Iterator<Row> rows);

    public abstract RowMeta getResultRowMeta();
}
