/*
 * Mutable holder that lets a method hand back a byte array through a parameter.
 */
package com.milerel.kclientlibv40;

/**
 * data container class
 *
 */
public class ByteArrayHolder {
    byte[] bytes;

    public ByteArrayHolder(byte[] bytes) {
        this.bytes = bytes;
    }
}
