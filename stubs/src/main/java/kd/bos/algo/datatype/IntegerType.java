// Stand-in for the platform's integer column type (stubs/, not the real platform).
package kd.bos.algo.datatype;

import java.math.BigDecimal;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "Integer";
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Integer || value == null) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim()).intValue();
            } catch (NumberFormatException e) {
                return value;
            }
        }
        return value;
    }
}
