package kd.bos.dataentity.entity;

import java.io.Serializable;

/**
 * Stand-in for the host's multi-language string: one locale here.
 */
public class LocaleString implements Serializable {
    private String localeValue;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.localeValue = value;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    public void setLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }

    @Override
    public String toString() {
        return localeValue;
    }
}
