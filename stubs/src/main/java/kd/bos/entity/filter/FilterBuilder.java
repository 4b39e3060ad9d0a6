// Stand-in for the host platform's builder of a QFilter from a saved filter condition: rows joined left to right by their logic.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreEmpty) {
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreEmpty) {
        filter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            List<FilterValue> source = row.getBaseDataIds().isEmpty() ? row.getValue() : row.getBaseDataIds();
            List<Object> values = source.stream().map(FilterValue::getValue).toList();
            String cp = row.getCompareType();
            Object value = values.size() == 1 && !cp.contains("in") ? values.get(0) : values;
            QFilter f = new QFilter(row.getFieldName(), values.size() > 1 && "=".equals(cp) ? "in" : cp, value);
            filter = filter == null ? f : "or".equalsIgnoreCase(row.getLogic()) ? filter.or(f) : filter.and(f);
        }
    }

    /** The built filter; null when the condition has no rows. */
    public QFilter getQFilter() {
        return filter;
    }
}
