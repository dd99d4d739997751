// Stand-in for the platform's ComboEdit: a drop-down field whose items the plugin sets (stubs/, not the real platform).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class ComboEdit extends Control {

    private List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
        if (getView() instanceof FormView) {
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("items", this.comboItems);
            ((FormView) getView()).record("setComboItems", getKey(), values);
        }
    }
}
