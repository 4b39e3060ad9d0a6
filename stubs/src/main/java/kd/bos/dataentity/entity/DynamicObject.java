// Stand-in for the host platform's data entity: values by field key, dotted paths through references, typed getters.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.DataStore;
import kd.tmc.fbp.common.util.DateUtils;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            FieldProp f = (FieldProp) p;
            values.put(f.getName(), f.isCollection() ? newCollection(f) : convert(f, f.createDefault()));
        }
    }

    /** A base data value that is loaded from the store when it is first read. */
    public static final class Ref implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String entity;
        private final Object pk;

        public Ref(String entity, Object pk) {
            this.entity = entity;
            this.pk = pk;
        }

        public String getEntity() {
            return entity;
        }

        public Object getPk() {
            return pk;
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        Object v = values.get("id");
        return v instanceof Ref ? ((Ref) v).getPk() : v;
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key) || type.getProperty(key) != null;
    }

    /** The stored value without loading a pending reference. */
    public Object getRaw(String key) {
        return values.get(key);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String key) {
        if (values.containsKey(key)) {
            Object v = values.get(key);
            if (v instanceof Ref) {
                Ref ref = (Ref) v;
                v = DataStore.get().loadReference(ref.getEntity(), ref.getPk());
                values.put(key, v);
            }
            return v;
        }
        int dot = key.indexOf('.');
        if (dot > 0 && containsProperty(key.substring(0, dot))) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        if (type.isDynamic() || type.getProperty(key) != null) {
            return null;
        }
        // Field keys are case-insensitive ("sourceBill.number" reads sourcebill).
        String head = dot > 0 ? key.substring(0, dot) : key;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p.getName().equalsIgnoreCase(head)) {
                return get(p.getName() + key.substring(head.length()));
            }
        }
        throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + key);
    }

    public void set(String key, Object value) {
        IDataEntityProperty p = type.getProperty(key);
        if (p == null) {
            if (!type.isDynamic()) {
                throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + key);
            }
            values.put(key, value);
            return;
        }
        values.put(key, convert((FieldProp) p, value));
    }

    public String getString(String key) {
        Object v = get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public LocaleString getLocaleString(String key) {
        Object v = get(key);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : getString(key));
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? 0L : toBigDecimal(v).longValue();
    }

    public int getInt(String key) {
        Object v = get(key);
        return v == null ? 0 : toBigDecimal(v).intValue();
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        return v == null ? BigDecimal.ZERO : toBigDecimal(v);
    }

    public boolean getBoolean(String key) {
        return toBoolean(get(key));
    }

    public Date getDate(String key) {
        Object v = get(key);
        return v == null || v instanceof Date ? (Date) v : DateUtils.parse(v.toString());
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        if (v == null) {
            IDataEntityProperty p = type.getProperty(key);
            DynamicObjectCollection c = p instanceof FieldProp && ((FieldProp) p).isCollection()
                    ? newCollection((FieldProp) p) : new DynamicObjectCollection(new DynamicObjectType(key, true), this);
            values.put(key, c);
            return c;
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    private DynamicObjectCollection newCollection(FieldProp f) {
        return "mulbasedata".equals(f.getType()) ? new MulBasedataDynamicObjectCollection(f.getItemType(), this)
                : new DynamicObjectCollection(f.getItemType(), this);
    }

    private Object convert(FieldProp f, Object v) {
        switch (f.getType()) {
            case "basedata":
                if (v instanceof DynamicObject) {
                    return v;
                }
                return isEmptyKey(v) ? null : new Ref(f.getRefEntity(), v instanceof Number ? ((Number) v).longValue() : v);
            case "mulbasedata":
                return toMulBasedata(f, v);
            case "entry":
            case "subentry":
                if (v instanceof DynamicObjectCollection) {
                    DynamicObjectCollection c = newCollection(f);
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        row.setParent(this);
                        c.add(row);
                    }
                    return c;
                }
                return newCollection(f);
            case "decimal":
            case "amount":
                BigDecimal d = v == null || "".equals(v) ? BigDecimal.ZERO : toBigDecimal(v);
                return f.getScale() == null ? d : d.setScale(f.getScale(), RoundingMode.HALF_UP);
            case "integer":
                return v == null || "".equals(v) ? 0 : toBigDecimal(v).intValue();
            case "long":
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                }
                return v == null || "".equals(v) ? 0L : toBigDecimal(v).longValue();
            case "boolean":
                return toBoolean(v);
            case "date":
            case "datetime":
                return v == null || v instanceof Date ? v
                        : v instanceof Number ? new Date(((Number) v).longValue()) : DateUtils.parse(v.toString());
            default:
                return v == null || v instanceof LocaleString ? v : v.toString();
        }
    }

    private MulBasedataDynamicObjectCollection toMulBasedata(FieldProp f, Object v) {
        MulBasedataDynamicObjectCollection c = new MulBasedataDynamicObjectCollection(f.getItemType(), this);
        Collection<?> items = v instanceof Object[] ? java.util.Arrays.asList((Object[]) v)
                : v instanceof Collection ? (Collection<?>) v : v == null ? java.util.List.of() : java.util.List.of(v);
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                item = ((DynamicObject) item).getRaw("fbasedataid");
            }
            if (!isEmptyKey(item)) {
                DynamicObject row = c.addNew();
                row.set("fbasedataid", item instanceof Ref ? ((Ref) item).getPk() : item);
            }
        }
        return c;
    }

    private static boolean isEmptyKey(Object v) {
        return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0L);
    }

    static BigDecimal toBigDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }
}
