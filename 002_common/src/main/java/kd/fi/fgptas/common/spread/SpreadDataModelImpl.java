/*
 * Adapts spreadsheet control events for a form plugin by passing the plugin to
 * SpreadActionAdapter, adding no behavior.
 */
package kd.fi.fgptas.common.spread;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.SpreadActionAdapter;
import kd.bos.form.spread.event.ISpreadAction;

/**
 * 电子表格事件适配实现类
 */
public class SpreadDataModelImpl extends SpreadActionAdapter implements ISpreadAction {

    public SpreadDataModelImpl(AbstractFormPlugin plugin) {
        super(plugin);
    }


}
