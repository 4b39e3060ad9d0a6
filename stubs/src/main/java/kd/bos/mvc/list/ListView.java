// Stand-in for the host platform's list view: list plug-ins from the entity's metadata, filters, selection, hyperlinks and filter panel pickers.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.FormMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {
    private final List<QFilter> filters = new ArrayList<>();
    private List<IListColumn> columns = new ArrayList<>();
    private ListDataProvider provider = new ListDataProvider();
    private final List<ListSelectedRow> selected = new ArrayList<>();
    private ListSelectedRow focused;

    public ListView(ListShowParameter showParameter, FormMeta meta, IFormView parent) {
        super(showParameter, meta, parent);
    }

    @Override
    public void open() {
        model = new FormDataModel(new DynamicObject(new MainEntityType(meta.getId())), e -> { });
        createPlugins(meta.getList("listPlugins"));
        fire(p -> p.registerListener(new EventObject(this)));
        List<String> keys = meta.getList("listFields");
        if (keys.isEmpty()) {
            for (IDataEntityProperty p : meta.getEntityType().getProperties()) {
                if (!((FieldProp) p).isCollection()) {
                    keys.add(p.getName());
                }
            }
        }
        keys.forEach(k -> columns.add(new ListColumn(k)));
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(columns);
        fireList(p -> p.beforeCreateListColumns(columnsArgs));
        columns = columnsArgs.getListColumns();
        List<FilterColumn> filterColumns = new ArrayList<>();
        meta.getList("filterColumns").forEach(f -> {
            FilterColumn c = new CommonFilterColumn(f);
            c.setDefaultValue(meta.getMap("filterDefaults").get(f));
            filterColumns.add(c);
        });
        fireList(p -> p.filterContainerInit(new FilterContainerInitArgs(filterColumns)));
        bind();
        ListFilterParameter parameter = ((ListShowParameter) showParameter).getListFilterParameter();
        filters.addAll(parameter.getQFilters());
        if (parameter.getFilter() != null) {
            filters.add(parameter.getFilter());
        }
        List<Object> pks = ((ListShowParameter) showParameter).getLinkQueryPkIds();
        if (!pks.isEmpty()) {
            filters.add(new QFilter("id", "in", pks));
        }
        for (FilterColumn c : filterColumns) {
            if (!c.getDefaultValues().isEmpty()) {
                filters.add(new QFilter(c.getFieldName(), "in", c.getDefaultValues()));
            }
        }
        SetFilterEvent setFilter = new SetFilterEvent(null);
        fireList(p -> p.setFilter(setFilter));
        filters.addAll(setFilter.getQFilters());
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs();
        fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        if (providerArgs.getListDataProvider() != null) {
            provider = providerArgs.getListDataProvider();
        }
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        }
    }

    public String getBillFormId() {
        return meta.getId();
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public List<String> getColumnKeys() {
        return columns.stream().map(IListColumn::getListFieldKey).toList();
    }

    /** The rows the list shows, with their id (and entry id when a column is an entry field). */
    public DynamicObjectCollection getRows() {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (String key : getColumnKeys()) {
            if (key.contains(".") && meta.getEntityType().getProperty(key.split("\\.")[0]) instanceof FieldProp f && f.isCollection()) {
                fields.add(key.split("\\.")[0] + ".id");
            }
            if (!key.contains(".") && meta.getEntityType().getProperty(key) == null) {
                // A column of an entry field is keyed by the field alone.
                String entry = entryOf(key);
                if (entry != null) {
                    fields.add(entry + ".id");
                    fields.add(entry + "." + key + " " + key);
                }
                continue;
            }
            fields.add(key);
        }
        provider.setQuery(meta.getEntityType().getName(), String.join(",", fields), filters.toArray(new QFilter[0]));
        return provider.getData(0, Integer.MAX_VALUE);
    }

    private String entryOf(String key) {
        for (IDataEntityProperty p : meta.getEntityType().getProperties()) {
            if ("entry".equals(((FieldProp) p).getType()) && ((FieldProp) p).getItemType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    /** The user ticks these rows; the last one gets the focus. */
    public void select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(new ListSelectedRow(pk));
        }
        focused = selected.isEmpty() ? null : selected.get(selected.size() - 1);
    }

    /** A picker list's OK button: the selected rows go back to the form that opened it. */
    @Override
    protected Control createControl(String key) {
        if (!"btnok".equals(key)) {
            return super.createControl(key);
        }
        Control ok = new Control();
        ok.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                returnDataToParent(getSelectedRows());
                close();
            }
        });
        return ok;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(selected);
        return rows;
    }

    public Long getFocusedId() {
        return focused == null ? null : Long.valueOf(String.valueOf(focused.getPrimaryKeyValue()));
    }

    public List<Long> getSelectedIds() {
        return selected.stream().map(r -> Long.valueOf(String.valueOf(r.getPrimaryKeyValue()))).toList();
    }

    /** The user clicks a hyperlink cell; unless a plug-in cancels, the row's bill opens read-only. */
    public void clickHyperlink(String fieldName, Object pk, Object entryPk) {
        focused = new ListSelectedRow(pk, entryPk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(this, fieldName, focused));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(meta.getId());
            p.setPkId(pk);
            p.setStatus(OperationStatus.VIEW);
            showForm(p);
        }
    }

    /** The user opens a picker in the filter panel; returns the filters the plug-ins add. */
    public List<QFilter> openFilterF7(String fieldName) {
        List<QFilter> result = new ArrayList<>();
        FilterContainer container = getControl("filtercontainerap");
        if (container != null) {
            BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(container, fieldName);
            container.fireBeforeF7Select(evt);
            result.addAll(evt.getQfilters());
        }
        SetFilterEvent evt = new SetFilterEvent(fieldName);
        fireList(p -> p.filterColumnSetFilter(evt));
        result.addAll(evt.getQFilters());
        return result;
    }

    @Override
    protected void execute(FormOperate op, OperationResult result) {
        switch (op.getType()) {
            case "enable":
                // The enable operation is handled here by setting the flag on the selected rows
                // and saving them straight to the store, without the operation plug-ins and
                // validators the platform runs for it.
                for (DynamicObject obj : DataStore.get().find(meta.getEntityType().getName(), new QFilter("id", "in", getSelectedIds()).toArray())) {
                    obj.set("enable", true);
                    DataStore.get().save(obj);
                }
                result.setSuccess(true);
                break;
            default:
                super.execute(op, result);
        }
    }
}
