package com.mellerix.barcode.decoder;

/**
 * MSI check digits
 */
public enum MsiDigitOption {
    OneDigit, NotSupport
}
