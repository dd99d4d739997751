// Stand-in for the print engine's plugin base: the engine calls these around loading a template's data sources (stubs/, not the real platform).
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public abstract class AbstractPrintPlugin {

    public void beforeLoadData(BeforeLoadDataEvent evt) {
    }

    public void loadCustomData(CustomDataLoadEvent evt) {
    }

    public void afterLoadData(AfterLoadDataEvent evt) {
    }
}
