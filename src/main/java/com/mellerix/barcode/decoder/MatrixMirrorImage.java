package com.mellerix.barcode.decoder;

/**
 * Whether mirrored DataMatrix codes are read
 */
public enum MatrixMirrorImage {
    Never, NotSupport
}
