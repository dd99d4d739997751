// Stand-in for the platform's DataType: a column type that converts values leniently (stubs/, not the real platform).
package kd.bos.algo;

import java.io.Serializable;

import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.algo.datatype.UnknownType;

public abstract class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new StringType();
    public static final DataType LongType = new LongType();
    public static final DataType IntegerType = new IntegerType();
    public static final DataType BigDecimalType = new BigDecimalType();
    public static final DataType DateType = new DateType();
    public static final DataType TimestampType = new TimestampType();
    public static final DataType BooleanType = new BooleanType();
    public static final DataType UnknownType = new UnknownType();

    public abstract String getName();

    /** The value as this type when it can be converted, else the value unchanged. */
    public abstract Object convert(Object value);

    /** The type a value of this Java class gets. */
    public static DataType of(Object value) {
        if (value instanceof String) {
            return StringType;
        } else if (value instanceof Long) {
            return LongType;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return IntegerType;
        } else if (value instanceof Number) {
            return BigDecimalType;
        } else if (value instanceof java.sql.Timestamp) {
            return TimestampType;
        } else if (value instanceof java.util.Date) {
            return DateType;
        } else if (value instanceof Boolean) {
            return BooleanType;
        }
        return UnknownType;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
