// Stand-in for the platform's BasedataEdit: a base data field whose lookup (F7) listeners narrow the list (stubs/, not the real platform).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

    private final String baseEntityId;
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key, String baseEntityId) {
        super(key);
        this.baseEntityId = baseEntityId;
    }

    // stub-internal: the base data entity the lookup lists
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    // stub-internal: runs the listeners in order until one cancels
    public void fireBeforeF7Select(BeforeF7SelectEvent e) {
        for (BeforeF7SelectListener listener : listeners) {
            listener.beforeF7Select(e);
            if (e.isCancel()) {
                return;
            }
        }
    }
}
