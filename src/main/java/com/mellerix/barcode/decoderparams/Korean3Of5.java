package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * The Class Korean3Of5 represents the Korean3Of5 symbology parameters
 *
 */
public class Korean3Of5 implements Parcelable, SymbologyInterface {
    /**
     * Constant that identifies the {@link Korean3Of5} parcelable item.
     */
    public static final Creator<Korean3Of5> CREATOR = new Creator<Korean3Of5>() {
        @Override
        public Korean3Of5 createFromParcel(Parcel in) {
            // Delegates to the parcel constructor, which reads the single enable value.
            return new Korean3Of5(in);
        }

        @Override
        public Korean3Of5[] newArray(int size) {
            return new Korean3Of5[size];
        }
    };
    /**
     * The barcode is enable.
     */
    public Enable_State enable;

    /**
     * Instantiates a new Korean3Of5 configuration.
     */
    public Korean3Of5(){
        // Initializing members.
        enable = Enable_State.FALSE;
    }


    /**
     * Returning the barcode parameters type.
     *
     * @return the symbology type
     */
    @Override
    public SymbologyType GetSymbologyType(){ return SymbologyType.Korean3Of5; }

    /**
     * Method to set all parameters to ineffective.
     * Set the values to NotSupport.
     */
    @Override
    public void SetIneffective(){
        // Unlike the other symbologies here, the no-argument constructor leaves this one disabled
        // with FALSE; NotSupport is a third value meaning ineffective.
        enable = Enable_State.NotSupport;
    }

    /**
     * Describes the special objects contained in the parcel.
     * @return 0
     */
    @Override
    public int describeContents(){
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
    public Korean3Of5(Parcel src){
        // The constructor default of FALSE is not applied; enable comes only from the parcel.
        readFromParcel(src);
    }

    /**
     * Reads the parameters from the parcel.
     *
     * @param src the parcel to read from
     */
    public void readFromParcel(Parcel src){
        enable = (Enable_State) src.readSerializable();
    }
}
