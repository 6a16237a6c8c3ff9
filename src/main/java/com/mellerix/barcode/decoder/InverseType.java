package com.mellerix.barcode.decoder;

/**
 * Whether inverse (light on dark) codes are read
 */
public enum InverseType {
    RegularOnly, NotSupport
}
