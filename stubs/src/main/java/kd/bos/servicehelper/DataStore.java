// Stand-in for the host platform's database: one in-memory store per JVM, seeded from JSON data files; base data are kept as ids and loaded fresh on read.
package kd.bos.servicehelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FieldProp;
import kd.bos.metadata.FormMeta;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static final DataStore INSTANCE = new DataStore();
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000L);
    private final Map<String, Map<Object, byte[]>> tables = new LinkedHashMap<>();

    public static DataStore get() {
        return INSTANCE;
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public synchronized void clear() {
        tables.clear();
    }

    /** A copy of every table, for a transaction to restore on rollback. */
    public synchronized Object snapshot() {
        Map<String, Map<Object, byte[]>> copy = new LinkedHashMap<>();
        tables.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public synchronized void restore(Object snapshot) {
        tables.clear();
        tables.putAll((Map<String, Map<Object, byte[]>>) snapshot);
    }

    /** Seeds the store from a file of the form {"entity": [{"id": 1, "field": value, ...}], ...}. */
    public void loadFile(Path file) throws IOException {
        loadJson(Files.readString(file, StandardCharsets.UTF_8));
    }

    public void loadJson(String json) {
        JSONObject all = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : all.keySet()) {
            for (Object record : all.getJSONArray(entity)) {
                DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                fill(obj, (JSONObject) record);
                save(obj, false);
            }
        }
    }

    private static void fill(DynamicObject obj, JSONObject record) {
        for (String key : record.keySet()) {
            Object v = record.get(key);
            IDataEntityProperty p = obj.getDynamicObjectType().getProperty(key);
            if (p instanceof FieldProp && v instanceof JSONArray && !"mulbasedata".equals(((FieldProp) p).getType())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object row : (JSONArray) v) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else {
                obj.set(key, v instanceof JSONArray ? ((JSONArray) v).toArray() : v);
            }
        }
    }

    public synchronized void save(DynamicObject obj) {
        save(obj, true);
    }

    private synchronized void save(DynamicObject obj, boolean stamp) {
        String entity = table(obj.getDynamicObjectType().getName());
        assignIds(obj);
        if (stamp && obj.containsProperty("modifytime")) {
            obj.set("modifytime", new Date());
        }
        DynamicObject stored = copy(obj);
        toReferences(stored);
        tables.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(stored.getPkValue()), serialize(stored));
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            obj.set("id", nextId());
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            FieldProp f = (FieldProp) p;
            if (f.isCollection() && !"mulbasedata".equals(f.getType())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(f.getName());
                for (int i = 0; i < rows.size(); i++) {
                    assignIds(rows.get(i));
                    if (rows.get(i).containsProperty("seq")) {
                        rows.get(i).set("seq", i + 1);
                    }
                }
            }
        }
    }

    /** Replaces loaded base data by their ids, so that a later read loads them fresh. */
    private static void toReferences(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            FieldProp f = (FieldProp) p;
            Object v = obj.getRaw(f.getName());
            if ("basedata".equals(f.getType()) && v instanceof DynamicObject) {
                obj.getValues().put(f.getName(), new DynamicObject.Ref(f.getRefEntity(), ((DynamicObject) v).getPkValue()));
            } else if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(DataStore::toReferences);
            }
        }
    }

    public synchronized int delete(String entity, QFilter[] filters) {
        Map<Object, byte[]> table = tables.getOrDefault(table(entity), new LinkedHashMap<>());
        List<Object> keys = new ArrayList<>();
        table.forEach((k, bytes) -> {
            if (QFilter.testAll(filters, deserialize(bytes), null, null)) {
                keys.add(k);
            }
        });
        keys.forEach(table::remove);
        return keys.size();
    }

    /** Fresh copies of the stored entities that match every filter, in saving order. */
    public synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (byte[] bytes : tables.getOrDefault(table(entity), new LinkedHashMap<>()).values()) {
            DynamicObject obj = deserialize(bytes);
            if (QFilter.testAll(filters, obj, null, null)) {
                result.add(obj);
            }
        }
        return result;
    }

    public synchronized DynamicObject find(String entity, Object pk) {
        byte[] bytes = tables.getOrDefault(table(entity), new LinkedHashMap<>()).get(key(pk));
        return bytes == null ? null : deserialize(bytes);
    }

    /** The table an entity is stored in: the metadata's "table" when it shares another entity's table, else its own. */
    private static String table(String entity) {
        FormMeta meta = FormMeta.get(entity);
        return meta == null || meta.getString("table") == null ? entity : meta.getString("table");
    }

    /** A referenced base data: the stored one, or an object holding only the id when none is stored. */
    public DynamicObject loadReference(String entity, Object pk) {
        DynamicObject found = find(entity, pk);
        if (found == null) {
            FormMeta meta = FormMeta.get(entity);
            found = new DynamicObject(meta == null ? new DynamicObjectType(entity, true) : meta.getEntityType());
            found.set("id", pk);
        }
        return found;
    }

    /** Sorts by "field [desc], ..." using the values of each entity. */
    public static void sort(List<DynamicObject> list, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> QFilter.compare(first(a, words[0]), first(b, words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        list.sort(comparator);
    }

    private static Object first(DynamicObject obj, String path) {
        if (obj.getDynamicObjectType().isDynamic()) {
            return obj.get(path);
        }
        List<Object> values = QFilter.values(obj, path, null, null);
        return values.isEmpty() ? null : values.get(0);
    }

    private static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String s = String.valueOf(pk);
        return s.matches("-?\\d{1,18}") ? Long.valueOf(s) : s;
    }

    public static DynamicObject copy(DynamicObject obj) {
        return deserialize(serialize(obj));
    }

    private static byte[] serialize(Object obj) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(); ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(obj);
            oos.flush();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DynamicObject deserialize(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (DynamicObject) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return Arrays.toString(tables.keySet().toArray());
    }
}
