// Stand-in for the host platform's query service: flat rows keyed by the selected path or its alias, one row per entry row when an entry field is selected.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<String[]> columns = new ArrayList<>();
        for (String field : splitTop(fields)) {
            String[] words = field.trim().split("\\s+");
            columns.add(new String[]{words[0], words[words.length - 1]});
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        String expand = null;
        for (String[] c : columns) {
            String head = c[0].split("\\.")[0];
            IDataEntityProperty p = type.getProperty(head);
            if (c[0].contains(".") && p instanceof FieldProp && ((FieldProp) p).isCollection()) {
                expand = head;
                break;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity, true);
        List<DynamicObject> rows = new ArrayList<>();
        List<DynamicObject> sortKeys = new ArrayList<>();
        for (DynamicObject obj : DataStore.get().find(entity, null)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (expand != null) {
                DynamicObjectCollection c = obj.getDynamicObjectCollection(expand);
                if (c instanceof MulBasedataDynamicObjectCollection) {
                    c.forEach(r -> entryRows.add(r.getDynamicObject("fbasedataid")));
                } else {
                    entryRows.addAll(c);
                }
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                if (!QFilter.testAll(filters, obj, expand, entryRow)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] c : columns) {
                    row.set(c[1], flat(obj, c[0], expand, entryRow));
                }
                rows.add(row);
                sortKeys.add(obj);
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                order.add(i);
            }
            List<DynamicObject> keyed = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject k = new DynamicObject(rowType);
                for (String part : orderBy.split(",")) {
                    String path = part.trim().split("\\s+")[0];
                    Object v = rows.get(i).containsProperty(path) ? rows.get(i).get(path) : flat(sortKeys.get(i), path, null, null);
                    k.set(path, v);
                }
                k.set("#", i);
                keyed.add(k);
            }
            DataStore.sort(keyed, orderBy);
            List<DynamicObject> sorted = new ArrayList<>();
            keyed.forEach(k -> sorted.add(rows.get(k.getInt("#"))));
            rows.clear();
            rows.addAll(sorted);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        result.addAll(top >= 0 && rows.size() > top ? rows.subList(0, top) : rows);
        return result;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.get().find(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return DataStore.get().find(entity, pk) != null;
    }

    /**
     * Rows as a DataSet. Plain paths become columns named by alias (or path with dots as '_');
     * expressions are handed to the DataSet's select with their paths renamed the same way.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<String> paths = new ArrayList<>();
        List<String> selects = new ArrayList<>();
        for (String field : splitTop(fields)) {
            String item = field.trim();
            String alias = null;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)^(.*?)(?:\\s+as)?\\s+([a-zA-Z_][a-zA-Z0-9_]*)$").matcher(item);
            String expr = item;
            if (m.matches() && !m.group(1).trim().isEmpty() && !m.group(1).trim().toLowerCase().endsWith(" then")
                    && !m.group(1).trim().toLowerCase().endsWith(" else") && depth(m.group(1)) == 0) {
                expr = m.group(1).trim();
                alias = m.group(2);
            }
            StringBuilder rewritten = new StringBuilder();
            java.util.regex.Matcher t = java.util.regex.Pattern.compile("'[^']*'|[a-zA-Z_][a-zA-Z0-9_]*(\\.[a-zA-Z_][a-zA-Z0-9_]*)*").matcher(expr);
            while (t.find()) {
                String token = t.group();
                boolean path = !token.startsWith("'") && isPath(entity, token);
                if (path && !paths.contains(token)) {
                    paths.add(token);
                }
                t.appendReplacement(rewritten, java.util.regex.Matcher.quoteReplacement(path ? token.replace('.', '_') : token));
            }
            t.appendTail(rewritten);
            String column = rewritten.toString();
            String name = alias != null ? alias : expr.replace('.', '_');
            selects.add(column.equals(name) ? column : column + " as " + name);
        }
        DynamicObjectCollection rows = query(entity, String.join(",", paths), filters, orderBy, -1);
        String[] names = paths.stream().map(p -> p.replace('.', '_')).toArray(String[]::new);
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] values = new Object[paths.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(paths.get(i));
            }
            data.add(values);
        }
        return new MemDataSet(names, data).select(selects.toArray(new String[0]));
    }

    private static boolean isPath(String entity, String token) {
        try {
            QFilter.values(BusinessDataServiceHelper.newDynamicObject(entity), token, null, null);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static int depth(String s) {
        int d = 0;
        for (char c : s.toCharArray()) {
            d += c == '(' ? 1 : c == ')' ? -1 : 0;
        }
        return d;
    }

    static List<String> splitTop(String fields) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder cur = new StringBuilder();
        for (char c : fields.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && (c == '(' || c == ')')) {
                depth += c == '(' ? 1 : -1;
            }
            if (c == ',' && depth == 0 && !quoted) {
                if (!cur.toString().isBlank()) {
                    parts.add(cur.toString());
                }
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (!cur.toString().isBlank()) {
            parts.add(cur.toString());
        }
        return parts;
    }

    private static Object flat(DynamicObject obj, String path, String expand, DynamicObject entryRow) {
        List<Object> values = QFilter.values(obj, path, expand, entryRow);
        Object v = values.isEmpty() ? null : values.get(0);
        return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v instanceof DynamicObjectCollection ? null : v;
    }
}
