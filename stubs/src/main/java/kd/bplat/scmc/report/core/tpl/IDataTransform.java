// Stand-in for the report framework's result transform: one step on the finished DataSet (stubs/, not the real platform).
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.DataSet;

public interface IDataTransform {

    DataSet doTransform(DataSet srcData);
}
