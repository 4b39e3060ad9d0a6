// Stand-in for the host platform's form view: made from form metadata with the plug-ins it names; fires the form events and records what a user would see.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.filter.FilterContainer;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.FormMeta;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

public class FormView implements IFormView {
    protected final String pageId = UUID.randomUUID().toString();
    protected final FormShowParameter showParameter;
    protected final FormMeta meta;
    protected final IFormView parent;
    protected FormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visibility = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter showParameter, FormMeta meta, IFormView parent) {
        this.showParameter = showParameter;
        this.meta = meta;
        this.parent = parent;
    }

    /** Makes the data and the plug-ins, then fires the opening events. */
    public void open() {
        model = new FormDataModel(BusinessDataServiceHelper.newDynamicObject(meta.getId()), this::firePropertyChanged);
        createPlugins(meta.getList("plugins"));
        fire(p -> p.registerListener(new EventObject(this)));
        loadData();
        bind();
    }

    protected void loadData() {
        fire(p -> p.afterCreateNewData(new EventObject(this)));
    }

    protected void bind() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    protected void createPlugins(List<String> classNames) {
        for (String className : classNames) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + className, e);
            }
        }
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    private void firePropertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    public FormMeta getMeta() {
        return meta;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control == null) {
                return null;
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    protected Control createControl(String key) {
        String kind = meta.getMap("controls").get(key);
        if (kind == null) {
            IDataEntityProperty p = fieldOrEntry(key);
            if (p == null) {
                return null;
            }
            FieldProp f = (FieldProp) p;
            kind = switch (f.getType()) {
                case "basedata" -> "BasedataEdit";
                case "mulbasedata" -> "MulBasedataEdit";
                case "amount" -> "AmountEdit";
                case "combo" -> "ComboEdit";
                case "entry" -> f.isTree() ? "TreeEntryGrid" : "EntryGrid";
                default -> "FieldEdit";
            };
        }
        return switch (kind) {
            case "IFrame" -> new IFrame();
            case "Label" -> new Label();
            case "BillList" -> new BillList();
            case "FilterContainer" -> new FilterContainer();
            case "ReportList" -> new ReportList();
            case "EntryGrid" -> new EntryGrid();
            case "TreeEntryGrid" -> new TreeEntryGrid();
            case "BasedataEdit" -> new BasedataEdit();
            case "MulBasedataEdit" -> new MulBasedataEdit();
            case "AmountEdit" -> new AmountEdit();
            case "ComboEdit" -> new ComboEdit();
            case "FieldEdit" -> new FieldEdit();
            default -> new Control();
        };
    }

    private IDataEntityProperty fieldOrEntry(String key) {
        try {
            return model.getProperty(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public String get(String key) {
                return pageCache.get(key);
            }
        };
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // Visibility is only recorded in a map here, and isVisible reads it back. The platform's
        // view sends it to the client instead.
        for (String key : keys) {
            visibility.put(key, visible);
        }
    }

    /** Visibility set by the plug-ins; keys never set are visible. */
    public boolean isVisible(String key) {
        return visibility.getOrDefault(key, true);
    }

    @Override
    public void showTipNotification(String message) {
        // Notifications are only appended to the messages list here. The platform's view shows
        // them to the user on the client.
        messages.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, int delay) {
        // The delay is ignored here. On the platform it sets how long the tip stays shown.
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        messages.add("field tip: " + fieldTip.getFieldKey() + ": " + fieldTip.getTip());
    }

    /** Notifications, tips and confirm questions in the order shown. */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        // A form whose metadata is not found is only recorded in shownForms and never opened,
        // because open then returns null. The platform shows the form to the user.
        SessionManager.getCurrent().open(parameter, this);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        // Nothing is shown, and options and types are ignored. The question is recorded, and its
        // listener waits until answerConfirm is called. The platform shows a message box whose
        // buttons follow those options.
        messages.add("confirm: " + message);
        pendingConfirm = listener;
    }

    /** The user's answer to the open confirm question. */
    public void answerConfirm(boolean yes) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (listener != null) {
            listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(),
                    yes ? MessageBoxResult.Yes : MessageBoxResult.No));
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = meta.getMap("operations").get(operateKey);
        if (type == null) {
            throw new IllegalStateException("Form " + meta.getId() + " has no operation " + operateKey);
        }
        FormOperate op = new FormOperate(operateKey, type, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            return result;
        }
        execute(op, result);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, operateKey, result)));
        return result;
    }

    /** Runs an operation's type: save stores the data entity through the operation's plug-ins; donothing only succeeds. */
    protected void execute(FormOperate op, OperationResult result) {
        switch (op.getType()) {
            case "save":
                DynamicObject[] entities = {model.getDataEntity()};
                // Only beginOperationTransaction is fired on each operation plug-in here, and no
                // validators run. The platform's operation service fires further events around it.
                for (String className : meta.getOpPlugins(op.getOperateKey())) {
                    try {
                        AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
                        plugin.setOption(op.getOption());
                        plugin.beginOperationTransaction(new BeginOperationTransactionArgs(op.getOperateKey(), entities));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot create operation plug-in " + className, e);
                    }
                }
                DataStore.get().save(entities[0]);
                showParameter.setStatus(OperationStatus.EDIT);
                model.setDataChanged(false);
                result.setSuccess(true);
                break;
            case "donothing":
                result.setSuccess(true);
                break;
            default:
                // Only the save and donothing types run here. Any other type the platform offers
                // throws instead of running.
                throw new IllegalStateException("Operation type " + op.getType() + " is not supported here");
        }
    }

    /**
     * The body is empty here, so nothing is refreshed. On the platform this pushes the control's
     * current value to the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        SessionManager.getCurrent().remove(this);
        if (parent instanceof FormView && showParameter.getCloseCallBack() != null) {
            showParameter.getCloseCallBack().getPlugin().closedCallBack(
                    new ClosedCallBackEvent(this, showParameter.getCloseCallBack().getActionId(), returnData));
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** The user's input into a field: beforeFieldPostBack, then the value is set unless cancelled. */
    public void input(String key, Object value, int row) {
        // The client posts a typed number as its text.
        BeforeFieldPostBackEvent evt = new BeforeFieldPostBackEvent(getControl(key), value instanceof Number ? value.toString() : value);
        fire(p -> p.beforeFieldPostBack(evt));
        if (!evt.isCancel()) {
            String entry = model.entryOf(key);
            if (entry != null && row >= 0) {
                model.setEntryCurrentRowIndex(entry, row);
            }
            DynamicObject before = DataStore.copy(model.getDataEntity());
            try {
                model.setValue(key, value, entry == null ? -1 : model.getEntryCurrentRowIndex(entry));
            } catch (KDBizException e) {
                // A change that propertyChanged refuses is undone, with all that it changed.
                model.setDataEntity(before);
                throw e;
            }
        }
    }

    /** The user opens the picker of a base data field; null when a listener cancels it. */
    public ListShowParameter openF7(String key, int row) {
        BasedataEdit edit = getControl(key);
        FieldProp f = (FieldProp) model.getProperty(key);
        ListShowParameter p = ShowFormHelper.createShowListForm(f.getRefEntity(), true, 0, edit instanceof MulBasedataEdit);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, f, p, row);
        edit.fireBeforeF7Select(evt);
        if (evt.isCancel()) {
            return null;
        }
        showForm(p);
        return p;
    }

    /** The user opens the detail of a base data field's value. */
    public void viewF7Detail(String key) {
        BasedataEdit edit = getControl(key);
        DynamicObject value = (DynamicObject) model.getValue(key);
        BeforeF7ViewDetailEvent evt = new BeforeF7ViewDetailEvent(edit, value == null ? null : value.getPkValue());
        edit.fireBeforeF7ViewDetail(evt);
        if (!evt.isCancel() && value != null) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(((FieldProp) model.getProperty(key)).getRefEntity());
            p.setPkId(value.getPkValue());
            p.setStatus(OperationStatus.VIEW);
            showForm(p);
        }
    }

    /** A custom event sent by a page element, such as a chart's drill-through. */
    public void sendCustomEvent(String key, String eventName, String eventArgs) {
        fire(p -> p.customEvent(new CustomEventArgs(this, key, eventName, eventArgs)));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + meta.getId() + ")";
    }
}
