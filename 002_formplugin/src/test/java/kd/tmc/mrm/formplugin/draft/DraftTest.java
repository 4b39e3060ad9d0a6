/*
 * Drives the draft forms step by step through the session's views, as a user would. It covers
 * config preview and rule picking, a save whose confirm disables the already enabled config,
 * exectask and updatedraft with their guards, the links of the draft data list, and analysis
 * objects built from predict data. Each test reloads draft.json into the shared DataStore and
 * empties the session. It then opens forms with bill or list and follows what they open through
 * top(), so each step depends on the order in which views were opened before it.
 */
package kd.tmc.mrm.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 底稿配置、汇率底稿、底稿数据及预测业务数据，按用户操作走第一版插件
 */
class DraftTest {

    @BeforeEach
    void load() throws IOException {
        DataStore.get().clear();
        // Empties the session's view stack as well; otherwise top() could return a view left over
        // from an earlier test.
        SessionManager.getCurrent().clear();
        DataStore.get().loadFile(Path.of("../example/data/draft.json"));
    }

    @Test
    void f1RateConfigPreviewRulePickerAndConfirmedSave() {
        FormView cfg = bill("mrm_rate_draft_cfg", 21L);
        cfg.invokeOperation("draftview");
        ListView data = (ListView) top();
        // draftview on config 21 opens a preview list of mrm_rate_draft_data that holds the two
        // loan bills.
        assertEquals("mrm_rate_draft_data", data.getBillFormId());
        assertEquals(List.of("LN001", "LN002"), col(data.getRows(), "bizbillno"));

        // Clearing ruletext on row 0 also clears its ruleid (see
        // ruleClearedWithRuleTextOrSourceBill), so only the picker's confirm puts R1 back.
        cfg.input("ruletext", "", 0);
        cfg.invokeOperation("select_rule");
        FormView picker = top();
        picker.openF7("rule", -1);
        // The rule F7 offers only R1. Confirming the picker writes the id and its display text
        // into row 0 of the config.
        assertEquals(List.of("R1"), col(((ListView) top()).getRows(), "id"));
        picker.input("rule", "R1", -1);
        picker.getControl("btnok").click();
        assertEquals("R1", cfg.getModel().getValue("ruleid", 0));
        assertEquals("贷款生成利率底稿", cfg.getModel().getValue("ruletext", 0));

        FormView added = bill("mrm_rate_draft_cfg", null);
        added.input("number", "RC02", -1);
        added.getModel().createNewEntryRow("entryentity");
        // The new entry row has no sourcebill, so config_rule stops with a tip before any rule
        // form opens.
        added.invokeOperation("config_rule");
        assertEquals("tip: 请先选择“数据源”。", last(added));
        added.openF7("sourcebill", 0);
        assertEquals(List.of("11"), col(((ListView) top()).getRows(), "id"));
        added.input("sourcebill", 11L, 0);
        added.input("ruleid", "R1", 0);
        added.invokeOperation("config_rule");
        // The rule form is the last form shown. Its parameters name the row's source and target
        // entities, the rule id, and the app used for the rights check.
        FormShowParameter rule = added.getShownForms().get(added.getShownForms().size() - 1);
        assertEquals("botp_convertrule", rule.getFormId());
        // Map equality ignores key order, so only the four entries matter.
        assertEquals(Map.of("SourceBill", "cfm_loanbill", "TargetBill", "mrm_rate_draft_data", "ruleId", "R1", "checkRightAppId", "mrm"), rule.getCustomParams());
        added.invokeOperation("saveconfig");
        // RC01 is already enabled, so saving asks first; answering yes leaves RC02 as the only
        // enabled config.
        assertEquals("confirm: 存在已启用的RC01底稿配置，系统将禁用后再保存，是否继续？", last(added));
        added.answerConfirm(true);
        assertEquals(List.of("RC02"), col(QueryServiceHelper.query("mrm_rate_draft_cfg", "number", new QFilter("enable", "=", true).toArray()), "number"));
    }

    @Test
    void f2ExRateConfigPreviewAndDisabledRules() {
        FormView cfg = bill("mrm_exrate_draft_cfg", 31L);
        cfg.openF7("sourcebill", 0);
        // For the exrate config, the sourcebill F7 lists only data source 12.
        assertEquals(List.of("12"), col(((ListView) top()).getRows(), "id"));
        cfg.invokeOperation("draftview");
        ListView data = (ListView) top();
        // The preview list hides add and the filter container but keeps the close button.
        assertFalse(data.isVisible("add"));
        assertFalse(data.isVisible("filtercontainerap"));
        assertTrue(data.isVisible("tblclose"));
        // 预览不按默认组织过滤：两个数据源的五行都在
        assertEquals(5, data.getRows().size());
        // 样例底稿不影响当天正式取数
        ListView drafts = list("mrm_exrate_draft");
        // The expected message is the one for a started background run, not the refusal that
        // f4ExecTaskLinksSummaryAndUpdate meets once today's draft exists.
        drafts.invokeOperation("exectask");
        assertEquals("tip: 已执行“手工执行取数”，后台执行中，请稍后查询。", last(drafts));

        cfg.getModel().setValue("ruleid", "R3", 0);
        cfg.invokeOperation("draftview");
        assertEquals("tip: 数据源“银行存款余额”的匹配规则不存在或已禁用。", last(cfg));
        // Saving clears the rule in row 0 of the model but keeps R4 in row 1.
        cfg.invokeOperation("save");
        assertNull(cfg.getModel().getValue("ruleid", 0));
        assertEquals("R4", cfg.getModel().getValue("ruleid", 1));
        // 清空在保存之后，库里仍是已禁用的规则
        assertEquals("R3", BusinessDataServiceHelper.loadSingle(31L, "mrm_exrate_draft_cfg").getDynamicObjectCollection("entryentity").get(0).getString("ruleid"));

        // A null filter deletes every cfm_loanbill, so once row 0 uses R2, the 外币贷款 source has no
        // bills to fetch.
        DataStore.get().delete("cfm_loanbill", null);
        cfg.getModel().setValue("ruleid", "R2", 0);
        cfg.invokeOperation("draftview");
        assertEquals("tip: 数据源“外币贷款”没有可取数的业务单据。", last(cfg));
    }

    @Test
    void f4ExecTaskLinksSummaryAndUpdate() {
        ListView drafts = list("mrm_exrate_draft");
        drafts.invokeOperation("exectask");
        // exectask is expected to create one draft dated today; queryOne picks it, and its status
        // must already be finish.
        DynamicObject today = QueryServiceHelper.queryOne("mrm_exrate_draft", "id,billno,draftstatus",
                new QFilter("draftcreatedate", "=", DateUtils.getCurrentDate()).toArray());
        long id = today.getLong("id");
        assertEquals("finish", today.getString("draftstatus"));
        // Each data source is listed with its row count: 3 bank balance rows and 2 loans.
        assertEquals("银行存款余额【3】, 外币贷款【2】", summary(drafts, id));

        // The draftstatus link opens the log list. Its entry counts follow the same 3 and 2, and
        // its first row carries the draft's billno and risktype exrate.
        drafts.clickHyperlink("draftstatus", id, null);
        DynamicObjectCollection logs = ((ListView) top()).getRows();
        assertEquals(List.of("3", "2"), col(logs, "entryentity.e_count"));
        assertEquals(List.of(today.getString("billno"), "exrate"), List.of(logs.get(0).getString("draftno"), logs.get(0).getString("risktype")));
        drafts.clickHyperlink("billno", id, null);
        // 底稿数据列表默认只看本组织(总部)的数据
        assertEquals(3, ((ListView) top()).getRows().size());
        // The data list opened from billno carries the draft id as custom parameter exratedraft,
        // which the add operation uses to prefill the draft (see f5).
        assertEquals(id, (Long) top().getFormShowParameter().getCustomParam("exratedraft"));
        // 手工新增一行银行存款余额数据，更新该数据源时保留
        ((ListView) top()).invokeOperation("add");
        top().input("billtype", "bei_bankbalance", -1);
        top().input("bizdatasource", "manual", -1);
        top().invokeOperation("save");

        // Adds bank balance 104 and loan LN003 after the first run, so an update has new bills to
        // pick up.
        DataStore.get().loadJson("{\"bei_bankbalance\": [{\"id\": 104, \"org\": 2, \"accountbank\": 2, \"currency\": 2, \"amount\": 70}],"
                + " \"cfm_loanbill\": [{\"id\": 203, \"billno\": \"LN003\", \"org\": 1, \"currency\": 2, \"amount\": 9}]}");
        drafts.select(id);
        drafts.invokeOperation("updatedraft");
        FormView dialog = top();
        dialog.getControl("btnok").click();
        // Confirming the dialog with no sourcebill fails the required-field check.
        assertEquals("field tip: sourcebill: 不能为空", last(dialog));
        dialog.openF7("sourcebill", -1);
        assertEquals(List.of("12", "13"), col(((ListView) top()).getRows(), "id"));
        // Only source 12 is updated, so LN003 is ignored. The loan count stays 2 while bank
        // balance grows from 3 to 4.
        dialog.input("sourcebill", List.of(12L), -1);
        dialog.getControl("btnok").click();
        assertEquals("tip: 已执行“更新底稿数据”，后台执行中，请稍后查询。", last(drafts));
        assertEquals("银行存款余额【4】, 外币贷款【2】", summary(drafts, id));
        // Seven rows: 4 bank balance rows, plus 2 loans, plus the manual row.
        assertEquals(7, QueryServiceHelper.query("mrm_exrate_draft_data", "id", new QFilter("exratedraft", "=", id).toArray()).size());

        // 规则已禁用：更新失败，底稿数据和分录不变，日志记失败
        DynamicObject rule = DataStore.get().find("botp_convertrule", "R2");
        rule.set("enabled", false);
        DataStore.get().save(rule);
        drafts.invokeOperation("updatedraft");
        top().input("sourcebill", List.of(12L), -1);
        top().getControl("btnok").click();
        assertEquals("银行存款余额【4】, 外币贷款【2】", summary(drafts, id));
        assertEquals(7, QueryServiceHelper.query("mrm_exrate_draft_data", "id", new QFilter("exratedraft", "=", id).toArray()).size());
        // Logs with exectype update come in order: first the earlier update, then the one run with
        // R2 disabled.
        assertEquals(List.of("success", "fail"), col(QueryServiceHelper.query("mrm_rate_draft_log", "execstatus", new QFilter("exectype", "=", "update").toArray()), "execstatus"));

        drafts.invokeOperation("exectask");
        // A draft dated today now exists, so a second exectask is refused.
        assertEquals("tip: 当前系统日期已存在汇率底稿，不允许重复执行。", last(drafts));
    }

    @Test
    void exectaskAndUpdateGuards() {
        ListView drafts = list("mrm_exrate_draft");
        drafts.select(61L);
        drafts.invokeOperation("updatedraft");
        // Draft 61 is not dated today, so updatedraft is refused before any dialog opens.
        assertEquals("tip: 只能更新底稿取数日期为当天的底稿。", last(drafts));
        DataStore.get().loadJson("{\"mrm_exrate_draft\": [{\"id\": 62, \"draftstatus\": \"running\", \"draftcreatedate\": \""
                + DateUtils.formatString(DateUtils.getCurrentDate(), "yyyy-MM-dd") + "\"}]}");
        drafts.invokeOperation("exectask");
        assertEquals("tip: 取数失败，存在正在执行的底稿取数任务，请结束后再试。", last(drafts));
        drafts.select(62L);
        drafts.invokeOperation("updatedraft");
        // exectask and updatedraft each refuse with a message about the running task, and neither
        // opens a dialog, so the list stays on top.
        assertEquals(2, drafts.getMessages().stream().filter(m -> m.contains("正在执行")).count());
        assertSame(drafts, top());
        // The refused exectask created nothing; draft 62 is still the only draft dated today.
        assertEquals(1, QueryServiceHelper.query("mrm_exrate_draft", "id", new QFilter("draftcreatedate", "=", DateUtils.getCurrentDate()).toArray()).size());
    }

    @Test
    void f5DraftDataListFiltersLinksAddAndModify() {
        ListShowParameter p = ShowFormHelper.createShowListForm("mrm_exrate_draft_data", true, 0, false);
        p.setCustomParam("exratedraft", 61L);
        // Opens the data list of draft 61 with both the custom parameter and an explicit filter;
        // rows 71 and 73 are expected.
        p.getListFilterParameter().setFilter(new QFilter("exratedraft", "=", 61L));
        ListView data = (ListView) SessionManager.getCurrent().open(p, null);
        assertEquals(List.of("71", "73"), col(data.getRows(), "id"));
        // openFilterF7 returns the filters applied to that field's F7: bill types are limited to
        // the two source entities, and bank accounts to orgs 1 and 2.
        assertEquals("number in [bei_bankbalance, cfm_loanbill]", data.openFilterF7("billtype.name").get(0).toString());
        assertEquals("openorg in [1, 2]", data.openFilterF7("bankaccount.bankaccountnumber").get(0).toString());

        // bizbillno opens a list holding source row 101 for row 71, and loan bill LN001 itself for
        // row 72. For row 73, a manual row, it only shows a tip.
        data.clickHyperlink("bizbillno", 71L, null);
        assertEquals(List.of("101"), col(((ListView) top()).getRows(), "id"));
        data.clickHyperlink("bizbillno", 72L, null);
        assertEquals("LN001", top().getModel().getValue("billno"));
        data.clickHyperlink("bizbillno", 73L, null);
        assertEquals("tip: 手工新增或数据导入的业务明细，不支持查看业务源单。", last(data));
        data.clickHyperlink("billno", 71L, null);
        assertEquals(OperationStatus.VIEW, top().getFormShowParameter().getStatus());
        assertEquals("DG20240102-DS02-1", top().getModel().getValue("billno"));

        data.invokeOperation("add");
        // add prefills exratedraft with draft 61, which was passed as the custom parameter.
        assertEquals(61L, ((DynamicObject) top().getModel().getValue("exratedraft")).getPkValue());
        // Row 72 can be selected and modified even though it is not among the listed rows.
        data.select(72L);
        data.invokeOperation("mod");
        assertEquals(72L, top().getModel().getDataEntity().getPkValue());
    }

    @Test
    void f6PredictDataBuildAndAddObjWithDuplicates() {
        ListView predict = list("mrm_rate_predict_data");
        assertEquals(List.of("41", "42", "43"), col(predict.getRows(), "id"));
        assertEquals("number in [cfm_loanbill, cim_deposit]", predict.openFilterF7("billtype.number").get(0).toString());
        predict.invokeOperation("buildobj");
        assertEquals("tip: 请先选择预测业务数据再构建对象。", last(predict));
        predict.select(41L, 42L);
        // With 41 and 42 selected, buildobj opens an analysis object of type future with one entry
        // per selected row.
        predict.invokeOperation("buildobj");
        assertEquals("future", top().getModel().getValue("objtype"));
        assertEquals(List.of("41", "42"), col(top().getModel().getEntryEntity("draftdataentry"), "draftdatabillno"));

        predict.select(41L, 42L, 43L);
        // One of the three rows is reported as a duplicate and dropped, and object 51 ends with
        // 41, 42, 43 in seq 1 to 3.
        addObj(predict);
        assertEquals("tip: 存在1条重复数据，已对重复数据剔除。", last(predict));
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(51L, "mrm_analysisobj").getDynamicObjectCollection("draftdataentry");
        assertEquals(List.of("41", "42", "43"), col(rows, "draftdatabillno"));
        assertEquals(List.of("1", "2", "3"), col(rows, "seq"));
        addObj(predict);
        // All three rows are now in object 51, so the second add is refused.
        assertEquals("tip: 选择的数据都已经加入过所选的分析对象，不要重复加入。", last(predict));
    }

    @Test
    void ruleClearedWithRuleTextOrSourceBill() {
        FormView cfg = bill("mrm_exrate_draft_cfg", 31L);
        // Clearing ruletext clears ruleid on the same row; setting sourcebill on row 1 clears both
        // its ruleid and its ruletext.
        cfg.input("ruletext", "", 0);
        assertNull(cfg.getModel().getValue("ruleid", 0));
        cfg.input("sourcebill", 12L, 1);
        assertNull(cfg.getModel().getValue("ruleid", 1));
        assertNull(cfg.getModel().getValue("ruletext", 1));
        // Nothing here is saved, so the stored row 1 still holds R4.
        assertEquals("R4", BusinessDataServiceHelper.loadSingle(31L, "mrm_exrate_draft_cfg").getDynamicObjectCollection("entryentity").get(1).getString("ruleid"));
    }

    /** 加入分析对象：选择界面只列出无方案的预测业务对象，选中第一个后确定 */
    private static void addObj(ListView predict) {
        // The picker is expected to list only object 51; pressing btnok adds the predict rows
        // currently selected in the list.
        predict.invokeOperation("addobj");
        ListView picker = (ListView) top();
        assertEquals(List.of("51"), col(picker.getRows(), "id"));
        picker.select(51L);
        picker.getControl("btnok").click();
    }

    private static String summary(ListView drafts, long id) {
        // Finds the row with the given draft id; get() throws if the list has no such row.
        return drafts.getRows().stream().filter(r -> r.getLong("id") == id).findFirst().get().getString("summary");
    }

    private static FormView bill(String formId, Long pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        // With no pk the bill opens as new; with a pk it opens that record in EDIT status.
        if (pk != null) {
            p.setPkId(pk);
            p.setStatus(OperationStatus.EDIT);
        }
        return SessionManager.getCurrent().open(p, null);
    }

    private static ListView list(String formId) {
        return (ListView) SessionManager.getCurrent().open(ShowFormHelper.createShowListForm(formId, false, 0, true), null);
    }

    private static FormView top() {
        List<FormView> views = SessionManager.getCurrent().getViews();
        // Returns the view opened most recently; throws if the session has none.
        return views.get(views.size() - 1);
    }

    private static String last(FormView view) {
        List<String> messages = view.getMessages();
        // Returns the view's latest message, in the "tip: …" or "confirm: …" form the assertions
        // compare; throws on an empty list.
        return messages.get(messages.size() - 1);
    }

    private static List<String> col(List<DynamicObject> rows, String key) {
        // Reads every field as a string, so ids compare as "41" and not as 41.
        return rows.stream().map(r -> r.getString(key)).toList();
    }
}
