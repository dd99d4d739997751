// Stand-in for the platform's ClickListener: told when a control is clicked (stubs/, not the real platform).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    void click(EventObject evt);
}
