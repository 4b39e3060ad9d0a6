/*
 * Controls the list of exchange-rate draft data. In the filter panel, bill-type choices are
 * limited to the codes of enabled "exrate" data sources, and bank-account choices are limited to
 * the bank orgs the user is authorised for. When opened with the "draftview" parameter, as
 * ExRateDraftConfigEdit does after generating sample data, it hides every toolbar item except
 * close, hides the filter panel and clears the org default. Hyperlinks open either the business
 * source document or the draft record itself. The "add" and "mod" operations open the draft data
 * form in a new tab.
 */
package kd.tmc.mrm.formplugin.draft;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * 汇率底稿数据列表
 */
public class ExRateDraftDataList extends AbstractTmcListPlugin implements ItemClickListener, BeforeFilterF7SelectListener {

    /**
     * Hooks lookups in the filter panel so that beforeF7Select can restrict bill-type and
     * bank-account choices.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // In preview mode, toolbar item ids are read from the cached list toolbar metadata. Every
        // item except "tblclose" is collected and then hidden, so the close button is the only one
        // left. A null or empty item list hides nothing, but the filter panel is still hidden.
        if ("draftview".equals(this.getView().getFormShowParameter().getShowParameter().getCustomParam("draftview"))) {
            Map<String, Object> barMap = FormMetadataCache.getListToolBar(getBillFormId());
            List<Map> barItems = (List<Map>) barMap.get("items");
            if (barItems != null && barItems.size() > 0) {
                List<String> barItemToHide = new ArrayList<>(barItems.size());
                for (Map<String, Object> item : barItems) {
                    if (!"tblclose".equals(item.get("id"))) {
                        barItemToHide.add((String) item.get("id"));
                    }
                }
                barItemToHide.forEach(v -> this.getView().setVisible(false, v));
            }
            this.getView().setVisible(false, "filtercontainerap");
        }
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String fieldName = event.getFieldName();
        // The bill-type lookup and the bill-type filter column (filterColumnSetFilter) both go
        // through filterBillType, so they offer the same choices.
        if ("billtype.name".equals(fieldName)) {
            List<QFilter> qfilters = event.getQfilters();
            filterBillType(qfilters);
        }
        if ("bankaccount.bankaccountnumber".equals(fieldName)) {
            List<QFilter> qfilters = event.getQfilters();
            // 选择账户,根据权限范围过滤
            List<Long> permOrgIds = getPermOrgIds();
            if (!EmptyUtil.isEmpty(permOrgIds)) {
                qfilters.add(new QFilter("openorg", "in", permOrgIds));
            }
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        if ("billtype.name".equals(fieldName)) {
            List<QFilter> qFilters = args.getQFilters();
            filterBillType(qFilters);
        }
    }

    /**
     * Gets the source document numbers of data sources with enable "1" and type "exrate" from
     * mrm_draft_datasource. It adds a filter keeping bill types whose number is in that list.
     */
    private void filterBillType(List<QFilter> qFilters){
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and("type", "=", "exrate");
        DynamicObjectCollection sourceBill = QueryServiceHelper.query("mrm_draft_datasource", "sourcebill.number", qFilter.toArray());
        List<String> numbers = sourceBill.stream().map(e -> e.getString("sourcebill.number")).collect(Collectors.toList());
        qFilters.add(new QFilter("number", "in", numbers));
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // When this list is shown inside the gap-detail list view, the default values of every
        // common filter column whose field name contains "org" are cleared. The match is on a
        // substring, so a name such as "openorg" is included too.
        IFormView parentView = this.getView().getParentView();
        if(parentView instanceof ListView && "mrm_exrate_gap_detail".equals(((ListView) parentView).getBillFormId())){
            //子表数据，不带出组织条件
            Iterator<FilterColumn> iterator = args.getCommonFilterColumns().iterator();
            while(iterator.hasNext()){
                FilterColumn commonFilterColumn = iterator.next();
                if(commonFilterColumn.getFilterField().getFieldName().contains("org")){
                    commonFilterColumn.getDefaultValues().clear();
                }
            }
        }
        // In preview mode, only the first column named exactly "org.id" has its default set to
        // null, so the sample rows are not narrowed by org.
        if ("draftview".equals(this.getView().getFormShowParameter().getShowParameter().getCustomParam("draftview"))) {
            for (FilterColumn commonFilterColumn : args.getCommonFilterColumns()) {
                if ("org.id".equals(commonFilterColumn.getFilterFieldName())) {
                    commonFilterColumn.setDefaultValue(null);
                    break;
                }
            }
        }
    }

    // 获取当前用户有权限的银行组织
    protected List<Long> getPermOrgIds() {
        // Passes the current user, this form's app id, the draft data entity and a fixed
        // permission item id to the org helper.
        String appId = this.getView().getFormShowParameter().getAppId();
        return TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                appId, "mrm_exrate_draft_data", "47150e89000000ac");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Cancels the default link action and loads the clicked record's source id, bill type and
        // data-source kind. Rows added by hand or by import ("manual" or "import") have no
        // business document, so only a tip is shown.
        if ("bizbillno".equals(fieldName)) {
            args.setCancel(true);
            BillListHyperLinkClickEvent e = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            ListSelectedRow currentRow = e.getCurrentRow();
            DynamicObject row = BusinessDataServiceHelper.loadSingle("mrm_exrate_draft_data", "sourcebillid,billtype,bizdatasource", new QFilter[]{
                    new QFilter("id", "=", currentRow.getPrimaryKeyValue())
            });
            if ("manual".equals(row.getString("bizdatasource")) || "import".equals(row.getString("bizdatasource"))) {
                this.getView().showTipNotification(ResManager.loadKDString("手工新增或数据导入的业务明细，不支持查看业务源单。", "ExRateDraftDataList_0", "tmc-mrm-formplugin"));
                return;
            }
            String billType = row.getDynamicObject("billtype").getString("number");
            // A record without a source id opens nothing.
            if (EmptyUtil.isEmpty(row.getLong("sourcebillid"))) {
                return;
            }
            // Bank balance records are opened as a list filtered to that one primary key, using
            // the list form id from the cached config. Other types are opened as a read-only bill.
            if ("bei_bankbalance".equals(billType)) {
                ListShowParameter para = new ListShowParameter();
                para.setLookUp(false);
                para.setBillFormId("bei_bankbalance");
                FormConfig formConfig = FormMetadataCache.getListFormConfig("bei_bankbalance");
                para.setFormId(formConfig.getListFormId());
                para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                para.addLinkQueryPkId(row.getLong("sourcebillid"));
                this.getView().showForm(para);
            } else {
                //以单据类型编码作为表单标识打开源单
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setPkId(row.getLong("sourcebillid"));
                showParameter.setFormId(row.getDynamicObject("billtype").getString("number"));
                this.getView().showForm(showParameter);
            }
        } else if ("billno".equals(fieldName)) {
            args.setCancel(true);
            BillListHyperLinkClickEvent e = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            ListSelectedRow currentRow = e.getCurrentRow();
            Object pkId = currentRow.getPrimaryKeyValue();
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setPkId(pkId);
            showParameter.setFormId("mrm_exrate_draft_data");
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // These branches do not check whether the operation succeeded. The "exratedraft" custom
        // parameter of this list is passed on to the new-record form.
        Long exratedraft = this.getView().getFormShowParameter().getCustomParam("exratedraft");
        BillShowParameter parameter = new BillShowParameter();
        switch (operateKey){
            case "add":
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.setFormId("mrm_exrate_draft_data");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setCustomParam("exratedraft",exratedraft);
                this.getView().showForm(parameter);
                break;
            case "mod":
                // "mod" needs a selected id and returns without action when it is empty. Otherwise
                // the record opens in edit status. Other operation keys are ignored.
                Long selectedId = getSelectedId();
                if(EmptyUtil.isEmpty(selectedId)){
                    return;
                }
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setFormId("mrm_exrate_draft_data");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setPkId(selectedId);
                this.getView().showForm(parameter);
                break;
            default:
                break;
        }
    }
}
