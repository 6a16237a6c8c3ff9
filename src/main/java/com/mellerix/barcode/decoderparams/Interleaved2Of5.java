package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.I20f5CheckDigitVerification;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * The Class Interleaved2Of5 is the class that represents the Interleaved2Of5 symbology.
 *
 */
public class Interleaved2Of5 implements Parcelable, SymbologyInterface {
    /**
     * Constant that identifies the {@link Interleaved2Of5} parcelable item.
     */
    public static final Creator<Interleaved2Of5> CREATOR = new Creator<Interleaved2Of5>() {
        @Override
        public Interleaved2Of5 createFromParcel(Parcel in) {
            // Delegates to the parcel constructor, which reads fields in writeToParcel order.
            return new Interleaved2Of5(in);
        }

        @Override
        public Interleaved2Of5[] newArray(int size) {
            return new Interleaved2Of5[size];
        }
    };
    /**
     * The barcode is enable.
     */
    public Enable_State enable;
    /**
     * Length 1.
     */
    public int length1;
    /**
     * Length 2.
     */
    public int length2;
    /**
     * The parameter value for specifying the verification algorithm check digit.
     */
    public I20f5CheckDigitVerification checkDigitVerification;
    /**
     * To grant the inclusion of the check digit.
     */
    public Enable_State transmitCheckDigit;
    /**
     * Converts the read code to EAN-13.
     */
    public Enable_State convertToEan13;

    /**
     * Instantiates a new symbology Interleaved2Of5.
     */
    public Interleaved2Of5(){
        // Initializing members
        enable = Enable_State.TRUE;
        length1 = 4;
        length2 = 55;
        // checkDigitVerification uses its own I20f5CheckDigitVerification type, not Enable_State,
        // so it has its own Disable and NotSupport values.
        checkDigitVerification = I20f5CheckDigitVerification.Disable;
        transmitCheckDigit = Enable_State.FALSE;
        convertToEan13 = Enable_State.FALSE;
    }

    /**
     * Returning the barcode parameters type.
     *
     * @return ITF 2Of5 symbology type
     */
    @Override
    public SymbologyType GetSymbologyType(){
        return SymbologyType.Interleaved2Of5;
    }

    /**
     * Method to set all parameters to ineffective.
     * Set the values to NotSupport or -1
     */
    @Override
    public void SetIneffective(){
        enable = Enable_State.NotSupport;
        length1 = -1;
        length2 = -1;
        // -1 marks the lengths as ineffective; every enum field, including the check digit
        // verification type, gets NotSupport.
        checkDigitVerification = I20f5CheckDigitVerification.NotSupport;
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
        // Six values in fixed order: enable, two lengths, then three enums. readFromParcel must
        // follow the same order.
        dest.writeSerializable(enable);
        dest.writeInt(length1);
        dest.writeInt(length2);
        dest.writeSerializable(checkDigitVerification);
        dest.writeSerializable(transmitCheckDigit);
        dest.writeSerializable(convertToEan13);
    }

    /**
     * Serialization constructor.
     *
     * @param src the parcel to read from
     */
    public Interleaved2Of5(Parcel src){
        // Defaults are not applied; every field is read from the parcel.
        readFromParcel(src);
    }

    /**
     * Reads the parameters from the parcel.
     * @param src the parcel to read from
     */
    public void readFromParcel(Parcel src){
        enable = (Enable_State) src.readSerializable();
        // The two length ints are told apart only by position.
        length1 = src.readInt();
        length2 = src.readInt();
        // A misplaced read here throws ClassCastException, but transmitCheckDigit and
        // convertToEan13 share Enable_State and would swap silently.
        checkDigitVerification = (I20f5CheckDigitVerification) src.readSerializable();
        transmitCheckDigit = (Enable_State) src.readSerializable();
        convertToEan13 = (Enable_State) src.readSerializable();
    }
}
