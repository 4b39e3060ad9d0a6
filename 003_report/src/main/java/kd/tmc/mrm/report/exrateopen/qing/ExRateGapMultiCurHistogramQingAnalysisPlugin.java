/*
 * Feeds a Qing chart of foreign-exchange gap by currency for one gap-analysis bill, splitting each
 * currency into an inflow row and an outflow row. getMeta declares the columns. getData reads the
 * bill from the open analysis page, or else from the most recently modified stored bill, then
 * queries its detail lines, divides amounts by the bill's unit and keeps the four currencies with
 * the largest absolute net gap, folding the rest into an "other" label. getLinkageInfo and
 * fireLinkageInfo let a clicked bar open the matching detail lines, driven by the params string
 * that getData builds.
 */
package kd.tmc.mrm.report.exrateopen.qing;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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

public class ExRateGapMultiCurHistogramQingAnalysisPlugin extends AbstractFormPlugin implements IQingDataProvider {

    /**
     * Number of currencies shown under their own code; currencies ranked below this by absolute
     * net gap are relabeled as "other".
     */
    private static final int TOP_CURRENCY_COUNT = 4;

    /**
     * Declares one entry entity keyed by this form's entity name, plus seven columns whose keys
     * must match the keys of getData's dataIndex, or the chart cannot bind the row values.
     */
    @Override
    public QingMeta getMeta(String pageId) {
        QingMeta qingMeta = new QingMeta();
        EntryEntity entity = new EntryEntity();
        entity.setKey(this.getModel().getDataEntityType().getName());
        entity.setName(new LocaleString(this.getModel().getDataEntityType().getName()));
        entity.setPkFieldName("id");
        qingMeta.addEntryEntity(entity);

        qingMeta.addColumn(createField("currency",ResManager.loadKDString("币种","ExRateGapMultiCurHistogramQingAnalysisPlugin_0",
                "tmc-mrm-report",new Object[0]),QingFieldType.String.toNumber(),false));
        qingMeta.addColumn(createField("subjecttype",ResManager.loadKDString("科目类型（流入or流出）",
                "ExRateGapMultiCurHistogramQingAnalysisPlugin_1",
                "tmc-mrm-report",new Object[0]),QingFieldType.String.toNumber(),false));
        qingMeta.addColumn(createField("positive",ResManager.loadKDString("流入",
                "ExRateGapMultiCurHistogramQingAnalysisPlugin_2",
                "tmc-mrm-report",new Object[0]),QingFieldType.Number.toNumber(),false));
        qingMeta.addColumn(createField("negative",ResManager.loadKDString("流出",
                "ExRateGapMultiCurHistogramQingAnalysisPlugin_3",
                "tmc-mrm-report",new Object[0]),QingFieldType.Number.toNumber(),false));
        qingMeta.addColumn(createField("gapamount",ResManager.loadKDString("净敞口",
                "ExRateGapQingAnalysisPlugin_4",
                "tmc-mrm-report",new Object[0]),QingFieldType.Number.toNumber(),false));
        // The params column holds "billId_,_,_currency", which fireLinkageInfo splits apart again
        // on a drill-through.
        qingMeta.addColumn(createField("params",ResManager.loadKDString("联查参数",
                "ExRateGapMultiCurHistogramQingAnalysisPlugin_5",
                "tmc-mrm-report",new Object[0]),QingFieldType.String.toNumber(),false));
        qingMeta.addColumn(createField("absgapamount",ResManager.loadKDString("ABS（净敞口）",
                        "ExRateGapMultiCurHistogramQingAnalysisPlugin_6",
                        "tmc-mrm-report",new Object[0]),
                QingFieldType.Number.toNumber(),false));
        return qingMeta;
    }

    @Override
    public QingData getData(String qingPageId, int start, int limit) {
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        // Every row is produced in the first call, so only start 1 returns data and any later page
        // request gets null.
        if (start != 1) {
            return null;
        }

        // The analysis page id is cached per user under userId + "PageId" + the form key; if that
        // page is no longer in the session, getViewNoPlugin yields null and the stored bill is
        // used instead.
        String pageId = AppCache.get("mrm").get(RequestContext.get().getCurrUserId()+"PageId"+"mrm_exrate_gap_analysis", String.class);
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(pageId);

        Long srcBillId = 0L;
        BigDecimal amtUnit = BigDecimal.ONE;
        List<Long> orgIds = null;
        if (parentView == null) {
            // Loads only the single most recently modified analysis bill; if none exists,
            // srcBillId stays 0 and orgIds stays null, so the query below filters only on srcbill
            // = 0.
            DynamicObject[] gapAnalysisBills = BusinessDataServiceHelper.load("mrm_exrate_gap_analysis",
                    "id,amtunit,orgview,orgs,currency",
                    null,
                    "modifytime desc", 1);

            if (EmptyUtil.isNoEmpty(gapAnalysisBills)) {
                DynamicObject gapAnalysisBill = gapAnalysisBills[0];
                srcBillId = gapAnalysisBill.getLong("id");
                // amtunit is read as a numeric string, and BigDecimal's constructor throws if it
                // is null or not a number.
                amtUnit = new BigDecimal(gapAnalysisBill.getString("amtunit"));

                DynamicObject orgView = gapAnalysisBill.getDynamicObject("orgview");
                DynamicObjectCollection orgCol = gapAnalysisBill.getDynamicObjectCollection("orgs");
                orgIds = OrgHelper.getPermOrgIds(orgView, orgCol, null, appId, "mrm_exrate_gap_analysis");
            }
        } else {
            srcBillId = (Long) parentView.getModel().getValue("id");
            amtUnit = new BigDecimal((String) parentView.getModel().getValue("amtunit"));

            DynamicObject orgView = (DynamicObject) parentView.getModel().getValue("orgview");
            DynamicObjectCollection orgCol = (DynamicObjectCollection) parentView.getModel().getValue("orgs");
            orgIds = OrgHelper.getPermOrgIds(orgView, orgCol, null, appId, "mrm_exrate_gap_analysis");
        }

        QFilter qFilter = new QFilter("srcbill", "=", srcBillId);
        // A null org list leaves the detail query unrestricted by org.
        if (orgIds != null) {
            qFilter.and("org", "in", orgIds);
        }

        String positiveSubjectName = ResManager.loadKDString("流入",
                "ExRateGapMultiCurHistogramQingAnalysisPlugin_2",
                "tmc-mrm-report",
                new Object[0]);
        String negativeSubjectName = ResManager.loadKDString("流出",
                "ExRateGapMultiCurHistogramQingAnalysisPlugin_3",
                "tmc-mrm-report",
                new Object[0]);
        // The CASE expressions embed the localized inflow and outflow labels as literals and split
        // reportgapamount: an 'in' line fills positive, an 'out' line fills negative, and
        // gapamount always carries it, e.g. an 'out' line of 300 gives positive 0, negative 300,
        // gapamount 300.
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "ExRateGapQingAnalysisPlugin", "mrm_exrate_gap_detail",
                String.join(",", "srcbill", "cashflowcurrency.number as currency",
                        "(case when inorout = 'in' then '" + positiveSubjectName + "' else '" +
                                negativeSubjectName + "' end) as subjecttype",
                        "(case when inorout = 'in' then reportgapamount else 0.0 end) as positive",
                        "(case when inorout = 'out' then reportgapamount else 0.0 end) as negative",
                        "reportgapamount as gapamount"),
                qFilter.toArray(),
                null
        );
        dataSet = dataSet.orderBy(new String[] {"currency"});

        // The string id feeds the grouping and params below: amounts are first divided by the unit
        // (unit 10000 turns 50000 into 5), then grouped by bill, currency and subject type, so
        // each currency gets at most one inflow and one outflow row, and params becomes e.g.
        // "123_,_,_USD".
        dataSet = dataSet.addField("Cast(srcbill as String)", "srcbillidstr");
        // 单位换算
        dataSet = dataSet.updateField("positive", "positive/" + amtUnit)
                .updateField("negative", "negative/" + amtUnit)
                .updateField("gapamount", "gapamount/" + amtUnit);
        // 汇总
        dataSet = dataSet.groupBy(new String[]{"srcbillidstr", "currency", "subjecttype"})
                .sum("positive")
                .sum("negative")
                .sum("gapamount")
                .finish();
        // 加联查参数
        dataSet = dataSet.addField(String.format("concat(srcbillidstr, '%s' , currency)",
                "_,_,_"), "params");

        // 根据币种排序，按照净敞口汇总金额的绝对值，降序排序，取top4币种用作图形展示
        DataSet currencyDataSet =
                dataSet.copy().groupBy(new String[]{ "currency" }).sum("gapamount").finish();
        // Currency totals come from a copy of the grouped set, summing gapamount over both subject
        // types, and each absolute total becomes the ranking key, a null sum counting as zero;
        // e.g. rows of 8 and -3 rank at 5.
        List<Pair<String, BigDecimal>> absGapCurrencyAmountList = new ArrayList<>(TOP_CURRENCY_COUNT);
        while (currencyDataSet.hasNext()){
            Row row = currencyDataSet.next();
            String currency = row.getString("currency");
            BigDecimal absGapAmt =
                    row.getBigDecimal("gapamount") != null ? row.getBigDecimal("gapamount").abs() :
                            BigDecimal.ZERO;
            absGapCurrencyAmountList.add(Pair.of(currency, absGapAmt));
        }
        currencyDataSet.close();

        // Largest absolute total first; Collections.sort is stable, so equal totals keep the order
        // read from currencyDataSet.
        Collections.sort(absGapCurrencyAmountList, (leftPair, rightPair) -> {
            if (leftPair.getValue().compareTo(rightPair.getValue()) > 0) {
                return -1;
            } else if (leftPair.getValue().compareTo(rightPair.getValue()) == 0) {
                return 0;
            } else {
                return 1;
            }
        });

        Set<String> topCurrencyNumberSet;
        // With more than four currencies only the first four ranked ones are kept; e.g. six
        // currencies keep ranks 1 to 4 and the last two are shown as "other".
        if (absGapCurrencyAmountList.size() > TOP_CURRENCY_COUNT) {
            List<Pair<String, BigDecimal>> subList = absGapCurrencyAmountList.subList(0, TOP_CURRENCY_COUNT);
            topCurrencyNumberSet = subList.stream().map(entry -> entry.getKey()).collect(Collectors.toSet());
        } else {
            topCurrencyNumberSet = absGapCurrencyAmountList.stream().map(entry -> entry.getKey()).collect(Collectors.toSet());
        }

        String otherCurrency = ResManager.loadKDString("其他",
                "ExRateGapMultiCurHistogramQingAnalysisPlugin_7",
                "tmc-mrm-report", new Object[0]);
        // Holds the absolute total to write once per shown label: the top currencies map to their
        // ranked totals and the "other" label to a fixed negative constant.
        Map<String, BigDecimal> currency2AmountMap = new HashMap<>(TOP_CURRENCY_COUNT);
        for (Pair<String, BigDecimal> pair : absGapCurrencyAmountList) {
            String currency = pair.getKey();
            BigDecimal absGapAmt = pair.getValue();
            if (topCurrencyNumberSet.contains(currency)) {
                currency2AmountMap.put(currency, absGapAmt);
            }
        }
        currency2AmountMap.put(otherCurrency, new BigDecimal("-999999999999999"));

        QingData qingData = new QingData();
        // Maps each column key to its slot in the Object[] rows built below; the array order in
        // the loop must match these indices.
        Map<String, Integer> dataIndex = new HashMap<>(5);
        dataIndex.put("positive", 0);
        dataIndex.put("negative", 1);
        dataIndex.put("gapamount", 2);
        dataIndex.put("params", 3);
        dataIndex.put("absgapamount", 4);
        dataIndex.put("subjecttype", 5);
        dataIndex.put("currency", 6);
        qingData.setDataindex(dataIndex);

        List<Object[]> data = new LinkedList<>();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String currency = row.getString("currency");
            // Rows of currencies outside the top set are relabeled "other" but keep their own
            // params, so drilling into the "other" bar passes the underlying currency codes.
            if (!topCurrencyNumberSet.contains(currency)) {
                currency = otherCurrency;
            }
            data.add(new Object[] {
                    row.getBigDecimal("positive"),
                    row.getBigDecimal("negative"),
                    row.getBigDecimal("gapamount"),
                    row.getString("params"),
                    currency2AmountMap.get(currency) != null ? currency2AmountMap.get(currency) : BigDecimal.ZERO,
                    row.getString("subjecttype"),
                    currency
            });
            // Removing the label after its first row means only that row carries the total; later
            // rows with the same label, such as the other subject type or further "other"
            // currencies, get zero, so summing absgapamount per label counts it once.
            currency2AmountMap.remove(currency);
        }
        dataSet.close();
        qingData.setRows(data);
        return qingData;
    }


    /**
     * Offers one drill-through target, the detail list; formKey is serialized as JSON, and the
     * primary key "params" names the column whose values reach fireLinkageInfo as queryParams.
     */
    @Override
    public List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey) {
        List<QingLinkageInfo> result = new ArrayList<>(10);
        // 联查报表ID(多个)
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
            info.setFormDisplayName(EntityMetadataCache.getDataEntityType(reportId).getDisplayName().toString());
            info.setFormPrimaryKey("params");
            result.add(info);
        }
        return result;
    }

    /**
     * Opens the detail list in a new main tab, filtered to the clicked bars' bill, their
     * currencies and the bill's permitted orgs.
     */
    @Override
    public void fireLinkageInfo(List<String> queryParams, String pageId, String formId, String appId) {
        String parentPageId = AppCache.get("mrm").get(RequestContext.get().getCurrUserId()+"PageId"+"mrm_exrate_gap_analysis", String.class);
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(parentPageId);
        // Each param is "billId_,_,_currency" and the bill id is taken from the first one only,
        // e.g. "123_,_,_USD" yields "123"; every row getData returns shares one bill because it
        // filters on a single srcbill.
        String srcBillId = queryParams.get(0).split("_,_,_")[0];
        // When the analysis page is no longer open in this session, the org scope is read from the
        // stored bill that the clicked bar belongs to, as getData reads its fallback bill.
        DynamicObject gapAnalysisBill = parentView != null ? parentView.getModel().getDataEntity()
                : BusinessDataServiceHelper.loadSingle(Long.parseLong(srcBillId), "mrm_exrate_gap_analysis", "orgview,orgs");
        DynamicObject orgView = gapAnalysisBill.getDynamicObject("orgview");
        DynamicObjectCollection orgCol = gapAnalysisBill.getDynamicObjectCollection("orgs");
        List<Long> orgIds = OrgHelper.getPermOrgIds(orgView, orgCol, null, this.getView().getFormShowParameter().getServiceAppId(), "mrm_exrate_gap_analysis");
        // Collects the currency code of every clicked param, so an "other" bar contributes all the
        // currencies folded into it.
        Set<String> currencyNumberSet = new HashSet<>(1);
        for (String param : queryParams) {
            String currencyNumber = param.split("_,_,_")[1];
            currencyNumberSet.add(currencyNumber);
        }

        QFilter qFilter = new QFilter("srcbill", "=", Long.parseLong(srcBillId));
        qFilter.and("cashflowcurrency.number", "in", currencyNumberSet);
        if (orgIds != null) {
            qFilter.and("org", "in", orgIds);
        }

        // The list form is shown from the Qing page's own view, looked up by pageId.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ListShowParameter param = ShowFormHelper.createShowListForm(formId, true, 0, false);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.setFilter(qFilter);
        param.setListFilterParameter(filterParameter);
        view.showForm(param);
    }

    /**
     * Binds each column to this form's entity name, the same key getMeta gives the entry entity.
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
}
