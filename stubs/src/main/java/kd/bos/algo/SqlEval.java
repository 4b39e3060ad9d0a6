// Stand-in for the host platform's DataSet expression engine: rows go to an in-memory H2 table.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * Evaluates DataSet expressions with H2. The rows are loaded into a temporary table whose columns
 * are named c0, c1, ...; a row-number column keeps the order. The expression text is handed to H2
 * after identifier-level rewrites outside string literals only: a word naming a field becomes
 * the quoted column (so field names that are SQL keywords work), {@code Cast(x as String)} names
 * VARCHAR, {@code ==} becomes {@code =}, and {@code /} divides as DECFLOAT so that integer
 * operands keep their decimals.
 */
final class SqlEval {

    private static final String URL = "jdbc:h2:mem:algo;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
    private static final String RN = "\"_rn_\"";
    private static final String NUMERIC = "NUMERIC";
    /** Type of the divisions, so that integer operands keep their decimals. */
    private static final String DECIMAL = "DECFLOAT(34)";
    private static final AtomicLong SEQ = new AtomicLong();
    private static Connection connection;

    /** Words of the SQL syntax that are never taken as field names. */
    private static final Set<String> SYNTAX = Set.of("and", "or", "not", "case", "when", "then", "else", "end",
            "in", "is", "null", "as", "like", "between", "true", "false", "escape", "distinct", "unknown");

    /** Host type names inside {@code Cast(x as Type)} and their H2 types. */
    private static final Map<String, String> CAST_TYPES = Map.of("string", "VARCHAR", "long", "BIGINT",
            "bigdecimal", DECIMAL);

    private SqlEval() {
    }

    /** Values of each expression for each row, in row order. */
    static List<Object[]> values(String[] fields, Map<String, Integer> index, List<Object[]> rows, String... exprs) {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < exprs.length; i++) {
            sql.append(i == 0 ? "" : ", ").append('(').append(toSql(exprs[i], index)).append(')');
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        run(fields, rows, table -> sql + " FROM " + table + " ORDER BY " + RN, String.join(" | ", exprs), rs -> {
            Object[] v = new Object[exprs.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = MemDataSet.normalize(rs.getObject(i + 1));
            }
            out.add(v);
        });
        return out;
    }

    /** Positions of the rows for which the condition is true, ascending. */
    static List<Integer> matching(String[] fields, Map<String, Integer> index, List<Object[]> rows, String condition) {
        String where = " WHERE (" + toSql(condition, index) + ") ORDER BY " + RN;
        List<Integer> out = new ArrayList<>();
        run(fields, rows, table -> "SELECT " + RN + " FROM " + table + where, condition, rs -> out.add(rs.getInt(1)));
        return out;
    }

    private interface RowHandler {
        void accept(ResultSet rs) throws SQLException;
    }

    private static synchronized void run(String[] fields, List<Object[]> rows, Function<String, String> query, String expr,
                                         RowHandler handler) {
        String table = "\"algo_t" + SEQ.incrementAndGet() + "\"";
        try {
            Connection c = connection();
            String[] types = new String[fields.length];
            StringBuilder ddl = new StringBuilder("CREATE LOCAL TEMPORARY TABLE ").append(table).append(" (").append(RN).append(" INT");
            StringBuilder ins = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (?");
            for (int i = 0; i < fields.length; i++) {
                types[i] = sqlType(rows, i);
                ddl.append(", \"c").append(i).append("\" ").append(types[i]);
                ins.append(", ?");
            }
            try (Statement st = c.createStatement()) {
                st.execute(ddl.append(')').toString());
            }
            try {
                try (PreparedStatement ps = c.prepareStatement(ins.append(')').toString())) {
                    for (int r = 0; r < rows.size(); r++) {
                        ps.setInt(1, r);
                        for (int i = 0; i < fields.length; i++) {
                            bind(ps, i + 2, types[i], rows.get(r)[i]);
                        }
                        ps.addBatch();
                    }
                    if (!rows.isEmpty()) {
                        ps.executeBatch();
                    }
                }
                try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query.apply(table))) {
                    while (rs.next()) {
                        handler.accept(rs);
                    }
                }
            } finally {
                try (Statement st = c.createStatement()) {
                    st.execute("DROP TABLE IF EXISTS " + table);
                }
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException("DataSet expression '" + expr + "' over fields "
                    + String.join(",", fields) + " failed in H2: " + e.getMessage(), e);
        }
    }

    private static Connection connection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(URL);
        }
        return connection;
    }

    /**
     * SQL type of a column from the Java values in it. Decimals get a NUMERIC wide enough for all
     * of them, so H2 keeps their digits and scale (Cast to VARCHAR gives their plain text). Mixed
     * kinds and all-null columns are VARCHAR.
     */
    private static String sqlType(List<Object[]> rows, int col) {
        String type = null;
        int intDigits = 1;
        int scale = 0;
        for (Object[] row : rows) {
            Object v = row[col];
            if (v == null) {
                continue;
            }
            String t = v instanceof Integer ? "INTEGER"
                    : v instanceof Long ? "BIGINT"
                    : v instanceof BigDecimal ? NUMERIC
                    : v instanceof Boolean ? "BOOLEAN"
                    : v instanceof Date ? "TIMESTAMP"
                    : "VARCHAR";
            if (v instanceof Number) {
                BigDecimal d = MemRow.toDecimal(null, v);
                intDigits = Math.max(intDigits, d.precision() - d.scale());
                scale = Math.max(scale, d.scale());
            }
            if (type == null || type.equals(t)) {
                type = t;
            } else if (isNumber(type) && isNumber(t)) {
                type = type.equals(NUMERIC) || t.equals(NUMERIC) ? NUMERIC : "BIGINT";
            } else {
                return "VARCHAR";
            }
        }
        if (NUMERIC.equals(type)) {
            return NUMERIC + "(" + (intDigits + scale) + "," + scale + ")";
        }
        return type == null ? "VARCHAR" : type;
    }

    private static boolean isNumber(String type) {
        return type.equals("INTEGER") || type.equals("BIGINT") || type.equals(NUMERIC);
    }

    private static void bind(PreparedStatement ps, int i, String type, Object v) throws SQLException {
        if (v == null) {
            ps.setNull(i, Types.NULL);
        } else if (type.equals("INTEGER")) {
            ps.setInt(i, ((Number) v).intValue());
        } else if (type.equals("BIGINT")) {
            ps.setLong(i, ((Number) v).longValue());
        } else if (type.startsWith(NUMERIC)) {
            ps.setBigDecimal(i, MemRow.toDecimal(null, v));
        } else if (type.equals("BOOLEAN")) {
            ps.setBoolean(i, (Boolean) v);
        } else if (type.equals("TIMESTAMP")) {
            ps.setTimestamp(i, new Timestamp(((Date) v).getTime()));
        } else {
            ps.setString(i, v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString());
        }
    }

    /**
     * Rewrites identifiers outside string literals: field names to their quoted columns (dotted
     * paths also match the field with the dots replaced by '_'), host type names after
     * {@code as} inside Cast to H2 types; {@code ==} to {@code =}; {@code /} to a DECFLOAT division.
     * Everything else is passed to H2 unchanged.
     */
    static String toSql(String expr, Map<String, Integer> index) {
        StringBuilder out = new StringBuilder(expr.length() + 16);
        String prevWord = null;
        int n = expr.length();
        int i = 0;
        while (i < n) {
            char ch = expr.charAt(i);
            if (ch == '\'' || ch == '"') {
                int end = i + 1;
                while (end < n) {
                    if (expr.charAt(end) == ch) {
                        if (end + 1 < n && expr.charAt(end + 1) == ch) {
                            end += 2;
                            continue;
                        }
                        break;
                    }
                    end++;
                }
                end = Math.min(end + 1, n);
                String token = expr.substring(i, end);
                Integer col = ch == '"' && token.length() > 1
                        ? lookup(index, token.substring(1, token.length() - 1)) : null;
                out.append(col != null ? "\"c" + col + "\"" : token);
                prevWord = null;
                i = end;
            } else if (Character.isDigit(ch)) {
                int end = i + 1;
                while (end < n && (Character.isLetterOrDigit(expr.charAt(end)) || expr.charAt(end) == '.')) {
                    end++;
                }
                out.append(expr, i, end);
                prevWord = null;
                i = end;
            } else if (Character.isLetter(ch) || ch == '_') {
                int end = i + 1;
                while (end < n) {
                    char c = expr.charAt(end);
                    if (Character.isLetterOrDigit(c) || c == '_' || c == '$'
                            || (c == '.' && end + 1 < n && (Character.isLetter(expr.charAt(end + 1)) || expr.charAt(end + 1) == '_'))) {
                        end++;
                    } else {
                        break;
                    }
                }
                String word = expr.substring(i, end);
                String lower = word.toLowerCase(Locale.ROOT);
                int next = end;
                while (next < n && Character.isWhitespace(expr.charAt(next))) {
                    next++;
                }
                char nextCh = next < n ? expr.charAt(next) : 0;
                Integer col;
                if (nextCh == '(' || SYNTAX.contains(lower)) {
                    out.append(word);
                } else if ("as".equals(prevWord) && nextCh == ')' && CAST_TYPES.containsKey(lower)) {
                    out.append(CAST_TYPES.get(lower));
                } else if ((col = lookup(index, word)) != null) {
                    out.append("\"c").append(col).append('"');
                } else {
                    out.append(word);
                }
                prevWord = lower;
                i = end;
            } else if (ch == '=' && i + 1 < n && expr.charAt(i + 1) == '=') {
                out.append('=');
                prevWord = null;
                i += 2;
            } else if (ch == '/') {
                out.append("/ CAST(1 AS ").append(DECIMAL).append(") /");
                prevWord = null;
                i++;
            } else {
                out.append(ch);
                if (!Character.isWhitespace(ch)) {
                    prevWord = null;
                }
                i++;
            }
        }
        return out.toString();
    }

    private static Integer lookup(Map<String, Integer> index, String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        Integer col = index.get(lower);
        return col != null || lower.indexOf('.') < 0 ? col : index.get(lower.replace('.', '_'));
    }
}
