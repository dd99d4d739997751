// Stand-in for the report framework's report configuration: source blocks, big-table columns and the data handle class (stubs/, not the real platform).
package kd.bplat.scmc.report.conf;

import java.util.ArrayList;
import java.util.List;

public class ReportConf {

    private String number;
    private String handleClass;
    private List<SrcBlockConf> srcBlockConf = new ArrayList<>();
    private List<BigTableColConf> bigTableColConf = new ArrayList<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getHandleClass() {
        return handleClass;
    }

    public void setHandleClass(String handleClass) {
        this.handleClass = handleClass;
    }

    public List<SrcBlockConf> getSrcBlockConf() {
        return srcBlockConf;
    }

    public void setSrcBlockConf(List<SrcBlockConf> srcBlockConf) {
        this.srcBlockConf = srcBlockConf == null ? new ArrayList<>() : srcBlockConf;
    }

    public List<BigTableColConf> getBigTableColConf() {
        return bigTableColConf;
    }

}
