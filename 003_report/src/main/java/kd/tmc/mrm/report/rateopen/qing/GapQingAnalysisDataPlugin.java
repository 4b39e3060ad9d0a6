/*
 * Supplies Qing with a gap analysis data set. getMeta declares the columns, and getData rebuilds
 * the query from a gap analysis bill: either the one shown in the parent page whose id is cached
 * under the current user's key, or the most recently modified saved bill. getData sorts inflow and
 * outflow using the bill type mappings of the leaf subjects, and sums unit-converted gaps per
 * section and subject. It can add structure-balance rows computed by calcBalance, and it gives
 * each section a running total. Each row carries a params string of bill id, section and subject
 * joined by "_,_,_". fireLinkageInfo splits that string back apart to open the detail list with
 * the same filters.
 */
package kd.tmc.mrm.report.rateopen.qing;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.qing.EntryEntity;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingLinkageInfo;
import kd.bos.entity.qing.QingMeta;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.helper.OrgHelper;

/**
 * 缺口分析明细表 Qing数据源
 */
public class GapQingAnalysisDataPlugin extends AbstractFormPlugin implements IQingDataProvider {

    /**
     * Used only by getSubjectSystem to record a failed decompression before it is rethrown.
     */
    private static final Log logger = LogFactory.getLog(GapQingAnalysisDataPlugin.class);

    /**
     * Declares one entry entity, keyed and named by this form's entity name with pk id, plus the
     * columns getData fills. The column keys must match the keys of the dataindex map in getData,
     * because Qing reads row values by those positions.
     */
    @Override
    public QingMeta getMeta(String pageId) {
        QingMeta qingMeta = new QingMeta();
        EntryEntity entity = new EntryEntity();
        entity.setKey(this.getModel().getDataEntityType().getName());
        entity.setName(new LocaleString(this.getModel().getDataEntityType().getName()));
        entity.setPkFieldName("id");
        qingMeta.addEntryEntity(entity);

        // Every column is visible. Section, subject, subject type and params are strings, the
        // three amounts are numbers, and no is an integer that getData fills with the section
        // index.
        qingMeta.addColumn(createField("section", ResManager.loadKDString("区间", "GapQingAnalysisDataPlugin_0", "tmc-mrm-report"), QingFieldType.String.toNumber(), false));
        qingMeta.addColumn(createField("subject", ResManager.loadKDString("风险分析科目", "GapQingAnalysisDataPlugin_1", "tmc-mrm-report"), QingFieldType.String.toNumber(), false));
        qingMeta.addColumn(createField("subjecttype", ResManager.loadKDString("科目类型（流入or流出）", "GapQingAnalysisDataPlugin_8", "tmc-mrm-report"), QingFieldType.String.toNumber(), false));
        qingMeta.addColumn(createField("positive", ResManager.loadKDString("流入", "GapQingAnalysisDataPlugin_2", "tmc-mrm-report"), QingFieldType.Number.toNumber(), false));
        qingMeta.addColumn(createField("negative", ResManager.loadKDString("流出", "GapQingAnalysisDataPlugin_3", "tmc-mrm-report"), QingFieldType.Number.toNumber(), false));
        qingMeta.addColumn(createField("gapamount", ResManager.loadKDString("缺口", "GapQingAnalysisDataPlugin_4", "tmc-mrm-report"), QingFieldType.Number.toNumber(), false));
        qingMeta.addColumn(createField("params", ResManager.loadKDString("联查参数", "GapQingAnalysisDataPlugin_5", "tmc-mrm-report"), QingFieldType.String.toNumber(), false));
        qingMeta.addColumn(createField("no", ResManager.loadKDString("区间序号", "GapQingAnalysisDataPlugin_6", "tmc-mrm-report"), QingFieldType.Int.toNumber(), false));
        qingMeta.addColumn(createField("accumulategapamount", ResManager.loadKDString("累计缺口", "GapQingAnalysisDataPlugin_7", "tmc-mrm-report"), QingFieldType.Number.toNumber(), false));
        return qingMeta;
    }

    /**
     * Only the first page gets data; any other start returns null and limit is never read, so the
     * whole result comes back in one call.
     */
    @Override
    public QingData getData(String qingPageId, int start, int limit) {
        // The service app id is handed to OrgHelper below to resolve the permitted orgs.
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        if(start != 1){
            return null;
        }
        // 获取页面id
        String pageId = AppCache.get("mrm").get(RequestContext.get().getCurrUserId() +"PageIdmrm_gap_analysis", String.class);
        // The page id comes from the app cache under the current user id plus a fixed suffix. If
        // no view with that id is still in the session, the bill is loaded from the store instead.
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(pageId);
        DynamicObject gapAnalysisBill = null;
        if (parentView == null) {
            // Only the id of the newest bill by modifytime is read first, then that bill is loaded
            // in full. With no saved bills the method returns null below.
            DynamicObject[] gapAnalysisBills = BusinessDataServiceHelper.load("mrm_gap_analysis", "id", null, "modifytime desc", 1);
            if (EmptyUtil.isNoEmpty(gapAnalysisBills)) {
                gapAnalysisBill = BusinessDataServiceHelper.loadSingle(gapAnalysisBills[0].get("id"), "mrm_gap_analysis");
            }
        } else {
            // Uses the parent form's current data entity rather than reloading the bill from the
            // store.
            gapAnalysisBill = parentView.getModel().getDataEntity();
        }
        // Without a bill there is nothing to query, so Qing gets no data.
        if (gapAnalysisBill == null) {
            return null;
        }
        //源头单据id
        Long srcBillId = gapAnalysisBill.getLong("id");
        //单位
        BigDecimal amtUnit = new BigDecimal(gapAnalysisBill.getString("amtunit"));
        //查询参数 业务主体
        DynamicObject orgView = gapAnalysisBill.getDynamicObject("orgview");
        DynamicObjectCollection orgCol = gapAnalysisBill.getDynamicObjectCollection("orgs");
        // A null org list adds no org condition to the filter below.
        List<Long> orgIds = OrgHelper.getPermOrgIds(orgView, orgCol, OrgViewTypeEnum.IS_BANKROLL.getViewType(), appId, "mrm_gap_analysis");
        //查询参数 基准报价
        MulBasedataDynamicObjectCollection referenceRateCol = (MulBasedataDynamicObjectCollection) gapAnalysisBill.getDynamicObjectCollection("referencerate");
        // Each multi-base-data row wraps the chosen record in fbasedataid, and only its id is
        // kept. An empty selection adds no condition.
        Set<Long> referenceRateIdSet = referenceRateCol.stream().map(item -> item.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        //查询参数 币种
        MulBasedataDynamicObjectCollection currencyCol = (MulBasedataDynamicObjectCollection) gapAnalysisBill.getDynamicObjectCollection("currency");
        Set<Long> currencyIdSet = currencyCol.stream().map(item -> item.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        MulBasedataDynamicObjectCollection subjectCol = (MulBasedataDynamicObjectCollection) gapAnalysisBill.getDynamicObjectCollection("subjects");
        // The subject system may be stored as a compressed snapshot in this tag. getSubjectSystem
        // falls back to subjectSystemId when the snapshot is empty.
        String subjectSystemJson_tag = gapAnalysisBill.getString("subjectsystemjson_tag");
        Object subjectSystemId = gapAnalysisBill.getDynamicObject("subjectsystem").getPkValue();
        // Balancing stays off unless the bill has the iscalcbalance_ext property and it is true.
        boolean isCalcBalance = gapAnalysisBill.containsProperty("iscalcbalance_ext") ? gapAnalysisBill.getBoolean("iscalcbalance_ext") : false;
        //查询参数 分析科目
        Set<String> subjectNameSet = subjectCol.stream().map(item -> item.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toSet());

        // The source bill id is always part of the filter; each non-empty selection then narrows
        // it. Subjects are matched by name against the detail's subject field.
        QFilter qFilter = new QFilter("srcbillid", "=", srcBillId);
        if (EmptyUtil.isNoEmpty(referenceRateIdSet)) {
            qFilter.and("entryentity.draftdata.referencerate", "in", referenceRateIdSet);
        }
        if (EmptyUtil.isNoEmpty(currencyIdSet)) {
            qFilter.and("entryentity.entrycurrency", "in", currencyIdSet);
        }
        if (orgIds != null) {
            qFilter.and("entryentity.draftdata.org", "in", orgIds);
        }
        if (EmptyUtil.isNoEmpty(subjectNameSet)) {
            qFilter.and("subject", "in", subjectNameSet);
        }
        // These same resource strings serve as the column titles in getMeta and as the subjecttype
        // values built below, so the labels and the classification use identical text.
        String positiveSubjectName = ResManager.loadKDString("流入", "GapQingAnalysisDataPlugin_2", "tmc-mrm-report");
        String negativeSubjectName = ResManager.loadKDString("流出", "GapQingAnalysisDataPlugin_3", "tmc-mrm-report");

        DynamicObject subjectSystem = getSubjectSystem(subjectSystemJson_tag, subjectSystemId);
        // Bill type numbers are wrapped in single quotes because they are spliced straight into
        // the select expressions below. A number mapped under both directions lands in both lists.
        ArrayList<String> in = new ArrayList<>(4);
        ArrayList<String> out = new ArrayList<>(4);
        // Only leaf subjects with a mapping contribute. Each leaf's mapping filter is rebuilt against
        // mrm_rate_draft_data, and only the base data values of its first filter row are read as
        // bill type numbers, grouped by the leaf's direct value. Any other direct value is
        // ignored.
        for (DynamicObject subjectTreeEntryRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            if (!subjectTreeEntryRow.getBoolean("isleaf") || EmptyUtil.isEmpty(subjectTreeEntryRow.getString("mapping_tag"))) {
                continue;
            }
            FilterCondition condition = SerializationUtils.fromJsonString(subjectTreeEntryRow.getString("mapping_tag"), FilterCondition.class);
            MainEntityType dataType = EntityMetadataCache.getDataEntityType("mrm_rate_draft_data");
            FilterBuilder fb = new FilterBuilder(dataType, condition,true);
            fb.buildFilter(true);
            List<SimpleFilterRow> filterRows = condition.getFilterRow();
            // Each mapped leaf is expected to hold at least one filter row, since get(0) is read
            // without a check.
            SimpleFilterRow filterRow = filterRows.get(0);
            List<FilterValue> baseDataIds = filterRow.getBaseDataIds();
            for (FilterValue baseDataId : baseDataIds) {
                String inOut = subjectTreeEntryRow.getString("direct");
                // Each value is cast to String. Example: a leaf with direct in and values A and B
                // adds 'A' and 'B' to the in list.
                String billTypeNumber = (String)baseDataId.getValue();
                if ("in".equals(inOut)){
                    in.add("'" + billTypeNumber + "'");
                } else if ("out".equals(inOut)){
                    out.add("'" + billTypeNumber + "'");
                }
            }
        }
        // The three select expressions are chosen by which direction lists are non-empty.
        String subjectTypeCondition;
        String positiveCondition;
        String negativeCondition;
        // 在科目分析时同时存在流入和流出
        if (!in.isEmpty() && !out.isEmpty()) {
            // With both directions, a row whose bill type is in neither list gets an empty
            // subjecttype and 0 in both the positive and negative columns, yet keeps its full
            // gapamount. Example: in holds 'A' and out holds 'B'; a row of type B gets the outflow
            // label, positive 0 and negative equal to its gap.
            subjectTypeCondition = String.format("(case when entryentity.draftdata.billtype in (%s) then '%s' when entryentity.draftdata.billtype in (%s) then '%s' else '' end) as subjecttype",
                    String.join(",", in),
                    positiveSubjectName,
                    String.join(",", out),
                    negativeSubjectName
            );
            positiveCondition = String.format("(case when entryentity.draftdata.billtype in (%s) then entryentity.gapamount else 0.0 end) as positive",
                    String.join(",", in)
            );
            negativeCondition = String.format("(case when entryentity.draftdata.billtype in (%s) then entryentity.gapamount else 0.0 end) as negative",
                    String.join(",", out)
            );
            // 在科目分析时流入方向不可用
        } else if (in.isEmpty() && !out.isEmpty()) {
            // With only outflow types, every row is labelled outflow and its whole gap goes to
            // negative, whatever its bill type.
            subjectTypeCondition = "'" + negativeSubjectName + "' as subjecttype";
            positiveCondition = "0.0 as positive";
            negativeCondition = "entryentity.gapamount as negative";
        // 在科目分析时流出方向不可用
        } else if (!in.isEmpty() && out.isEmpty()){
            // With only inflow types, every row is labelled inflow and its whole gap goes to
            // positive.
            subjectTypeCondition = "'" + positiveSubjectName + "' as subjecttype";
            positiveCondition = "entryentity.gapamount as positive";
            negativeCondition = "0.0 as negative";
        } else {
            // No mapped leaf means no direction, so Qing gets no data.
            return null;
        }

        // Reads one row per detail entry, ordered by sectionindex. The chain below turns srcbillid
        // into a string and divides the three amounts by amtunit, so 25000 with a unit of 10000
        // becomes 2.5. It then groups by bill, section, subject and subject type, and builds
        // params as bill id, section and subject joined by "_,_,_", the form fireLinkageInfo
        // splits.
        DataSet dataSet = QueryServiceHelper.queryDataSet("GapQingAnalysisDataPlugin", "mrm_gap_analysis_detail",
                String.join(",", "srcbillid","sectionindex", "section", "subject",
                        subjectTypeCondition,
                        positiveCondition,
                        negativeCondition,
                        "entryentity.gapamount as gapamount"),
                qFilter.toArray(), "sectionindex");
        //字段 源头单据id str
        dataSet = dataSet.addField("Cast(srcbillid as String)", "srcbillidstr");
        //单位换算
        dataSet = dataSet.updateField("positive", "positive/" + amtUnit)
                .updateField("negative", "negative/" + amtUnit)
                .updateField("gapamount", "gapamount/" + amtUnit);
        //分组求和
        dataSet = dataSet
                .groupBy(new String[]{"srcbillidstr", "sectionindex", "section", "subject","subjecttype"})
                .sum("positive")
                .sum("negative")
                .sum("gapamount")
                .finish()
                .addField(String.format("concat(srcbillidstr, '%s' , section, '%s' , subject)", "_,_,_", "_,_,_"), "params");

        // balanceMap maps a section index to its balanced gap, holding only the sections
        // calcBalance recomputes. balanceData holds one extra output row per entry. Both stay
        // empty when balancing is off or not applicable.
        LinkedHashMap<Integer, BigDecimal> balanceMap = new LinkedHashMap<>(6);
        List<Map<String, Object>> balanceData = new ArrayList<>(8);

        // 执行结构平衡 得出每个区间结构平衡后的缺口明细
        if (isCalcBalance) {
            // The balance subject is the leaf whose mapping lists the bank balance bill type. If
            // no leaf has it, no balancing is done.
            DynamicObject subjectTreeEntryRow = getBalanceSubject(subjectSystemJson_tag, subjectSystemId);
            if (subjectTreeEntryRow != null) {
                String balanceSubjectName = subjectTreeEntryRow.getDynamicObject("subject").getString("name");
                boolean existsBalanceSubjectData = QueryServiceHelper.exists("mrm_gap_analysis_detail", qFilter.and("subject", "=", balanceSubjectName).toArray());
                // Balancing needs detail rows for the balance subject, a non-empty name, and that
                // subject being selected or no subjects being selected at all.
                if (existsBalanceSubjectData && EmptyUtil.isNoEmpty(balanceSubjectName) && (subjectNameSet.isEmpty() || subjectNameSet.contains(balanceSubjectName))) {
                    String inOrOut = subjectTreeEntryRow.getString("direct");
                    // Only direction out gets the outflow label; any other direction is labelled
                    // inflow.
                    String subjectType = "out".equals(inOrOut) ? negativeSubjectName : positiveSubjectName;
                    // The section count comes from the section titles saved with the result and
                    // bounds the sections calcBalance walks.
                    Integer sectionCount = gapAnalysisBill.getString("amtcolumntitles").split(",").length;
                    // calcBalance reads dataSet only through copy(), so the original is still
                    // iterated for the output rows below.
                    calcBalance(gapAnalysisBill, srcBillId, subjectTreeEntryRow, subjectType, dataSet, balanceMap, balanceData, sectionCount);
                }
            }
        }


        // 累计的前n项 = 区间序号[0~n]的和
        DataSet dataSetCopy = dataSet.copy().groupBy(new String[]{"sectionindex", "section"}).sum("gapamount").finish();
        // maxSectionIndex sizes the running-total array. It starts at 0, so the array has at least
        // one slot even with no rows.
        int maxSectionIndex = 0;
        // 获取所有区间的各自的缺口明细合计后样式类似 {{sectionIndex,gapAmount},...}
        Map<Integer, BigDecimal> sectionIndex2gapAmountMap = new HashMap<>(13);
        // One summed row per section; the gap here is already unit-converted.
        while (dataSetCopy.hasNext()) {
            Row row = dataSetCopy.next();
            Integer sectionIndex = row.getInteger("sectionindex");
            maxSectionIndex = Math.max(maxSectionIndex,sectionIndex);
            BigDecimal gapAmount = row.getBigDecimal("gapamount");
            sectionIndex2gapAmountMap.put(sectionIndex, gapAmount);
        }
        // Balanced gaps are added to the section totals. Example: section 2 with a detail total of
        // 5 and a balanced gap of 3 ends at 8, while a section only in balanceMap takes the
        // balanced gap alone.
        for (Map.Entry<Integer, BigDecimal> e : balanceMap.entrySet()) {
            Integer sectionIndex = e.getKey();
            maxSectionIndex = Math.max(maxSectionIndex,sectionIndex);
            BigDecimal gapAmount = e.getValue() != null ? e.getValue() : BigDecimal.ZERO;
            //若为同区间则累加
            BigDecimal oldGapAmount = sectionIndex2gapAmountMap.get(sectionIndex);
            if (EmptyUtil.isNoEmpty(oldGapAmount)) {
                gapAmount = gapAmount.add(oldGapAmount);
            }
            sectionIndex2gapAmountMap.put(sectionIndex, gapAmount);
        }
        // 根据区间序号求和 --得出每个缺口合计的累计值
        BigDecimal[] sumGapAmounts = new BigDecimal[maxSectionIndex + 1];
        // sumGapAmounts[i] is the sum of the section totals for indexes 0 to i, with missing
        // sections counting as zero. Example: totals {0:10, 1:-4, 2:6} give 10, 6, 12.
        for (int i = 0; i <= maxSectionIndex; i++) {
            BigDecimal sum = BigDecimal.ZERO;
            for (int j = 0; j <= i; j++) {
                BigDecimal gapAmount = sectionIndex2gapAmountMap.get(j);
                if (EmptyUtil.isNoEmpty(gapAmount)) {
                    sum = sum.add(gapAmount);
                }
            }
            sumGapAmounts[i] = sum;
        }
        QingData qingData = new QingData();
        // These positions must match the Object[] order built below. subjecttype sits last at 8,
        // although getMeta declares it third.
        Map<String, Integer> dataIndex = new HashMap<>(5);
        dataIndex.put("section", 0);
        dataIndex.put("subject", 1);
        dataIndex.put("positive", 2);
        dataIndex.put("negative", 3);
        dataIndex.put("gapamount", 4);
        dataIndex.put("params", 5);
        dataIndex.put("no", 6);
        dataIndex.put("accumulategapamount", 7);
        dataIndex.put("subjecttype", 8);
        qingData.setDataindex(dataIndex);

        List<Object[]> data = new LinkedList<>();
        // Each row carries its section's running total, read from sumGapAmounts by its
        // sectionindex.
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            data.add(new Object[]{
                    row.getString("section"),
                    row.getString("subject"),
                    row.getBigDecimal("positive"),
                    row.getBigDecimal("negative"),
                    row.getBigDecimal("gapamount"),
                    row.getString("params"),
                    row.getInteger("sectionindex"),
                    sumGapAmounts[row.getInteger("sectionindex")] != null ? sumGapAmounts[row.getInteger("sectionindex")] : BigDecimal.ZERO,
                    row.getString("subjecttype")
            });
            // Zeroing the slot means only the first row of a section shows the running total and
            // later rows show 0, so summing accumulategapamount within a section gives the total
            // once.
            sumGapAmounts[row.getInteger("sectionindex")] = BigDecimal.ZERO;
        }
        // Balance rows come after all detail rows. They get the running total only if no detail
        // row of the same section used it first.
        for (Map<String, Object> row : balanceData) {
            data.add(new Object[]{
                    row.get("section"),
                    row.get("subject"),
                    row.get("positive"),
                    row.get("negative"),
                    row.get("gapamount"),
                    row.get("params"),
                    row.get("sectionindex"),
                    sumGapAmounts[(Integer) row.get("sectionindex")] != null ? sumGapAmounts[(Integer) row.get("sectionindex")] : BigDecimal.ZERO,
                    row.get("subjecttype")
            });
            sumGapAmounts[(Integer) row.get("sectionindex")] = BigDecimal.ZERO;
        }
        qingData.setRows(data);
        return qingData;
    }

    /**
     * Fills balanceMap and balanceData for sections 1 to sectionCount-1 where the balance
     * subject's own gap is missing or not positive. Such a section's balanced gap is the previous
     * section's balance gap plus the previous section's gap from all other subjects. Section 0 is
     * never recomputed and only serves as the base.
     */
    private void calcBalance(DynamicObject gapAnalysisBill, Long srcBillId,
                             DynamicObject subjectTreeEntryRow,
                             String subjectType, DataSet dataSet,
                             LinkedHashMap<Integer, BigDecimal> balanceMap,
                             List<Map<String, Object>> balanceData,
                             Integer sectionCount) {
        String balanceSubjectName = subjectTreeEntryRow.getDynamicObject("subject").getString("name");
        // 过滤出其他科目数据--其他科目指除平衡科目外的科目
        // A quote in the subject name is doubled, so the name stays one string literal.
        String filterStr = String.format("subject != '%s'", balanceSubjectName.replace("'", "''"));
        // 分组汇总每个区间各个科目数据
        DataSet otherSubjectDataSet = dataSet.copy().filter(filterStr).groupBy(new String[]{"sectionindex", "section"}).sum("gapamount").finish();
        // Matches only the balance subject. Together with the filter above, it splits each
        // section's gap into the balance subject and everything else.
        String balanceFilterStr = String.format("subject == '%s'", balanceSubjectName.replace("'", "''"));
        // 分组汇总各个区间平衡科目数据
        DataSet balanceSectionDataSet = dataSet.copy().filter(balanceFilterStr).groupBy(new String[]{"sectionindex", "section"}).sum("gapamount").finish();

        // 其他科目缺口金额累计
        LinkedHashMap<Integer, BigDecimal> otherSubjectGapSumMap = new LinkedHashMap<>(8);
        // 平衡科目区间缺口金额
        LinkedHashMap<Integer, BigDecimal> balanceSectionGapMap = new LinkedHashMap<>(8);
        // Keys are section indexes. A section without rows stays absent and is read as zero below.
        while (otherSubjectDataSet.hasNext()) {
            Row row = otherSubjectDataSet.next();
            otherSubjectGapSumMap.put(row.getInteger("sectionindex"), row.getBigDecimal("gapamount"));
        }

        while (balanceSectionDataSet.hasNext()) {
            Row row = balanceSectionDataSet.next();
            balanceSectionGapMap.put(row.getInteger("sectionindex"), row.getBigDecimal("gapamount"));
        }

        // 获取区间列别名
        // 这里直接获取区间标题的拼装字符串获取
        String[] titles = gapAnalysisBill.getString("amtcolumntitles").split(",");
        // 最大的区间序号 需要计算的最大区间序号
        Integer maxIndex = sectionCount - 1;
        // 计算每个区间平衡后的缺口
        for (Integer i = 1; i <= maxIndex; i++) {
            // Example: other gaps {0:5, 1:-2} and balance gaps {0:10, 1:-1, 2:-3}. Section 1 is
            // not positive, so it becomes 10+5=15. Section 2 then becomes 15+(-2)=13, because
            // section 1's new value was written back.
            BigDecimal balanceAmt;
            // 当前区间平衡科目无数据或缺口金额不大于0
            if (balanceSectionGapMap.get(i) == null || balanceSectionGapMap.get(i).compareTo(BigDecimal.ZERO) <= 0) {
                // 上一区间缺口
                BigDecimal otherSubjectLastSectionSumGap = otherSubjectGapSumMap.get(i - 1) != null ? otherSubjectGapSumMap.get(i - 1) : BigDecimal.ZERO;
                BigDecimal lastBalanceGap = balanceSectionGapMap.get(i - 1) != null ? balanceSectionGapMap.get(i - 1) : BigDecimal.ZERO;
                balanceAmt = lastBalanceGap.add(otherSubjectLastSectionSumGap);
                // Writing the result back lets a recomputed section feed the next one.
                balanceSectionGapMap.put(i, balanceAmt);
                // Insertion order follows ascending sections, which sets the order of the balance
                // rows built below.
                balanceMap.put(i, balanceAmt);
            }
        }
        String inOrOut = subjectTreeEntryRow.getString("direct");
        String srcBillIdStr = String.valueOf(srcBillId);
        // Builds one output row per recomputed section, shaped like the grouped detail rows so
        // getData can append them.
        for (Map.Entry<Integer, BigDecimal> e : balanceMap.entrySet()) {
            Integer sectionIndex = e.getKey();
            BigDecimal gapAmount = e.getValue();
            Map<String, Object> row = new HashMap<>();
            balanceData.add(row);
            row.put("srcbillidstr", srcBillIdStr);
            row.put("sectionindex", sectionIndex);
            // titles is indexed by sectionindex; sectionCount is the number of titles.
            String section = titles[sectionIndex];
            row.put("section", section);
            row.put("subject", balanceSubjectName);
            row.put("subjecttype", subjectType);
            row.put("gapamount", gapAmount);
            // Only direction in fills positive and only direction out fills negative; the other
            // column gets zero.
            row.put("positive", "in".equals(inOrOut) ? gapAmount : BigDecimal.ZERO);
            row.put("negative", "out".equals(inOrOut) ? gapAmount : BigDecimal.ZERO);
            // Uses the same params format as the detail rows, so linkage from a balance row splits
            // the same way.
            String params = srcBillIdStr + "_,_,_"  + section + "_,_,_" + balanceSubjectName;
            row.put("params", params);
        }

    }

    /**
     * Offers one linkage target, the detail entity. Its form key JSON carries the app, form,
     * system, control key and page id, and params is named as the key column, matching the strings
     * fireLinkageInfo splits.
     */
    @Override
    public List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey) {
        List<QingLinkageInfo> result = new ArrayList<>(10);
        List<String> linkReport = Collections.singletonList(
                "mrm_gap_analysis_detail"
        );
        for (String reportId : linkReport) {
            QingLinkageInfo info = new QingLinkageInfo();
            Map<String, String> formKey = new LinkedHashMap<>(16);
            formKey.put("AppId", TmcAppEnum.TMC.getValue());
            formKey.put("FormId", reportId);
            formKey.put("System", "IERP");
            formKey.put("CtrKey", ctrKey);
            formKey.put("PageId", pageId);
            info.setFormKey(JSONObject.toJSONString(formKey));
            info.setFormDisplayName(EntityMetadataCache.getDataEntityType(reportId).getDisplayName().toString());
            info.setFormPrimaryKey("params");
            result.add(info);
        }
        return result;
    }

    /**
     * Opens the detail list filtered to the clicked rows. The bill id comes from the first param,
     * sections and subjects from all params, and the bill's own selections are applied again as in
     * getData.
     */
    @Override
    public void fireLinkageInfo(List<String> queryParams, String pageId, String formId, String appId) {
        // 获取页面id
        String parentPageId = AppCache.get("mrm").get(RequestContext.get().getCurrUserId() +"PageIdmrm_gap_analysis", String.class);
        // The parent page is found through the same per-user cache key getData uses; the view may
        // be null if that page is gone.
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(parentPageId);
        //联查参数解析 以 _,_,_ 作为分隔符
        // srcbillid
        String srcBillId = queryParams.get(0).split("_,_,_")[0];
        // When the parent page is no longer in the session, the clicked bill is read from the store,
        // as getData reads its fallback bill.
        DynamicObject gapAnalysisBill = parentView != null ? parentView.getModel().getDataEntity()
                : BusinessDataServiceHelper.loadSingle(Long.parseLong(srcBillId), "mrm_gap_analysis");
        // The bill must be found by one of the two paths, otherwise reading orgview here fails.
        DynamicObject orgView = gapAnalysisBill.getDynamicObject("orgview");
        DynamicObjectCollection orgCol = gapAnalysisBill.getDynamicObjectCollection("orgs");
        // The org function comes from the orgs control's property while the parent page is open;
        // without it, from the fixed bankroll view type used in getData.
        List<Long> orgIds = OrgHelper.getPermOrgIds(orgView, orgCol, parentView != null ? ((MulBasedataProp)((MulBasedataEdit)parentView.getControl("orgs")).getProperty()).getOrgFunc()
                : OrgViewTypeEnum.IS_BANKROLL.getViewType(), getView().getFormShowParameter().getServiceAppId(), "mrm_gap_analysis");
        //查询参数 基准报价
        MulBasedataDynamicObjectCollection referenceRateCol = (MulBasedataDynamicObjectCollection) gapAnalysisBill.getDynamicObjectCollection("referencerate");
        // Keeps only the ids of the selected reference rates; an empty set adds no condition.
        Set<Long> referenceRateIdSet = referenceRateCol.stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        //查询参数 币种
        MulBasedataDynamicObjectCollection currencyCol = (MulBasedataDynamicObjectCollection) gapAnalysisBill.getDynamicObjectCollection("currency");
        Set<Long> currencyIdSet = currencyCol.stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());

        // Stays null when no subjects were selected, so no subject-list condition is added.
        Set<String> subjectNameSet = null;
        //查询参数 科目
        MulBasedataDynamicObjectCollection subjectCol = (MulBasedataDynamicObjectCollection) gapAnalysisBill.getDynamicObjectCollection("subjects");
        if (EmptyUtil.isNoEmpty(subjectCol)) {
            subjectNameSet = subjectCol.stream().map(item -> item.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toSet());
        }
        LinkedHashSet<String> sections = new LinkedHashSet<>();
        LinkedHashSet<String> subjects = new LinkedHashSet<>();
        // 获取全部区间名集合和全部科目名
        for (int i = 0; i < queryParams.size(); i++) {
            // Each param must split into at least three parts: bill id, section and subject.
            // LinkedHashSet drops duplicates and keeps the click order.
            String[] paramParts = queryParams.get(i).split("_,_,_");
            sections.add(paramParts[1]);
            subjects.add(paramParts[2]);
        }

        // Every clicked section is included. The subject is filtered only when exactly one
        // distinct subject was clicked; with two or more, only the sections narrow the list.
        QFilter qFilter = new QFilter("srcbillid", "=",  Long.parseLong(srcBillId));
        qFilter.and("section", "in", sections);
        //如果分析科目为一个时过滤科目
        if(subjects.size() == 1) {
            qFilter.and("subject", "=",  subjects.iterator().next());
        }
        if (EmptyUtil.isNoEmpty(referenceRateIdSet)) {
            qFilter.and("entryentity.draftdata.referencerate", "in", referenceRateIdSet);
        }
        if (EmptyUtil.isNoEmpty(currencyIdSet)) {
            qFilter.and("entryentity.entrycurrency", "in", currencyIdSet);
        }
        // As in getData, a null org list leaves the org unrestricted.
        if (orgIds != null) {
            qFilter.and("entryentity.draftdata.org", "in", orgIds);
        }
        if (EmptyUtil.isNoEmpty(subjectNameSet)) {
            qFilter.and("subject", "in", subjectNameSet);
        }

        // The list opens from the Qing page's own view, found by pageId in the current session.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ListShowParameter param = ShowFormHelper.createShowListForm(formId, true, 0, false);
        //显示风格为当前页面新标签页显示
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.setFilter(qFilter);

        param.setListFilterParameter(filterParameter);
        view.showForm(param);
    }

    /**
     * Each field belongs to the single entry entity declared in getMeta, named after this form's
     * entity.
     */
    private Field createField(String key, String name, int fieldType, boolean hide) {
        Field field = new Field();
        field.setKey(key);
        field.setEntity(this.getModel().getDataEntityType().getName());
        field.setName(new LocaleString(name));
        field.setFieldType(fieldType);
        field.setHide(hide);
        return field;
    }

    /**
     * 获取结构平衡对应的科目
     */
    private DynamicObject getBalanceSubject(String subjectSystemJson_tag, Object subjectSystemId){

        // Returns the first mapped leaf subject whose mapping's first filter row contains the bill type
        // bei_bankbalance, or null when no leaf has it.
        DynamicObject subjectSystem = getSubjectSystem(subjectSystemJson_tag, subjectSystemId);
        for (DynamicObject subjectTreeEntryRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            if (!subjectTreeEntryRow.getBoolean("isleaf") || EmptyUtil.isEmpty(subjectTreeEntryRow.getString("mapping_tag"))) {
                continue;
            }
            // Parses the mapping the same way getData does. Leaves are checked in tree order and
            // the first match wins, so with several such leaves only the earliest one is balanced.
            FilterCondition condition = SerializationUtils.fromJsonString(subjectTreeEntryRow.getString("mapping_tag"), FilterCondition.class);
            MainEntityType dataType = EntityMetadataCache.getDataEntityType("mrm_rate_draft_data");
            FilterBuilder fb = new FilterBuilder(dataType, condition,true);
            fb.buildFilter(true);
            List<SimpleFilterRow> filterRows = condition.getFilterRow();
            SimpleFilterRow filterRow = filterRows.get(0);
            List<FilterValue> baseDataIds = filterRow.getBaseDataIds();
            for (FilterValue baseDataId : baseDataIds) {
                if ("bei_bankbalance".equals(baseDataId.getValue())){
                    return subjectTreeEntryRow;
                }
            }
        }
        return null;
    }

    /**
     * 获取科目表数据
     */
    private DynamicObject getSubjectSystem(String subjectSystemJson_tag, Object subjectSystemId) {
        String subjectSystemInfoJson;
        try {
            // The tag is treated as gzip-compressed UTF-8 text. A failure is logged and rethrown
            // as a business exception carrying the message.
            subjectSystemInfoJson = GzipUtils.uncompress(subjectSystemJson_tag, "UTF-8");
        } catch (IOException e) {
            logger.error("GzipUtils.uncompress IOException");
            logger.error(e);
            throw new KDBizException(e.getMessage() + "");
        }
        // An empty decompressed string falls back to the cached subject system record by id.
        // Otherwise the text is a Base64-serialized DynamicObject of the subject system.
        return EmptyUtil.isEmpty(subjectSystemInfoJson)
                ? BusinessDataServiceHelper.loadSingleFromCache(subjectSystemId, "mrm_subject_system")
                : (DynamicObject) kd.bos.login.actions.SerializationUtils.deSerializeFromBase64(subjectSystemInfoJson);
    }
}
