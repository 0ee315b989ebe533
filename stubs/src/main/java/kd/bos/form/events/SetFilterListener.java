package kd.bos.form.events;

/**
 * Stand-in for the host's list filter listener.
 */
public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
