// Stand-in for the platform's IntegerProp: an integer field (stubs/, not the real platform).
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
}
