package kd.bos.form.events;

/**
 * Stand-in for the host's hyperlink listener.
 */
public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
