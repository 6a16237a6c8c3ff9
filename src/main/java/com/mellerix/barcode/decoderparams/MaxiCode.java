package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * The Class MaxiCode is the class that represents the maxi code symbology.
 *
 */
public class MaxiCode implements Parcelable, SymbologyInterface {
    /**
     * Constant that identifies the {@link MaxiCode} parcelable item.
     */
    public static final Creator<MaxiCode> CREATOR = new Creator<MaxiCode>() {
        @Override
        public MaxiCode createFromParcel(Parcel in) {
            // Delegates to the parcel constructor, which reads the single enable value.
            return new MaxiCode(in);
        }

        @Override
        public MaxiCode[] newArray(int size) {
            return new MaxiCode[size];
        }
    };
    /**
     * The barcode is enable.
     */
    public Enable_State enable;

    /**
     * Instantiates a new maxi code symbology.
     */
    public MaxiCode(){
        // Initializing members
        enable = Enable_State.TRUE;
    }


    /**
     * Returning the barcode parameters type.
     *
     * @return maxi code symbology type
     */
    @Override
    public SymbologyType GetSymbologyType(){ return SymbologyType.MaxiCode; }

    /**
     * Method to set all parameters to ineffective.
     * Set the values to NotSupport.
     */
    @Override
    public void SetIneffective(){
        // NotSupport differs from FALSE: it marks the parameter as ineffective rather than the
        // symbology as disabled.
        enable = Enable_State.NotSupport;
    }

    /**
     * Describes the special objects contained in the parcel.
     * @return 0
     */
    @Override
    public int describeContents(){
        // No file descriptors are written.
        return 0;
    }

    /**
     * Writes the parameters to the parcel.
     * @param dest the parcel to write to
     * @param flags the write flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags){
        // enable is the only field written; readFromParcel must read exactly one serializable
        // value.
        dest.writeSerializable(enable);
    }

    /**
     * Serialization constructor.
     * @param src the parcel to read from
     */
    public MaxiCode(Parcel src){
        readFromParcel(src);
    }
    /**
     * Reads the parameters from the parcel.
     *
     * @param src the parcel to read from
     */
    public void readFromParcel(Parcel src){
        // The cast throws ClassCastException if the value at this position is not an Enable_State.
        enable = (Enable_State) src.readSerializable();
    }
}
