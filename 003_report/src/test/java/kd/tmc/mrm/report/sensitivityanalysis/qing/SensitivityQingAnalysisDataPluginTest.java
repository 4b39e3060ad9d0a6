/*
 * Checks the sensitivity chart provider on a sensitivity bill calculated from sensitivity.json
 * with one scenario, after the amount unit is set to 1000. The test checks the meta column order,
 * the chart rows per scenario, section and subject, that page 2 is null, and that linkage uses the
 * params column. It also checks that one drill-through carrying two params lists the source bills
 * of both points.
 */
package kd.tmc.mrm.report.sensitivityanalysis.qing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.qing.QingData;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DataStore;

class SensitivityQingAnalysisDataPluginTest {

    /** Chart rows "scenario type no section subject before after change params". */
    private static List<String> rows(QingData data) {
        List<String> rows = new ArrayList<>();
        for (Object[] r : data.getRows()) {
            List<String> cells = new ArrayList<>();
            for (Object v : r) {
                // BigDecimal cells lose their trailing zeros; every other cell, null included,
                // prints through String.valueOf.
                cells.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
            }
            rows.add(String.join(" ", cells));
        }
        return rows;
    }

    @Test
    void chartRowsPerScenarioSectionAndSubjectInTheAmountUnitWithDrillThroughToTheDetails() throws IOException {
        DataStore.get().clear();
        SessionManager.getCurrent().clear();
        DataStore.get().loadFile(Path.of("../example/data/sensitivity.json"));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mrm_sensitivity");
        FormView bill = SessionManager.getCurrent().open(parameter, null);
        // gapanalysis 50 names the gap analysis bill the sensitivity reads; scenariosimulation is
        // multi-select, hence the array.
        Object[][] inputs = {{"billno", "SENS-Q"}, {"gapanalysis", 50L}, {"period", "6"}, {"scenariosimulation", new Object[]{2L}}};
        for (Object[] input : inputs) {
            bill.input((String) input[0], input[1], -1);
        }
        bill.invokeOperation("calc");
        // Set after calc; the rows read afterwards are in thousands.
        bill.input("amtunit", "1000", -1);
        SensitivityQingAnalysisDataPlugin chart = new SensitivityQingAnalysisDataPlugin();
        chart.setView(bill);

        assertEquals("[scenario, subjecttype, no, section, subject, beforeamount, afteramount, changeamt, params]",
                chart.getMeta(bill.getPageId()).getColumns().stream().map(c -> c.getKey()).toList().toString());
        Object id = bill.getModel().getValue("id");
        // Each change is after minus before: 8.21918 − 6.57534 = 1.64384, −3.52877 − (−4.03288) =
        // 0.50411, and 2.16579 − 2.45825 = −0.29246. The params place scenario id 2 between the
        // bill id and the section.
        assertEquals(List.of("YC-SECTION 流入 0 3个月内 定期存款 6.57534 8.21918 " + id + "_,_,_2_,_,_3个月内_,_,_定期存款 1.64384",
                "YC-SECTION 流出 1 3到6个月 借款 -4.03288 -3.52877 " + id + "_,_,_2_,_,_3到6个月_,_,_借款 0.50411",

                "YC-SECTION 流入 1 3到6个月 定期存款 2.45825 2.16579 " + id + "_,_,_2_,_,_3到6个月_,_,_定期存款 -0.29246"),
                rows(chart.getData(bill.getPageId(), 1, 1000)));
        assertNull(chart.getData(bill.getPageId(), 2, 1000));
        assertEquals("params", chart.getLinkageInfo(bill.getPageId(), "chart").get(0).getFormPrimaryKey());

        // Two params in one jump open a single list that holds the details of both points.
        bill.sendCustomEvent("iframeap", "linkageJump", "{\"provider\": \"" + SensitivityQingAnalysisDataPlugin.class.getName()
                + "\", \"params\": [\"" + id + "_,_,_2_,_,_3到6个月_,_,_借款\", \"" + id + "_,_,_2_,_,_3到6个月_,_,_定期存款\"],"
                + " \"formId\": \"mrm_sens_analysis_detail\", \"appId\": \"mrm\"}");
        List<FormView> views = SessionManager.getCurrent().getViews();
        // Sorted because the list order is not part of the check.
        assertEquals(List.of("DEP-002", "LOAN-001"), ((ListView) views.get(views.size() - 1)).getRows().stream()
                .map(r -> r.getString("entryentity.draftdata.bizbillno")).sorted().toList());
    }
}
