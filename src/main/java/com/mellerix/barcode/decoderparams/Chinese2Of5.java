package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * Holds the single decode switch for this symbology and can be carried between processes as a
 * Parcelable.
 */
public class Chinese2Of5 implements Parcelable, SymbologyInterface{

    /**
     * Decode
     * <p>
     * Default:true
     */
    public Enable_State enable;

    /**
     * <p>
     * A constructor that gives the default values
     */
    public Chinese2Of5() {
        // default values
        enable = Enable_State.TRUE;
    }

    @Override
    public SymbologyType GetSymbologyType() {
        return SymbologyType.Chinese2Of5;
    }

    @Override
    public void SetIneffective() {
        // Uses NotSupport rather than FALSE, so the setting reads as unavailable instead of
        // switched off.
        enable = Enable_State.NotSupport;
    }


    ////////////////Parcel implementation/////////////////////

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match readFromParcel exactly, because the parcel carries values by
        // position only.
        dest.writeSerializable(enable);
    }

    /**
     * reconstruct an object from a parcel.
     * @param in parcel
     */
    public Chinese2Of5(Parcel in){
        readFromParcel(in);
    }


    /**
     * reset the object.
     * @param in parcel
     */
    public void readFromParcel(Parcel in){
        // The cast assumes data from writeToParcel; a mismatched parcel fails here with a
        // ClassCastException.
        enable = (Enable_State)in.readSerializable();
    }

    /**
     * This field needs to be in the object of type Parcelable.CREATOR:
     *
     */
    public static final Parcelable.Creator<Chinese2Of5>CREATOR = new Parcelable.Creator<Chinese2Of5>() {
        public Chinese2Of5 createFromParcel(Parcel in) {
            return new Chinese2Of5(in);
        }
        public Chinese2Of5[] newArray(int size) {
            return new Chinese2Of5[size];
        }
    };

////////////////////////////////////////////////////////
}
