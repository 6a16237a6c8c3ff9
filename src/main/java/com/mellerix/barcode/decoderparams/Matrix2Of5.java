package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * The Class Matrix2Of5 represents the Matrix2Of5 symbology parameters
 *
 */
public class Matrix2Of5 implements Parcelable, SymbologyInterface {
    /**
     * Constant that identifies the {@link Matrix2Of5} parcelable item.
     */
    public static final Creator<Matrix2Of5> CREATOR = new Creator<Matrix2Of5>() {
        @Override
        public Matrix2Of5 createFromParcel(Parcel in) {
            // Delegates to the parcel constructor, which reads fields in writeToParcel order.
            return new Matrix2Of5(in);
        }

        @Override
        public Matrix2Of5[] newArray(int size) {
            return new Matrix2Of5[size];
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
     * The redundancy check setting.
     */
    public Enable_State redundancy;
    /**
     * To enable the check digit verification.
     */
    public Enable_State checkDigitVerification;
    /**
     * To grant the inclusion of the check digit.
     */
    public Enable_State transmitCheckDigit;

    /**
     * Instantiates a new Barcode parameter object for Matrix 2OF5.
     */
    public Matrix2Of5(){
        // Initializing members.
        enable = Enable_State.TRUE;
        length1 = 4;
        length2 = 55;
        redundancy = Enable_State.FALSE;
        // Here checkDigitVerification is a plain Enable_State, unlike Interleaved2Of5, which has a
        // dedicated verification type.
        checkDigitVerification = Enable_State.FALSE;
        transmitCheckDigit = Enable_State.FALSE;
    }


    /**
     * Returning the barcode parameters type.
     *
     * @return the symbology type
     */
    @Override
    public SymbologyType GetSymbologyType(){
        return SymbologyType.Matrix2Of5;
    }

    /**
     * Method to set all parameters to ineffective.
     * Set the values to NotSupport or -1
     */
    @Override
    public void SetIneffective(){
        enable = Enable_State.NotSupport;
        // -1 marks both lengths as ineffective; the four Enable_State fields take NotSupport.
        length1 = -1;
        length2 = -1;
        redundancy = Enable_State.NotSupport;
        checkDigitVerification = Enable_State.NotSupport;
        transmitCheckDigit = Enable_State.NotSupport;
    }

    /**
     * Describes the special objects contained in the parcel.
     *
     * @return 0
     */
    @Override
    public int describeContents(){
        // No file descriptors are written, so the flags are 0.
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
        // Order is enable, length1, length2, redundancy, checkDigitVerification,
        // transmitCheckDigit; readFromParcel must match it exactly.
        dest.writeSerializable(enable);
        dest.writeInt(length1);
        dest.writeInt(length2);
        dest.writeSerializable(redundancy);
        dest.writeSerializable(checkDigitVerification);
        dest.writeSerializable(transmitCheckDigit);
    }

    /**
     * Serialization constructor.
     *
     * @param src the parcel to read from
     */
    public Matrix2Of5(Parcel src){
        // Defaults are not applied; every field is read from the parcel.
        readFromParcel(src);
    }

    /**
     * Reads the parameters from the parcel.
     *
     * @param src the parcel to read from
     */
    public void readFromParcel(Parcel src){
        enable = (Enable_State) src.readSerializable();
        // The two lengths are told apart only by position.
        length1 = src.readInt();
        length2 = src.readInt();
        // The last three reads all cast to Enable_State, so reordering any of them passes the
        // casts and silently exchanges settings.
        redundancy = (Enable_State) src.readSerializable();
        checkDigitVerification = (Enable_State) src.readSerializable();
        transmitCheckDigit = (Enable_State) src.readSerializable();
    }
}
