/*
 * Edit plugin for a rate draft configuration. Its entry grid pairs each source bill with a
 * conversion rule. afterDoOperation routes by operation key. draftview checks that every row has a
 * rule, has RateDraftHelper build sample draft data, and lists that data. select_rule opens a
 * modal rule picker, and its return fills ruleid and ruletext through closedCallBack. config_rule
 * opens the conversion rule form in a new tab. saveconfig runs the real save, asking first when a
 * new record meets enabled configurations. Changing a row's source bill clears its rule, and the
 * source bill lookup hides bills already used on other rows.
 */
package kd.tmc.mrm.formplugin.draft;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.mrm.common.helper.RateDraftHelper;

public class DraftConfigEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener {
	/**
	 * Form id opened by showRuleForm to edit a conversion rule.
	 */
	private static final String BOTP_CONVERTRULE = "botp_convertrule";
	/**
	 * Callback id that ties the save confirmation box to the branch in confirmCallBack.
	 */
	private static final String RATECONFIG_SAVE_CONFIRM = "rateconfig_save_confirm";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("ruletext");
		BasedataEdit basedataEdit = this.getView().getControl("sourcebill");
		basedataEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate op = (AbstractOperate)args.getSource();
		String key = op.getOperateKey();
		// Only a successful draftview is handled. The preview needs at least one entry row and a
		// rule on every row. Rows are checked from the top, and the first missing rule is reported
		// with a 1-based number, so index 2 shows as row 3.
		if ("draftview".equals(key)) {
			if (args.getOperationResult().isSuccess()) {
				if (this.getModel().getEntryRowCount("entryentity") <= 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请先设置维度配置信息。", "DraftConfigEdit_5", "tmc-mrm-formplugin", new Object[0]));
					return;
				}
				for (int i = 0; i < this.getModel().getEntryRowCount("entryentity"); i++) {
					DynamicObject row = this.getModel().getEntryRowEntity("entryentity", i);
					if (EmptyUtil.isEmpty(row.get("ruleid"))) {
						this.getView().showTipNotification(ResManager.loadKDString("维度配置第%s行未选择匹配规则。", "DraftConfigEdit_6", "tmc-mrm-formplugin", i + 1));
						return;
					}
				}
				// The helper returns a map. A non-empty error entry is shown and nothing opens.
				// Otherwise rateDraftId picks the generated sample to list.
				Map<String, Object> map = RateDraftHelper.genRateDraftDataExample(this.getModel().getDataEntity());// 生成样例
				String error = (String) map.get("error");
				Long rateDraftId = (Long) map.get("rateDraftId");
				if (EmptyUtil.isNoEmpty(error)) {
					this.getView().showTipNotification(error);
				} else {
					// The generated draft data list is filtered to this draft, hides its filter
					// panel and receives a draftview custom parameter.
					ListShowParameter param = ShowFormHelper.createShowListForm("mrm_rate_draft_data", true, 0, false);
					QFilter qFilter = new QFilter("ratedraft", QCP.equals, rateDraftId);
					ListFilterParameter filterParameter = new ListFilterParameter();
					filterParameter.setFilter(qFilter);
					param.setListFilterParameter(filterParameter);
					param.setCustomParam("draftview", "draftview");
					param.setShowFilter(false);
					this.getView().showForm(param);
				}


			}
		}
		// Unlike draftview, select_rule and config_rule run without checking whether the operation
		// succeeded.
		if("select_rule".equals(key)) {
			
			// Acts on the focused entry row. A row with no source bill gets a tip and nothing
			// opens.
			int index = this.getModel().getEntryCurrentRowIndex("entryentity");
			DynamicObject sourceBill = (DynamicObject) this.getModel().getValue("sourcebill",index);
			String ruleId = (String) this.getModel().getValue("ruleid",index);
			if(EmptyUtil.isEmpty(sourceBill)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择“%s”。","DraftConfigEdit_0", "tmc-mrm-formplugin", 
						this.getModel().getProperty("sourcebill").getDisplayName().getLocaleValue()));
						return;
			}
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("mrm_ruleselect");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The helper gives both the source bill's entity number and its base data number. The
			// picker receives both, along with the fixed target entity and the row's current rule.
			Map<String, String> sourceBillNumber = RateDraftHelper.getSourceBillNumber(sourceBill);
			showParameter.setCustomParam("sourceEntityNumber", sourceBillNumber.get("number"));
			showParameter.setCustomParam("sourceBotpEntityNumber", sourceBillNumber.get("baseDataNumber"));
			showParameter.setCustomParam("targetEntityNumber", "mrm_rate_draft_data");
			showParameter.setCustomParam("ruleid", ruleId);
			
			// The cast to a primitive boolean needs preset to hold a value. Only a true flag is
			// passed on to the picker.
			boolean preset = (boolean)this.getModel().getValue("preset");
			if(preset) {
				showParameter.setCustomParam("preset", true);
			}
			
			// The ruletext action id sends the picker's return to closedCallBack, which writes to
			// the row focused when the picker closes.
			showParameter.setCloseCallBack(new CloseCallBack(this, "ruletext"));
			this.getView().showForm(showParameter);
		}
		// Opens the rule form using the row's base data number as the source entity and the draft
		// data entity as the target.
		if("config_rule".equals(key)) {
			int index  = this.getModel().getEntryCurrentRowIndex("entryentity");
			if(EmptyUtil.isEmpty(this.getModel().getValue("sourcebill",index))) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择“%s”。","DraftConfigEdit_0", "tmc-mrm-formplugin", 
						this.getModel().getProperty("sourcebill").getDisplayName().getLocaleValue()));
						return;
			}
			DynamicObject sourceBill = (DynamicObject) this.getModel().getValue("sourcebill",index);
			String ruleId = (String) this.getModel().getValue("ruleid",index);
			Map<String, String> sourceBillNumber = RateDraftHelper.getSourceBillNumber(sourceBill);
			showRuleForm(sourceBillNumber.get("baseDataNumber"),"mrm_rate_draft_data", ruleId);
		}	
		// saveconfig proceeds only on success. In add-new status it joins the numbers of all
		// enabled configurations with commas, for example CFG01,CFG02, and asks before saving.
		// With none, or when editing, it saves directly.
		if("saveconfig".equals(key) && args.getOperationResult().isSuccess()) {
			OperationStatus status = this.getView().getFormShowParameter().getShowParameter().getStatus();
			if(OperationStatus.ADDNEW == status) {
				QFilter filter = new QFilter("enable",QCP.equals,true);
				DynamicObjectCollection  draftCfg  = QueryServiceHelper.query("mrm_rate_draft_cfg", "number", filter.toArray());
				String numbers = draftCfg.stream().map(e->e.getString("number")).collect(Collectors.joining(","));
				if(EmptyUtil.isNotEmpty(numbers)) {
					this.getView().showConfirm(String.format(ResManager.loadKDString("存在已启用的%s底稿配置，系统将禁用后再保存，是否继续？", "DraftConfigEdit_1", "tmc-mrm-formplugin", new Object[0]), numbers), 
							MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(RATECONFIG_SAVE_CONFIRM, this));
				}else {
					OperateOption option = OperateOption.create();
					this.getView().invokeOperation("save", option);
				}
			}else {
				OperateOption option = OperateOption.create();
				this.getView().invokeOperation("save", option);
			}
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if(RATECONFIG_SAVE_CONFIRM.equals(callBackId)) {
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				OperateOption option = OperateOption.create();
				// Only a Yes answer saves. That save, unlike the direct ones, carries the variable
				// operateStatus set to addnew.
				option.setVariableValue("operateStatus", "addnew");
				this.getView().invokeOperation("save", option);
			}
		}
		
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first change entry is read, so rowIndex is the row of the first changed cell.
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		int rowIndex = changeData[0].getRowIndex();
		// Clearing the rule text also clears ruleid, so the two rule fields never disagree.
		if("ruletext".equals(name) && EmptyUtil.isEmpty(newValue)) {
			this.getModel().setValue("ruleid",null,rowIndex);
		}
		// A new source bill makes the row's rule invalid, so both rule fields are cleared on that
		// row.
		if("sourcebill".equals(name)) {
			this.getModel().setValue("ruleid",null,rowIndex);
			this.getModel().setValue("ruletext",null,rowIndex);
		}
	}

	/**
	 * Does nothing if either entity number is blank. Otherwise it opens the rule form in a main
	 * tab with both entities and the rule id, and passes the current app id as checkRightAppId.
	 */
	private void showRuleForm(String sourceBill, String targetBill, Object ruleId) {
		if (StringUtils.isBlank(sourceBill) || StringUtils.isBlank(targetBill))
			return;
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(BOTP_CONVERTRULE);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCustomParam("SourceBill", sourceBill);
		showParameter.setCustomParam("TargetBill", targetBill);
		showParameter.setCustomParam("ruleId", ruleId);
		showParameter.setCloseCallBack(new CloseCallBack(this, "ruleid"));
		showParameter.getCustomParams().put("checkRightAppId", this.getView().getFormShowParameter().getAppId());
		getView().showForm(showParameter);
	}
	
	   @Override
	    public void beforeF7Select(BeforeF7SelectEvent event) {
			String fieldKey = event.getProperty().getName();
			//数据源
		    if ("sourcebill".equals(fieldKey)) {
		    	ListShowParameter listShowParameter = (ListShowParameter)event.getFormShowParameter();
		    	// Lists only bills of type rate, then hides bills chosen on other rows. The
		    	// focused row keeps its own bill selectable: with bills 1 and 2 on rows 0 and 1
		    	// and focus on row 0, only bill 2 is hidden.
		    	QFilter filter = new QFilter("type", QCP.equals, "rate");
		    	 DynamicObjectCollection entities = this.getModel().getEntryEntity("entryentity");
		    	 int currIdx = this.getModel().getEntryCurrentRowIndex("entryentity");
		    	 DynamicObject sourceBill = (DynamicObject) this.getModel().getValue("sourcebill", currIdx);
				 if (EmptyUtil.isNoEmpty(entities)){
					   List<Long> ids = new ArrayList<>(entities.size());
					   for (DynamicObject row : entities) {
						   DynamicObject bill = row.getDynamicObject("sourcebill");
						   if (bill != null && (sourceBill == null || !Objects.equals(sourceBill.getString("id"), bill.getString("id"))))
							   
							   ids.add(bill.getLong("id"));
					   }
					   if (EmptyUtil.isNoEmpty(ids)) filter.and("id", QCP.not_in, ids);
				 }
		    	listShowParameter.setCaption(ResManager.loadKDString("数据源", "ExRateDraftConfigEdit_4", "tmc-mrm-formplugin", new Object[0]));
		    	listShowParameter.getListFilterParameter().getQFilters().add(filter);
		    }
		}
	 
	   /**
	    * Only the ruletext action is handled here. A null return, such as closing without
	    * choosing, leaves the row unchanged.
	    */
	   @Override
		public void closedCallBack(ClosedCallBackEvent e) {
			// The returned map's ruleid and ruletext are written to the row focused now, not
			// necessarily the row where the picker was opened.
			Object rtn = e.getReturnData();
			if(rtn!=null) {
				if("ruletext".equals(e.getActionId())) {
					int index = this.getModel().getEntryCurrentRowIndex("entryentity");
					Map<String,String> map = (Map<String,String>) rtn;
					this.getModel().setValue("ruleid", map.get("ruleid"),index);
					this.getModel().setValue("ruletext", map.get("ruletext"), index);
				}
			}
		}
}
