/*
 * Runs a gap analysis bill form: it narrows lookup choices for org view, orgs, subjects,
 * counterparties and analysis objects, and it rebuilds the on-screen results when key inputs
 * change. The reprice-gap operation checks the analysis objects and required fields. It then
 * snapshots the subject system and source modify times onto the bill and runs
 * GapAnalysisModel.analysis. Finally, in a new transaction, it replaces the detail records tied to
 * the bill id and saves the bill. Opening or saving a bill reloads stored results through
 * queryResult and fills a tree grid, amount columns and an embedded report frame. The page-cache
 * key "orgs" carries the root org found for the chosen org view from propertyChanged to the orgs
 * lookup filter.
 */
package kd.tmc.mrm.formplugin.rateopen;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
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
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.AbstractOperate;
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.mrm.business.service.rateopen.GapAnalysisModel;
import kd.tmc.mrm.common.enums.AnalysisObjTypeEnum;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.formplugin.common.OperationResultHelper;

/**
 * Form plugin that also acts as the F7 select listener; registerListener attaches it to the lookup
 * fields whose lists beforeF7Select filters.
 */
public class GapAnalysisEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(GapAnalysisModel.class);
    private static final String AMOUNT = "amount";

    /**
     * Number of amount columns (amount1 to amount50) that dealColumns either captions and shows or
     * hides.
     */
    private static final int MAX_AMT_COLUMN_COUNT = 50;
    /**
     * Source of the embedded report frame; refreshReport appends a random parameter to this each
     * time it shows results.
     */
    private static final String URL = "qing/publishEntrance.do?publishId=QingAnalysis-22631628-6b64-4a93-898a-d47f6f8df2b2&publishTargetType=1&skin=ierp_%235582F3";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BasedataEdit orgView = this.getView().getControl("orgview");
        orgView.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getView().getControl("orgs");
        org.addBeforeF7SelectListener(this);
        BasedataEdit subjects = this.getView().getControl("subjects");
        subjects.addBeforeF7SelectListener(this);
        BasedataEdit forexquote = this.getView().getControl("forexquote");
        Optional.ofNullable(forexquote).ifPresent(c -> c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));
        BasedataEdit counterPartyOrgs = this.getView().getControl("counterpartyorgs");
        counterPartyOrgs.addBeforeF7SelectListener(this);
        BasedataEdit analysisObj = this.getView().getControl("currentanalysisobj");
        analysisObj.addBeforeF7SelectListener(this);
        BasedataEdit futureAnalysisObj = this.getView().getControl("futureanalysisobj");
        futureAnalysisObj.addBeforeF7SelectListener(this);
    }

    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        super.customEvent(customEventArgs);
        // Events named linkageJump, raised from the embedded report, are handed to the dispatcher
        // together with this view; other custom events only reach the parent.
        if ("linkageJump".equals(customEventArgs.getEventName())) {
            QingActionDispatcher.dispatch(customEventArgs, this.getView());
        }
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // 按用户和单据类型缓存当前页面ID
        AppCache.get(getView().getFormShowParameter().getFormConfig().getAppId()).put(RequestContext.get().getCurrUserId()+"PageId"+ this.getModel().getDataEntity().getDynamicObjectType().getName(),getView().getPageId(),60000);
        // A saved bill (not ADDNEW, has an id) that passes validate reloads its stored results.
        // setDataChanged(false) keeps the rebuilt grid from marking the bill dirty, and a tip then
        // lists inputs changed since analysis. A new bill or an incomplete one keeps the report
        // areas hidden.
        if (OperationStatus.ADDNEW != getView().getFormShowParameter().getStatus() && EmptyUtil.isNoEmpty(getModel().getValue("id")) && validate()){
            refreshReport();
            this.getModel().setDataChanged(false);
            changedPropsTip();
        } else if (OperationStatus.ADDNEW == getView().getFormShowParameter().getStatus()){
            // The id is generated before the first save because saveResult stamps it as srcbillid
            // on the detail records and deletes earlier details by it.
            long id = DBServiceHelper.genGlobalLongId();
            getModel().setValue("id", id);
            getView().setVisible(Boolean.FALSE, "buttonpanel", "gapanalysisentity", "iframeap");
        } else {
            getView().setVisible(Boolean.FALSE, "buttonpanel", "gapanalysisentity", "iframeap");
        }
    }

    /**
     * Wraps each changed property name in Chinese quotes and joins them with "、", so ["A","B"] is
     * shown as “A”、“B”. The list returned by the helper is changed in place, and no tip is shown
     * when it is empty.
     */
    private void changedPropsTip() {
        List<String> list = GapAnalysisHelper.getChangedProps(this.getModel().getDataEntity());
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                String prop = list.get(i);
                list.set(i, "“" + prop + "”");
            }

            this.getView().showTipNotification(ResManager.loadKDString("%s已发生变动，请重新计算获取最新结果。",
                    "GapAnalysisEdit_11", "tmc-mrm-formplugin", new Object[]{String.join("、", list)}));
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "amtunit":
            case "currency":
            case "referencerate":
            case "orgs":
            case "iscalcbalance_ext":
            case "subjects":
                if(validate()){
                    refreshReport();
                }
                break;
            // When the org view changes, orgs is reset to the permitted root org under that view
            // without firing propertyChanged for orgs, so the report is refreshed once, below. The
            // root id is cached for the orgs lookup. A cleared view (id 0) leaves orgs and the
            // cache as they were.
            case "orgview":
                long orgViewId = 0L;
                DynamicObject orgView = (DynamicObject) getModel().getValue("orgview");
                if (EmptyUtil.isNoEmpty(orgView)) {
                    orgViewId = orgView.getLong("id");
                }
                if (orgViewId != 0L) {
                    Long permRootOrgId = TmcOrgDataHelper.getPermRootOrgId(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntity().getDynamicObjectType().getName(), "47150e89000000ac", Long.valueOf(orgViewId));
                    if (EmptyUtil.isNoEmpty(permRootOrgId)) {
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "orgs", new Object[]{permRootOrgId});
                        getPageCache().put("orgs", String.valueOf(permRootOrgId));
                    } else {
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "orgs", null);
                        // Caching null makes the orgs lookup see no root org, so it offers an
                        // empty list until a view with a permitted root is chosen.
                        getPageCache().put("orgs", null);
                    }
                }
                if(validate()){
                    refreshReport();
                }

                break;
            // Switching the counterparty type silently clears all four counterparty inputs, so no
            // value of the old type stays behind.
            case "counterpartytype":
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "counterpartyfinorgs", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "counterpartybizpartners", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "counterpartyorgs", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "counterpartyother", "");
                break;
            case "subjectsystem":
                // This setValue does fire propertyChanged for subjects, which can trigger a report
                // refresh.
                this.getModel().setValue("subjects", null);
                break;
            case "currentanalysisobj":
                setDraft();
                break;
            default:
        }
    }

    /**
     * Copies the chosen analysis object's draft into the bill's draft field and redraws
     * draftdateprop. Clearing the analysis object leaves the earlier draft in place.
     */
    private void setDraft() {
        DynamicObject analysisObj = (DynamicObject) this.getModel().getValue("currentanalysisobj");
        if (analysisObj != null) {
            DynamicObject draft = analysisObj.getDynamicObject("draft");
            this.getModel().setValue("draft", draft);

            this.getView().updateView("draftdateprop");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String property = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        switch (property) {
            case "orgview":
                // Collects the ids of bank org views the current user is authorized for. A null
                // dataset leaves the set empty, so no view can be picked. The dataset is closed
                // after it is read.
                DataSet ds = TmcOrgDataHelper.getAuthorizedBankOrgViewDataSet(RequestContext.get().getCurrUserId());
                Set<Long> ids = new HashSet<>(16);
                if (ds != null) {
                    while (ds.hasNext()) {
                        ids.add(ds.next().getLong("id"));
                    }
                    ds.close();
                }
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                break;
            case "orgs":
                String appId = this.getView().getFormShowParameter().getAppId();
                // Permitted orgs for the orgs field's own org function. If an org view is chosen,
                // these are narrowed to the cached root org plus its subordinates. For example,
                // permitted [1,2,3] with root 2 and subordinates [3,4] gives allowed [2,3,4] and a
                // result of [2,3].
                List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, ((MulBasedataProp)((MulBasedataEdit)this.getView().getControl("orgs")).getProperty()).getOrgFunc(), appId, "mrm_gap_analysis");
                List<Long> selectableOrgIds = orgIds;
                DynamicObject orgView = (DynamicObject) getModel().getValue("orgview");
                if (orgView != null) {
                    Long orgViewId = orgView.getLong("id");
                    String rootOrgId = getPageCache().get("orgs");
                    if (EmptyUtil.isNoEmpty(rootOrgId)) {
                        List<Long> allOrgIds = TmcOrgDataHelper.getAllSubordinateOrgs(orgViewId, Collections.singletonList(Long.valueOf(rootOrgId)), true, false);
                        allOrgIds.add(Long.valueOf(rootOrgId));
                        if (orgIds == null) {
                            selectableOrgIds = allOrgIds;
                        } else {
                            selectableOrgIds = orgIds.stream().filter(allOrgIds::contains).collect(Collectors.toList());
                        }
                    } else {
                        selectableOrgIds = new ArrayList<>();
                    }
                }
                if (selectableOrgIds != null) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", selectableOrgIds));
                }
                break;
            case "subjects":
                // Only leaf subjects of the selected subject system are offered;
                // queryFullSubjectSystemInfo throws if no subject system is entered yet.
                List<Object> subjectIds = getSubjectIds();
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", subjectIds));
                break;
            case "counterpartyorgs":
                // The counterparty list receives the bankroll view scheme as a custom parameter
                // and is limited to permitted orgs when a permission list exists.
                showParameter.setCustomParam("orgViewSchemeNumber", OrgViewTypeEnum.IS_BANKROLL.getViewType());
                List<Long> counterpartyOrgIds = OrgHelper.getPermOrgIds(null, null, OrgViewTypeEnum.IS_BANKROLL.getViewType(), this.getView().getFormShowParameter().getAppId(), "mrm_gap_analysis");
                if (counterpartyOrgIds != null) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", counterpartyOrgIds));
                }
                break;
            case "currentanalysisobj":
            case "futureanalysisobj":
                // Analysis objects are filtered by their org field, with permissions checked
                // against the analysis object entity rather than this bill.
                List<Long> analysisObjOrgIds = OrgHelper.getPermOrgIds(null, null, OrgViewTypeEnum.IS_BANKROLL.getViewType(), this.getView().getFormShowParameter().getAppId(), "mrm_analysisobj");
                if (analysisObjOrgIds != null) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("org", "in", analysisObjOrgIds));
                }
                break;
            default:
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if ("bar_repricegap".equals(key)) {
            DynamicObjectCollection futureanalysisobj = this.getModel().getDataEntity().getDynamicObjectCollection("futureanalysisobj");
            int size = futureanalysisobj.size();
            if (size>6) {
                this.getView().showTipNotification(ResManager.loadKDString("预测业务分析对象最多可选择6个。", "GapAnalysisEdit_8", "tmc-mrm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObject analysisObj = (DynamicObject) this.getModel().getValue("currentanalysisobj");
            if (analysisObj != null && !AnalysisObjTypeEnum.CURRENT.getValue().equals(analysisObj.get("objtype"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("所选的“%1$s”的“%2$s”已发生变化，请重新选择。",
                        "GapAnalysisEdit_24", "tmc-mrm-formplugin", new Object[0]),
                        this.getModel().getDataEntity().getDataEntityType().getProperties().get("currentanalysisobj").getDisplayName().getLocaleValue(),
                        analysisObj.getDataEntityType().getProperties().get("objtype").getDisplayName().getLocaleValue()));
                args.setCancel(true);
                return;
            }
            for (DynamicObject e : futureanalysisobj) {
                DynamicObject obj = e.getDynamicObject("fbasedataid");
                if (!AnalysisObjTypeEnum.FUTURE.getValue().equals(obj.get("objtype"))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("所选的“%1$s”的“%2$s”已发生变化，请重新选择。",
                            "GapAnalysisEdit_24", "tmc-mrm-formplugin", new Object[0]),
                            this.getModel().getDataEntity().getDataEntityType().getProperties().get("futureanalysisobj").getDisplayName().getLocaleValue(),
                            obj.getDataEntityType().getProperties().get("objtype").getDisplayName().getLocaleValue()));
                    args.setCancel(true);
                    return;
                }
            }
        }
        // Before export, every row of the tree grid is selected (3 rows give [0,1,2]) so the
        // export covers the whole result, not just the user's selection.
        if("exportentry".equals(key)) {
            int entryRowCount = this.getModel().getEntryRowCount("gapanalysisentity");
            int[] rows = new int[entryRowCount];
            for (int i = 0; i < entryRowCount; i++) {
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
        if ("bar_repricegap".equals(key)) {
            validateMustInput("billno");
            validateMustInput("reportcurrency");
            validateMustInput("forexquote");
            validateMustInput("subjectsystem");
            validateMustInput("sectioncfg");
            validateMustInput("currentanalysisobj");
            validateMustInput("amtunit");
            setDraft();
            analysis();
        }
        // After a successful save the grid and frame are rebuilt from stored results.
        if ("save".equals(key) && e.getOperationResult().isSuccess()) {
            refreshReport();
        }
        // Opens the detail list in a new tab, always filtered by srcbillid equal to this bill's
        // id. Reference rate, currency and subject filters are added only when those sets are
        // non-empty, and the org filter only when the permission list is not null.
        if ("viewreportdetail".equals(key) && e.getOperationResult().isSuccess()) {
            Object id = this.getModel().getValue("id");
            DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview");
            DynamicObjectCollection orgCol = (DynamicObjectCollection) this.getModel().getValue("orgs");
            List<Long> orgIds = OrgHelper.getPermOrgIds(orgView, orgCol, OrgViewTypeEnum.IS_BANKROLL.getViewType(), this.getView().getFormShowParameter().getAppId(), "mrm_gap_analysis");
            MulBasedataDynamicObjectCollection referenceRateCol = (MulBasedataDynamicObjectCollection)this.getModel().getValue("referencerate");
            Set<Long> referenceRateIdSet = referenceRateCol.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            MulBasedataDynamicObjectCollection currencyCol = (MulBasedataDynamicObjectCollection)this.getModel().getValue("currency");
            Set<Long> currencyIdSet = currencyCol.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            MulBasedataDynamicObjectCollection subjectCol = (MulBasedataDynamicObjectCollection)this.getModel().getValue("subjects");
            // Subjects are matched by name, because the detail records' subject field is compared
            // with subject names, not ids.
            Set<String> subjectNameSet = subjectCol.stream().map(o -> o.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("srcbillid", "=", id);
            if(EmptyUtil.isNoEmpty(referenceRateIdSet)){
                qFilter.and("entryentity.draftdata.referencerate", "in", referenceRateIdSet);
            }
            if(EmptyUtil.isNoEmpty(currencyIdSet)){
                qFilter.and("entryentity.entrycurrency", "in", currencyIdSet);
            }
            if(orgIds != null){
                qFilter.and("entryentity.draftdata.org", "in", orgIds);
            }
            if(EmptyUtil.isNoEmpty(subjectNameSet)){
                qFilter.and("subject", "in", subjectNameSet);
            }
            ListShowParameter param = ShowFormHelper.createShowListForm("mrm_gap_analysis_detail", true, 0, false);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter filterParameter = new ListFilterParameter();
            filterParameter.setFilter(qFilter);
            param.setListFilterParameter(filterParameter);
            this.getView().showForm(param);
        }
    }

    /**
     * True only when all six inputs the report depends on are set. billno is not required here, so
     * auto refresh works on an unnumbered bill, and a false result simply skips the refresh.
     */
    private boolean validate() {
        return !EmptyUtil.isAnyoneEmpty(new Object[]{this.getModel().getValue("reportcurrency"), this.getModel().getValue("forexquote"), this.getModel().getValue("subjectsystem"), this.getModel().getValue("sectioncfg"), this.getModel().getValue("currentanalysisobj"), this.getModel().getValue("amtunit")});
    }

    /**
     * Throws a business exception naming the field's display caption, which aborts the running
     * operation.
     */
    private void validateMustInput(String key) {
        if (EmptyUtil.isEmpty(this.getModel().getValue(key))) {
            throw new KDBizException(ResManager.loadKDString("请先录入“%s”。", "GapAnalysisEdit_22", "tmc-mrm-formplugin", new Object[]{this.getModel().getProperty(key).getDisplayName().getLocaleValue()}));
        }
    }


    /**
     * 分析
     */
    private void analysis() {
        // 设置产品表币种
        this.getModel().setValue("entrycurrency", this.getModel().getValue("reportcurrency"));
        // 序列化并压缩科目体系，保存到单据上
        DynamicObject subjectSystem = queryFullSubjectSystemInfo();

        // The stored snapshot lets getSubjectSystem rebuild reports later with the subject system
        // exactly as it was when analysed.
        String subjectSystemInfoJson = SerializationUtils.serializeToBase64(subjectSystem);
        try {
            // A compression failure is logged and rethrown as a business exception; a null message
            // becomes the text "null" through the concatenation.
            subjectSystemInfoJson = GzipUtils.compress(subjectSystemInfoJson, "UTF-8");
        } catch (IOException e) {
            logger.error("GzipUtils.compress IOException");
            logger.error(e);
            throw new KDBizException(e.getMessage() + "");
        }
        this.getModel().setValue("subjectsystemjson_tag", subjectSystemInfoJson);
        // Records source modify times, rebuilds the future-object entry, and returns a freshly
        // loaded current analysis object for the model.
        DynamicObject analysisObj = setObjModifyTime();

        GapAnalysisModel gapAnalysisModel = new GapAnalysisModel(this.getModel().getDataEntity(), analysisObj, subjectSystem, this.getView().getFormShowParameter().getAppId());
        // If the analysis fails, detail entry rows whose pid matches the detail objects the model
        // already holds are deleted, and the original exception is rethrown.
        try {
            gapAnalysisModel.analysis();
        } catch (Exception e) {
            DynamicObject[] gapAnalysisQingDataBills = gapAnalysisModel.getGapAnalysisDetails().values().stream().toArray(DynamicObject[]::new);
            Object[] pIds = Arrays.stream(gapAnalysisQingDataBills).map(o -> o.get("id")).toArray();
            DeleteServiceHelper.delete("mrm_gap_analysis_detail_e", new QFilter[]{new QFilter("pid", "in", pIds)});
            throw e;
        }
        // Titles are stored comma-joined; dealColumns splits them back, so the number of titles
        // decides how many amount columns are shown.
        this.getModel().setValue("amtcolumntitles", String.join(",", gapAnalysisModel.getTitles()));
        saveResult(gapAnalysisModel);
    }

    /**
     * Loads the selected subject system through the cache by primary key, after first requiring
     * that one is selected.
     */
    private DynamicObject queryFullSubjectSystemInfo() {
        validateMustInput("subjectsystem");
        return BusinessDataServiceHelper.loadSingleFromCache(((DynamicObject) this.getModel().getValue("subjectsystem")).getPkValue(), "mrm_subject_system");
    }

    /**
     * 设置分析对象相关的时间
     *
     * @return 返回当前分析对象
     */
    private DynamicObject setObjModifyTime() {
        this.getModel().setValue("forexquotetime", ((DynamicObject) getModel().getValue("forexquote")).get("modifytime"));
        this.getModel().setValue("subjectsystemtime", ((DynamicObject) getModel().getValue("subjectsystem")).get("modifytime"));
        this.getModel().setValue("sectioncfgtime", ((DynamicObject) getModel().getValue("sectioncfg")).get("modifytime"));
        DynamicObject analysisObj = (DynamicObject) this.getModel().getValue("currentanalysisobj");
        // Reloads the full analysis object record instead of using the lookup's reference value.
        analysisObj = BusinessDataServiceHelper.loadSingle(analysisObj.getPkValue(), "mrm_analysisobj");
        DynamicObject draft = (DynamicObject) this.getModel().getValue("draft");
        // Analysis cannot proceed without a draft; the message names the analysis object's draft
        // field.
        if (draft == null) {
            throw new KDBizException(ResManager.loadKDString("选择的分析对象里的%s为空。", "GapAnalysisEdit_23", "tmc-mrm-formplugin", new Object[]{analysisObj.getDataEntityType().getProperties().get("draft").getDisplayName().getLocaleValue()}));
        }
        this.getModel().setValue("currentanalysisobjtime", analysisObj.get("modifytime"));
        this.getModel().setValue("drafttime", draft.get("modifytime"));
        // entryentity is rebuilt with one row per selected future analysis object and that
        // object's modify time, so two selections give two rows.
        this.getModel().deleteEntryData("entryentity");
        DynamicObjectCollection futureAnalysisObjCol = (DynamicObjectCollection) this.getModel().getValue("futureanalysisobj");
        if (EmptyUtil.isNoEmpty(futureAnalysisObjCol)) {
            for (DynamicObject futureAnalysisObj : futureAnalysisObjCol) {
                int index = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("e_futureanalysisobj", futureAnalysisObj.getDynamicObject("fbasedataid"), index);
                this.getModel().setValue("e_futureanalysisobjtime", futureAnalysisObj.getDynamicObject("fbasedataid").get("modifytime"), index);
            }
        }
        return analysisObj;
    }

    /**
     * Stamps this bill's id on every new detail record and persists them together with the bill.
     * If anything fails, the new detail entry rows are removed.
     */
    private void saveResult(GapAnalysisModel gapAnalysisModel) {
        DynamicObject[] gapAnalysisQingDataBills = gapAnalysisModel.getGapAnalysisDetails().values().stream().toArray(DynamicObject[]::new);
        for (DynamicObject gapAnalysisQingDataBill : gapAnalysisQingDataBills) {
            gapAnalysisQingDataBill.set("srcbillid", this.getModel().getValue("id"));
        }

        try {
            // Inside a new transaction: delete details from earlier runs of this bill, save the
            // new ones, then run the form's save. A failed save throws with the collected error
            // text.
            TXHandle tx = TX.requiresNew();
            Throwable primaryError = null;

            try {
                try {
                    if (EmptyUtil.isNoEmpty(this.getModel().getValue("id"))) {
                        DeleteServiceHelper.delete("mrm_gap_analysis_detail", new QFilter[]{new QFilter("srcbillid", "=", this.getModel().getValue("id"))});
                    }

                    SaveServiceHelper.save(gapAnalysisQingDataBills);
                    OperationResult saveOpResult = this.getView().invokeOperation("save");
                    if (!saveOpResult.isSuccess()) {
                        StringBuilder errorMsg = OperationResultHelper.getErrorMsg(saveOpResult);
                        throw new KDBizException(errorMsg.toString());
                    }
                } catch (Exception e) {
                    // Marking rollback undoes both the delete of old details and the insert of new
                    // ones when any step fails.
                    tx.markRollback();
                    throw e;
                }
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                // The transaction is always closed. If closing fails while an error is already in
                // flight, the close error is attached to it as suppressed rather than replacing
                // it.
                if (tx != null) {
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
        } catch (Exception e) {
            // After the transaction has closed with an error, detail entry rows whose pid matches
            // the new detail ids are deleted, then the error is rethrown.
            Object[] pIds = Arrays.stream(gapAnalysisQingDataBills).map(o -> o.get("id")).toArray();
            DeleteServiceHelper.delete("mrm_gap_analysis_detail_e", new QFilter[]{new QFilter("pid", "in", pIds)});
            throw e;
        }
    }

    /**
     * Shows either the grid, buttons and frame, or the two no-data panels. A fresh UUID in the
     * frame URL makes the frame reload even when nothing else in the URL changed.
     */
    private void refreshReport() {
        boolean isExistData = generateReport();
        if(!isExistData){
            this.getView().setVisible(Boolean.FALSE, "buttonpanel", "gapanalysisentity", "iframeap");
            this.getView().setVisible(Boolean.TRUE, "noreportdatapanel", "nochartdatapanel");
        } else{
            this.getView().setVisible(Boolean.TRUE, "buttonpanel", "gapanalysisentity", "iframeap");
            this.getView().setVisible(Boolean.FALSE, "noreportdatapanel", "nochartdatapanel");
            ((IFrame)this.getControl("iframeap")).setSrc(URL + "&randomStr=" + UUID.randomUUID());
        }
    }

    /**
     * Uses the stored subject-system snapshot and a freshly loaded analysis object, and asks the
     * model for stored results of this bill. The grid is filled only when results exist; the model
     * is then marked unchanged so filling rows does not count as an edit.
     */
    private boolean generateReport() {
        DynamicObject subjectSystem = getSubjectSystem();
        DynamicObject analysisObj = (DynamicObject) this.getModel().getValue("currentanalysisobj");
        analysisObj = BusinessDataServiceHelper.loadSingle(analysisObj.getPkValue(), "mrm_analysisobj");
        String appId = this.getView().getFormShowParameter().getAppId();
        GapAnalysisModel gapAnalysisModel = new GapAnalysisModel(this.getModel().getDataEntity(), analysisObj, subjectSystem, appId);
        boolean isExistData = gapAnalysisModel.queryResult(this.getModel().getDataEntity(), appId);
        if(isExistData){
            generateReport(gapAnalysisModel, subjectSystem);
        }
        this.getModel().setDataChanged(false);
        return isExistData;
    }

    /**
     * Walks the subject tree rows in order. Each name not yet placed that has result data gets a
     * root row; roots are later expanded and tinted. A subject without data is skipped together
     * with its sub-subjects, and sub-subjects go beneath their parent row.
     */
    private void generateReport(GapAnalysisModel gapAnalysisModel, DynamicObject subjectSystem) {
        List<Integer> totalRowIndexList = new ArrayList<>();
        BigDecimal amtUnit = new BigDecimal((String)this.getModel().getValue("amtunit"));
        this.getModel().deleteEntryData("gapanalysisentity");
        Map<String, Integer> subjectToIndexMap = new HashMap<>();
        for(DynamicObject row : subjectSystem.getDynamicObjectCollection("subjecttreeentry")){
            String subjectName =  row.getDynamicObject("subject").getString("name");
            if (!subjectToIndexMap.containsKey(subjectName)) {
                BigDecimal[] amounts = gapAnalysisModel.getResultData().get(subjectName);
                if(amounts == null){
                    continue;
                }
                int index = this.getModel().createNewEntryRow("gapanalysisentity");
                totalRowIndexList.add(index);
                this.getModel().setValue("subjectname", subjectName, index);
                for(int i = 0; i < amounts.length; i++){
                    // Amounts are scaled by the unit into amount1..n. For example, [100, null, 50]
                    // with unit 10000 gives 0.01, null and 0.01, and totalamt, summing non-null
                    // values to 150, gives 0.02.
                    this.getModel().setValue(AMOUNT + (i + 1), divide(amounts[i], amtUnit), index);
                }
                Optional<BigDecimal> optional = Arrays.stream(amounts).filter(Objects::nonNull).reduce(BigDecimal::add);
                BigDecimal totalAmt = optional.orElse(null);
                this.getModel().setValue("totalamt", divide(totalAmt, amtUnit), index);
                subjectToIndexMap.put(subjectName, index);
            }
            // Sub-subjects are keyed by the tree row id. A parent first placed as a child uses its
            // child row index, and a name already placed anywhere is not repeated.
            List<String> subSubjectNames = gapAnalysisModel.getSubSubjectsMap().get(row.getLong("id"));
            if (subSubjectNames != null) {
                Integer parentIndex = subjectToIndexMap.get(subjectName);
                for (String subSubject : subSubjectNames) {
                    if (subjectToIndexMap.containsKey(subSubject)) {
                        continue;
                    }
                    int childIndex = this.getModel().insertEntryRow("gapanalysisentity", parentIndex);
                    this.getModel().setValue("subjectname", subSubject, childIndex);
                    BigDecimal[] amounts = gapAnalysisModel.getResultData().get(subSubject);
                    for (int i = 0; i < amounts.length; i++) {
                        this.getModel().setValue(AMOUNT + (i + 1), divide(amounts[i], amtUnit), childIndex);
                    }
                    Optional<BigDecimal> optional = Arrays.stream(amounts).filter(Objects::nonNull).reduce(BigDecimal::add);
                    BigDecimal totalAmt = optional.orElse(null);
                    this.getModel().setValue("totalamt", divide(totalAmt, amtUnit), childIndex);
                    subjectToIndexMap.put(subSubject, childIndex);
                }
            }
        }
        // The net-gap row is added last and is looked up in the result data by the localized label
        // itself, so the model must use that same key.
        setValue_totalRow(ResManager.loadKDString("净缺口", "GapAnalysisEdit_4", "tmc-mrm-formplugin", new Object[0]), gapAnalysisModel.getResultData(), amtUnit, totalRowIndexList);
        TreeEntryGrid treeGrid = this.getView().getControl("gapanalysisentity");
        int[] totalRowIndexArray = totalRowIndexList.stream().mapToInt(Integer::valueOf).toArray();
        treeGrid.expand(totalRowIndexArray);
        treeGrid.setRowBackcolor("rgba(153,217,43,0.07)", totalRowIndexArray);
        // Amount column captions come from the titles stored at analysis time, not from the
        // current inputs.
        dealColumns(((String)this.getModel().getValue("amtcolumntitles")).split(","));
    }
    /**
     * A null amount stays null; otherwise it is divided to two decimals with HALF_UP, so 12345
     * with unit 1000 gives 12.35.
     */
    private BigDecimal divide(BigDecimal amount, BigDecimal amtUnit) {
        if (amount == null ) {
            return null;
        }
        return amount.divide(amtUnit, 2, RoundingMode.HALF_UP);
    }

    /**
     * Appends the summary row at the end of the grid, fills it like a subject row, and records its
     * index for expanding and tinting.
     */
    private void setValue_totalRow(String totalRowSubjectName, Map<String, BigDecimal[]> resultData, BigDecimal amtUnit, List<Integer> totalRowIndexList) {
        int index = this.getModel().createNewEntryRow("gapanalysisentity");
        totalRowIndexList.add(index);
        this.getModel().setValue("subjectname", totalRowSubjectName, index);
        BigDecimal[] amounts = resultData.get(totalRowSubjectName);
        for (int i = 0; i < amounts.length; i++) {
            this.getModel().setValue(AMOUNT + (i + 1), divide(amounts[i], amtUnit), index);
        }
        Optional<BigDecimal> optional = Arrays.stream(amounts).filter(Objects::nonNull).reduce(BigDecimal::add);
        BigDecimal totalAmt = optional.orElse(null);
        this.getModel().setValue("totalamt", divide(totalAmt, amtUnit), index);
    }

    /**
     * With 3 titles, amount1 to amount3 are captioned and shown, and amount4 to amount50 are
     * hidden. An empty stored string still splits into one empty title and shows one column.
     */
    private void dealColumns(String[] titles) {
        String[] showColumnKeys = new String[titles.length];
        for (int i = 1; i <= titles.length; i++) {
            ((AmountEdit)this.getView().getControl(AMOUNT+i)).setCaption(new LocaleString(titles[i-1]));
            showColumnKeys[i-1] = AMOUNT+i;
        }
        this.getView().setVisible(Boolean.TRUE, showColumnKeys);
        if(MAX_AMT_COLUMN_COUNT>titles.length){
            String[] hiddenColumnKeys = new String[MAX_AMT_COLUMN_COUNT - titles.length];
            for (int i = titles.length + 1; i <= MAX_AMT_COLUMN_COUNT; i++) {
                hiddenColumnKeys[i-titles.length-1] = AMOUNT+i;
            }
            this.getView().setVisible(Boolean.FALSE, hiddenColumnKeys);
        }
    }

    /**
     * For forexquote, the default detail view is cancelled and the quote bill is opened read-only
     * in a new main tab.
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

    /**
     * A decompression failure is logged and rethrown. An empty snapshot falls back to loading the
     * currently selected subject system, which requires that field to be set.
     */
    private DynamicObject getSubjectSystem() {
        // 从单据上保存的压缩数据还原科目体系，为空时重新查询
        String subjectSystemInfoJson;
        try {
            subjectSystemInfoJson = GzipUtils.uncompress((String) this.getModel().getValue("subjectsystemjson_tag"), "UTF-8");
        } catch (IOException e) {
            logger.error("GzipUtils.uncompress IOException");
            logger.error(e);
            throw new KDBizException(e.getMessage() + "");
        }
        return EmptyUtil.isEmpty(subjectSystemInfoJson)
                ? queryFullSubjectSystemInfo()
                : (DynamicObject) SerializationUtils.deSerializeFromBase64(subjectSystemInfoJson);
    }

    /**
     * Collects the primary keys of leaf subjects only. With no leaf rows the list is empty, and
     * the subjects lookup then matches nothing.
     */
    private List<Object> getSubjectIds() {
        DynamicObject subjectSystem = queryFullSubjectSystemInfo();
        List<Object> subjectIds = new ArrayList<>(6);
        for (DynamicObject subjectTreeEntryRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            if (subjectTreeEntryRow.getBoolean("isleaf")) {
                Object id = subjectTreeEntryRow.getDynamicObject("subject").getPkValue();
                subjectIds.add(id);
            }
        }
        return subjectIds;
    }
}
