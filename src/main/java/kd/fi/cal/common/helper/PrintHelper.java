package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 打印模板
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
}
