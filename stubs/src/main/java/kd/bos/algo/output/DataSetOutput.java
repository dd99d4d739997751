// Stand-in for the platform's DataSetOutput: the target a DataSetX is written to, read back by id through the JobSession (stubs/, not the real platform).
package kd.bos.algo.output;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

public class DataSetOutput {

    private static final Map<String, DataSetOutput> OUTPUTS = new ConcurrentHashMap<>();

    private final String id = UUID.randomUUID().toString();
    private final RowMeta rowMeta;
    private DataSet result;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** Stub-internal: the written rows, kept until they are taken by id. */
    public void setResult(DataSet result) {
        this.result = result;
        OUTPUTS.put(id, this);
    }

    /** Stub-internal: the rows written to the output with this id (removed once taken), null if none. */
    public static DataSet take(String id) {
        DataSetOutput out = OUTPUTS.remove(id);
        return out == null ? null : out.result;
    }
}
