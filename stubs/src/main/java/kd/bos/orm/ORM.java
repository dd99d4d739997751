// Stand-in for the platform's ORM entry point (stubs/, not the real platform).
package kd.bos.orm;

import kd.bos.algo.RowMeta;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** The row meta that a query of these select fields on the entity gives. */
    public RowMeta createRowMeta(String entityName, String selectFields) {
        return QueryServiceHelper.queryDataSet(ORM.class.getName(), entityName, selectFields, null, null, 0).getRowMeta();
    }
}
