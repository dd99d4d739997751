// Stand-in for the platform's print task: one template applied to one form page (stubs/, not the real platform).
package kd.bos.print.api;

import java.util.List;

public class PrintTask {

    private String tplId;
    private String pageId;
    private String formId;
    private String printType;
    private List<Object> pkIds;

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setPrintType(String printType) {
        this.printType = printType;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }
}
