package kd.bos.form.control;

import kd.bos.entity.Tips;

/**
 * Stand-in for the host's label control, with its tips.
 */
public class Label extends Control {
    public void setText(String text) {
        record("text", text);
    }

    public void addTips(Tips tips) {
        record("tips", tips.getContent().getLocaleValue());
    }
}
