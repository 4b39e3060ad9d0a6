/*
 * Provides two versions of a required-field check on a data model. One shows a tip on the view and
 * returns whether the check passed. The other throws a business exception so the caller stops.
 */
package kd.tmc.mrm.formplugin.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 校验相关公共方法
 *
 */
public class Validator {

    /**
     * 非空校验
     * 
     * @param view
     * @param model
     * @param key
     * @return true校验通过；false校验不通过
     */
    public static boolean validateMustInput(IFormView view, IDataModel model, String key) {
        // The prompt puts the field's localized display name into the message, so key must name a
        // property the model defines.
        if (EmptyUtil.isEmpty(model.getValue(key))) {
            view.showTipNotification(
                    ResManager.loadKDString("请先填写“%s”。", "Validator_0", "tmc-mrm-formplugin", model.getProperty(key).getDisplayName().getLocaleValue()));
            return false;
        }
        return true;
    }

    /**
     * 非空校验
     * 
     * @param model
     * @param key
     */
    public static void validateMustInput(IDataModel model, String key) {
        if (EmptyUtil.isEmpty(model.getValue(key))) {
            // Throwing ends the caller's flow. Use this version where a missing value must abort
            // the whole operation rather than just warn.
            throw new KDBizException(
                    ResManager.loadKDString("请先填写“%s”。", "Validator_0", "tmc-mrm-formplugin", model.getProperty(key).getDisplayName().getLocaleValue()));
        }
    }
    
}
