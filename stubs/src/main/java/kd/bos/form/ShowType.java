// Stand-in for the platform's ShowType: where a shown form opens (stubs/, not the real platform).
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, NonModal
}
