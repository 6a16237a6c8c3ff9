package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.ISBTConcatenationType;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * The Class ISBT128 is the class that represents the ISBT128 symbology.
 *
 */
public class ISBT128 implements Parcelable, SymbologyInterface {
    /**
     * Constant that identifies the {@link ISBT128} parcelable item.
     */
    public static final Creator<ISBT128> CREATOR = new Creator<ISBT128>() {
        @Override
        public ISBT128 createFromParcel(Parcel in) {
            // Delegates to the parcel constructor, which reads fields in writeToParcel order.
            return new ISBT128(in);
        }

        @Override
        public ISBT128[] newArray(int size) {
            return new ISBT128[size];
        }
    };
    /**
     * The barcode is enable.
     */
    public Enable_State enable;

    /**
     * The concatenation mode used in the reading of sequential symbols.
     */
    public ISBTConcatenationType concatenation;

    /**
     * The concatenation redundancy used when reading sequential symbols.
     */
    public int concatenationRedundancy;

    /**
     * Instantiates a new symbology ISBT128.
     */
    public ISBT128(){
        // Initializing members
        enable = Enable_State.TRUE;
        concatenation = ISBTConcatenationType.Auto;
        concatenationRedundancy = 10;
    }


    /**
     * Returning the barcode parameters type.
     *
     * @return ISBT 128 symbology type
     */
    @Override
    public SymbologyType GetSymbologyType(){
        return SymbologyType.ISBT128;
    }

    /**
     * Method to set all parameters to ineffective.
     * Set the values to NotSupport or -1
     */
    @Override
    public void SetIneffective(){
        enable = Enable_State.NotSupport;
        concatenation = ISBTConcatenationType.NotSupport;
        // Unlike the enum fields, the int has no NotSupport value, so -1 is its ineffective
        // marker.
        concatenationRedundancy = -1;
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
        // Order is enable, concatenation, concatenationRedundancy; readFromParcel reads them back
        // in the same sequence.
        dest.writeSerializable(enable);
        dest.writeSerializable(concatenation);
        dest.writeInt(concatenationRedundancy);
    }

    /**
     * Serialization constructor.
     *
     * @param src the parcel to read from
     */
    public ISBT128(Parcel src){
        // Every field comes from the parcel; no default is applied first.
        readFromParcel(src);
    }

    /**
     * Reads the parameters from the parcel.
     *
     * @param src the parcel to read from
     */
    public void readFromParcel(Parcel src){
        enable = (Enable_State) src.readSerializable();
        // enable and concatenation have different enum types, so reading them out of order throws
        // ClassCastException instead of mixing values.
        concatenation = (ISBTConcatenationType) src.readSerializable();
        concatenationRedundancy = src.readInt();
    }
}
