package com.mellerix.barcode.decoder;

/**
 * Code ID sent before the data
 */
public enum TransmitCodeIDType {
    None, NotSupport
}
