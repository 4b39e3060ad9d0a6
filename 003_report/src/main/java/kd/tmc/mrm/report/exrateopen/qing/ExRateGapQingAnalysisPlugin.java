/*
 * Feeds a Qing analysis with the foreign-exchange gap of one gap analysis bill, split by section
 * and subject, and lets a clicked row open the matching gap detail list. getMeta declares the
 * columns. getData picks the bill from the report view whose page id the "mrm" app cache holds for
 * the current user, or from the most recently modified bill when there is no such view. It then
 * queries detail rows, scales and groups them, and adds a running cumulative gap per section.
 * getLinkageInfo names the composite "params" column as the drill-down key, and fireLinkageInfo
 * splits those values back apart to rebuild the same filters.
 */
package kd.tmc.mrm.report.exrateopen.qing;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.qing.EntryEntity;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingLinkageInfo;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.helper.OrgHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>
 * 外汇敞口分析的QingAnalysis插件
 */
public class ExRateGapQingAnalysisPlugin extends AbstractFormPlugin implements IQingDataProvider {


    /**
     * 获取元数据，按当前表单实体构造结果表字段
     */
    @Override
    public QingMeta getMeta(String pageId) {
        // The single entry entity takes its key and name from the current form's entity, and
        // createField binds every column to that same name.
        QingMeta qingMeta = new QingMeta();
        EntryEntity entity = new EntryEntity();
        entity.setKey(getModel().getDataEntityType().getName());
        entity.setName(new LocaleString(getModel().getDataEntityType().getName()));
        entity.setPkFieldName("id");

        qingMeta.addEntryEntity(entity);

        // 结果表模型字段
        qingMeta.addColumn(createField("section", ResManager.loadKDString("区间", "ExRateGapQingAnalysisPlugin_0", "tmc-mrm-report", new Object[0]), QingFieldType.String.toNumber(), false));
        qingMeta.addColumn(createField("subject", ResManager.loadKDString("风险分析科目", "ExRateGapQingAnalysisPlugin_1", "tmc-mrm-report", new Object[0]), QingFieldType.String.toNumber(), false));
        qingMeta.addColumn(createField("subjecttype", ResManager.loadKDString("科目类型（流入or流出）", "ExRateGapQingAnalysisPlugin_8", "tmc-mrm-report", new Object[0]), QingFieldType.String.toNumber(), false));
        qingMeta.addColumn(createField("positive", ResManager.loadKDString("流入", "ExRateGapQingAnalysisPlugin_2", "tmc-mrm-report", new Object[0]), QingFieldType.Number.toNumber(), false));
        qingMeta.addColumn(createField("negative", ResManager.loadKDString("流出", "ExRateGapQingAnalysisPlugin_3", "tmc-mrm-report", new Object[0]), QingFieldType.Number.toNumber(), false));
        qingMeta.addColumn(createField("gapamount", ResManager.loadKDString("净敞口", "ExRateGapQingAnalysisPlugin_4", "tmc-mrm-report", new Object[0]), QingFieldType.Number.toNumber(), false));
        // Holds the drill-down key that getData builds. getLinkageInfo refers to this column key,
        // so the two must stay the same.
        qingMeta.addColumn(createField("params", ResManager.loadKDString("联查参数", "ExRateGapQingAnalysisPlugin_5", "tmc-mrm-report", new Object[0]), QingFieldType.String.toNumber(), false));
        qingMeta.addColumn(createField("no", ResManager.loadKDString("区间序号", "ExRateGapQingAnalysisPlugin_6", "tmc-mrm-report", new Object[0]), QingFieldType.Int.toNumber(), false));
        qingMeta.addColumn(createField("accumulategapamount", ResManager.loadKDString("累计净敞口", "ExRateGapQingAnalysisPlugin_7", "tmc-mrm-report", new Object[0]), QingFieldType.Number.toNumber(), false));
        return qingMeta;
    }

    /**
     * 取结果表数据，只在第一页返回全部数据
     * @param qingPageId 对应模式的 pageId
     * @param start 分页起始
     * @param limit 分页大小
     */
    @Override
    public QingData getData(String qingPageId, int start, int limit) {

        // Used only for the organisation permission lookup, together with the bill's org view and
        // org list.
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        //分页处理
        if (start != 1) {
            // Only a call with start equal to 1 gets data, and it receives every row regardless of
            // limit. Any later page gets null, so the whole result is one page.
            return null;
        }

        //根据用户id和pageId获取敞口分析报告
        String pageId = AppCache.get("mrm").get(RequestContext.get().getCurrUserId()
                +"PageId"+ "mrm_exrate_gap_analysis", String.class);
        // The page id is stored under the current user id + "PageId" + the bill entity name.
        // fireLinkageInfo reads the same key, so both see the same report view when it is still
        // open.
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(pageId);
        // These defaults survive when no bill is found: bill id 0, unit 1, and null org and
        // currency sets, which leave those two filters off below.
        Long srcBillId = 0L;
        BigDecimal amtUnit = BigDecimal.ONE;
        List<Long> orgIds = null;
        Set<Long> currencyIdSet = null;

        // 未打开敞口分析报告时，取最近修改的一张
        if(parentView == null) {
            // Loads at most one bill, the newest by modifytime, with only the fields needed for
            // scaling and filtering.
            DynamicObject[] gapAnalysisBills = BusinessDataServiceHelper.load("mrm_exrate_gap_analysis", "id,amtunit,orgview,orgs,currency", null, "modifytime desc", 1);
            if (EmptyUtil.isNoEmpty(gapAnalysisBills)) {
                DynamicObject gapAnalysisBill = gapAnalysisBills[0];
                srcBillId = gapAnalysisBill.getLong("id");
                // amtunit is read as text and parsed. A value that is not numeric throws
                // NumberFormatException here.
                amtUnit = new BigDecimal(gapAnalysisBill.getString("amtunit"));
                DynamicObject orgView = gapAnalysisBill.getDynamicObject("orgview");
                DynamicObjectCollection orgCol = gapAnalysisBill.getDynamicObjectCollection("orgs");
                orgIds = OrgHelper.getPermOrgIds(orgView, orgCol, null, appId, "mrm_exrate_gap_analysis");
                DynamicObject currency = gapAnalysisBill.getDynamicObject("currency");
                if (currency != null) {
                    currencyIdSet = new HashSet<>();
                    currencyIdSet.add(currency.getLong("id"));
                }

            }
        } else { //来源源单
            // In this branch the same values come from the open report's model instead of from
            // storage, so unsaved edits on that form are used.
            srcBillId = (Long) parentView.getModel().getValue("id");
            amtUnit = new BigDecimal((String) parentView.getModel().getValue("amtunit"));
            DynamicObject orgView = (DynamicObject) parentView.getModel().getValue("orgview");
            DynamicObjectCollection orgCol = (DynamicObjectCollection) parentView.getModel().getValue("orgs");
            orgIds = OrgHelper.getPermOrgIds(orgView, orgCol, null, appId, "mrm_exrate_gap_analysis");
            DynamicObject currency = (DynamicObject) parentView.getModel().getValue("currency");
            if (currency != null) {
                currencyIdSet = new HashSet<>();
                currencyIdSet.add(currency.getLong("id"));
            }
        }

        //根据源单取得数据集
        QFilter qFilter = new QFilter("srcbill", "=", srcBillId);
        // The currency filter applies only when the bill names a currency. The org filter applies
        // whenever the permission helper returned a list.
        if (EmptyUtil.isNoEmpty(currencyIdSet)) {
            qFilter.and("cashflowcurrency", "in", currencyIdSet);
        }
        if (orgIds != null) {
            qFilter.and("org", "in", orgIds);
        }

        //插入本地化的流入流出
        String positiveSubjectName = ResManager.loadKDString("流入", "ExRateGapQingAnalysisPlugin_2", "tmc-mrm-report", new Object[0]);
        String negativeSubjectName = ResManager.loadKDString("流出", "ExRateGapQingAnalysisPlugin_3", "tmc-mrm-report", new Object[0]);

        // Each detail row puts its gapamount into positive when inorout is 'in' and into negative
        // otherwise, and 0.0 in the other column. For example, an 'out' row of 300 gives positive
        // 0, negative 300, gapamount 300. The next steps divide all three amounts by amtUnit
        // (250000 with unit 10000 becomes 25). They then group and sum per bill, section and
        // subject, and build params as bill id, section and subject joined with "_,_,_".
        DataSet dataSet = QueryServiceHelper.queryDataSet("ExRateGapQingAnalysisPlugin",
                "mrm_exrate_gap_detail",
                String.join(",", "srcbill", "sectionindex", "section", "subject",
                        // 'subjecttype'为本地化后的'流入'、'流出'
                        "(case when inorout = 'in' then '" + positiveSubjectName + "' else '" + negativeSubjectName + "' end) as subjecttype",
                        "(case when inorout = 'in' then gapamount else 0.0 end) as positive",
                        "(case when inorout = 'out' then gapamount else 0.0 end) as negative",
                        "gapamount as gapamount"
                ),
                qFilter.toArray(), "sectionindex");

        //构造key
        dataSet = dataSet.addField("Cast(srcbill as String)", "srcbillidstr");
        // 按金额单位换算
        dataSet = dataSet.updateField("positive", "positive/" + amtUnit)
                .updateField("negative", "negative/" + amtUnit)
                .updateField("gapamount", "gapamount/" + amtUnit);
        // 按区间、科目及科目类型分组
        dataSet = dataSet.groupBy(new String[]{
                "srcbillidstr", "sectionindex", "section", "subject", "subjecttype"
        }).sum("positive").sum("negative").sum("gapamount")
                .finish()
                .addField(String.format("concat(srcbillidstr, '%s' , section, '%s' , subject)", "_,_,_", "_,_,_"), "params");

        //计算累计敞口
        DataSet accumulateDataSet = dataSet.copy().groupBy(new String[]{"sectionindex", "section"}).sum("gapamount").finish();
        // The cumulative figures come from a copy of the grouped set, summed per section across
        // all subjects. The copy keeps the main set readable for the row loop below.
        List<Pair<Integer, BigDecimal>> sectionGapList = new ArrayList<>(13);
        Map<Integer, BigDecimal> accumulateGapAmountMap = new HashMap<>(13);

        while (accumulateDataSet.hasNext()) {
            Row row = accumulateDataSet.next();
            sectionGapList.add(Pair.of(row.getInteger("sectionindex"), row.getBigDecimal("gapamount")));
        }

        // Sections are sorted by sectionindex before the running total is built. For section gaps
        // 100, -40 and 10 in sections 1, 2 and 3, the map holds 100, 60 and 70.
        Collections.sort(sectionGapList, Comparator.comparing(item -> item.getKey()));
        BigDecimal accumulateGapAmount = BigDecimal.ZERO;

        for (Pair<Integer, BigDecimal> pair : sectionGapList) {
            accumulateGapAmount = accumulateGapAmount.add(pair.getValue());
            accumulateGapAmountMap.put(pair.getKey(), accumulateGapAmount);
        }

        QingData qingData = new QingData();
        // Maps each column key to its position in the row arrays built below. The order of values
        // in each array must match these indexes, with subjecttype last at 8.
        Map<String, Integer> dataIndex = new HashMap<>(5);
        dataIndex.put("section", 0);
        dataIndex.put("subject", 1);
        dataIndex.put("positive", 2);
        dataIndex.put("negative", 3);
        dataIndex.put("gapamount", 4);
        dataIndex.put("params", 5);
        dataIndex.put("no", 6);
        dataIndex.put("accumulategapamount", 7);

        // 'subjecttype'列的位置
        dataIndex.put("subjecttype", 8);

        qingData.setDataindex(dataIndex);

        List<Object[]> data = new LinkedList<>();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            // 累计净敞口只写在每个区间的第一行
            data.add(new Object[]{row.getString("section"),
                    row.getString("subject"),
                    row.getBigDecimal("positive"),
                    row.getBigDecimal("negative"),
                    row.getBigDecimal("gapamount"),
                    row.getString("params"),
                    row.getInteger("sectionindex"),
                    accumulateGapAmountMap.get(row.getInteger("sectionindex")) != null ? accumulateGapAmountMap.get(row.getInteger("sectionindex")) : BigDecimal.ZERO,
                    row.getString("subjecttype")
            });
            // Removing the section after its first row makes the null check above return zero for
            // that section's later rows. This is how the cumulative value appears only once per
            // section.
            accumulateGapAmountMap.remove(row.getInteger("sectionindex"));
        }

        // Every grouped row goes into this one result, since paging is cut off at the top of the
        // method.
        qingData.setRows(data);
        return qingData;
    }

    /**
     * 联查跳转信息
     */
    @Override
    public List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey) {
        // Returns one entry, for the gap detail report. The form key JSON carries the app, form,
        // system, control key and page id, and "params" is named as the column whose values
        // fireLinkageInfo parses.
        List<QingLinkageInfo> result = new ArrayList<>(10);
        // 点击'流入'、'流出'后，联查到'外汇敞口明细'
        List<String> linkReport = Collections.singletonList("mrm_exrate_gap_detail");
        for (String reportId : linkReport) {
            QingLinkageInfo info = new QingLinkageInfo();
            Map<String, String> formKey = new LinkedHashMap<>(16);
            formKey.put("AppId", TmcAppEnum.TMC.getValue());
            formKey.put("FormId", reportId);
            formKey.put("System", "IERP");
            formKey.put("CtrKey", ctrKey);
            formKey.put("PageId", pageId);
            info.setFormKey(JSONObject.toJSONString(formKey));
            // The display name shown for the drill-down comes from the detail entity's metadata.
            info.setFormDisplayName(EntityMetadataCache.getDataEntityType(reportId).getDisplayName().toString());
            info.setFormPrimaryKey("params");
            result.add(info);
        }
        return result;
    }

    /**
     * 联查跳转业务处理接口 ( 拼接查询条件，并展示下一个页面 )
     */
    @Override
    public void fireLinkageInfo(List<String> queryParams, String pageId, String formId, String appId) {
        //根据用户id和pageId获取敞口分析报告
        String parentPageId = AppCache.get("mrm").get(RequestContext.get().getCurrUserId()
                +"PageId"+ "mrm_exrate_gap_analysis", String.class);
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(parentPageId);

        // Each params value splits into bill id, section and subject at indexes 0, 1 and 2. For
        // example, "1001_,_,_S1_,_,_X" gives bill 1001. The bill id is taken from the first
        // selected value only.
        String srcBillId = queryParams.get(0).split("_,_,_")[0];
        // When the report page is no longer open in this session, the org scope and currency are
        // read from the stored bill that the clicked row belongs to, as getData reads its fallback.
        DynamicObject gapAnalysisBill = parentView != null ? parentView.getModel().getDataEntity()
                : BusinessDataServiceHelper.loadSingle(Long.parseLong(srcBillId), "mrm_exrate_gap_analysis", "orgview,orgs,currency");
        DynamicObject orgView = gapAnalysisBill.getDynamicObject("orgview");
        DynamicObjectCollection orgCol = gapAnalysisBill.getDynamicObjectCollection("orgs");
        // The permission lookup here uses this Qing view's service app id, the same source getData
        // uses.
        List<Long> orgIds = OrgHelper.getPermOrgIds(orgView, orgCol, null, this.getView().getFormShowParameter().getServiceAppId(), "mrm_exrate_gap_analysis");

        DynamicObject currency = gapAnalysisBill.getDynamicObject("currency");
        Set<Long> currencyIdSet = null;
        if (currency != null) {
            currencyIdSet = new HashSet<>();
            currencyIdSet.add(currency.getLong("id"));
        }

        // Insertion-ordered sets drop repeated sections and subjects when several selected rows
        // share them.
        LinkedHashSet<String> sections = new LinkedHashSet<>();
        LinkedHashSet<String> subjects = new LinkedHashSet<>();
        for(int i = 0; i < queryParams.size(); i++) {
            String[] paramParts = queryParams.get(i).split("_,_,_");
            sections.add(paramParts[1]);
            subjects.add(paramParts[2]);
        }

        //根据源单取得数据集
        QFilter qFilter = new QFilter("srcbill", "=", Long.parseLong(srcBillId));
        qFilter.and("section", "in", sections);
        // The subject is filtered only when all selected rows name the same one. With subjects
        // from two rows, only the section filter narrows the list.
        if (subjects.size() == 1) {
            qFilter.and("subject", "=", subjects.iterator().next());
        }
        if (EmptyUtil.isNoEmpty(currencyIdSet)) {
            qFilter.and("cashflowcurrency", "in", currencyIdSet);
        }
        if (orgIds != null) {
            qFilter.and("org", "in", orgIds);
        }


        // The list opens from the Qing page identified by pageId, in a new main tab, filtered by
        // the bill, sections, subject, currency and org conditions built above.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ListShowParameter param = ShowFormHelper.createShowListForm(formId, true, 0, false);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.setFilter(qFilter);
        param.setListFilterParameter(filterParameter);
        view.showForm(param);
    }

    /**
     * Builds one column bound to the current entity name. Every call in getMeta passes hide as
     * false, so all columns are visible.
     */
    private Field createField(String key, String name, int fieldType, boolean hide) {
        Field field = new Field();
        field.setKey(key);
        field.setEntity(getModel().getDataEntityType().getName());
        field.setName(new LocaleString(name));
        field.setFieldType(fieldType);
        field.setHide(hide);
        return field;
    }
}
