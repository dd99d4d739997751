// Stand-in for the platform's FilterBuilder: turns the rows of a FilterCondition into one QFilter, left to right (stubs/, not the real platform).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;

    /**
     * The entity type is ignored here, so field names go into the filter as written, whereas the
     * platform's builder resolves them against the entity.
     */
    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        QFilter result = null;
        if (condition != null) {
            for (SimpleFilterRow row : condition.getFilterRow()) {
                QFilter rowFilter = buildRow(row);
                if (rowFilter == null) {
                    continue;
                }
                if (result == null) {
                    result = rowFilter;
                } else if ("1".equals(row.getLogic())) {
                    result = result.or(rowFilter);
                } else {
                    result = result.and(rowFilter);
                }
            }
        }
        qFilter = result == null ? QFilter.of("1 = 1") : result;
    }

    public QFilter getQFilter() {
        if (qFilter == null) {
            buildFilter();
        }
        return qFilter;
    }

    private static QFilter buildRow(SimpleFilterRow row) {
        String field = row.getFieldName();
        CompareTypeEnum type = CompareTypeEnum.getById(row.getCompareType());
        if (field == null || field.isEmpty() || type == null) {
            return null;
        }
        List<Object> values = new ArrayList<>();
        for (FilterValue value : row.getValue()) {
            values.add(value.getValue());
        }
        Object first = values.isEmpty() ? null : values.get(0);
        switch (type) {
            case ISNULL:
            case ITEMCLASSISNULL:
            case COMBOBOXISNULL:
                return QFilter.of(field + " is null");
            case ISNOTNULL:
                return QFilter.of(field + " is not null");
            case IN:
                return new QFilter(field, "in", values);
            case NOTIN:
                return new QFilter(field, "not in", values);
            case NOTEQUAL:
                return new QFilter(field, "!=", first);
            case GREATER:
                return new QFilter(field, ">", first);
            case GREATEROREQUAL:
                return new QFilter(field, ">=", first);
            case LESS:
                return new QFilter(field, "<", first);
            case LESSOREQUAL:
                return new QFilter(field, "<=", first);
            case LIKE:
                return new QFilter(field, "like", "%" + first + "%");
            default:
                return new QFilter(field, "=", first);
        }
    }
}
