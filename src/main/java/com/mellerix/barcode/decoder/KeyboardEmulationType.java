package com.mellerix.barcode.decoder;

/**
 * How scanned data is typed into the focused field
 */
public enum KeyboardEmulationType {
    None, InputMethod, NotSupport
}
