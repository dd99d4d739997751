// Stand-in for the platform's ItemClassTypeProp: the field naming the entity of an ItemClassProp (stubs/, not the real platform).
package kd.bos.entity.property;

public class ItemClassTypeProp extends TextProp {
}
