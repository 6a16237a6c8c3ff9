package com.mellerix.barcode.decoder;

/**
 * Which preamble (system number, country code) is sent before a UPC code
 */
public enum Preamble {
    None, SysNumOnly, SysNumAndCtyCode, NotSupport
}
