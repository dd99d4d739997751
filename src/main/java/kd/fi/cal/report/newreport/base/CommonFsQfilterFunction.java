/*
 * Serves as a mapper over query filters. A filter is replaced by the always-true 1 = 1, so it no
 * longer narrows the query, when the first path segment of its field is missing from a non-empty
 * set of valid dimension names. For example, the segment checked for "material.number" is
 * "material". A null or empty set keeps every filter unchanged.
 */
package kd.fi.cal.report.newreport.base;

import java.util.Set;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;

/* 按核算侧有效的维度字段过滤查询条件，
 * 条件字段不在有效维度中时替换为恒等条件。
 * */
public class CommonFsQfilterFunction implements Function<QFilter,QFilter> {
    //核算侧有效的维度字段名称
    private Set<String> calFieldNames;
    public CommonFsQfilterFunction(Set<String> calFieldNames){
        this.calFieldNames=calFieldNames;
    }




    @Override
    public QFilter apply(QFilter qFilter) {
        String repoCol=qFilter.getProperty();

        String[] splitCols=repoCol.split("\\.");
        if (calFieldNames!=null && !calFieldNames.isEmpty() && !calFieldNames.contains(splitCols[0])) {
            //不在有效维度中时返回恒等条件
            return new QFilter("1","=",1);
        }

        return qFilter;
    }
}
