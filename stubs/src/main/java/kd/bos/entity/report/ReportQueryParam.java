// Stand-in for the host platform's report query parameters.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportQueryParam {
    private final Map<String, Object> customParam = new LinkedHashMap<>();

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
