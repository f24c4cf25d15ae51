// Stands in for the host platform's kd.bos.dataentity.entity.LocaleString: a text in the current
// language (the only language here); toString() gives that text.
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
