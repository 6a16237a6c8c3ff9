package com.mellerix.barcode.decoder;

/**
 * ISBN format of Bookland EAN-13 codes
 */
public enum ISBNFormat {
    ISBN_10, NotSupport
}
