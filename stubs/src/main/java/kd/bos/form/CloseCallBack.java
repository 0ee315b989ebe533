package kd.bos.form;

/**
 * Stand-in for the host's close callback: the plugin (or its class name) told when the shown form closes.
 */
public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(String className, String actionId) {
        this.plugin = className;
        this.actionId = actionId;
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
