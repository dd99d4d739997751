// Stand-in for the platform's JoinDataSet: an equi-join of two DataSets on key pairs (stubs/, not the real platform).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.UnknownType;
import kd.bos.algo.impl.Expression;
import kd.bos.algo.impl.Rows;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private List<String> leftFields;
    private List<String> rightFields;
    private List<String> eitherFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type == null ? JoinType.INNER : type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    /** The result columns: expressions over the left row, then over the right row. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = Rows.flatten(leftFields);
        this.rightFields = Rows.flatten(rightFields);
        this.eitherFields = null;
        return this;
    }

    /** The result columns, each name taken from the left row when it has it, else from the right row. */
    public JoinDataSet select(String[] fields) {
        this.eitherFields = Rows.flatten(fields);
        this.leftFields = null;
        this.rightFields = null;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<Object[]> lrows = left.rowList();
        List<Object[]> rrows = right.rowList();
        int[] li = new int[keys.size()];
        int[] ri = new int[keys.size()];
        boolean[] numeric = new boolean[keys.size()];
        for (int k = 0; k < li.length; k++) {
            li[k] = Rows.index(lm, keys.get(k)[0]);
            ri[k] = Rows.index(rm, keys.get(k)[1]);
            numeric[k] = !(lm.getField(li[k]).getDataType() instanceof StringType
                    && rm.getField(ri[k]).getDataType() instanceof StringType);
        }
        Map<List<Object>, List<Integer>> index = new HashMap<>();
        for (int r = 0; r < rrows.size(); r++) {
            List<Object> key = key(rrows.get(r), ri, numeric);
            if (key != null) {
                index.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
            }
        }
        List<Object[][]> pairs = new ArrayList<>();
        Set<Integer> matchedRight = new HashSet<>();
        for (Object[] lrow : lrows) {
            List<Object> key = key(lrow, li, numeric);
            List<Integer> matches = key == null ? null : index.get(key);
            if (matches != null) {
                for (int r : matches) {
                    pairs.add(new Object[][]{lrow, rrows.get(r)});
                    matchedRight.add(r);
                }
            } else if (type == JoinType.LEFT || type == JoinType.FULL) {
                pairs.add(new Object[][]{lrow, null});
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int r = 0; r < rrows.size(); r++) {
                if (!matchedRight.contains(r)) {
                    pairs.add(new Object[][]{null, rrows.get(r)});
                }
            }
        }
        List<Expression> exprs = new ArrayList<>();
        List<Integer> sides = new ArrayList<>();
        if (eitherFields != null) {
            for (String f : eitherFields) {
                exprs.add(Expression.parse(f));
                sides.add(2);
            }
        } else {
            List<String> lf = leftFields != null ? leftFields : java.util.Arrays.asList(lm.getFieldNames());
            List<String> rf = rightFields != null ? rightFields : java.util.Arrays.asList(rm.getFieldNames());
            for (String f : lf) {
                exprs.add(Expression.parse(f));
                sides.add(0);
            }
            for (String f : rf) {
                exprs.add(Expression.parse(f));
                sides.add(1);
            }
        }
        Field[] fields = new Field[exprs.size()];
        for (int c = 0; c < fields.length; c++) {
            int side = sides.get(c);
            Function<String, DataType> types = name -> {
                RowMeta m = side == 0 || (side == 2 && lm.getFieldIndex(name) >= 0) ? lm : rm;
                return m.getField(Rows.index(m, name)).getDataType();
            };
            fields[c] = new Field(exprs.get(c).getAlias(), exprs.get(c).getDataType(types));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[][] pair : pairs) {
            Object[] row = new Object[fields.length];
            for (int c = 0; c < fields.length; c++) {
                int side = sides.get(c);
                Function<String, Object> values = name -> {
                    boolean useLeft = side == 0 || (side == 2 && lm.getFieldIndex(name) >= 0);
                    Object[] src = useLeft ? pair[0] : pair[1];
                    int i = Rows.index(useLeft ? lm : rm, name);
                    return src == null ? null : src[i];
                };
                row[c] = exprs.get(c).eval(values);
            }
            out.add(row);
        }
        for (int c = 0; c < fields.length; c++) {
            if (fields[c].getDataType() instanceof UnknownType && exprs.get(c).getFieldName() == null) {
                for (Object[] row : out) {
                    if (row[c] != null) {
                        fields[c].setDataType(DataType.of(row[c]));
                        break;
                    }
                }
            }
        }
        RowMeta meta = new RowMeta(fields);
        List<Object[]> converted = new ArrayList<>(out.size());
        for (Object[] row : out) {
            converted.add(Rows.convert(meta, row));
        }
        return new DataSet(meta, converted);
    }

    private static List<Object> key(Object[] row, int[] idx, boolean[] numeric) {
        List<Object> key = new ArrayList<>(idx.length);
        for (int k = 0; k < idx.length; k++) {
            Object v = row[idx[k]];
            if (v == null) {
                return null;
            }
            key.add(Expression.key(v, numeric[k]));
        }
        return key;
    }
}
