/*
 * Drives an edit form for exchange-rate gap analysis: the repricing-gap operation checks the
 * required inputs, runs ExRateGapAnalysisModel, stores its detail rows and saves the form, and
 * later binds or input changes rebuild the report from those stored rows. Detail rows live as
 * mrm_exrate_gap_detail records linked back by srcbill equal to this form's id, so that id is set
 * as soon as a new record is created and serves as the key for deleting, querying and listing
 * details. At analysis time the subject system is serialized, gzip-compressed and kept in
 * subjectsystemjson_tag, and report refreshes rebuild the subject system from that stored copy.
 * refreshReport switches between the report panels and the no-data panels and reloads the embedded
 * iframe. The F7 hooks limit pickers by authorized org views, permitted orgs and the report
 * currency.
 */
package kd.tmc.mrm.formplugin.exrateopen;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.qing.plugin.actionhandler.QingActionDispatcher;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.business.service.exrateopen.ExRateGapAnalysisModel;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.formplugin.common.OperationResultHelper;

/**
 * 敞口分析-编辑
 *
 */

public class ExRateGapAnalysisEdit extends AbstractExRateGapAnalysisEdit implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(ExRateGapAnalysisEdit.class);
    /**
     * Base address for the iframeap control; refreshReport appends a fresh randomStr parameter to
     * it on every successful refresh.
     */
    private static final String URL = "qing/publishEntrance.do?publishId=QingAnalysis-9b250308-3595-4405-ad37-297f1a6f5628&publishTargetType=1&skin=ierp_%230E5FD8";

    /**
     * The orgs, currency, currentanalysisobj and orgview controls are dereferenced directly.
     * forexquote is wrapped in Optional, so its view-detail hook is added only when that control
     * exists on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgs = this.getView().getControl("orgs");
        orgs.addBeforeF7SelectListener(this);
        BasedataEdit currency = this.getView().getControl("currency");
        currency.addBeforeF7SelectListener(this);
        BasedataEdit analysisObj = this.getView().getControl("currentanalysisobj");
        analysisObj.addBeforeF7SelectListener(this);
        BasedataEdit forexquote = this.getView().getControl("forexquote");
        Optional.ofNullable(forexquote).ifPresent(c -> c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));

        BasedataEdit orgView = this.getView().getControl("orgview");
        orgView.addBeforeF7SelectListener(this);

    }

    /**
     * Only the linkageJump event is passed on to QingActionDispatcher together with this view.
     * Every other custom event is left to the parent class.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);

        if ("linkageJump".equals(e.getEventName())) {
            QingActionDispatcher.dispatch(e, this.getView());
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Caches this page id under the current user id, the text PageId and the entity type name,
        // with a timeout of 60000. For example, user 100 on entity type abc gives the key
        // "100PageIdabc".
        AppCache.get(this.getView().getFormShowParameter().getFormConfig().getAppId())
                .put(RequestContext.get().getCurrUserId() + "PageId"
                        + this.getModel().getDataEntity().getDynamicObjectType()
                        .getName(), this.getView().getPageId(), 60000);

        // A saved record with an id rebuilds its report only when validate() finds all seven
        // analysis inputs filled. The dirty flag is then cleared so that loading the report does
        // not count as a user edit, and changed source data is reported as a tip.
        if (OperationStatus.ADDNEW != this.getView().getFormShowParameter().getStatus()
                && EmptyUtil.isNoEmpty(this.getModel()
                .getValue("id")) && this.validate()) {
            this.refreshReport();
            this.getModel().setDataChanged(false);
            this.changedPropsTip();
        } else if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
            // The id is generated before the first save so that saveResult can stamp srcbill on
            // detail rows and delete old rows by srcbill.
            long id = DBServiceHelper.genGlobalLongId();
            this.getModel().setValue("id", id);
            this.getView().setVisible(false, new String[]{"buttonpanel", "gapanalysisentity", "chartpanel"});
        } else {
            // A saved record with missing inputs keeps the report and chart hidden.
            this.getView().setVisible(false, new String[]{"buttonpanel", "gapanalysisentity", "chartpanel"});
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        this.setLocalCurrencyByOrg();
    }

    /**
     * Looks up the org's base accounting info and copies its baseCurrencyID into reportcurrency.
     * If the map has no such entry, null is written, and the repricing-gap operation later rejects
     * the empty currency and names the org. Nothing is set when org is empty.
     */
    private void setLocalCurrencyByOrg() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(org.getLong("id"));
            Long localCurrencyId = result.get("baseCurrencyID");
            this.getModel().setValue("reportcurrency", localCurrencyId);
        }
    }

    /**
     * Wraps each changed property name in quotes and joins them with 、 into a single tip. For
     * example, ["A","B"] becomes “A”、“B”. The list returned by the helper is rewritten in place,
     * and no tip appears when it is empty.
     */
    private void changedPropsTip() {
        List<String> list = GapAnalysisHelper.getExRateGapChangedProps(this.getModel().getDataEntity());
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); ++i) {
                String prop = list.get(i);
                list.set(i, "“" + prop + "”");
            }

            this.getView().showTipNotification(ResManager.loadKDString("%s已发生变动，请重新计算获取最新结果。", "ExRateGapAnalysisEdit_0", "tmc-mrm-formplugin", new Object[]{String.join("、", list)}));
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "orgview":
                // orgs is cleared without firing its own change event, so the orgs case below does
                // not refresh a second time. The single refresh follows.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "orgs", null);
                if (this.validate()) {
                    this.refreshReport();
                }
                break;
            case "currentanalysisobj":
                // Changing the analysis object only syncs its draft and does not refresh the
                // report.
                this.setDraft();
                break;
            case "currency":
                // On a saved record, clearing currency shows the no-data panels. validate() then
                // fails because currency is empty, so those panels stay in place.
                if (OperationStatus.ADDNEW != this.getView().getFormShowParameter().getStatus()
                        && EmptyUtil.isEmpty(this.getModel().getValue("currency"))) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"buttonpanel", "gapanalysisentity", "chartpanel"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"noreportdatapanel", "nochartdatapanel"});
                }
                if (this.validate()) {
                    this.refreshReport();
                }
                break;

            // orgs and amtunit only change how the stored results are filtered or scaled, so a
            // refresh is enough and no new analysis runs.
            case "orgs":
            case "amtunit":
                if (this.validate()) {
                    this.refreshReport();
                }
                break;
            default:

        }

    }

    /**
     * Copies the analysis object's draft into the form's draft field. When no analysis object is
     * chosen, the existing draft value is left untouched.
     */
    private void setDraft() {
        DynamicObject analysisObj = (DynamicObject) this.getModel().getValue("currentanalysisobj");
        if (analysisObj != null) {
            DynamicObject draft = analysisObj.getDynamicObject("draft");
            this.getModel().setValue("draft", draft);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String property = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        switch (property) {
            case "orgview":
                // Collects the ids of bankroll org views that the current user is authorized for.
                // When the helper returns null, the set stays empty.
                DataSet ds = OrgHelper.getAuthorizedBankOrgViewDataSet(RequestContext.get().getCurrUserId());
                Set<Long> ids = new HashSet<>(16);
                if (ds != null) {
                    while (ds.hasNext()) {
                        ids.add(ds.next().getLong("id"));
                    }
                    // The DataSet is closed only after it has been fully read.
                    ds.close();
                }
                // Keeps every view whose treetype is not bankroll, plus those bankroll views whose
                // id is in the authorized set. With an empty set, no bankroll view is offered.
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("treetype", "!=", OrgViewTypeEnum.IS_BANKROLL.getViewType())
                        .or(new QFilter("treetype", "=", OrgViewTypeEnum.IS_BANKROLL.getViewType()).and("id", "in", ids)));
                break;
            case "orgs":
                String appId = this.getView().getFormShowParameter().getAppId();
                DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview");
                // Limits org choices to orgs permitted under the selected org view for this app
                // and entity. A null result adds no filter, so the list is not restricted.
                List<Long> orgIds = OrgHelper.getPermOrgIds(orgView, null,
                        null, appId, "mrm_exrate_gap_analysis");
                if (orgIds != null) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgIds));
                }
                break;
            case "currency":
                DynamicObject reportCurrency = (DynamicObject) this.getModel().getValue("reportcurrency");
                if (reportCurrency != null) {
                    // Removes the report currency from the currency picker.
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "!=", reportCurrency.getPkValue()));
                }
                break;
            case "currentanalysisobj":
                // Analysis objects are limited to bankroll-view orgs permitted for the service
                // app. The other pickers use the app id instead.
                List<Long> analysisObjOrgIds = OrgHelper.getPermOrgIds(null, null,
                        OrgViewTypeEnum.IS_BANKROLL.getViewType(), this.getView().getFormShowParameter().getServiceAppId(), "mrm_exrate_analysisobj");
                if (analysisObjOrgIds != null) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("org", "in", analysisObjOrgIds));
                }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Before exporting, every row of the tree grid is selected, from 0 to count-1, so the
        // export covers all rows. With zero rows an empty selection is passed.
        if ("exportentry".equals(operateKey)) {
            int entryRowCount = this.getModel().getEntryRowCount("gapanalysisentity");
            int[] rows = new int[entryRowCount];

            for (int i = 0; i < entryRowCount; ++i) {
                rows[i] = i;
            }

            TreeEntryGrid treeGrid = this.getView().getControl("gapanalysisentity");
            treeGrid.selectRows(rows, 0);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // The checks run in a fixed order, so the first missing input is the one reported.
        // reportcurrency gets its own message naming the org, because that value comes from the
        // org rather than from the user.
        if ("bar_repricegap".equals(key) && e.getOperationResult().isSuccess()) {
            this.validateMustInput("billno");
            if (EmptyUtil.isEmpty(this.getModel().getValue("reportcurrency"))) {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                throw new KDBizException(ResManager.loadKDString("本位币为空，“%s”无法找到对应的本位币。", "ExRateGapAnalysisEdit_3", "tmc-mrm-formplugin", new Object[]{org.get("name")}));
            }

            this.validateMustInput("forexquote");
            this.validateMustInput("subjectsystem");
            this.validateMustInput("sectioncfg");
            this.validateMustInput("currentanalysisobj");
            this.validateMustInput("amtunit");
            this.validateMustInput("currency");
            // The draft is re-synced before analysis so that setObjModifyTime records the current
            // draft's modify time.
            this.setDraft();
            this.analysis();
        }

        if ("save".equals(key) && e.getOperationResult().isSuccess()) {
            this.refreshReport();
        }

        if ("viewreportdetail".equals(key) && e.getOperationResult().isSuccess()) {
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            // Without a currency there is nothing to filter details by, so no list is opened and
            // no message is shown.
            if (currency == null) {
                return;
            }

            DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview");
            DynamicObjectCollection orgCol = (DynamicObjectCollection) this.getModel().getValue("orgs");
            List<Long> orgIds = OrgHelper.getPermOrgIds(orgView, orgCol, null,
                    this.getView().getFormShowParameter().getServiceAppId(), "mrm_exrate_gap_analysis");
            // Detail rows are matched to this form by srcbill and the chosen currency. The org
            // filter is added only when permission lookup returns a list, and the list opens in a
            // new main tab.
            QFilter qFilter = new QFilter("srcbill", "=", this.getModel().getValue("id"));
            qFilter.and("cashflowcurrency", "=", currency.getPkValue());
            if (orgIds != null) {
                qFilter.and("org", "in", orgIds);
            }

            ListShowParameter param = ShowFormHelper.createShowListForm("mrm_exrate_gap_detail",
                    true, 0, false);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter filterParameter = new ListFilterParameter();
            filterParameter.setFilter(qFilter);
            param.setListFilterParameter(filterParameter);
            this.getView().showForm(param);
        }

    }

    /**
     * Returns true only when all seven analysis inputs are non-empty. orgview and orgs are
     * optional here and act only as report filters.
     */
    private boolean validate() {
        return !EmptyUtil.isAnyoneEmpty(new Object[]{this.getModel().getValue("reportcurrency"),
                this.getModel().getValue("forexquote"), this.getModel().getValue("subjectsystem"),
                this.getModel().getValue("sectioncfg"), this.getModel().getValue("currentanalysisobj"),
                this.getModel().getValue("amtunit"), this.getModel().getValue("currency")});
    }

    /**
     * Throws a business error naming the field's localized display name when its value is empty.
     */
    private void validateMustInput(String key) {
        if (EmptyUtil.isEmpty(this.getModel().getValue(key))) {
            throw new KDBizException(ResManager.loadKDString("请先录入“%s”。", "ExRateGapAnalysisEdit_1", "tmc-mrm-formplugin", new Object[]{this.getModel().getProperty(key).getDisplayName().getLocaleValue()}));
        }
    }

    private void analysis() {
        // The report currency is copied into entrycurrency before the model runs.
        this.getModel().setValue("entrycurrency", this.getModel().getValue("reportcurrency"));
        DynamicObject subjectSystem = this.queryFullSubjectSystemInfo();
        // The full subject system is serialized to Base64 and then gzip-compressed with UTF-8.
        // generateReport reverses both steps to rebuild the same object later.
        String subjectSystemInfoJson = SerializationUtils.serializeToBase64(subjectSystem);

        try {
            subjectSystemInfoJson = GzipUtils.compress(subjectSystemInfoJson, "UTF-8");
        } catch (IOException e) {
            logger.error("GzipUtils.compress IOException");
            logger.error(e);
            throw new KDBizException(e.getMessage() + "");
        }

        this.getModel().setValue("subjectsystemjson_tag", subjectSystemInfoJson);
        // Records the modify time of each input, and of the draft when one exists, on the form
        // together with the new result.
        this.setObjModifyTime();
        ExRateGapAnalysisModel gapAnalysisModel = new ExRateGapAnalysisModel(
                (DynamicObject) this.getModel().getValue("forexquote"),
                (DynamicObject) this.getModel().getValue("currentanalysisobj"),
                subjectSystem, (DynamicObject) this.getModel().getValue("sectioncfg"),
                (DynamicObject) this.getModel().getValue("reportcurrency"));
        gapAnalysisModel.analysis(this.getView().getFormShowParameter().getAppId());
        Set<String> tipPairs = gapAnalysisModel.getTipPairs();
        // If any currency pair has no quoting method in the chosen forex quote, the method throws
        // before saveResult. Old detail rows therefore stay in place, and the values already set
        // above remain on the form unsaved.
        if (!EmptyUtil.isEmpty(tipPairs)) {
            throw new KDBizException(String.format(ResManager.loadKDString("货币对“%1$s”在外汇报价“%2$s”中未设置报价方式，请先设置。",
                            "GapAnalysisModel_5", "tmc-mrm-business", new Object[0]), String.join("、", tipPairs),
                    ((DynamicObject) this.getModel().getValue("forexquote")).getString("number")));
        } else {
            // Column titles are stored as one comma-joined string. generateReport splits it on
            // commas to rebuild the title array.
            this.getModel().setValue("amtcolumntitles" , String.join(",", gapAnalysisModel.getTitles()));
            this.saveResult(gapAnalysisModel);
        }
    }

    /**
     * Loads the subject system from cache by the primary key of the form's subjectsystem value, so
     * that field must be filled.
     */
    private DynamicObject queryFullSubjectSystemInfo() {
        return BusinessDataServiceHelper.loadSingleFromCache(((DynamicObject)
                        this.getModel().getValue("subjectsystem")).getPkValue(),
                "mrm_subject_system");
    }

    private void setObjModifyTime() {
        this.getModel().setValue("forexquotetime", ((DynamicObject) this.getModel().getValue("forexquote")).get("modifytime"));
        this.getModel().setValue("subjectsystemtime", ((DynamicObject) this.getModel().getValue("subjectsystem")).get("modifytime"));
        this.getModel().setValue("sectioncfgtime", ((DynamicObject) this.getModel().getValue("sectioncfg")).get("modifytime"));
        this.getModel().setValue("currentanalysisobjtime", ((DynamicObject) this.getModel().getValue("currentanalysisobj")).get("modifytime"));
        DynamicObject draft = (DynamicObject) this.getModel().getValue("draft");
        if (draft != null) {
            this.getModel().setValue("draftmodifytime", draft.getDate("modifytime"));
        }

    }

    private void saveResult(ExRateGapAnalysisModel gapAnalysisModel) {
        // Takes every detail bill produced by the model and points its srcbill at this form's id.
        DynamicObject[] gapAnalysisQingDataBills = gapAnalysisModel.getGapAnalysisDetails().values().stream().toArray(DynamicObject[]::new);

        for (DynamicObject gapAnalysisQingDataBill : gapAnalysisQingDataBills) {
            gapAnalysisQingDataBill.set("srcbill", this.getModel().getValue("id"));
        }

        // Deleting old details, saving new ones and saving the form run in one new transaction. A
        // failure in any of them rolls all three back, so the old results are not lost.
        TXHandle tx = TX.requiresNew();
        Throwable primaryError = null;

        try {
            try {
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("id"))) {
                    DeleteServiceHelper.delete("mrm_exrate_gap_detail", new QFilter[]{new QFilter("srcbill", "=", this.getModel().getValue("id"))});
                }

                SaveServiceHelper.save(gapAnalysisQingDataBills);
                OperationResult saveOpResult = this.getView().invokeOperation("save");
                if (!saveOpResult.isSuccess()) {
                    StringBuilder errorMsg = OperationResultHelper.getErrorMsg(saveOpResult);
                    throw new KDBizException(errorMsg.toString());
                }
            } catch (Exception saveError) {
                tx.markRollback();
                throw saveError;
            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (tx != null) {
                // When an error is already in flight, a failure while closing is attached to it as
                // suppressed, so the close error does not replace the original one.
                if (primaryError != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }

        }

    }

    private void refreshReport() {
        // Shows the report panels when stored results exist, and the no-data panels otherwise.
        boolean isExistData_singleCurrency = this.generateReport();
        if (!isExistData_singleCurrency) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"buttonpanel", "gapanalysisentity", "chartpanel"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"noreportdatapanel", "nochartdatapanel"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"buttonpanel", "gapanalysisentity", "chartpanel"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"noreportdatapanel", "nochartdatapanel"});
            IFrame iFrame = this.getControl("iframeap");
            // A new random UUID changes the URL each time, so the iframe reloads instead of
            // keeping its earlier content.
            iFrame.setSrc(URL + "&randomStr=" + UUID.randomUUID());
        }

    }

    private boolean generateReport() {
        String subjectSystemInfoJson;

        try {
            // Decompresses the subject system stored at analysis time. An IOException is logged
            // and rethrown as a business error.
            subjectSystemInfoJson = GzipUtils.uncompress((String) this.getModel().getValue("subjectsystemjson_tag"), "UTF-8");
        } catch (IOException e) {
            logger.error("GzipUtils.uncompress IOException");
            logger.error(e);
            throw new KDBizException(e.getMessage() + "");
        }

        // Uses the stored snapshot when it decompresses to non-empty text, and falls back to the
        // current subject system loaded from cache otherwise.
        DynamicObject subjectSystem = EmptyUtil.isEmpty(subjectSystemInfoJson) ? this.queryFullSubjectSystemInfo() : (DynamicObject) SerializationUtils.deSerializeFromBase64(subjectSystemInfoJson);
        ExRateGapAnalysisModel gapAnalysisModel = new ExRateGapAnalysisModel((DynamicObject) this.getModel().getValue("forexquote"), (DynamicObject) this.getModel().getValue("currentanalysisobj"), subjectSystem, (DynamicObject) this.getModel().getValue("sectioncfg"), (DynamicObject) this.getModel().getValue("reportcurrency"));
        DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview");
        DynamicObjectCollection orgCol = (DynamicObjectCollection) this.getModel().getValue("orgs");
        String appId = this.getView().getFormShowParameter().getAppId();
        // Permitted org ids come from the org view, the chosen orgs and the org function of the
        // orgs property.
        List<Long> orgIds = OrgHelper.getPermOrgIds(orgView, orgCol, ((MulBasedataProp) ((MulBasedataEdit) this.getView().getControl("orgs")).getProperty()).getOrgFunc(), appId, "mrm_exrate_gap_analysis");
        // The set holds at most the one chosen currency id and is empty when none is chosen.
        Set<Long> currencyIdSet = new HashSet<>();
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (currency != null) {
            currencyIdSet.add(currency.getLong("id"));
        }
        // queryResult searches detail rows stored under this form's id and reports whether any
        // were found for the given currencies and orgs.
        boolean isExistData_singleCurrency = gapAnalysisModel.queryResult(currencyIdSet, orgIds, this.getModel().getValue("id"));
        if (isExistData_singleCurrency) {
            // amtunit is stored as text and parsed into a BigDecimal. For example, "10000" becomes
            // 10000, and amounts are then shown in that unit.
            BigDecimal amtUnit = new BigDecimal((String) this.getModel().getValue("amtunit"));
            String[] titles = ((String) this.getModel().getValue("amtcolumntitles")).split(",");
            this.generateReport(gapAnalysisModel, subjectSystem, amtUnit, titles);
        }

        // Filling the report writes model values, so the dirty flag is cleared whether or not any
        // data was found.
        this.getModel().setDataChanged(false);

        return isExistData_singleCurrency;

    }

    /**
     * For the forexquote field, the default detail view is cancelled. The quote opens instead as
     * an md_forexquote bill in view mode in a new main tab, and other keys keep the default
     * behavior.
     */
    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        Object pkId = event.getPkId();
        BasedataEdit source = (BasedataEdit) event.getSource();
        String key = source.getKey();
        if ("forexquote".equals(key)) {
            event.setCancel(true);

            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("md_forexquote");
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }
}
