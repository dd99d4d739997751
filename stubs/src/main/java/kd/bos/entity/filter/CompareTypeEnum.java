// Stand-in for the platform's compare types of a filter row, identified by their id (stubs/, not the real platform).
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL, NOTEQUAL, GREATER, GREATEROREQUAL, LESS, LESSOREQUAL, IN, NOTIN, LIKE, ISNULL, ISNOTNULL,
    ITEMCLASSEQUALS, CHECKBOXEQUAL, ITEMCLASSISNULL, COMBOBOXISNULL;

    public String getId() {
        return name();
    }

    public static CompareTypeEnum getById(String id) {
        for (CompareTypeEnum type : values()) {
            if (type.getId().equalsIgnoreCase(id)) {
                return type;
            }
        }
        return null;
    }
}
