/*
 * Options for concatenating ISBT 128 codes, as the reader reports them.
 */
package com.mellerix.barcode.decoder;

/**
 * ISBT 128 concatenation
 */
public enum ISBTConcatenationType {
    Auto, NotSupport
}
