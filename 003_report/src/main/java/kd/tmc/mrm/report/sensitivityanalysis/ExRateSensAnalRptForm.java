/*
 * Drives an exchange-rate sensitivity report form: it checks the amount range the user types,
 * passes the filter values to the query, opens the bill behind a clicked row, and limits which
 * bill types can be picked. registerListener attaches this plugin to the report list's hyperlinks
 * and to the billType field's F7 picker, so hyperLinkClick and beforeF7Select only fire once it
 * has run. beforeFieldPostBack guards minAmount and maxAmount while they are edited. beforeQuery
 * then copies seven model fields, plus every custom parameter the form was opened with, into the
 * query's custom parameters.
 */
package kd.tmc.mrm.report.sensitivityanalysis;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>
 *    汇率敏感性分析表
 * </p>
 */
public class ExRateSensAnalRptForm extends AbstractReportFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        // "reportlistap" is the report list control whose hyperlink cells are routed to
        // hyperLinkClick below.
        ReportList report = this.getControl("reportlistap");
        report.addHyperClickListener(this);

        BasedataEdit billType = getView().getControl("billType");
        billType.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {

        super.beforeBindData(e);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {

        Control source = (Control)e.getSource();
        String key = source.getKey();
        if("minAmount".equalsIgnoreCase(key)) {

            // An empty input counts as zero, so clearing minAmount is still compared with
            // maxAmount. For example, typing 500 while maxAmount is 300 gives compareTo > 0, so
            // the tip is shown and the postback is cancelled.
            BigDecimal newMinAmount = EmptyUtil.isEmpty(e.getValue()) ? BigDecimal.ZERO : new BigDecimal((String)e.getValue());
            BigDecimal maxAmount = (BigDecimal)this.getModel().getValue("maxAmount");
            // If maxAmount is empty in the model, no comparison is made and any minimum is
            // accepted.
            if(!EmptyUtil.isAnyoneEmpty(newMinAmount, maxAmount)) {

                if(newMinAmount.compareTo(maxAmount) > 0) {

                    this.getView().showTipNotification(ResManager.loadKDString("输入有误，左侧金额需小于等于右侧金额，请重新输入。",
                            "ExRateSensAnalRptForm_0", "tmc-mrm-report"), 2000);
                    // Cancelling alone keeps the model's old value. updateView redraws the control
                    // from the model so the rejected text does not stay on screen.
                    this.getView().updateView(key);
                    e.setCancel(true);
                }
            }
        }
        if("maxAmount".equalsIgnoreCase(key)) {

            // This mirrors the minAmount check: a new maximum below the stored minimum, such as
            // 100 against 300, is rejected the same way.
            BigDecimal newMaxAmount = EmptyUtil.isEmpty(e.getValue()) ? BigDecimal.ZERO : new BigDecimal((String)e.getValue());
            BigDecimal minAmount = (BigDecimal)this.getModel().getValue("minAmount");
            if(!EmptyUtil.isAnyoneEmpty(newMaxAmount, minAmount)) {

                if(newMaxAmount.compareTo(minAmount) < 0) {

                    this.getView().showTipNotification(ResManager.loadKDString("输入有误，右侧金额需大于等于左侧金额，请重新输入。",
                            "ExRateSensAnalRptForm_1", "tmc-mrm-report"), 2000);
                    this.getView().updateView(key);
                    e.setCancel(true);
                }
            }
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {

        queryParam.getCustomParam().put("bizDataSource", this.getModel().getValue("bizDataSource"));
        queryParam.getCustomParam().put("billType", this.getModel().getValue("billType"));
        queryParam.getCustomParam().put("gapDirect", this.getModel().getValue("gapDirect"));
        queryParam.getCustomParam().put("startDate", this.getModel().getValue("startDate"));
        queryParam.getCustomParam().put("endDate", this.getModel().getValue("endDate"));
        queryParam.getCustomParam().put("minAmount", this.getModel().getValue("minAmount"));
        queryParam.getCustomParam().put("maxAmount", this.getModel().getValue("maxAmount"));
        // These are copied after the field values, so an opening parameter that has the same key
        // (for example "startDate") overwrites the value taken from the model.
        queryParam.getCustomParam().putAll(this.getView().getFormShowParameter().getCustomParams());
    }

    @Override
    public boolean verifyQuery(ReportQueryParam param) {
        // Always true: the amount range is enforced earlier, at field postback, not at query time.
        return true;
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {

        super.filterContainerInit(contInitEvent, queryParam);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {

        if("bill".equals(evt.getFieldName())) {

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            // The row's "bill" object supplies the primary key of the record opened read-only in
            // mrm_exrate_draft_data.
            showParameter.setPkId(evt.getRowData().getDynamicObject("bill").getPkValue());
            showParameter.setFormId("mrm_exrate_draft_data");
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

        String property = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        if("billType".equalsIgnoreCase(property)) {

            // Only data sources that are enabled ("1") and typed "exrate" count. Their source-bill
            // numbers become an "in" filter on the picker list, so no other bill types can be
            // selected there.
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilter.and("type", "=", "exrate");
            DynamicObjectCollection sourceBill = QueryServiceHelper.query("mrm_draft_datasource", "sourceBill.number", qFilter.toArray());
            List<String> numbers = sourceBill.stream().map(e -> e.getString("sourceBill.number")).collect(Collectors.toList());
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("number", "in", numbers));
        }
    }
}
