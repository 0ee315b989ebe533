package kd.bos.form.control;

/**
 * Stand-in for the host's image control.
 */
public class Image extends Control {
    public void setUrl(String url) {
        record("url", url);
    }
}
