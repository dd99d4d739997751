// Stand-in for the platform's decimal report column: a shown column holding decimal values (stubs/, not the real platform).
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {

    public DecimalReportColumn() {
        setFieldType("decimal");
    }
}
