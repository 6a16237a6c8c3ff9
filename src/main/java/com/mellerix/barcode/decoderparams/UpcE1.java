package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.AddonsType;
import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.Preamble;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * A class describing the settings of UPC-E1
 */
public class UpcE1 implements Parcelable, SymbologyInterface {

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
     * This parameter specifies whether UPC-E1 should be converted to UPC-A.
     */
    public Enable_State convertToUpcA;

    /**
     * Constructor
     */
    public UpcE1()
    {
        // Unlike UpcA and UpcE, UPC-E1 decoding starts disabled and must be switched on
        // explicitly; the other defaults match UpcE.
        enable = Enable_State.FALSE;
        addon2 = AddonsType.IgnoresAddons;
        addon5 = AddonsType.IgnoresAddons;
        transmitCheckDigit = Enable_State.TRUE;
        transmitSystemNumber = Preamble.SysNumOnly;
        convertToUpcA = Enable_State.FALSE;
    }

    /**
     * Returns the symbology type of this object
     * @return Symbology type of this object
     */
    @Override
    public SymbologyType GetSymbologyType() {
        // Fixed per class, so it must stay UpcE1 regardless of the current settings.
        return SymbologyType.UpcE1;
    }

    /**
     * Sets a flag indicating that all parameters in the object are invalid
     */
    @Override
    public void SetIneffective() {
        // All six fields must become NotSupport, convertToUpcA included.
        enable = Enable_State.NotSupport;
        addon2 = AddonsType.NotSupport;
        addon5 = AddonsType.NotSupport;
        transmitCheckDigit = Enable_State.NotSupport;
        transmitSystemNumber = Preamble.NotSupport;
        convertToUpcA = Enable_State.NotSupport;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is the wire format and must match readFromParcel exactly; it is the same
        // layout as UpcE.
        out.writeSerializable(this.enable);
        out.writeSerializable(this.addon2);
        out.writeSerializable(this.addon5);
        out.writeSerializable(this.transmitCheckDigit);
        out.writeSerializable(this.transmitSystemNumber);
        out.writeSerializable(this.convertToUpcA);
    }

    /**
     * Required by the Parcelable contract; Android finds this field by the name CREATOR through
     * reflection.
     */
    public static final Parcelable.Creator<UpcE1> CREATOR
            = new Parcelable.Creator<UpcE1>() {
        public UpcE1 createFromParcel(Parcel in) {
            return new UpcE1(in);
        }

        public UpcE1[] newArray(int size) {
            return new UpcE1[size];
        }
    };

    /**
     * Fields come only from the parcel, so the default of decoding disabled does not apply here.
     */
    public UpcE1(Parcel in) {
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in) {
        // Each cast must match the type written at the same position, or it throws a
        // ClassCastException.
        this.enable = (Enable_State) in.readSerializable();
        this.addon2 = (AddonsType) in.readSerializable();
        this.addon5 = (AddonsType) in.readSerializable();
        this.transmitCheckDigit = (Enable_State) in.readSerializable();
        this.transmitSystemNumber = (Preamble) in.readSerializable();
        this.convertToUpcA = (Enable_State) in.readSerializable();
    }
}
