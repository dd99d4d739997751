// Stand-in for the platform's TextProp: a text field (stubs/, not the real platform).
package kd.bos.entity.property;

public class TextProp extends FieldProp {
}
