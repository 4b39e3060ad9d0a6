// Stand-in for the host platform's conversion rule: enabled flag, source and target entity, and target field to source path map.
package kd.bos.entity.botp;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConvertRuleElement {
    private String id;
    private String name;
    private boolean enabled;
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private final Map<String, String> fieldMap = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }
}
