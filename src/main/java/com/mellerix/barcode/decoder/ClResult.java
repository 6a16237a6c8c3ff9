package com.mellerix.barcode.decoder;

/**
 * Result of a reader call; the service returns the ordinal, so the order is the wire format
 */
public enum ClResult {
    S_OK, S_ERR, Err_InvalidParameter, Err_NotSupport
}
