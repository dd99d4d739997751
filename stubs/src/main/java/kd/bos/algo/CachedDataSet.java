// Stand-in for the platform's CachedDataSet: a DataSet kept in memory under a cache id (stubs/, not the real platform).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CachedDataSet {

    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String cacheId = UUID.randomUUID().toString();
    private final DataSet data;

    CachedDataSet(DataSet data) {
        this.data = data;
        CACHE.put(cacheId, this);
    }

    static CachedDataSet get(String cacheId) {
        return CACHE.get(cacheId);
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return data.getRowMeta();
    }

    public int getRowCount() {
        return data.rowList().size();
    }

    /** Rows start .. start + limit - 1 as a new DataSet. */
    public DataSet toDataSet(int start, int limit) {
        List<Object[]> rows = data.rowList();
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = Math.min(from + limit, rows.size());
        return new DataSet(data.getRowMeta(), new ArrayList<>(rows.subList(from, to)));
    }
}
