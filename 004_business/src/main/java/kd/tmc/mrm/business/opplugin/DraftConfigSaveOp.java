/*
 * Runs when the save transaction begins, and only for an add-new confirmation. It takes the entity
 * type from the first saved record, loads every record of that type whose enable is true, sets
 * enable to false and saves those records within the same operation.
 */
package kd.tmc.mrm.business.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 底稿配置保存：新增配置确认保存(operateStatus=addnew)时，先禁用同类已启用的底稿配置
 */
public class DraftConfigSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Any other operateStatus, or none at all, leaves the save untouched.
        if (!"addnew".equals(getOption().getVariableValue("operateStatus"))) {
            return;
        }
        String entity = e.getDataEntities()[0].getDataEntityType().getName();
        // Only the enable field is loaded, since it is the only field changed.
        DynamicObject[] enabledCfgs = BusinessDataServiceHelper.load(entity, "enable", new QFilter("enable", "=", true).toArray());
        for (DynamicObject cfg : enabledCfgs) {
            cfg.set("enable", false);
        }
        SaveServiceHelper.save(enabledCfgs);
    }
}
