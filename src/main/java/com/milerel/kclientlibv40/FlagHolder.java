/*
 * Holds a caller's boolean array by reference, not a copy, so both sides see each other's changes.
 */
package com.milerel.kclientlibv40;

public class FlagHolder {
    boolean[] flags;

    public FlagHolder(boolean[] flags) {
        this.flags = flags;
    }
}
