// Stand-in for the platform's Container: a panel holding other controls (stubs/, not the real platform).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public Container(String key) {
        super(key);
    }

    public List<Control> getItems() {
        return new ArrayList<>(items);
    }

    // stub-internal: the host puts the panel's controls in
    public void addItem(Control item) {
        items.add(item);
    }

}
