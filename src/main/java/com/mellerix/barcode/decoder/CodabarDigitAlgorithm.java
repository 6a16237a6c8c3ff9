package com.mellerix.barcode.decoder;

/**
 * Codabar check digit algorithm
 */
public enum CodabarDigitAlgorithm {
    None, NotSupport
}
