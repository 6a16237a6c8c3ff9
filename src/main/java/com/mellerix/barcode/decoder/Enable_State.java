package com.mellerix.barcode.decoder;

/**
 * Whether a setting is on, off, or not supported by the reader
 */
public enum Enable_State {
    TRUE, FALSE, NotSupport
}
