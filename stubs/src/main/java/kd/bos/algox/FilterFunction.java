// Stand-in for the platform's DataSetX filter function: keeps the rows it returns true for (stubs/, not the real platform).
package kd.bos.algox;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract boolean test(RowX row);
}
