/*
 * Fills an exchange-rate draft in one pass. The draft is reloaded for an update and created dated
 * today otherwise, then saved as RUNNING. Each entry row of each enabled mrm_exrate_draft_cfg then
 * has its source fetched through RateDraftHelper.fetch, the fetched rows saved and one log entry
 * written. The draft is saved as FINISH whatever the outcome. The log is saved last, and its
 * header status is success only if no fetch returned an error.
 */
package kd.tmc.mrm.business.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.mrm.common.enums.DraftLogTypeEnum;
import kd.tmc.mrm.common.enums.DraftStatusEnum;
import kd.tmc.mrm.common.enums.ExecTypeEnum;
import kd.tmc.mrm.common.helper.RateDraftHelper;

/**
 * 汇率业务底稿取数任务：手工执行时按已启用的汇率底稿配置生成当天底稿；
 * 更新时把所选数据源(sourceIds)重新取数到底稿(draftId)。每次执行记一条取数日志。
 */
public class ExRateDraftCreateTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        String execType = (String) params.get("exectype");
        // Only the UPDATE value selects update mode; any other exectype, null included, creates a
        // new draft.
        boolean update = ExecTypeEnum.UPDATE.getValue().equals(execType);
        // Read only in update mode, since the skip check below short-circuits on update, so create
        // runs may omit it. In update mode it is matched against Long ids, so it must hold Long
        // values for List.contains to find them.
        List<?> sourceIds = (List<?>) params.get("sourceIds");
        DynamicObject draft = update ? BusinessDataServiceHelper.loadSingle(params.get("draftId"), "mrm_exrate_draft")
                : RateDraftHelper.newDraft("mrm_exrate_draft", DateUtils.getCurrentDate());
        // Persisted before any fetch, so the draft shows RUNNING while sources are processed.
        draft.set("draftstatus", DraftStatusEnum.RUNNING.getValue());
        SaveServiceHelper.save(new DynamicObject[]{draft});

        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mrm_rate_draft_log");
        log.set("draftno", draft.getString("billno"));
        log.set("risktype", DraftLogTypeEnum.EXRATE.getValue());
        log.set("exectype", execType);
        log.set("starttime", new Date());
        // Starts true and is ANDed with each source's result, so one failing source fails the
        // whole log; with no enabled config rows it stays success.
        boolean success = true;
        // A source listed in several enabled configs, or twice in one, is fetched once per
        // listing.
        DynamicObject[] cfgs = BusinessDataServiceHelper.load("mrm_exrate_draft_cfg", "entryentity.sourcebill,entryentity.ruleid",
                new QFilter("enable", "=", true).toArray());
        for (DynamicObject cfg : cfgs) {
            for (DynamicObject row : cfg.getDynamicObjectCollection("entryentity")) {
                DynamicObject dataSource = row.getDynamicObject("sourcebill");
                if (update && !sourceIds.contains(dataSource.getLong("id"))) {
                    continue;
                }
                // Snapshot taken before fetch, so only entries this source had before the run can
                // be removed below.
                List<DynamicObject> oldEntries = draft.getDynamicObjectCollection("entryentity").stream()
                        .filter(e -> e.getLong("datasource.id") == dataSource.getLong("id")).toList();
                List<DynamicObject> data = new ArrayList<>();
                // Returns null on success or an error text; the rows it produces are collected in
                // data and saved below.
                String error = RateDraftHelper.fetch(draft, dataSource, row.getString("ruleid"), "exratedraft", data);
                if (update && error == null) {
                    // 重新取数成功后才删除该数据源原先转换生成的底稿数据和底稿分录，手工新增和导入的数据保留
                    DeleteServiceHelper.delete("mrm_exrate_draft_data", new QFilter("exratedraft", "=", draft.getPkValue())
                            .and("billtype", "=", dataSource.getString("sourcebill.id")).and("bizdatasource", "=", "convert").toArray());
                    // Only changes the in-memory collection; the removal reaches the database with
                    // the draft save after the loop.
                    draft.getDynamicObjectCollection("entryentity").removeAll(oldEntries);
                }
                // Runs even when fetch returned an error, so whatever rows it collected are still
                // saved; in create mode nothing old is deleted first.
                SaveServiceHelper.save(data.toArray(new DynamicObject[0]));
                DynamicObject logRow = log.getDynamicObjectCollection("entryentity").addNew();
                logRow.set("sourcebill", dataSource);
                // e_count is the number of rows fetched for this source; e_detail stays null on
                // success.
                logRow.set("e_count", data.size());
                logRow.set("e_execstatus", error == null ? "success" : "fail");
                logRow.set("e_detail", error);
                success &= error == null;
            }
        }
        // FINISH is set even when some source failed; failures are visible only in the log.
        draft.set("draftstatus", DraftStatusEnum.FINISH.getValue());
        SaveServiceHelper.save(new DynamicObject[]{draft});
        log.set("execstatus", success ? "success" : "fail");
        log.set("endtime", new Date());
        // Saved last, so an exception thrown earlier leaves no log and the draft still RUNNING.
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
