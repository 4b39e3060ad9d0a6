/*
 * When a new analysis object opens with a ratedraftid list, it is set to the forecast type. One
 * draft-data entry row is added per id, in list order, with that id written into draftdatabillno.
 */
package kd.tmc.mrm.formplugin.analysisobj;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.enums.AnalysisObjTypeEnum;

/**
 * 分析对象：由预测业务数据构建时(参数 ratedraftid)，新对象为预测业务类型，业务数据分录为所选数据
 */
public class AnalysisObjEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Long> predictIds = this.getView().getFormShowParameter().getCustomParam("ratedraftid");
        // With no parameter, or an empty list, the new object keeps its default values.
        if (EmptyUtil.isEmpty(predictIds)) {
            return;
        }
        this.getModel().setValue("objtype", AnalysisObjTypeEnum.FUTURE.getValue());
        for (Long predictId : predictIds) {
            int row = this.getModel().createNewEntryRow("draftdataentry");
            this.getModel().setValue("draftdatabillno", predictId, row);
        }
    }
}
