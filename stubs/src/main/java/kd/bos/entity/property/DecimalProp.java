// Stand-in for the platform's DecimalProp: a decimal field (stubs/, not the real platform).
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
}
