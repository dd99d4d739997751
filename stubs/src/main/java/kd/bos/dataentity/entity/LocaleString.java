// Stand-in for the platform's multi-language text: one language here (stubs/, not the real platform).
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements Serializable {

    private static final long serialVersionUID = 1L;

    private String localeValue;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.localeValue = value;
    }

    @Override
    public String toString() {
        return localeValue == null ? "" : localeValue;
    }
}
