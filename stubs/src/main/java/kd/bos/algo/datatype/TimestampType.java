// Stand-in for the platform's timestamp column type (stubs/, not the real platform).
package kd.bos.algo.datatype;

public class TimestampType extends DateType {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "Timestamp";
    }
}
