// Stand-in for the platform's entity type interface (stubs/, not the real platform).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();
}
