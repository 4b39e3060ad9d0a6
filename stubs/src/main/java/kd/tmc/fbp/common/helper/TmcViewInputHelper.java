// Stand-in for the shared framework's helpers that set form values without change events.
package kd.tmc.fbp.common.helper;

import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class TmcViewInputHelper {
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        ((FormDataModel) model).setValueSilently(key, value, -1);
    }

    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, String... keys) {
        for (String key : keys) {
            ((FormDataModel) model).setValueSilently(key, null, -1);
        }
    }

    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, int row, String[] keys) {
        for (String key : keys) {
            ((FormDataModel) model).setValueSilently(key, null, row);
        }
    }
}
