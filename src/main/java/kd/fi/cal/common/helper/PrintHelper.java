/*
 * Helps fill report print rows. It finds a form's default print template, copies chosen filter
 * values into a print row as text, and intersects field lists so only fields known on both sides
 * are printed.
 */
package kd.fi.cal.common.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.TextField;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报表打印工具
 */
public class PrintHelper {

    /**
     * 表单的默认打印模板 id，没有时为 null
     */
    public static Object getDefaultTemplateId(String formId) {
        DynamicObject template = QueryServiceHelper.queryOne("bos_printtemplate", "id",
                new QFilter[]{new QFilter("formid", "=", formId), new QFilter("isdefault", "=", true)});
        return template == null ? null : template.get("id");
    }

	/**
	 * 把过滤条件中的指定字段值放入打印行：基础资料取名称（无名称取编码），日期按 yyyy-MM-dd，其他取文本
	 */
	public static void setFilterValueToPrint(FilterInfo filter, DataRowSet printRow, String[] fields) {
		for (String field : fields) {
			Object value = filter.getValue(field);
			String text;
			if (value instanceof DynamicObject) {
				DynamicObject obj = (DynamicObject) value;
				// The name is preferred; a null name falls back to the number, and if that is null
				// too it prints as empty text.
				text = obj.getString("name") != null ? obj.getString("name") : obj.getString("number");
			} else if (value instanceof Date) {
				// A new SimpleDateFormat is built for each value and uses the JVM default time
				// zone.
				text = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
			} else {
				text = value == null ? "" : value.toString();
			}
			// Every requested field is added, so a missing filter value prints as empty text
			// instead of being skipped.
			printRow.add(field, new TextField(text == null ? "" : text));
		}
	}

	/**
	 * 打印模板当前字段与指定字段的交集，按指定字段的顺序
	 */
	public static String[] getExistFromPrintAndCurrent(List<String> currentFields, String[] printFields) {
		List<String> exist = new ArrayList<>(printFields.length);
		for (String field : printFields) {
			// A null currentFields gives an empty result; order and duplicates follow printFields.
			if (currentFields != null && currentFields.contains(field)) {
				exist.add(field);
			}
		}
		return exist.toArray(new String[0]);
	}

	/**
	 * 数据行上存在的指定字段
	 */
	public static List<String> existProperty(DynamicObject rowData, String... fieldKeys) {
		List<String> exist = new ArrayList<>(fieldKeys.length);
		for (String fieldKey : fieldKeys) {
			// Order follows fieldKeys, and rowData must not be null.
			if (rowData.containsProperty(fieldKey)) {
				exist.add(fieldKey);
			}
		}
		return exist;
	}
}
