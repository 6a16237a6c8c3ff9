package com.mellerix.barcode.decoder;

/**
 * Decode security level
 */
public enum SecurityLevel {
    Zero, One, Two, Three, NotSupport
}
