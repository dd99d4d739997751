// Stand-in for the platform's FlexProp: a flex (dimension set) field (stubs/, not the real platform).
package kd.bos.entity.property;

public class FlexProp extends FieldProp {
}
