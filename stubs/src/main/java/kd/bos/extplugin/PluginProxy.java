// Stand-in for the platform's extension plugin proxy: the plugins registered for an extension point; this deployment registers none (stubs/, not the real platform).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;

public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extPointName, Object filter) {
        // Every argument is ignored and the list is always empty in this stub, unlike the
        // platform's proxy, which gathers the plugins registered for extPointName.
        return new PluginProxy<>();
    }

    public List<T> getPlugins() {
        return plugins;
    }
}
