/*
 * Tests the list of gap analysis details that a repricing calculation saves. Each test reloads the
 * rategap fixture into an empty store, runs a calculated bill through
 * GapAnalysisEditTest.calculated(), and then opens the detail list on top of it. The click helper
 * finds a row by business bill number, clicks one of its two hyperlinks and returns the last form
 * the list showed. The calculated bill is kept in a field so that a later recalculation can make
 * the open list outdated.
 */
package kd.tmc.mrm.formplugin.rateopen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DataStore;

class GapAnalysisDetailListTest {

    private FormView bill;
    private ListView list;

    @BeforeEach
    void setUp() throws IOException {
        // Store and session are cleared before the fixture loads, so every test sees the same
        // fixed ids, such as deposit 9001 and draft records 103 and 105.
        DataStore.get().clear();
        SessionManager.getCurrent().clear();
        DataStore.get().loadFile(Path.of("../example/data/rategap.json"));
        // The calculation must run before the list opens, because the list rows are the details
        // that this calculation saved.
        bill = GapAnalysisEditTest.calculated();
        list = (ListView) SessionManager.getCurrent().open(ShowFormHelper.createShowListForm("mrm_gap_analysis_detail", false, 0, true), null);
    }

    /** Clicks a hyperlink on the row of that business bill and returns what the list showed. */
    private String click(String field, String bizBillNo) {
        // orElseThrow makes an unknown bill number fail the test here instead of passing a null
        // row to the click.
        DynamicObject row = list.getRows().stream().filter(r -> bizBillNo.equals(r.get("entryentity.draftdata.bizbillno"))).findFirst().orElseThrow();
        // Both the detail bill id and the entry id are passed, because one saved detail bill holds
        // several entry rows.
        list.clickHyperlink(field, row.get("id"), row.get("entryentity.id"));
        return list.getShownForms().get(list.getShownForms().size() - 1).toString();
    }

    @Test
    void hyperlinksOpenTheBusinessBillOrThePredictionAndTheDraftData() {
        // DEP-001 opens its deposit bill 9001. PRE-001 is forecast data with no business bill, so
        // both of its links open the prediction record 105.
        assertEquals("BillShowParameter(cim_deposit) pk=9001 VIEW", click("draftdata_bizbillno", "DEP-001"));
        assertEquals("BillShowParameter(mrm_rate_predict_data) pk=105 VIEW", click("draftdata_bizbillno", "PRE-001"));
        assertEquals("BillShowParameter(mrm_rate_draft_data) pk=103 VIEW", click("viewdraftdata", "LOAN-001"));
        assertEquals("BillShowParameter(mrm_rate_predict_data) pk=105 VIEW", click("viewdraftdata", "PRE-001"));
        // The newest session view is the prediction opened by the click just before, which shows
        // that the form really loaded PRE-001.
        FormView prediction = SessionManager.getCurrent().getViews().get(SessionManager.getCurrent().getViews().size() - 1);
        assertEquals("PRE-001", prediction.getModel().getValue("bizbillno"));
    }

    @Test
    void manualRowsAndAStaleListAreRefusedAndTheBillTypePickerOffersRateBillTypes() {
        // BAL-001 was entered by hand or imported, so it has no source bill and the source-bill
        // link is refused with a business exception.
        assertEquals("手工新增或数据导入的业务明细，不支持查看业务源单。",
                assertThrows(KDBizException.class, () -> click("draftdata_bizbillno", "BAL-001")).getMessage());
        assertEquals("[number in [cfm_loanbill, cim_deposit, bei_bankbalance, ifm_accountbalance]]", list.openFilterF7("draftdata.billtype.name").toString());
        // The row is captured before recalculating. The new calculation replaces the saved
        // details, so both links on this old row ask for the list to be refreshed.
        DynamicObject row = list.getRows().get(0);
        bill.invokeOperation("bar_repricegap");
        for (String field : new String[]{"draftdata_bizbillno", "viewdraftdata"}) {
            assertEquals("列表数据已发生变化，请先刷新列表，再进行操作。", assertThrows(KDBizException.class,
                    () -> list.clickHyperlink(field, row.get("id"), row.get("entryentity.id"))).getMessage());
        }
    }
}
