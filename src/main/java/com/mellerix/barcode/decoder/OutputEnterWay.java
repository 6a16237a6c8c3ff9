package com.mellerix.barcode.decoder;

/**
 * Where the enter character goes in the output
 */
public enum OutputEnterWay {
    SuffixData, NotSupport
}
