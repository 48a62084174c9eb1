package kd.bos.dataentity.entity;

/** Stand-in for the platform's multi-language text: one text serves every language here. */
public class LocaleString implements ILocaleString {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public LocaleString(Object lcid, String value) {
        this.value = value;
    }

    public String get(String lcid) {
        return value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
