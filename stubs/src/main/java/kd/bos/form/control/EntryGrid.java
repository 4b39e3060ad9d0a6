// Stand-in for the host platform's entry grid: records selected rows and column properties.
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final Map<String, Object> columnProperties = new LinkedHashMap<>();

    /**
     * This stub ignores focusRow; the platform grid also focuses that row.
     */
    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void setColumnProperty(String columnKey, String property, Object value) {
        columnProperties.put(columnKey + "." + property, value);
    }

    public Map<String, Object> getColumnProperties() {
        return columnProperties;
    }
}
