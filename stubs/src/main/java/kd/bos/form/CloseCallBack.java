// Stand-in for the platform's CloseCallBack: the plugin and action told when a shown form closes (stubs/, not the real platform).
package kd.bos.form;

public class CloseCallBack {

    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        // The plugin argument is dropped in this stub, whereas the platform's CloseCallBack keeps
        // it so that closedCallBack reaches that plugin.
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
