/*
 * Fills the home pane once data is bound. It points the embedded frame at a fixed
 * published-analysis entrance. It also looks up the gap analysis bill with the latest modify time
 * and, if one exists, shows its report currency and amount unit in a label.
 */
package kd.tmc.mrm.formplugin.home;

import java.util.EventObject;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.mrm.common.enums.AmtUnitEnum;

public class HomePanePlugin extends AbstractTmcBillEdit {
	private static final String URL = "qing/publishEntrance.do?publishId=QingAnalysis-6cad49f1-9386-4f44-b478-ecc94dfbeabf&publishTargetType=1&skin=ierp_%235582F3";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		((IFrame) getControl("iframeap"))
				.setSrc(URL + "&randomStr=" + UUID.randomUUID());

		// Only one bill is fetched, sorted by modifytime descending, so the newest edited bill
		// decides the label; when no bill exists the label text is left untouched.
		DynamicObject[] gapAnalysisBills = BusinessDataServiceHelper.load("mrm_gap_analysis", "amtunit,reportcurrency", null,
				"modifytime desc", 1);
		if (EmptyUtil.isNoEmpty(gapAnalysisBills)) {
			DynamicObject gapAnalysisBill = gapAnalysisBills[0];
			String amtUnitName = AmtUnitEnum.getName(gapAnalysisBill.getString("amtunit"));
			// The bill must have a reportcurrency, since its localized name is read without a null
			// check; the amount unit code is turned into a display name through AmtUnitEnum.
			String currencyName = gapAnalysisBill.getDynamicObject("reportcurrency").getLocaleString("name").getLocaleValue();
			((Label) getView().getControl("currencyunitlabel")).setText(
					String.format(ResManager.loadKDString("币种：%1$s　|　货币单位：%2$s", "HomePanePlugin_1", "tmc-mrm-formplugin"), currencyName, amtUnitName)
			);
		}
	}
}
