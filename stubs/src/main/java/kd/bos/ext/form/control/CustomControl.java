package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

/**
 * Stand-in for the host's custom control: the data sent to its front end.
 */
public class CustomControl extends Control {
    public void setData(Object data) {
        record("data", data);
    }
}
