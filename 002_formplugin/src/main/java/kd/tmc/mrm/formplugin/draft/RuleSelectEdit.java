/*
 * Dialog for choosing a conversion rule. On opening it preselects the ruleid passed in. Its F7
 * list is limited to enabled rules from the passed source entity to the passed target entity. On
 * OK it hands the chosen rule to the parent and closes.
 */
package kd.tmc.mrm.formplugin.draft;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.mrm.common.property.RuleSelectProp;

/**
 * 匹配规则选择：只可选从传入源单到传入目标单的已启用转换规则，确定后返回 {"ruleid","ruletext"}
 */
public class RuleSelectEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Two listeners are registered: a click on btnok reaches click(), and opening the rule
        // field's F7 reaches beforeF7Select.
        this.addClickListeners("btnok");
        BasedataEdit ruleEdit = this.getView().getControl(RuleSelectProp.RULE);
        ruleEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Preselects whatever ruleid the opener passed, so reopening the dialog shows the rule
        // chosen earlier.
        this.getModel().setValue(RuleSelectProp.RULE, this.getView().getFormShowParameter().getCustomParam("ruleid"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The parameter names differ from the returned keys: the source comes from
        // sourceBotpEntityNumber and the target from targetEntityNumber, so the opener has to pass
        // both for the list to narrow as intended.
        QFilter filter = new QFilter("source", "=", showParameter.getCustomParam("sourceBotpEntityNumber"))
                .and("target", "=", showParameter.getCustomParam("targetEntityNumber"))
                .and("enabled", "=", true);
        ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            DynamicObject rule = (DynamicObject) this.getModel().getValue(RuleSelectProp.RULE);
            // With no rule chosen the dialog still closes, returning nothing to the parent.
            if (rule != null) {
                Map<String, String> map = new HashMap<>(2);
                // The id is returned as a string, the form in which RateDraftHelper.fetch takes
                // its ruleId.
                map.put("ruleid", rule.getString("id"));
                map.put("ruletext", rule.getString("name"));
                this.getView().returnDataToParent(map);
            }
            this.getView().close();
        }
    }
}
