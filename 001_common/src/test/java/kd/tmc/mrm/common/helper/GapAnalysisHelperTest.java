/*
 * Tests how GapAnalysisHelper reports which inputs of a gap analysis changed after it was
 * calculated. setUp loads a store in which every referenced record has the same modify time.
 * bill() records each input's time 900 ms after that, and tests mark an input as changed by moving
 * its recorded time one second earlier. Each assertion compares the ordered list of changed input
 * names.
 */
package kd.tmc.mrm.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.tmc.fbp.common.util.DateUtils;

class GapAnalysisHelperTest {

    /** Every referenced input was last modified at 10:00:00. */
    private static final Date SAVED = DateUtils.stringToDate("2026-12-01 10:00:00", "yyyy-MM-dd HH:mm:ss");

    /**
     * Lies in the same second as SAVED and 900 ms after it. A recorded time like this counts as
     * unchanged.
     */
    private static final Date SAME_SECOND = new Date(SAVED.getTime() + 900);

    /**
     * One second before SAVED. A recorded time older than the input's modify time marks that input
     * as changed.
     */
    private static final Date EARLIER = new Date(SAVED.getTime() - 1000);

    @BeforeEach
    void setUp() {
        // Clearing first keeps records left by other tests out of the lookups.
        DataStore.get().clear();
        String t = "\"modifytime\": \"2026-12-01 10:00:00\"";
        // Each T is replaced with the shared modifytime pair before parsing. Analysis object 1 of
        // each kind points at draft 1, while rate analysis object 2 has no draft.
        DataStore.get().loadJson(("{\"md_forexquote\": [{\"id\": 1, T}], \"mrm_subject_system\": [{\"id\": 1, T}],"
                + " \"mrm_section_cfg\": [{\"id\": 1, T}], \"mrm_rate_draft\": [{\"id\": 1, T}], \"mrm_exrate_draft\": [{\"id\": 1, T}],"
                + " \"mrm_analysisobj\": [{\"id\": 1, \"draft\": 1, T}, {\"id\": 2, T}],"
                + " \"mrm_exrate_analysisobj\": [{\"id\": 1, \"draft\": 1, T}]}").replace("T", t));
    }

    /** A bill whose saved times equal its inputs' modify times, up to a fraction of a second. */
    private static DynamicObject bill(String entity) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        // Each input gets id 1 plus a field named key + "time" holding its recorded time, the pair
        // the tests then adjust.
        for (String key : new String[]{"forexquote", "subjectsystem", "sectioncfg", "currentanalysisobj"}) {
            bill.set(key, 1L);
            bill.set(key + "time", SAME_SECOND);
        }
        return bill;
    }

    @Test
    void rateGapNamesEachInputModifiedSinceTheCalculation() {
        DynamicObject bill = bill("mrm_gap_analysis");
        bill.set("draft", 1L);
        bill.set("drafttime", SAME_SECOND);
        // Forecast objects are multi-valued, and each entry row keeps the recorded time for one
        // selected object.
        bill.set("futureanalysisobj", new Object[]{2L});
        DynamicObject saved = bill.getDynamicObjectCollection("entryentity").addNew();
        saved.set("e_futureanalysisobj", 2L);
        saved.set("e_futureanalysisobjtime", SAME_SECOND);
        // With every recorded time at or after the stored modify times, nothing is reported.
        assertEquals(List.of(), GapAnalysisHelper.getChangedProps(bill));

        // Four inputs are made stale: the quote, the sections, the current object's draft and the
        // saved forecast row. The expected names follow input order.
        bill.set("forexquotetime", EARLIER);
        bill.set("sectioncfgtime", EARLIER);
        bill.set("drafttime", EARLIER);
        bill.getDynamicObjectCollection("entryentity").get(0).set("e_futureanalysisobjtime", EARLIER);
        // a changed draft is reported under the analysis object's name
        assertEquals(List.of("外汇报价", "期限区间", "当前业务分析对象", "预测业务分析对象"), GapAnalysisHelper.getChangedProps(bill));

        // The quote is current again, while the subject system and the current object itself are
        // made stale; drafttime also stays stale.
        bill.set("forexquotetime", SAME_SECOND);
        bill.set("subjectsystemtime", EARLIER);
        bill.set("currentanalysisobjtime", EARLIER);
        // a changed analysis object is named once and its draft is not checked then
        assertEquals(List.of("风险科目体系", "期限区间", "当前业务分析对象", "预测业务分析对象"), GapAnalysisHelper.getChangedProps(bill));

        // an object chosen after the calculation has no saved row
        saved.set("e_futureanalysisobjtime", SAME_SECOND);
        // Object 1 is added to the selection with no entry row. The forecast objects are still
        // reported even though object 2's row is current again.
        bill.set("futureanalysisobj", new Object[]{1L, 2L});
        // Index 3 is the forecast slot, because the subject system, sections and current object
        // are still stale ahead of it.
        assertEquals("预测业务分析对象", GapAnalysisHelper.getChangedProps(bill).get(3));
    }

    @Test
    void exchangeRateGapReadsTheDraftTimeFromTheStoreWhenItWasSaved() {
        DynamicObject bill = bill("mrm_exrate_gap_analysis");
        // With no draftmodifytime set and no stale input, the result is empty.
        assertEquals(List.of(), GapAnalysisHelper.getExRateGapChangedProps(bill));
        bill.set("draftmodifytime", SAME_SECOND);
        assertEquals(List.of(), GapAnalysisHelper.getExRateGapChangedProps(bill));
        // A stale draft time and a stale subject system give two names. The exchange-rate labels
        // differ from the rate gap's, and the draft change appears under the analysis object's
        // name.
        bill.set("draftmodifytime", EARLIER);
        bill.set("subjectsystemtime", EARLIER);
        assertEquals(List.of("科目体系", "分析对象"), GapAnalysisHelper.getExRateGapChangedProps(bill));
    }
}
