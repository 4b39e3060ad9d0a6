// Stand-in for the host platform's data model of a form: one data entity, entry rows, current rows and change events.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.DBServiceHelper;

public class FormDataModel implements IDataModel {
    private DynamicObject dataEntity;
    private final Consumer<PropertyChangedArgs> changeListener;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;

    public FormDataModel(DynamicObject dataEntity, Consumer<PropertyChangedArgs> changeListener) {
        this.dataEntity = dataEntity;
        this.changeListener = changeListener;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDynamicObjectType();
    }

    /** The entry holding the field, or null for a header field. */
    public String entryOf(String key) {
        if (dataEntity.getDynamicObjectType().getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : dataEntity.getDynamicObjectType().getProperties()) {
            FieldProp f = (FieldProp) p;
            if ("entry".equals(f.getType()) && f.getItemType().getProperty(key) != null) {
                return f.getName();
            }
        }
        throw new IllegalArgumentException("Form " + dataEntity.getDynamicObjectType().getName() + " has no field " + key);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        DynamicObjectType type = entry == null ? dataEntity.getDynamicObjectType()
                : ((FieldProp) dataEntity.getDynamicObjectType().getProperty(entry)).getItemType();
        return type.getProperty(key);
    }

    private DynamicObject owner(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? dataEntity : getEntryRowEntity(entry, row);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return getValue(key, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = owner(key, row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        Object old = owner.get(key);
        owner.set(key, value);
        Object now = owner.get(key);
        if (!same(old, now)) {
            dataChanged = true;
            changeListener.accept(new PropertyChangedArgs(getProperty(key),
                    new ChangeData[]{new ChangeData(Math.max(row, 0), owner, now)}));
        }
    }

    /** Sets a value without firing the change event. */
    public void setValueSilently(String key, Object value, int row) {
        owner(key, row).set(key, value);
    }

    private static boolean same(Object a, Object b) {
        a = key(a);
        b = key(b);
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    private static Object key(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) v).stream()
                    .map(r -> r.containsProperty("fbasedataid") ? key(r.get("fbasedataid")) : r).toList();
        }
        return v;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        List<DynamicObject> rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int rows = getEntryRowCount(entryKey);
        return rows == 0 ? -1 : Math.min(currentRows.getOrDefault(entryKey, 0), rows - 1);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        if (isTree(entryKey)) {
            row.set("id", DBServiceHelper.genGlobalLongId());
        }
        dataChanged = true;
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /** Adds a child row under parentRow at the end of the entry: rows that already have an index keep it. */
    @Override
    public int insertEntryRow(String entryKey, int parentRow) {
        Object parentId = getEntryRowEntity(entryKey, parentRow).getPkValue();
        int index = createNewEntryRow(entryKey);
        getEntryRowEntity(entryKey, index).set("pid", parentId);
        return index;
    }

    private boolean isTree(String entryKey) {
        IDataEntityProperty p = dataEntity.getDynamicObjectType().getProperty(entryKey);
        return p instanceof FieldProp && ((FieldProp) p).isTree();
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
    }
}
