// Stand-in for the platform's DataSetX: the job-side row set; here the same in-memory rows as DataSet (stubs/, not the real platform).
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Rows;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {

    private final DataSet data;

    DataSetX(DataSet data) {
        this.data = data;
    }

    /** The rows (stub-internal). */
    DataSet data() {
        return data;
    }

    public RowMeta getRowMeta() {
        return data().getRowMeta();
    }

    public DataSetX select(String... fields) {
        return new DataSetX(data().select(fields));
    }

    public DataSetX select(String fields) {
        return new DataSetX(data().select(fields));
    }

    public DataSetX filter(String expr) {
        return new DataSetX(data().filter(expr));
    }

    public DataSetX filter(FilterFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : data().rowList()) {
            if (function.test(new RowX(row.clone()))) {
                out.add(row);
            }
        }
        return new DataSetX(new DataSet(getRowMeta(), out));
    }

    public DataSetX addField(String expr, String alias) {
        return new DataSetX(data().addField(expr, alias));
    }

    public DataSetX addFields(Field[] fields, Object[] values) {
        return new DataSetX(data().addFields(fields, values));
    }

    public DataSetX removeFields(String... fields) {
        return new DataSetX(data().removeFields(fields));
    }

    public DataSetX union(DataSetX... others) {
        DataSet[] sets = new DataSet[others.length];
        for (int i = 0; i < others.length; i++) {
            sets[i] = others[i].data();
        }
        return new DataSetX(data().union(sets));
    }

    public JoinDataSetX join(DataSetX other) {
        return new JoinDataSetX(data().join(other.data()));
    }

    public JoinDataSetX join(DataSetX other, JoinType type) {
        return new JoinDataSetX(data().join(other.data(), type));
    }

    public JoinDataSetX leftJoin(DataSetX other) {
        return new JoinDataSetX(data().leftJoin(other.data()));
    }

    public GroupbyDataSetX groupBy(String... fields) {
        return new GroupbyDataSetX(data(), fields == null ? new String[0] : fields);
    }

    /** On a grouped set adds the aggregate to its grouping; on any other set aggregates all rows as one group. */
    public DataSetX sum(String field) {
        return groupBy().sum(field);
    }

    /** On a grouped set adds the aggregate to its grouping; on any other set aggregates all rows as one group. */
    public DataSetX max(String field) {
        return groupBy().max(field);
    }

    /** The whole set as one group. */
    public DataSetX reduceGroup(GroupReduceFunction function) {
        return groupBy().reduceGroup(function);
    }

    public DataSetX map(MapFunction<?, ?> function) {
        RowMeta meta = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : data().rowList()) {
            RowX result = function.map(new RowX(row.clone()));
            if (result != null) {
                out.add(Rows.convert(meta, result.values()));
            }
        }
        return new DataSetX(new DataSet(meta, out));
    }

    public DataSetX orderBy(String... orders) {
        return new DataSetX(data().orderBy(orders));
    }

    /** Writes the rows to the output (cast to its fields by position when the counts agree). */
    public void output(DataSetOutput output) {
        RowMeta meta = output.getRowMeta();
        List<Object[]> out = new ArrayList<>();
        boolean cast = meta != null && meta.getFieldCount() == getRowMeta().getFieldCount();
        for (Object[] row : data().rowList()) {
            out.add(cast ? Rows.convert(meta, row) : row);
        }
        output.setResult(new DataSet(cast ? meta : getRowMeta(), out));
    }
}
