// Stand-in for the host platform's report filter form plug-in base.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    protected void filterContainerInit(FilterContainerInitEvent event, ReportQueryParam queryParam) {
    }

    /** Lets the report view call the protected filter panel event. */
    public void fireFilterContainerInit(FilterContainerInitEvent event, ReportQueryParam queryParam) {
        filterContainerInit(event, queryParam);
    }
}
