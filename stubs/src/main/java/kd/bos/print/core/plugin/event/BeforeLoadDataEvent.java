// Stand-in for the print engine's event before the data sources load (stubs/, not the real platform).
package kd.bos.print.core.plugin.event;

public class BeforeLoadDataEvent {
}
