package it.lanvonor.models;

/**
 * A name paired with a value, e.g. a country name with its dial code.
 */
public class KeyValueBox {

    private String key;
    private String value;

    public KeyValueBox(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
