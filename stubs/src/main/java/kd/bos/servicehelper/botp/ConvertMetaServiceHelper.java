// Stand-in for the host platform's conversion rule service: rules are botp_convertrule records in the store.
package kd.bos.servicehelper.botp;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertMetaServiceHelper {
    /** The rule with this id, or null when there is none. */
    public static ConvertRuleElement loadRule(String ruleId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "botp_convertrule");
        if (rule == null) {
            return null;
        }
        ConvertRuleElement element = new ConvertRuleElement();
        element.setId(rule.getString("id"));
        element.setName(rule.getString("name"));
        element.setEnabled(rule.getBoolean("enabled"));
        element.setSourceEntityNumber(rule.getString("source"));
        element.setTargetEntityNumber(rule.getString("target"));
        String map = rule.getString("fieldmap");
        if (map != null && !map.isEmpty()) {
            JSON.parseObject(map).forEach((k, v) -> element.getFieldMap().put(k, String.valueOf(v)));
        }
        return element;
    }
}
