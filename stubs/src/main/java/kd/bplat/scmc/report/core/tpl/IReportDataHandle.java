// Stand-in for the report framework's data handle: the hooks ReportQuery.queryData calls, in this order (stubs/, not the real platform).
package kd.bplat.scmc.report.core.tpl;

import java.util.List;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;

public interface IReportDataHandle {

    default void setupCtx(ReportDataCtx ctx) {
    }

    /** blockCollector is the configuration's own block list; replace it with setSrcBlockConf. */
    default void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
    }

    /** Report columns to query besides the shown key and quantity columns; left empty, every big-table column is queried. */
    default void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
    }

    default void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    default void beforeGroupData(ReportDataCtx ctx) {
    }

    default void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    default void beforeAddSumRow(ReportDataCtx ctx) {
    }

    default void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    default void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
    }

    default List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        return cols;
    }
}
