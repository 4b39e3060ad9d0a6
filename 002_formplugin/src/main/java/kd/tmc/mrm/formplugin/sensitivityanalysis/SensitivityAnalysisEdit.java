/*
 * Backs a sensitivity-analysis bill form built on a repricing gap analysis, a forex quote and a
 * limited number of scenario simulations that share one scenario type. Choosing a gap analysis
 * copies its currency, forex quote and amount unit. It also derives period options and section
 * rows from the gap analysis's section configuration, and the chosen period then limits which
 * section rows exist. The calc operation builds per-scenario detail records through
 * SensitivityAnalysisService, replaces the stored ones, stamps the source modify times and invokes
 * save, whose success runs refreshReport. refreshReport sums the stored details per scenario into
 * a three-row grid (positive gaps, negative gaps, net), scales it by the amount unit, writes
 * direction texts and points an embedded frame at a report, while the page cache entry "orgs"
 * hands the permitted root organization from an org-view change to the organization picker filter.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.qing.plugin.actionhandler.QingActionDispatcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.mrm.business.service.scenariosimulation.ScenarioSimulationService;
import kd.tmc.mrm.business.service.sensitivityanalysis.SensitivityAnalysisService;
import kd.tmc.mrm.common.enums.ScenarioTypeEnum;
import kd.tmc.mrm.common.enums.SensitivityAnalysisDescEnum;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.formplugin.common.Constant;

/**
 * 敏感性分析表单 动态表单插件
 **/
public class SensitivityAnalysisEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener {

    /**
     * Logs the filter inputs of each report query in queryReportDataSet.
     */
    private static final Log logger = LogFactory.getLog(SensitivityAnalysisEdit.class);

    /**
     * Joins the scenario numbers into the reporttitiles field in calc and splits that field back
     * into grid column headers in refreshReport, so both uses must see the same value.
     */
    private static final String SEPARATOR = "_,123qaz";

    /**
     * Report address loaded into the iframeap frame when the scenario type is not interest change.
     */
    private static final String URL = "qing/publishEntrance.do?publishId=QingAnalysis-9b87f8f9-8817-4f6d-914e-001bd2616ff4&publishTargetType=1&skin=ierp_%235582F3";
    /**
     * Report address used instead of URL when the scenario type is interest change.
     */
    private static final String URL_INTEREST_CHANGE = "qing/publishEntrance.do?publishId=QingAnalysis-50c8f015-8a25-48c1-beaf-78ac04bf504a&publishTargetType=1&skin=ierp_%235582F3";

    /**
     * Passes custom events named linkageJump, after base handling, to the Qing action dispatcher
     * with this view; other custom events get only the base handling.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (StringUtils.equals("linkageJump", e.getEventName())) {
            QingActionDispatcher.dispatch(e, this.getView());
        }
    }

    /**
     * Hooks this plugin's beforeF7Select into the scenariosimulation, orgview, orgs and
     * gapanalysis pickers, and routes view-detail clicks on gapanalysis and forexquote to
     * beforeF7ViewDetail.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit scenarioSimulation = this.getControl("scenariosimulation");
        scenarioSimulation.addBeforeF7SelectListener(this);
        BasedataEdit gapanalysis = this.getControl("gapanalysis");
        gapanalysis.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail);
        // 银行组织视图
        BasedataEdit orgView = getView().getControl("orgview");
        orgView.addBeforeF7SelectListener(this);
        BasedataEdit org = getView().getControl("orgs");
        org.addBeforeF7SelectListener(this);
        BasedataEdit forexquote = getView().getControl("forexquote");
        // The forexquote control is wrapped in Optional so the view-detail hook is added only when
        // that control exists on the form.
        Optional.ofNullable(forexquote).ifPresent(c -> c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));
        gapanalysis.addBeforeF7SelectListener(this);
    }

    /**
     * Replaces the default list popup for the two linked fields: a gap analysis opens as a bill in
     * view status in a modal window, a forex quote as a bill in view status in a new main tab.
     */
    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        Object pkId = event.getPkId();//拿到链接的主键
        BasedataEdit source = (BasedataEdit) event.getSource();//拿到事件被触发的控件
        String key = source.getKey();//拿到控件标识
        //重定价缺口 需要打开单据
        if ("gapanalysis".equals(key)) {
            event.setCancel(true);//需要打开单据所以需要取消默认弹出列表框
            BillShowParameter billShowParameter = new BillShowParameter();//定义一个展示实例
            billShowParameter.setFormId("mrm_gap_analysis");//设置要展示的表单(表单标识)
            billShowParameter.setPkId(pkId);//设置单据主键
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);//以模态的形式弹出单据
            billShowParameter.setStatus(OperationStatus.VIEW);//设置单据的状态
            getView().showForm(billShowParameter);//执行界面
            //外汇牌价 需要打开单据
        } else if ("forexquote".equals(key)) {
            event.setCancel(true);//需要打开单据所以需要取消默认弹出列表框
            BillShowParameter billShowParameter = new BillShowParameter();//定义一个展示实例
            billShowParameter.setFormId("md_forexquote");
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);//以新的页签弹出
            billShowParameter.setStatus(OperationStatus.VIEW);//设置单据的状态
            getView().showForm(billShowParameter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // After base binding, the current page id is put into the app cache under current user id
        // + "PageId" + entity name, with a timeout value of 60000.
        super.afterBindData(e);

        // 缓存当前页面ID
        AppCache.get(getView().getFormShowParameter().getFormConfig().getAppId()).put(
                RequestContext.get().getCurrUserId() + "PageId" + this.getModel().getDataEntity().getDynamicObjectType().getName(),
                getView().getPageId(), 60000);


        // 加载数据后事件，先隐藏需要动态展示的列
        int operationStatus = getView().getFormShowParameter().getStatus().getValue();
        // A new bill, or one missing any input checked by validate, hides both report grids, the
        // frame and the querydetail control; otherwise the stored result is redrawn and checked
        // against its sources.
        if (OperationStatus.ADDNEW.getValue() == operationStatus || !validate()) {
            getView().setVisible(false, "entryentity1", "entryentity2", "iframeap", "querydetail");
        } else {
            refreshReport();
            // Compares the source modify times stamped by setObjModifyTime with the sources'
            // current ones and shows a tip naming the stale inputs.
            validateChangedProps();
            // refreshReport writes grid cells through setValue, so without this reset a freshly
            // opened bill would count as modified.
            this.getModel().setDataChanged(false);// 初始化结束重置修改状态

            // Requires perioditems to hold text, since it is split directly into combo options.
            this.initPeriodItems();
        }

        // Runs for new and existing bills alike, filling a missing scenario type from the chosen
        // scenarios.
        setBackScenarioType();
    }

    /**
     * 情景类型为空时，根据已选的情景回填情景类型
     */
    private void setBackScenarioType() {
        // Reads only the first selected scenario's type, loading that scenario simulation with
        // just its scenariotype field, and sets it without a property-change event; with no
        // scenarios selected nothing changes.
        String scenariotype = (String) this.getModel().getDataEntity().get("scenariotype");
        // 如果为空且情景不为空，那找到情景并根据情景来设置
        if (EmptyUtil.isEmpty(scenariotype)) {
            DynamicObjectCollection scenariosimulations = this.getModel().getDataEntity().getDynamicObjectCollection("scenariosimulation");
            if (!scenariosimulations.isEmpty()) {
                DynamicObject scenariosimulation = scenariosimulations.get(0);
                DynamicObject simulation = TmcDataServiceHelper.loadSingle(scenariosimulation.getDynamicObject("fbasedataid").get("id"), "mrm_scenario_simulation", "scenariotype");
                String type = simulation.getString("scenariotype");
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "scenariotype", type);
            }
        }
    }

    /**
     * Splits the comma list into combo items whose caption and value are the same text, keeping
     * order; for example "3,6,12" offers the options 3, 6 and 12 for the period field.
     */
    private void initPeriodItems() {
        String periodItemStr = (String) this.getModel().getValue("perioditems");
        String[] itemArray = periodItemStr.split(",");
        List<ComboItem> periodItem = new ArrayList<>(itemArray.length);
        for (String itemStr : itemArray) {
            periodItem.add(new ComboItem(new LocaleString(itemStr), itemStr));
        }
        ComboEdit periodControl = this.getControl("period");
        periodControl.setComboItems(periodItem);
    }

    /**
     * Stored times are compared with the current modify times at whole-second precision, so
     * 12:00:00.400 and 12:00:00.900 count as unchanged. Scenario times are matched by row index;
     * an input without a saved time (no row, or a bill saved before its first calculation) counts
     * as changed. At most three names can be collected, one message for each count.
     */
    private void validateChangedProps() {
        // Holds the display names of stale inputs, each wrapped in quote marks, in the order gap
        // analysis, forex quote, scenario simulation.
        List<String> changedColumnPropList = new ArrayList<>(1);
        // A missing stored time counts as changed without reading the gap analysis; otherwise both
        // times are cut to whole seconds before comparing.
        if (this.getModel().getValue("gapanalysistime") == null || ((DynamicObject) this.getModel().getValue("gapanalysis")).getDate("modifytime").getTime() / 1000
                != ((Date) this.getModel().getValue("gapanalysistime")).getTime() / 1000) {
            changedColumnPropList.add("“" + this.getModel().getDataEntity().getDataEntityType().getProperties().get("gapanalysis").getDisplayName() + "“");
        }
        if (this.getModel().getValue("forexquotetime") == null || ((DynamicObject) this.getModel().getValue("forexquote")).getDate("modifytime").getTime() / 1000
                != ((Date) this.getModel().getValue("forexquotetime")).getTime() / 1000) {
            changedColumnPropList.add("“" + this.getModel().getDataEntity().getDataEntityType().getProperties().get("forexquote").getDisplayName() + "“");
        }
        DynamicObjectCollection scenarioSimulationCol = (DynamicObjectCollection) this.getModel().getValue("scenariosimulation");
        boolean isScenarioSimulationChanged = false;
        for (int index = 0; index < scenarioSimulationCol.size(); index++) {
            // The row-count test comes first so e_scenariosimulationtime is never read from a
            // missing time row; the first mismatch is enough, since scenario simulation adds one
            // name however many scenarios changed.
            if (index >= this.getModel().getEntryRowCount("scensimutimeentry") || scenarioSimulationCol.get(index).getDynamicObject("fbasedataid")
                    .getDate("modifytime").getTime() / 1000
                    != ((Date) this.getModel().getValue("e_scenariosimulationtime", index)).getTime() / 1000) {
                isScenarioSimulationChanged = true;
                break;
            }
        }
        if (isScenarioSimulationChanged) {
            changedColumnPropList.add("“" + this.getModel().getDataEntity().getDataEntityType().getProperties().get("scenariosimulation").getDisplayName() + "“");
        }

        // With no stale input no tip is shown; otherwise the template is chosen by how many names
        // were collected, for example a stale gap analysis and forex quote give the two-name
        // template.
        if (changedColumnPropList.size() == 1) {
            String tipInfo = ResManager.loadKDString("%s已发生变动，请重新计算获取最新结果。", "SensitivityAnalysisEdit_9", "tmc-mrm-formplugin",
                    changedColumnPropList.get(0));
            getView().showTipNotification(tipInfo);
        } else if (changedColumnPropList.size() == 2) {
            String tipInfo = ResManager.loadKDString("%1$s、%2$s已发生变动，请重新计算获取最新结果。", "SensitivityAnalysisEdit_8", "tmc-mrm-formplugin",
                    changedColumnPropList.get(0), changedColumnPropList.get(1));
            getView().showTipNotification(tipInfo);
        } else if (changedColumnPropList.size() == 3) {
            String tipInfo = ResManager.loadKDString("%1$s、%2$s、%3$s已发生变动，请重新计算获取最新结果。", "SensitivityAnalysisEdit_7", "tmc-mrm-formplugin",
                    changedColumnPropList.get(0), changedColumnPropList.get(1), changedColumnPropList.get(2));
            getView().showTipNotification(tipInfo);
        }
    }

    /**
     * A copied bill keeps the copied gap analysis, so its currency, forex quote, amount unit,
     * draft date, period and sections are derived again from it.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        onChangeGapAnalysis();
    }

    /**
     * Reacts to field edits: gap analysis re-derives dependent fields, period rebuilds section
     * rows, the organization view picks a root organization, filter fields redraw the report, and
     * scenario selections are checked for type and count.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the scenariosimulation case uses the new value, taken from the first entry of the
        // change set.
        Object newValue = valueSet[0].getNewValue();
        switch (name) {
            case "gapanalysis":
                onChangeGapAnalysis();
                break;
            case "period":
                setSection();
                break;
            case "orgview":
                // 根据组织视图带出有权限的根组织
                long orgViewId = 0;
                // orgViewId stays 0 when no organization view is set.
                DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview");
                if (EmptyUtil.isNoEmpty(orgView)) {
                    orgViewId = orgView.getLong("id");
                }
                if (EmptyUtil.isNoEmpty(orgViewId)) {
                    // Asks for the root organization the current user may use in this app and bill
                    // type within the chosen organization view; the fixed id argument is passed
                    // through as is.
                    Long permRootOrgId = TmcOrgDataHelper.getPermRootOrgId(RequestContext.get().getCurrUserId(),
                            getView().getFormShowParameter().getAppId(),
                            this.getModel().getDataEntity().getDynamicObjectType().getName(),
                            "47150e89000000ac",
                            orgViewId);
                    if (EmptyUtil.isNoEmpty(permRootOrgId)) {
                        // Stores the root id in the page cache as text so beforeF7Select can limit
                        // the organization picker to this root and its subordinates.
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "orgs", new Object[]{permRootOrgId});
                        this.getPageCache().put("orgs", String.valueOf(permRootOrgId));
                    } else {
                        // Without a permitted root the organizations are cleared and the cache
                        // entry emptied, which makes the organization picker offer nothing.
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "orgs", null);
                        this.getPageCache().put("orgs", null);
                    }
                }
                // The report is redrawn only when every input checked by validate is present, so a
                // partly filled bill keeps its grids as they are.
                if (validate()) {
                    refreshReport();
                }
                break;
            // These fields only filter or scale the stored result in refreshReport, so redrawing
            // is enough and no new calculation runs.
            case "amtunit":
            case "currency":
            case "referencerate":
            case "orgs":
                // 过滤条件变化 -- > 刷新分析报告显示
                if (validate()) {
                    refreshReport();
                }
                break;
            case "scenariosimulation":
                // The first scenario's type is the reference, and the first scenario of another
                // type stops the edit with an error; for example scenarios of types A, A, B fail
                // on the third.
                if (EmptyUtil.isNoEmpty(newValue)) {
                    DynamicObjectCollection col = (DynamicObjectCollection) newValue;
                    String onlyScenarioType = ((DynamicObject) col.get(0).get("fbasedataid")).getString("scenariotype");
                    for (DynamicObject o : col) {
                        DynamicObject obj = (DynamicObject) o.get("fbasedataid");
                        String scenarioType = obj.getString("scenariotype");
                        if (!StringUtils.equals(onlyScenarioType, scenarioType)) {
                            throw new KDBizException(ResManager.loadKDString("多选情景时请选择同一类型的情景。", "SensitivityAnalysisEdit_0", "tmc-mrm-formplugin"));
                        }
                    }
                    //设置最大选择个数
                    if (col.size() > Constant.MAX_SCENARIO_SIMULATION_COUNT) {
                        throw new KDBizException(ResManager.loadKDString("最多选择5个。", "SensitivityAnalysisEdit_2", "tmc-mrm-formplugin"));
                    }
                    // Once all selected scenarios share one type, that type is written to
                    // scenariotype.
                    setScenariotype();
                } else {
                    // Clearing the selection clears scenariotype without firing another change
                    // event.
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "scenariotype", null);
                }
                break;
        }

    }

    /**
     * 设置情景类型
     */
    private void setScenariotype() {
        // Collects the distinct types of the selected scenarios and writes the type only when
        // there is exactly one; with several types, or none, scenariotype keeps its current value.
        DynamicObjectCollection scenariosimulations = this.getModel().getDataEntity().getDynamicObjectCollection("scenariosimulation");
        Set<String> scenarioTypes = scenariosimulations.stream().map(e -> e.getDynamicObject("fbasedataid").getString("scenariotype")).collect(Collectors.toSet());
        if (scenarioTypes.size() == 1) {
            Optional<String> first = scenarioTypes.stream().findFirst();
            first.ifPresent(s -> TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "scenariotype", s));
        }
    }

    /**
     * 非空校验
     */
    private boolean validate() {
        // True only when gap analysis, report currency, forex quote, scenario simulations and
        // amount unit are all filled; period, organizations and the other filters are not checked.
        return !EmptyUtil.isAnyoneEmpty(this.getModel().getValue("gapanalysis"),
                this.getModel().getValue("reportcurrency"),
                this.getModel().getValue("forexquote"),
                this.getModel().getValue("scenariosimulation"),
                this.getModel().getValue("amtunit"));
    }

    /**
     * Resets the three grid rows, then, if a calculation has stored reporttitiles, reads the
     * filters, queries and sums the details for each selected scenario, fills the rows, adds the
     * net row, scales by the amount unit, writes descriptions and sets headers and frame. When
     * reporttitiles is empty only the row reset happens.
     */
    private void refreshReport() {
        // update entry
        initReport();
        boolean isExistData = false;
        DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview");
        DynamicObjectCollection orgCol = (DynamicObjectCollection) this.getModel().getValue("orgs");
        String appId = getView().getFormShowParameter().getAppId();
        // A null organization list makes queryReportDataSet add no organization filter.
        List<Long> orgIds = OrgHelper.getPermOrgIds(orgView, orgCol, ((MulBasedataProp) ((MulBasedataEdit) getView().getControl("orgs")).getProperty()).getOrgFunc(), appId, "mrm_sensitivity");
        MulBasedataDynamicObjectCollection referenceRateCol = (MulBasedataDynamicObjectCollection) this.getModel().getValue("referencerate");
        // Empty reference-rate or currency selections give empty sets, which likewise add no
        // filter.
        Set<Long> referenceRateIdSet = referenceRateCol.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        MulBasedataDynamicObjectCollection currencyCol = (MulBasedataDynamicObjectCollection) this.getModel().getValue("currency");
        Set<Long> currencyIdSet = currencyCol.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        String amtColumnTitles = (String) this.getModel().getValue("reporttitiles");
        if (EmptyUtil.isNoEmpty(amtColumnTitles)) {
            DynamicObjectCollection scenarioSimulationCol = (DynamicObjectCollection) this.getModel().getValue("scenariosimulation");
            int scenarioSimulationIndex = 0;
            // scenarioSimulationIndex counts from 1 in selection order and names the columns
            // filled, such as amount1 or beforeamount1, matching the header columns set from the
            // titles.
            for (DynamicObject scenarioSimulation : scenarioSimulationCol) {
                scenarioSimulationIndex++;
                // retrieve data
                DataSet dataSet = queryReportDataSet(orgIds, referenceRateIdSet, currencyIdSet, scenarioSimulation);
                // Sums the four amounts per scenario number and subject type, so each resulting
                // row is one subject type of this scenario.
                dataSet = dataSet.groupBy(new String[]{"scenario", "subjecttype"}).sum("gapamount").sum("beforeamount").sum("afteramount").sum("changeamt").finish();
                // A scenario with no stored rows is skipped, but its index has already advanced,
                // so its columns stay empty instead of shifting later scenarios left.
                if (dataSet.isEmpty()) {
                    dataSet.close();
                    continue;
                }
                isExistData = true;
                int rowNo = 0;
                // The count used for rowNo is taken from a copy, closed right away, before the
                // original is iterated.
                DataSet countDataSet = dataSet.copy();
                int count = countDataSet.count("subjecttype", false);
                countDataSet.close();
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // With a single group rowNo is set to 2 at once so the net description is
                    // worked out from that one row; with more groups rowNo counts 1, 2, 3 and the
                    // net description is first computed at the second group, for example inflow
                    // then outflow groups give rowNo 1 then 2.
                    if (count == 1) {
                        rowNo = 2;
                    } else {
                        rowNo++;
                    }
                    // fill report
                    fillReport(scenarioSimulationIndex, row, rowNo);
                }
                dataSet.close();
            }
            // Row labels are completed before the net row is summed and before scaling, so
            // genTotalRow adds unscaled amounts and dealAmtUnit then scales all three rows alike.
            setSubjectType();

            // generate total row
            genTotalRow();

            // divide by amtUnit
            dealAmtUnit();
            // isExistData stays false when every scenario returned no rows, and then the report
            // parts are hidden.
            if (!isExistData) {
                // 没有数据隐藏动态列
                getView().setVisible(false, "entryentity1", "entryentity2", "iframeap", "querydetail");
            } else {
                // 设置列及显示
                String[] titles = EmptyUtil.isNoEmpty(amtColumnTitles) ? amtColumnTitles.split(SEPARATOR) : null;
                // Headers come from the titles stored at calculation time, so they follow the
                // scenario order of that calculation.
                setEntryColumnHeader(titles);
                getView().setVisible(true, "iframeap", "querydetail");
                // 添加随机参数，避免报表使用缓存
                ((IFrame) this.getControl("iframeap")).setSrc((isOnlyCalcInterestChange() ? URL_INTEREST_CHANGE : URL) + "&randomStr=" + UUID.randomUUID());
            }
        }
    }

    /**
     * Decides the whole report layout: true uses the entryentity2 grid with amount and desc
     * columns and the second report address, false uses entryentity1 with before, after and change
     * amounts.
     */
    private boolean isOnlyCalcInterestChange() {
        return ScenarioTypeEnum.INTEREST_CHANGE.getValue().equals(this.getModel().getValue("scenariotype"));
    }

    /**
     * Writes one summed group into grid row 0 when its gap amount is positive or row 1 when
     * negative, dropping a group whose gap amount is exactly zero; for example a gap amount of
     * -300 goes to row 1. A later group of the same sign overwrites the amounts already in that
     * row.
     */
    private void fillReport(int scenarioSimulationIndex, Row row, int rowNo) {

        if (row.getBigDecimal("gapamount").compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        int rowIndex = row.getBigDecimal("gapamount").compareTo(BigDecimal.ZERO) > 0 ? 0 : 1;

        String subjectTypeProp = isOnlyCalcInterestChange() ? "subjecttype2" : "subjecttype";
        // The first group landing in a row gives it its subject type; later groups in that row
        // keep that label.
        if (EmptyUtil.isEmpty(this.getModel().getValue(subjectTypeProp, rowIndex))) {
            this.getModel().setValue(subjectTypeProp, row.get("subjecttype"), rowIndex);
        }
        // In interest-change mode only the after amount is shown and the direction text is based
        // on it; otherwise the text is based on the change amount.
        if (isOnlyCalcInterestChange()) {
            this.getModel().setValue("amount" + scenarioSimulationIndex, row.getBigDecimal("afteramount"), rowIndex);
            // 计算利率变动情景下敏感性分析的降升描述
            setInterestChangeDesc(scenarioSimulationIndex, row, rowNo, "amount", "desc");
        } else {
            this.getModel().setValue("beforeamount" + scenarioSimulationIndex, row.getBigDecimal("beforeamount"), rowIndex);
            this.getModel().setValue("afteramount" + scenarioSimulationIndex, row.getBigDecimal("afteramount"), rowIndex);
            this.getModel().setValue("changeamount" + scenarioSimulationIndex, row.getBigDecimal("changeamt"), rowIndex);
            // 计算利率变动情景下敏感性分析的降升描述
            setInterestChangeDesc(scenarioSimulationIndex, row, rowNo, "changeamount", "changedesc");
        }


    }

    /**
     * Writes the direction text of one row from the sign of its amount, and at rowNo 2 also the
     * net text of row 2; the row index uses the same sign rule as fillReport, so both must stay in
     * step.
     */
    private void setInterestChangeDesc(int colIndex, Row row, int rowNo, String interestChangeAmtProp, String interestChangeDescProp) {
        int rowIndex = row.getBigDecimal("gapamount").compareTo(BigDecimal.ZERO) > 0 ? 0 : 1;
        int cmp = ((BigDecimal) this.getModel().getValue(interestChangeAmtProp + colIndex, rowIndex)).compareTo(BigDecimal.ZERO);
        // netFlag is the sign of row 0 plus row 1 and is worked out only when rowNo is 2;
        // otherwise it is 0 and no net text is written. For example rows of 100 and -40 give
        // netFlag 1.
        int netFlag = rowNo == 2 ? ((BigDecimal) this.getModel().getValue(interestChangeAmtProp + colIndex, 0)).add((BigDecimal) this.getModel().getValue(interestChangeAmtProp + colIndex, 1)).compareTo(BigDecimal.ZERO) : 0;
        // Row 0 with a positive amount gets INTEREST_IN_UP and with a negative one
        // INTEREST_IN_DOWN; a zero amount writes nothing.
        if (rowIndex == 0) {
            if (cmp > 0) {
                this.getModel().setValue(interestChangeDescProp + colIndex, SensitivityAnalysisDescEnum.INTEREST_IN_UP.getName(), rowIndex);
            } else if (cmp < 0) {
                this.getModel().setValue(interestChangeDescProp + colIndex, SensitivityAnalysisDescEnum.INTEREST_IN_DOWN.getName(), rowIndex);
            }
        } else {
            // Row 1 uses the opposite mapping: a positive amount gets INTEREST_OUT_DOWN, a
            // negative one INTEREST_OUT_UP.
            if (cmp > 0) {
                this.getModel().setValue(interestChangeDescProp + colIndex, SensitivityAnalysisDescEnum.INTEREST_OUT_DOWN.getName(), rowIndex);
            } else if (cmp < 0) {
                this.getModel().setValue(interestChangeDescProp + colIndex, SensitivityAnalysisDescEnum.INTEREST_OUT_UP.getName(), rowIndex);
            }
        }
        // 生成净值描述（第三行）
        if (((BigDecimal) this.getModel().getValue(interestChangeAmtProp + colIndex, 0)).compareTo(BigDecimal.ZERO) <= 0 && ((BigDecimal) this.getModel().getValue(interestChangeAmtProp + colIndex, 1)).compareTo(BigDecimal.ZERO) >= 0) {
            if (((BigDecimal) this.getModel().getValue(interestChangeAmtProp + colIndex, 0)).compareTo(BigDecimal.ZERO) < 0 || ((BigDecimal) this.getModel().getValue(interestChangeAmtProp + colIndex, 1)).compareTo(BigDecimal.ZERO) > 0) {
                if (netFlag > 0) {
                    this.getModel().setValue(interestChangeDescProp + colIndex, SensitivityAnalysisDescEnum.INTEREST_NET_OUT_DOWN.getName(), 2);
                } else if (netFlag < 0) {
                    this.getModel().setValue(interestChangeDescProp + colIndex, SensitivityAnalysisDescEnum.INTEREST_NET_IN_DOWN.getName(), 2);
                }
            }
        } else {
            if (netFlag > 0) {
                this.getModel().setValue(interestChangeDescProp + colIndex, SensitivityAnalysisDescEnum.INTEREST_NET_IN_UP.getName(), 2);
            } else if (netFlag < 0) {
                this.getModel().setValue(interestChangeDescProp + colIndex, SensitivityAnalysisDescEnum.INTEREST_NET_OUT_UP.getName(), 2);
            }
        }
    }

    /**
     * Writes row 2 of each used scenario column as row 0 plus row 1, for example 120 and -80 give
     * 40; in the non-interest layout the before, after and change columns are each summed.
     */
    private void genTotalRow() {
        int scenarioSimulationCount = ((DynamicObjectCollection) this.getModel().getValue("scenariosimulation")).size();
        if (isOnlyCalcInterestChange()) {
            for (int i = 1; i <= scenarioSimulationCount; i++) {
                this.getModel().setValue("amount" + i, ((BigDecimal) this.getModel().getValue("amount" + i, 0)).add((BigDecimal) this.getModel().getValue("amount" + i, 1)), 2);
            }
        } else {
            for (int i = 1; i <= scenarioSimulationCount; i++) {
                this.getModel().setValue("beforeamount" + i, ((BigDecimal) this.getModel().getValue("beforeamount" + i, 0)).add((BigDecimal) this.getModel().getValue("beforeamount" + i, 1)), 2);
                this.getModel().setValue("afteramount" + i, ((BigDecimal) this.getModel().getValue("afteramount" + i, 0)).add((BigDecimal) this.getModel().getValue("afteramount" + i, 1)), 2);
                // 生成情景变动列总计
                this.getModel().setValue("changeamount" + i, ((BigDecimal) this.getModel().getValue("changeamount" + i, 0)).add((BigDecimal) this.getModel().getValue("changeamount" + i, 1)), 2);
            }
        }
    }

    /**
     * Divides rows 0 to 2 of every used column by the amount unit, then builds the final
     * descriptions from the scaled values.
     */
    private void dealAmtUnit() {
        int scenarioSimulationCount = ((DynamicObjectCollection) this.getModel().getValue("scenariosimulation")).size();
        // amtunit holds the divisor as text; for example "10000" turns 1234567 into 123.46.
        BigDecimal amtUnit = new BigDecimal((String) this.getModel().getValue("amtunit"));
        // Each description is built exactly once after scaling, because assembleInterestChangeDesc
        // appends the amount to the direction text already in the field; initReport recreates the
        // rows, so the texts start fresh on each redraw.
        if (isOnlyCalcInterestChange()) {
            for (int i = 1; i <= scenarioSimulationCount; i++) {
                this.getModel().setValue("amount" + i, divide((BigDecimal) this.getModel().getValue("amount" + i, 0), amtUnit), 0);
                this.getModel().setValue("amount" + i, divide((BigDecimal) this.getModel().getValue("amount" + i, 1), amtUnit), 1);
                this.getModel().setValue("amount" + i, divide((BigDecimal) this.getModel().getValue("amount" + i, 2), amtUnit), 2);
                // 生成描述
                assembleInterestChangeDesc(i, "amount", "desc");
            }
        } else {
            for (int i = 1; i <= scenarioSimulationCount; i++) {
                this.getModel().setValue("beforeamount" + i, divide((BigDecimal) this.getModel().getValue("beforeamount" + i, 0), amtUnit), 0);
                this.getModel().setValue("beforeamount" + i, divide((BigDecimal) this.getModel().getValue("beforeamount" + i, 1), amtUnit), 1);
                this.getModel().setValue("beforeamount" + i, divide((BigDecimal) this.getModel().getValue("beforeamount" + i, 2), amtUnit), 2);
                this.getModel().setValue("afteramount" + i, divide((BigDecimal) this.getModel().getValue("afteramount" + i, 0), amtUnit), 0);
                this.getModel().setValue("afteramount" + i, divide((BigDecimal) this.getModel().getValue("afteramount" + i, 1), amtUnit), 1);
                this.getModel().setValue("afteramount" + i, divide((BigDecimal) this.getModel().getValue("afteramount" + i, 2), amtUnit), 2);
                // 生成情景变动列
                this.getModel().setValue("changeamount" + i, divide((BigDecimal) this.getModel().getValue("changeamount" + i, 0), amtUnit), 0);
                this.getModel().setValue("changeamount" + i, divide((BigDecimal) this.getModel().getValue("changeamount" + i, 1), amtUnit), 1);
                this.getModel().setValue("changeamount" + i, divide((BigDecimal) this.getModel().getValue("changeamount" + i, 2), amtUnit), 2);
                // 生成描述
                assembleInterestChangeDesc(i, "changeamount", "changedesc");
            }
        }

    }

    /**
     * 利率变动情景下敏感性分析的降升描述拼接
     *
     * @param colIndex               描述列
     * @param interestChangeAmtProp  生成描述所参考的金额属性
     * @param interestChangeDescProp 生成描述列属性
     */
    private void assembleInterestChangeDesc(int colIndex, String interestChangeAmtProp, String interestChangeDescProp) {
        // Turns the direction text in each of rows 0 to 2 into direction text + report currency
        // sign + absolute amount, replacing the field; a row with an empty amount ends with a null
        // description.
        String desc0 = null;
        String desc1 = null;
        String desc2 = null;
        // Groups thousands and keeps up to ten decimals after trailing zeros are stripped; for
        // example -1234.50 is written as 1,234.5, the sign being carried by the direction text.
        DecimalFormat df = new DecimalFormat("###,###.##########");
        DynamicObject reportCurrency = (DynamicObject) this.getModel().getValue("reportcurrency");
        if (EmptyUtil.isNoEmpty(this.getModel().getValue(interestChangeAmtProp + colIndex, 0))) {
            desc0 = (String) this.getModel().getValue(interestChangeDescProp + colIndex, 0) + reportCurrency.get("sign") + df.format(((BigDecimal) this.getModel().getValue(interestChangeAmtProp + colIndex, 0)).abs().stripTrailingZeros());
        }
        if (EmptyUtil.isNoEmpty(this.getModel().getValue(interestChangeAmtProp + colIndex, 1))) {
            desc1 = (String) this.getModel().getValue(interestChangeDescProp + colIndex, 1) + reportCurrency.get("sign") + df.format(((BigDecimal) this.getModel().getValue(interestChangeAmtProp + colIndex, 1)).abs().stripTrailingZeros());
        }
        if (EmptyUtil.isNoEmpty(this.getModel().getValue(interestChangeAmtProp + colIndex, 2))) {
            desc2 = (String) this.getModel().getValue(interestChangeDescProp + colIndex, 2) + reportCurrency.get("sign") + df.format(((BigDecimal) this.getModel().getValue(interestChangeAmtProp + colIndex, 2)).abs().stripTrailingZeros());
        }
        this.getModel().setValue(interestChangeDescProp + colIndex, desc0, 0);
        this.getModel().setValue(interestChangeDescProp + colIndex, desc1, 1);
        this.getModel().setValue(interestChangeDescProp + colIndex, desc2, 2);
    }


    /**
     * Builds the query for one scenario's stored detail records of this bill, adding
     * reference-rate, currency and organization filters only when they hold values.
     */
    private DataSet queryReportDataSet(List<Long> orgIds, Set<Long> referenceRateIdSet, Set<Long> currencyIdSet, DynamicObject scenarioSimulation) {
        QFilter qFilter = new QFilter("sensitivityanalysis", "=", this.getModel().getValue("id"))
                .and("scenariosimulationf7.id", "=", scenarioSimulation.getDynamicObject("fbasedataid").getLong("id"));
        if (EmptyUtil.isNoEmpty(referenceRateIdSet)) {
            qFilter.and("entryentity.draftdata.referencerate", "in", referenceRateIdSet);
        }
        if (EmptyUtil.isNoEmpty(currencyIdSet)) {
            qFilter.and("entryentity.entrycurrency", "in", currencyIdSet);
        }
        if (orgIds != null) {
            qFilter.and("entryentity.draftdata.org", "in", orgIds);
        }
        // Keeps only sections whose index is below the number of section rows now in entryentity,
        // so the chosen period bounds the result; for example four section rows keep indices 0 to
        // 3.
        qFilter.and("sectionindex", "<", this.getModel().getEntryEntity("entryentity").size());
        logger.info("scenarioSimulationId={}", scenarioSimulation.getDynamicObject("fbasedataid").getLong("id"));
        logger.info("referenceRateIdSet.size()={}", referenceRateIdSet.size());
        logger.info("currencyIdSet.size()={}", currencyIdSet.size());
        logger.info("orgIds.size()={}", orgIds != null ? orgIds.size() : null);
        logger.info("sectionIndex={}", this.getModel().getEntryEntity("entryentity").size());
        // Returns scenario number, subject type and the four amounts; the caller groups and sums
        // them and closes the data set.
        return QueryServiceHelper.queryDataSet("GapQingAnalysisDataPlugin",
                "mrm_sens_analysis_detail", String.join(",", "subjecttype", "scenariosimulationf7.number as scenario",
                        "entryentity.gapamount as gapamount", "entryentity.beforeamount as beforeamount",
                        "entryentity.afteramount as afteramount", "entryentity.changeamt as changeamt"), qFilter.toArray(), null);
    }

    /**
     * Clears the grid for the current layout and creates rows 0 to 2, labelling row 2 as net; rows
     * 0 and 1 get labels from fillReport or setSubjectType.
     */
    private void initReport() {
        if (isOnlyCalcInterestChange()) {
            this.getModel().deleteEntryData("entryentity2");
            getModel().batchCreateNewEntryRow("entryentity2", 3);
            this.getModel().setValue("subjecttype2", ResManager.loadKDString("净值", "SensitivityAnalysisEdit_1", "tmc-mrm-formplugin"), 2);
        } else {
            this.getModel().deleteEntryData("entryentity1");
            getModel().batchCreateNewEntryRow("entryentity1", 3);
            this.getModel().setValue("subjecttype", ResManager.loadKDString("净值", "SensitivityAnalysisEdit_1", "tmc-mrm-formplugin"), 2);
        }
    }

    /**
     * If either of rows 0 and 1 has no subject type, both get the default inflow and outflow
     * labels, replacing any label fillReport wrote; for example when only positive groups exist,
     * row 0's subject type is replaced too.
     */
    private void setSubjectType() {
        String subjectTypeProp = isOnlyCalcInterestChange() ? "subjecttype2" : "subjecttype";
        if (EmptyUtil.isAnyoneEmpty(this.getModel().getValue(subjectTypeProp, 0), this.getModel().getValue(subjectTypeProp, 1))) {
            this.getModel().setValue(subjectTypeProp, ResManager.loadKDString("流入", "SensitivityAnalysisEdit_11", "tmc-mrm-formplugin"), 0);
            this.getModel().setValue(subjectTypeProp, ResManager.loadKDString("流出", "SensitivityAnalysisEdit_12", "tmc-mrm-formplugin"), 1);
        }
    }

    /**
     * 金额除以单位
     */
    private BigDecimal divide(BigDecimal amount, BigDecimal amtUnit) {
        // A null amount stays null; others are rounded half up to two decimals, and a zero unit
        // makes BigDecimal.divide throw ArithmeticException.
        if (amount == null) {
            return null;
        }
        return amount.divide(amtUnit, 2, RoundingMode.HALF_UP);
    }

    /**
     * Before calc runs, scenarios of mixed types cancel the operation with a tip; an empty
     * scenario selection lets it run, and afterDoOperation then reports the missing input.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operate = op.getOperateKey();
        if ("calc".equals(operate)) {
            DynamicObjectCollection col = (DynamicObjectCollection) this.getModel().getValue("scenariosimulation");
            if (EmptyUtil.isEmpty(col)) {
                return;
            }
            String onlyScenarioType = ((DynamicObject) col.get(0).get("fbasedataid")).getString("scenariotype");
            for (DynamicObject o : col) {
                DynamicObject obj = (DynamicObject) o.get("fbasedataid");
                String scenarioType = obj.getString("scenariotype");
                if (!StringUtils.equals(onlyScenarioType, scenarioType)) {
                    getView().showTipNotification(ResManager.loadKDString("多选情景时请选择同一类型的情景。", "SensitivityAnalysisEdit_0", "tmc-mrm-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Handles three operations after they run: a successful calc checks inputs and source
     * freshness and then computes, a successful save redraws the report, and querydetail opens the
     * stored detail list.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult operationResult = e.getOperationResult();
        if ("calc".equals(e.getOperateKey()) && operationResult.isSuccess()) {
            //计算按钮
            validateMustInput("billno");
            // Each check throws on the first empty field, in this order, so one missing input is
            // reported at a time.
            validateMustInput("reportcurrency");
            validateMustInput("forexquote");
            validateMustInput("gapanalysis");
            validateMustInput("scenariosimulation");
            validateMustInput("period");

            // Reloads the full gap analysis so its changed properties are judged on stored data;
            // any change stops the calculation with an error listing them in quote marks.
            DynamicObject gapAnalysis = BusinessDataServiceHelper.loadSingle(((DynamicObject) this.getModel().getValue("gapanalysis")).getPkValue(), "mrm_gap_analysis");
            List<String> list = GapAnalysisHelper.getChangedProps(gapAnalysis);
            if (list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    String prop = list.get(i);
                    list.set(i, "“" + prop + "”");
                }
                getView().showErrorNotification(ResManager.loadKDString("重定价缺口分析“%s”已发生变动，请先计算关联的重定价缺口再进行敏感性分析计算。", "SensitivityAnalysisEdit_5", "tmc-mrm-formplugin", String.join("、", list)));
                return;
            }
            // The draft date is refreshed from the gap analysis before computing.
            setDraftDate();
            calc();
        }
        // calc ends by invoking save, so this branch is also where a fresh calculation gets drawn.
        if ("save".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            //保存后刷新分析报告
            refreshReport();
        }
        if ("querydetail".equals(e.getOperateKey())) {
            //查看敏感性分析明细
            DynamicObject gapAnalysis = (DynamicObject) this.getModel().getValue("gapanalysis");
            // Reloads the section configuration of the chosen gap analysis to count the sections
            // the period reaches.
            DynamicObject sectionCfg = gapAnalysis.getDynamicObject("sectioncfg");
            sectionCfg = BusinessDataServiceHelper.loadSingle(sectionCfg.getPkValue(), "mrm_section_cfg");
            int period = Integer.parseInt((String) this.getModel().getValue("period"));
            DynamicObjectCollection sectionEntry = sectionCfg.getDynamicObjectCollection("sectionentry");

            // Keeps sections whose left bound is at most the period; with left bounds 0, 3, 6, 12
            // and period 6 three sections remain, and the filter below keeps section indices 0 and
            // 1.
            List<DynamicObject> periodSections = sectionEntry.stream().filter(row -> (row.getInt("left") <= period)).collect(Collectors.toList());
            DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview");
            DynamicObjectCollection orgCol = (DynamicObjectCollection) this.getModel().getValue("orgs");
            String appId = getView().getFormShowParameter().getAppId();
            List<Long> orgIds = OrgHelper.getPermOrgIds(orgView, orgCol, ((MulBasedataProp) ((MulBasedataEdit) getView().getControl("orgs")).getProperty()).getOrgFunc(), appId, "mrm_sensitivity");
            MulBasedataDynamicObjectCollection referenceRateCol = (MulBasedataDynamicObjectCollection) this.getModel().getValue("referencerate");
            Set<Long> referenceRateIdSet = referenceRateCol.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            MulBasedataDynamicObjectCollection currencyCol = (MulBasedataDynamicObjectCollection) this.getModel().getValue("currency");
            Set<Long> currencyIdSet = currencyCol.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            // Unlike queryReportDataSet this filter has no scenario condition, so details of all
            // scenarios of this bill are listed.
            QFilter qFilter = new QFilter("sensitivityanalysis", "=", this.getModel().getValue("id")).and("sectionindex", "<", periodSections.size() - 1);
            if (EmptyUtil.isNoEmpty(referenceRateIdSet)) {
                qFilter.and("entryentity.draftdata.referencerate", "in", referenceRateIdSet);
            }
            if (EmptyUtil.isNoEmpty(currencyIdSet)) {
                qFilter.and("entryentity.entrycurrency", "in", currencyIdSet);
            }
            if (orgIds != null) {
                qFilter.and("entryentity.draftdata.org", "in", orgIds);
            }
            DynamicObjectCollection scenarioSimulationCol = (DynamicObjectCollection) this.getModel().getValue("scenariosimulation");
            // More than one scenario opens the list form mrm_sens_analysis_d_inh instead of
            // mrm_sens_analysis_detail, in a new main tab.
            ListShowParameter param = ShowFormHelper.createShowListForm(scenarioSimulationCol.size() > 1 ?
                    "mrm_sens_analysis_d_inh" : "mrm_sens_analysis_detail", true, 0, false);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter filterParameter = new ListFilterParameter();
            filterParameter.setFilter(qFilter);
            param.setListFilterParameter(filterParameter);
            getView().showForm(param);
        }
    }

    /**
     * 设置草稿
     */
    private void setDraft() {
        // Copies the draft of the gap analysis's current analysis object into the draft field;
        // without such an object draft keeps its value.
        DynamicObject gapAnalysis = (DynamicObject) this.getModel().getValue("gapanalysis");
        DynamicObject analysisObj = gapAnalysis.getDynamicObject("currentanalysisobj");
        if (analysisObj != null) {
            analysisObj = QueryServiceHelper.queryOne("mrm_analysisobj", "draft", new QFilter("id", "=", analysisObj.getPkValue()).toArray());
            this.getModel().setValue("draft", analysisObj.get("draft"));
        }
    }

    /**
     * Throws a business exception with the field's display name when the field is empty, which
     * stops the rest of the calling step.
     */
    private void validateMustInput(String key) {
        if (EmptyUtil.isEmpty(this.getModel().getValue(key))) {
            throw new KDBizException(ResManager.loadKDString("请先录入“%s”。", "SensitivityAnalysisEdit_10", "tmc-mrm-formplugin", this.getModel().getProperty(key).getDisplayName().getLocaleValue()));
        }
    }

    /**
     * Refreshes draft, entry currency and, if the section setup changed, period and sections;
     * stamps source modify times; builds one detail array per scenario from the gap analysis
     * details; aborts on missing quote methods; then stores titles, replaces stored details and
     * saves.
     */
    private void calc() {
        setDraft();

        // Copies the report currency into entrycurrency.
        this.getModel().setValue("entrycurrency", this.getModel().getValue("reportcurrency"));
        DynamicObject gapAnalysis = (DynamicObject) this.getModel().getValue("gapanalysis");
        DynamicObject sectionCfg = gapAnalysis.getDynamicObject("sectioncfg");
        sectionCfg = TmcDataServiceHelper.loadSingle(sectionCfg.getPkValue(), "mrm_section_cfg");
        // When the section configuration no longer matches the form, period and sections are
        // reset, which also sets the period back to the last section's left bound.
        if (isSectionCfgChanged(sectionCfg)) {
            setPeriodAndSection();
        }

        // Stamped before computing so validateChangedProps can later compare these times with the
        // sources.
        setObjModifyTime();
        DynamicObjectCollection scenarioSimulationCol = (DynamicObjectCollection) this.getModel().getValue("scenariosimulation");
        int count = 0;
        String[] titles = new String[scenarioSimulationCol.size()];
        // Loads every detail row of the source gap analysis; each scenario gets its own array of
        // the same length.
        DynamicObject[] gapAnalysisDetails = BusinessDataServiceHelper.load(
                "mrm_gap_analysis_detail",
                "srcbillid,section,subject,subjecttype,sectionindex,currency,draftdata,datatype,entrycurrency,capcashflowno,date,nextdate,amount,ruledesc,gapamount,gapdate,gapamount",
                new QFilter("srcbillid", "=", gapAnalysis.getPkValue()).toArray());

        // A bill not yet saved gets an id now, because every new detail record stores it in
        // sensitivityanalysis and saveResult deletes by it.
        if (EmptyUtil.isEmpty(this.getModel().getValue("id"))) {
            this.getModel().setValue("id", DBServiceHelper.genGlobalLongId());
        }

        List<DynamicObject[]> senAnalysisDetailList = new ArrayList<>(4);
        DynamicObject analysisObj = gapAnalysis.getDynamicObject("currentanalysisobj");
        // The analysis object's draft creation time, cut to a date, starts the evaluation window;
        // getEvaluateEndDate adds the chosen period to it.
        DynamicObjectCollection col = QueryServiceHelper.query("mrm_analysisobj", "draft.draftcreatetime", new QFilter("id", "=", analysisObj.getPkValue()).toArray());
        Date draftTime = col.get(0).getDate("draft.draftcreatetime");
        Date draftDate = DateUtils.truncateDate(draftTime);
        Date evaluateEndDate = getEvaluateEndDate(draftDate);
        boolean isContains = true;
        DynamicObjectCollection sectionEntry = sectionCfg.getDynamicObjectCollection("sectionentry");
        // isContains comes from the section just before the one whose left bound equals the
        // period, compared as text, and stays true when no later section matches; for example left
        // bounds 0, 3, 6 and period "6" take iscontains from the section with left bound 3.
        for (int i = 1; i < sectionEntry.size(); i++) {
            if (sectionEntry.get(i).getString("left").equals(this.getModel().getValue("period"))) {
                isContains = sectionEntry.get(i - 1).getBoolean("iscontains");
            }
        }
        String scenarioType = (String) this.getModel().getValue("scenariotype");
        // One ScenarioSimulationService is created for the first scenario and switched to each
        // later one with changeScenario.
        ScenarioSimulationService scenarioSimulationService = null;
        boolean isEmpty = true;
        // Collects, across all scenarios, the currency pairs the analysis reports as lacking a
        // quote method.
        Set<String> tipPairs = new HashSet<>(8);
        for (DynamicObject scenarioSimulation : scenarioSimulationCol) {
            // Copies the identifying fields of each gap detail row and links the copy to this bill
            // and its report currency; the service fills in the amounts.
            DynamicObject[] senAnalysisDetails = new DynamicObject[gapAnalysisDetails.length];
            for (int i = 0; i < gapAnalysisDetails.length; i++) {
                senAnalysisDetails[i] = BusinessDataServiceHelper.newDynamicObject("mrm_sens_analysis_detail");
                senAnalysisDetails[i].set("srcbillid", gapAnalysisDetails[i].get("srcbillid"));
                senAnalysisDetails[i].set("section", gapAnalysisDetails[i].get("section"));
                senAnalysisDetails[i].set("subject", gapAnalysisDetails[i].get("subject"));
                senAnalysisDetails[i].set("currency", gapAnalysisDetails[i].get("currency"));
                senAnalysisDetails[i].set("subjecttype", gapAnalysisDetails[i].get("subjecttype"));
                senAnalysisDetails[i].set("sectionindex", gapAnalysisDetails[i].get("sectionindex"));
                senAnalysisDetails[i].set("sensitivityanalysis", this.getModel().getValue("id"));
                senAnalysisDetails[i].set("sensitivitycurrency", this.getModel().getValue("reportcurrency"));
            }

            long scenarioSimulationId = scenarioSimulation.getDynamicObject("fbasedataid").getLong("id");
            // Scenario numbers become column titles in selection order.
            titles[count] = scenarioSimulation.getDynamicObject("fbasedataid").getString("number");
            count++;
            if (scenarioSimulationService == null) {
                scenarioSimulationService = new ScenarioSimulationService(draftDate, scenarioSimulationId);
            } else {
                scenarioSimulationService.changeScenario(scenarioSimulationId);
            }
            // analysis returns true when the scenario produced nothing; isEmpty stays true only
            // when every scenario was empty.
            boolean isScenarioEmpty = SensitivityAnalysisService.analysis(tipPairs, draftDate, evaluateEndDate, isContains, gapAnalysisDetails, senAnalysisDetails, scenarioSimulationService,
                    scenarioSimulationId, scenarioType, (DynamicObject) this.getModel().getValue("reportcurrency"),
                    (DynamicObject) this.getModel().getValue("forexquote"));
            senAnalysisDetailList.add(senAnalysisDetails);
            if (!isScenarioEmpty) {
                isEmpty = false;
            }
        }
        // Missing quote methods abort before anything is deleted or saved, so the details stored
        // earlier remain.
        if (!tipPairs.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("货币对“%1$s”在外汇报价“%2$s”中未设置报价方式，请先设置。", "GapAnalysisModel_5", "tmc-mrm-business"),
                    String.join("、", tipPairs), ((DynamicObject) this.getModel().getValue("forexquote")).getString("number")));
        }
        // An all-empty result only shows a tip; the empty details are still stored and saved.
        if (isEmpty) {
            getView().showTipNotification(ResManager.loadKDString("敏感性计算为空，请重新选择重定价缺口分析报告。", "SensitivityAnalysisEdit_3", "tmc-mrm-formplugin"));
        }
        this.getModel().setValue("reporttitiles", String.join(SEPARATOR, titles));
        // saveResult runs after reporttitiles and the modify times are set, so the invoked save
        // carries them together with the new details.
        saveResult(senAnalysisDetailList);
        // 计算完成后重置修改状态
        this.getModel().setDataChanged(false);
    }

    /**
     * 期限配置是否发生更改，如有更改需重新设置期限和期间
     */
    private boolean isSectionCfgChanged(DynamicObject sectionCfg) {
        // Reports a change when the configuration has no entries, its unit differs from
        // periodunit, its entry count is not one more than the number of period items, or a
        // section row's text differs from the entry at the same index; for example entries with
        // left bounds 0, 3, 6, 12 match "3,6,12".
        DynamicObjectCollection sectionEntry = sectionCfg.getDynamicObjectCollection("sectionentry");
        if (EmptyUtil.isEmpty(sectionEntry)) {
            return true;
        }
        if (!this.getModel().getValue("periodunit").equals(sectionEntry.get(0).get("unit"))) {
            return true;
        }

        String periodItemStr = (String) this.getModel().getValue("perioditems");
        String[] itemArray = periodItemStr.split(",");
        if (itemArray.length != sectionEntry.size() - 1) {
            return true;
        }
        // Only as many entries are compared as there are section rows in entryentity, which the
        // chosen period may have shortened.
        for (int i = 0; i < getModel().getEntryEntity("entryentity").size(); i++) {
            if (!this.getModel().getValue("sectiondesc", i).equals(sectionEntry.get(i).getString("sectiondesc"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * 设置外汇牌价、重定价缺口及情景的修改时间
     */
    private void setObjModifyTime() {
        // Stores the current modify times of forex quote and gap analysis, and rebuilds
        // scensimutimeentry with one row per scenario in selection order so validateChangedProps
        // can match scenarios to times by index.
        this.getModel().setValue("forexquotetime", ((DynamicObject) this.getModel().getValue("forexquote")).get("modifytime"));
        this.getModel().setValue("gapanalysistime", ((DynamicObject) this.getModel().getValue("gapanalysis")).get("modifytime"));

        this.getModel().deleteEntryData("scensimutimeentry");
        DynamicObjectCollection scenarioSimulationCol = (DynamicObjectCollection) this.getModel().getValue("scenariosimulation");
        if (EmptyUtil.isNoEmpty(scenarioSimulationCol)) {
            for (DynamicObject scenarioSimulation : scenarioSimulationCol) {
                int index = this.getModel().createNewEntryRow("scensimutimeentry");
                this.getModel().setValue("e_scenariosimulation", scenarioSimulation.getDynamicObject("fbasedataid"), index);
                this.getModel().setValue("e_scenariosimulationtime", scenarioSimulation.getDynamicObject("fbasedataid").get("modifytime"), index);
            }
        }
    }

    /**
     * Deletes all stored detail records of this bill, saves the new arrays one scenario at a time,
     * then invokes the form's save, whose success redraws the report in afterDoOperation.
     */
    private void saveResult(List<DynamicObject[]> senAnalysisDetailList) {
        DeleteServiceHelper.delete("mrm_sens_analysis_detail", new QFilter("sensitivityanalysis", "=", this.getModel().getValue("id")).toArray());
        for (DynamicObject[] senAnalysisDetails : senAnalysisDetailList) {
            SaveServiceHelper.save(senAnalysisDetails);
        }
        getView().invokeOperation("save");
    }

    /**
     * Adds period months for unit "m", days for "d" and years for any other unit; for example
     * period 6 and unit "m" end six months after the draft date.
     */
    private Date getEvaluateEndDate(Date draftDate) {
        String unit = (String) this.getModel().getValue("periodunit");
        int period = Integer.parseInt((String) this.getModel().getValue("period"));
        if ("m".equals(unit)) {
            return DateUtils.getNextMonth(draftDate, period);
        } else if ("d".equals(unit)) {
            return DateUtils.getNextDay(draftDate, period);
        }
        return DateUtils.getNextYear(draftDate, period);
    }

    /**
     * Shows only the grid of the current layout and titles its scenario columns 1 to n with the
     * stored scenario numbers, hiding columns above n up to the maximum count; for example two
     * titles show scenariosi1 and scenariosi2 and hide scenariosi3 onward. A null title array
     * hides both grids.
     */
    private void setEntryColumnHeader(String[] titles) {
        if (titles == null) {
            getView().setVisible(false, "entryentity1", "entryentity2");
            return;
        }
        boolean isInterestChange = isOnlyCalcInterestChange();
        getView().setVisible(isInterestChange, "entryentity2");
        getView().setVisible(!isInterestChange, "entryentity1");
        String entryKey = isInterestChange ? "entryentity2" : "entryentity1";
        String columnKey = isInterestChange ? "scen" : "scenariosi";
        String[] showColumnKeys = new String[titles.length];
        for (int i = 1; i <= titles.length; i++) {
            ((EntryGrid) this.getView().getControl(entryKey)).setColumnProperty(columnKey + i,
                    "header", new LocaleString(titles[i - 1]));
            showColumnKeys[i - 1] = columnKey + i;
        }
        getView().setVisible(true, showColumnKeys);
        // 隐藏未使用的情景列
        if (Constant.MAX_SCENARIO_SIMULATION_COUNT > titles.length) {
            String[] hiddenColumnKeys = new String[Constant.MAX_SCENARIO_SIMULATION_COUNT - titles.length];
            for (int i = titles.length + 1; i <= Constant.MAX_SCENARIO_SIMULATION_COUNT; i++) {
                hiddenColumnKeys[i - titles.length - 1] = columnKey + i;
            }
            getView().setVisible(false, hiddenColumnKeys);

        }

    }

    /**
     * Copies report currency, forex quote and amount unit from the chosen gap analysis without
     * change events, then refreshes draft date, period and sections; clearing the gap analysis
     * clears only the three copied fields.
     */
    private void onChangeGapAnalysis() {
        DynamicObject gapAnalysis = (DynamicObject) this.getModel().getValue("gapanalysis");
        if (gapAnalysis != null) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "reportcurrency", gapAnalysis.getDynamicObject("reportcurrency"));
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "forexquote", gapAnalysis.getDynamicObject("forexquote"));
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "amtunit", gapAnalysis.getString("amtunit"));
            setDraftDate();
            setPeriodAndSection();
        } else {
            TmcViewInputHelper.clearValWithoutPropChgEvt(getView(), this.getModel(), "reportcurrency", "forexquote", "amtunit");
        }
    }

    /**
     * Reads the draft creation time of the gap analysis by a query and writes it to draftdate, or
     * null when no row comes back; nothing happens without a gap analysis.
     */
    private void setDraftDate() {
        DynamicObject gapAnalysis = (DynamicObject) this.getModel().getValue("gapanalysis");
        if (gapAnalysis != null) {
            DynamicObject draft = QueryServiceHelper.queryOne("mrm_gap_analysis",
                    "draft.draftcreatetime", new QFilter("id", "=", gapAnalysis.getPkValue()).toArray());
            if (draft != null) {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "draftdate", draft.get("draft.draftcreatetime"));
            } else {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "draftdate", null);
            }
        }
    }

    /**
     * The period defaults to the last entry's left bound, periodunit comes from the first entry,
     * perioditems lists positive left bounds, and sections lists descriptions of all entries but
     * the last; for example left bounds 0, 3, 6, 12 with descriptions A, B, C, D give period 12,
     * perioditems "3,6,12" and sections "A;B;C".
     */
    private void setPeriodAndSection() {
        DynamicObject gapAnalysis = (DynamicObject) this.getModel().getValue("gapanalysis");
        if (gapAnalysis == null) {
            return;
        }
        DynamicObject sectionCfg = gapAnalysis.getDynamicObject("sectioncfg");
        sectionCfg = TmcDataServiceHelper.loadSingle(sectionCfg.getPkValue(), "mrm_section_cfg");
        DynamicObjectCollection sectionEntry = sectionCfg.getDynamicObjectCollection("sectionentry");
        if (EmptyUtil.isEmpty(sectionEntry)) {
            return;
        }
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "period", sectionEntry.get(sectionEntry.size() - 1).get("left"));
        this.getModel().setValue("periodunit", sectionEntry.get(0).get("unit"));
        List<String> periodItems = sectionEntry.stream().filter(e -> e.getInt("left") > 0).map(e -> e.getString("left")).collect(Collectors.toList());
        this.getModel().setValue("perioditems", String.join(",", periodItems));
        // The last entry is removed from this loaded configuration object only to leave it out of
        // the sections text; nothing here saves that object.
        sectionEntry.remove(sectionEntry.size() - 1);
        List<String> sections = sectionEntry.stream().map(e -> e.getString("sectiondesc")).collect(Collectors.toList());
        this.getModel().setValue("sections", String.join(";", sections));
        setSection();
        initPeriodItems();
    }

    /**
     * Rebuilds entryentity with one row for each period item not above the chosen period, taking
     * the section text at the same position; for example items 3, 6, 12 with sections A, B, C and
     * period 6 give rows A and B, and that row count then bounds queryReportDataSet.
     */
    private void setSection() {
        String periodItems = (String) this.getModel().getValue("perioditems");
        String sections = (String) this.getModel().getValue("sections");
        int period = Integer.parseInt((String) this.getModel().getValue("period"));

        String[] periodItemArray = periodItems.split(",");
        String[] sectionArray = sections.split(";");

        this.getModel().deleteEntryData("entryentity");
        for (int i = 0; i < periodItemArray.length; i++) {
            if (period >= Integer.parseInt(periodItemArray[i])) {
                int index = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("sectiondesc", sectionArray[i], index);
            }
        }
    }


    /**
     * Narrows picker lists: organization views to those the current user is authorized for,
     * organizations to permitted ones under the cached root, and gap analyses and scenarios to
     * permitted organizations.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String property = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        switch (property) {
            case "orgview":
                // 银行组织视图
                DataSet ds = TmcOrgDataHelper.getAuthorizedBankOrgViewDataSet(RequestContext.get().getCurrUserId());
                Set<Long> ids = new HashSet<>(16);
                while (ds.hasNext()) {
                    ids.add(ds.next().getLong("id"));
                }
                ds.close();
                // An empty authorized set still adds the filter, so no view is offered.
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                break;
            case "orgs":
                //获取组织范围，设置银行组织枚举类型
                String appId = getView().getFormShowParameter().getAppId();
                // A null permitted list leaves the organization picker unfiltered when no view is
                // chosen.
                List<Long> orgIds = OrgHelper.getPermOrgIds(null,null, OrgViewTypeEnum.IS_BANKROLL.getViewType(), appId, "mrm_sensitivity");
                List<Long> selectableOrgIds = orgIds;
                DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview");
                if (orgView != null) {
                    Long orgViewId = orgView.getLong("id");
                    String rootOrgId = this.getPageCache().get("orgs");
                    if (EmptyUtil.isNoEmpty(rootOrgId)) {
                        // With a cached root, the selectable organizations are the root plus its
                        // subordinates in the chosen view, intersected with the permitted list
                        // when there is one.
                        List<Long> allOrgIds = TmcOrgDataHelper.getAllSubordinateOrgs(orgViewId, Collections.singletonList(Long.valueOf(rootOrgId)), true, false);
                        allOrgIds.add(Long.valueOf(rootOrgId));
                        if (orgIds == null) {
                            selectableOrgIds = allOrgIds;
                        } else {
                            selectableOrgIds = orgIds.stream().filter(allOrgIds::contains).collect(Collectors.toList());
                        }
                    } else {
                        // 无有权限的根组织时不允许选择任何组织
                        selectableOrgIds = new ArrayList<>();
                    }
                }
                if (selectableOrgIds != null) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", selectableOrgIds));
                }
                break;
            // gapanalysis falls through to the same organization filter as scenariosimulation,
            // with permissions checked against the gap analysis bill type.
            case "gapanalysis":
                // don't break here
            case "scenariosimulation":
                // 银行组织权限过滤
                List<Long> orgIdList = OrgHelper.getPermOrgIds(null,null, OrgViewTypeEnum.IS_BANKROLL.getViewType(), getView().getFormShowParameter().getAppId(), "mrm_gap_analysis");
                if (orgIdList != null) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("org", "in", orgIdList));
                }
                break;
        }
    }
}
