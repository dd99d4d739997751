// Stand-in for the platform's query service: ORM queries over the in-memory store, as DataSets or flat rows (stubs/, not the real platform).
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.DocumentQuery;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        DocumentQuery.Result r = DocumentQuery.query(entityName, selectFields, filters, orderBys, top);
        int n = r.names.size();
        Field[] fields = new Field[n];
        for (int col = 0; col < n; col++) {
            // Each column's type is inferred from the values the query returns, not from the
            // entity's field metadata as on the platform. The same field can therefore get
            // different types in different results: an Integer column when only Integer values
            // appear, and a Long column once a Long value is among them.
            fields[col] = new Field(r.names.get(col), columnType(r, col));
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        for (Object[] row : r.rows) {
            builder.append(row);
        }
        return builder.build();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        DocumentQuery.Result r = DocumentQuery.query(entityName, selectFields, filters, orderBys, top);
        DynamicObjectCollection coll = new DynamicObjectCollection();
        for (Object[] row : r.rows) {
            DynamicObject obj = new DynamicObject();
            for (int col = 0; col < row.length; col++) {
                obj.getValues().put(r.names.get(col), row[col]);
            }
            coll.add(obj);
        }
        return coll;
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
            QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection coll = query(entityName, selectFields, filters, null, 1);
        return coll.isEmpty() ? null : coll.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !query(entityName, "id", filters, null, 1).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter[] {new QFilter("id", "=", pk)});
    }

    // The column's type from its values (integers and decimals together make a decimal column),
    // else from a value in the unfiltered data; numbers are brought to the column's type.
    private static DataType columnType(DocumentQuery.Result r, int col) {
        Class<?> kind = null;
        for (Object[] row : r.rows) {
            kind = widen(kind, row[col]);
        }
        if (kind == null) {
            kind = widen(null, r.samples[col]);
        }
        if (kind == BigDecimal.class || kind == Long.class) {
            for (Object[] row : r.rows) {
                Object v = row[col];
                if (v instanceof Number) {
                    row[col] = kind == Long.class ? (Object) ((Number) v).longValue()
                            : v instanceof BigDecimal ? v : new BigDecimal(v.toString());
                }
            }
        }
        if (kind == null) {
            return DataType.UnknownType;
        }
        if (kind == Integer.class) {
            return DataType.IntegerType;
        }
        if (kind == Long.class) {
            return DataType.LongType;
        }
        if (kind == BigDecimal.class) {
            return DataType.BigDecimalType;
        }
        if (kind == String.class) {
            return DataType.StringType;
        }
        if (kind == Boolean.class) {
            return DataType.BooleanType;
        }
        if (kind == Timestamp.class) {
            return DataType.TimestampType;
        }
        if (kind == Date.class) {
            return DataType.DateType;
        }
        return DataType.UnknownType;
    }

    private static Class<?> widen(Class<?> kind, Object v) {
        if (v == null) {
            return kind;
        }
        Class<?> k;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            k = Integer.class;
        } else if (v instanceof Long) {
            k = Long.class;
        } else if (v instanceof Number) {
            k = BigDecimal.class;
        } else if (v instanceof Timestamp) {
            k = Timestamp.class;
        } else if (v instanceof Date) {
            k = Date.class;
        } else if (v instanceof Boolean) {
            k = Boolean.class;
        } else if (v instanceof String) {
            k = String.class;
        } else {
            k = Object.class;
        }
        if (kind == null || kind == k) {
            return k;
        }
        boolean kindNum = kind == Integer.class || kind == Long.class || kind == BigDecimal.class;
        boolean kNum = k == Integer.class || k == Long.class || k == BigDecimal.class;
        if (kindNum && kNum) {
            return kind == BigDecimal.class || k == BigDecimal.class ? BigDecimal.class : Long.class;
        }
        if ((kind == Date.class || kind == Timestamp.class) && (k == Date.class || k == Timestamp.class)) {
            return Date.class;
        }
        return kind;
    }
}
