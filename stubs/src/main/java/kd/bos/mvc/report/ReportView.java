// Stand-in for the host platform's report form view: filter fields, the query parameters a query would send, and grid hyperlinks.
package kd.bos.mvc.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.metadata.FormMeta;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView {
    private ReportQueryParam queryParam = new ReportQueryParam();

    public ReportView(FormShowParameter showParameter, FormMeta meta, IFormView parent) {
        super(showParameter, meta, parent);
    }

    @Override
    protected void bind() {
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).fireFilterContainerInit(new FilterContainerInitEvent(this), queryParam);
            }
        });
        super.bind();
    }

    /** The user presses query: the plug-ins fill the parameters, then verify them; null when refused. */
    public ReportQueryParam query() {
        ReportQueryParam param = new ReportQueryParam();
        boolean[] ok = {true};
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(param);
                ok[0] &= ((AbstractReportFormPlugin) p).verifyQuery(param);
            }
        });
        if (ok[0]) {
            queryParam = param;
        }
        return ok[0] ? param : null;
    }

    /** The user clicks a hyperlink cell of the report grid. */
    public void clickHyperlink(String gridKey, String fieldName, int rowIndex, DynamicObject rowData) {
        ReportList grid = getControl(gridKey);
        grid.fireHyperLinkClick(new HyperLinkClickEvent(grid, fieldName, rowIndex, rowData));
    }
}
