/*
 * Builds and queries interest-rate repricing gap details. analysis walks the subject tree in order
 * and loads draft data through each leaf's mapping filter. For each newly matched record it adds
 * one entry per remaining cash flow to the detail keyed by subject name and section, and these
 * details are exposed by getGapAnalysisDetails. queryResult reads details already saved for a bill
 * id and rebuilds resultData and subSubjectsMap from scratch on every call. The section
 * configuration is loaded once on first use and is shared by detail creation and getTitles.
 */
package kd.tmc.mrm.business.service.rateopen;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.business.service.ForexConvertService;
import kd.tmc.mrm.common.enums.AnalysisObjTypeEnum;
import kd.tmc.mrm.common.enums.RateBillTypeEnum;
import kd.tmc.mrm.common.enums.RateTypeEnum;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.common.helper.QFilterHelper;
import kd.tmc.mrm.common.model.section.MatchResult;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

/**
 * 利率重定价缺口分析模型
 * 分析：按科目映射条件把分析对象底稿数据（及预测业务分析对象的预测数据，按单据选择的交易对手限定）的现金流归入末级科目，按重定价日期落入期限区间，
 * 折算为报告币种（流入为正、流出为负）后生成缺口明细；查询：按单据上的过滤条件从已保存的缺口明细汇总各科目、上级科目及净缺口。
 */
public class GapAnalysisModel {

    private static final String DRAFT_DATA = "mrm_rate_draft_data";
    private static final String DETAIL = "mrm_gap_analysis_detail";
    // 交易对手类型 -> 单据上该类交易对手的选择
    private static final Map<String, String> COUNTERPARTY_KEYS = Map.of("finorg", "counterpartyfinorgs", "bizpartner", "counterpartybizpartners", "org", "counterpartyorgs");
    /**
     * Only these fields are loaded per record: bill type, currency, amount, end date and rate
     * type, plus the principal cash flows and the rate reset dates.
     */
    private static final String DRAFT_DATA_FIELDS = "billtype,currency,amount,enddate,ratetype,capcashflowentry.capdate,capcashflowentry.capamount,rateadjustentry.raconfirmdate";

    private final DynamicObject bill;
    private final DynamicObject analysisObj;
    private final DynamicObject subjectSystem;

    // 缺口明细：科目_区间序号 -> 明细单据
    private final Map<Object, DynamicObject> gapAnalysisDetails = new LinkedHashMap<>();
    // 科目名称 -> 各区间缺口金额（含上级科目与净缺口）
    private final Map<String, BigDecimal[]> resultData = new HashMap<>();
    // 科目行id -> 有数据的下级科目名称
    private final Map<Long, List<String>> subSubjectsMap = new HashMap<>();
    /**
     * Built on first use by getSectionCfgModel and reused afterwards, so detail section titles and
     * getTitles come from the same sections.
     */
    private SectionCfgModel sectionCfgModel;

    /**
     * Only keeps references. Nothing is loaded until analysis, getTitles or queryResult runs.
     */
    public GapAnalysisModel(DynamicObject bill, DynamicObject analysisObj, DynamicObject subjectSystem, String appId) {
        this.bill = bill;
        this.analysisObj = analysisObj;
        this.subjectSystem = subjectSystem;
    }

    public void analysis() {
        // The draft date is truncated to the day. Flows before it are dropped, reset dates must
        // fall strictly after it, and it is the conversion date.
        Date draftDate = DateUtils.truncateDate(analysisObj.getDynamicObject("draft").getDate("draftcreatetime"));
        DynamicObject forexQuote = BusinessDataServiceHelper.loadSingleFromCache(bill.getDynamicObject("forexquote").getPkValue(), "md_forexquote");
        ForexConvertService convertService = new ForexConvertService(forexQuote, bill.getDynamicObject("reportcurrency"));
        // 预测业务分析对象中的预测数据
        Set<Object> futureIds = new HashSet<>();
        // Each forecast analysis object is loaded to collect the ids of its draft data rows. These
        // ids widen the scope and later mark records as forecast data.
        for (DynamicObject row : bill.getDynamicObjectCollection("futureanalysisobj")) {
            DynamicObject futureObj = BusinessDataServiceHelper.loadSingle(row.getDynamicObject("fbasedataid").getPkValue(), "mrm_analysisobj");
            futureObj.getDynamicObjectCollection("draftdataentry").forEach(e -> futureIds.add(e.getDynamicObject("draftdatabillno").getPkValue()));
        }
        // The scope is the current draft's data, widened with OR to the forecast ids when there
        // are any.
        QFilter scope = new QFilter("ratedraft", "=", analysisObj.getDynamicObject("draft").getPkValue());
        if (!futureIds.isEmpty()) {
            scope.or("id", "in", futureIds);
        }
        // When the counterparty filter is not null it is ANDed with scope and mapping, so it
        // limits current and forecast records alike.
        QFilter counterparty = getCounterpartyFilter();
        // 每条数据只归入第一个匹配的末级科目
        Set<Object> matched = new HashSet<>();
        // Rows are visited in tree-entry order. The matched set ignores a record already caught by
        // an earlier leaf, so each record lands in at most one leaf.
        for (DynamicObject subjectRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            // 末级科目的映射条件（底稿数据上的过滤条件），未设置的科目不参与
            QFilter mapping = subjectRow.getBoolean("isleaf") ? QFilterHelper.getFilter(DRAFT_DATA, subjectRow.getString("mapping_tag")) : null;
            // Non-leaf rows, and leaves whose mapping yields no filter, load nothing.
            if (mapping == null) {
                continue;
            }
            for (DynamicObject data : BusinessDataServiceHelper.load(DRAFT_DATA, DRAFT_DATA_FIELDS,
                    counterparty == null ? new QFilter[]{scope, mapping} : new QFilter[]{scope, mapping, counterparty})) {
                if (matched.add(data.getPkValue())) {
                    // A record that is in both the draft and a forecast object is tagged as
                    // forecast data.
                    String dataType = futureIds.contains(data.getPkValue()) ? AnalysisObjTypeEnum.FUTURE.getValue() : AnalysisObjTypeEnum.CURRENT.getValue();
                    addCashFlows(data, dataType, subjectRow, draftDate, convertService);
                }
            }
        }
        convertService.checkTipPairs();
    }

    /**
     * 单据选择的交易对手：选了交易对手类型及该类交易对手时，只取该类型中所选交易对手的数据（基础资料按交易对手id，其他按交易对手名称）；
     * 未选择时不限（null）。
     */
    private QFilter getCounterpartyFilter() {
        String type = bill.getString("counterpartytype");
        // No counterparty type selected means no restriction.
        if (EmptyUtil.isEmpty(type)) {
            return null;
        }
        if ("other".equals(type)) {
            String text = bill.getString("counterpartyother");
            // For type other, the typed name is matched against counterpartytext. Empty text also
            // means no restriction.
            return EmptyUtil.isEmpty(text) ? null : new QFilter("counterpartytype", "=", type).and("counterpartytext", "=", text);
        }
        // Other types map through COUNTERPARTY_KEYS to the bill's selection field for that type.
        // An empty selection returns null, so picking a type without picking counterparties leaves
        // the data unrestricted.
        Set<Object> ids = getIds(bill, COUNTERPARTY_KEYS.get(type));
        return ids.isEmpty() ? null : new QFilter("counterpartytype", "=", type).and("counterpartyid", "in", ids);
    }

    /**
     * 一条底稿数据的本金现金流（无现金流时为到期日的金额，余额类无日期）。固定利率按现金流日期重定价，
     * 浮动利率按不晚于现金流日期的下一利率确定日重定价；底稿日之前的现金流已发生，不计入缺口。
     */
    private void addCashFlows(DynamicObject data, String dataType, DynamicObject subjectRow, Date draftDate, ForexConvertService convertService) {
        String billType = data.getDynamicObject("billtype").getString("number");
        // Bank and account balance records ignore their cash flow entries and yield one undated
        // flow for their amount.
        boolean isBalance = RateBillTypeEnum.BANKBALANCE.getValue().equals(billType) || RateBillTypeEnum.ACCOUNTBALANCE.getValue().equals(billType);
        List<Object[]> flows = new ArrayList<>();
        DynamicObjectCollection capFlows = data.getDynamicObjectCollection("capcashflowentry");
        for (int i = 0; i < capFlows.size() && !isBalance; i++) {
            // Each flow is held as [cash flow number from 1, date, amount].
            flows.add(new Object[]{i + 1, capFlows.get(i).getDate("capdate"), capFlows.get(i).getBigDecimal("capamount")});
        }
        // Non-balance records with no cash flow entries fall back to one flow numbered 1, dated on
        // the end date.
        if (flows.isEmpty()) {
            flows.add(new Object[]{1, isBalance ? null : data.getDate("enddate"), data.getBigDecimal("amount")});
        }
        Date nextDate = null;
        if (RateTypeEnum.FLOAT.getValue().equals(data.getString("ratetype"))) {
            // For floating rates, nextDate is the earliest non-null reset confirmation date
            // strictly after the draft date. If there is none, each flow reprices on its own date.
            nextDate = data.getDynamicObjectCollection("rateadjustentry").stream().map(r -> r.getDate("raconfirmdate"))
                    .filter(d -> d != null && d.after(draftDate)).min(Date::compareTo).orElse(null);
        }
        // A direct of out negates the gap amount. Any other value keeps it positive.
        BigDecimal sign = "out".equals(subjectRow.getString("direct")) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        for (Object[] flow : flows) {
            Date date = (Date) flow[1];
            // Flows dated before the draft date are dropped. Undated flows and flows on the draft
            // date stay.
            if (date != null && date.before(draftDate)) {
                continue;
            }
            BigDecimal amount = (BigDecimal) flow[2];
            // The original amount is converted to the report currency at the draft date. A null
            // result skips this flow.
            BigDecimal gapAmount = convertService.convert(amount, data.getDynamicObject("currency"), draftDate);
            if (gapAmount == null) {
                continue;
            }
            // Example: with a draft date of 1 Jan, a flow on 30 Jun and reset dates of 1 Mar and 1
            // Sep, nextDate is 1 Mar and the gap date is 1 Mar. A flow on 15 Feb keeps 15 Feb, and
            // an undated flow takes nextDate when there is one.
            Date gapDate = nextDate != null && (date == null || nextDate.before(date)) ? nextDate : date;
            // The section matched for the gap date selects the detail by its index and supplies
            // ruledesc.
            MatchResult matchResult = getSectionCfgModel().get(gapDate);
            DynamicObject entry = getDetail(subjectRow, matchResult.getIndex()).getDynamicObjectCollection("entryentity").addNew();
            entry.set("draftdata", data);
            entry.set("datatype", dataType);
            entry.set("entrycurrency", data.getDynamicObject("currency"));
            entry.set("capcashflowno", flow[0]);
            entry.set("date", date);
            entry.set("nextdate", nextDate);
            // amount keeps the original currency and sign. gapamount holds the converted value
            // signed by direction.
            entry.set("amount", amount);
            entry.set("ruledesc", matchResult.getDesc());
            entry.set("gapamount", gapAmount.multiply(sign));
            entry.set("gapdate", gapDate);
        }
    }

    private DynamicObject getDetail(DynamicObject subjectRow, int sectionIndex) {
        String subject = subjectRow.getDynamicObject("subject").getString("name");
        // Details are keyed by subject name and section index, so leaves sharing a subject name
        // pool into one detail. The row that first creates a detail fixes its in/out label.
        return gapAnalysisDetails.computeIfAbsent(subject + "_" + sectionIndex, k -> {
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(DETAIL);
            detail.set("id", DBServiceHelper.genGlobalLongId());
            detail.set("sectionindex", sectionIndex);
            // The section index is also the title index, so each index from the section model must
            // lie within getTitles.
            detail.set("section", getTitles()[sectionIndex]);
            detail.set("subject", subject);
            detail.set("subjecttype", "out".equals(subjectRow.getString("direct"))
                    ? ResManager.loadKDString("流出", "GapAnalysisModel_2", "tmc-mrm-business")
                    : ResManager.loadKDString("流入", "GapAnalysisModel_1", "tmc-mrm-business"));
            detail.set("currency", bill.getDynamicObject("reportcurrency"));
            return detail;
        });
    }

    private SectionCfgModel getSectionCfgModel() {
        if (sectionCfgModel == null) {
            DynamicObject sectionCfg = BusinessDataServiceHelper.loadSingleFromCache(bill.getDynamicObject("sectioncfg").getPkValue(), "mrm_section_cfg");
            // Uses the same truncated draft date as analysis, so the sections are counted from the
            // draft day.
            sectionCfgModel = new SectionCfgModel(sectionCfg, DateUtils.truncateDate(analysisObj.getDynamicObject("draft").getDate("draftcreatetime")));
        }
        return sectionCfgModel;
    }

    public Map<Object, DynamicObject> getGapAnalysisDetails() {
        return gapAnalysisDetails;
    }

    public String[] getTitles() {
        return getSectionCfgModel().getSectionTitles();
    }

    /**
     * 按单据上的业务主体、币种、基准利率、分析科目过滤已保存的缺口明细，汇总各末级科目的区间金额（选结构平衡时重算平衡科目），
     * 再汇总上级科目与净缺口。无明细时返回 false。
     */
    public boolean queryResult(DynamicObject bill, String appId) {
        // Both result maps are cleared so that repeated queries do not accumulate.
        resultData.clear();
        subSubjectsMap.clear();
        // Only details saved under this bill id are read. Each later selection is ANDed in only
        // when it is non-empty.
        QFilter filter = new QFilter("srcbillid", "=", bill.getLong("id"));
        Set<Object> referenceRateIds = getIds(bill, "referencerate");
        if (!referenceRateIds.isEmpty()) {
            filter.and("entryentity.draftdata.referencerate", "in", referenceRateIds);
        }
        Set<Object> currencyIds = getIds(bill, "currency");
        if (!currencyIds.isEmpty()) {
            filter.and("entryentity.entrycurrency", "in", currencyIds);
        }
        // A null org list means no org restriction. Otherwise only entries whose draft data org is
        // in the list are kept.
        List<Long> orgIds = OrgHelper.getPermOrgIds(bill.getDynamicObject("orgview"), bill.getDynamicObjectCollection("orgs"),
                OrgViewTypeEnum.IS_BANKROLL.getViewType(), appId, "mrm_gap_analysis");
        if (orgIds != null) {
            filter.and("entryentity.draftdata.org", "in", orgIds);
        }
        // Subjects are matched by name, because details store the subject name.
        Set<String> subjectNames = bill.getDynamicObjectCollection("subjects").stream()
                .map(row -> row.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toSet());
        if (!subjectNames.isEmpty()) {
            filter.and("subject", "in", subjectNames);
        }
        // The section count comes from the bill's comma-separated column titles. Every stored
        // sectionindex must be below it, or add runs past the array.
        int sectionCount = bill.getString("amtcolumntitles").split(",").length;
        Map<String, BigDecimal[]> leafData = new LinkedHashMap<>();
        // Each returned row is one detail entry, so the loop sums entry gap amounts per subject
        // name and section. Sections with no entries stay null.
        for (DynamicObject row : QueryServiceHelper.query(DETAIL, "subject,sectionindex,entryentity.gapamount", filter.toArray())) {
            BigDecimal[] amounts = leafData.computeIfAbsent(row.getString("subject"), k -> new BigDecimal[sectionCount]);
            add(amounts, row.getInt("sectionindex"), row.getBigDecimal("entryentity.gapamount"));
        }
        if (leafData.isEmpty()) {
            return false;
        }
        // The balance is recalculated before the net and the parents are summed, so both include
        // the recalculated values.
        if (bill.containsProperty("iscalcbalance_ext") && bill.getBoolean("iscalcbalance_ext")) {
            calcBalance(leafData, sectionCount);
        }
        resultData.putAll(leafData);
        // The net is summed from leaves only, before any parent is filled, so parent totals are
        // never counted twice.
        BigDecimal[] net = new BigDecimal[sectionCount];
        leafData.values().forEach(amounts -> addAll(net, amounts));
        Map<Long, DynamicObject> rowsById = new HashMap<>();
        DynamicObjectCollection rows = subjectSystem.getDynamicObjectCollection("subjecttreeentry");
        rows.forEach(row -> rowsById.put(row.getLong("id"), row));
        for (DynamicObject row : rows) {
            BigDecimal[] amounts = row.getBoolean("isleaf") ? leafData.get(row.getDynamicObject("subject").getString("name")) : null;
            // Climbs the pid chain from each leaf that has data and adds its amounts to every
            // ancestor, so a grandparent ends up with the sum of all leaves below it.
            for (DynamicObject parent = rowsById.get(row.getLong("pid")); amounts != null && parent != null; parent = rowsById.get(parent.getLong("pid"))) {
                addAll(resultData.computeIfAbsent(parent.getDynamicObject("subject").getString("name"), k -> new BigDecimal[sectionCount]), amounts);
            }
        }
        for (DynamicObject row : rows) {
            String name = row.getDynamicObject("subject").getString("name");
            // A row is listed under its parent only when that parent is in the tree and the row
            // has amounts, either its own or aggregated.
            if (rowsById.containsKey(row.getLong("pid")) && resultData.containsKey(name)) {
                subSubjectsMap.computeIfAbsent(row.getLong("pid"), k -> new ArrayList<>()).add(name);
            }
        }
        // The net gap is added last under its localized name.
        resultData.put(ResManager.loadKDString("净缺口", "GapAnalysisEdit_4", "tmc-mrm-formplugin"), net);
        return true;
    }

    /**
     * 结构平衡：从第二个区间起，平衡科目（映射银行存款余额的末级科目）无数据或缺口不大于0的区间，
     * 取上一区间平衡科目缺口加上一区间其他科目缺口合计。
     */
    private void calcBalance(Map<String, BigDecimal[]> leafData, int sectionCount) {
        String balanceSubject = null;
        // The balance subject is the first leaf whose mapping's first filter row includes the
        // bank-balance bill type among its base data ids. Later matches are ignored.
        for (DynamicObject row : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            FilterCondition condition = row.getBoolean("isleaf") && EmptyUtil.isNoEmpty(row.getString("mapping_tag"))
                    ? SerializationUtils.fromJsonString(row.getString("mapping_tag"), FilterCondition.class) : null;
            if (balanceSubject == null && condition != null && !condition.getFilterRow().isEmpty() && condition.getFilterRow().get(0).getBaseDataIds().stream()
                    .anyMatch(v -> RateBillTypeEnum.BANKBALANCE.getValue().equals(v.getValue()))) {
                balanceSubject = row.getDynamicObject("subject").getString("name");
            }
        }
        BigDecimal[] balance = leafData.get(balanceSubject);
        // If no balance subject is found, or it has no data, nothing changes.
        if (balance == null) {
            return;
        }
        // Section 0 is left as it is. Each filled value is written back into the array in leafData
        // and feeds the next section. Example: balance [100, null, -5] with one other subject
        // [-30, -20, 10] becomes [100, 70, 50].
        for (int i = 1; i < sectionCount; i++) {
            if (balance[i] == null || balance[i].signum() <= 0) {
                BigDecimal amount = balance[i - 1] == null ? BigDecimal.ZERO : balance[i - 1];
                for (Map.Entry<String, BigDecimal[]> e : leafData.entrySet()) {
                    // Null sections of the other subjects are skipped, so they count as zero.
                    if (!e.getKey().equals(balanceSubject) && e.getValue()[i - 1] != null) {
                        amount = amount.add(e.getValue()[i - 1]);
                    }
                }
                balance[i] = amount;
            }
        }
    }

    /**
     * Collects the fbasedataid primary keys of a multi-select field. An empty selection gives an
     * empty set.
     */
    private static Set<Object> getIds(DynamicObject bill, String key) {
        return bill.getDynamicObjectCollection(key).stream().map(row -> row.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
    }

    private static void add(BigDecimal[] amounts, int index, BigDecimal amount) {
        // A null slot simply takes the amount, so sections never added to stay null instead of
        // zero.
        amounts[index] = amounts[index] == null ? amount : amounts[index].add(amount);
    }

    private static void addAll(BigDecimal[] target, BigDecimal[] amounts) {
        for (int i = 0; i < amounts.length; i++) {
            // Null source sections are skipped. The target must be at least as long as the source.
            if (amounts[i] != null) {
                add(target, i, amounts[i]);
            }
        }
    }

    public Map<String, BigDecimal[]> getResultData() {
        return resultData;
    }

    public Map<Long, List<String>> getSubSubjectsMap() {
        return subSubjectsMap;
    }
}
