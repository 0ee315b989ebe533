package kd.bos.metadata.form;

/**
 * Stand-in for the host's control metadata.
 */
public class ControlAp<T> {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
