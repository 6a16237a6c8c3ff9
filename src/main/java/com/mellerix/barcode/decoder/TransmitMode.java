package com.mellerix.barcode.decoder;

/**
 * PDF417 transmit mode
 */
public enum TransmitMode {
    PassthroughAllSymbols, NotSupport
}
