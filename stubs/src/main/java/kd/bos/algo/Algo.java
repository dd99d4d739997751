// Stand-in for the platform's Algo: the entry point that makes in-memory DataSets (stubs/, not the real platform).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.impl.Rows;

public class Algo {

    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            list.add(Rows.convert(rowMeta, rows.next()));
        }
        return new DataSet(rowMeta, list);
    }

    /** The cached data set of a cache id, or null when there is none. */
    public CachedDataSet getCacheDataSet(String cacheId) {
        return CachedDataSet.get(cacheId);
    }
}
