// Stand-in for the platform's JoinDataSetX: an equi-join of two DataSetX on key pairs (stubs/, not the real platform).
package kd.bos.algox;

import kd.bos.algo.JoinDataSet;

public class JoinDataSetX {

    private final JoinDataSet join;

    JoinDataSetX(JoinDataSet join) {
        this.join = join;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        join.on(leftField, rightField);
        return this;
    }

    /** The result columns: fields of the left rows, then of the right rows. */
    public DataSetX select(String[] leftFields, String[] rightFields) {
        return new DataSetX(join.select(leftFields, rightFields).finish());
    }

    /** The result columns, each name from the left rows when they have it, else from the right rows. */
    public DataSetX select(String[] fields) {
        return new DataSetX(join.select(fields).finish());
    }
}
