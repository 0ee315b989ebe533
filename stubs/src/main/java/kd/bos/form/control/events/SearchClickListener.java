package kd.bos.form.control.events;

/**
 * Stand-in for the host's search listener.
 */
public interface SearchClickListener {
    void click(SearchClickEvent evt);
}
