/*
 * Guards and launches the exchange-rate draft operations from a list of mrm_exrate_draft records,
 * and enriches that list with a per-draft data-source summary. The exectask and updatedraft
 * operations are checked in beforeDoOperation and finished in afterDoOperation. Both end in
 * dispatchRealTimeJob, which sends a realtime background job with an exectype parameter. Update is
 * a three-step flow: checks on the selected draft, then a modal source-picking dialog, then
 * closedCallBack, which builds the job parameters from the dialog's return object and the current
 * selection. Hyperlinks on the bill number and status open filtered lists of draft data rows and
 * draft logs.
 */
package kd.tmc.mrm.formplugin.draft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.mrm.common.enums.DraftLogTypeEnum;
import kd.tmc.mrm.common.enums.DraftStatusEnum;
import kd.tmc.mrm.common.enums.ExecTypeEnum;

/**
 * @Description 汇率业务底稿
 */
public class ExRateDraftList extends AbstractTmcListPlugin {

    /**
     * Operation key for the manual fetch; it is matched in beforeDoOperation and afterDoOperation.
     */
    public static final String EXEC_TASK = "exectask";
    /**
     * Operation key for the update; it is also the close-callback action id that routes the
     * dialog's result in closedCallBack.
     */
    public static final String UPDATE_DRAFT = "updatedraft";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        if (UPDATE_DRAFT.equals(op.getOperateKey())) {
            Long selectedId = getSelectedId();
            if (EmptyUtil.isEmpty(selectedId)) {
                args.setCancel(true);
            }
            // Reads only the creation date and status of the selected draft, which are the two
            // values the update checks need.
            QFilter filter = new QFilter("id", "=", selectedId);
            DynamicObject draft = QueryServiceHelper.queryOne("mrm_exrate_draft",
                    "draftcreatedate,draftstatus",
                    filter.toArray());
            if (draft != null) {
                Date date = draft.getDate("draftcreatedate");
                // An update is allowed only on the calendar day the draft was created; for
                // example, a draft created yesterday is rejected with a tip.
                if (!DateUtils.isSameDay(DateUtils.getCurrentDate(), date)) {
                    getView().showTipNotification(ResManager.loadKDString("只能更新底稿取数日期为当天的底稿。", "ExRateDraftList_3", "tmc-mrm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                String draftstatus = draft.getString("draftstatus");
                if (DraftStatusEnum.RUNNING.getValue().equals(draftstatus)) {
                    getView().showTipNotification(ResManager.loadKDString("取数失败，存在正在执行的底稿取数任务，请结束后再试。", "ExRateDraftList_4", "tmc-mrm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }

        if (EXEC_TASK.equals(op.getOperateKey())) {
            // Looks for a draft already created on today's date, so at most one manual fetch
            // produces a draft per day.
            QFilter filter = new QFilter("draftcreatedate", "=", DateUtils.getCurrentDate());
            DynamicObject draft = QueryServiceHelper.queryOne("mrm_exrate_draft", "billno,draftstatus"
                    , filter.toArray());
            // With no draft for today, the fetch goes ahead unchecked.
            if (draft == null) {
                return;
            }
            String draftStatus = draft.getString("draftstatus");
            if (DraftStatusEnum.FINISH.getValue().equals(draftStatus)) {
                // 已存在当天底稿数据不允许重复执行
                getView().showTipNotification(ResManager.loadKDString("当前系统日期已存在汇率底稿，不允许重复执行。", "ExRateDraftList_5", "tmc-mrm-formplugin", new Object[0]));
                args.setCancel(true);
            } else if (DraftStatusEnum.RUNNING.getValue().equals(draftStatus)) {
                getView().showTipNotification(ResManager.loadKDString("取数失败，存在正在执行的底稿取数任务，请结束后再试。", "ExRateDraftList_4", "tmc-mrm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // The job is dispatched only when the operation itself reported success, so a cancelled or
        // failed exectask starts nothing.
        if (EXEC_TASK.equals(key) && e.getOperationResult().isSuccess()) {
            Map<String, Object> params = new HashMap<>();
            // MANUAL is sent as the job's exectype, which distinguishes it from the UPDATE run
            // dispatched in closedCallBack.
            params.put("exectype", ExecTypeEnum.MANUAL.getValue());
            dispatchRealTimeJob(params);
            String tipMsg = ResManager.loadKDString("已执行“手工执行取数”，后台执行中，请稍后查询。", "ExRateDraftList_0", "tmc-mrm-formplugin", new Object[0]);
            getView().showTipNotification(tipMsg);
        }
        if (UPDATE_DRAFT.equals(key)) {
            // Opens the data-source dialog modally in edit mode; the UPDATE_DRAFT action id on the
            // close callback is what closedCallBack switches on.
            FormShowParameter param = new FormShowParameter();
            param.setFormId("mrm_draft_ds_dialog");
            param.setCloseCallBack(new CloseCallBack(this, UPDATE_DRAFT));
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setStatus(OperationStatus.EDIT);
            // Passes the config entity name to the dialog as its entity custom parameter.
            param.setCustomParam("entity", "mrm_exrate_draft_cfg");
            getView().showForm(param);
        }
    }

    /**
     * Both dispatch paths share this job setup; only the params map differs between them.
     */
    private void dispatchRealTimeJob(Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("mrm");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("汇率业务底稿数据取数任务", "ExRateDraftList_6", "tmc-mrm-formplugin", new Object[0]));
        // A fresh random UUID gives each dispatch its own job id.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.tmc.mrm.business.task.ExRateDraftCreateTask");
        // Concurrent running is turned off for this job.
        jobInfo.setRunConcurrently(false);
        jobInfo.setParams(params);
        JobClient.dispatch(jobInfo);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A dialog closed without return data ends here, so nothing is dispatched.
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }
        switch (actionId) {
            case UPDATE_DRAFT:
                // The draft id comes from the list selection at the time the dialog closes, not
                // from the time the operation started.
                Long draftId = getSelectedId();
                DynamicObject dynamicObject = (DynamicObject) returnData;
                DynamicObjectCollection sourcebills = dynamicObject.getDynamicObjectCollection("sourcebill");
                // If no source bill was chosen, no job is sent and no tip is shown.
                if (!sourcebills.isEmpty()) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("exectype", ExecTypeEnum.UPDATE.getValue());
                    // Each collection row wraps a base-data reference in fbasedataid, and its id
                    // is collected. For example, sources with ids 101 and 205 give sourceIds [101,
                    // 205].
                    List<Long> sourceIds = sourcebills.stream().map(sourcebill -> {
                        return sourcebill.getDynamicObject("fbasedataid").getLong("id");
                    }).collect(Collectors.toList());
                    params.put("sourceIds", sourceIds);
                    params.put("draftId", draftId);
                    dispatchRealTimeJob(params);
                    String tipMsg = ResManager.loadKDString("已执行“更新底稿数据”，后台执行中，请稍后查询。", "ExRateDraftList_1", "tmc-mrm-formplugin", new Object[0]);
                    getView().showTipNotification(tipMsg);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Cancelling suppresses the default link action; instead, the draft's data rows are
        // listed, filtered by the exratedraft reference to the selected id.
        if ("billno".equals(fieldName)) {
            args.setCancel(true);
            Long selectedId = getSelectedId();
            QFilter qFilter = new QFilter("exratedraft", "=", selectedId);
            ListShowParameter param = ShowFormHelper.createShowListForm("mrm_exrate_draft_data", true, 0, false);
            ListFilterParameter filterParameter = new ListFilterParameter();
            filterParameter.setFilter(qFilter);
            // The selected draft id is also handed to the data list as a custom parameter, beside
            // the filter.
            param.setCustomParam("exratedraft", selectedId);
            param.setListFilterParameter(filterParameter);
            param.setShowTitle(false);
            getView().showForm(param);
        }
        // The status link resolves the draft's bill number first, because log rows are matched by
        // draftno rather than by id.
        if ("draftstatus".equals(fieldName)) {
            args.setCancel(true);
            Long selectedId = getSelectedId();
            QFilter filter = new QFilter("id", "=", selectedId);
            DynamicObject draft = QueryServiceHelper.queryOne("mrm_exrate_draft", "billno", filter.toArray());
            QFilter qFilter = new QFilter("draftno", "=", draft.getString("billno"));
            // Restricts the log list to exchange-rate entries, since risktype is also part of the
            // log filter.
            qFilter.and("risktype", "=", DraftLogTypeEnum.EXRATE.getValue());
            ListShowParameter param = ShowFormHelper.createShowListForm("mrm_rate_draft_log", true, 0, false);
            ListFilterParameter filterParameter = new ListFilterParameter();
            filterParameter.setFilter(qFilter);
            param.setListFilterParameter(filterParameter);
            param.setShowTitle(false);
            getView().showForm(param);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Swaps in the provider below so each loaded page gets its summary column filled in.
        args.setListDataProvider(new MyListDataProvider());
    }

    /**
     * Adds the summary on top of the standard page load, so paging and filtering stay with the
     * base provider.
     */
    static class MyListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Only the current page is enriched; an empty page is returned as-is without a second
            // query.
            DynamicObjectCollection dataList = super.getData(start, limit);
            if (dataList.isEmpty()) {
                return dataList;
            }
            List<Long> ids = dataList.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", ids);
            // Selecting entry fields returns one row per entry per draft, each aliased to number,
            // datasource and count.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("mrm_exrate_draft", "id,entryentity.datasource.number number,entryentity.datasource.name datasource,entryentity.count count",
                    qFilter.toArray());
            // Groups the entry rows back under their draft id so each page row can find its own
            // entries.
            Map<Long, List<DynamicObject>> map = dynamicObjects.stream().collect(Collectors.groupingBy(item -> item.getLong("id")));
            for (DynamicObject data : dataList) {
                List<DynamicObject> list = map.get(data.getLong("id"));
                // Sorting by data source number keeps the summary order the same on every load;
                // entries without a data source sort last.
                list.sort(Comparator.comparing(item -> item.getString("number"), Comparator.nullsLast(Comparator.naturalOrder())));
                // Builds labels such as X【3】; entries with an empty data source name are skipped.
                List<String> summary = new ArrayList<>(4);
                for (DynamicObject row : list) {
                    String sourcebillname = row.getString("datasource");
                    if (EmptyUtil.isNoEmpty(sourcebillname)) {
                        long sum = row.getLong("count");
                        summary.add(sourcebillname + "【" + sum + "】");
                    }
                }
                // For example, entries (A, Y, 5) and (B, X, 3) give "Y【5】, X【3】". When no label is
                // built, the summary field is left untouched.
                if (!summary.isEmpty()) {
                    data.set("summary", String.join(", ", summary));
                }
            }
            return dataList;
        }
    }
}
