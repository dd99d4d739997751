// Stand-in for the platform's ItemClassProp: a reference whose entity is named by a type field beside it (stubs/, not the real platform).
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
}
