/*
 * List plugin for gap analysis detail rows. In the filter panel, bill type F7 choices are limited
 * to RateBillTypeEnum numbers. Hyperlink clicks are taken over for two columns.
 * draftdata_bizbillno opens the business source bill in view mode, or the predict data bill for
 * future-type rows. viewdraftdata opens the draft or predict data bill behind the row. Both reload
 * the detail bill by the clicked row's key and find the entry row whose key matches the clicked
 * entry.
 */
package kd.tmc.mrm.formplugin.rateopen;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.mrm.common.enums.AnalysisObjTypeEnum;
import kd.tmc.mrm.common.enums.RateBillTypeEnum;

public class GapAnalysisDetailList extends AbstractTmcListPlugin implements BeforeFilterF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
		// Registering here routes filter-panel F7 lookups to beforeF7Select.
		filterContainer.addBeforeF7SelectListener(this);
	}

	/**
	 * filter过滤条件F7选择之前事件
	 *
	 * @param event
	 */
	@Override
	public void beforeF7Select(BeforeFilterF7SelectEvent event) {
		String fieldName = event.getFieldName();
		if ("draftdata.billtype.name".equals(fieldName)) {
			List<QFilter> qfilters = event.getQfilters();
			qfilters.add(new QFilter("number", "in", RateBillTypeEnum.getValues()));
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Default hyperlink handling is cancelled for every column, so only the forms opened below
		// appear.
		args.setCancel(true);
		String fieldName = args.getHyperLinkClickEvent().getFieldName();
		BillListHyperLinkClickEvent e = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
		ListSelectedRow currentRow = e.getCurrentRow();
		if ("draftdata_bizbillno".equals(fieldName)) {
			//查看业务单据
			DynamicObject obj = BusinessDataServiceHelper.loadSingle("mrm_gap_analysis_detail",
					"datatype,draftdata.id,draftdata.sourcebillid,draftdata.billtype",
					new QFilter("id", "=", currentRow.getPrimaryKeyValue()).toArray()
			);
			// A null result means the row no longer exists since the list was loaded, so the user
			// is told to refresh.
			if (obj == null)
				throw new KDBizException(ResManager.loadKDString("列表数据已发生变化，请先刷新列表，再进行操作。",
						"ExRateGapAnalysisDetailList_0", "tmc-mrm-formplugin"));

			// The clicked entry is found by comparing entry primary keys; if none matches, the
			// click does nothing.
			DynamicObject entryRow = obj.getDynamicObjectCollection("entryentity").stream()
					.filter(row -> row.getPkValue().equals(currentRow.getEntryPrimaryKeyValue())).findFirst().orElse(null);
			if (entryRow == null)
				return;
			//手工新增或数据导入，不支持查看业务源单
			DynamicObject data = QueryServiceHelper.queryOne("mrm_rate_draft_data", "bizdatasource", new QFilter("id", QCP.equals, entryRow.get("draftdata.id")).toArray());
			// Rows entered by hand or by import have no source bill to open, so they raise an
			// error; when the draft data record is not found the method goes on.
			if (data != null) {
				if ("manual".equals(data.get("bizdatasource")) || "import".equals(data.get("bizdatasource"))) {
					throw new KDBizException(ResManager.loadKDString("手工新增或数据导入的业务明细，不支持查看业务源单。",
							"GapAnalysisDetailList_0", "tmc-mrm-formplugin"));
				}
			}

			BillShowParameter showParameter = new BillShowParameter();
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setStatus(OperationStatus.VIEW);
			// Future-type rows open the predict data bill by draft data id; all other rows open
			// the source bill, using the bill type's number as the form id.
			if (AnalysisObjTypeEnum.FUTURE.getValue().equals(entryRow.get("datatype"))) {
				showParameter.setPkId(entryRow.get("draftdata.id"));
				showParameter.setFormId("mrm_rate_predict_data");
			} else {
				Object sourceBillId = entryRow.get("draftdata.sourcebillid");
				// The draft data must have a bill type, since its number is read without a null
				// check.
				String billType = entryRow.getDynamicObject("draftdata.billtype").getString("number");
				showParameter.setPkId(sourceBillId);
				showParameter.setFormId(billType);
			}
			this.getView().showForm(showParameter);
		}
		if ("viewdraftdata".equals(fieldName)) {
			//查看对象数据
			DynamicObject obj = BusinessDataServiceHelper.loadSingle("mrm_gap_analysis_detail",
					"draftdata.id,,entryentity.datatype",
					new QFilter("id", "=", currentRow.getPrimaryKeyValue()).toArray()
			);
			if (obj == null)
				throw new KDBizException(ResManager.loadKDString("列表数据已发生变化，请先刷新列表，再进行操作。",
						"ExRateGapAnalysisDetailList_0", "tmc-mrm-formplugin"));

			DynamicObject entryRow = obj.getDynamicObjectCollection("entryentity").stream()
					.filter(row -> row.getPkValue().equals(currentRow.getEntryPrimaryKeyValue())).findFirst().orElse(null);
			if (entryRow == null)
				return;

			String datatype = entryRow.getString("datatype");
			// The data type chooses the form: future rows open mrm_rate_predict_data, all others
			// open mrm_rate_draft_data, both keyed by draftdata.id.
			String formId = AnalysisObjTypeEnum.FUTURE.getValue().equals(datatype) ? "mrm_rate_predict_data" : "mrm_rate_draft_data";
			Object draftDataId = entryRow.get("draftdata.id");

			BillShowParameter showParameter = new BillShowParameter();
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.setPkId(draftDataId);
			showParameter.setFormId(formId);


			this.getView().showForm(showParameter);
		}
	}
}
