/*
 * Drives the exchange-rate draft configuration form, whose entry grid pairs each data source
 * ("sourcebill") with a conversion rule, held as an id ("ruleid") and display text ("ruletext").
 * Most behaviour runs in afterDoOperation by operation key: a successful save drops rules that are
 * now disabled, "draftview" builds sample draft data and lists it, "select_rule" and "config_rule"
 * open a rule picker or the rule designer for the current row, and "saveconfig" may ask for
 * confirmation before invoking "save". Changing a row's source or clearing its rule text resets
 * that row's rule fields. The source lookup hides sources already chosen on other rows. The
 * picker's result comes back through closedCallBack under the action id "ruletext".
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
import kd.bos.entity.botp.ConvertRuleElement;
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
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.helper.RateDraftHelper;

/**
 * 汇率底稿数据配置
 */
public class ExRateDraftConfigEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    /** 转换规则设置界面 */
    private static final String BOTP_CONVERTRULE = "botp_convertrule";

    /** 汇率底稿配置保存提示，启用校验 */
    private static final String EXRATECONFIG_SAVE_CONFIRM = "exrateconfig_save_confirm";

    /**
     * Registers the click listener for the rule text field and hooks the source field's lookup, so
     * that beforeF7Select can filter the list of data sources.
     */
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
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // After a successful save, each row that has a rule id reloads that rule's metadata. A row
        // whose rule is now disabled has both ruleid and ruletext cleared through the view helper.
        // The loop index i is passed so that only the matching row is changed.
        if ("save".equalsIgnoreCase(key) && args.getOperationResult().isSuccess()) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                String ruleId = dynamicObject.getString("ruleid");
                if (EmptyUtil.isNotEmpty(ruleId)) {
                    ConvertRuleElement convertRuleElement = ConvertMetaServiceHelper.loadRule(ruleId);
                    if (!convertRuleElement.isEnabled()) {
                        //转换规则已禁用，匹配规则跟匹配规则id置为空
                        TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), i, new String[]{"ruleid", "ruletext"});
                    }
                }
            }
        }
        // The preview needs a rule on every row. The loop stops at the first row without one and
        // reports it as a 1-based row number, so index 0 is shown as row 1.
        if ("draftview".equals(key) && args.getOperationResult().isSuccess()) {
            for (int i = 0; i < this.getModel().getEntryRowCount("entryentity"); i++) {
                DynamicObject row = this.getModel().getEntryRowEntity("entryentity", i);
                if (EmptyUtil.isEmpty(row.get("ruleid"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("维度配置第%s行未选择匹配规则。", "DraftConfigEdit_6", "tmc-mrm-formplugin", i + 1));
                    return;
                }
            }
            // The helper builds sample data from the whole configuration and returns a map. A
            // non-empty "error" entry is shown as a tip. Otherwise "rateDraftId" identifies the
            // generated draft, and the list of draft data is filtered on it.
            Map<String, Object> map = RateDraftHelper.genExRateDraftDataExample(this.getModel().getDataEntity());
            String error = (String) map.get("error");
            Long rateDraftId = (Long)map.get("rateDraftId");
            if (EmptyUtil.isNoEmpty(error)) {
                this.getView().showTipNotification(error);
            } else {
                ListShowParameter param = ShowFormHelper.createShowListForm("mrm_exrate_draft_data", true, 0, false);
                QFilter qFilter = new QFilter("exratedraft", "=", rateDraftId);
                ListFilterParameter filterParameter = new ListFilterParameter();
                filterParameter.setFilter(qFilter);
                param.setListFilterParameter(filterParameter);
                // ExRateDraftDataList checks this custom parameter for the value "draftview". When
                // it matches, it hides the toolbar and filter panel and clears the org default,
                // which gives a read-only preview.
                param.setCustomParam("draftview", "draftview");
                param.setShowFilter(false);
                this.getView().showForm(param);
            }
        }
        // This branch does not check whether the operation succeeded. It works on the current
        // entry row, and a row with no source chosen gets a tip naming the source field in the
        // user's language.
        if ("select_rule".equals(key)) {
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject sourceBill = (DynamicObject) this.getModel().getValue("sourcebill", index);
            String ruleId = (String) this.getModel().getValue("ruleid", index);
            if (EmptyUtil.isEmpty(sourceBill)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“%s”。", "ExRateDraftConfigEdit_2", "tmc-mrm-formplugin", this.getModel().getProperty("sourcebill").getDisplayName().getLocaleValue()));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("mrm_ruleselect");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            //源单单据类型，源单单据类型跟业务模型单据类型是两个编码
            Map<String, String> sourceBillNumber = RateDraftHelper.getSourceBillNumber(sourceBill);
            showParameter.setCustomParam("sourceEntityNumber", sourceBillNumber.get("number"));
            showParameter.setCustomParam("sourceBotpEntityNumber", sourceBillNumber.get("baseDataNumber"));
            //目标单单据类型
            showParameter.setCustomParam("targetEntityNumber", "mrm_exrate_draft_data");
            showParameter.setCustomParam("ruleid", ruleId);
            // The cast unboxes the "preset" field. The preset flag is passed only when it is true;
            // otherwise the parameter is not set at all.
            boolean preset = (boolean) this.getModel().getValue("preset");
            if (preset) {
                //预置数据时传入预置标识
                showParameter.setCustomParam("preset", true);
            }
            // The "ruletext" action id is what closedCallBack matches to write the chosen rule
            // back to the row.
            showParameter.setCloseCallBack(new CloseCallBack(this, "ruletext"));
            this.getView().showForm(showParameter);
        }
        // Opens the rule designer for the current row. It needs a source first, and it uses the
        // business-model code as the source and the draft data entity as the target.
        if ("config_rule".equals(key)) {
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            if(EmptyUtil.isEmpty(this.getModel().getValue("sourcebill",index))){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“%s”。", "ExRateDraftConfigEdit_2", "tmc-mrm-formplugin", this.getModel().getProperty("sourcebill").getDisplayName().getLocaleValue()));
                return;
            }
            DynamicObject sourceBill = (DynamicObject) this.getModel().getValue("sourcebill", index);
            String ruleId = (String) this.getModel().getValue("ruleid", index);
            Map<String, String> sourceBillNumber = RateDraftHelper.getSourceBillNumber(sourceBill);
            //源单单据类型
            showRuleForm(sourceBillNumber.get("baseDataNumber"), "mrm_exrate_draft_data", ruleId);

        }
        // For a record that is being added, the code first checks for enabled configurations. If
        // any exist, their numbers are joined (for example "CFG01,CFG02") into a Yes/No prompt,
        // and the save waits for confirmCallBack. With none, or in any other status, "save" is
        // invoked at once.
        if ("saveconfig".equals(key) && args.getOperationResult().isSuccess()) {
            OperationStatus status = this.getView().getFormShowParameter().getShowParameter().getStatus();
            if(OperationStatus.ADDNEW == status){
                //新增保存,提示启用是否要禁用其他配置
                QFilter filter = new QFilter("enable", "=", true);
                DynamicObjectCollection draftCfg = QueryServiceHelper.query("mrm_exrate_draft_cfg", "number", filter.toArray());
                String numbers = draftCfg.stream().map(e -> e.getString("number")).collect(Collectors.joining(","));
                if(EmptyUtil.isNotEmpty(numbers)){
                    this.getView().showConfirm(String.format(ResManager.loadKDString("存在已启用的%s底稿配置，系统将禁用后再保存，是否继续？", "DraftConfigEdit_1", "tmc-mrm-formplugin"), numbers),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(EXRATECONFIG_SAVE_CONFIRM, this));
                }else{
                    OperateOption option = OperateOption.create();
                    this.getView().invokeOperation("save", option);
                }
            }else{
                OperateOption option = OperateOption.create();
                this.getView().invokeOperation("save", option);
            }
        }
    }

    /**
     * Only a Yes on the save prompt proceeds. It invokes "save" with the option variable
     * operateStatus set to "addnew". A No leaves the record unsaved by this path.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (EXRATECONFIG_SAVE_CONFIRM.equals(callBackId)) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("operateStatus", "addnew");
                this.getView().invokeOperation("save", option);
            }
        }
    }

    /**
     * Only the first entry of the change set is read, so its row index decides which row is reset.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        int rowIndex = changeData[0].getRowIndex();
        // An emptied rule text also empties the rule id, so the two fields stay in step.
        if ("ruletext".equals(name) && EmptyUtil.isEmpty(newValue)) {
            //转换规则如果为空，转换规则id设置为空
            this.getModel().setValue("ruleid", null, rowIndex);
        }
        // A new source makes the old rule meaningless, because rules are tied to a source document
        // type, so both rule fields are cleared.
        if ("sourcebill".equals(name)) {
            //数据源变化，规则置空
            this.getModel().setValue("ruleid", null, rowIndex);
            this.getModel().setValue("ruletext", null, rowIndex);
        }
    }

    /**
     * 规则设置明细
     *
     * @param sourceBill 源单业务模型编码
     * @param targetBill 目标单编码
     * @param ruleId 如果有已设置好的规则，规则主键
     **/
    private void showRuleForm(String sourceBill, String targetBill, Object ruleId) {
        // The designer is not opened when either code is blank, for example when the helper
        // returns no "baseDataNumber".
        if (StringUtils.isBlank(sourceBill) || StringUtils.isBlank(targetBill)) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(BOTP_CONVERTRULE);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("SourceBill", sourceBill);
        showParameter.setCustomParam("TargetBill", targetBill);
        // ruleId may be null, which opens the designer without an existing rule. The close action
        // id "ruleid" differs from "ruletext", the only id that closedCallBack acts on.
        showParameter.setCustomParam("ruleId", ruleId);
        showParameter.setCloseCallBack(new CloseCallBack(this, "ruleid"));
        // Passes the current form's app id as "checkRightAppId" alongside the custom parameters.
        showParameter.getCustomParams().put("checkRightAppId", this.getView().getFormShowParameter().getAppId());
        this.getView().showForm(showParameter);
    }

    /**
     * Narrows the source lookup to data sources of type "exrate". It also leaves out any source
     * chosen on another row while keeping the current row's own choice. Example: rows hold A, B
     * and C and the current row holds A, so B and C are excluded.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if ("sourcebill".equals(fieldKey)) {
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            //只显示外汇类型的数据源
            QFilter filter = new QFilter("type", "in", "exrate");
            DynamicObjectCollection entities = this.getModel().getEntryEntity("entryentity");
            int currIdx = this.getModel().getEntryCurrentRowIndex("entryentity");
            //已被其他行选用的数据源不再显示
            DynamicObject sourceBill = (DynamicObject) this.getModel().getValue("sourcebill", currIdx);
            if (EmptyUtil.isNoEmpty(entities)) {
                List<Long> ids = new ArrayList<>(entities.size());
                for (DynamicObject row : entities) {
                    DynamicObject bill = row.getDynamicObject("sourcebill");
                    // Rows are compared by their id string, and the id is collected as a long for
                    // the "not in" filter.
                    if (bill != null && (sourceBill == null || !Objects.equals(sourceBill.getString("id"), bill.getString("id")))) {
                        ids.add(bill.getLong("id"));
                    }
                }
                if (EmptyUtil.isNoEmpty(ids)) {
                    filter.and("id", "not in", ids);
                }
            }
            listShowParameter.setCaption(ResManager.loadKDString("数据源", "ExRateDraftConfigEdit_4", "tmc-mrm-formplugin"));
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * Return data from the rule picker is expected to be a map with "ruleid" and "ruletext" keys.
     * Both values are written to the row that is current when the picker closes. A null return,
     * for example a cancelled picker, changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object rtn = e.getReturnData();
        if (rtn != null && "ruletext".equals(e.getActionId())) {
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            Map<String, String> map = (Map<String, String>) rtn;
            this.getModel().setValue("ruleid", map.get("ruleid"), index);
            this.getModel().setValue("ruletext", map.get("ruletext"), index);
        }
    }
}
