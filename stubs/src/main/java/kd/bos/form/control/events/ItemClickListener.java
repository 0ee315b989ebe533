package kd.bos.form.control.events;

/**
 * Stand-in for the host's toolbar item listener.
 */
public interface ItemClickListener {
    void itemClick(ItemClickEvent evt);
}
