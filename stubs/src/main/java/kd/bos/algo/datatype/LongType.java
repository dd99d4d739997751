// Stand-in for the platform's long column type (stubs/, not the real platform).
package kd.bos.algo.datatype;

import java.math.BigDecimal;

import kd.bos.algo.DataType;

public class LongType extends DataType {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "Long";
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Long || value == null) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim()).longValue();
            } catch (NumberFormatException e) {
                return value;
            }
        }
        return value;
    }
}
