package com.mellerix.barcode.decoder;

/**
 * Code 11 check digits
 */
public enum NumberOfCheck {
    None, NotSupport
}
