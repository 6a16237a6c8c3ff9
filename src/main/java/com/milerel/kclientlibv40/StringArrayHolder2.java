package com.milerel.kclientlibv40;

/**
 * data container class
 *
 */
public class StringArrayHolder2 {
    /**
     * Names and flags are held side by side; count is set separately and is not checked against
     * the array lengths.
     */
    int count;
    String[] names;
    boolean[] flags;
}
