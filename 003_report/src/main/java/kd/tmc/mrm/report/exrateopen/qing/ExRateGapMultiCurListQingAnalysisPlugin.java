/*
 * Feeds a Qing list of net foreign-exchange gap per currency for one gap-analysis bill. getData
 * finds the bill the same way as the histogram plugin: the open analysis page first, else the
 * latest stored bill. It then sums each currency's detail lines in original and report currency
 * after dividing by the bill's amount unit, and ranks currencies by absolute report-currency
 * total. The top nine get their own rows, sorted by that absolute value, the rest are summed into
 * one trailing "other" row, and the no column finally numbers the rows in display order.
 */
package kd.tmc.mrm.report.exrateopen.qing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.qing.EntryEntity;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.helper.OrgHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 外汇敞口多币种列表分析，按照各币种的净敞口绝对值降序排序，取top 9的币种展示，其他币种统计到"其他"项中
 */
public class ExRateGapMultiCurListQingAnalysisPlugin extends AbstractFormPlugin implements IQingDataProvider {

    /**
     * Currencies ranked beyond this count lose their own row and are summed into the "other" row.
     */
    private static final int SHOW_CURRENCY_COUNT = 9;

    /**
     * Declares four columns whose keys must match the dataIndex keys in getData; no carries each
     * row's display position.
     */
    @Override
    public QingMeta getMeta(String pageId) {
        QingMeta qingMeta = new QingMeta();
        EntryEntity entity = new EntryEntity();
        entity.setKey(this.getModel().getDataEntityType().getName());
        entity.setName(new LocaleString(this.getModel().getDataEntityType().getName()));
        entity.setPkFieldName("id");
        qingMeta.addEntryEntity(entity);

        qingMeta.addColumn(createField("currency",ResManager.loadKDString("币种",
                "ExRateGapMultiCurListQingAnalysisPlugin_0",
                "tmc-mrm-report",new Object[0]),QingFieldType.String.toNumber(),false));
        qingMeta.addColumn(createField("gapamount",ResManager.loadKDString("净敞口",
                "ExRateGapQingAnalysisPlugin_4",
                "tmc-mrm-report",new Object[0]),QingFieldType.Number.toNumber(),false));
        qingMeta.addColumn(createField("reportgapamount",ResManager.loadKDString("净敞口（折本位币）",
                "ExRateGapMultiCurListQingAnalysisPlugin_2",
                "tmc-mrm-report",new Object[0]),QingFieldType.Number.toNumber(),false));
        qingMeta.addColumn(createField("no", "no", QingFieldType.Number.toNumber(),false));
        return qingMeta;
    }

    @Override
    public QingData getData(String qingPageId, int start, int limit) {
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        // Only the first page returns rows; later page requests get null.
        if (start != 1) {
            return null;
        }

        String pageId = AppCache.get("mrm").get(RequestContext.get().getCurrUserId()+"PageId"+"mrm_exrate_gap_analysis", String.class);
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(pageId);

        Long srcBillId = 0L;
        BigDecimal amtUnit = BigDecimal.ONE;
        List<Long> orgIds = null;
        // Without an open analysis page the latest modified bill is used; if none exists at all,
        // srcBillId stays 0 and no org filter is added.
        if (parentView == null) {
            DynamicObject[] gapAnalysisBills = BusinessDataServiceHelper.load("mrm_exrate_gap_analysis",
                    "id,amtunit,orgview,orgs,currency",
                    null,
                    "modifytime desc", 1);

            if (EmptyUtil.isNoEmpty(gapAnalysisBills)) {
                DynamicObject gapAnalysisBill = gapAnalysisBills[0];
                srcBillId = gapAnalysisBill.getLong("id");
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
        if (orgIds != null) {
            qFilter.and("org", "in", orgIds);
        }

        // Reads the original-currency gapamount and the report-currency reportgapamount of each
        // detail line, ordered by cash-flow currency.
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "ExRateGapQingAnalysisPlugin", "mrm_exrate_gap_detail",
                String.join(",", "srcbill", "cashflowcurrency.number as currency",
                        "gapamount as gapamount",
                        "reportgapamount as reportgapamount"),
                qFilter.toArray(),
                "cashflowcurrency"
        );

        // Amounts are divided by the unit (unit 1000 turns 25000 into 25) and then grouped by bill
        // and currency; since the filter names a single srcbill, this leaves one row per currency.
        dataSet = dataSet.addField("Cast(srcbill as String)", "srcbillidstr");
        // 单位换算
        dataSet = dataSet.updateField("gapamount", "gapamount/" + amtUnit);
        dataSet = dataSet.updateField("reportgapamount", "reportgapamount/" + amtUnit);
        // 汇总
        dataSet = dataSet.groupBy(new String[] {"srcbillidstr","currency"})
                .sum("gapamount")
                .sum("reportgapamount")
                .finish();


        // 按币种净敞口汇总金额的绝对值降序排序，取前9个币种
        DataSet currencyDataSet =
                dataSet.copy().groupBy(new String[]{ "currency" }).sum("reportgapamount").finish();
        // The ranking key is the absolute summed reportgapamount, with a null sum counting as
        // zero.
        List<Pair<String, BigDecimal>> absGapCurrencyAmountList = new ArrayList<>(SHOW_CURRENCY_COUNT);
        while (currencyDataSet.hasNext()){
            Row row = currencyDataSet.next();
            String currency = row.getString("currency");
            BigDecimal absGapAmt =
                    row.getBigDecimal("reportgapamount") != null ? row.getBigDecimal("reportgapamount").abs() :
                            BigDecimal.ZERO;
            absGapCurrencyAmountList.add(Pair.of(currency, absGapAmt));
        }
        currencyDataSet.close();

        // Largest absolute total first; equal totals keep their read order because
        // Collections.sort is stable.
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
        // With more than nine currencies only the first nine ranked ones are kept; e.g. twelve
        // currencies leave three for "other".
        if (absGapCurrencyAmountList.size() > SHOW_CURRENCY_COUNT) {
            List<Pair<String, BigDecimal>> subList = absGapCurrencyAmountList.subList(0, SHOW_CURRENCY_COUNT);
            topCurrencyNumberSet = subList.stream().map(entry -> entry.getKey()).collect(Collectors.toSet());
        } else {
            topCurrencyNumberSet = absGapCurrencyAmountList.stream().map(entry -> entry.getKey()).collect(Collectors.toSet());
        }

        String otherCurrency = ResManager.loadKDString("其他",
                "ExRateGapMultiCurListQingAnalysisPlugin_3",
                "tmc-mrm-report",
                new Object[0]);

        QingData qingData = new QingData();
        // Maps each column key to its slot in every Object[] row; no is slot 3 and is filled only
        // after sorting.
        Map<String, Integer> dataIndex = new HashMap<>(5);
        dataIndex.put("gapamount", 0);
        dataIndex.put("currency", 1);
        dataIndex.put("reportgapamount", 2);
        dataIndex.put("no",3);
        qingData.setDataindex(dataIndex);

        List<Object[]> data = new LinkedList<>();
        // Running report-currency total of every currency outside the top set.
        BigDecimal otherRow_reportGapAmount = BigDecimal.ZERO;
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String currency = row.getString("currency");
            // Currencies outside the top set only add their reportgapamount to the other total and
            // get no row; their original-currency gapamount is not carried anywhere.
            if (!topCurrencyNumberSet.contains(currency)) {
                otherRow_reportGapAmount = otherRow_reportGapAmount.add(row.getBigDecimal("reportgapamount"));
                continue;
            }
            data.add(new Object[] {
                    row.getBigDecimal("gapamount"),
                    currency,
                    row.getBigDecimal("reportgapamount"),
                    0
            });
        }
        // After closing, the rows are sorted by absolute reportgapamount, largest first, so e.g.
        // -50 comes before 30.
        dataSet.close();

        // 按折本位币净敞口的绝对值降序排序
        Collections.sort(data, (leftRow, rightRow) ->
                ((BigDecimal)rightRow[2]).abs().compareTo(((BigDecimal)leftRow[2]).abs()));

        // 其他币种合计不为0时追加"其他"行
        if (otherRow_reportGapAmount.compareTo(BigDecimal.ZERO) != 0){
            // The other row has a null gapamount, since only report-currency amounts are summed
            // into it; it is added only when that sum is nonzero and always comes after the sorted
            // rows.
            Object[] otherRow = new Object[] {
                    null,
                    otherCurrency,
                    otherRow_reportGapAmount,
                    0
            };
            data.add(otherRow);
        }

        // Numbers rows by final position, e.g. nine top rows get 0 to 8 and the other row gets 9.
        for(int i = 0; i < data.size(); i++){
            data.get(i)[3] = i;
        }

        qingData.setRows(data);
        return qingData;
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
