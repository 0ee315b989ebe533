package kd.bos.form.control.events;

/**
 * Stand-in for the host's filter container init listener.
 */
public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent event);
}
