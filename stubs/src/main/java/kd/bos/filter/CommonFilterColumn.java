// Stand-in for the host platform's common filter column.
package kd.bos.filter;

import java.util.Arrays;

public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public void setDefaultValues(Object... values) {
        getDefaultValues().clear();
        getDefaultValues().addAll(Arrays.asList(values));
    }
}
