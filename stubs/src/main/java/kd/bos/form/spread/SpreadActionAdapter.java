package kd.bos.form.spread;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;

/**
 * Stand-in for the host's spreadsheet event adapter of a plugin.
 */
public class SpreadActionAdapter implements ISpreadAction {
    protected final AbstractFormPlugin plugin;

    public SpreadActionAdapter(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }
}
