// Stand-in for the platform's print work: the tasks to print, language and export type (stubs/, not the real platform).
package kd.bos.print.api;

import java.util.List;

public class PrintWork {

    private List<PrintTask> taskList;
    private String printLang;
    private String expType;

    public List<PrintTask> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<PrintTask> taskList) {
        this.taskList = taskList;
    }

    public void setPrintLang(String printLang) {
        this.printLang = printLang;
    }

    public String getExpType() {
        return expType;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }
}
