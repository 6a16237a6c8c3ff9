/*
 * Names each symbology that has its own settings object; SymbologyInterface.GetSymbologyType
 * returns one of these.
 */
package com.mellerix.barcode.decoder;

/**
 * The symbologies the reader has settings for
 */
public enum SymbologyType {
    /**
     * The constants are in alphabetical order, so adding one shifts the ordinal of every constant
     * after it.
     */
    AustralianPostal, Aztec, Chinese2Of5, Codabar, Code11, Code128, Code39, Code93, Composite, DataMatrix, DutchPostal, Ean13, Ean8, GS1128, GS1DataBar14, GS1DataBarExpanded, GS1DataBarLimited, ISBT128, Industrial2Of5, Interleaved2Of5, JapanPostal, Korean3Of5, Matrix2Of5, MaxiCode, MicroPDF417, MicroQR, Msi, PDF417, QRCode, TriopticCode39, UKPostal, UPUFICSPostal, USPSPostal, USPostal, UccCoupon, UpcA, UpcE, UpcE1
}
