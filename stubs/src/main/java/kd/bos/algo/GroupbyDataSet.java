// Stand-in for the host platform's kd.bos.algo.GroupbyDataSet: grouping over in-memory DataSet rows.
package kd.bos.algo;

/**
 * Built by {@link DataSet#groupBy(String[])}. {@link #finish()} gives one row per distinct key, in
 * first-seen order, with the key columns in the listed order followed by the summed columns in
 * the order sum was called.
 */
public interface GroupbyDataSet {

    /**
     * Sums the field per group as a BigDecimal. Nulls count as zero, but a group whose values are
     * all null gets null.
     */
    GroupbyDataSet sum(String field);

    DataSet finish();
}
