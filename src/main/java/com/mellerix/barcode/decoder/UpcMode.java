package com.mellerix.barcode.decoder;

/**
 * How a composite code links to a UPC code
 */
public enum UpcMode {
    NeverLinksUPC, Auto, AlwaysLinksUPC, NotSupport
}
