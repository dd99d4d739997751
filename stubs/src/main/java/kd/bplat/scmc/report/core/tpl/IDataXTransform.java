// Stand-in for the report framework's DataSetX transform: one step on a block's or the union's rows (stubs/, not the real platform).
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

public interface IDataXTransform {

    DataSetX doTransform(DataSetX srcData);
}
