/*
 * A named value from the feed's settings block. Each subclass fixes the value type through T and
 * returns the value from getValue.
 */
package de.bravovia.wkar.model;

/**
 * A named value from the feed's settings block. Subclasses keep the value and its type.
 */
public abstract class Setting<T> {
    private String name;

    public Setting(String name) {
        this.name = name;
    }

    public abstract T getValue();
}
