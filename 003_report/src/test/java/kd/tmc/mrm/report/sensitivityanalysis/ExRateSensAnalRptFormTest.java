/*
 * Checks the exchange-rate sensitivity report form. setUp loads three source entities and three
 * draft data sources, of which only one is both of type exrate and enabled. It then opens the
 * report with the custom param gapDirect set to out. One test checks the query's custom params,
 * the bill hyperlink and the billType picker; the other checks that a left amount above the right
 * amount is refused whichever side is entered last.
 */
package kd.tmc.mrm.report.sensitivityanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.DataStore;

class ExRateSensAnalRptFormTest {

    private ReportView view;

    @BeforeEach
    void openReport() {
        DataStore.get().clear();
        DataStore.get().loadJson("""
                {"bos_entityobject": [{"id": "cfm_loanbill", "number": "cfm_loanbill"}, {"id": "tm_forex", "number": "tm_forex"},
                   {"id": "bei_bankbalance", "number": "bei_bankbalance"}],
                 "mrm_draft_datasource": [{"id": 1, "type": "exrate", "enable": true, "sourcebill": "cfm_loanbill"},
                   {"id": 2, "type": "exrate", "enable": false, "sourcebill": "tm_forex"},
                   {"id": 3, "type": "rate", "enable": true, "sourcebill": "bei_bankbalance"}],
                 "mrm_exrate_draft_data": [{"id": 7, "billno": "D7"}]}""");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mrm_exrate_sens_anal_rpt");
        // Given at open time; query() later reports this value in place of the filter value
        // entered.
        parameter.setCustomParam("gapDirect", "out");
        view = (ReportView) SessionManager.getCurrent().open(parameter, null);
    }

    @Test
    void queryCarriesTheFiltersThenTheBillLinkAndTheBillTypePickerWork() {
        view.input("minAmount", 100L, -1);
        view.input("maxAmount", 500L, -1);
        view.input("gapDirect", "in", -1);
        view.input("startDate", "2026-01-01", -1);
        // query() returns the report parameters, whose custom params carry the filter values.
        Map<String, Object> params = view.query().getCustomParam();
        // compareTo ignores scale, so both 100 and 100.00 pass.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) params.get("minAmount")));
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) params.get("maxAmount")));
        // 打开报表时传入的参数覆盖同名过滤条件
        assertEquals("out", params.get("gapDirect"));
        // List.copyOf keeps the key set's iteration order, so the assertion also fixes the order
        // of the keys.
        assertEquals(List.of("bizDataSource", "billType", "gapDirect", "startDate", "endDate", "minAmount", "maxAmount"), List.copyOf(params.keySet()));

        DynamicObject bill = new DynamicObject(new DynamicObjectType("bill", true));
        bill.set("id", 7L);
        DynamicObject row = new DynamicObject(new DynamicObjectType("row", true));
        // The hyperlink handler reads the id of the row's bill object.
        row.set("bill", bill);
        view.clickHyperlink("reportlistap", "bill", 0, row);
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("mrm_exrate_draft_data", shown.getFormId());
        assertEquals(7L, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        // The draft data bill opens read-only in a new main tab.
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());

        view.openF7("billType", -1);
        ListView picker = (ListView) SessionManager.getCurrent().getViews().get(SessionManager.getCurrent().getViews().size() - 1);
        // Source 2 is disabled and source 3 has type rate, so only cfm_loanbill is offered.
        assertEquals(List.of("cfm_loanbill"), picker.getRows().stream().map(r -> r.getString("id")).toList());
        // Closing the picker removes it from the session views.
        picker.close();
    }

    @Test
    void leftAmountAboveTheRightOneIsRefusedEitherWay() {
        view.input("maxAmount", 100L, -1);
        view.input("minAmount", 200L, -1);
        // Entering a minimum above the maximum resets the minimum to zero; assertEquals on a
        // BigDecimal also requires scale 0.
        assertEquals(BigDecimal.ZERO, view.getModel().getValue("minAmount"));
        assertEquals("tip: 输入有误，左侧金额需小于等于右侧金额，请重新输入。", view.getMessages().get(0));

        view.input("minAmount", 50L, -1);
        view.input("maxAmount", 20L, -1);
        // Entering a maximum below the minimum restores the previous maximum, 100, instead of
        // zero. Messages accumulate, so both tips are listed in order.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) view.getModel().getValue("maxAmount")));
        assertEquals(List.of("tip: 输入有误，左侧金额需小于等于右侧金额，请重新输入。", "tip: 输入有误，右侧金额需大于等于左侧金额，请重新输入。"),
                view.getMessages());
    }
}
