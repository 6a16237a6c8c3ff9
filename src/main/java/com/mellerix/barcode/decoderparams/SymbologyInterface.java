package com.mellerix.barcode.decoderparams;

import com.mellerix.barcode.decoder.SymbologyType;

/**
 * The settings object of one symbology
 */
public interface SymbologyInterface {
    SymbologyType GetSymbologyType();

    void SetIneffective();
}
