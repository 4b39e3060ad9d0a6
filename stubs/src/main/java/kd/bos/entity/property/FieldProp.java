// Stand-in for the host platform's field property: one class for every field type named in the metadata JSON.
package kd.bos.entity.property;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FieldProp implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String type;
    private LocaleString displayName;
    private String refEntity;
    private List<String> items = new ArrayList<>();
    private DynamicObjectType itemType;
    private boolean tree;
    private Object defaultValue;
    private Integer scale;

    public FieldProp(String name, String type) {
        this.name = name;
        this.type = type;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** text, integer, long, decimal, amount, date, datetime, boolean, combo, basedata, mulbasedata, entry, subentry. */
    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public List<String> getItems() {
        return items;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    /** Row type of an entry, sub-entry or multi-select base data field. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isTree() {
        return tree;
    }

    public void setTree(boolean tree) {
        this.tree = tree;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** Decimal places a decimal field holds, or null when its metadata declares none. */
    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public boolean isCollection() {
        return "entry".equals(type) || "subentry".equals(type) || "mulbasedata".equals(type);
    }

    /** Value a new data entity starts with. */
    public Object createDefault() {
        if (defaultValue != null) {
            return defaultValue;
        }
        switch (type) {
            case "decimal":
            case "amount":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            case "text":
            case "combo":
                return "";
            default:
                return null;
        }
    }
}
