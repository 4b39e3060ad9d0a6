// Stand-in for the host platform's query filter, evaluated in memory against data entities.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.tmc.fbp.common.util.DateUtils;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern CONST = Pattern.compile("\\s*(\\d+)\\s*(=|!=|<>)\\s*(\\d+)\\s*");
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /** Constant filters such as "1!=1", or "field op ?" with one parameter. */
    public static QFilter of(String expression, Object... params) {
        Matcher m = CONST.matcher(expression);
        if (m.matches()) {
            boolean same = m.group(1).equals(m.group(3));
            return new QFilter(null, "const", "=".equals(m.group(2)) == same);
        }
        String[] parts = expression.trim().split("\\s+", 2);
        return new QFilter(parts[0], parts[1].replace("?", "").trim(), params.length > 0 ? params[0] : null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** True when the entity matches (a path through entry rows matches when any row does), with the rows of entry pinKey replaced by the single row pinRow. */
    public boolean test(DynamicObject entity, String pinKey, DynamicObject pinRow) {
        boolean result = testSelf(entity, pinKey, pinRow);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(entity, pinKey, pinRow);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject entity, String pinKey, DynamicObject pinRow) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(entity, pinKey, pinRow)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject entity, String pinKey, DynamicObject pinRow) {
        if ("const".equals(cp)) {
            return (Boolean) value;
        }
        List<Object> found = values(entity, property, pinKey, pinRow);
        switch (cp) {
            case QCP.is_null:
                return found.isEmpty() || found.stream().anyMatch(QFilter::isNullValue);
            case QCP.is_notnull:
                return found.stream().anyMatch(v -> !isNullValue(v));
            case QCP.not_in:
                return found.stream().anyMatch(v -> v != null && targets().stream().noneMatch(t -> same(v, t)));
            case "!=":
            case "<>":
                return found.stream().anyMatch(v -> v != null && value != null && !same(v, value));
            default:
                return found.stream().anyMatch(this::matchOne);
        }
    }

    private boolean matchOne(Object v) {
        switch (cp) {
            case QCP.equals:
                return same(v, value);
            case QCP.in:
                return targets().stream().anyMatch(t -> same(v, t));
            case QCP.like:
                return v != null && value != null && v.toString().matches(
                        ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            case ">":
                return compare(v, value) > 0;
            case ">=":
                return compare(v, value) >= 0;
            case "<":
                return compare(v, value) < 0;
            case "<=":
                return compare(v, value) <= 0;
            default:
                throw new IllegalArgumentException("Unknown compare operator " + cp);
        }
    }

    private List<Object> targets() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return new ArrayList<>(Arrays.stream((long[]) value).boxed().toList());
        }
        return value == null ? new ArrayList<>() : new ArrayList<>(List.of(value));
    }

    private static boolean isNullValue(Object v) {
        return v == null || (v instanceof Number && ((Number) v).longValue() == 0L && !(v instanceof BigDecimal));
    }

    /** Values at a dotted path; entry rows and multi-select rows fan out. Base data compare by primary key. */
    public static List<Object> values(DynamicObject entity, String path, String pinKey, DynamicObject pinRow) {
        List<Object> current = new ArrayList<>(List.of(entity));
        String[] segments = path.split("\\.");
        for (int i = 0; i < segments.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object cur : current) {
                if (!(cur instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject obj = (DynamicObject) cur;
                if (i == 0 && segments[0].equals(pinKey)) {
                    next.add(pinRow);
                    continue;
                }
                Object v = obj.get(segments[i]);
                if (v instanceof MulBasedataDynamicObjectCollection) {
                    ((DynamicObjectCollection) v).forEach(row -> next.add(row.get("fbasedataid")));
                } else if (v instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        List<Object> result = new ArrayList<>();
        for (Object v : current) {
            result.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                    : v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v);
        }
        return result;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    static boolean same(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        return compare(a, b) == 0;
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    /** Orders numbers by value, dates by time and everything else as text; null sorts first. */
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return date(a).compareTo(date(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Date date(Object v) {
        return v instanceof Date ? (Date) v : DateUtils.parse(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("const".equals(cp) ? value.toString() : property + " " + cp + (value == null ? "" : " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value)));
        for (Object[] nest : nests) {
            sb.insert(0, "(").append(" ").append(nest[0]).append(" ").append(nest[1]).append(")");
        }
        return sb.toString();
    }
}
