/*
 * List plugin that cancels the enable operation whenever getSelectedId returns null, so enabling
 * needs one resolvable selected row.
 */
package kd.tmc.mrm.formplugin.draft;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

public class DraftConfigList extends AbstractTmcListPlugin {
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate op = (FormOperate)args.getSource();
		if ("enable".equals(op.getOperateKey())) {
			Long selectedId = this.getSelectedId();
			if(selectedId == null) args.setCancel(true);
		}
	}
}
