// Stand-in for the platform's BasedataProp: a reference to base data, shown by its display property (stubs/, not the real platform).
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

    private String displayProp = "number";

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}
