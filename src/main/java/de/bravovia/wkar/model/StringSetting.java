/*
 * Holds a text setting, such as a page address from the feed, and getValue returns exactly the
 * string it was built with.
 */
package de.bravovia.wkar.model;

/**
 * Stores the value in its own field and passes only the name to Setting. The value may be null.
 */
public class StringSetting extends Setting<String> {
    private String val;

    public StringSetting(String name, String val) {
        super(name);
        this.val = val;
    }

    @Override
    public String getValue() {
        return val;
    }
}
