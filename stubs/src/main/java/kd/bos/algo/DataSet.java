// Stand-in for the platform's DataSet: an in-memory row set, read once through its iterator (stubs/, not the real platform).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.datatype.UnknownType;
import kd.bos.algo.impl.Expression;
import kd.bos.algo.impl.Rows;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int pos;

    /** Rows in the meta's field order; the values are kept as given. */
    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** The rows not yet read (stub-internal; the arrays must not be changed). */
    public List<Object[]> rowList() {
        return rows.subList(pos, rows.size());
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(pos++));
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    public DataSet copy() {
        return new DataSet(rowMeta, new ArrayList<>(rowList()));
    }

    public DataSet select(String... fields) {
        List<Object[]> out = new ArrayList<>();
        RowMeta meta = Rows.select(rowMeta, rowList(), Rows.flatten(fields), out);
        return new DataSet(meta, out);
    }

    public DataSet select(String fields) {
        return select(new String[]{fields});
    }

    /** An empty condition (null or blank) keeps every row. */
    public DataSet filter(String expr) {
        if (expr == null || expr.trim().isEmpty()) {
            return new DataSet(rowMeta, new ArrayList<>(rowList()));
        }
        Expression e = Expression.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rowList()) {
            if (e.test(Rows.values(rowMeta, row))) {
                out.add(row);
            }
        }
        return new DataSet(rowMeta, out);
    }

    public DataSet where(String expr) {
        return filter(expr);
    }

    public DataSet addField(String expr, String alias) {
        Expression e = Expression.parse(expr);
        List<Object> values = new ArrayList<>();
        for (Object[] row : rowList()) {
            values.add(e.eval(Rows.values(rowMeta, row)));
        }
        DataType type = e.getDataType(Rows.types(rowMeta));
        if (type instanceof UnknownType && e.getFieldName() == null) {
            for (Object v : values) {
                if (v != null) {
                    type = DataType.of(v);
                    break;
                }
            }
        }
        List<Object[]> source = rowList();
        List<Object[]> perRow = new ArrayList<>();
        for (Object v : values) {
            perRow.add(new Object[]{v});
        }
        return withColumns(new Field[]{new Field(alias, type)}, source, perRow);
    }

    public DataSet addFields(Field[] fields, Object[] values) {
        List<Object[]> perRow = new ArrayList<>();
        for (int i = 0; i < rowList().size(); i++) {
            perRow.add(values);
        }
        return withColumns(fields, rowList(), perRow);
    }

    /** Appends columns (a column whose name exists already replaces that one in place). */
    private DataSet withColumns(Field[] added, List<Object[]> source, List<Object[]> addedValues) {
        List<Field> fields = new ArrayList<>(Arrays.asList(rowMeta.getFields()));
        int[] target = new int[added.length];
        for (int j = 0; j < added.length; j++) {
            int i = -1;
            for (int k = 0; k < fields.size(); k++) {
                if (fields.get(k).getName().equalsIgnoreCase(added[j].getName())) {
                    i = k;
                }
            }
            if (i < 0) {
                fields.add(new Field(added[j].getName(), added[j].getDataType()));
                i = fields.size() - 1;
            } else {
                fields.set(i, new Field(added[j].getName(), added[j].getDataType()));
            }
            target[j] = i;
        }
        RowMeta meta = new RowMeta(fields.toArray(new Field[0]));
        List<Object[]> out = new ArrayList<>(source.size());
        for (int r = 0; r < source.size(); r++) {
            Object[] row = Arrays.copyOf(source.get(r), fields.size());
            Object[] vals = addedValues.get(r);
            for (int j = 0; j < added.length; j++) {
                row[target[j]] = added[j].getDataType().convert(vals == null || j >= vals.length ? null : vals[j]);
            }
            out.add(row);
        }
        return new DataSet(meta, out);
    }

    public DataSet removeFields(String... fields) {
        Set<String> drop = new HashSet<>();
        for (String f : Rows.flatten(fields)) {
            drop.add(f.toLowerCase());
        }
        List<String> keep = new ArrayList<>();
        for (String name : rowMeta.getFieldNames()) {
            if (!drop.contains(name.toLowerCase())) {
                keep.add(name);
            }
        }
        return select(keep.toArray(new String[0]));
    }

    /** Appends the rows of the others, matching columns by position; the result has this set's fields. */
    public DataSet union(DataSet... others) {
        Field[] fields = new Field[rowMeta.getFieldCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(rowMeta.getField(i).getName(), rowMeta.getField(i).getDataType());
        }
        for (DataSet other : others) {
            if (other.getRowMeta().getFieldCount() != fields.length) {
                throw new IllegalArgumentException("union of data sets with different field counts: " + rowMeta
                        + " and " + other.getRowMeta());
            }
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].getDataType() instanceof UnknownType) {
                    fields[i].setDataType(other.getRowMeta().getField(i).getDataType());
                }
            }
        }
        RowMeta meta = new RowMeta(fields);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rowList()) {
            out.add(Rows.convert(meta, row));
        }
        for (DataSet other : others) {
            for (Object[] row : other.rowList()) {
                out.add(Rows.convert(meta, row));
            }
        }
        return new DataSet(meta, out);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, JoinType.INNER);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, JoinType.LEFT);
    }

    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    public DataSet orderBy(String... orders) {
        List<Object[]> out = new ArrayList<>(rowList());
        out.sort(Rows.order(rowMeta, orders));
        return new DataSet(rowMeta, out);
    }

    public DataSet map(MapFunction function) {
        RowMeta meta = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rowList()) {
            out.add(Rows.convert(meta, function.map(new Row(rowMeta, row.clone()))));
        }
        return new DataSet(meta, out);
    }

    /** The whole set as one group. */
    public DataSet reduceGroup(ReduceGroupFunction function) {
        return groupBy().reduceGroup(function);
    }

    /** The number of rows whose field is not null (distinct values only when asked). */
    public int count(String field, boolean distinct) {
        int i = Rows.index(rowMeta, field);
        Set<Object> values = new HashSet<>();
        int n = 0;
        for (Object[] row : rowList()) {
            if (row[i] != null && (!distinct || values.add(Expression.key(row[i], false)))) {
                n++;
            }
        }
        return n;
    }

    public CachedDataSet cache(CacheHint hint) {
        // The hint is ignored in this stub, so a cached copy stays in the static map for as long
        // as the JVM runs, whereas the platform drops a cached data set once the hint's timeout
        // has passed.
        return new CachedDataSet(copy());
    }
}
