// Stand-in for the platform's entry type: the rows of an entry, its parent the entity or entry it sits in (stubs/, not the real platform).
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
