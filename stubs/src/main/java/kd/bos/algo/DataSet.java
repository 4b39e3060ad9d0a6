// Stand-in for the host platform's kd.bos.algo.DataSet: in-memory rows, expressions evaluated by H2.
package kd.bos.algo;

import java.util.Iterator;

/**
 * A forward-only cursor over rows. {@link #hasNext()}/{@link #next()} and {@link #iterator()}
 * consume rows; {@link #copy()} gives an independent cursor over the rows not yet consumed.
 * Transformations (addField, updateField, filter, select, orderBy, groupBy) read the rows not yet
 * consumed, leave this cursor where it is and return a new DataSet.
 */
public interface DataSet extends Iterable<Row> {

    boolean hasNext();

    Row next();

    /** An independent copy of the rows not yet consumed; this cursor is not moved. */
    DataSet copy();

    /** True when no row is left; does not consume. */
    boolean isEmpty();

    /** Number of non-null (or distinct non-null) values of the field. Consumes the rows. */
    int count(String field, boolean distinct);

    /** Appends a column holding the value of the H2 expression for each row. */
    DataSet addField(String expr, String alias);

    /** Replaces the column's values with those of the H2 expression, keeping the column order. */
    DataSet updateField(String field, String expr);

    /** Keeps the rows for which the H2 condition is true. */
    DataSet filter(String expr);

    /** One column per expression; an expression may end with {@code " as alias"} or {@code " alias"}. */
    DataSet select(String... exprs);

    /** Stable sort; each field may end with {@code " desc"} or {@code " asc"}; nulls sort lowest. */
    DataSet orderBy(String[] fields);

    GroupbyDataSet groupBy(String[] fields);

    void close();

    @Override
    Iterator<Row> iterator();
}
