// Stand-in for the platform's print service: records each print work and gives it a task id and one attachment id (stubs/, not the real platform).
package kd.bos.print.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;

public class BosPrintServiceHelper {

    private static final List<PrintWork> WORKS = new ArrayList<>();

    /** Task ids count the works printed in this session; the attachment is named after the first task's template and export type. */
    public static synchronized PrtAttach execPrint(PrintWork work) {
        // The work is only recorded: no template is rendered and no file is stored, unlike the
        // platform's print service. The attachment id therefore names no real file.
        WORKS.add(work);
        PrtAttach attach = new PrtAttach();
        attach.setTaskId(String.valueOf(WORKS.size()));
        PrtAttach.AttachDetail detail = new PrtAttach.AttachDetail();
        detail.setAttachId(work.getTaskList().get(0).getTplId() + "-" + WORKS.size() + "." + work.getExpType());
        attach.getAttachDetail().add(detail);
        return attach;
    }
}
