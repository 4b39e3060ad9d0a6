/*
 * Dialog plugin where the user picks source bills and confirms them back to the form that opened
 * it. Before the lookup list opens, choices are limited to source bills listed in enabled
 * configuration records of the entity named by the custom parameter entity. If no enabled record
 * exists, the list shows nothing. On OK, an empty selection raises an error tip on the field.
 * Otherwise the whole data entity goes back to the parent and the dialog closes.
 */
package kd.tmc.mrm.formplugin.datasource;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FieldTip;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DataSourceDialogEdit extends AbstractFormPlugin implements BeforeF7SelectListener{
	
	private static final String BTNOK = "btnok";
	private static final String SOURCEBILL = "sourcebill";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTNOK);
		BasedataEdit basedataEdit = this.getView().getControl(SOURCEBILL);
		basedataEdit.addBeforeF7SelectListener(this);
		
	}
	@Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldKey = event.getProperty().getName();
		//数据源
	    if (SOURCEBILL.equals(fieldKey)) {
	    	ListShowParameter listShowParameter = (ListShowParameter)event.getFormShowParameter();
	    	// The entity whose configurations are searched is not fixed here; it comes from the
	    	// opener's custom parameter entity.
	    	String entity = this.getView().getFormShowParameter().getCustomParam("entity");
			//查询已启用的配置
			QFilter qfilter = new QFilter("enable", QCP.equals, "1");
			// Only the id and the entry field sourcebill are selected. Each returned row supplies
			// one source bill id for the in filter built below.
			DynamicObjectCollection configs = QueryServiceHelper.query(entity, "id,entryentity.sourcebill", qfilter.toArray());
			if(!configs.isEmpty()) {
				List<Long> ids = configs.stream().map(
						e -> e.getLong("entryentity.sourcebill")).collect(Collectors.toList());
				if(!EmptyUtil.isEmpty(ids)) {
					QFilter filter = new QFilter("id",QCP.in,ids);
			    	listShowParameter.getListFilterParameter().getQFilters().add(filter);
				}
			}else {
				// The always-false condition 1!=1 keeps the lookup list empty when no enabled
				// configuration exists.
				listShowParameter.getListFilterParameter().getQFilters().add(QFilter.of("1!=1", new Object[0]));
			}
	    	
	    }
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key =  ((Control)evt.getSource()).getKey();
		if (BTNOK.equals(key)) {
			// sourcebill is read as a collection, so the field can hold several selected bills,
			// and an empty collection fails the check.
			DynamicObjectCollection datasource = (DynamicObjectCollection)this.getModel().getValue(SOURCEBILL);
			if(EmptyUtil.isEmpty(datasource)) {
				FieldTip tip = new FieldTip();
				tip.setFieldKey(SOURCEBILL);
				tip.setLevel(FieldTip.FieldTipsLevel.Error);
				tip.setSuccess(false);
				tip.setTip(ResManager.loadKDString("不能为空","DataSourceDialogEdit_0", "tmc-mrm-formplugin", new Object[0]));
				getView().showFieldTip(tip);
				return;
			}

			this.getView().returnDataToParent(this.getModel().getDataEntity());
			// The changed flag is cleared before closing, so closing does not prompt the user to
			// save what was just returned.
			this.getModel().setDataChanged(false);
			this.getView().close();
        }
	
	}

}
