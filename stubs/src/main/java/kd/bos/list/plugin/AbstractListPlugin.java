package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;

/**
 * Stand-in for the host's list plugin.
 */
public abstract class AbstractListPlugin extends AbstractFormPlugin implements ListRowClickListener {
    public void setFilter(SetFilterEvent e) {
    }

    @Override
    public void listRowClick(ListRowClickEvent args) {
    }
}
