package kd.bos.list.events;

/**
 * Stand-in for the host's list row listener.
 */
public interface ListRowClickListener {
    void listRowClick(ListRowClickEvent args);
}
