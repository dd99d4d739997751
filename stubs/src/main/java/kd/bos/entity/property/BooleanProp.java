// Stand-in for the platform's BooleanProp: a yes/no field (stubs/, not the real platform).
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
}
