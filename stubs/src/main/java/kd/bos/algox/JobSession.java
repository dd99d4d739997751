// Stand-in for the platform's JobSession: makes DataSetX from inputs and gives back their outputs (stubs/, not the real platform).
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.servicehelper.QueryServiceHelper;

public class JobSession {

    private final String name;

    public JobSession(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataSetX fromInput(DataSet dataSet) {
        return new DataSetX(dataSet.copy());
    }

    /** Runs each ORM query and unions the results; an input with a RowMeta gets its rows cast to it. */
    public DataSetX fromInput(OrmInput... inputs) {
        List<DataSet> sets = new ArrayList<>();
        for (OrmInput input : inputs) {
            DataSet ds = QueryServiceHelper.queryDataSet(input.getAlgoKey(), input.getEntityName(),
                    input.getSelectFields(), input.getFilters(), null);
            if (input.getRowMeta() != null) {
                ds = cast(ds, input.getRowMeta());
            }
            sets.add(ds);
        }
        if (sets.isEmpty()) {
            return new DataSetX(new DataSet(new RowMeta(new Field[0]), new ArrayList<Object[]>()));
        }
        DataSet first = sets.remove(0);
        return new DataSetX(sets.isEmpty() ? first : first.union(sets.toArray(new DataSet[0])));
    }

    /** The rows under the meta's fields: each value from the field of the same name, else from the same position. */
    private static DataSet cast(DataSet ds, RowMeta meta) {
        RowMeta src = ds.getRowMeta();
        int[] from = new int[meta.getFieldCount()];
        for (int i = 0; i < from.length; i++) {
            int j = src.getFieldIndex(meta.getField(i).getName());
            from[i] = j >= 0 ? j : (i < src.getFieldCount() ? i : -1);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : ds.rowList()) {
            Object[] r = new Object[from.length];
            for (int i = 0; i < from.length; i++) {
                r[i] = from[i] < 0 ? null : meta.getField(i).getDataType().convert(row[from[i]]);
            }
            out.add(r);
        }
        return new DataSet(meta, out);
    }

    /** The outputs are written when DataSetX.output is called; nothing is left to run. */
    public void commit(long timeout, TimeUnit unit) {
    }

    public DataSet readDataSet(String id) {
        return DataSetOutput.take(id);
    }
}
