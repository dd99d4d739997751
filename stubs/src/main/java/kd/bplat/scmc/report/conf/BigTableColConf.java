// Stand-in for the report framework's big-table column: one report column of a report configuration (stubs/, not the real platform).
package kd.bplat.scmc.report.conf;

import kd.bos.algo.DataType;

public class BigTableColConf {

    private String col;
    private String caption;
    /** "A" key column, "B" quantity column, "C" other column. */
    private String calType;
    private DataType dataType;

    public String getCol() {
        return col;
    }

    public void setCol(String col) {
        this.col = col;
    }

    public String getCaption() {
        return caption == null || caption.isEmpty() ? col : caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }
}
