// Stand-in for the host platform's form and entity metadata: one JSON file per form or entity under metadata/ on the class path.
package kd.bos.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public class FormMeta {
    private static final Map<String, Optional<FormMeta>> CACHE = new ConcurrentHashMap<>();
    private final JSONObject json;
    private final MainEntityType entityType;

    private FormMeta(JSONObject json) {
        this.json = json;
        // "entity": a form over another entity (as an inherited form): it shares that entity's type and stored records
        if (json.containsKey("entity")) {
            this.entityType = get(json.getString("entity")).getEntityType();
            return;
        }
        this.entityType = new MainEntityType(json.getString("id"));
        entityType.setDisplayName(new LocaleString(json.getString("name")));
        JSONObject fields = json.getJSONObject("fields");
        addFields(entityType, fields == null ? new JSONObject() : fields);
    }

    /** The metadata of a form or entity, or null when none ships. */
    public static FormMeta get(String id) {
        if (id == null) {
            return null;
        }
        if (!CACHE.containsKey(id)) {
            CACHE.putIfAbsent(id, read(id));
        }
        return CACHE.get(id).orElse(null);
    }

    private static Optional<FormMeta> read(String id) {
        try (InputStream in = FormMeta.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return Optional.empty();
            }
            return Optional.of(new FormMeta(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (!fields.containsKey("id")) {
            type.addProperty(new FieldProp("id", "long"));
        }
        for (String key : fields.keySet()) {
            JSONObject f = fields.getJSONObject(key);
            String fieldType = f.getString("type");
            FieldProp prop = "mulbasedata".equals(fieldType) ? new MulBasedataProp(key) : new FieldProp(key, fieldType);
            prop.setDisplayName(new LocaleString(f.containsKey("name") ? f.getString("name") : key));
            prop.setRefEntity(f.getString("ref"));
            prop.setTree(f.getBooleanValue("tree"));
            prop.setDefaultValue(f.get("default"));
            prop.setScale(f.getInteger("scale"));
            if (f.containsKey("items")) {
                prop.setItems(f.getJSONArray("items").toJavaList(String.class));
            }
            if (prop instanceof MulBasedataProp) {
                ((MulBasedataProp) prop).setOrgFunc(f.getString("orgFunc"));
                DynamicObjectType rowType = new DynamicObjectType(key);
                rowType.addProperty(new FieldProp("id", "long"));
                FieldProp ref = new FieldProp("fbasedataid", "basedata");
                ref.setRefEntity(prop.getRefEntity());
                rowType.addProperty(ref);
                prop.setItemType(rowType);
            } else if ("entry".equals(fieldType) || "subentry".equals(fieldType)) {
                DynamicObjectType rowType = new DynamicObjectType(key);
                rowType.setDisplayName(prop.getDisplayName());
                JSONObject rowFields = f.getJSONObject("fields");
                rowFields = rowFields == null ? new JSONObject() : rowFields;
                if (prop.isTree() && !rowFields.containsKey("pid")) {
                    rowType.addProperty(new FieldProp("pid", "long"));
                }
                addFields(rowType, rowFields);
                prop.setItemType(rowType);
            }
            type.addProperty(prop);
        }
    }

    public String getId() {
        return json.getString("id");
    }

    public String getName() {
        return json.getString("name");
    }

    public String getAppId() {
        return json.getString("appId");
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    /** Raw metadata value for keys such as listFormId or billFormId. */
    public String getString(String key) {
        return json.getString(key);
    }

    public List<String> getList(String key) {
        return json.containsKey(key) ? json.getJSONArray(key).toJavaList(String.class) : new ArrayList<>();
    }

    public Map<String, String> getMap(String key) {
        Map<String, String> map = new LinkedHashMap<>();
        JSONObject o = json.getJSONObject(key);
        if (o != null) {
            o.forEach((k, v) -> map.put(k, v instanceof String ? (String) v : JSON.toJSONString(v)));
        }
        return map;
    }

    public List<String> getOpPlugins(String operationKey) {
        JSONObject o = json.getJSONObject("opPlugins");
        return o == null || !o.containsKey(operationKey) ? new ArrayList<>() : o.getJSONArray(operationKey).toJavaList(String.class);
    }
}
