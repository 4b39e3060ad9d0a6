/*
 * Calculates a gap analysis bill with forex quote 1, opens its detail list, and checks the
 * capcashflow and lncashflow links. These open lists of the draft data behind one detail row's
 * section. The test also checks that an id which is not a current detail row is refused. setUp
 * reuses loadFixture and calculate from ExRateGapAnalysisEditTest, and last() follows the newest
 * view.
 */
package kd.tmc.mrm.formplugin.exrateopen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 外汇敞口明细列表（C3）：本金、利息现金流联查该区间的底稿数据。
 */
public class ExRateGapAnalysisDetailListTest {

    /**
     * The detail list opened by viewreportdetail in setUp.
     */
    private ListView detailList;

    /**
     * Id of the bill calculated in setUp; used to find its detail rows.
     */
    private Object billId;

    @BeforeEach
    void setUp() throws Exception {
        ExRateGapAnalysisEditTest.loadFixture();
        FormView bill = ExRateGapAnalysisEditTest.calculate(1L);
        billId = bill.getModel().getValue("id");
        bill.invokeOperation("viewreportdetail");
        detailList = (ListView) last();
    }

    private static FormView last() {
        List<FormView> views = SessionManager.getCurrent().getViews();
        return views.get(views.size() - 1);
    }

    private Object detailId(String subject, int sectionIndex) {
        // Finds this bill's detail row for a subject and section, limited to cash flow currency 2;
        // get("id") fails if no row matches.
        return QueryServiceHelper.queryOne("mrm_exrate_gap_detail", "id", new QFilter("srcbill", "=", billId)
                .and("subject", "=", subject).and("sectionindex", "=", sectionIndex).and("cashflowcurrency", "=", 2L).toArray()).get("id");
    }

    private static List<String> rows(ListView list, String dateKey, String amountKey) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            // Renders each row as billno, date and amount. %tF gives yyyy-MM-dd and prints null
            // for a null date, and 1000.00 becomes 1000, so a loan interest with no date reads
            // "LOAN-USD null 5".
            rows.add(row.getString("billno") + String.format(" %tF ", row.getDate(dateKey)) + row.getBigDecimal(amountKey).stripTrailingZeros().toPlainString());
        }
        return rows;
    }

    @Test
    void capitalAndInterestDrillIntoDraftDataOfTheSection() {
        // 3个月内的美元存款：本金只含该区间的本金现金流
        detailList.clickHyperlink("capcashflow", detailId("存款", 0), null);
        ListView capital = (ListView) last();
        assertEquals("mrm_exrate_draft_data_ca", capital.getBillFormId());
        assertEquals(List.of("DEP-USD 2024-08-15 1000"), rows(capital, "capcashflowentry.capdate", "capcashflowentry.capamount"));

        // 3到6个月的美元存款利息
        detailList.clickHyperlink("lncashflow", detailId("存款", 1), null);
        assertEquals(List.of("DEP-USD 2024-11-30 10"), rows((ListView) last(), "incashflowtentry.indate", "incashflowtentry.inamount"));

        // 最后一个区间不封口：含空日期的利息
        detailList.clickHyperlink("lncashflow", detailId("贷款", 2), null);
        ListView interest = (ListView) last();
        assertEquals("mrm_exrate_draft_data_in", interest.getBillFormId());
        // The interest link opens mrm_exrate_draft_data_in, while the capital link opens
        // mrm_exrate_draft_data_ca.
        assertEquals(List.of("LOAN-USD null 5"), rows(interest, "incashflowtentry.indate", "incashflowtentry.inamount"));
    }

    @Test
    void staleRowIsRefused() {
        // 42 is not a detail row id of this list, so the link throws a KDBizException asking for a
        // refresh.
        KDBizException e = assertThrows(KDBizException.class, () -> detailList.clickHyperlink("capcashflow", 42L, null));
        assertEquals("列表数据已发生变化，请先刷新列表，再进行操作。", e.getMessage());
    }
}
