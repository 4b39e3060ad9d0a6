// Stand-in for the host platform's data-set factory: makes an in-memory data set from rows of values.
package kd.bos.algo;

import java.util.List;

public class Algo {

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(String[] fields, List<Object[]> rows) {
        return new MemDataSet(fields, rows);
    }
}
