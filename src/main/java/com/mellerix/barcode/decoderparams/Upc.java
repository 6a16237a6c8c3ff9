package com.mellerix.barcode.decoderparams;

import com.mellerix.barcode.decoder.AddonsType;
import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.Preamble;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * A class describing the settings of UPC
 */
class  Upc implements SymbologyInterface {

    /**
     * This parameter specifies whether this symbol should be decoded.
     */
    public Enable_State enable;

    /**
     * This parameter specifies whether an add-on part of two digits which comes after a UPC/EAN barcode will be decoded.
     */
    public AddonsType addon2;

    /**
     * This parameter specifies whether an add-on part of five digits which comes after a UPC/EAN barcode will be decoded.
     */
    public AddonsType addon5;

    /**
     * This parameter specifies whether a checksum string that appears after a string of symbols will be transmitted.
     */
    public Enable_State transmitCheckDigit;

    /**
     * This parameter specifies whether a system number that appears before a string of symbols will be transmitted.
     */
    public Preamble transmitSystemNumber;

    /**
     * Constructor
     */
    public Upc()
    {
        // Defaults match UpcA and UpcE: decoding on, both add-on lengths ignored, check digit
        // sent, only the system number sent as preamble.
        enable = Enable_State.TRUE;
        addon2 = AddonsType.IgnoresAddons;
        addon5 = AddonsType.IgnoresAddons;
        transmitCheckDigit = Enable_State.TRUE;
        transmitSystemNumber = Preamble.SysNumOnly;
    }

    /**
     * Returns the symbology type of this object
     * @return Symbology type of this object
     */
    @Override
    public SymbologyType GetSymbologyType() {
        // Unlike the other symbology classes this returns null, so a caller that switches on or
        // dereferences the result must handle null.
        return null;
    }

    /**
     * Sets a flag indicating that all parameters in the object are invalid
     */
    @Override
    public void SetIneffective() {
        // Every field becomes NotSupport, so a later reader can tell a value that is unsupported
        // from a real TRUE/FALSE or add-on choice.
        enable = Enable_State.NotSupport;
        addon2 = AddonsType.NotSupport;
        addon5 = AddonsType.NotSupport;
        transmitCheckDigit = Enable_State.NotSupport;
        transmitSystemNumber = Preamble.NotSupport;
    }
}
