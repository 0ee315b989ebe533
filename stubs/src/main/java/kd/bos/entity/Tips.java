package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the host's tips of a control.
 */
public class Tips {
    private String type;
    private LocaleString content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }
}
