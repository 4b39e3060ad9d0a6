// Stand-in for the shared framework's list plug-in base: the focused and selected rows of its list.
package kd.tmc.fbp.formplugin.list;

import java.util.List;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;

public abstract class AbstractTmcListPlugin extends AbstractListPlugin {
    /** The focused row's id, or null when no row is focused or selected. */
    public Long getSelectedId() {
        return ((ListView) getView()).getFocusedId();
    }

    public List<Long> getSelectedIdList() {
        return ((ListView) getView()).getSelectedIds();
    }

    public String getBillFormId() {
        return ((ListView) getView()).getBillFormId();
    }
}
