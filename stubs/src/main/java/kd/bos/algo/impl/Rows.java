// Stand-in helpers of the in-memory row engine shared by DataSet and DataSetX (stubs/, not the real platform).
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.UnknownType;

public final class Rows {

    private Rows() {
    }

    /** Field values of one row by name; an unknown name is an error. */
    public static Function<String, Object> values(RowMeta meta, Object[] row) {
        return name -> row[index(meta, name)];
    }

    public static Function<String, DataType> types(RowMeta meta) {
        return name -> meta.getField(index(meta, name)).getDataType();
    }

    public static int index(RowMeta meta, String name) {
        int i = meta.getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("Field '" + name + "' not found in " + meta);
        }
        return i;
    }

    /** The row's values converted to the meta's types, padded or cut to its field count. */
    public static Object[] convert(RowMeta meta, Object[] row) {
        Object[] out = new Object[meta.getFieldCount()];
        for (int i = 0; i < out.length && row != null && i < row.length; i++) {
            out[i] = meta.getField(i).getDataType().convert(row[i]);
        }
        return out;
    }

    /** Splits a list of names or expressions, each element possibly itself comma separated. */
    public static List<String> flatten(String[] items) {
        List<String> out = new ArrayList<>();
        if (items != null) {
            for (String item : items) {
                out.addAll(Expression.splitList(item));
            }
        }
        return out;
    }

    /** The rows grouped by the values of the key fields, groups in order of first appearance. */
    public static Map<List<Object>, List<Object[]>> groups(RowMeta meta, List<Object[]> rows, String[] keys) {
        List<String> names = flatten(keys);
        int[] idx = new int[names.size()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = index(meta, names.get(i));
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            List<Object> key = new ArrayList<>(idx.length);
            for (int i : idx) {
                key.add(Expression.key(row[i], false));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        return groups;
    }

    /** A comparator of rows from order items such as {@code "f"}, {@code "f asc"}, {@code "f desc"}; nulls sort lowest. */
    public static Comparator<Object[]> order(RowMeta meta, String[] orders) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String item : flatten(orders)) {
            String[] parts = item.trim().split("\\s+");
            boolean desc = parts.length > 1 && parts[parts.length - 1].equalsIgnoreCase("desc");
            int i = index(meta, parts[0]);
            Comparator<Object[]> c = (a, b) -> Expression.compareNullsFirst(a[i], b[i]);
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        return cmp;
    }

    /** Evaluates select expressions over rows: result meta and rows (values converted to the result types). */
    public static RowMeta select(RowMeta meta, List<Object[]> rows, List<String> exprs, List<Object[]> out) {
        List<Expression> parsed = new ArrayList<>();
        for (String e : exprs) {
            parsed.add(Expression.parse(e));
        }
        Field[] fields = new Field[parsed.size()];
        Function<String, DataType> types = types(meta);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(parsed.get(i).getAlias(), parsed.get(i).getDataType(types));
        }
        for (Object[] row : rows) {
            Function<String, Object> values = values(meta, row);
            Object[] r = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                r[i] = parsed.get(i).eval(values);
            }
            out.add(r);
        }
        inferUnknown(fields, out, parsed);
        RowMeta result = new RowMeta(fields);
        for (int k = 0; k < out.size(); k++) {
            out.set(k, convert(result, out.get(k)));
        }
        return result;
    }

    /** A computed column of unknown type takes the type of its first non-null value. */
    private static void inferUnknown(Field[] fields, List<Object[]> rows, List<Expression> parsed) {
        for (int i = 0; i < fields.length; i++) {
            if (!(fields[i].getDataType() instanceof UnknownType) || parsed.get(i).getFieldName() != null) {
                continue;
            }
            for (Object[] row : rows) {
                if (row[i] != null) {
                    fields[i].setDataType(DataType.of(row[i]));
                    break;
                }
            }
        }
    }
}
