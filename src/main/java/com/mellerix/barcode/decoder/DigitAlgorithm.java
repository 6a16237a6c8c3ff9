package com.mellerix.barcode.decoder;

/**
 * MSI check digit algorithm
 */
public enum DigitAlgorithm {
    DoubleModulo_10, NotSupport
}
