// Stand-in for the host platform's tree entry grid: records expanded rows and row colours.
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

public class TreeEntryGrid extends EntryGrid {
    private int[] expanded = new int[0];
    private final Map<Integer, String> rowBackcolors = new LinkedHashMap<>();

    public void expand(int[] rows) {
        this.expanded = rows;
    }

    public int[] getExpanded() {
        return expanded;
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            rowBackcolors.put(row, color);
        }
    }

    public Map<Integer, String> getRowBackcolors() {
        return rowBackcolors;
    }
}
