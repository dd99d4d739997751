/*
 * Supports an auxiliary-property filter entry on a report filter form. Each row picks a property
 * and narrows it to values, either one chosen in an F7 or comma-separated codes in a detail text.
 * The form plugin forwards its events here: changing the property clears the row's values and
 * resets which value fields are enabled, and the F7 hooks limit the lists to properties and values
 * that occur in bd_flexauxprop. The detail button opens a list whose close callback writes sorted
 * codes back to the current row. getAuxptyIds turns the filled rows into the ids of matching
 * combinations, and saveEntryFilter and loadOtherEntryFilter round-trip the rows as JSON through
 * the query filter.
 */
package kd.fi.cal.report.newreport.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 辅助属性过滤：过滤界面分录 auxentry 每行一个辅助属性（auxproperty，bd_auxproperty）及其取值。
 * 取值可在 F7 中选一个（auxdetailbd，属性的值来源 valuesource 中的基础资料），
 * 或在明细（auxdetailbasebd）中填写/弹框选择多个编码，逗号分隔。
 * 辅助属性组合 bd_flexauxprop 的分录 entry 记录每个属性（auxproperty）的取值（value，文本或基础资料编码）。
 */
public class CalAuxptyFilterHelper {

    /**
     * Field keys of the filter form and the combination entity. saveEntryFilter writes the three
     * column keys as JSON keys, and loadOtherEntryFilter sets each JSON key back as a field key,
     * so renaming one breaks loading of saved rows.
     */
    private static final String ENTRY = "auxentry";
    private static final String AUXPROPERTY = "auxproperty";
    private static final String AUXDETAILBD = "auxdetailbd";
    private static final String AUXDETAILBASEBD = "auxdetailbasebd";
    private static final String RESETFUNNEL = "resetfunnel";
    private static final String FLEX_ENTITY = "bd_flexauxprop";

    /**
     * 辅助属性 F7：辅助属性组合中用到的属性
     */
    public static void beforeAuxProperty(ListShowParameter showParameter) {
        // Collects every property id used by any combination. The set drops repeats, since many
        // combinations share a property, and with no combinations the in-list is empty.
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(FLEX_ENTITY, "entry.auxproperty as auxproperty", null)) {
            ids.add(row.getLong("auxproperty"));
        }
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", ids));
    }

    /**
     * 辅助属性取值 F7：当前行属性的值来源中该属性用到的取值；属性不是基础资料时无可选值
     */
    public static void beforeAuxpropertydetail(ListShowParameter showParameter, IFormView view) {
        // Reads the row under the cursor. An out-of-range index or an unset property gives null
        // and falls into the no-values branch.
        DynamicObject auxProperty = getAuxProperty(view.getModel(), view.getModel().getEntryCurrentRowIndex(ENTRY));
        String valueSource = auxProperty == null ? null : auxProperty.getString("valuesource");
        if (valueSource == null || valueSource.isEmpty()) {
            // A filter on id -1 leaves the F7 without selectable rows when the property has no
            // value source.
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", -1L));
            return;
        }
        // The list switches to the value source's form, then shows only records whose number
        // occurs as a stored value of this property in some combination.
        showParameter.setBillFormId(valueSource);
        showParameter.getListFilterParameter().setFilter(new QFilter("number", "in", getUsedValues(auxProperty.getLong("id"))));
    }

    /**
     * 明细弹框（auxdetailbasebd）与重置漏斗（resetfunnel）的点击由表单插件处理
     */
    public static void addAuxdetailbasebdRegister(AbstractFormPlugin plugin) {
        for (String key : new String[] {AUXDETAILBASEBD, RESETFUNNEL}) {
            Control control = plugin.getView().getControl(key);
            if (control != null) {
                control.addClickListener(plugin);
            }
        }
    }

    /**
     * 辅助属性改变：清空该行取值，按属性控制取值字段可用
     */
    public static void handleAuxpropertyChangeEvent(Object newValue, int rowIndex, IFormView view) {
        IDataModel model = view.getModel();
        // Both value fields are cleared because values picked for the old property would not
        // belong to the new one; the enable state is then recomputed for the new property.
        model.setValue(AUXDETAILBD, null, rowIndex);
        model.setValue(AUXDETAILBASEBD, null, rowIndex);
        setRowEnable(model, view, rowIndex);
    }

    /**
     * 明细改变：明细填了取值时清空 F7 单选的取值
     */
    public static void handleAuxdetailBdChagneEvent(Object newValue, int rowIndex, IDataModel model) {
        // Blank or whitespace-only text leaves the F7 value in place. Any real text clears it, so
        // the row uses the detail text rather than the single pick; getRowValues would still union
        // both if both were set.
        if (newValue != null && !newValue.toString().trim().isEmpty()) {
            model.setValue(AUXDETAILBD, null, rowIndex);
        }
    }

    /**
     * 满足全部分录行条件的辅助属性组合；没有填辅助属性的行时为 null（不过滤）
     */
    public static List<Object> getAuxptyIds(IDataModel model) {
        // Stays null until a row with a property is seen, which tells the caller not to filter at
        // all. An empty list, by contrast, means that no combination matches.
        Set<Object> ids = null;
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject auxProperty = getAuxProperty(model, i);
            if (auxProperty == null) {
                continue;
            }
            // For each row this matches combinations that have an entry for this property and,
            // when the row has values, an entry value among them. A row with no values matches
            // every combination that uses the property.
            QFilter filter = new QFilter("entry.auxproperty", "=", auxProperty.getLong("id"));
            Set<String> values = getRowValues(rows.get(i));
            if (!values.isEmpty()) {
                filter.and("entry.value", "in", values);
            }
            Set<Object> rowIds = new LinkedHashSet<>(16);
            for (DynamicObject flex : QueryServiceHelper.query(FLEX_ENTITY, "id", new QFilter[] {filter})) {
                rowIds.add(flex.getLong("id"));
            }
            // Rows are ANDed by intersecting their matches. For example, if row one matches
            // combinations {1,2,3} and row two matches {2,3,4}, the result is {2,3}.
            if (ids == null) {
                ids = rowIds;
            } else {
                ids.retainAll(rowIds);
            }
        }
        return ids == null ? null : new ArrayList<>(ids);
    }

    /**
     * 分录行取值可用：有辅助属性时可填明细，属性有值来源时可选 F7
     */
    public static void setAuxEntryEnable(IDataModel model, IFormView view) {
        for (int i = 0; i < model.getEntryRowCount(ENTRY); i++) {
            setRowEnable(model, view, i);
        }
    }

    /**
     * 填了辅助属性的分录行：auxproperty（id）、auxdetailbd（id）、auxdetailbasebd（编码，逗号分隔）
     */
    public static List<Map<String, Object>> getAuxptyInfos(IDataModel model) {
        List<Map<String, Object>> infos = new ArrayList<>(16);
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject auxProperty = getAuxProperty(model, i);
            if (auxProperty == null) {
                continue;
            }
            // Only rows with a property are reported. The F7 value goes in as its id and the
            // detail text as it stands, with null when either is unset.
            DynamicObject detail = rows.get(i).getDynamicObject(AUXDETAILBD);
            Map<String, Object> info = new HashMap<>(4);
            info.put(AUXPROPERTY, auxProperty.getLong("id"));
            info.put(AUXDETAILBD, detail == null ? null : detail.getLong("id"));
            info.put(AUXDETAILBASEBD, rows.get(i).getString(AUXDETAILBASEBD));
            infos.add(info);
        }
        return infos;
    }

    /**
     * 明细弹框：列出当前行属性的可选取值，关闭时回传；重置漏斗：清空表头过滤条件
     */
    public static void click(EventObject evt, AbstractFormPlugin plugin, IFormView view) {
        Object source = evt.getSource();
        // Only Control sources carry a key; other sources fall through both branches and do
        // nothing.
        String key = source instanceof Control ? ((Control) source).getKey() : null;
        // The head filters are cleared only on report views; on other views the reset button does
        // nothing here.
        if (RESETFUNNEL.equals(key) && view instanceof IReportView) {
            ((IReportView) view).getQueryParam().getFilter().getHeadFilters().clear();
        } else if (AUXDETAILBASEBD.equals(key)) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("bos_listf7");
            // Reuses the F7 rules, so the popup lists the same values as the single-value F7,
            // including the empty list for properties without a value source.
            beforeAuxpropertydetail(showParameter, view);
            // closedCallBack checks the action id AUXDETAILBASEBD to recognise this popup's
            // result.
            showParameter.setCloseCallBack(new CloseCallBack(plugin, AUXDETAILBASEBD));
            view.showForm(showParameter);
        }
    }

    /**
     * 明细弹框回传：所选取值（基础资料或其 id）的编码写入当前行明细
     */
    public static void closedCallBack(ClosedCallBackEvent evt, IFormView view) {
        // Ignores other popups and closes that return no data.
        if (!AUXDETAILBASEBD.equals(evt.getActionId()) || evt.getReturnData() == null) {
            return;
        }
        IDataModel model = view.getModel();
        // The current row is taken to be the one the popup was opened for. If that row now has no
        // property, the result is dropped.
        int rowIndex = model.getEntryCurrentRowIndex(ENTRY);
        DynamicObject auxProperty = getAuxProperty(model, rowIndex);
        if (auxProperty == null) {
            return;
        }
        // Return data may be a collection or a single item, and items may be records or bare ids,
        // so both are normalised to a list of ids.
        Collection<?> selected = evt.getReturnData() instanceof Collection ? (Collection<?>) evt.getReturnData()
            : Collections.singletonList(evt.getReturnData());
        List<Object> ids = new ArrayList<>(16);
        for (Object item : selected) {
            ids.add(item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item);
        }
        List<String> numbers = new ArrayList<>(16);
        // Numbers are reread from the value source sorted ascending, so picks numbered B02 and A01
        // are stored as A01,B02. Ids that are not found are left out.
        for (DynamicObject value : QueryServiceHelper.query(auxProperty.getString("valuesource"), "number",
            new QFilter[] {new QFilter("id", "in", ids)}, "number asc")) {
            numbers.add(value.getString("number"));
        }
        model.setValue(AUXDETAILBASEBD, String.join(",", numbers), rowIndex);
    }

    /**
     * 方案中保存的分录（auxentry，saveEntryFilter 写入的 JSON）载入界面
     */
    public static void loadOtherEntryFilter(DynamicObject scheme, IDataModel model, IFormView view) {
        // Without a scheme or saved JSON nothing is done, and the current rows remain.
        String json = scheme == null ? null : scheme.getString(ENTRY);
        if (json == null || json.isEmpty()) {
            return;
        }
        // Existing rows are removed first, so the loaded rows replace them rather than being
        // appended.
        model.deleteEntryData(ENTRY);
        JSONArray rows = JSON.parseArray(json);
        // Values are set between beginInit and endInit as loaded data. Each JSON key is used as
        // the field key, matching the keys that saveEntryFilter writes.
        model.beginInit();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            int rowIndex = model.createNewEntryRow(ENTRY);
            for (String key : row.keySet()) {
                model.setValue(key, row.get(key), rowIndex);
            }
        }
        model.endInit();
        // Enable state is recomputed after loading because it depends on each row's property.
        setAuxEntryEnable(model, view);
    }

    /**
     * 分录行（auxproperty、auxdetailbd 的 id，auxdetailbasebd）以 JSON 存入查询过滤条件的同名项
     */
    public static void saveEntryFilter(IFormView view, String entryKey) {
        // Only report views have a query filter to store into; other views save nothing.
        if (!(view instanceof IReportView)) {
            return;
        }
        JSONArray rows = new JSONArray();
        for (DynamicObject row : view.getModel().getEntryEntity(entryKey)) {
            JSONObject json = new JSONObject();
            // Base data fields are stored as primary keys, or null when unset, so loading sets
            // them back by id.
            json.put(AUXPROPERTY, row.getDynamicObject(AUXPROPERTY) == null ? null : row.getDynamicObject(AUXPROPERTY).getPkValue());
            json.put(AUXDETAILBD, row.getDynamicObject(AUXDETAILBD) == null ? null : row.getDynamicObject(AUXDETAILBD).getPkValue());
            json.put(AUXDETAILBASEBD, row.getString(AUXDETAILBASEBD));
            rows.add(json);
        }
        ((IReportView) view).getQueryParam().getFilter().addFilterItem(entryKey, rows.toJSONString());
    }

    private static void setRowEnable(IDataModel model, IFormView view, int rowIndex) {
        DynamicObject auxProperty = getAuxProperty(model, rowIndex);
        String valueSource = auxProperty == null ? null : auxProperty.getString("valuesource");
        // The detail text is editable whenever a property is set. The F7 is editable only when the
        // property has a non-empty value source, because beforeAuxpropertydetail uses that source
        // as the list form.
        view.setEnable(auxProperty != null, rowIndex, AUXDETAILBASEBD);
        view.setEnable(valueSource != null && !valueSource.isEmpty(), rowIndex, AUXDETAILBD);
    }

    private static DynamicObject getAuxProperty(IDataModel model, int rowIndex) {
        // Out-of-range indexes, such as a negative current row, return null instead of failing.
        if (rowIndex < 0 || rowIndex >= model.getEntryRowCount(ENTRY)) {
            return null;
        }
        return model.getEntryEntity(ENTRY).get(rowIndex).getDynamicObject(AUXPROPERTY);
    }

    // The values of a row: the codes in the detail text and the code of the value chosen in the F7.
    private static Set<String> getRowValues(DynamicObject row) {
        Set<String> values = new LinkedHashSet<>(16);
        String text = row.getString(AUXDETAILBASEBD);
        if (text != null) {
            // Splits on commas and trims, so " A01, ,B02" gives A01 and B02. The number of the F7
            // value is added after them, and duplicates collapse.
            for (String value : text.split(",")) {
                if (!value.trim().isEmpty()) {
                    values.add(value.trim());
                }
            }
        }
        DynamicObject detail = row.getDynamicObject(AUXDETAILBD);
        if (detail != null) {
            values.add(detail.getString("number"));
        }
        return values;
    }

    private static Set<String> getUsedValues(long auxPropertyId) {
        Set<String> values = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(FLEX_ENTITY, "entry.auxproperty as auxproperty,entry.value as value",
            new QFilter[] {new QFilter("entry.auxproperty", "=", auxPropertyId)})) {
            // Keeps only rows whose entry is this property, so values of other properties in the
            // same combination are not added.
            if (row.getLong("auxproperty") == auxPropertyId) {
                values.add(row.getString("value"));
            }
        }
        return values;
    }
}
