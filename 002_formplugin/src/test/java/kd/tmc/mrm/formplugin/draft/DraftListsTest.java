/*
 * Tests three list views over a small data set that is reloaded before each test: the enable
 * operation of mrm_rate_draft_cfg, the risktype filter of mrm_rate_draft_log, and the summary
 * column of mrm_exrate_draft. Each test opens a list through openList, then reads rows or
 * operation results from it.
 */
package kd.tmc.mrm.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

class DraftListsTest {

    @BeforeEach
    void setUp() {
        DataStore.get().clear();
        // Config 1 starts disabled. Draft 61 has one entry with count 2 but no datasource, and one
        // entry with datasource 12 and count 1.
        DataStore.get().loadJson("""
                {"mrm_rate_draft_cfg": [{"id": 1, "number": "CFG-1", "enable": false}],
                 "mrm_rate_draft_log": [{"id": 21, "billno": "LOG-IN", "risktype": "inrate"},
                                        {"id": 22, "billno": "LOG-EX", "risktype": "exrate"}],
                 "mrm_draft_datasource": [{"id": 12, "number": "DS02", "name": "银行存款余额"}],
                 "mrm_exrate_draft": [{"id": 61, "billno": "DG1", "entryentity": [{"count": 2}, {"datasource": 12, "count": 1}]}]}""");
    }

    private static ListView openList(String entity, String riskType) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(entity, false, 0, true);
        // A null riskType sets no parameter, and the last log assertion needs this so that it sees
        // both rows.
        if (riskType != null) {
            parameter.setCustomParam("risktype", riskType);
        }
        return (ListView) SessionManager.getCurrent().open(parameter, null);
    }

    @Test
    void enableIsCancelledWithoutASelectedConfiguration() {
        ListView list = openList("mrm_rate_draft_cfg", null);
        // With no selection the operation fails and the stored flag stays false; after id 1 is
        // selected it succeeds, and the reloaded flag is true.
        assertFalse(list.invokeOperation("enable").isSuccess());
        assertFalse(BusinessDataServiceHelper.loadSingle(1L, "mrm_rate_draft_cfg").getBoolean("enable"));
        list.select(1L);
        assertTrue(list.invokeOperation("enable").isSuccess());
        assertTrue(BusinessDataServiceHelper.loadSingle(1L, "mrm_rate_draft_cfg").getBoolean("enable"));
    }

    @Test
    void logListDefaultsItsRiskTypeFilterToThePassedRiskType() {
        assertEquals(List.of("LOG-EX"), billNos(openList("mrm_rate_draft_log", "exrate")));
        assertEquals(List.of("LOG-IN"), billNos(openList("mrm_rate_draft_log", "inrate")));
        assertEquals(List.of("LOG-IN", "LOG-EX"), billNos(openList("mrm_rate_draft_log", null)));
    }

    @Test
    void exRateDraftSummaryLeavesOutAnEntryWithoutADataSource() {
        // Only the datasource 12 entry counts, so the summary is its name followed by count 1 in
        // brackets.
        assertEquals("银行存款余额【1】", openList("mrm_exrate_draft", null).getRows().get(0).getString("summary"));
    }

    private static List<String> billNos(ListView list) {
        return list.getRows().stream().map(r -> r.getString("billno")).toList();
    }
}
