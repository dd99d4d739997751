// Stand-in for the platform's ItemClickListener of a toolbar (stubs/, not the real platform).
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
