// Stand-in for the print engine's text field: one printed text value (stubs/, not the real platform).
package kd.bos.print.core.data.field;

public class TextField {

    private final String value;

    public TextField(String value) {
        this.value = value;
    }

    /** A null text prints as an empty cell. */
    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
