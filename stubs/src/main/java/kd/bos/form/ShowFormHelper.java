// Stand-in for the host platform's helper that builds list show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp, int f7Style, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        p.setFormId(isLookUp ? "bos_listf7" : "bos_list");
        p.setLookUp(isLookUp);
        p.setMultiSelect(isMultiSelect);
        return p;
    }
}
