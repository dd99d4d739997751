// Stand-in for the platform's GroupbyDataSet: aggregates of a DataSet grouped by key fields (stubs/, not the real platform).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.impl.Expression;
import kd.bos.algo.impl.Rows;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggs;

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        List<String> names = new ArrayList<>(new LinkedHashSet<>(Rows.flatten(keys)));
        this.keys = names.toArray(new String[0]);
        this.aggs = new ArrayList<>();
    }

    /** Adds an aggregate {kind, field, alias, orderField} to this grouping. */
    private GroupbyDataSet agg(String kind, String field, String alias, String orderField) {
        aggs.add(new String[]{kind, field, alias == null ? field : alias, orderField});
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return agg("sum", field, field, null);
    }

    public GroupbyDataSet max(String field) {
        return agg("max", field, field, null);
    }

    public GroupbyDataSet max(String field, String alias) {
        return agg("max", field, alias, null);
    }

    public GroupbyDataSet min(String field) {
        return agg("min", field, field, null);
    }

    /** The value of valueField in the row with the greatest orderField. */
    public GroupbyDataSet maxP(String orderField, String valueField) {
        return agg("maxP", valueField, valueField, orderField);
    }

    public GroupbyDataSet maxP(String orderField, String valueField, String alias) {
        return agg("maxP", valueField, alias, orderField);
    }

    /** The value of valueField in the row with the least orderField. */
    public GroupbyDataSet minP(String orderField, String valueField) {
        return agg("minP", valueField, valueField, orderField);
    }

    public GroupbyDataSet minP(String orderField, String valueField, String alias) {
        return agg("minP", valueField, alias, orderField);
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        List<Field> fields = new ArrayList<>();
        for (String k : keys) {
            Field f = meta.getField(Rows.index(meta, k));
            fields.add(new Field(f.getName(), f.getDataType()));
        }
        for (String[] a : aggs) {
            DataType type = meta.getField(Rows.index(meta, a[1])).getDataType();
            if (a[0].equals("sum")) {
                type = type instanceof LongType || type instanceof IntegerType ? DataType.LongType
                        : DataType.BigDecimalType;
            }
            fields.add(new Field(a[2], type));
        }
        RowMeta result = new RowMeta(fields.toArray(new Field[0]));
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : Rows.groups(meta, source.rowList(), keys).values()) {
            Object[] first = group.get(0);
            Object[] row = new Object[fields.size()];
            int c = 0;
            for (String k : keys) {
                row[c++] = first[Rows.index(meta, k)];
            }
            for (String[] a : aggs) {
                row[c++] = aggregate(meta, group, a);
            }
            out.add(Rows.convert(result, row));
        }
        return new DataSet(result, out);
    }

    private static Object aggregate(RowMeta meta, List<Object[]> group, String[] a) {
        int i = Rows.index(meta, a[1]);
        switch (a[0]) {
            case "sum": {
                BigDecimal sum = null;
                for (Object[] row : group) {
                    BigDecimal v = (BigDecimal) DataType.BigDecimalType.convert(row[i]);
                    if (v != null) {
                        sum = sum == null ? v : sum.add(v);
                    }
                }
                return sum;
            }
            case "max":
            case "min": {
                Object best = null;
                for (Object[] row : group) {
                    if (row[i] != null && (best == null
                            || (a[0].equals("max") ? Expression.compare(row[i], best) > 0 : Expression.compare(row[i], best) < 0))) {
                        best = row[i];
                    }
                }
                return best;
            }
            default: {
                int o = Rows.index(meta, a[3]);
                Object[] bestRow = null;
                for (Object[] row : group) {
                    if (row[o] != null && (bestRow == null
                            || (a[0].equals("maxP") ? Expression.compare(row[o], bestRow[o]) > 0 : Expression.compare(row[o], bestRow[o]) < 0))) {
                        bestRow = row;
                    }
                }
                return bestRow == null ? null : bestRow[i];
            }
        }
    }

    public DataSet reduceGroup(ReduceGroupFunction function) {
        RowMeta meta = source.getRowMeta();
        RowMeta result = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : Rows.groups(meta, source.rowList(), keys).values()) {
            List<Row> rows = new ArrayList<>();
            for (Object[] r : group) {
                rows.add(new Row(meta, r.clone()));
            }
            Iterator<Object[]> it = function.reduce(rows.iterator());
            while (it != null && it.hasNext()) {
                out.add(Rows.convert(result, it.next()));
            }
        }
        return new DataSet(result, out);
    }
}
