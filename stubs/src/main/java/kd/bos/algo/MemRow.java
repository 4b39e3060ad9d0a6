// Stand-in for the host platform's kd.bos.algo.Row: the row class of MemDataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

final class MemRow implements Row {

    private final String[] fields;
    private final Map<String, Integer> index;
    private final Object[] values;

    MemRow(String[] fields, Map<String, Integer> index, Object[] values) {
        this.fields = fields;
        this.index = index;
        this.values = values;
    }

    @Override
    public Object get(String field) {
        return values[MemDataSet.column(fields, index, field)];
    }

    @Override
    public Object get(int i) {
        return values[i];
    }

    @Override
    public String getString(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    @Override
    public Long getLong(String field) {
        BigDecimal d = toDecimal(field, get(field));
        return d == null ? null : d.longValue();
    }

    @Override
    public Integer getInteger(String field) {
        BigDecimal d = toDecimal(field, get(field));
        return d == null ? null : d.intValue();
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return toDecimal(field, get(field));
    }

    @Override
    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    @Override
    public Date getDate(String field) {
        Object v = get(field);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        throw new IllegalArgumentException("Field " + field + " holds " + v.getClass().getSimpleName() + ", not a date");
    }

    static BigDecimal toDecimal(String field, Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Integer || v instanceof Long) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Field " + field + " holds non-numeric text '" + v + "'", e);
            }
        }
        throw new IllegalArgumentException("Field " + field + " holds " + v.getClass().getSimpleName() + ", not a number");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < fields.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(fields[i]).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
