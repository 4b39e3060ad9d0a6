/*
 * Log list plugin that presets the default value of the risk type common filter from the risktype
 * custom parameter the list was opened with.
 */
package kd.tmc.mrm.formplugin.draft;

import java.util.List;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.mrm.common.enums.DraftLogTypeEnum;

public class DraftLogList extends AbstractTmcListPlugin {
	
@Override
public void filterContainerInit(FilterContainerInitArgs args) {
	super.filterContainerInit(args);
	List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
	for (FilterColumn filterColumn : commonFilterColumns) {
		// Only the risktype column is changed. Casting it to CommonFilterColumn requires that
		// column to be a common filter.
		if (filterColumn.getFieldName().equals("risktype")) {
			String riskType = (String) this.getView().getFormShowParameter().getCustomParams().get("risktype");
			// Each enum check maps the parameter to one default filter value. If neither matches,
			// the column keeps the defaults it already had.
			if(DraftLogTypeEnum.isInrate(riskType)) {
				CommonFilterColumn riskTypeColumn = (CommonFilterColumn) filterColumn;
				riskTypeColumn.setDefaultValues(new Object[] { DraftLogTypeEnum.INRATE.getValue()});
			}
			if(DraftLogTypeEnum.isExrate(riskType)) {
				CommonFilterColumn riskTypeColumn = (CommonFilterColumn) filterColumn;
				riskTypeColumn.setDefaultValues(new Object[] { DraftLogTypeEnum.EXRATE.getValue()});
			}
		}
	}
}

}
