// Stand-in for the platform's form view: holds the model, controls and plugins, fires their events and records what the plugins do (stubs/, not the real platform).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;

public class FormView implements IFormView {

    private static int pageCount;

    private final FormShowParameter formShowParameter;
    private final String pageId;
    private final FormModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final List<Map<String, Object>> records = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, String> operationEntries = new LinkedHashMap<>();

    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
        if (formShowParameter.getPageId() == null) {
            formShowParameter.setPageId(formShowParameter.getFormId() + "-" + (++pageCount));
        }
        this.pageId = formShowParameter.getPageId();
        this.model = new FormModel(formShowParameter.getFormId(), this);
        SessionManager.getCurrent().putView(this);
    }

    // ---- set-up (stub-internal) ----

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public <T extends Control> T addControl(T control) {
        control.setView(this);
        controls.put(control.getKey(), control);
        return control;
    }

    // A field of the form; a base data field also gets its BasedataEdit control.
    public void addField(String key, String entryKey, String refEntity, boolean multi) {
        model.declareField(key, entryKey, refEntity, multi);
        if (refEntity != null) {
            addControl(new BasedataEdit(key, refEntity));
        }
    }

    public FormModel getFormModel() {
        return model;
    }

    // ---- records (stub-internal) ----

    public List<Map<String, Object>> getRecords() {
        return records;
    }

    public void clearRecords() {
        records.clear();
    }

    public void record(String action, String key, Map<String, Object> values) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("action", action);
        if (key != null) {
            record.put("key", key);
        }
        if (values != null) {
            record.putAll(values);
        }
        records.add(record);
    }

    // ---- events the host fires (stub-internal) ----

    public void fireRegisterListener() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(e);
        }
    }

    public void fireAfterCreateNewData() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterCreateNewData(e);
        }
    }

    public void fireAfterBindData() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(e);
        }
    }

    // A value the user enters: beforeFieldPostBack, then (unless cancelled) the model, whose
    // change fires propertyChanged. Returns false when a plugin cancelled it.
    public boolean postValue(String key, Object value, int rowIndex) {
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(this, key, value, rowIndex);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeFieldPostBack(e);
        }
        if (e.isCancel()) {
            return false;
        }
        model.focusRow(key, rowIndex);
        model.setValue(key, value, rowIndex);
        return true;
    }

    // Opens the lookup of a base data field: its listeners narrow the list; what they set is
    // recorded and returned. Null when the form has no such field control.
    public ListShowParameter openF7(String key, int rowIndex) {
        Control control = controls.get(key);
        if (!(control instanceof BasedataEdit)) {
            return null;
        }
        BasedataEdit edit = (BasedataEdit) control;
        model.focusRow(key, rowIndex);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(edit.getBaseEntityId());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, model.getProperty(key), rowIndex, parameter);
        edit.fireBeforeF7Select(e);
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("row", rowIndex);
        values.put("billFormId", parameter.getBillFormId());
        values.put("filter", parameter.getListFilterParameter().getFilter());
        values.put("qFilters", parameter.getListFilterParameter().getQFilters());
        values.put("customParams", parameter.getCustomParams());
        values.put("caption", parameter.getCaption());
        values.put("showApproved", parameter.isShowApproved());
        values.put("showUsed", parameter.isShowUsed());
        values.put("f7ClickByFilter", parameter.isF7ClickByFilter());
        values.put("cancel", e.isCancel());
        record("f7", key, values);
        return parameter;
    }

    // A click on a toolbar item; false when a plugin cancelled it in beforeItemClick.
    public boolean clickItem(String toolbarKey, String itemKey) {
        Control control = controls.get(toolbarKey);
        if (!(control instanceof Toolbar)) {
            return false;
        }
        return ((Toolbar) control).click(itemKey);
    }

    public void firePropertyChanged(PropertyChangedArgs e) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.propertyChanged(e);
        }
    }

    // A form shown with a close callback closes and hands data back to the plugins.
    public void fireClosedCallBack(String actionId, Object returnData) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, returnData);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.closedCallBack(e);
        }
    }

    public void fireAfterAddRow(IDataEntityProperty entryProp, int[] rowIndexs) {
        AfterAddRowEventArgs e = new AfterAddRowEventArgs(entryProp, rowIndexs);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterAddRow(e);
        }
    }

    public void fireBeforeDeleteRow(IDataEntityProperty entryProp, int[] rowIndexs) {
        BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs(entryProp, rowIndexs);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDeleteRow(e);
        }
    }

    public void fireAfterDeleteRow(IDataEntityProperty entryProp, int[] rowIndexs) {
        AfterDeleteRowEventArgs e = new AfterDeleteRowEventArgs(entryProp, rowIndexs);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDeleteRow(e);
        }
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // Nothing is opened: the parameter is only kept in shownForms and recorded, whereas the
        // platform's showForm opens the form in the client.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("formId", parameter.getFormId());
        values.put("caption", parameter.getCaption());
        values.put("showType", parameter.getOpenStyle().getShowType());
        values.put("status", parameter.getStatus());
        if (parameter instanceof BillShowParameter) {
            values.put("pkId", ((BillShowParameter) parameter).getPkId());
        }
        if (parameter instanceof ReportShowParameter) {
            values.put("queryParam", ((ReportShowParameter) parameter).getQueryParam());
        }
        if (parameter instanceof ListShowParameter) {
            values.put("billFormId", ((ListShowParameter) parameter).getBillFormId());
            values.put("filter", ((ListShowParameter) parameter).getListFilterParameter().getFilter());
        }
        if (parameter.getCloseCallBack() != null) {
            values.put("closeCallBack", parameter.getCloseCallBack().getActionId());
        }
        values.put("customParams", parameter.getCustomParams());
        shownForms.add(parameter);
        record("showForm", null, values);
    }

    @Override
    public void showTipNotification(String message) {
        // This and the next two only record the text, where the platform shows it to the user.
        recordMessage("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        recordMessage("error", message);
    }

    @Override
    public void showMessage(String message) {
        recordMessage("message", message);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        setEnable(enable, -1, keys);
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        // Only recorded: no control's state changes here, unlike the platform, which enables or
        // disables the named controls.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("keys", Arrays.asList(keys));
        values.put("value", enable);
        if (rowIndex != -1) {
            values.put("row", rowIndex);
        }
        record("setEnable", null, values);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // Only recorded, where the platform shows or hides the named controls.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("keys", Arrays.asList(keys));
        values.put("value", visible);
        record("setVisible", null, values);
    }

    @Override
    public void updateView() {
        // The three updateView overloads only record the call, where the platform refreshes the
        // client's display.
        record("updateView", null, null);
    }

    @Override
    public void updateView(String key) {
        record("updateView", key, null);
    }

    @Override
    public void updateView(String key, int rowIndex) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("row", rowIndex);
        record("updateView", key, values);
    }

    // stub-internal: an operation of the form that adds a row to an entry
    public void declareEntryOperation(String operationKey, String entryKey) {
        operationEntries.put(operationKey, entryKey);
    }

    @Override
    public void invokeOperation(String operationKey) {
        // Beyond the record, only an operation given to declareEntryOperation does anything (it
        // adds one entry row), where the platform runs the operation itself.
        record("invokeOperation", operationKey, null);
        String entryKey = operationEntries.get(operationKey);
        if (entryKey != null) {
            model.createNewEntryRow(entryKey);
        }
    }

    @Override
    public void openUrl(String url) {
        // Recorded only, where the platform opens the address in the browser.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("url", url);
        record("openUrl", null, values);
    }

    @Override
    public void close() {
        // Recorded only: the view stays open and stays in SessionManager, while the platform
        // closes the page.
        record("close", null, null);
    }

    private void recordMessage(String action, String message) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("message", message);
        record(action, null, values);
    }
}
