// Stand-in for the platform's grouped DataSetX: aggregates by key fields, or a reduce function per group (stubs/, not the real platform).
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Rows;

public class GroupbyDataSetX extends DataSetX {

    private final DataSet source;
    private final String[] keys;
    private final GroupbyDataSet grouper;
    private DataSet result;

    GroupbyDataSetX(DataSet source, String[] keys) {
        super(null);
        this.source = source;
        this.keys = keys;
        this.grouper = source.groupBy(keys);
    }

    /** The aggregated rows (only the keys, one row per group, when no aggregate was asked). */
    @Override
    DataSet data() {
        if (result == null) {
            result = grouper.finish();
        }
        return result;
    }

    @Override
    public GroupbyDataSetX sum(String field) {
        grouper.sum(field);
        result = null;
        return this;
    }

    @Override
    public GroupbyDataSetX max(String field) {
        grouper.max(field);
        result = null;
        return this;
    }

    public GroupbyDataSetX max(String field, String alias) {
        grouper.max(field, alias);
        result = null;
        return this;
    }

    public GroupbyDataSetX min(String field) {
        grouper.min(field);
        result = null;
        return this;
    }

    public GroupbyDataSetX maxP(String orderField, String valueField) {
        grouper.maxP(orderField, valueField);
        result = null;
        return this;
    }

    public GroupbyDataSetX maxP(String orderField, String valueField, String alias) {
        grouper.maxP(orderField, valueField, alias);
        result = null;
        return this;
    }

    public GroupbyDataSetX minP(String orderField, String valueField) {
        grouper.minP(orderField, valueField);
        result = null;
        return this;
    }

    public GroupbyDataSetX minP(String orderField, String valueField, String alias) {
        grouper.minP(orderField, valueField, alias);
        result = null;
        return this;
    }

    /** Runs the function once per group; the rows it collects (possibly the input rows, changed) form the result. */
    @Override
    public DataSetX reduceGroup(GroupReduceFunction function) {
        RowMeta meta = source.getRowMeta();
        RowMeta resultMeta = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        Collector collector = row -> out.add(Rows.convert(resultMeta, row.values()));
        for (List<Object[]> group : Rows.groups(meta, source.rowList(), keys).values()) {
            List<RowX> rows = new ArrayList<>(group.size());
            for (Object[] r : group) {
                rows.add(new RowX(r.clone()));
            }
            function.reduce(rows, collector);
        }
        return new DataSetX(new DataSet(resultMeta, out));
    }
}
