// Stand-in for the host platform's bill view: a new bill, or a stored one loaded by its id.
package kd.bos.mvc.bill;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.metadata.FormMeta;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillView extends FormView {
    public BillView(BillShowParameter showParameter, FormMeta meta, IFormView parent) {
        super(showParameter, meta, parent);
    }

    @Override
    protected void loadData() {
        Object pk = ((BillShowParameter) showParameter).getPkId();
        if (pk == null || showParameter.getStatus() == OperationStatus.ADDNEW) {
            super.loadData();
            return;
        }
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, meta.getId());
        if (stored == null) {
            throw new IllegalStateException("No " + meta.getId() + " with id " + pk);
        }
        model.setDataEntity(stored);
        fire(p -> p.afterLoadData(new EventObject(this)));
    }
}
