package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.AddonsType;
import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.Preamble;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * A class describing the settings of UPC-A
 */
public class UpcA implements Parcelable, SymbologyInterface {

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
     * This parameter specifies whether UPC-A should be converted to EAN-13.
     */
    public Enable_State convertToEan13;

    /**
     * Constructor
     */
    public UpcA()
    {
        // A new UpcA decodes by default, ignores add-ons, sends the check digit and system number,
        // and keeps the UPC-A form instead of EAN-13.
        enable = Enable_State.TRUE;
        addon2 = AddonsType.IgnoresAddons;
        addon5 = AddonsType.IgnoresAddons;
        transmitCheckDigit = Enable_State.TRUE;
        transmitSystemNumber = Preamble.SysNumOnly;
        convertToEan13 = Enable_State.FALSE;
    }

    /**
     * Returns the symbology type of this object
     * @return Symbology type of this object
     */
    @Override
    public SymbologyType GetSymbologyType() {
        // This value identifies the object, so it must stay UpcA even when the settings are marked
        // NotSupport.
        return SymbologyType.UpcA;
    }

    /**
     * Sets a flag indicating that all parameters in the object are invalid
     */
    @Override
    public void SetIneffective() {
        // Every field must be covered, convertToEan13 included; a field left out would keep a live
        // value in an object marked unsupported.
        enable = Enable_State.NotSupport;
        addon2 = AddonsType.NotSupport;
        addon5 = AddonsType.NotSupport;
        transmitCheckDigit = Enable_State.NotSupport;
        transmitSystemNumber = Preamble.NotSupport;
        convertToEan13 = Enable_State.NotSupport;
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
        // The write order is the wire format: readFromParcel reads these six values in exactly
        // this order, so both methods must change together.
        out.writeSerializable(this.enable);
        out.writeSerializable(this.addon2);
        out.writeSerializable(this.addon5);
        out.writeSerializable(this.transmitCheckDigit);
        out.writeSerializable(this.transmitSystemNumber);
        out.writeSerializable(this.convertToEan13);
    }

    /**
     * Required by the Parcelable contract; Android finds this field by the name CREATOR through
     * reflection.
     */
    public static final Parcelable.Creator<UpcA> CREATOR
            = new Parcelable.Creator<UpcA>() {
        public UpcA createFromParcel(Parcel in) {
            return new UpcA(in);
        }

        public UpcA[] newArray(int size) {
            return new UpcA[size];
        }
    };

    /**
     * Fields are filled only from the parcel, so the defaults set by the no-argument constructor
     * do not apply here.
     */
    public UpcA(Parcel in) {
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in) {
        // Each cast expects the type written at the same position; a mismatched order fails with a
        // ClassCastException at runtime.
        this.enable = (Enable_State) in.readSerializable();
        this.addon2 = (AddonsType) in.readSerializable();
        this.addon5 = (AddonsType) in.readSerializable();
        this.transmitCheckDigit = (Enable_State) in.readSerializable();
        this.transmitSystemNumber = (Preamble) in.readSerializable();
        this.convertToEan13 = (Enable_State) in.readSerializable();
    }
}
