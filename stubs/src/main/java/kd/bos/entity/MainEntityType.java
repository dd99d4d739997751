// Stand-in for the platform's main entity type: the header of an entity (stubs/, not the real platform).
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }
}
