/*
 * Setting that stores one Boolean value under the name given to its parent class.
 */
package de.bravovia.wkar.model;

public class BooleanSetting extends Setting<Boolean> {
    private Boolean val;

    public BooleanSetting(String name, Boolean val) {
        super(name);
        this.val = val;
    }

    @Override
    public Boolean getValue() {
        return val;
    }
}
