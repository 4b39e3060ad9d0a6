/*
 * When a new exchange-rate draft data record is created, copies the exratedraft custom parameter
 * passed by the list into the record's exratedraft field.
 */
package kd.tmc.mrm.formplugin.draft;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 汇率底稿数据：从底稿数据列表新增时，取列表传入的所属底稿(参数 exratedraft)
 */
public class ExRateDraftDataEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("exratedraft", this.getView().getFormShowParameter().getCustomParam("exratedraft"));
    }
}
