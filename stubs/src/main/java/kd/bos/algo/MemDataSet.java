// Stand-in for the host platform's kd.bos.algo.DataSet: in-memory rows, expressions evaluated by H2.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The DataSet of the stand-in host. Values are String, Integer, Long, BigDecimal, Boolean,
 * java.util.Date or null (other numbers and java.sql/java.time dates are converted on the way in).
 * Expressions (addField, updateField, filter, select) are evaluated by in-memory H2, see SqlEval.
 */
public class MemDataSet implements DataSet {

    private static final Pattern AS_ALIAS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+\"?([A-Za-z_][A-Za-z0-9_]*)\"?\\s*$");
    private static final Pattern BARE_ALIAS = Pattern.compile("(?is)^(.*[A-Za-z0-9_)'\"])\\s+([A-Za-z_][A-Za-z0-9_]*)\\s*$");
    private static final Pattern LAST_WORD = Pattern.compile("(?is).*?([A-Za-z_]+)$");
    /** Words that cannot be a trailing alias. */
    private static final Set<String> NOT_ALIAS = Set.of("and", "or", "not", "case", "when", "then", "else", "end",
            "in", "is", "null", "as", "like", "between", "true", "false", "escape", "distinct", "unknown", "asc", "desc");
    /** Words after which the expression is not complete, so the next word is not an alias. */
    private static final Set<String> OPERATOR_WORDS = Set.of("and", "or", "not", "case", "when", "then", "else",
            "in", "is", "as", "like", "between", "escape", "distinct");

    private final String[] fields;
    private final Map<String, Integer> index;
    private List<Object[]> rows;
    private int pos;

    public MemDataSet(String[] fields, List<Object[]> rows) {
        this(fields.clone(), copyRows(fields.length, rows), true);
    }

    /** Takes the arrays as they are; the rows must already hold normalized values. */
    private MemDataSet(String[] fields, List<Object[]> rows, boolean normalized) {
        this.fields = fields;
        this.rows = rows;
        this.index = new HashMap<>();
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].toLowerCase(Locale.ROOT), i);
        }
    }

    private static List<Object[]> copyRows(int width, List<Object[]> rows) {
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            if (row.length != width) {
                throw new IllegalArgumentException("Row has " + row.length + " values for " + width + " fields");
            }
            Object[] copy = new Object[width];
            for (int i = 0; i < width; i++) {
                copy[i] = normalize(row[i]);
            }
            out.add(copy);
        }
        return out;
    }

    /** Brings a value to one of the DataSet's Java types. */
    static Object normalize(Object v) {
        if (v instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) v;
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        if (v instanceof Short || v instanceof Byte) {
            return ((Number) v).intValue();
        }
        if (v instanceof Double || v instanceof Float || v instanceof BigInteger) {
            return normalize(new BigDecimal(v.toString()));
        }
        if (v instanceof Date && v.getClass() != Date.class) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    static int column(String[] fields, Map<String, Integer> index, String field) {
        String lower = field.trim().toLowerCase(Locale.ROOT);
        Integer i = index.get(lower);
        if (i == null && lower.indexOf('.') >= 0) {
            i = index.get(lower.replace('.', '_'));
        }
        if (i == null) {
            throw new IllegalArgumentException("No field '" + field + "' in DataSet " + Arrays.toString(fields));
        }
        return i;
    }

    private int column(String field) {
        return column(fields, index, field);
    }

    private List<Object[]> remaining() {
        return rows.subList(pos, rows.size());
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException("DataSet has no more rows");
        }
        return new MemRow(fields, index, rows.get(pos++));
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(fields, new ArrayList<>(remaining()), true);
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public int count(String field, boolean distinct) {
        int col = column(field);
        Set<Object> seen = new HashSet<>();
        int count = 0;
        while (hasNext()) {
            Object v = rows.get(pos++)[col];
            if (v != null && (!distinct || seen.add(key(v)))) {
                count++;
            }
        }
        return count;
    }

    @Override
    public DataSet addField(String expr, String alias) {
        if (index.containsKey(alias.trim().toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("DataSet already has a field '" + alias + "'");
        }
        List<Object[]> src = remaining();
        List<Object[]> values = SqlEval.values(fields, index, src, expr);
        List<Object[]> out = new ArrayList<>(src.size());
        for (int r = 0; r < src.size(); r++) {
            Object[] row = Arrays.copyOf(src.get(r), fields.length + 1);
            row[fields.length] = values.get(r)[0];
            out.add(row);
        }
        String[] names = Arrays.copyOf(fields, fields.length + 1);
        names[fields.length] = alias.trim();
        return new MemDataSet(names, out, true);
    }

    @Override
    public DataSet updateField(String field, String expr) {
        int col = column(field);
        List<Object[]> src = remaining();
        List<Object[]> values = SqlEval.values(fields, index, src, expr);
        List<Object[]> out = new ArrayList<>(src.size());
        for (int r = 0; r < src.size(); r++) {
            Object[] row = src.get(r).clone();
            row[col] = values.get(r)[0];
            out.add(row);
        }
        return new MemDataSet(fields, out, true);
    }

    @Override
    public DataSet filter(String expr) {
        List<Object[]> src = remaining();
        if (expr == null || expr.trim().isEmpty()) {
            return new MemDataSet(fields, new ArrayList<>(src), true);
        }
        List<Object[]> out = new ArrayList<>();
        for (int r : SqlEval.matching(fields, index, src, expr)) {
            out.add(src.get(r));
        }
        return new MemDataSet(fields, out, true);
    }

    @Override
    public DataSet select(String... exprs) {
        String[] names = new String[exprs.length];
        String[] sql = new String[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            String e = exprs[i].trim();
            Matcher m = AS_ALIAS.matcher(e);
            Matcher b = BARE_ALIAS.matcher(e);
            if (m.matches()) {
                sql[i] = m.group(1);
                names[i] = m.group(2);
            } else if (b.matches() && isAlias(b.group(1), b.group(2))) {
                sql[i] = b.group(1);
                names[i] = b.group(2);
            } else {
                sql[i] = e;
                Integer col = index.get(e.toLowerCase(Locale.ROOT));
                names[i] = col != null ? fields[col] : e;
            }
        }
        return new MemDataSet(names, SqlEval.values(fields, index, remaining(), sql), true);
    }

    private static boolean isAlias(String expr, String alias) {
        if (NOT_ALIAS.contains(alias.toLowerCase(Locale.ROOT))) {
            return false;
        }
        Matcher last = LAST_WORD.matcher(expr);
        return !(last.matches() && OPERATOR_WORDS.contains(last.group(1).toLowerCase(Locale.ROOT)));
    }

    @Override
    public DataSet orderBy(String[] orderFields) {
        Comparator<Object[]> cmp = null;
        for (String f : orderFields) {
            String[] parts = f.trim().split("\\s+");
            int col = column(parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> c = (x, y) -> compare(x[col], y[col]);
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<Object[]> out = new ArrayList<>(remaining());
        if (cmp != null) {
            out.sort(cmp);
        }
        return new MemDataSet(fields, out, true);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return MemRow.toDecimal(null, a).compareTo(MemRow.toDecimal(null, b));
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Equality key: numbers equal by value, whatever their type or scale. */
    private static Object key(Object v) {
        return v instanceof Number ? MemRow.toDecimal(null, v).stripTrailingZeros() : v;
    }

    @Override
    public GroupbyDataSet groupBy(String[] groupFields) {
        int[] keyCols = new int[groupFields.length];
        for (int i = 0; i < groupFields.length; i++) {
            keyCols[i] = column(groupFields[i]);
        }
        List<Object[]> src = new ArrayList<>(remaining());
        return new GroupbyDataSet() {
            private final List<Integer> sumCols = new ArrayList<>();

            @Override
            public GroupbyDataSet sum(String field) {
                sumCols.add(column(field));
                return this;
            }

            @Override
            public DataSet finish() {
                Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
                for (Object[] row : src) {
                    List<Object> k = new ArrayList<>(keyCols.length);
                    for (int c : keyCols) {
                        k.add(key(row[c]));
                    }
                    Object[] g = groups.get(k);
                    if (g == null) {
                        g = new Object[keyCols.length + sumCols.size()];
                        for (int i = 0; i < keyCols.length; i++) {
                            g[i] = row[keyCols[i]];
                        }
                        groups.put(k, g);
                    }
                    for (int s = 0; s < sumCols.size(); s++) {
                        BigDecimal v = MemRow.toDecimal(fields[sumCols.get(s)], row[sumCols.get(s)]);
                        if (v != null) {
                            Object old = g[keyCols.length + s];
                            g[keyCols.length + s] = old == null ? v : ((BigDecimal) old).add(v);
                        }
                    }
                }
                String[] names = new String[keyCols.length + sumCols.size()];
                for (int i = 0; i < keyCols.length; i++) {
                    names[i] = fields[keyCols[i]];
                }
                for (int s = 0; s < sumCols.size(); s++) {
                    names[keyCols.length + s] = fields[sumCols.get(s)];
                }
                return new MemDataSet(names, new ArrayList<>(groups.values()), true);
            }
        };
    }

    @Override
    public void close() {
        rows = Collections.emptyList();
        pos = 0;
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return MemDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return MemDataSet.this.next();
            }
        };
    }

    @Override
    public String toString() {
        return "MemDataSet" + Arrays.toString(fields) + " with " + (rows.size() - pos) + " rows left";
    }
}
