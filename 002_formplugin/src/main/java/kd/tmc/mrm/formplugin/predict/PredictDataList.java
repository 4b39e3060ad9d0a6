/*
 * List plugin for predicted business data that ties selected rows to analysis objects. setFilter
 * shows only rows flagged predict whose ratedraft is empty or zero. The filter-panel F7 and the
 * column filter for bill type both use the same reduced set of bill type numbers. The buildobj
 * operation opens a new analysis object form and passes the selected ids to it. The addobj
 * operation opens an F7 list of future-type analysis objects; when one is picked, closedCallBack
 * appends the selected ids to that object's draftdataentry rows, skipping ids it already holds,
 * and saves it.
 */
package kd.tmc.mrm.formplugin.predict;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.mrm.common.enums.AnalysisObjTypeEnum;
import kd.tmc.mrm.common.enums.RateBillTypeEnum;

public class PredictDataList extends AbstractTmcListPlugin implements BeforeFilterF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering on the filter container routes its F7 lookups to beforeF7Select below.
        FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);
    }

    /**
     * filter过滤条件F7选择之前事件
     *
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String fieldName = event.getFieldName();
        if ("billtype.number".equals(fieldName) || "billtype.name".equals(fieldName)) {
            List<QFilter> qfilters = event.getQfilters();
            // Bill types are limited to RateBillTypeEnum values minus the two balance types;
            // filterColumnSetFilter repeats this list, so both must be changed together.
            qfilters.add(new QFilter("number", "in", RateBillTypeEnum.getValues().stream().filter(e -> !e.equals("bei_bankbalance") && !e.equals("ifm_accountbalance")).toArray()));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("buildobj".equals(operateKey)) {
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            List<Long> selectedIdList = new ArrayList<>(selectedRows.size());
            // With no selection the user gets a tip and no form opens.
            if (selectedRows.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请先选择预测业务数据再构建对象。", "PredictDataList_1", "tmc-mrm-formplugin", new Object[0]));
                return;
            }

            for (ListSelectedRow listSelectedRowValue : selectedRows) {
                // Each row's primary key is cast to Long, so the list's keys must be Long values.
                selectedIdList.add((Long) listSelectedRowValue.getPrimaryKeyValue());
            }
            Long rateDraftId = 0L;  //RATEDRAFTID
            BillShowParameter parameter = new BillShowParameter();
            parameter.setCustomParam("ratedraft", rateDraftId);
            // The selected ids travel to the new form under the ratedraftid key as a List<Long>,
            // and the draft id travels under ratedraft.
            parameter.setCustomParam("ratedraftid", selectedIdList);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);  //新增打开方式-主页签
            parameter.setFormId("mrm_analysisobj");
            // The callback is tagged buildobj, but closedCallBack only acts on addobj, so closing
            // the new form triggers nothing here.
            parameter.setCloseCallBack(new CloseCallBack(this, "buildobj"));
            parameter.setCaption(ResManager.loadKDString("构建分析对象", "PredictDataList_2", "tmc-mrm-formplugin", new Object[0]));
            getView().showForm(parameter);
        }

        if ("addobj".equals(operateKey)) {
            // When the inherited selection helper returns an empty list, the picker is not opened
            // and no message is shown.
            if (EmptyUtil.isEmpty(getSelectedIdList()))
                return;
            Long rateDraftId = 0L;
            // Candidate objects must be of the future type and, through the chained conditions,
            // have no scheme (zero or null) and a draftid equal to rateDraftId, zero, or null.
            QFilter qFilter = new QFilter("scheme", "=", 0L)
                    .or("scheme", "is null", null)
                    .and("objtype", "=", AnalysisObjTypeEnum.FUTURE.getValue())
                    .and(new QFilter("draftid", "=", rateDraftId)
                            .or("draftid", "=", 0L)
                            .or("draftid", "is null", null)
                    );
            ListShowParameter parameter = ShowFormHelper.createShowListForm("mrm_analysisobj", false, 1, true);
            ListFilterParameter filterParameter = new ListFilterParameter();
            filterParameter.setFilter(qFilter);
            parameter.setListFilterParameter(filterParameter);
            parameter.setCloseCallBack(new CloseCallBack(this, "addobj"));
            parameter.setCaption(ResManager.loadKDString("加入分析对象", "PredictDataList_3", "tmc-mrm-formplugin", new Object[0]));
            // The bos_listf7 form id turns the list into a selection dialog, and the picked rows
            // come back as a ListSelectedRowCollection in closedCallBack.
            parameter.setFormId("bos_listf7");
            parameter.setMustInput(true);
            getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object rtn = e.getReturnData();
        // A cancelled picker returns null, so nothing is changed unless a row was chosen in the
        // addobj dialog.
        if (rtn != null && "addobj".equals(e.getActionId())) {
            List<Long> selectedIdList = getSelectedIdList();
            Long rateDraftId = 0L;
            //获取汇率标版信息
            DynamicObject rateDraft = BusinessDataServiceHelper.loadSingle("mrm_rate_draft", "billno,draftcreatetime", new QFilter[]{
                    new QFilter("id", QCP.equals, rateDraftId),
            });
            String props = String.join(",", "modifytime", "draftdatabillno", "drafttime", "draftid", "draftdataentry.seq", "draftno");
            // Only the first returned row is used, loaded with just the fields read or written
            // below.
            DynamicObject analysisObj = BusinessDataServiceHelper.loadSingle(((ListSelectedRowCollection) rtn).get(0).getPrimaryKeyValue(), "mrm_analysisobj", props);
            if (rateDraft != null) {
                analysisObj.set("drafttime", rateDraft.get("draftcreatetime"));
                analysisObj.set("draftno", rateDraft.get("billno"));
                analysisObj.set("draftid", rateDraft.getLong("id"));
            }

            // Collects the ids already linked in the entry; a row with no draftdatabillno maps to
            // null, which never equals a selected id.
            Set<Long> idSet = analysisObj.getDynamicObjectCollection("draftdataentry").stream()
                    .map(o -> {
                        if (o.getDynamicObject("draftdatabillno") != null)
                            return o.getDynamicObject("draftdatabillno").getLong("id");
                        else {
                            return null;
                        }
                    }).collect(Collectors.toSet());

            // Example: selected ids 1, 2 and 3 with 2 already linked gives an addSet of {1, 3};
            // the Set also drops repeated selections.
            Set<Long> addSet = selectedIdList.stream().filter(o -> !idSet.contains(o)).collect(Collectors.toSet());

            // New rows continue after the highest existing seq, and an empty entry starts from 0.
            // Example: seqs 1 to 4 plus two new ids gives 5 and 6, in the set's iteration order.
            Optional<Integer> seqOptional = analysisObj.getDynamicObjectCollection("draftdataentry").stream()
                    .map((o) -> o.getInt("seq"))
                    .reduce(Integer::max);    //获取最后的seq

            //遍历，新增
            int seq = seqOptional.orElse(0);
            for (Long selectedId : addSet) {
                DynamicObject row = analysisObj.getDynamicObjectCollection("draftdataentry").addNew();
                row.set("draftdatabillno", selectedId);
                seq++;
                row.set("seq", seq);
            }
            // The modify time is stamped and the object saved even when addSet is empty.
            analysisObj.set("modifytime", new Date());

            //保存分析对象
            SaveServiceHelper.save(new DynamicObject[]{analysisObj});
            // When every selected id was already present, a tip is shown; partial overlap reports
            // the count removed (3 selected with 1 already linked reports 1); otherwise a success
            // notice is shown.
            if (addSet.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("选择的数据都已经加入过所选的分析对象，不要重复加入。", "PredictDataList_4", "tmc-mrm-formplugin", selectedIdList.size() - addSet.size()));
            } else {
                if (selectedIdList.size() > addSet.size()) {
                    getView().showTipNotification(ResManager.loadKDString("存在%s条重复数据，已对重复数据剔除。", "PredictDataList_5", "tmc-mrm-formplugin", selectedIdList.size() - addSet.size()));
                } else {
                    getView().showSuccessNotification(ResManager.loadKDString("加入成功。", "PredictDataList_6", "tmc-mrm-formplugin"));
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //设置过滤条件，未被汇率标板应用的业务数据
        List<QFilter> qFilters = e.getQFilters();
        // These two conditions are appended to whatever the base class adds, so the list shows
        // only predict rows not yet applied to a rate draft.
        qFilters.add(QFilter.isNull("ratedraft").or("ratedraft", QCP.equals, 0));
        qFilters.add(new QFilter("predict", QCP.equals, true));
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        // Only the billtype.name column filter is narrowed, with the same number list used by
        // beforeF7Select.
        if ("billtype.name".equals(fieldName)) {
            List<QFilter> qFilters = args.getQFilters();
            qFilters.add(new QFilter("number", "in", RateBillTypeEnum.getValues().stream().filter(e -> !e.equals("bei_bankbalance") && !e.equals("ifm_accountbalance")).toArray()));
        }
    }
        
}
