/*
 * Customises a list of sensitivity analysis detail entries. The bill-type filter picker is
 * narrowed to the numbers in RateBillTypeEnum. The beforeamount and afteramount columns are
 * dropped when the list sits under a parent whose scenario type is interest change. Hyperlink
 * clicks are handled here in place of the default navigation: the business bill number opens
 * either the prediction data form or the source bill, and the draft link opens the prediction or
 * draft data form. Each of these reloads the detail, finds the clicked entry row and opens
 * read-only in a new main tab.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.mrm.common.enums.AnalysisObjTypeEnum;
import kd.tmc.mrm.common.enums.RateBillTypeEnum;
import kd.tmc.mrm.common.enums.ScenarioTypeEnum;

public class SensitivityAnalysisDetailList extends AbstractTmcListPlugin implements BeforeFilterF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this class with the list's filter container so that beforeF7Select runs for
        // its pickers.
        FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);
    }

    public void beforeF7Select(BeforeFilterF7SelectEvent event){
        String fieldName = event.getFieldName();
        // Only the bill-type name filter is narrowed; its options are limited to bill types whose
        // number is among RateBillTypeEnum's values.
        if("draftdata.billtype.name".equals(fieldName)){
            List<QFilter> qfilters = event.getQfilters();
            qfilters.add(new QFilter("number", "in", RateBillTypeEnum.getValues()));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        IFormView parentView = this.getView().getParentView();
        // 主页面不需要移除
        if (parentView == null) {
            return;
        }
        // The interest-change scenario type drops the before and after amount columns. Any other
        // value keeps them.
        if (ScenarioTypeEnum.INTEREST_CHANGE.getValue().equals(parentView.getModel().getValue("scenariotype"))) {
            List<IListColumn> columns = args.getListColumns();
            // Removes through the iterator, so entries can be deleted while the list is being
            // walked.
            Iterator<IListColumn> iterator = columns.iterator();

            while(iterator.hasNext()) {
                IListColumn column = iterator.next();
                String fieldName = column.getListFieldKey();
                if ("beforeamount".equals(fieldName) || "afteramount".equals(fieldName)) {
                    iterator.remove();
                }
            }

            // Writes the trimmed column list back to the event args.
            args.setListColumns(columns);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling first suppresses the default hyperlink action for every field, so clicks on
        // fields other than the two handled below open nothing.
        args.setCancel(true);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();

        BillListHyperLinkClickEvent e = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = e.getCurrentRow();

        if ("draftdata_bizbillno".equals(fieldName)) {
            // Reloads the detail by the clicked row's header id, then picks the entry whose id
            // equals the clicked entry id; if no entry matches, nothing opens.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("mrm_sens_analysis_detail",
                    "datatype,draftdata.id,draftdata.sourcebillid,draftdata.billtype",
                    new QFilter("id", "=", currentRow.getPrimaryKeyValue()).toArray());
            DynamicObject entryRow = obj.getDynamicObjectCollection("entryentity").stream().filter((row) -> row.getPkValue().equals(currentRow.getEntryPrimaryKeyValue())).findFirst().orElse(null);
            if (entryRow == null) {
                return;
            }

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            // Future-type entries open the prediction data record by its draft id. Any other type
            // opens the source bill, with the draft's bill-type number as form id and its source
            // bill id as primary key.
            if (AnalysisObjTypeEnum.FUTURE.getValue().equals(entryRow.get("datatype"))) {
                showParameter.setPkId(entryRow.get("draftdata.id"));
                showParameter.setFormId("mrm_rate_predict_data");
            } else {
                Object sourceBillId = entryRow.get("draftdata.sourcebillid");
                String billType = entryRow.getDynamicObject("draftdata.billtype").getString("number");
                showParameter.setPkId(sourceBillId);
                showParameter.setFormId(billType);
            }

            this.getView().showForm(showParameter);
        }

        // The draft link opens the linked draft record, choosing mrm_rate_predict_data for the
        // future type and mrm_rate_draft_data otherwise. The entry lookup works as in the branch
        // above.
        if ("viewdraftdata".equals(fieldName)) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("mrm_sens_analysis_detail", "draftdata.id,entryentity.datatype", new QFilter("id", "=", currentRow.getPrimaryKeyValue()).toArray());
            DynamicObject entryRow = obj.getDynamicObjectCollection("entryentity").stream().filter((row) -> row.getPkValue().equals(currentRow.getEntryPrimaryKeyValue())).findFirst().orElse(null);
            if (entryRow == null) {
                return;
            }

            String datatype = entryRow.getString("datatype");
            String formId = AnalysisObjTypeEnum.FUTURE.getValue().equals(datatype) ? "mrm_rate_predict_data" : "mrm_rate_draft_data";
            Object draftDataId = entryRow.get("draftdata.id");
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setPkId(draftDataId);
            showParameter.setFormId(formId);
            this.getView().showForm(showParameter);
        }

    }
}
