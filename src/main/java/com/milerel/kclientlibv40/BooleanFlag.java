/*
 * Mutable holder that lets a method return a boolean through a parameter.
 */
package com.milerel.kclientlibv40;

/**
 * data container class
 *
 */
public class BooleanFlag {
    boolean enabled;

    public BooleanFlag(boolean enabled) {
        this.enabled = enabled;
    }
}
