/*
 * Builds exchange-rate gap results for an analysis object. analysis loads the object's draft, lays
 * out sections from the draft's creation date, and loads the matching foreign-currency draft data
 * for each leaf subject that has a mapping. Each principal and interest cash flow is added into a
 * detail keyed by org, currency, subject and section, and each detail's gap is then converted to
 * the report currency. fillResultData sums the details up the subject tree into resultData and
 * subSubjectsMap; queryResult does the same from saved details instead. titles and tipPairs stay
 * null until analysis runs, and each call rebuilds the maps that the getters return.
 */
package kd.tmc.mrm.business.service.exrateopen;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.business.service.ForexConvertService;
import kd.tmc.mrm.common.helper.QFilterHelper;
import kd.tmc.mrm.common.model.section.Section;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

/**
 * 汇率敞口分析模型
 * 分析对象底稿中各叶子科目映射到的汇率底稿数据，其本金、利息现金流按日期归入区间（以底稿日期为起点），
 * 按组织、现金流币种、科目、区间汇总为敞口明细：流入为正、流出为负，并按外汇报价折算为报告币种。
 */
public class ExRateGapAnalysisModel {

    private static final String DRAFT_DATA = "mrm_exrate_draft_data";

    private final DynamicObject forexQuote;

    private final DynamicObject analysisObj;

    private final DynamicObject subjectSystem;

    private final DynamicObject sectionCfg;

    private final DynamicObject reportCurrency;

    /**
     * Null until analysis runs; afterwards it holds the currency pairs the forex quote could not
     * convert.
     */
    private Set<String> tipPairs;

    /**
     * Section titles from the last analysis; queryResult does not set them.
     */
    private String[] titles;

    // 科目名称 -> 各区间金额（含父科目与净敞口行），null 为空单元格
    private final Map<String, BigDecimal[]> resultData = new HashMap<>();

    // 科目树分录行 id -> 直接下级科目名称
    private final Map<Long, List<String>> subSubjectsMap = new HashMap<>();

    // 组织_币种_科目_区间 -> 敞口明细
    private final Map<Object, DynamicObject> gapAnalysisDetails = new LinkedHashMap<>();

    /**
     * Only the primary keys of forexQuote, analysisObj and sectionCfg are used, and each record is
     * reloaded from its key; subjectSystem must already carry its subjecttreeentry rows.
     */
    public ExRateGapAnalysisModel(DynamicObject forexQuote, DynamicObject analysisObj, DynamicObject subjectSystem,
                                  DynamicObject sectionCfg, DynamicObject reportCurrency) {
        this.forexQuote = forexQuote;
        this.analysisObj = analysisObj;
        this.subjectSystem = subjectSystem;
        this.sectionCfg = sectionCfg;
        this.reportCurrency = reportCurrency;
    }

    public void analysis(String appId) {
        analysis(appId, null);
    }

    /**
     * 只分析一个现金流币种；currencyId 为 null 时分析全部外币。本位币（报告币种）现金流没有汇率敞口，不参与分析。
     */
    public void analysis(String appId, Object currencyId) {
        // Reloads the analysis object to reach its draft.
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(analysisObj.getPkValue(), "mrm_exrate_analysisobj")
                .getDynamicObject("draft");
        Date startDate = draft.getDate("draftcreatedate");
        // Sections are laid out from the draft's creation date; the same date also selects the
        // conversion rates below.
        SectionCfgModel sectionCfgModel = new SectionCfgModel(loadSectionCfg(), startDate);
        titles = sectionCfgModel.getSectionTitles();
        // The first section serves only to drop flows dated before the sections begin.
        Section firstSection = sectionCfgModel.getSection(0);
        // May be null when the analysis object has no filter condition.
        QFilter objFilter = QFilterHelper.getFilter(DRAFT_DATA, analysisObj.getString("filterconditionstr_tag"));
        // Without clearing, a second analysis would add its flows onto the details of the first
        // run.
        gapAnalysisDetails.clear();
        for (DynamicObject row : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            // Parent rows and unmapped leaves load no data; parents get their amounts from their
            // leaves in fillResultData.
            if (!row.getBoolean("isleaf") || EmptyUtil.isEmpty(row.getString("mapping_tag"))) {
                continue;
            }
            QFilter filter = new QFilter("exratedraft", "=", draft.getPkValue())
                    .and("currency", "!=", reportCurrency.getPkValue())
                    .and(QFilterHelper.getFilter(DRAFT_DATA, row.getString("mapping_tag")));
            if (objFilter != null) {
                filter.and(objFilter);
            }
            if (currencyId != null) {
                // Narrows the load to one cash-flow currency when one is requested.
                filter.and("currency", "=", currencyId);
            }
            for (DynamicObject data : BusinessDataServiceHelper.load(DRAFT_DATA,
                    "org,currency,capcashflowentry.capdate,capcashflowentry.capamount,incashflowtentry.indate,incashflowtentry.inamount",
                    filter.toArray())) {
                for (DynamicObject cap : data.getDynamicObjectCollection("capcashflowentry")) {
                    // Principal flows add into capcashflow and interest flows into lncashflow;
                    // both also add into gapamount.
                    addFlow(row, data, cap.getDate("capdate"), cap.get("capamount"), "capcashflow", sectionCfgModel, firstSection);
                }
                for (DynamicObject in : data.getDynamicObjectCollection("incashflowtentry")) {
                    addFlow(row, data, in.getDate("indate"), in.get("inamount"), "lncashflow", sectionCfgModel, firstSection);
                }
            }
        }
        // 按底稿日期的汇率折算为报告币种，未设置报价方式的货币对记入 tipPairs
        ForexConvertService convertService = new ForexConvertService(
                BusinessDataServiceHelper.loadSingle(forexQuote.getPkValue(), "md_forexquote"), reportCurrency);
        // Conversion runs once per detail, after all flows are summed, using rates effective on
        // the draft date.
        for (DynamicObject detail : gapAnalysisDetails.values()) {
            detail.set("reportgapamount", convertService.convert(detail.getBigDecimal("gapamount"),
                    detail.getDynamicObject("cashflowcurrency"), startDate));
        }
        // tipPairs replaces the set from any earlier run.
        tipPairs = convertService.getTipPairs();
        // Uses the freshly computed titles to size every section array.
        fillResultData(gapAnalysisDetails.values(), titles.length);
    }

    /**
     * 一笔现金流计入其组织、币种、科目、区间的明细；早于第一个区间起点的现金流不在任何区间内，空日期落在最后一个区间。
     */
    private void addFlow(DynamicObject subjectRow, DynamicObject data, Date date, Object amount, String amountKey,
                         SectionCfgModel sectionCfgModel, Section firstSection) {
        // A null amount is skipped, and matching against the first section returns index −1 for a
        // date before it.
        if (amount == null || firstSection.match(date).getIndex() == -1) {
            return;
        }
        int sectionIndex = sectionCfgModel.get(date).getIndex();
        String subjectName = subjectRow.getDynamicObject("subject").getString("name");
        DynamicObject org = data.getDynamicObject("org");
        DynamicObject currency = data.getDynamicObject("currency");
        // The key holds the subject name, not the tree row, so two leaf rows with the same subject
        // name share one detail. For example, org 10, currency 2, 借款 and section 2 give
        // "10_2_借款_2".
        String key = org.getPkValue() + "_" + currency.getPkValue() + "_" + subjectName + "_" + sectionIndex;
        DynamicObject detail = gapAnalysisDetails.computeIfAbsent(key, k -> {
            DynamicObject d = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_gap_detail");
            d.set("org", org);
            d.set("cashflowcurrency", currency);
            d.set("subject", subjectName);
            // Direction and section title are fixed by the flow that first creates the detail.
            d.set("inorout", subjectRow.getString("direct"));
            d.set("sectionindex", sectionIndex);
            d.set("section", titles[sectionIndex]);
            return d;
        });
        // Outflow subjects are stored as negatives, so a 605 loan flow adds −605.
        BigDecimal signed = "out".equals(subjectRow.getString("direct")) ? ((BigDecimal) amount).negate() : (BigDecimal) amount;
        detail.set(amountKey, detail.getBigDecimal(amountKey).add(signed));
        detail.set("gapamount", detail.getBigDecimal("gapamount").add(signed));
    }

    /**
     * 已保存的敞口明细（按币种、组织过滤）汇总到科目树，返回是否有明细。
     */
    public boolean queryResult(Set<Long> currencyIds, List<Long> orgIds, Object billId) {
        QFilter filter = new QFilter("srcbill", "=", billId);
        // An empty or null currency set means all currencies.
        if (EmptyUtil.isNoEmpty(currencyIds)) {
            filter.and("cashflowcurrency", "in", currencyIds);
        }
        // A null org list means all orgs; an empty list still adds the condition.
        if (orgIds != null) {
            filter.and("org", "in", orgIds);
        }
        DynamicObjectCollection details = QueryServiceHelper.query("mrm_exrate_gap_detail", "subject,sectionindex,gapamount", filter.toArray());
        // 区间数取单据计算时保存的列标题数：分段配置此后增减区间，不影响已保存明细的展示
        DynamicObject bill = QueryServiceHelper.queryOne("mrm_exrate_gap_analysis", "amtcolumntitles", new QFilter("id", "=", billId).toArray());
        // For saved titles "3个月内,3到6个月,6个月以上", the arrays get 3 cells; a bill that is not found
        // gives 0.
        fillResultData(details, bill == null ? 0 : bill.getString("amtcolumntitles").split(",").length);
        // True when any detail matched; resultData is filled either way.
        return !details.isEmpty();
    }

    /**
     * 叶子科目取其明细之和，父科目取下级之和，净敞口为各顶层科目之和；没有金额的区间为 null。
     */
    private void fillResultData(Collection<DynamicObject> details, int sectionCount) {
        Map<String, BigDecimal[]> leafAmounts = new HashMap<>();
        for (DynamicObject detail : details) {
            // Several details of one subject and section add into the same cell.
            BigDecimal[] amounts = leafAmounts.computeIfAbsent(detail.getString("subject"), k -> new BigDecimal[sectionCount]);
            add(amounts, detail.getInt("sectionindex"), detail.getBigDecimal("gapamount"));
        }
        resultData.clear();
        subSubjectsMap.clear();
        Map<Long, BigDecimal[]> rowAmounts = new HashMap<>();
        BigDecimal[] netAmounts = new BigDecimal[sectionCount];
        DynamicObjectCollection rows = subjectSystem.getDynamicObjectCollection("subjecttreeentry");
        // 下级行在上级行之后，倒序处理时下级已汇总完毕
        for (int r = rows.size() - 1; r >= 0; r--) {
            DynamicObject row = rows.get(r);
            String subjectName = row.getDynamicObject("subject").getString("name");
            // Leaf rows take their detail sums; parent rows take what their children added under
            // the parent's row id.
            BigDecimal[] amounts = row.getBoolean("isleaf") ? leafAmounts.get(subjectName) : rowAmounts.get(row.getLong("id"));
            // Subjects without amounts still get a row of nulls, so every tree row appears in
            // resultData.
            amounts = amounts == null ? new BigDecimal[sectionCount] : amounts;
            resultData.put(subjectName, amounts);
            long pid = row.getLong("pid");
            // Rows with pid 0 are top level and add into the net gap.
            BigDecimal[] parentAmounts = pid == 0 ? netAmounts : rowAmounts.computeIfAbsent(pid, k -> new BigDecimal[sectionCount]);
            for (int i = 0; i < sectionCount; i++) {
                add(parentAmounts, i, amounts[i]);
            }
            if (pid != 0) {
                // Inserting at the front undoes the reverse walk, so children are listed in tree
                // order.
                subSubjectsMap.computeIfAbsent(pid, k -> new ArrayList<>()).add(0, subjectName);
            }
        }
        // For example, leaves 存款 [1010, 10, null] and 贷款 [null, null, −605] under top-level
        // parents give a net gap of [1010, 10, −605]. A subject named like this label would be
        // replaced by the net row.
        resultData.put(ResManager.loadKDString("净敞口", "ExRateGapAnalysisEdit_2", "tmc-mrm-formplugin"), netAmounts);
    }

    private static void add(BigDecimal[] amounts, int index, BigDecimal amount) {
        if (amount != null) {
            // Null plus an amount gives that amount, and null amounts are skipped, so a cell stays
            // null rather than 0 until some amount reaches it.
            amounts[index] = amounts[index] == null ? amount : amounts[index].add(amount);
        }
    }

    private DynamicObject loadSectionCfg() {
        // Reloads the full configuration, including its sections, from its primary key.
        return BusinessDataServiceHelper.loadSingle(sectionCfg.getPkValue(), "mrm_section_cfg");
    }

    public Set<String> getTipPairs() {
        return tipPairs;
    }

    public String[] getTitles() {
        return titles;
    }

    public Map<String, BigDecimal[]> getResultData() {
        // Returns the live map, which is rebuilt on each analysis or queryResult call.
        return resultData;
    }

    public Map<Long, List<String>> getSubSubjectsMap() {
        return subSubjectsMap;
    }

    public Map<Object, DynamicObject> getGapAnalysisDetails() {
        // Details from the last analysis in first-created order; reportgapamount is null where
        // conversion found no quote type.
        return gapAnalysisDetails;
    }
}
