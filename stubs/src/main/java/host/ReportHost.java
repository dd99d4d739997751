// Stand-in for the platform's host: plays the platform's part for one session on one JSON input file (stubs/, not the real platform).
package host;

import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;

/**
 * Input: {"data": {entity: [documents]}, "sql": {table: [rows]}, "form": form id of host/forms.json,
 * "open": show parameter custom params, "queryParam": the show parameter's query (a printed showForm
 * record's queryParam: its filter items fill the form's fields, the others are query filter items),
 * "values": form field values, "condition": the filter grid's
 * FilterCondition, "headFilters": the report list's column filters, "filter": query filter items,
 * "param": the report parameter object where the form has no plugin, "show": [entities printed by
 * the "show" action], "showSql": SQL printed by "show", "actions": [{"do": "query" | "export" |
 * "set" (field, value, row) | "f7" (field, row) | "click" (item, toolbar) | "deleterow" (entry, row) | "hyperlink" (field,
 * row) | "service" (class, method, args) | "show" | "print" (datasource, fields)}]}.
 */
public class ReportHost {

    private final JSONObject input;
    private final PrintStream out;
    private JSONObject form;
    private ReportView view;
    private AbstractReportQuery query;
    private boolean queried;
    private final Map<String, String> shownValues = new java.util.HashMap<>();

    public ReportHost(JSONObject input, PrintStream out) {
        this.input = input;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        new ReportHost(JSON.parseObject(text), System.out).run();
    }

    public void run() throws Exception {
        if (input.containsKey("data")) {
            MemoryStore.load(input.getJSONObject("data"));
        }
        JSONObject sql = input.getJSONObject("sql");
        if (sql != null) {
            for (String table : sql.keySet()) {
                DB.loadRows(table, sql.getJSONArray(table));
            }
        }
        if (input.containsKey("org")) {
            RequestContext.get().setOrgId(input.getLongValue("org"));
        }
        JSONArray permOrgs = input.getJSONArray("permOrgs");
        PermissionServiceHelper.setPermOrgs(permOrgs == null ? null : permOrgs.toJavaList(Long.class));
        if (input.containsKey("form")) {
            open(input.getString("form"));
        }
        JSONArray actions = input.getJSONArray("actions");
        for (int i = 0; actions != null && i < actions.size(); i++) {
            try {
                act(actions.getJSONObject(i));
            } catch (KDBizException e) {
                // the platform shows a plugin's business error to the user
                if (view == null) {
                    throw e;
                }
                view.showErrorNotification(e.getMessage());
                printRecords("error");
            }
        }
    }

    private void open(String formId) throws Exception {
        try (InputStream in = ReportHost.class.getResourceAsStream("/host/forms.json")) {
            form = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8)).getJSONObject(formId);
        }
        ReportShowParameter fsp = new ReportShowParameter();
        fsp.setFormId(formId);
        JSONObject open = input.getJSONObject("open");
        if (open != null) {
            for (Map.Entry<String, Object> e : open.entrySet()) {
                Object v = e.getValue();
                fsp.setCustomParam(e.getKey(), v instanceof JSONObject ? ((JSONObject) v).toJSONString() : v);
            }
        }
        view = new ReportView(fsp);
        JSONArray fields = form.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            view.addField(f.getString("key"), f.getString("entry"), f.getString("ref"), f.getBooleanValue("multi"));
            if (f.getBooleanValue("combo")) {
                view.addControl(new ComboEdit(f.getString("key")));
            }
        }
        // the filter panel ("panel": its container key) holds a control for each header field
        if (form.containsKey("panel")) {
            Container panel = view.addControl(new Container(form.getString("panel")));
            // "subpanel": the fields sit one level deeper, in a container of that key inside the panel
            if (form.containsKey("subpanel")) {
                Container sub = new Container(form.getString("subpanel"));
                panel.addItem(sub);
                panel = sub;
            }
            for (int i = 0; fields != null && i < fields.size(); i++) {
                if (fields.getJSONObject(i).getString("entry") != null) {
                    continue;
                }
                Control c = view.getControl(fields.getJSONObject(i).getString("key"));
                panel.addItem(c != null ? c : new Control(fields.getJSONObject(i).getString("key")));
            }
        }
        JSONArray controls = form.getJSONArray("controls");
        for (int i = 0; controls != null && i < controls.size(); i++) {
            view.addControl(new Control(controls.getString(i)));
        }
        JSONArray gridCols = form.getJSONArray("gridColumns");
        if (gridCols != null) {
            FilterGrid grid = view.getControl("commonfs");
            grid.setEntityNumber(form.getString("gridEntity"));
            List<Map<String, Object>> cols = new ArrayList<>();
            for (int i = 0; i < gridCols.size(); i++) {
                JSONObject col = new JSONObject();
                col.put("fieldName", gridCols.getString(i));
                cols.add(col);
            }
            grid.setFilterColumns(cols);
            if (input.containsKey("condition")) {
                grid.SetValue(input.getObject("condition", FilterCondition.class));
            }
        }
        JSONObject entries = form.getJSONObject("entries");
        for (String entry : entries == null ? new java.util.HashSet<String>() : entries.keySet()) {
            view.getFormModel().declareEntry(entry, entries.getIntValue(entry));
        }
        JSONObject operations = form.getJSONObject("operations");
        for (String op : operations == null ? new java.util.HashSet<String>() : operations.keySet()) {
            view.declareEntryOperation(op, operations.getString(op));
        }
        JSONObject containers = form.getJSONObject("containers");
        for (String key : containers == null ? new ArrayList<String>() : containers.keySet()) {
            Container container = view.addControl(new Container(key));
            for (Object item : containers.getJSONArray(key)) {
                Control control = view.getControl((String) item);
                container.addItem(control != null ? control : new Control((String) item));
            }
        }
        view.getFormModel().createNewData();
        view.getModel().beginInit();
        for (int i = 0; fields != null && i < fields.size(); i++) {
            if (fields.getJSONObject(i).containsKey("default")) {
                view.getModel().setValue(fields.getJSONObject(i).getString("key"), fields.getJSONObject(i).get("default"));
            }
        }
        for (JSONObject item : shownItems(true)) {
            // base data are given to the model by id
            Object v = fieldValue(item);
            if (v instanceof JSONArray) {
                JSONArray ids = new JSONArray();
                for (Object o : (JSONArray) v) {
                    ids.add(o instanceof JSONObject ? ((JSONObject) o).get("id") : o);
                }
                v = ids;
            }
            view.getModel().setValue(item.getString("propName"), v instanceof JSONObject ? ((JSONObject) v).get("id") : v);
        }
        JSONObject values = input.getJSONObject("values");
        if (values != null) {
            for (String key : values.keySet()) {
                view.getModel().setValue(key, values.get(key));
            }
        }
        view.getModel().endInit();
        if (form.containsKey("plugin")) {
            view.addPlugin((AbstractFormPlugin) Class.forName(form.getString("plugin")).newInstance());
        }
        // a report without its own query plugin runs on the framework's query
        query = form.containsKey("query") ? (AbstractReportQuery) Class.forName(form.getString("query")).newInstance()
                : new AbstractReportQuery() { };
        query.setReportNumber(form.getString("report"));
        view.fireRegisterListener();
        view.fireAfterCreateNewData();
        view.fireAfterBindData();
        printRecords("open " + formId);
    }

    private void act(JSONObject a) throws Exception {
        String what = a.getString("do");
        int row = a.getIntValue("row");
        if ("query".equals(what) || "export".equals(what)) {
            runQuery("export".equals(what));
        } else if ("set".equals(what)) {
            view.postValue(a.getString("field"), a.get("value"), row);
        } else if ("f7".equals(what)) {
            view.openF7(a.getString("field"), row);
        } else if ("click".equals(what) && a.containsKey("control")) {
            ((Control) view.getControl(a.getString("control"))).click();
        } else if ("addrow".equals(what)) {
            view.getModel().createNewEntryRow(a.getString("entry"));
        } else if ("deleterow".equals(what)) {
            view.getModel().deleteEntryRow(a.getString("entry"), row);
        } else if ("close".equals(what)) {
            view.fireClosedCallBack(a.getString("action"), a.get("data"));
        } else if ("click".equals(what)) {
            view.clickItem(a.containsKey("toolbar") ? a.getString("toolbar") : "toolbarap", a.getString("item"));
        } else if ("hyperlink".equals(what)) {
            view.clickHyperLink(a.getString("field"), row);
        } else if ("service".equals(what)) {
            callService(a);
        } else if ("show".equals(what)) {
            show();
        } else if ("print".equals(what)) {
            print(a);
        }
        if (view != null) {
            printRecords(what + (a.containsKey("field") ? " " + a.getString("field") : ""));
        }
    }

    private void runQuery(boolean export) throws Exception {
        ReportQueryParam queryParam = view.getQueryParam();
        FilterInfo filter = new FilterInfo();
        // the report list's column (funnel) filters stay until the form clears them: the input's
        // "headFilters" ([{"property", "cp", "value"}]) before the first query
        JSONArray heads = input.getJSONArray("headFilters");
        if (queried) {
            for (QFilter head : queryParam.getFilter().getHeadFilters()) {
                filter.getHeadFilters().add(head.copy());
            }
        } else {
            for (int i = 0; heads != null && i < heads.size(); i++) {
                JSONObject h = heads.getJSONObject(i);
                filter.getHeadFilters().add(new QFilter(h.getString("property"), h.getString("cp"), h.get("value")));
            }
        }
        JSONObject items = input.getJSONObject("filter");
        if (items != null) {
            for (String key : items.keySet()) {
                filter.addFilterItem(key, filterValue(items.get(key)));
            }
        }
        for (JSONObject item : shownItems(false)) {
            if (filter.getFilterItem(item.getString("propName")) == null) {
                filter.addFilterItem(item.getString("propName"), filterValue(fieldValue(item)));
            }
        }
        // the filter panel's header fields are filter items too, as the platform's report filter has them
        JSONArray fields = form.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            if (f.getString("entry") == null && filter.getFilterItem(f.getString("key")) == null) {
                Object value = view.getModel().getValue(f.getString("key"));
                if (value instanceof DynamicObjectCollection) {
                    // a multi-select field's filter item holds the base data objects themselves
                    DynamicObjectCollection basedata = new DynamicObjectCollection();
                    for (DynamicObject item : (DynamicObjectCollection) value) {
                        basedata.add(item.containsProperty("fbasedataid") ? item.getDynamicObject("fbasedataid") : item);
                    }
                    value = basedata;
                }
                filter.addFilterItem(f.getString("key"), value);
            }
        }
        FilterGrid grid = view.getControl("commonfs");
        if (grid.getEntityNumber() != null && !grid.getCondition().getFilterRow().isEmpty()) {
            filter.getCommonFilters().add(new FilterBuilder(EntityMetadataCache.getDataEntityType(grid.getEntityNumber()),
                    grid.getCondition()).getQFilter());
        }
        queryParam.setFilter(filter);
        queried = true;
        if (input.containsKey("param")) {
            Class<?> paramClass = Class.forName(form.getString("paramClass"));
            queryParam.getCustomParam().put(paramClass.getName(), JSON.parseObject(input.getJSONObject("param").toJSONString(), paramClass));
        } else if (!form.containsKey("plugin") && form.containsKey("paramClass")
                && view.getFormShowParameter().getCustomParam(form.getString("paramClass")) != null) {
            // no form plugin: the parameter the form was opened with (a drill-down's JSON) is the report parameter
            Class<?> paramClass = Class.forName(form.getString("paramClass"));
            Object json = view.getFormShowParameter().getCustomParam(paramClass.getName());
            queryParam.getCustomParam().put(paramClass.getName(), SerializationUtils.fromJsonString(String.valueOf(json), paramClass));
        }
        if (form.containsKey("plugin")) {
            if (!view.fireVerifyQuery()) {
                out.println("== query refused by verifyQuery");
                return;
            }
            view.fireBeforeQuery();
        }
        DataSet result = export ? query.export(queryParam, null) : query.query(queryParam, null);
        out.println("== " + (export ? "export" : "query") + " " + form.getString("report"));
        if (result == null) {
            out.println("(no data set)");
            return;
        }
        List<String> shown = new ArrayList<>();
        for (AbstractReportColumn col : query.getShowColumns()) {
            addShown(col, shown);
        }
        out.println("shown columns: " + String.join(", ", shown));
        // the list model holds base data columns as the base data objects
        view.getReportList().getReportModel().setRowData(printRows(result, form.getJSONObject("refs")));
    }

    /** A filter item value: a JSON object is a base data object, an array of objects a collection of them. */
    /** The show parameter's filter items ("queryParam") that are (or are not) header fields of the form. */
    private List<JSONObject> shownItems(boolean headerFields) {
        List<JSONObject> items = new ArrayList<>();
        JSONObject queryParam = input.getJSONObject("queryParam");
        JSONArray shown = queryParam == null || queryParam.getJSONObject("filter") == null ? null
                : queryParam.getJSONObject("filter").getJSONArray("filterItems");
        JSONArray fields = form.getJSONArray("fields");
        for (int i = 0; shown != null && i < shown.size(); i++) {
            JSONObject item = shown.getJSONObject(i);
            boolean header = false;
            for (int f = 0; fields != null && f < fields.size(); f++) {
                header |= item.getString("propName").equals(fields.getJSONObject(f).getString("key"))
                        && fields.getJSONObject(f).getString("entry") == null;
            }
            if (header == headerFields) {
                items.add(item);
            }
        }
        return items;
    }

    /** A printed filter item's value: a date is printed as its time with the date's text beside it. */
    private static Object fieldValue(JSONObject item) {
        Object v = item.get("value");
        if (v instanceof Long) {
            try {
                return new java.text.SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", java.util.Locale.US).parse(item.getString("string"));
            } catch (java.text.ParseException | NullPointerException e) {
                return v;
            }
        }
        return v;
    }

    private static Object filterValue(Object v) {
        if (v instanceof JSONObject) {
            return MemoryStore.toDynamicObject((JSONObject) v, null);
        }
        if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
            DynamicObjectCollection coll = new DynamicObjectCollection();
            for (int i = 0; i < ((JSONArray) v).size(); i++) {
                coll.add(MemoryStore.toDynamicObject(((JSONArray) v).getJSONObject(i), null));
            }
            return coll;
        }
        return v;
    }

    /** Runs the form's print plugin on the current report page for one data source and prints the rows it fills. */
    private void print(JSONObject a) throws Exception {
        AbstractPrintPlugin plugin = (AbstractPrintPlugin) Class.forName(form.getString("printPlugin")).newInstance();
        JSONArray fields = a.getJSONArray("fields");
        CustomDataLoadEvent e = new CustomDataLoadEvent(new CustomDataSource(a.getString("datasource"), view.getPageId(),
                fields == null ? new ArrayList<>() : fields.toJavaList(String.class)));
        plugin.beforeLoadData(new BeforeLoadDataEvent());
        plugin.loadCustomData(e);
        plugin.afterLoadData(new AfterLoadDataEvent());
        out.println("== print " + a.getString("datasource"));
        for (DataRowSet row : e.getCustomDataRows()) {
            List<String> cells = new ArrayList<>();
            for (Map.Entry<String, ?> cell : row.getFields().entrySet()) {
                cells.add(cell.getKey() + "=" + cell.getValue());
            }
            out.println(String.join(" | ", cells));
        }
        out.println("(" + e.getCustomDataRows().size() + " rows)");
    }

    private static void addShown(AbstractReportColumn col, List<String> shown) {
        if (col instanceof ReportColumnGroup) {
            for (AbstractReportColumn child : ((ReportColumnGroup) col).getChildren()) {
                addShown(child, shown);
            }
        } else if (!col.isHide()) {
            shown.add(col.getFieldKey());
        }
    }

    private void callService(JSONObject a) throws Exception {
        Class<?> cls = Class.forName(a.getString("class"));
        JSONArray args = a.getJSONArray("args");
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(a.getString("method")) || m.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = args.getObject(i, m.getGenericParameterTypes()[i]);
            }
            out.println("== service " + cls.getSimpleName() + "." + m.getName() + " " + args);
            try {
                Object returned = m.invoke(null, values);
                out.println("returned: " + JSON.toJSONString(returned));
                // a cache id: the rows cached under it
                CachedDataSet cached = returned instanceof String ? Algo.create(ReportHost.class.getName()).getCacheDataSet((String) returned) : null;
                if (cached != null) {
                    printRows(cached.toDataSet(0, cached.getRowCount()), null);
                }
            } catch (java.lang.reflect.InvocationTargetException e) {
                out.println("threw " + e.getCause().getClass().getSimpleName() + ": " + e.getCause().getMessage());
            }
            return;
        }
        throw new IllegalArgumentException("no service method " + a.getString("method"));
    }

    /** Prints the rows as a plain table and gives them as objects (the columns named in refs as base data objects). */
    private DynamicObjectCollection printRows(DataSet ds, JSONObject refs) {
        String[] names = ds.getRowMeta().getFieldNames();
        out.println(String.join(" | ", names));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Row r : ds) {
            DynamicObject obj = new DynamicObject();
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < names.length; i++) {
                Object v = r.get(i);
                obj.set(names[i], refs != null && refs.containsKey(names[i]) && v != null
                        ? BusinessDataServiceHelper.loadSingle(v, refs.getString(names[i])) : v);
                line.append(i == 0 ? "" : " | ").append(v instanceof java.util.Date ? MemoryStore.formatDate((java.util.Date) v) : v);
            }
            rows.add(obj);
            out.println(line);
        }
        out.println("(" + rows.size() + " rows)");
        return rows;
    }

    private void show() {
        JSONArray entities = input.getJSONArray("show");
        for (int i = 0; entities != null && i < entities.size(); i++) {
            out.println("== " + entities.getString(i));
            for (JSONObject doc : MemoryStore.getDocuments(entities.getString(i))) {
                out.println(doc.toJSONString());
            }
        }
        if (input.containsKey("showSql")) {
            out.println("== " + input.getString("showSql"));
            try (DataSet ds = DB.queryDataSet(ReportHost.class.getName(), DBRoute.of("cal"), input.getString("showSql"))) {
                for (Row r : ds) {
                    StringBuilder line = new StringBuilder();
                    for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                        line.append(i == 0 ? "" : " | ").append(r.get(i));
                    }
                    out.println(line);
                }
            }
        }
    }

    private void printRecords(String step) {
        printValues(step);
        for (Map<String, Object> record : view.getRecords()) {
            // repeated objects print in full (no $ref), so a printed drill-down can be given back as input
            out.println("[" + step + "] " + JSON.toJSONString(record, com.alibaba.fastjson.serializer.SerializerFeature.DisableCircularReferenceDetect));
        }
        view.clearRecords();
    }

    /** The header fields whose value changed since the last print (base data as ids). */
    private void printValues(String step) {
        JSONArray fields = form.getJSONArray("fields");
        Map<String, Object> changed = new java.util.LinkedHashMap<>();
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            if (f.getString("entry") != null) {
                continue;
            }
            Object v = view.getModel().getValue(f.getString("key"));
            if (v instanceof DynamicObjectCollection) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject o : (DynamicObjectCollection) v) {
                    DynamicObject ref = o.getDynamicObject("fbasedataid");
                    ids.add((ref != null ? ref : o).getPkValue());
                }
                v = ids;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            if (!java.util.Objects.equals(String.valueOf(v), shownValues.put(f.getString("key"), String.valueOf(v)))) {
                changed.put(f.getString("key"), v);
            }
        }
        if (!changed.isEmpty()) {
            out.println("[" + step + "] values " + JSON.toJSONString(changed, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue));
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }
}
