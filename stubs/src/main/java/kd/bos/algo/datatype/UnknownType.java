// Stand-in for the platform's unknown column type: values are kept as they are (stubs/, not the real platform).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class UnknownType extends DataType {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "Unknown";
    }

    @Override
    public Object convert(Object value) {
        return value;
    }
}
