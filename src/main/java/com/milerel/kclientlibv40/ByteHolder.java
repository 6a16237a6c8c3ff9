/*
 * Mutable holder that lets a method return one byte through a parameter.
 */
package com.milerel.kclientlibv40;

/**
 * data container class
 *
 */
public class ByteHolder {
    byte value;

    public ByteHolder(byte value) {
        this.value = value;
    }
}
