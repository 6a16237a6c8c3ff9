package com.mellerix.barcode.decoder;

/**
 * Codabar NOTIS editing (start/stop characters)
 */
public enum NOTISEditingType {
    None, NotSupport
}
