// Stand-in for the host platform's filter panel column with its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterField;

public class FilterColumn {
    private final String fieldName;
    private final List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFilterFieldName() {
        return fieldName;
    }

    public FilterField getFilterField() {
        return new FilterField(fieldName);
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValue(Object value) {
        defaultValues.clear();
        if (value != null) {
            defaultValues.add(value);
        }
    }
}
