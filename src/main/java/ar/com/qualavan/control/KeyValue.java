package ar.com.qualavan.control;

/**
 * An option of a ComboBox: the key is sent, the value is shown.
 */
public class KeyValue {
    private final String key;
    private final String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * The ComboBox shows toString, so the visible text is the value, and getKey is what gets sent.
     */
    @Override
    public String toString() {
        return value;
    }
}
