package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.AddonsType;
import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * The Class Ean8 represents the Ean8 symbology parameters
 *
 */
public class Ean8 implements Parcelable, SymbologyInterface {
    /**
     * Constant that identifies the {@link Ean8} parcelable item.
     */
    public static final Creator<Ean8> CREATOR = new Creator<Ean8>() {
        @Override
        public Ean8 createFromParcel(Parcel in) {
            // Reading is delegated to the parcel constructor, so field order is defined in one
            // place, readFromParcel.
            return new Ean8(in);
        }

        @Override
        public Ean8[] newArray(int size) {
            // The array holds only nulls; the caller fills the slots.
            return new Ean8[size];
        }
    };

    /**
     * The barcode is enable.
     */
    public Enable_State enable;

    /**
     * The 2 digit addon configuration.
     */
    public AddonsType addon2;

    /**
     * The 5 digit addon configuration.
     */
    public AddonsType addon5;

    /**
     * To grant the inclusion of the check digit.
     */
    public Enable_State transmitCheckDigit;

    /**
     * Transmits the EAN-8 code as EAN-13.
     */
    public Enable_State convertToEan13;

    /**
     * Instantiates a new EAN-8 configuration.
     */
    public Ean8(){
        // Initializing members
        enable = Enable_State.TRUE;
        addon2 = AddonsType.IgnoresAddons;
        addon5 = AddonsType.IgnoresAddons;
        transmitCheckDigit = Enable_State.TRUE;
        convertToEan13 = Enable_State.FALSE;
    }

    /**
     * Returning the barcode parameters type.
     *
     * @return EAN-8 symbology type
     */
    @Override
    public SymbologyType GetSymbologyType(){
        return SymbologyType.Ean8;
    }

    /**
     * Method to set all parameters to ineffective.
     * Set the values to NotSupport.
     */
    @Override
    public void SetIneffective(){
        // NotSupport differs from FALSE, so an object marked ineffective can be told apart from
        // one where the symbology is only disabled.
        enable = Enable_State.NotSupport;
        addon2 = AddonsType.NotSupport;
        addon5 = AddonsType.NotSupport;
        transmitCheckDigit = Enable_State.NotSupport;
        convertToEan13 = Enable_State.NotSupport;
    }


    /**
     * Describes the special objects contained in the parcel.
     *
     * @return 0
     */
    @Override
    public int describeContents(){
        return 0;
    }

    /**
     * Writes the parameters to the parcel.
     *
     * @param dest the parcel to write to
     * @param flags the write flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags){
        // The write order is the parcel layout and must match readFromParcel exactly.
        dest.writeSerializable(enable);
        dest.writeSerializable(addon2);
        dest.writeSerializable(addon5);
        dest.writeSerializable(transmitCheckDigit);
        dest.writeSerializable(convertToEan13);
    }

    /**
     * Serialization constructor.
     *
     * @param src the parcel to read from
     */
    public Ean8(Parcel src){
        // Fields are set only from the parcel; the no-argument defaults are never applied here.
        readFromParcel(src);
    }

    /**
     * Reads the parameters from the parcel.
     *
     * @param src the parcel to read from
     */
    public void readFromParcel(Parcel src){
        // Swapping the reads of addon2 and enable throws ClassCastException, but swapping
        // transmitCheckDigit and convertToEan13 silently exchanges their values because both are
        // Enable_State.
        enable = (Enable_State) src.readSerializable();
        addon2 = (AddonsType) src.readSerializable();
        addon5 = (AddonsType) src.readSerializable();
        transmitCheckDigit = (Enable_State) src.readSerializable();
        convertToEan13 = (Enable_State) src.readSerializable();
    }
}
