// Stand-in for the host platform's kd.bos.algo.Row: one row of an in-memory DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Field names are matched case-insensitively; an unknown field throws IllegalArgumentException.
 * Typed getters return null for a null value and convert numbers and numeric text.
 */
public interface Row {

    Object get(String field);

    Object get(int index);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);
}
