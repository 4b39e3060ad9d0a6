/*
 * Handles clicks on the capital and lncashflow cash-flow hyperlinks of a gap-detail list by
 * opening a filtered list of the exchange-rate draft data behind the clicked figure. The click
 * reads the detail row and its source bill, unpacks the stored subject system to find which bill
 * types the subject maps to, and loads the section configuration for the row's time bucket. It
 * then chains filters for draft, bill types, org, currency, the analysis object's extra
 * conditions, the bucket's date range and, for forex bills, trade direction. Finally it opens the
 * capital or income list with that filter.
 */
package kd.tmc.mrm.formplugin.exrateopen;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.mrm.common.helper.QFilterHelper;
import kd.tmc.mrm.common.model.section.Section;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

public class ExRateGapAnalysisDetailList extends AbstractTmcListPlugin {


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Only these two columns are handled; the default hyperlink action is cancelled so that
        // the filtered list below opens instead.
        if ("capcashflow".equals(fieldName) || "lncashflow".equals(fieldName)) {
            args.setCancel(true);
            Object selectedId = ((BillListHyperLinkClickEvent)args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();

            // Re-reads the row by primary key so the filter uses stored values; the source bill
            // and analysis object fields are reached through dotted reference paths.
            DynamicObject selectRow = QueryServiceHelper.queryOne("mrm_exrate_gap_detail",
                    "srcbill.currentanalysisobj.filterconditionstr_tag,srcbill.currentanalysisobj.draft,srcbill.currentanalysisobj.draft.draftcreatedate," +
                            "srcbill.sectioncfg,srcbill.subjectsystemjson_tag,sectionindex,subject,org,cashflowcurrency,gapamount",
                    new QFilter("id", QCP.equals, selectedId).toArray());
            // A missing row means it was deleted or changed since the list was loaded, so the user
            // is told to refresh.
            if (selectRow == null) {
                throw new KDBizException(ResManager.loadKDString("列表数据已发生变化，请先刷新列表，再进行操作。", "ExRateGapAnalysisDetailList_0", "tmc-mrm-formplugin", new Object[0]));
            }
            BigDecimal gapAmount = selectRow.getBigDecimal("gapamount");
            Object draftId = selectRow.get("srcbill.currentanalysisobj.draft");
            Date draftCreateDate = selectRow.getDate("srcbill.currentanalysisobj.draft.draftcreatedate");
            Object sectionCfgId = selectRow.get("srcbill.sectioncfg");
            String subjectSystemJson = selectRow.getString("srcbill.subjectsystemjson_tag");
            int sectionIndex = selectRow.getInt("sectionindex");
            Object subjectName = selectRow.get("subject");
            Object orgId = selectRow.get("org");
            Object currencyId = selectRow.get("cashflowcurrency");

            String subjectSystemInfoJson;
            // The subject system is stored gzip-compressed; it is uncompressed here and then
            // deserialized from Base64 into a DynamicObject.
            try {
                subjectSystemInfoJson = GzipUtils.uncompress(subjectSystemJson, "UTF-8");
            } catch (IOException e) {
                throw new KDBizException(e.getMessage() + "");
            }

            String inOrOut = null;
            // 1.取科目对应的billtype
            Set<String> billTypeSet = new HashSet<>(1);
            DynamicObject subjectSystem = (DynamicObject) SerializationUtils.deSerializeFromBase64(subjectSystemInfoJson);
            // Only leaf rows whose subject name equals the clicked subject and that carry a
            // mapping condition contribute; when several match, their bill types are merged and
            // the direction of the last one is kept.
            for(DynamicObject subjectTreeEntryRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
                if (subjectName.equals(subjectTreeEntryRow.getDynamicObject("subject").getString("name"))
                        && subjectTreeEntryRow.getBoolean("isleaf")
                        && EmptyUtil.isNoEmpty(subjectTreeEntryRow.getString("mapping_tag"))) {
                    inOrOut = subjectTreeEntryRow.getString("direct");
                    // The mapping is a serialized FilterCondition; only its first filter row is
                    // read, and each base-data value there is taken as a bill type number.
                    FilterCondition condition = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(subjectTreeEntryRow.getString("mapping_tag"), FilterCondition.class);
                    List<SimpleFilterRow> filterRows = condition.getFilterRow();
                    SimpleFilterRow filterRow = filterRows.get(0);
                    List<FilterValue> baseDataIds = filterRow.getBaseDataIds();
                    for (FilterValue baseDataId : baseDataIds) {
                        String billType = (String) baseDataId.getValue();
                        billTypeSet.add(billType);
                    }
                }
            }


            // 2.取段
            DynamicObject sectionCfg = BusinessDataServiceHelper.loadSingle(sectionCfgId, "mrm_section_cfg");
            // Built from the configuration and the draft creation date; getSection(sectionIndex)
            // on it supplies the date bounds used in step 5.
            SectionCfgModel sectionCfgModel = new SectionCfgModel(sectionCfg, draftCreateDate);
            // 3.取交易单的QFilter
            QFilter qFilter = new QFilter("exratedraft", QCP.equals, draftId)
                    .and("billtype.number", QCP.in, billTypeSet)
                    .and("org", QCP.equals, orgId)
                    .and("currency", QCP.equals, currencyId);

            // 4. 取多维度的QFilter
            String filterStr = selectRow.getString("srcbill.currentanalysisobj.filterconditionstr_tag");
            QFilter schemaFilter = QFilterHelper.getFilter("mrm_exrate_draft_data", filterStr);
            // The analysis object's saved condition string is added only when QFilterHelper turns
            // it into a filter; a null result adds nothing.
            if (schemaFilter != null) {
                qFilter.and(schemaFilter);
            }
            // 5.取日期的QFilter
            if ("capcashflow".equals(fieldName)) {
                connectCapCashFlowDateQFilter(sectionIndex, sectionCfgModel, qFilter, inOrOut);
            } else {
                connectInCashFlowDateQFilter(sectionIndex, sectionCfgModel, qFilter);
            }
            // For forex bill types the sign of the gap selects the direction: a positive gap
            // excludes sell legs, and a zero or negative gap excludes buy legs.
            if (billTypeSet.contains("tm_forex")
                    || billTypeSet.contains("tm_forex_forward")
                    || billTypeSet.contains("tm_forex_swaps")
                    || billTypeSet.contains("tm_forex_options")) {

                QFilter forexDirectQFilter = gapAmount.compareTo(BigDecimal.ZERO) > 0 ? new QFilter("fxcurrencydirect", QCP.not_equals, "sell")
                        : new QFilter("fxcurrencydirect", QCP.not_equals, "buy");
                qFilter.and(forexDirectQFilter);
            }
            // The capital column opens the capital draft list and lncashflow opens the income one;
            // the chained filter is passed as the list filter.
            ListShowParameter param = ShowFormHelper.createShowListForm(
                    "capcashflow".equals(fieldName) ? "mrm_exrate_draft_data_ca" : "mrm_exrate_draft_data_in", true, 0, false);
            ListFilterParameter filterParameter = new ListFilterParameter();
            filterParameter.setFilter(qFilter);
            param.setListFilterParameter(filterParameter);
            param.setShowTitle(false);
            this.getView().showForm(param);

        }
    }

    /**
     * Appends to the caller's filter a capital-date range for the section; closed ends use >= or
     * <=, and open ends use > or <.
     */
    private void connectCapCashFlowDateQFilter(int sectionIndex, SectionCfgModel sectionCfgModel, QFilter qFilter, String inOrOut) {
        Section section = sectionCfgModel.getSection(sectionIndex);
        Date leftDate = section.getLeftDate();
        Date rightDate = section.getRightDate();
        String leftDateCp = section.isLeftClosed() ? ">=" : ">";
        String rightDateCp = section.isRightClosed() ? "<=" : "<";

        QFilter capDateFilter;
        // A null right date marks an open-ended last section, so rows need a capital amount and a
        // capital date that is empty or beyond the left bound. Example: a left date D that is
        // left-closed gives capamount not null and (capdate null or capdate >= D).
        if (rightDate == null) {
            capDateFilter = QFilter.isNotNull("capcashflowentry.capamount")
                    .and(QFilter.isNull("capcashflowentry.capdate").or("capcashflowentry.capdate", leftDateCp, leftDate));
        } else {
            capDateFilter = new QFilter("capcashflowentry.capdate", leftDateCp, leftDate)
                    .and("capcashflowentry.capdate", rightDateCp, rightDate);
        }
        qFilter.and(capDateFilter);
    }

    /**
     * Same range logic as the capital variant, applied to the indate and inamount fields of the
     * income cash-flow entry.
     */
    private void connectInCashFlowDateQFilter(int sectionIndex, SectionCfgModel sectionCfgModel, QFilter qFilter) {
        Section section = sectionCfgModel.getSection(sectionIndex);
        Date leftDate = section.getLeftDate();
        Date rightDate = section.getRightDate();
        String leftDateCp = section.isLeftClosed() ? ">=" : ">";
        String rightDateCp = section.isRightClosed() ? "<=" : "<";

        QFilter inDateFilter;
        // The section is open-ended here too, so undated income rows that have an amount are still
        // included.
        if (rightDate == null) {
            inDateFilter = QFilter.isNotNull("incashflowtentry.inamount")
                    .and(QFilter.isNull("incashflowtentry.indate").or("incashflowtentry.indate", leftDateCp, leftDate));
        } else {
            inDateFilter = new QFilter("incashflowtentry.indate", leftDateCp, leftDate)
                    .and("incashflowtentry.indate", rightDateCp, rightDate);
        }
        qFilter.and(inDateFilter);
    }
}
